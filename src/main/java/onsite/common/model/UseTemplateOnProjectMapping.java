/*
 * Pairs one project id with one template id as a SQLite row, read either from a cursor row or
 * built empty. The default constructor leaves all three values at 0 apart from what setId assigns.
 * The same layout also backs the separate table of SignoffDocumentOnProjectMapping.
 */
package onsite.common.model;

import android.database.Cursor;

public class UseTemplateOnProjectMapping {
    public static final String TAG = "UseTemplateOnProjectMapping";
    public static final String TABLE_NAME = "OnSite$UseTemplateOnProjectMapping";
    public static final String CREATE_SQL = String.format("CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, projectId INTEGER, templateId INTEGER)", TABLE_NAME);

    public static final String ID = "_id";
    public static final String PROJECT_ID = "projectId";
    public static final String TEMPLATE_ID = "templateId";


    private int projectId;
    private int templateId;
    private int id;

    public UseTemplateOnProjectMapping() {}

    /**
     * Reads the current row without moving the cursor, so the caller positions it and closes it.
     */
    public UseTemplateOnProjectMapping(final Cursor cursor) {
        projectId = cursor.getInt(cursor.getColumnIndex(PROJECT_ID));
        templateId = cursor.getInt(cursor.getColumnIndex(TEMPLATE_ID));
        id = cursor.getInt(cursor.getColumnIndex(ID));
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTemplateId() {
        return templateId;
    }

    public int getProjectId() {
        return projectId;
    }
}
