/*
 * Moves a SQLite database forward one schema step at a time, ending at version 5. update() starts
 * from oldVersion and passes each step's returned version to the next check, so a database at 1
 * runs applyV2 through applyV5 in order, while one at 4 runs only applyV5. Every step except
 * applyV2 changes the shared db handle; applyV2 only clears saved filter preferences through the
 * context. After the chain, Util.copyDB() is called and the version that was reached is returned.
 */
package onsite.common.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import onsite.common.model.Document;
import onsite.common.model.DocumentStatus;
import onsite.common.model.IssueCategory;
import onsite.common.model.IssueEscalation;
import onsite.common.model.IssueStatus;
import onsite.common.model.IssueTemplate;
import onsite.common.model.IssueTemplateActions;
import onsite.common.model.SyncInfo;
import onsite.common.model.Template;
import onsite.common.model.TemplateStep;
import onsite.common.network.Entity;
import onsite.common.util.Preferences;
import onsite.common.util.ULog;
import onsite.common.util.Util;

public class DBUpdateHelper {
    public static final String TAG = "DBUpdateHelper";
    private Context context;
    private SQLiteDatabase db;
    private int oldVersion;
    private int newVersion;

    public DBUpdateHelper(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        this.context = context;
        this.db = db;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    /**
     * The checks are separate ifs, not else-ifs, so the version returned by one step triggers the
     * next. Example: oldVersion 3 runs applyV4, which returns 4, then applyV5, which returns 5. An
     * oldVersion outside 1 to 4, such as 5 or 0, runs no step and comes back unchanged.
     */
    public int update() {
        int version = oldVersion;
        if (version == 1) {
            version = this.applyV2();
        }
        if (version == 2) {
            version = this.applyV3();
        }
        if (version == 3) {
            version = this.applyV4();
        }
        if(version == 4) {
            version = this.applyV5();
        }

        // Runs on every call, even when no step was applied.
        Util.copyDB();

        return version;
    }

    /**
     * Sets the stored filter to null for each of the five listed keys; this step does not touch
     * db.
     */
    private int applyV2() {
        String[] keys = new String[] { IssueCategory.TAG,
                IssueEscalation.TAG, IssueStatus.TAG, DocumentStatus.TAG,
                Template.TAG };
        for (int i = 0; i < keys.length; i++) {
            Preferences.setFilterPreference(context, keys[i], null);
        }
        return 2;
    }

    /**
     * Creates every table in TableMetaData.ONSITE_TABLES, then copies rows from the tbl tables
     * into them. Issues, actions, comments, comment attachments and documents are copied only when
     * their opCode is above 0. Rows that hang off a document are filtered through that document's
     * opCode. Projects, resources, document statuses and templates are copied in full.
     */
    private int applyV3() {
        ULog.log(TAG, "applyV3");

        // Must run before the INSERTs below, since each one writes to a table created here. Only
        // index 1 of each entry, the create SQL, is used.
        for (String[] table : TableMetaData.ONSITE_TABLES) {
            String SQL = table[1];
            db.execSQL(SQL);
        }
        String SQL = String.format("INSERT INTO %s SELECT * FROM %s WHERE opCode > 0", "OnSite$Issues", "tblIssues");
        db.execSQL(SQL);
        SQL = String.format("INSERT INTO %s SELECT * FROM %s WHERE opCode > 0", "OnSite$Actions", "tblActions");
        db.execSQL(SQL);
        SQL = String.format("INSERT INTO %s SELECT * FROM %s WHERE opCode > 0", "OnSite$Comments", "tblComments");
        db.execSQL(SQL);
        // Attachment rows are split in two: metadata goes to OnSite$CommentAttachments, and
        // localPath and thumbnailLocalPath go to OnSite$CommentAttachmentLocation under the same
        // _id.
        SQL = String.format("INSERT INTO %s (%s) SELECT %s FROM %s WHERE opCode > 0", "OnSite$CommentAttachments", "_id, comment_id, opCode, fileName, fileSize, contentType, gps, mapUrl", "_id, comment_id, opCode, fileName, fileSize, contentType, gps, mapUrl", "tblCommentAttachments");
        db.execSQL(SQL);
        SQL = "INSERT INTO OnSite$CommentAttachmentLocation SELECT _id, localPath, thumbnailLocalPath FROM tblCommentAttachments WHERE opCode > 0";
        db.execSQL(SQL);
        // The column lists are spelled out because the source column dueDate is written to the
        // target column due.
        SQL = String.format("INSERT INTO %s (%s) SELECT %s FROM %s WHERE opCode > 0", "OnSite$Documents", "_id, name, template_id, project_id, creator_id, status_id, chainId, version, isDeleted, deletedBy_id, deleted, modified, due, isOnSite, autoNumber, opCode", "_id, name, template_id, project_id, creator_id, status_id, chainId, version, isDeleted, deletedBy_id, deleted, modified, dueDate, isOnSite, autoNumber, opCode", "tblDocuments");
        db.execSQL(SQL);
        SQL = String.format("INSERT INTO %s (%s) SELECT %s FROM %s WHERE opCode > 0", "OnSite$DocumentSignatures", "document_id, resource_id, date, role, opCode", "document_id, resource_id, date, role, opCode", "tblDocumentSignatures");
        db.execSQL(SQL);
        // Steps have no opCode filter of their own, so they are kept when their document has
        // opCode > 0.
        SQL = "INSERT INTO OnSite$DocumentSteps (document_id, stringContent, stepTitle, inputType, stepNo, hideStep, pageOrientation, pageBreak) SELECT document_id, stringContent, stepTitle, inputType, stepNo, hideStep, pageOrientation, pageBreak FROM tblDocumentSteps WHERE document_id IN (SELECT _id FROM tblDocuments WHERE opCode > 0)";
        db.execSQL(SQL);
        // Source issue items point at a document step _id. The join swaps that for the step's
        // document_id and stepNo pair, and the selected-item and document attachment copies below
        // use the same join.
        SQL = "INSERT INTO OnSite$IssueItems (documentId, stepNo, issueId, category_id, escalation_id) SELECT DS.document_id AS documentId, DS.stepNo, I.issueId, I.category_id, I.escalation_id FROM tblIssueItems I JOIN tblDocumentSteps DS ON I._id = DS.issueItem_id WHERE DS.document_id IN (SELECT _id FROM tblDocuments WHERE opCode > 0)";
        db.execSQL(SQL);
        SQL = "INSERT INTO OnSite$SelectedCheckListItems (documentId, stepNo, itemId, isChecked, comment, name, _order) SELECT DS.document_id AS documentId, DS.stepNo, CLI.itemId, CLI.isChecked, CLI.comment, CLI.name, CLI._order FROM tblSelectedCheckListItems CLI JOIN tblDocumentSteps DS ON DS._id = CLI.documentStep_id WHERE DS.document_id IN (SELECT _id FROM tblDocuments WHERE opCode > 0)";
        db.execSQL(SQL);
        // The source has no order column, so every copied drop-down selection gets _order 0.
        SQL = "INSERT INTO OnSite$SelectedDropDownListItems (documentId, stepNo, itemId, name, _order) SELECT DS.document_id AS documentId, DS.stepNo, DDLI.itemId, DDLI.name, 0 AS _order FROM tblSelectedDropDownListItems DDLI JOIN tblDocumentSteps DS ON DS._id = DDLI.documentStep_id WHERE DS.document_id IN (SELECT _id FROM tblDocuments WHERE opCode > 0)";
        db.execSQL(SQL);
        SQL = "INSERT INTO OnSite$SelectedTeamResourceItems (document_id, stepNo, resource_id) SELECT DS.document_id, DS.stepNo, TRI.resource_id FROM tblSelectedTeamResourceItems TRI JOIN tblDocumentSteps DS ON DS._id = TRI.documentStep_id WHERE DS.document_id IN (SELECT _id FROM tblDocuments WHERE opCode > 0)";
        db.execSQL(SQL);
        SQL = "INSERT INTO OnSite$DocumentAttachments (_id, document_id, stepNo, opCode, fileName, fileSize, contentType) SELECT DA._id, DS.document_id, DS.stepNo, DA.opCode, DA.fileName, DA.fileSize, DA.contentType FROM tblDocumentAttachments DA JOIN tblDocumentSteps DS ON DS._id = DA.documentStep_id WHERE DS.document_id IN (SELECT _id FROM tblDocuments WHERE opCode > 0)";
        db.execSQL(SQL);
        // Filters on tblDocumentAttachments.document_id directly rather than through the step join
        // used just above.
        SQL = "INSERT INTO OnSite$DocumentAttachmentLocation SELECT _id, localPath, thumbnailLocalPath FROM tblDocumentAttachments WHERE document_id IN (SELECT _id FROM tblDocuments WHERE opCode > 0)";
        db.execSQL(SQL);
        // Reference tables are copied without an opCode filter. SELECT * with no column list needs
        // the source and target to have the same column count and order.
        SQL = String.format("INSERT INTO %s SELECT * FROM %s", "OnSite$Projects", "tblProjects");
        db.execSQL(SQL);
        SQL = String.format("INSERT INTO %s SELECT * FROM %s", "OnSite$Resources", "tblResources");
        db.execSQL(SQL);
        SQL = String.format("INSERT INTO %s SELECT * FROM %s", "OnSite$DocumentStatus", "tblDocumentStatus");
        db.execSQL(SQL);
        SQL = String.format("INSERT INTO %s SELECT * FROM %s", "OnSite$Templates", "tblTemplates");
        db.execSQL(SQL);
        return 3;
    }

    /**
     * Creates the issue template, issue template actions and sync info tables, then seeds one sync
     * row for the issue template endpoint with no last sync time.
     */
    private int applyV4() {
        ULog.log(TAG, "applyV4");
        db.execSQL(IssueTemplate.CREATE_SQL);
        db.execSQL(IssueTemplateActions.CREATE_SQL);
        db.execSQL(SyncInfo.CREATE_SQL);

        ContentValues cv = new ContentValues();
        cv.put("endPoint", Entity.ISSUE_TEMPLATE.getEntityURL());
        // The cast selects put(String, String) so that SQL NULL is stored; a bare null would match
        // several put overloads and not compile.
        cv.put("lastSyncTime", (String) null);

        db.insert("OnSite$SyncInfo", null, cv);
        return 4;
    }

    /**
     * Runs the template step ALTER statements before the document ones, each list in array order.
     */
    private int applyV5() {
        ULog.log(TAG, "applyV5");
        for (String sql : TemplateStep.ALTER_SQL_V5) {
            db.execSQL(sql);
        }

        for(String sql : Document.ALTER_SQL_V5) {
            db.execSQL(sql);
        }

        return 5;
    }
}
