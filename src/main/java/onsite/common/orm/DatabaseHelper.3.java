package onsite.common.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import onsite.common.model.CheckList;
import onsite.common.model.CheckListItem;
import onsite.common.model.CommentAttachment;
import onsite.common.model.DocumentAttachment;
import onsite.common.model.DocumentSignature;
import onsite.common.model.DocumentStatus;
import onsite.common.model.DropDownItem;
import onsite.common.model.DropDownList;
import onsite.common.model.IssueEscalation;
import onsite.common.model.IssueRating;
import onsite.common.model.IssueTemplate;
import onsite.common.model.IssueTemplateActions;
import onsite.common.model.Project;
import onsite.common.model.Resource;
import onsite.common.model.Role;
import onsite.common.model.Team;
import onsite.common.util.Util;

/**
 * Database access in these methods goes through SELF rather than this, so SELF must be set before
 * any of them is called.
 */
public class DatabaseHelper extends SQLiteOpenHelper implements OnSiteDatabase {
    private static DatabaseHelper SELF;

    /**
     * The inner JOIN leaves out attachments that have no location row. Both a NULL and an empty
     * localPath count as not downloaded.
     */
    public List<DocumentAttachment> getAllDocumentAttachmentForDownload() {
        String select = "SELECT " +
                "DA._id AS AttachmentID, " +
                "DA.contentType AS AttachmentContentType, " +
                "DA.document_id AS AttachmentDocumentID, " +
                "DA.fileName AS AttachmentFileName, " +
                "DA.fileSize AS AttachmentFileSize, " +
                "DA.opCode AS AttachmentOpCode, " +
                "DA.stepNo AS AttachmentStepNo, " +
                "DAL.localPath AS AttachmentLocalPath, " +
                "DAL.thumbnailLocalPath AS AttachmentThumbnailLocalPath, " +
                "DA.fileDescription AS AttachmentFileDescription " +
                "FROM OnSite$DocumentAttachments DA " +
                "JOIN OnSite$DocumentAttachmentLocation DAL ON DA._id = DAL._id " +
                "WHERE DAL.localPath IS NULL OR DAL.localPath = ''";

        return getDocumentAttachments(select, null);
    }

    /**
     * Signatures to upload are those linked to a document with a positive id and with opCode 1.
     */
    public List<DocumentSignature> getAllDocumentSignaturesForUpload() {
        List<DocumentSignature> documentSignatures = new ArrayList<>();

        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT * FROM OnSite$DocumentSignatures WHERE document_id > 0 AND opCode = 1",
                null
        );

        if (c.moveToFirst()) {
            do {
                DocumentSignature documentSignature = new DocumentSignature(c);
                documentSignatures.add(documentSignature);
            } while (c.moveToNext());
            c.close();
        }

        return documentSignatures;
    }

    public List<CommentAttachment> getAllCommentAttachmentsForDownload(boolean isImage, boolean isForThumbnailDownload) {
        String image_condition = "(" +
                "CA.fileName LIKE \"%.jpg\" OR " +
                "CA.fileName LIKE \"%.jpeg\" OR " +
                "CA.fileName LIKE \"%.gif\" OR " +
                "CA.fileName LIKE \"%.png\" OR " +
                "CA.fileName LIKE \"%.bmp\"" +
                ")";
        // Both joins are LEFT JOINs. An attachment with no location row has a NULL localPath and
        // no comment row gives a NULL IssueID, so both still appear in the result.
        String url = "SELECT " +
                "CA._id AS AttachmentID, " +
                "CA.comment_id AS AttachmentCommentId, " +
                "CA.opCode AS AttachmentOpCode, " +
                "CA.fileName AS AttachmentFileName, " +
                "CA.fileSize AS AttachmentFileSize, " +
                "CA.contentType AS AttachmentContentType, " +
                "CA.gps AS AttachmentGPS, " +
                "CA.mapUrl AS AttachmentMapURL, " +
                "CAL.localPath AS AttachmentLocalPath, " +
                "CAL.thumbnailLocalPath AS AttachmentThumbnailLocalPath, " +
                "C.issue_id AS IssueID " +
                "FROM OnSite$CommentAttachments CA " +
                "LEFT JOIN OnSite$CommentAttachmentLocation CAL ON CAL._id = CA._id " +
                "LEFT JOIN OnSite$Comments C ON C._id = CA.comment_id " +
                "WHERE";

        // SQLite's LIKE ignores ASCII case by default, so "photo.JPG" matches "%.jpg". The
        // trailing space after the condition keeps "AND" separated from ")".
        if (isImage) {
            url += " " + image_condition + " ";

            // Thumbnail downloads are limited to images that already have a local path.
            if (isForThumbnailDownload) {
                url += "AND CAL.localPath IS NOT NULL";
            }
        } else {
            url += " CAL.localPath IS NULL";
        }

        return getCommentAttachments(url, null);
    }

    private boolean isExistingTable(String tableName) {
        // A table exists when sqlite_master holds a row with that name; DISTINCT keeps at most one
        // row per name.
        String query =
                "SELECT DISTINCT TBL_NAME FROM SQLITE_MASTER WHERE TBL_NAME = ?";

        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(tableName)});

        boolean isExisting = false;
        if (c.moveToFirst()) {
            isExisting = true;
            c.close();
        }

        return isExisting;
    }

    /**
     * Only rows with a positive _id are removed; rows with _id of 0 or below are kept.
     */
    public void deleteFromTableEx(String tableName) {
        // Table names cannot be bound as arguments, so the name is formatted into the statement.
        // The existence check turns an unknown table into a no-op instead of an SQL error.
        if (!isExistingTable(tableName))
            return;

        SQLiteDatabase db = SELF.getWritableDatabase();

        String query = String.format("DELETE FROM %s WHERE _id > 0", tableName);
        db.execSQL(query);

        // Removing the table's sqlite_sequence row makes an AUTOINCREMENT key start again from 1.
        query = "DELETE FROM sqlite_sequence WHERE name = ?";
        db.execSQL(query, new Object[]{tableName});
    }

    public void deleteFromTable(String tableName) {
        if (!isExistingTable(tableName))
            return;

        SQLiteDatabase db = SELF.getWritableDatabase();

        String query = String.format("DELETE FROM %s", tableName);
        db.execSQL(query);

        query = "DELETE FROM sqlite_sequence WHERE name = ?";
        db.execSQL(query, new Object[]{tableName});
    }

    public void saveProjects(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        // Skips three tokens before the loop. The loop then reads one object per START_OBJECT and
        // stops at the first token of any other kind, so anything after the array is left unread.
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        // The deletes below use the same helper's writable database, so they run inside this
        // transaction. If it ends without being marked successful, the old rows come back. With an
        // empty array the flag stays false, so nothing is committed and the previous data is kept.
        db.beginTransaction();

        // Teams reference projects through project_id, so both tables are cleared and refilled in
        // the same transaction.
        deleteFromTable("OnSite$Projects");
        deleteFromTable("OnSite$Teams");

        ContentValues values = new ContentValues();

        boolean isAllSuccess = false;

        while (jp.nextToken() == JsonToken.START_OBJECT) {
            // values is reused for every row, including the team rows below, so it is cleared
            // first. Otherwise columns from the previous row would be carried over.
            values.clear();

            Project project = jacksonMapper.readValue(jp, Project.class);

            values.put("_id", project.getId());
            values.put("name", project.getName());
            values.put("parentId", project.getParentId());
            values.put("priority", project.getPriority());
            values.put("projId", project.getProjId());

            // insert returns -1 on failure and the new row id otherwise, so any positive result
            // counts as a success.
            if (db.insert("OnSite$Projects", null, values) > 0) {
                isAllSuccess = true;
            } else {
                isAllSuccess = false;
            }

            if (isAllSuccess) {
                // Team rows take their project_id from the enclosing project and are written only
                // if that project's insert succeeded.
                for (Team team : project.getTeams()) {
                    values.clear();

                    values.put("project_id", project.getId());
                    values.put("role_id", team.getRoleId());
                    values.put("resource_id", team.getResourceId());

                    if (db.insert("OnSite$Teams", null, values) > 0) {
                        isAllSuccess = true;
                    } else {
                        isAllSuccess = false;
                    }
                }
            }
        }

        if (isAllSuccess) {
            db.setTransactionSuccessful();
        }

        db.endTransaction();

        // This runs after endTransaction whether the transaction committed or rolled back.
        Util.copyDB();
    }

    public void saveResources(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();

        deleteFromTable("OnSite$Resources");

        ContentValues values = new ContentValues();

        boolean isAllSuccess = false;

        while (jp.nextToken() == JsonToken.START_OBJECT) {
            values.clear();

            Resource resource = jacksonMapper.readValue(jp, Resource.class);

            values.put("_id", resource.getId());
            values.put("name", resource.getName());
            values.put("organisation", resource.getOrganisation());
            values.put("email", resource.getEmail());
            values.put("phone", resource.getPhone());
            values.put("mobile", resource.getMobile());

            // CONFLICT_REPLACE makes a repeated _id in the stream overwrite the earlier row
            // instead of failing the insert.
            if (db.insertWithOnConflict("OnSite$Resources", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0) {
                isAllSuccess = true;
            } else {
                isAllSuccess = false;
            }
        }

        if (isAllSuccess) {
            db.setTransactionSuccessful();
        }

        db.endTransaction();

        Util.copyDB();
    }

    public void saveIssueCategory(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();

        deleteFromTable("OnSite$IssueCategory");

        ContentValues values = new ContentValues();

        boolean isAllSuccess = false;

        while (jp.nextToken() == JsonToken.START_OBJECT) {
            values.clear();

            IssueRating issueCategory = jacksonMapper.readValue(jp, IssueRating.class);

            values.put("_id", issueCategory.getId());
            values.put("name", issueCategory.getName());

            if (db.insertWithOnConflict("OnSite$IssueCategory", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0) {
                isAllSuccess = true;
            } else {
                isAllSuccess = false;
            }
        }

        if (isAllSuccess) {
            db.setTransactionSuccessful();
        }

        db.endTransaction();

        Util.copyDB();
    }

    public void saveIssueStatus(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();

        deleteFromTable("OnSite$IssueStatus");

        ContentValues values = new ContentValues();

        boolean isAllSuccess = false;

        while (jp.nextToken() == JsonToken.START_OBJECT) {
            values.clear();

            IssueRating issueStatus = jacksonMapper.readValue(jp, IssueRating.class);

            values.put("_id", issueStatus.getId());
            values.put("name", issueStatus.getName());
            values.put("_order", issueStatus.getOrder());

            if (db.insertWithOnConflict("OnSite$IssueStatus", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0) {
                isAllSuccess = true;
            } else {
                isAllSuccess = false;
            }
        }

        if (isAllSuccess) {
            db.setTransactionSuccessful();
        }

        db.endTransaction();

        Util.copyDB();
    }

    public void saveIssueRating(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();

        deleteFromTable("OnSite$IssueRating");

        ContentValues values = new ContentValues();

        boolean isAllSuccess = false;

        while (jp.nextToken() == JsonToken.START_OBJECT) {
            values.clear();

            IssueRating issueRating = jacksonMapper.readValue(jp, IssueRating.class);

            values.put("_id", issueRating.getId());
            values.put("name", issueRating.getName());
            values.put("_order", issueRating.getOrder());
            values.put("icon", issueRating.getIcon());

            if (db.insertWithOnConflict("OnSite$IssueRating", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0) {
                isAllSuccess = true;
            } else {
                isAllSuccess = false;
            }
        }

        if (isAllSuccess) {
            db.setTransactionSuccessful();
        }

        db.endTransaction();

        Util.copyDB();
    }

    public void saveIssueEscalation(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();

        deleteFromTable("OnSite$IssueEscalation");

        ContentValues values = new ContentValues();

        boolean isAllSuccess = false;

        while (jp.nextToken() == JsonToken.START_OBJECT) {
            values.clear();

            IssueEscalation issueEscalation = jacksonMapper.readValue(jp, IssueEscalation.class);

            values.put("_id", issueEscalation.getId());
            values.put("name", issueEscalation.getName());
            values.put("_order", issueEscalation.getOrder());

            if (db.insertWithOnConflict("OnSite$IssueEscalation", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0) {
                isAllSuccess = true;
            } else {
                isAllSuccess = false;
            }
        }

        if (isAllSuccess) {
            db.setTransactionSuccessful();
        }

        db.endTransaction();

        Util.copyDB();
    }

    public void saveRoles(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();

        deleteFromTable("OnSite$Roles");

        ContentValues values = new ContentValues();

        boolean isAllSuccess = false;

        while (jp.nextToken() == JsonToken.START_OBJECT) {
            values.clear();

            Role role = jacksonMapper.readValue(jp, Role.class);

            values.put("_id", role.getId());
            values.put("name", role.getName());

            if (db.insertWithOnConflict("OnSite$Roles", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0) {
                isAllSuccess = true;
            } else {
                isAllSuccess = false;
            }
        }

        if (isAllSuccess) {
            db.setTransactionSuccessful();
        }

        db.endTransaction();

        Util.copyDB();
    }

    public void saveDocumentStatusList(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();

        deleteFromTable("OnSite$DocumentStatus");

        ContentValues values = new ContentValues();

        boolean isAllSuccess = false;
        int cnt = 0;
        long lastId = -1;

        while (jp.nextToken() == JsonToken.START_OBJECT) {
            values.clear();

            DocumentStatus status = jacksonMapper.readValue(jp, DocumentStatus.class);

            values.put("_id", status.getId());
            values.put("name", status.getName());
            values.put("_order", status.getOrder());

            lastId = db.insertWithOnConflict("OnSite$DocumentStatus", null,
                    values, SQLiteDatabase.CONFLICT_REPLACE);
            if (lastId > 0) {
                isAllSuccess = true;
            } else {
                isAllSuccess = false;
            }

            cnt ++;
        }

        // Append a local "Deleted" status after the last received one
        if (isAllSuccess) {
            values.clear();

            // lastId is the row id returned by the last insert in the stream, not the largest id
            // received. If that insert returned 7, "Deleted" gets id 8. With five statuses
            // received, cnt is 5, so its _order is 6.
            lastId += 1;

            values.put("_id", lastId);
            // This status is added locally and never comes from the stream. It is written only
            // when the last received status was stored.
            values.put("name", "Deleted");
            values.put("_order", cnt + 1);

            if (db.insertWithOnConflict("OnSite$DocumentStatus", null,
                    values, SQLiteDatabase.CONFLICT_REPLACE) > 0) {
                isAllSuccess = true;
            } else {
                isAllSuccess = false;
            }
        }

        if (isAllSuccess) {
            db.setTransactionSuccessful();
        }

        db.endTransaction();

        Util.copyDB();
    }

    public void saveDropDownList(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();

        deleteFromTable("OnSite$DropDownLists");
        deleteFromTable("OnSite$DropDownItems");

        ContentValues values = new ContentValues();

        boolean isAllSuccess = false;

        while (jp.nextToken() == JsonToken.START_OBJECT) {
            values.clear();

            DropDownList dropDownList = jacksonMapper.readValue(jp, DropDownList.class);

            values.put("_id", dropDownList.getId());
            values.put("name", dropDownList.getName());

            if (db.insert("OnSite$DropDownLists", null, values) > 0) {
                isAllSuccess = true;
            } else {
                isAllSuccess = false;
            }

            if (isAllSuccess) {
                // Items are stored under their list's id and only after the list row was inserted.
                for (DropDownItem item : dropDownList.getDropDownItems()) {
                    values.clear();

                    values.put("_id", item.getId());
                    values.put("_order", item.getOrder());
                    values.put("name", item.getName());
                    values.put("dropDownList_id", dropDownList.getId());

                    if (db.insert("OnSite$DropDownItems", null, values) > 0) {
                        isAllSuccess = true;
                    } else {
                        isAllSuccess = false;
                    }
                }
            }
        }

        if (isAllSuccess) {
            db.setTransactionSuccessful();
        }

        db.endTransaction();

        Util.copyDB();
    }

    public void saveCheckList(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();

        deleteFromTable("OnSite$CheckLists");
        deleteFromTable("OnSite$CheckListItems");

        ContentValues values = new ContentValues();

        boolean isAllSuccess = false;

        while (jp.nextToken() == JsonToken.START_OBJECT) {
            values.clear();

            CheckList checkList = jacksonMapper.readValue(jp, CheckList.class);

            values.put("_id", checkList.getId());
            values.put("name", checkList.getName());

            if (db.insert("OnSite$CheckLists", null, values) > 0) {
                isAllSuccess = true;
            } else {
                isAllSuccess = false;
            }

            if (isAllSuccess) {
                for (CheckListItem item : checkList.getCheckListItems()) {
                    values.clear();

                    values.put("_id", item.getId());
                    values.put("_order", item.getOrder());
                    values.put("name", item.getName());
                    values.put("isChecked", item.getIsChecked());
                    values.put("comment", item.getComment());
                    values.put("checkList_id", checkList.getId());

                    if (db.insert("OnSite$CheckListItems", null, values) > 0) {
                        isAllSuccess = true;
                    } else {
                        isAllSuccess = false;
                    }
                }
            }
        }

        if (isAllSuccess) {
            db.setTransactionSuccessful();
        }

        db.endTransaction();

        Util.copyDB();
    }

    public void saveIssueTemplates(ObjectMapper jacksonMapper, JsonParser jp) throws Exception {
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        SQLiteDatabase db = SELF.getWritableDatabase();

        db.beginTransaction();

        ContentValues values = new ContentValues();

        boolean isAnyChanged = false;

        // The set drops repeated ids, so each template is deleted once. Deletions run after the
        // whole stream has been read.
        Set<String> idOfDeletedIssueTemplates = new HashSet<>();

        while (jp.nextToken() == JsonToken.START_OBJECT) {
            values.clear();

            IssueTemplate issueTemplate = jacksonMapper.readValue(jp, IssueTemplate.class);

            values.put("_id", issueTemplate.getId());
            values.put("name", issueTemplate.getName());
            values.put("dueDays", issueTemplate.getDueDays());
            values.put("dueType", issueTemplate.getDueType());

            if (issueTemplate.isDeleted()) {
                // Ids are kept as strings so they can be passed directly as selection arguments in
                // the delete below.
                idOfDeletedIssueTemplates.add("" + issueTemplate.getId());
            } else {
                isAnyChanged = insertOrUpdateData(db, "OnSite$IssueTemplate",
                        "_id", "" + issueTemplate.getId(), values);

                if (isAnyChanged) {
                    // Actions are written only when insertOrUpdateData returned true for their
                    // template.
                    for (IssueTemplateActions action : issueTemplate.getActions()) {
                        values.clear();

                        values.put("issueTemplateId", issueTemplate.getId());
                        values.put("_id", action.getId());
                        values.put("desc", action.getDesc());
                        values.put("dueDays", action.getDueDays());
                        values.put("roleId", action.getRoleId());

                        isAnyChanged = insertOrUpdateData(db,  "OnSite$IssueTemplateActions",
                                "_id", "" + action.getId(), values);
                    }
                }
            }
        }

        // When any deletions were received, the commit depends only on whether at least one
        // template row was removed. The result of the upserts above no longer counts.
        if (idOfDeletedIssueTemplates.size() > 0) {
            String[] ids = idOfDeletedIssueTemplates.toArray(new String[0]);
            // One statement per id, since each statement binds a single argument
            int result = 0;
            for (String id : ids) {
                result += db.delete("OnSite$IssueTemplate", "_id = ?", new String[]{id});
                // Actions are removed by template id even when no template row matched. result
                // counts template rows only.
                db.delete("OnSite$IssueTemplateActions", "issueTemplateId = ?", new String[]{id});
            }
            isAnyChanged = result > 0;
        }

        if (isAnyChanged) {
            db.setTransactionSuccessful();
        }

        db.endTransaction();

        Util.copyDB();
    }

}
