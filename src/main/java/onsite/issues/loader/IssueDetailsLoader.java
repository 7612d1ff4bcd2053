/*
 * Loads a Cursor in the background from a DatabaseHelper query chosen by loaderID. foreignId
 * supplies the project, issue or comment id for the queries that filter on one, and labelOrdinal
 * selects the NONE_OR_ALL_LABEL value passed to the lookup-list queries. IGNORE,
 * DOCUMENTSTEP_LOADER and any other unmatched id give a null cursor.
 */
package onsite.issues.loader;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import onsite.common.orm.DatabaseHelper;

public class IssueDetailsLoader extends AsyncTaskLoader<Cursor> {
    /**
     * loadInBackground has no case for IGNORE or DOCUMENTSTEP_LOADER, so those ids load null.
     */
    public static final int IGNORE = 0;
    public static final int CATEGORY_LOADER = 1;
    public static final int ESCALATION_LOADER = 2;
    public static final int RATING_LOADER = 3;
    public static final int RESOURCE_LOADER = 4;
    public static final int STATUS_LOADER = 5;
    public static final int ATTACHMENT_LOADER = 6;
    public static final int ISSUE_LOADER = 7;
    public static final int ACTION_LOADER = 8;
    public static final int COMMENT_LOADER = 9;
    public static final int DOCUMENT_LOADER = 10;
    public static final int DOCUMENTSTEP_LOADER = 11;
    public static final int TEMPLATE_LOADER = 12;
    public static final int DOCUMENT_STATUS_LOADER = 13;
    public static final int ISSUE_TEMPLATE_LOADER = 14;

    public static final String LABEL_HEADER = "label_header";

    public static final String TAG = "IssueDetailsLoader";

    private int foreignId;
    private boolean getNonClosedStatus;
    private DatabaseHelper.NONE_OR_ALL_LABEL type;
    private DatabaseHelper dbHelper;
    private int loaderID;

    public IssueDetailsLoader(Context context, int loaderID, int labelOrdinal, int foreignId, boolean getNonClosedStatus) {
        super(context);
        dbHelper = DatabaseHelper.getDBHelper(context);
        this.loaderID = loaderID;
        this.foreignId = foreignId;
        // labelOrdinal must be a valid index into the enum's declaration order, or construction
        // throws ArrayIndexOutOfBoundsException.
        type = DatabaseHelper.NONE_OR_ALL_LABEL.values()[labelOrdinal];
        this.getNonClosedStatus = getNonClosedStatus;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;

        switch (loaderID) {
            case CATEGORY_LOADER:
                cursor = dbHelper.getAllIssueCategories(type);
                break;

            case ESCALATION_LOADER:
                cursor = dbHelper.getAllIssueEscalation(type);
                break;

            case RATING_LOADER:
                cursor = dbHelper.getAllIssueRating();
                break;

            case RESOURCE_LOADER:
                // Here foreignId is a project id; the attachment query below uses it as a comment
                // id.
                cursor = dbHelper.getAllResourcesForProject(foreignId, type);
                break;

            case STATUS_LOADER:
                // When getNonClosedStatus is true the label type is ignored, and that flag affects
                // only this case.
                cursor = getNonClosedStatus ? dbHelper.getAllNonClosedIssueStatus() : dbHelper.getAllIssueStatus(type);
                break;

            case ATTACHMENT_LOADER:
                cursor = dbHelper.getAllAttachmentsForComment(foreignId);
                break;

            case ISSUE_LOADER:
                cursor = dbHelper.getIssuesForProject(foreignId);
                break;

            case ACTION_LOADER:
                // Actions and comments are both filtered on the "issue_id" column, with foreignId
                // as the issue id.
                cursor = dbHelper.getActionsCursor("issue_id", foreignId);
                break;

            case COMMENT_LOADER:
                cursor = dbHelper.getCommentsCursor("issue_id", foreignId);
                break;

            case DOCUMENT_LOADER:
                cursor = dbHelper.getDocumentsForProject(foreignId);
                break;

            case TEMPLATE_LOADER:
                cursor = dbHelper.getAllTemplates(type);
                break;

            case DOCUMENT_STATUS_LOADER:
                cursor = dbHelper.getAllDocumentStatus(type, DatabaseHelper.DOCUMENT_STATUS_FOR_FILTER_OPTIONS, DatabaseHelper.DOCUMENT_STATUS_IGNORE_SIGN_OFF_FIELD);
                break;

            case ISSUE_TEMPLATE_LOADER:
                cursor = dbHelper.getAllIssueTemplates(type);
                break;
        }

        // The cursor stays null when loaderID matches no case.
        return cursor;
    }
}
