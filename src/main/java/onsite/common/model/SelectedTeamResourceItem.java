/*
 * Describes one selected team resource for a document step as a SQLite row; its fields have only
 * getters, and no constructor or setter here assigns them.
 */
package onsite.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SelectedTeamResourceItem {
    public static final String TAG = "SelectedTeamResourceItem";
    public static final String TABLE_NAME = "OnSite$SelectedTeamResourceItems";
    public static final String CREATE_SQL = String.format("CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, document_id INTEGER, stepNo INTEGER, resource_id INTEGER)", TABLE_NAME);

    // field columns
    public static final String ID = "_id";
    /**
     * This table names its document column document_id, while SelectedDropDownListItem uses
     * documentId, so queries should use each class's own constant.
     */
    public static final String DOCUMENT_ID = "document_id";
    public static final String STEP_NO = "stepNo";
    public static final String RESOURCE_ID = "resource_id";

    public int getId() {
        return id;
    }
    public int getDocumentId() {
        return documentId;
    }
    public int getStepNo() {
        return stepNo;
    }
    public int getResourceId() {
        return resourceId;
    }

    private int id;
    private int documentId;
    private int stepNo;
    private int resourceId;

}
