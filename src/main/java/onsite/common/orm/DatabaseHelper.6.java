package onsite.common.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import onsite.common.model.Comment;
import onsite.common.model.CommentAttachment;
import onsite.common.model.Document;
import onsite.common.model.DocumentAttachment;
import onsite.common.model.DocumentStep;
import onsite.common.model.HtmlDocument;
import onsite.common.model.InputTypes;
import onsite.common.model.SaveResponse;
import onsite.common.model.TemplateStep;
import onsite.common.util.Util;

public class DatabaseHelper extends SQLiteOpenHelper implements OnSiteDatabase {

    private static DatabaseHelper SELF;

    /**
     * Applies server save results to local comments. On success the comment's opCode is cleared,
     * and for a temporary id the row, its attachments and their local files move to the server id.
     * With dontRetry set the comment, its attachments and their location rows are deleted. Other
     * failures leave the rows unchanged. Returns true whenever no exception is thrown.
     */
    public boolean saveCommentResponse(ObjectMapper mapper, JsonParser parser) throws Exception {
        // Skip the leading tokens up to the array of responses
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        int effectedRows = 0;
        // readValue consumes a whole object, so the next token is the following element; the loop
        // stops at the first token that is not an object start, such as the array's end.
        while (parser.nextToken() == JsonToken.START_OBJECT) {
            // values is reused for every response and cleared so keys from the previous one, like
            // _id, do not leak into this update.
            values.clear();
            SaveResponse saveResponse = mapper.readValue(parser, SaveResponse.class);
            if (saveResponse.getSuccess()) {
                // A negative yourId is treated as a temporary local id: on success the row's
                // primary key is replaced by the server's id as well as clearing opCode.
                if (saveResponse.getYourId() < 0) {
                    values.put("_id", saveResponse.getId());
                    values.put("opCode", 0);

                    // The row is matched by the temporary id, which it still holds until this
                    // update.
                    effectedRows = db.update("OnSite$Comments", values, "_id = ?", new String[]{saveResponse.getYourId() + ""});
                    // Attachments and files are moved only when exactly one comment row changed.
                    if (effectedRows == 1) {
                        // We need to reload the comment
                        Comment comment = getComment(saveResponse.getId());

                        // Attachments still linked to the temporary comment id
                        List<CommentAttachment> attachments = getCommentAttachment("comment_id", saveResponse.getYourId());
                        // Attachments are read before their comment_id is changed, because the
                        // lookup uses the temporary id they still carry.
                        for (CommentAttachment attachment : attachments) {
                            values.clear();
                            attachment.setCommentId(saveResponse.getId());
                            values.put("comment_id", saveResponse.getId());
                            if (db.update("OnSite$CommentAttachments", values, "comment_id = ?", new String[]{saveResponse.getYourId() + ""}) == 1) {
                                // Renaming attachment with new Server IDs
                                if (attachment.getLocalPath() != null) {
                                    File file = new File(attachment.getLocalPath());
                                    String before = file.getName();
                                    // Files are renamed to issueId.attachmentId.fileName; for
                                    // issue 12, attachment 34 and "photo.jpg" the new name is
                                    // "12.34.photo.jpg".
                                    String after = comment.getIssueId() + "." + attachment.getId() + "." + attachment.getFileName();
                                    // When the file already has the target name, no copy and no
                                    // database write happen.
                                    if (!after.equals(before)) {
                                        File newFile = new File(file.getParentFile(), after);
                                        Util.copyFileTo(attachment.getLocalPath(), newFile.getAbsolutePath(), false);
                                        attachment.setLocalPath(newFile.getAbsolutePath());

                                        // Update the DB
                                        values.clear();
                                        values.put("localPath", attachment.getLocalPath());
                                        // The location row is keyed by the attachment id, which
                                        // does not change here; only the comment link changed.
                                        db.update("OnSite$CommentAttachmentLocation", values, "_id = ?", new String[]{attachment.getId() + ""});
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A non-negative yourId is already the server id, so only opCode is cleared.
                    values.put("opCode", 0);
                    effectedRows = db.update("OnSite$Comments", values, "_id = ?", new String[]{saveResponse.getYourId() + ""});
                }
            } else if (saveResponse.getDontRetry()) {
                // With dontRetry the comment is removed locally rather than being sent again.
                effectedRows = db.delete("OnSite$Comments", "_id = ?", new String[]{saveResponse.getYourId() + ""});
                if (effectedRows == 1) {
                    // Attachments are read before their rows are deleted, since their ids are
                    // needed to find the location rows.
                    List<CommentAttachment> attachments = getCommentAttachment("comment_id", saveResponse.getYourId());
                    db.delete("OnSite$CommentAttachments", "comment_id = ?", new String[]{saveResponse.getYourId() + ""});
                    for (CommentAttachment attachment : attachments) {
                        db.delete("OnSite$CommentAttachmentLocation", "_id = ?", new String[]{attachment.getId() + ""});
                    }
                }
            }
        }

        // The transaction commits only when effectedRows is positive; otherwise endTransaction
        // rolls back every change made in the loop.
        if (effectedRows > 0) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();
        return true;
    }

    /**
     * Same protocol as saveCommentResponse for OnSite$Actions, without attachments or files.
     */
    public boolean saveActionResponse(ObjectMapper mapper, JsonParser parser) throws Exception {
        // Skip the leading tokens up to the array of responses
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        int effectedRows = 0;
        while (parser.nextToken() == JsonToken.START_OBJECT) {
            values.clear();
            SaveResponse saveResponse = mapper.readValue(parser, SaveResponse.class);
            if (saveResponse.getSuccess()) {
                if (saveResponse.getYourId() < 0) {
                    values.put("_id", saveResponse.getId());
                }
                values.put("opCode", 0);
                effectedRows = db.update("OnSite$Actions", values, "_id = ?", new String[]{saveResponse.getYourId() + ""});
            } else if (saveResponse.getDontRetry()) {
                effectedRows = db.delete("OnSite$Actions", "_id = ?", new String[]{saveResponse.getYourId() + ""});
            }
        }

        if (effectedRows > 0) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();

        return true;
    }

    /**
     * On success moves the attachment row and its location row from the temporary id to the server
     * id, clears opCode and stores the paths held by the given attachment. Returns true only when
     * the location row was updated; an unsuccessful response changes nothing and returns false.
     */
    public boolean saveCommentAttachmentResponse(CommentAttachment attachment, SaveResponse saveResponse) {
        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();

        boolean ok = false;
        if (saveResponse.getSuccess()) {
            ContentValues values = new ContentValues();
            values.put("_id", saveResponse.getId());
            values.put("opCode", 0);
            // SQLiteDatabase.update returns a row count, so this is true even when no row matched;
            // the location update below decides the result.
            ok = db.update("OnSite$CommentAttachments", values, "_id = ?", new String[]{saveResponse.getYourId() + ""}) != -1;
            if (ok) {
                // Updating the location
                values.clear();
                values.put("localPath", attachment.getLocalPath());
                values.put("thumbnailLocalPath", attachment.getThumbnailLocalPath());
                // The location row's _id moves to the server id too, so the joins on CAL._id =
                // CA._id and DA._id = DAL._id keep matching the attachment.
                values.put("_id", saveResponse.getId());
                ok = db.update("OnSite$CommentAttachmentLocation", values, "_id = ?", new String[]{saveResponse.getYourId() + ""}) > 0;
            }
        }

        if (ok) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();

        // copyDB runs whether or not the transaction committed.
        Util.copyDB();

        return ok;
    }

    /**
     * Same steps as saveCommentAttachmentResponse for document attachments.
     */
    public boolean saveDocumentAttachmentResponse(DocumentAttachment attachment, SaveResponse saveResponse) {
        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();

        boolean ok = false;
        if (saveResponse.getSuccess()) {
            ContentValues values = new ContentValues();
            values.put("_id", saveResponse.getId());
            values.put("opCode", 0);
            ok = db.update("OnSite$DocumentAttachments", values, "_id = ?", new String[]{saveResponse.getYourId() + ""}) != -1;
            if (ok) {
                // Updating the location
                values.clear();
                values.put("localPath", attachment.getLocalPath());
                values.put("thumbnailLocalPath", attachment.getThumbnailLocalPath());
                values.put("_id", saveResponse.getId());
                ok = db.update("OnSite$DocumentAttachmentLocation", values, "_id = ?", new String[]{saveResponse.getYourId() + ""}) > 0;
            }
        }

        if (ok) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();

        Util.copyDB();

        return ok;
    }


    /**
     * Only attachments with a non-zero opCode and a positive comment id are returned, so
     * attachments of a comment still on a negative temporary id wait until saveCommentResponse
     * gives the comment its server id. The LEFT JOIN keeps attachments with no location row, whose
     * paths then read as null.
     */
    public List<CommentAttachment> getAttachmentsForUpload() {
        String queryAll = "SELECT " +
                "CA._id as AttachmentID" +
                ", CA.comment_id as AttachmentCommentId" +
                ", CA.opCode as AttachmentOpCode" +
                ", CA.fileName as AttachmentFileName" +
                ", CA.fileSize as AttachmentFileSize" +
                ", CA.contentType as AttachmentContentType" +
                ", CA.gps as AttachmentGPS" +
                ", CA.mapUrl as AttachmentMapURL" +
                ", CAL.localPath as AttachmentLocalPath" +
                ", CAL.thumbnailLocalPath as AttachmentThumbnailLocalPath" +
                " FROM OnSite$CommentAttachments CA LEFT JOIN OnSite$CommentAttachmentLocation CAL on CAL._id = CA._id" +
                " WHERE AttachmentOpCode <> 0" +
                " AND AttachmentCommentId > 0";
        return getCommentAttachments(queryAll, null);
    }

    /**
     * field is placed into the SQL text as-is and must be a column name; only value is bound.
     */
    public List<CommentAttachment> getCommentAttachment(String field, int value) {
        String queryCommentAttachments = "SELECT " +
                "CA._id as AttachmentID" +
                ", CA.comment_id as AttachmentCommentId" +
                ", CA.opCode as AttachmentOpCode" +
                ", CA.fileName as AttachmentFileName" +
                ", CA.fileSize as AttachmentFileSize" +
                ", CA.contentType as AttachmentContentType" +
                ", CA.gps as AttachmentGPS" +
                ", CA.mapUrl as AttachmentMapURL" +
                ", CAL.localPath as AttachmentLocalPath" +
                ", CAL.thumbnailLocalPath as AttachmentThumbnailLocalPath" +
                " FROM OnSite$CommentAttachments CA" +
                " LEFT JOIN OnSite$CommentAttachmentLocation CAL on CAL._id = CA._id" +
                " WHERE " + field + " = ?";
        return getCommentAttachments(queryCommentAttachments, new String[]{value + ""});
    }

    /**
     * Unlike the comment version this uses an inner JOIN, so an attachment with no location row is
     * never returned for upload.
     */
    public List<DocumentAttachment> getDocumentAttachmentsForUpload() {
        String queryAll = "SELECT " +
                "DA._id AS AttachmentID" +
                ", DA.contentType AS AttachmentContentType" +
                ", DA.document_id AS AttachmentDocumentID" +
                ", DA.fileName AS AttachmentFileName" +
                ", DA.fileSize AS AttachmentFileSize" +
                ", DA.opCode AS AttachmentOpCode" +
                ", DA.stepNo AS AttachmentStepNo" +
                ", DAL.localPath AS AttachmentLocalPath" +
                ", DAL.thumbnailLocalPath AS AttachmentThumbnailLocalPath" +
                ", DA.fileDescription AS AttachmentFileDescription" +
                " FROM OnSite$DocumentAttachments DA JOIN OnSite$DocumentAttachmentLocation DAL ON DA._id = DAL._id" +
                " WHERE AttachmentOpCode <> 0" +
                " AND AttachmentDocumentID > 0";
        return getDocumentAttachments(queryAll, null);
    }

    public List<DocumentAttachment> getDocumentAttachment(String field, int value) {
        String queryDocumentAttachments = "SELECT " +
                "DA._id AS AttachmentID" +
                ", DA.contentType AS AttachmentContentType" +
                ", DA.document_id AS AttachmentDocumentID" +
                ", DA.fileName AS AttachmentFileName" +
                ", DA.fileSize AS AttachmentFileSize" +
                ", DA.opCode AS AttachmentOpCode" +
                ", DA.stepNo AS AttachmentStepNo" +
                ", DAL.localPath AS AttachmentLocalPath" +
                ", DAL.thumbnailLocalPath AS AttachmentThumbnailLocalPath" +
                ", DA.fileDescription AS AttachmentFileDescription" +
                " FROM OnSite$DocumentAttachments DA JOIN OnSite$DocumentAttachmentLocation DAL ON DA._id = DAL._id" +
                " WHERE " + field + " = ? ";
        return getDocumentAttachments(queryDocumentAttachments, new String[]{value + ""});
    }



    //
    // End Attachments
    //



    //
    // Start Documents
    //

    public Document getDocument(int documentId) {
        // Returns null when no document has this id.
        Document document = null;
        Cursor cursor = getDocumentCursor(documentId);
        if (cursor.moveToFirst()) {
            document = new Document(cursor, true);
        }
        cursor.close();
        return document;
    }

    /**
     * The caller must close the returned cursor. Inner joins mean a document lacking its project,
     * creator, status or template yields no row; the deleting resource is a LEFT JOIN, so its
     * columns are null for documents not deleted. _id is selected so the cursor can back an
     * Android CursorAdapter, which requires that column.
     */
    public Cursor getDocumentCursor(int documentId) {
        String query = "SELECT " +
                "D._id as _id" +
                ", D._id as DocumentID" +
                ", D.name as DocumentName" +
                ", D.chainId as DocumentChainID" +
                ", D.version as DocumentVersion" +
                ", D.isDeleted as DocumentIsDeleted" +
                ", D.deleted as DocumentDeleted" +
                ", D.modified as DocumentModified" +
                ", D.opCode as DocumentOpCode" +
                ", D.due as DocumentDue" +
                ", D.isOnSite as DocumentIsOnSite" +
                ", D.autoNumber as DocumentAutoNumber" +
                ", D.canSignOff as DocumentCanSignOff" +
                ", P._id as ProjectID" +
                ", P.parentId as ProjectParentID" +
                ", P.name as ProjectName" +
                ", P.projId as ProjectProjID" +
                ", P.priority as ProjectPriority" +
                ", R1._id as CreatorID" +
                ", R1.email as CreatorEmail" +
                ", R1.mobile as CreatorMobile" +
                ", R1.name as CreatorName" +
                ", R1.organisation as CreatorOrganisation" +
                ", R1.phone as CreatorPhone" +
                ", ST._id as StatusID" +
                ", ST.name as StatusName" +
                ", ST._order as StatusOrder" +
                ", R2._id as DeletedID" +
                ", R2.email as DeletedEmail" +
                ", R2.mobile as DeletedMobile" +
                ", R2.name as DeletedName" +
                ", R2.organisation as DeletedOrganisation" +
                ", R2.phone as DeletedPhone" +
                ", T._id as TemplateID" +
                ", T.name as TemplateName" +
                ", T.description as TemplateDescription" +
                ", T.version as TemplateVersion" +
                ", T.isDisabled as TemplatedIsDisabled" +
                ", T.creatorCanSignoff as TemplateCreatorCanSignoff" +
                ", T.roleCanSignoff as TemplateRoleCanSignoff" +
                ", T.isOnSite as TemplateIsOnSite" +
                " FROM OnSite$Documents D" +
                " JOIN OnSite$Projects P ON D.project_id = P._id" +
                " JOIN OnSite$Resources R1 ON D.creator_id = R1._id" +
                " JOIN OnSite$DocumentStatus ST ON D.status_id = ST._id" +
                " JOIN OnSite$Templates T ON D.template_id = T._id" +
                " LEFT JOIN OnSite$Resources R2 ON D.deletedBy_id = R2._id" +
                " WHERE D._id = ?";

        return SELF.getReadableDatabase().rawQuery(query, new String[]{documentId + ""});
    }

    /**
     * Returns an empty list, never null, when the query finds no rows.
     */
    private List<CommentAttachment> getCommentAttachments(String query, String[] params) {
        List<CommentAttachment> attachments = new ArrayList<>();
        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, params);

        if (cursor.moveToFirst()) {
            do {
                attachments.add(new CommentAttachment(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return attachments;

    }

    private List<DocumentAttachment> getDocumentAttachments(String query, String[] params) {
        List<DocumentAttachment> attachments = new ArrayList<>();
        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, params);

        if (cursor.moveToFirst()) {
            do {
                attachments.add(new DocumentAttachment(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return attachments;

    }

    /**
     * The caller must close the returned cursor.
     */
    public Cursor getAllAttachmentsForComment(int commentId) {
        String queryCommentAttachments = "SELECT " +
                "CA._id as AttachmentID" +
                ", CA.comment_id as AttachmentCommentId" +
                ", CA.opCode as AttachmentOpCode" +
                ", CA.fileName as AttachmentFileName" +
                ", CA.fileSize as AttachmentFileSize" +
                ", CA.contentType as AttachmentContentType" +
                ", CA.gps as AttachmentGPS" +
                ", CA.mapUrl as AttachmentMapURL" +
                ", CAL.localPath as AttachmentLocalPath" +
                ", CAL.thumbnailLocalPath as AttachmentThumbnailLocalPath" +
                " FROM OnSite$CommentAttachments CA" +
                " LEFT JOIN OnSite$CommentAttachmentLocation CAL on CAL._id = CA._id" +
                " WHERE comment_id = ?";
        return SELF.getReadableDatabase().rawQuery(queryCommentAttachments, new String[]{commentId + ""});
    }

    /**
     * Deletes the attachment row, its location row and its local files. Results of File.delete are
     * ignored, so a missing file does not stop the commit. Returns true only when the attachment
     * row existed.
     */
    public boolean deleteAttachment(CommentAttachment attachment) {
        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();
        int effected = db.delete("OnSite$CommentAttachments", String.format("_id = %s", attachment.getId() + ""), null);
        if (effected > 0) {
            // The attachment row is already gone, so the location is matched by its id directly
            db.delete("OnSite$CommentAttachmentLocation", String.format("_id = %s", attachment.getId() + ""), null);

            if (attachment.getLocalPath() != null) {
                File file = new File(attachment.getLocalPath());
                file.delete();
            }

            if (attachment.getThumbnailLocalPath() != null) {
                File file = new File(attachment.getThumbnailLocalPath());
                file.delete();
            }

            db.setTransactionSuccessful();
        }
        db.endTransaction();

        return effected > 0;
    }

    //
    // End Documents
    //



    //
    // Start HtmlDocuments
    //

    public HtmlDocument getHtmlDocument(int documentId) {
        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT _id, htmlContent, modifiedDate FROM %s WHERE _id = ?", "OnSite$HtmlDocuments"), new String[]{documentId + ""});
        HtmlDocument d = null;
        if (cursor.moveToFirst()) {
            d = new HtmlDocument(cursor);
        }
        cursor.close();

        return d;
    }

    /**
     * Updates existing HTML documents from the parsed array and copies each one's modified time
     * from OnSite$Documents. The statement is compiled once and rebound for every object.
     */
    public void saveHtmlDocuments(ObjectMapper mapper, JsonParser parser) throws Exception {
        // Skip the leading tokens up to the array of documents
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();

        int effectedRows = 0;
        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();

        String query = String.format("UPDATE %s SET htmlContent = ?, modifiedDate = (SELECT modified FROM %s WHERE _id = ?) WHERE _id = ?", "OnSite$HtmlDocuments", "OnSite$Documents");
        SQLiteStatement update = db.compileStatement(query);

        ContentValues values = new ContentValues();
        while (parser.nextToken() == JsonToken.START_OBJECT) {
            values.clear();

            HtmlDocument document = mapper.readValue(parser, HtmlDocument.class);
            // SQLiteStatement.bindString throws IllegalArgumentException for a null value, so a
            // document without htmlContent aborts the loop.
            update.bindString(1, document.getHtmlContent());
            // The id is bound twice: once for the subquery that copies modified from
            // OnSite$Documents and once for the WHERE clause.
            update.bindLong(2, document.getId());
            update.bindLong(3, document.getId());
            // Counts add up across documents, so the batch commits if any document matched an
            // existing row; documents with no OnSite$HtmlDocuments row are skipped, not inserted.
            effectedRows += update.executeUpdateDelete();
            update.clearBindings();
        }

        if (effectedRows > 0) {
            db.setTransactionSuccessful();
        }

        db.endTransaction();

        Util.copyDB();
    }

    //
    // End HtmlDocuments
    //


    //
    // Start TemplateSteps
    //

    public Cursor getTemplateStepsCursor(int templateId) {
        String query = "SELECT " +
                "TS._id AS _id" +
                ", TS.name AS TSName" +
                ", TS.description AS TSDescription" +
                ", TS.inputType AS TSInputType" +
                ", TS.template_id AS TSTemplateID" +
                ", TS.stringContent AS TSStringContent" +
                ", TS.stepNo AS TSStepNo" +
                ", TS.hideStep AS TSHideStep" +
                ", TS.pageOrientation AS TSPageOrientation" +
                ", TS.pageBreak AS TSPageBreak" +
                ", TS.headingStyle AS TSHeadingStyle" +
                ", TS.checkList_id AS TSCheckListID" +
                ", TS.checkListColumns AS TSCheckListColumns" +
                ", TS.checkListComments AS TSCheckListComments" +
                ", TS.dropDownList_id AS TSDropDownListID" +
                ", TS.escalationId AS TSEscalationID" +
                ", TS.categoryId as TSCategoryID" +
                " FROM OnSite$TemplateSteps TS" +
                " WHERE TS.template_id = ?" +
                " ORDER BY TS.stepNo";

        SQLiteDatabase db = SELF.getReadableDatabase();

        return db.rawQuery(query, new String[] {templateId + ""});
    }

    /**
     * Custom dropdown steps get their dropdown items and custom checklist steps their checklist
     * items; other input types get neither.
     */
    public List<TemplateStep> getTemplateSteps(int templateId) {

        List<TemplateStep> steps = new ArrayList<TemplateStep>();
        Cursor cursor = getTemplateStepsCursor(templateId);
        if (cursor.moveToFirst()) {
            do {
                TemplateStep step = new TemplateStep(cursor);

                String inputType = step.getInputType();
                if (inputType.equals(InputTypes.CUSTOM_DROPDOWN)) {
                    step.setDropDownList(getDropDownListItems(step.getDropDownListId()));
                }
                else if (inputType.equals(InputTypes.CUSTOM_CHECKLIST)) {
                    step.setCheckList(getCheckListItems(step.getCheckListId()));
                }

                steps.add(step);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return steps;
    }

    /**
     * Unlike getTemplateSteps, this loads dropdown items whenever a dropdown list id is set,
     * whatever the input type, and never loads checklist items. Returns null when no step matches.
     */
    public TemplateStep getTemplateStep(int templateId, int stepNo) {

        TemplateStep step = null;

        String query = "SELECT " +
                "TS._id AS _id" +
                ", TS.name AS TSName" +
                ", TS.description AS TSDescription" +
                ", TS.inputType AS TSInputType" +
                ", TS.template_id AS TSTemplateID" +
                ", TS.stringContent AS TSStringContent" +
                ", TS.stepNo AS TSStepNo" +
                ", TS.hideStep AS TSHideStep" +
                ", TS.pageOrientation AS TSPageOrientation" +
                ", TS.pageBreak AS TSPageBreak" +
                ", TS.headingStyle AS TSHeadingStyle" +
                ", TS.checkList_id AS TSCheckListID" +
                ", TS.checkListColumns AS TSCheckListColumns" +
                ", TS.checkListComments AS TSCheckListComments" +
                ", TS.dropDownList_id AS TSDropDownListID" +
                ", TS.escalationId AS TSEscalationID" +
                ", TS.categoryId as TSCategoryID" +
                " FROM OnSite$TemplateSteps TS" +
                " WHERE TS.template_id = ? AND TS.stepNo = ?";

        SQLiteDatabase db = SELF.getReadableDatabase();

        Cursor c = db.rawQuery(query, new String[] {templateId + "", stepNo + ""});
        if (c.moveToFirst()) {
            step = new TemplateStep(c);
            if (step.getDropDownListId() != 0) {
                step.setDropDownList(getDropDownListItems(step.getDropDownListId()));
            }
        }
        c.close();

        return step;
    }

    //
    // End TemplateSteps
    //


    //
    // Start DocumentSteps
    //

    public  Cursor getDocumentStepCursor(int documentId, int stepNo) {
        String query = "SELECT _id, document_id, stringContent, stepTitle, inputType, stepNo, hideStep, pageOrientation, pageBreak FROM OnSite$DocumentSteps WHERE document_id = ? AND stepNo = ?";
        SQLiteDatabase db = SELF.getReadableDatabase();

        Cursor cursor = db.rawQuery(query, new String[]{documentId + "", stepNo + ""});
        // The cursor comes back positioned on its first row, if any; the caller must close it.
        cursor.moveToFirst();

        return cursor;
    }

    /**
     * Returns null when the document has no step with this number.
     */
    public DocumentStep getDocumentStep(int documentId, int stepNo) {
        DocumentStep step = null;
        Cursor cursor = getDocumentStepCursor(documentId, stepNo);
        if (cursor.moveToFirst()) {
            step = new DocumentStep(cursor);
        }
        cursor.close();
        return step;
    }



    //
    // End DocumentSteps
    //

}
