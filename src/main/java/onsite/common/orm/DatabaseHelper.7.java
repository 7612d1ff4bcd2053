package onsite.common.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import onsite.common.model.CheckList;
import onsite.common.model.Document;
import onsite.common.model.DocumentAttachment;
import onsite.common.model.DocumentStep;
import onsite.common.model.DropDownList;
import onsite.common.model.InputTypes;
import onsite.common.model.IssueItem;
import onsite.common.model.SelectedCheckListItem;
import onsite.common.model.SelectedDropDownListItem;
import onsite.common.util.Util;

public class DatabaseHelper extends SQLiteOpenHelper implements OnSiteDatabase {

    /**
     * All methods reach the database through this shared instance, not through this.
     */
    private static DatabaseHelper SELF;

    public boolean saveDocumentStep(DocumentStep documentStep) {

        SQLiteDatabase dB = SELF.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        int rows;
        dB.beginTransaction();
        contentValues.put("hideStep", documentStep.getHideStep());
        contentValues.put("pageBreak", documentStep.getPageBreak());
        contentValues.put("pageOrientation", documentStep.getPageOrientation());
        contentValues.put("stepTitle", documentStep.getStepTitle());
        contentValues.put("stringContent", documentStep.getStringContent());
        // Only an existing step is updated. Zero matching rows creates nothing and rolls back, and
        // the method returns false.
        rows = dB.update(
                "OnSite$DocumentSteps",
                contentValues,
                "document_id = ? AND stepNo = ? ",
                new String[]{documentStep.getDocumentId() + "", documentStep.getStepNo() + ""});
        if (rows == 1) dB.setTransactionSuccessful();
        dB.endTransaction();

        return rows == 1;
    }

    public boolean saveDocument(Document document) {
        SQLiteDatabase dB = SELF.getWritableDatabase();
        boolean result;
        ContentValues values = new ContentValues();
        dB.beginTransaction();
        values.put("name", document.getName());
        values.put("autoNumber", document.getAutoNumber());
        values.put("template_id", document.getTemplateId());
        values.put("project_id", document.getProjectId());
        values.put("creator_id", document.getCreatorId());
        values.put("status_id", document.getStatusId());
        values.put("chainId", document.getChainId());
        values.put("version", document.getVersion());
        values.put("isOnSite", document.isOnSite());
        values.put("isDeleted", document.isDeleted());
        values.put("deletedBy_id", document.getDeletedById());
        values.put("deleted", document.getDeleted());
        values.put("modified", document.getModified());
        values.put("due", document.getDue());
        values.put("opCode", document.getOpCode());

        int rows;
        // Returns 1 when the document already exists. Returns 0 when it must be created from its
        // template. Any other count is treated as failure and rolls back.
        if ((rows = dB.updateWithOnConflict("OnSite$Documents",
                values,
                "_id = ? ",
                new String[]{document.getId() + ""},
                4)) == 1) {
            result = true;
        } else if (rows == 0) {
            result = createDocument(document, values);
        } else {
            result = false;
        }

        // Commits only if the update or the whole template copy succeeded. Otherwise every row
        // written in createDocument is rolled back with the document.
        if (result) dB.setTransactionSuccessful();
        dB.endTransaction();


        return rows == 1;
    }

    /**
     * Inserts the document, then copies the template's steps, checklist items and issue selectors
     * for it.
     */
    private boolean createDocument(Document doc, ContentValues values) {
        boolean result;
        SQLiteDatabase dB = SELF.getWritableDatabase();
        // This adds _id to the caller's ContentValues, so the caller's map changes too. No
        // transaction is opened here; the work is committed or rolled back by the transaction
        // saveDocument already holds.
        values.put("_id", doc.getId());

        // With conflict mode 4 (CONFLICT_IGNORE), an existing _id makes the insert return -1
        // rather than throw, so the template is never copied twice into the same document.
        if (dB.insertWithOnConflict("OnSite$Documents", null, values, 4) != -1) {

            // Copy the template's steps, checklist items and issue selectors into the new document
            dB.execSQL(String.format(
                            "INSERT INTO OnSite$DocumentSteps (document_id, stringContent, stepTitle, inputType, stepNo, hideStep, pageOrientation, pageBreak)  SELECT %s AS document_id, IFNULL (stringContent, '') as stringContent, name AS stepTitle, inputType, stepNo, hideStep, pageOrientation, pageBreak  FROM OnSite$TemplateSteps  WHERE template_id = %s  ORDER BY stepNo",
                            doc.getId(),
                            doc.getTemplateId())
            );

            // LEFT JOIN keeps checklist steps that have no items, and their item columns come back
            // null. IFNULL makes comment an empty string, so binding 7 always receives a string.
            Cursor cursor = dB.rawQuery(
                    "SELECT TS.stepNo, CLI._id AS itemId, CLI.name, CLI._order, CLI.isChecked, IFNULL (CLI.comment, '') AS comment FROM OnSite$TemplateSteps TS LEFT JOIN OnSite$CheckListItems CLI on CLI.checkList_id = TS.checkList_id WHERE TS.template_id = ? AND TS.inputType = 'customChecklist'",
                    new String[]{doc.getTemplateId() + ""}
            );

            if (cursor.moveToFirst()) {

                SQLiteStatement prepare = dB.compileStatement(
                        "INSERT INTO OnSite$SelectedCheckListItems (documentId, stepNo, itemId, name, _order, isChecked, comment) VALUES (?, ?, ?, ?, ?, ?, ?)"
                );
                do {
                    prepare.clearBindings();
                    prepare.bindLong(1, doc.getId());
                    prepare.bindLong(2, cursor.getLong(0)); // STEP_NO
                    prepare.bindLong(3, cursor.getLong(1)); // ITEM_ID
                    prepare.bindString(4, cursor.getString(2)); // ITEM_NAME
                    prepare.bindLong(5, cursor.getLong(3)); // ORDER
                    prepare.bindLong(6, cursor.getLong(4)); // IS_CHECKED
                    prepare.bindString(7, cursor.getString(5)); // ITEM_COMMENT
                    prepare.executeInsert();
                } while (cursor.moveToNext());
            }
            cursor.close();

            cursor = dB.rawQuery(
                    "SELECT stepNo, categoryId, escalationId FROM OnSite$TemplateSteps WHERE template_id = ? AND inputType = 'issueSelector'",
                    new String[]{doc.getTemplateId() + ""});

            if (cursor.moveToFirst()) {
                // New issue rows start with issueId 0 and take category and escalation from the
                // template step. saveIssueItem later updates the same documentId and stepNo pair.
                SQLiteStatement statement = dB.compileStatement(
                        "INSERT INTO OnSite$IssueItems (documentId, stepNo, issueId, category_id, escalation_id) VALUES (?, ?, 0, ?, ?)"
                );

                do {
                    statement.clearBindings();
                    statement.bindLong(1, doc.getId());
                    statement.bindLong(2, cursor.getLong(0));
                    statement.bindLong(3, cursor.getLong(1));
                    statement.bindLong(4, cursor.getLong(2));
                    statement.executeInsert();
                } while (cursor.moveToNext());
            }
            cursor.close();

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns null when the step has no saved selection. Only the first matching row is read.
     */
    public SelectedDropDownListItem getSelectedDropDownListItem(int documentId, int stepNo) {
        SelectedDropDownListItem selected = null;
        Cursor cur = SELF.getReadableDatabase().rawQuery(
                "SELECT * FROM OnSite$SelectedDropDownListItems WHERE documentId = ? AND stepNo = ?",
                new String[]{documentId + "", stepNo + ""}
        );

        if (cur.moveToFirst()) {
            selected = new SelectedDropDownListItem(cur);
        }
        cur.close();

        return selected;
    }

    /**
     * The inner JOIN means a list with no items returns null, the same as a missing list. Items
     * arrive sorted by _order.
     */
    public DropDownList getDropDownListItems(int dropDownListId) {
        DropDownList list = null;
        Cursor cur = SELF.getReadableDatabase().rawQuery(
                "SELECT " +
                        "List._id AS _id, List._id AS ListID, List.name AS ListName, " +
                        "Items._id AS ItemID, Items._order AS ItemOrder, Items.name AS ItemName " +
                        "FROM OnSite$DropDownLists List " +
                        "JOIN OnSite$DropdownItems Items ON Items.dropDownList_id = List._id " +
                        "WHERE List._id = ? " +
                        "ORDER BY Items._order",
                new String[]{dropDownListId + ""}
        );

        if (cur.moveToFirst()) {
            list = new DropDownList(cur);
        }
        cur.close();

        return list;
    }

    public boolean saveSelectedDropDownListItem(SelectedDropDownListItem item) {

        boolean result;
        SQLiteDatabase dB = SELF.getWritableDatabase();
        ContentValues values = new ContentValues();
        long rows;

        dB.beginTransaction();
        values.put("name", item.getName());
        values.put("documentId", item.getDocumentId());
        values.put("itemId", item.getItemId());
        values.put("_order", item.getOrder());
        values.put("stepNo", item.getStepNo());

        // Matches on documentId and stepNo, so each step holds at most one selected dropdown item.
        // A new row is inserted only when no row matched.
        if ((rows = dB.updateWithOnConflict(
                "OnSite$SelectedDropDownListItems",
                values,
                "documentId = ? AND stepNo = ? ",
                new String[]{item.getDocumentId() + "", item.getStepNo() + ""},
                4)) == 0) {

            values.remove("_id");
            rows = dB.insert("OnSite$SelectedDropDownListItems", null, values);
        }

        if (rows > -1) dB.setTransactionSuccessful();
        dB.endTransaction();

        result = rows == 1;

        return result;
    }

    /**
     * Like getDropDownListItems: null when the list is missing or has no items. Items are ordered
     * by _order.
     */
    public CheckList getCheckListItems(int checkListId) {
        CheckList list = null;
        Cursor cur = SELF.getReadableDatabase().rawQuery(
                "SELECT " +
                        "List._id AS _id, List._id AS ListID, List.name AS ListName, " +
                        "Items._id AS ItemID, Items._order AS ItemOrder, Items.name AS ItemName, " +
                        "Items.comment AS ItemComment, Items.isChecked AS ItemIsChecked " +
                        "FROM OnSite$CheckLists List " +
                        "JOIN OnSite$CheckListItems Items ON Items.checkList_id = List._id " +
                        "WHERE List._id = ? " +
                        "ORDER BY Items._order",
                new String[]{checkListId + ""}
        );

        if (cur.moveToFirst()) {
            list = new CheckList(cur);
        }
        cur.close();

        return list;
    }

    /**
     * Returns null when the step has no issue row. Only the first match is read.
     */
    public IssueItem getIssueItem(int documentId, int stepNo) {
        IssueItem item = null;
        Cursor cur = SELF.getReadableDatabase().rawQuery(
                "SELECT * " +
                        "FROM OnSite$IssueItems " +
                        "WHERE documentId = ? " + "AND stepNo = ?",
                new String[]{documentId + "", stepNo + ""}
        );

        if (cur.moveToFirst()) {
            item = new IssueItem(cur);
        }
        cur.close();

        return item;
    }

    public boolean saveSelectedCheckListItem(SparseArray<SelectedCheckListItem> list) {
        boolean result;
        int rows = 0;
        SQLiteDatabase dB = SELF.getWritableDatabase();
        dB.beginTransaction();
        ContentValues values = new ContentValues();
        int size = list.size();
        SelectedCheckListItem current;

        for (int i = 0; i < size; i++) {
            // Iterates by index over the sparse keys. The keys themselves are not used as row ids;
            // getId() is.
            current = list.get(list.keyAt(i));
            values.clear();
            values.put("name", current.getName());
            values.put("documentId", current.getDocumentId());
            values.put("itemId", current.getItemId());
            values.put("_order", current.getOrder());
            values.put("isChecked", current.getIsChecked());
            values.put("comment", current.getComment());
            rows += dB.update("OnSite$SelectedCheckListItems", values, "_id = ? ",
                    new String[]{current.getId() + ""});
        }

        // Each item must update exactly one row by its _id, or nothing is kept. Items are only
        // updated here, never inserted, so missing rows fail the whole batch. An empty array
        // returns true.
        if (rows == size) dB.setTransactionSuccessful();
        dB.endTransaction();

        result = rows == size;
        return result;
    }

    /**
     * Returns an empty set, never null, when nothing is selected. Duplicate resource_id rows
     * collapse into one entry.
     */
    public Set<Integer> getSelectedTeamResourceItems(int documentId, int stepNo) {
        Set<Integer> items = new HashSet<>();
        Cursor cur = SELF.getReadableDatabase().rawQuery(
                "SELECT * FROM OnSite$SelectedTeamResourceItems WHERE document_id = ? AND stepNo = ?",
                new String[]{documentId + "", stepNo + ""}
        );

        if (cur.moveToFirst()) {
            do {
                items.add(cur.getInt(cur.getColumnIndex("resource_id")));
            } while (cur.moveToNext());
        }
        cur.close();

        return items;
    }

    public boolean saveSelectedTeamResourceItems(int documentId, int stepNo, SparseBooleanArray list) {
        boolean result;
        int rows = 0;
        SQLiteDatabase dB = SELF.getWritableDatabase();
        dB.beginTransaction();
        ContentValues values = new ContentValues();
        int size = list.size();
        long result_long;

        for (int i = 0; i < size; i++) {
            int key = list.keyAt(i);
            boolean current = list.get(key);
            values.clear();

            if (current) {
                values.put("document_id", documentId);
                values.put("stepNo", stepNo);
                values.put("resource_id", key);
                // The update writes the same key values it matches on, so it only tests whether
                // the row exists. A count of 0 leads to the insert.
                result_long = dB.updateWithOnConflict(
                        "OnSite$SelectedTeamResourceItems",
                        values,
                        "document_id = ? AND stepNo = ? AND resource_id = ?",
                        new String[]{documentId + "", stepNo + "", key + ""},
                        SQLiteDatabase.CONFLICT_IGNORE);
                if (result_long == 0) {
                    result_long = dB.insertWithOnConflict("OnSite$SelectedTeamResourceItems", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                if (result_long != -1) rows++;
            } else {
                // A false entry with no matching row deletes nothing and is not counted. That
                // alone makes rows differ from size and rolls back the whole batch.
                if (dB.delete("OnSite$SelectedTeamResourceItems",
                        "document_id = ? AND stepNo = ? AND resource_id = ?",
                        new String[]{documentId + "", stepNo + "", key + ""}) > 0) rows++;
            }
        }

        // Every entry must count once to commit. An empty array gives 0 == 0, which commits
        // nothing and returns true.
        if (rows == size) dB.setTransactionSuccessful();
        dB.endTransaction();

        result = rows == size;
        return result;
    }

    public boolean saveIssueItem(IssueItem item) {
        boolean result;
        SQLiteDatabase dB = SELF.getWritableDatabase();
        dB.beginTransaction();
        ContentValues values = new ContentValues();
        long rows;

        values.put("documentId", item.getDocumentId());
        values.put("stepNo", item.getStepNo());
        values.put("category_id", item.getCategoryId());
        values.put("escalation_id", item.getEscalationId());
        values.put("issueId", item.getIssueId());

        // Upsert keyed on documentId and stepNo. An insert ignored under CONFLICT_IGNORE returns
        // -1 and rolls back.
        if ((rows = dB.updateWithOnConflict(
                "OnSite$IssueItems",
                values,
                "documentId = ? AND stepNo = ? ",
                new String[]{item.getDocumentId() + "", item.getStepNo() + ""},
                SQLiteDatabase.CONFLICT_IGNORE)) == 0) {

            rows = dB.insertWithOnConflict("OnSite$IssueItems", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }

        if (rows != -1) {
            result = true;
            dB.setTransactionSuccessful();
        } else result = false;

        dB.endTransaction();

        return result;
    }

    public boolean saveDocumentAttachment(DocumentAttachment a) {
        SQLiteDatabase dB = SELF.getWritableDatabase();
        ContentValues values = new ContentValues();
        boolean result;
        values.put("_id", a.getId());
        values.put("fileName", a.getFileName());
        values.put("fileSize", a.getFileSize());
        values.put("contentType", a.getContentType());
        values.put("document_id", a.getDocumentId());
        values.put("stepNo", a.getStepNo());
        values.put("opCode", a.getOpCode());
        values.put("fileDescription", a.getFileDescription());

        dB.beginTransaction();


        // Insert first and fall back to an update of the same _id. _id is dropped so the primary
        // key is not rewritten.
        if (dB.insertWithOnConflict("OnSite$DocumentAttachments", null, values, 4) == -1) {
            values.remove("_id");
            result = dB.update("OnSite$DocumentAttachments", values, "_id = ?", new String[]{a.getId() + ""}) > 0;
        } else result = true;


        if (result) {
            values.clear();
            values.put("localPath", a.getLocalPath());
            values.put("thumbnailLocalPath", a.getThumbnailLocalPath());
            values.put("_id", a.getId());

            // The local file paths live in a separate table keyed by the same _id. They are
            // written only if the attachment row itself was saved.
            if (dB.insertWithOnConflict("OnSite$DocumentAttachmentLocation", null, values, 4) == -1) {
                values.remove("_id");
                result = dB.update("OnSite$DocumentAttachmentLocation", values, "_id = ?", new String[]{a.getId() + ""}) > 0;
            }
        }


        if (result) dB.setTransactionSuccessful();
        dB.endTransaction();

        // Runs after the transaction has ended, whether or not it committed.
        Util.copyDB();

        return result;
    }

    public boolean deleteAttachment(DocumentAttachment a) {
        int rows;
        boolean result;
        SQLiteDatabase dB = SELF.getWritableDatabase();
        dB.beginTransaction();

        // Negative ids are removed outright together with their location row and files. The file
        // deletions are not undone if the transaction later fails.
        if (a.getId() < 0) {
            rows = dB.delete("OnSite$DocumentAttachments", "_id = ?", new String[]{a.getId() + ""});
            if (rows > 0) {
                result = true;
                dB.delete("OnSite$DocumentAttachmentLocation", "_id = ?", new String[]{a.getId() + ""});
                // File.delete() results are ignored, so a missing file does not change the result.
                if (a.getLocalPath() != null) new File(a.getLocalPath()).delete();
                if (a.getThumbnailLocalPath() != null) new File(a.getThumbnailLocalPath()).delete();
                dB.setTransactionSuccessful();
            } else {
                result = false;
            }
        } else {
            // Attachments already on the server are only flagged for deletion
            ContentValues values = new ContentValues();
            values.put("opCode", 4);
            rows = dB.update("OnSite$DocumentAttachments", values, "_id = ?", new String[]{a.getId() + ""});
            if (rows > 0) {
                result = true;
                dB.setTransactionSuccessful();
            } else {
                result = false;
            }
        }

        dB.endTransaction();

        return result;
    }

    /**
     * Returns null if the document row is absent. Otherwise it attaches all steps in stepNo order
     * and loads each step's selection by its input type. Steps of other types get nothing extra.
     */
    public Document getCompleteDocument(int documentId) {
        Document doc = null;
        Cursor documentCursor = getDocumentCursor(documentId);

        if (documentCursor.moveToFirst()) {
            doc = new Document(documentCursor, false);
        }
        documentCursor.close();

        if (doc != null) {
            List<DocumentStep> steps = getAllDocumentSteps(documentId);
            doc.setDocumentSteps(steps);

            for (DocumentStep step : steps) {
                final String inputType = step.getInputType();
                if (InputTypes.CUSTOM_CHECKLIST.getInputType().equals(inputType)) {
                    step.setSelectedCheckListItem(getSelectedCheckListItems(documentId, step.getStepNo()));
                } else if (InputTypes.CUSTOM_DROPDOWN.getInputType().equals(inputType)) {
                    step.setSelectedDropDownListItem(getSelectedDropDownListItem(documentId, step.getStepNo()));
                } else if (InputTypes.ISSUE_SELECTOR.getInputType().equals(inputType)) {
                    step.setIssueItem(getIssueItem(documentId, step.getStepNo()));
                } else if (InputTypes.STAFF_SELECTOR.getInputType().equals(inputType)) {
                    // The ids array follows HashSet iteration order, not any database order.
                    Set<Integer> selectedTeamResourceItems = getSelectedTeamResourceItems(documentId, step.getStepNo());
                    int[] ids = new int[selectedTeamResourceItems.size()];
                    int i = 0;
                    for (Integer id : selectedTeamResourceItems) {
                        ids[i++] = id;
                    }
                    step.setTeamSelectorResourceIds(ids);
                }
            }
        }

        return doc;
    }

    /**
     * Returns an empty list, never null, when the step has no selected items.
     */
    private List<SelectedCheckListItem> getSelectedCheckListItems(int documentId, int stepNo) {

        List<SelectedCheckListItem> items = new ArrayList<>();
        Cursor cursor = getSelectedCheckListItemsCursor(documentId, stepNo);

        if (cursor.moveToFirst()) {

            do {
                items.add(new SelectedCheckListItem(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return items;
    }

    /**
     * Steps are returned in stepNo order, and the list is empty when the document has none.
     */
    private List<DocumentStep> getAllDocumentSteps(int documentId) {

        List<DocumentStep> steps = new ArrayList<>();
        Cursor cursor = SELF.getReadableDatabase().rawQuery(
                "SELECT * FROM OnSite$DocumentSteps WHERE document_id = ? ORDER BY stepNo",
                new String[]{documentId + ""});
        if (cursor.moveToFirst()) {
            do {
                steps.add(new DocumentStep(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return steps;
    }
}
