/*
 * Loads a database cursor in the background for one of several document-detail lists, choosing the
 * query by which hundred-wide band the loader id falls in. The constructor copies whichever keys
 * are present in the argument Bundle into fields, and loadInBackground matches loaderID against
 * each base in turn and passes those fields to the matching DatabaseHelper query. deliverResult,
 * onCanceled and onReset close cursors once they are replaced, cancelled, or the loader resets.
 */
package onsite.documents.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import onsite.common.orm.DatabaseHelper;

@SuppressWarnings("HardCodedStringLiteral")
public class DocumentDetailsLoader extends AsyncTaskLoader<Cursor> {

    public static final String TAG = DocumentDetailsLoader.class.getSimpleName();
    public static final String INTEGER_ID = "INTEGER_ID";
    public static final String STRING_ID = "STRING_ID";
    public static final String LOADER_ID = "LOADER_ID";
    public static final String ESCALATION_ID = "ESCALATION_ID";
    public static final String CATEGORY_ID = "CATEGORY_ID";
    public static final String SIGN_OFF = "SIGN_OFF";
    public static final String DOCUMENT_ID = "DOCUMENT_ID";
    public static final String STEP_NUMBER = "STEP_NUMBER";
    /**
     * Each base starts a band of ids, and a caller's loader id is the base plus an offset from 0
     * to 99. For example, 205 selects the checklist query and 912 selects the attachment query.
     */
    public static final int BASE_CHECKLIST_ITEMS_LOADER = 200;
    public static final int BASE_DOCUMENT_STEP_LOADER = 100;
    public static final int BASE_DROPDOWN_LIST_ITEMS_LOADER = 300;
    public static final int BASE_ISSUE_SELECTOR_LOADER = 400;
    public static final int BASE_ISSUE_CATEGORY_SELECTOR_LOADER = 500;
    public static final int BASE_ISSUE_ESCALATION_SELECTOR_LOADER = 600;
    public static final int BASE_TEAM_SELECTOR_LOADER = 700;
    public static final int BASE_DOCUMENT_STATUS_LOADER = 800;
    public static final int BASE_FILE_ATTACHMENT_LOADER = 900;
    /**
     * At 0 this lies below every base, so a loader id of 0 matches no band and loadInBackground
     * returns null.
     */
    public static final int IGNORE = 0;

    private DatabaseHelper dbHelper;
    /**
     * Width of each id band; since the bases are 100 apart, the bands never overlap.
     */
    private static final int SLIDING_WINDOW = 100;

    private int loaderID;
    private String stringId;
    /**
     * Boxed so that it stays null when the Bundle has no INTEGER_ID; the null is then passed on to
     * the query unchanged.
     */
    private Integer integerId;
    /**
     * Like integerId, these stay null when their keys are absent.
     */
    private Long escalationId;
    private Long categoryId;
    /**
     * Primitive fields keep 0 when their keys are absent.
     */
    private int signOffType;
    private int documentId;
    private int stepNo;
    // The cursor last delivered. It is closed once a newer one is delivered or the loader resets.
    private Cursor cursor;

    /**
     * args must not be null, because containsKey is called on it directly; only the keys actually
     * present overwrite the defaults.
     */
    public DocumentDetailsLoader(Context context, Bundle args) {
        super(context);
        dbHelper = DatabaseHelper.getDBHelper(context);

        if (args.containsKey(LOADER_ID))
            loaderID = args.getInt(LOADER_ID);

        if (args.containsKey(STRING_ID))
            stringId = args.getString(STRING_ID);

        if (args.containsKey(INTEGER_ID))
            integerId = args.getInt(INTEGER_ID);

        if (args.containsKey(ESCALATION_ID))
            escalationId = args.getLong(ESCALATION_ID);

        if (args.containsKey(CATEGORY_ID))
            categoryId = args.getLong(CATEGORY_ID);

        if (args.containsKey(SIGN_OFF))
            signOffType = args.getInt(SIGN_OFF);

        if (args.containsKey(DOCUMENT_ID)) {
            documentId = args.getInt(DOCUMENT_ID);
        }
        if (args.containsKey(STEP_NUMBER))
            stepNo = args.getInt(STEP_NUMBER);
    }

    @Override
    public Cursor loadInBackground() {

        // This local shadows the field and stays null when no band matches loaderID.
        Cursor cursor = null;

        // The bands are tested in this order and the first match wins; because the bands do not
        // overlap, the order does not change the result.
        if(isLoaderInCategory(BASE_CHECKLIST_ITEMS_LOADER, loaderID)) {
            cursor = dbHelper.getSelectedCheckListItemsCursor(documentId, stepNo);
        } else if(isLoaderInCategory(BASE_DOCUMENT_STEP_LOADER, loaderID)) {
            cursor = dbHelper.getDocumentStepCursor(documentId, stepNo);
        } else if (isLoaderInCategory(BASE_DROPDOWN_LIST_ITEMS_LOADER, loaderID)) {
            cursor = dbHelper.getDropDownListItems(integerId, DatabaseHelper.NONE_OR_ALL_LABEL.NONE);
        } else if (isLoaderInCategory(BASE_ISSUE_SELECTOR_LOADER, loaderID)) {
            cursor = dbHelper.getAllIssuesForDocument(integerId,categoryId, escalationId);

        } else if (isLoaderInCategory(BASE_ISSUE_CATEGORY_SELECTOR_LOADER, loaderID)) {
            cursor = dbHelper.getAllIssueCategories(DatabaseHelper.NONE_OR_ALL_LABEL.ALL);
        } else if (isLoaderInCategory(BASE_ISSUE_ESCALATION_SELECTOR_LOADER, loaderID)) {
            cursor = dbHelper.getAllIssueEscalation(DatabaseHelper.NONE_OR_ALL_LABEL.ALL);
        } else if (isLoaderInCategory(BASE_TEAM_SELECTOR_LOADER, loaderID)) {
            cursor  = dbHelper.getAllResourcesForProject(integerId, DatabaseHelper.NONE_OR_ALL_LABEL.IGNORE);
        } else if (isLoaderInCategory(BASE_DOCUMENT_STATUS_LOADER, loaderID)) {
            cursor = dbHelper.getAllDocumentStatus(DatabaseHelper.NONE_OR_ALL_LABEL.IGNORE, DatabaseHelper.DOCUMENT_STATUS_FOR_FINISHING_DOCUMENT_STEP, signOffType);
        } else if (isLoaderInCategory(BASE_FILE_ATTACHMENT_LOADER, loaderID)) {
            cursor = dbHelper.getAllAttachmentsForDocumentStep(documentId, stepNo);
        }

        return cursor;
    }

    @Override
    public void deliverResult(Cursor data) {
        // After a reset nobody will receive the result, so the cursor is closed here.
        if (isReset()) {
            if (data != null) data.close();
            return;
        }
        // The old cursor is closed only after super.deliverResult, so that the receiver has
        // already switched to the new one. It is skipped when the same cursor is delivered again.
        Cursor old = cursor;
        cursor = data;
        super.deliverResult(data);
        if (old != null && old != data) old.close();
    }

    @Override
    public void onCanceled(Cursor data) {
        // A cancelled result is never delivered, so nothing else will close it.
        if (data != null) data.close();
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (cursor != null) cursor.close();
        cursor = null;
    }

    /**
     * A worked case is base 300: loader id 399 gives true, and 400 gives false because it belongs
     * to the issue-selector band.
     */
    public static boolean isLoaderInCategory(int base, int loaderID) {
        return loaderID >= base && loaderID < base + SLIDING_WINDOW;
    }
}
