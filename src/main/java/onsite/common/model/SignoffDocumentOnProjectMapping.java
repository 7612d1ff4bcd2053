/*
 * Names a table that pairs a project id with a template id, with the same column layout as
 * UseTemplateOnProjectMapping but kept as a separate table. The object itself exposes only
 * templateId, which callers set and read.
 */
package onsite.common.model;

public class SignoffDocumentOnProjectMapping {
    public static final String TAG = "SignoffDocumentOnProjectMapping";
    public static final String TABLE_NAME = "OnSite$SignoffDocumentOnProjectMapping";
    public static final String CREATE_SQL = String.format("CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, projectId INTEGER, templateId INTEGER)", TABLE_NAME);

    public static final String ID = "_id";
    public static final String PROJECT_ID = "projectId";
    public static final String TEMPLATE_ID = "templateId";


    private int id;
    private int projectId;
    private int templateId;

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }
}
