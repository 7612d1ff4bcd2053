package onsite.common.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import onsite.common.model.DocumentAttachment;
import onsite.common.model.DocumentSaveResponse;
import onsite.common.model.DocumentSignature;
import onsite.common.model.DocumentSignoffSaveResponse;
import onsite.common.model.IdGenerator;
import onsite.common.model.SaveResponse;
import onsite.common.model.SyncInfo;
import onsite.common.util.Util;

public class DatabaseHelper extends SQLiteOpenHelper implements OnSiteDatabase {

    private static DatabaseHelper SELF;

    /**
     * Skips the first three tokens of the stream. Each following START_OBJECT is read as one
     * DocumentSaveResponse, and the loop ends at the first token that does not start an object.
     */
    public boolean saveDocumentResponse(ObjectMapper mapper, JsonParser jp) throws Exception{
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();
        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();

        // This is overwritten by each successful response, so whether the transaction commits
        // depends only on the last one. For example, if earlier responses updated rows but the
        // last matched no document, everything is rolled back.
        int count = 0;
        while (jp.nextToken() == JsonToken.START_OBJECT) {
            values.clear();
            DocumentSaveResponse documentSaveResponse = mapper.readValue(jp, DocumentSaveResponse.class);

            if(documentSaveResponse.getSuccess()) {
                // The server assigned a different id, so the document row and every row that still
                // points at the old local id are moved to the new id.
                if(documentSaveResponse.getId() != documentSaveResponse.getYourId()) {
                    values.put("_id", documentSaveResponse.getId());
                    values.put("version", documentSaveResponse.getVersion());
                    values.put("chainId", documentSaveResponse.getChainId());
                    values.put("opCode", 0);

                    count = db.update("OnSite$Documents", values, "_id = ?", new String[]{documentSaveResponse.getYourId() + ""});

                    // Child rows are re-pointed only when exactly one document carried the old id.
                    if(count == 1) {
                        values.clear();
                        values.put("document_id", documentSaveResponse.getId());
                        db.update("OnSite$DocumentSteps", values, "document_id = ?", new String[]{documentSaveResponse.getYourId() + ""});

                        values.clear();
                        values.put("documentId", documentSaveResponse.getId());
                        db.update("OnSite$SelectedCheckListItems", values, "documentId = ?", new String[]{documentSaveResponse.getYourId() + ""});

                        values.clear();
                        values.put("documentId", documentSaveResponse.getId());
                        db.update("OnSite$SelectedDropDownListItems", values, "documentId = ?", new String[]{documentSaveResponse.getYourId() + ""});

                        values.clear();
                        values.put("documentId", documentSaveResponse.getId());
                        db.update("OnSite$IssueItems", values, "documentId = ?", new String[]{documentSaveResponse.getYourId() + ""});

                        values.clear();
                        values.put("document_id", documentSaveResponse.getId());
                        db.update("OnSite$SelectedTeamResourceItems", values, "document_id = ?", new String[]{documentSaveResponse.getYourId() + ""});

                        // re-point each attachment and copy its file to a name based on the new document id
                        List<DocumentAttachment> attachmentList = getDocumentAttachment("document_id", documentSaveResponse.getYourId());
                        // Attachments were looked up by the old id before any re-pointing. Each
                        // file is copied to "<id>.<stepNo>.<fileName>", e.g. id 512, step 3 and
                        // "photo.jpg" give "512.3.photo.jpg".
                        for(DocumentAttachment attachment:attachmentList) {
                            values.clear();
                            values.put("document_id", documentSaveResponse.getId());
                            int cnt = db.update("OnSite$DocumentAttachments", values, "_id = ?", new String[]{attachment.getId() + ""});
                            if(cnt == 1 ) {
                                    if(attachment.getLocalPath()!=null) {
                                            File sourceFile = new File(attachment.getLocalPath());
                                            String sourceFileName = sourceFile.getName();
                                            String newFileName = documentSaveResponse.getId() + "." + attachment.getStepNo() + "." + attachment.getFileName();
                                            // A file that already has the target name is neither
                                            // copied nor re-recorded.
                                            if (!newFileName.equals(sourceFileName)) {
                                                File targetFile = new File(sourceFile.getParentFile(), newFileName);
                                                Util.copyFileTo(attachment.getLocalPath(), targetFile.getAbsolutePath(), false);
                                                attachment.setLocalPath(targetFile.getAbsolutePath());
                                                values.clear();
                                                values.put("localPath", attachment.getLocalPath());
                                                // The location row shares the attachment's _id, so
                                                // it is updated by that key.
                                                db.update("OnSite$DocumentAttachmentLocation", values, "_id = ?", new String[]{attachment.getId() + ""});
                                            }
                                    }
                            }
                        }

                        // Moves any attachment row that still carries the old id after the loop.
                        values.clear();
                        values.put("document_id", documentSaveResponse.getId());
                        db.update("OnSite$DocumentAttachments", values, "document_id = ?", new String[]{documentSaveResponse.getYourId() + ""});

                    }

                }else {
                    values.put("version", documentSaveResponse.getVersion());
                    values.put("chainId", documentSaveResponse.getChainId());
                    values.put("opCode", 0);
                    count = db.update("OnSite$Documents", values, "_id = ?", new String[]{documentSaveResponse.getId() + ""});
                }
            }
        }

        if(count > 0)
            db.setTransactionSuccessful();

        // Without setTransactionSuccessful every change above is rolled back. copyDB runs either
        // way.
        db.endTransaction();
        Util.copyDB();
        return count>0?true:false;
    }

    public boolean saveDocumentSignature(DocumentSignature signature) {
        SQLiteDatabase db = SELF.getWritableDatabase();
        ContentValues values = new ContentValues();

        // One signature row is written per role the resource holds on the document's project team.
        // If the resource has no such role, one row with the signature's own role is written.
        Cursor cursor = db.rawQuery(String.format("SELECT R.name FROM OnSite$Teams T " +
                "JOIN OnSite$Roles R ON R._id = T.role_id " +
                "WHERE T.resource_id = ? " +
                "AND T.project_id = (SELECT D.project_id FROM OnSite$Documents D WHERE D._id = %s)", signature.getDocumentId()), new String[]{signature.getResourceId()+""});

        long count = 0;
        db.beginTransaction();
        if(cursor.moveToNext()) {
            do {
                values.clear();
                values.put("date", signature.getDate());
                values.put("document_id", signature.getDocumentId());
                values.put("role", cursor.getString(0));
                values.put("resource_id", signature.getResourceId());
                values.put("opCode", signature.getOpCode());
                // Here count is the number of inserted rows. In the else branch it is the row id
                // returned by insert, which is -1 on failure.
                if (db.insert("OnSite$DocumentSignatures", null, values) > 0) count++;
            }while (cursor.moveToNext());

            cursor.close();
        }else {
            values.put("date", signature.getDate());
            values.put("document_id", signature.getDocumentId());
            values.put("role", signature.getRole());
            values.put("resource_id", signature.getResourceId());
            values.put("opCode", signature.getOpCode());
            count = db.insert("OnSite$DocumentSignatures", null, values);
        }

        if(count > 0)
            db.setTransactionSuccessful();

        db.endTransaction();
        return count>0?true:false;
    }

    public boolean saveDocumentSignoffResponse(ObjectMapper mapper, JsonParser jp) throws Exception{
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();
        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        boolean success = false;
        while (jp.nextToken() == JsonToken.START_OBJECT) {
            values.clear();
            DocumentSignoffSaveResponse response = mapper.readValue(jp, DocumentSignoffSaveResponse.class);

            if(response.getSuccess()) {
                    values.put("opCode", 0);
                    int rowsAffected = db.update("OnSite$DocumentSignatures", values, "document_id = ? AND resource_id = ?", new String[]{response.getId()+"", response.getStaffId()+""});

                    if(rowsAffected > 0) {

                        // values still holds opCode 0, so the document gets both opCode and
                        // status_id.
                        values.put("status_id", response.getStatusId());
                        rowsAffected = db.update("OnSite$Documents", values, "_id = ?", new String[]{response.getId() + ""});

                        if(rowsAffected > 0) {
                            success = true;
                        }
                    }
            }
        }

        if(success)
            db.setTransactionSuccessful();

        db.endTransaction();
        // Always returns true. Only the commit depends on whether any response updated both
        // tables.
        return true;
    }

    public boolean deleteDocumentAttachments(ObjectMapper mapper, JsonParser jp) throws Exception{
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();
        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        boolean success = false;
        while (jp.nextToken() == JsonToken.START_OBJECT) {
            values.clear();

            SaveResponse response = mapper.readValue(jp, SaveResponse.class);

            if(response.getSuccess()) {

                // The attachment is read before its rows are deleted, because its file paths are
                // needed afterwards.
                List<DocumentAttachment> attachments = getDocumentAttachment("AttachmentID", response.getId());
                DocumentAttachment attachment = attachments.get(0);
                int rowsAffected = db.delete("OnSite$DocumentAttachments", "_id = ?", new String[]{response.getId()+""});

                if(rowsAffected > 0) {
                    rowsAffected = db.delete("OnSite$DocumentAttachmentLocation", "_id = ?", new String[]{response.getId() + ""});

                    // Files are deleted only when the location row was removed too. success is set
                    // once the attachment row is gone.
                    if(rowsAffected > 0) {
                        String file = attachment.getLocalPath();
                        if(file!=null) {
                            File f = new File(file);
                            f.delete();
                        }

                        file = attachment.getThumbnailLocalPath();
                        if(file!=null) {
                            File f = new File(file);
                            f.delete();
                        }
                    }

                    success = true;
                }

            }
        }

        if(success)
            db.setTransactionSuccessful();

        db.endTransaction();
        // Always returns true, whether or not anything was deleted.
        return true;
    }

    public void saveDeploymentSettings(ObjectMapper mapper, JsonParser jp) throws Exception{
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();
        SQLiteDatabase db = SELF.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        boolean success = false;
        while (jp.nextToken() == JsonToken.START_OBJECT) {
            HashMap<String, Object> response = mapper.readValue(jp, HashMap.class);

            Set<String> keys = response.keySet();
            Iterator<String> iterator = keys.iterator();
            while(iterator.hasNext()) {
                values.clear();
                String key = iterator.next();
                // The "__type" entry is not a setting and is never stored.
                if(key.equals("__type"))
                    continue;
                values.put("key", key);
                Object obj = response.get(key);
                // Booleans are stored as "true"/"false" and Integers as decimal text. Any other
                // value type leaves "value" unset, so an update keeps the old value and an insert
                // stores only the key.
                if(obj instanceof Boolean) {
                    values.put("value", ((boolean)obj)?"true":"false");
                } else if(obj instanceof Integer) {
                    values.put("value", String.valueOf(((Integer) obj).intValue()));
                } else if(obj instanceof String) {
                    values.put("value", (String)obj);
                }

                // Update first, and insert only when no row has this key, giving one row per key.
                long rowsAffected = db.update("OnSite$DeploymentSettings", values, "key = ?", new String[]{key});
                if(rowsAffected == 0) {
                    rowsAffected = db.insert("OnSite$DeploymentSettings", null, values);
                }
                if(rowsAffected > 0)
                    success=true;
            }
        }

        if(success)
            db.setTransactionSuccessful();

        db.endTransaction();
    }

    /**
     * Returns an empty map when the table has no rows.
     */
    public HashMap<String, String> getDeploymentSettings() {
        HashMap<String, String> settings = new HashMap<String, String>();

        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT key, value FROM OnSite$DeploymentSettings", null);
        if (cursor.moveToFirst()) {
            do {
                settings.put(cursor.getString(0), cursor.getString(1));
            }while (cursor.moveToNext());

            cursor.close();
        }

        return settings;
    }

    /**
     * Expects IdGenerator to hold at least one row. Only the first row is read.
     */
    public IdGenerator getCurrentId() {
        SQLiteDatabase db = SELF.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id, currentId FROM IdGenerator", null);

        cursor.moveToFirst();
        IdGenerator idGenerator = new IdGenerator(cursor.getInt(0), cursor.getInt(1));
        cursor.close();

        return idGenerator;
    }

    /**
     * Commits only when a row with this id exists.
     */
    public void saveNextId(IdGenerator idGenerator) {
        SQLiteDatabase db = SELF.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("currentId", idGenerator.getCurrentId());
        db.beginTransaction();
        if(db.update("IdGenerator", values, "id = ?", new String[]{idGenerator.getId()+""}) > 0)
            db.setTransactionSuccessful();
        db.endTransaction();
    }

    public SyncInfo getSyncInfo() {
        SQLiteDatabase db = SELF.getReadableDatabase();
        // The cursor is passed to SyncInfo unread and is not closed here.
        Cursor cursor = db.rawQuery("SELECT endPoint, lastSyncTime FROM OnSite$SyncInfo", null);
        return new SyncInfo(cursor);
    }

    /**
     * Never inserts. Returns true only when exactly one row has this endPoint.
     */
    public boolean saveLastModified(String endPoint, String lastSyncTime) {
        ContentValues values = new ContentValues();
        values.put("endPoint", endPoint);
        values.put("lastSyncTime", lastSyncTime);
        SQLiteDatabase db = SELF.getWritableDatabase();
        return db.update("OnSite$SyncInfo", values, "endPoint = ?", new String[]{endPoint}) == 1 ? true:false;
    }

    /**
     * toString gives the display label, e.g. NONE gives "None".
     */
    public static enum NONE_OR_ALL_LABEL {
        IGNORE("Ignore"),
        NONE("None"),
        ALL("All");

        private String label;

        NONE_OR_ALL_LABEL(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
