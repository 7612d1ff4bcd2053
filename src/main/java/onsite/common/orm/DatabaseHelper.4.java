package onsite.common.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;
import android.util.SparseArray;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.List;

import onsite.common.model.Action;
import onsite.common.model.Comment;
import onsite.common.model.CommentAttachment;
import onsite.common.model.Document;
import onsite.common.model.DocumentAttachment;
import onsite.common.model.DocumentSignature;
import onsite.common.model.DocumentStep;
import onsite.common.model.Issue;
import onsite.common.model.IssueItem;
import onsite.common.model.SelectedCheckListItem;
import onsite.common.model.SelectedDropDownListItem;
import onsite.common.model.StepOptions;
import onsite.common.model.Template;
import onsite.common.model.TemplateStep;
import onsite.common.model.UseTemplateOnProjectMapping;
import onsite.common.util.Util;

public class DatabaseHelper extends SQLiteOpenHelper implements OnSiteDatabase {
    private static DatabaseHelper SELF;

	/**
	 * Inserts a row, or updates the existing row with the same id when the insert is ignored.
	 */
	private boolean insertOrUpdateData(SQLiteDatabase db, String tableName, String idColumn, String idValue, ContentValues values){
        // CONFLICT_IGNORE makes insert return -1 instead of throwing when the row already exists.
        // Any -1 result is then treated as "row exists" and retried as an update.
        long _rowId = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        boolean success = _rowId != -1;

        if(!success){// Conflict
            // This removes the id from the caller's ContentValues, so the caller's object no
            // longer holds it afterwards. idValue must carry the same id, since it alone selects
            // the row to update.
            values.remove(idColumn);
            int rowOfInserted = db.update(tableName, values, idColumn + " = ? ", new String[]{idValue});
            // Returns false when neither the insert nor the update touched a row, for example when
            // no row matches idValue.
            success = rowOfInserted > 0;
        }

        return success;
    }

    /**
     * Replaces all issues, actions, comments and comment attachments with the records in the
     * parser's array, inside one transaction.
     */
    public void saveIssues(ObjectMapper mapper, JsonParser jp) throws Exception{

        // advance the parser to the array of records
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        boolean success = false;

        SQLiteDatabase database = SELF.getWritableDatabase();

        database.beginTransaction();

        deleteFromTableEx("OnSite$Issues");//we are cleaning table manually
        deleteFromTableEx("OnSite$Actions");
        deleteFromTableEx("OnSite$Comments");
        deleteFromTableEx("OnSite$CommentAttachments");
        ContentValues contentValues = new ContentValues();

        // The loop stops at the first token that is not an object, normally END_ARRAY. An empty
        // array inserts nothing and leaves success false, so the transaction is not committed and
        // the deletions above are rolled back; the old rows stay.
        while (jp.nextToken() == JsonToken.START_OBJECT) {
            // One ContentValues is reused for every table. It is cleared before each row so keys
            // from the previous row do not leak into the next insert.
            contentValues.clear();
            Issue issue = mapper.readValue(jp, Issue.class);

            contentValues.put("_id", issue.getId());
            contentValues.put("name", issue.getName());
            contentValues.put("project_id", issue.getProjectId());
            contentValues.put("rating_id", issue.getRatingId());
            contentValues.put("category_id", issue.getCategoryId());
            contentValues.put("escalation_id", issue.getEscalationId());
            contentValues.put("assignee_id", issue.getAssignedId());
            contentValues.put("creator_id", issue.getCreatorId());
            contentValues.put("status_id", issue.getStatusId());
            contentValues.put("created", issue.getCreated());
            contentValues.put("due", issue.getDue());
            contentValues.put("canManage", issue.getCanManage());

            long insertedRowId = database.insert("OnSite$Issues", null, contentValues);
            success = insertedRowId > 0;
            // Actions, comments and attachments are written only when the issue row itself was
            // inserted.
            if(success) {
                List<Action> actions = issue.getActions();
                for (Action action : actions) {
                    contentValues.clear();
                    contentValues.put("_id", action.getId());
                    contentValues.put("name", action.getName());
                    contentValues.put("assignee_id", action.getAssignedId());
                    contentValues.put("creator_id", action.getCreatorId());
                    contentValues.put("due", action.getDue());
                    contentValues.put("complete", action.isComplete());
                    contentValues.put("issue_id", action.getIssueId());

                    database.insert("OnSite$Actions", null, contentValues);
                }

                List<Comment> comments = issue.getComments();
                for (Comment comment : comments) {
                    contentValues.clear();
                    contentValues.put("_id", comment.getId());
                    contentValues.put("comment", comment.getComment());
                    contentValues.put("creator_id", comment.getCreatorId());
                    contentValues.put("created", comment.getCreated());
                    contentValues.put("issue_id", comment.getIssueId());


                    long commentRowId = database.insert("OnSite$Comments", null, contentValues);
                    success = commentRowId > 0;
                    List<CommentAttachment> attachments = comment.getAttachments();
                    for (CommentAttachment attachment : attachments) {
                    	contentValues.clear();
                    	
                    	contentValues.put("_id", attachment.getId());
                    	contentValues.put("fileName", attachment.getFileName());
                    	contentValues.put("fileSize", attachment.getFileSize());
                    	contentValues.put("contentType", attachment.getContentType());
                    	contentValues.put("gps", attachment.getGps());
                    	contentValues.put("mapUrl", attachment.getMapUrl());
                    	contentValues.put("comment_id", attachment.getCommentId());

	        			long commentAttachmentRowId = database.insert("OnSite$CommentAttachments", null, contentValues);
	        			// success here reflects only this attachment row, and the location row
	        			// below depends on it.
	        			success = commentAttachmentRowId > 0;//success depends on comment attachments success

	        			if(success) {
                    		contentValues.clear();
                    		contentValues.put("localPath", attachment.getLocalPath());
                    		contentValues.put("thumbnailLocalPath", attachment.getThumbnailLocalPath());
                    		contentValues.put("_id", attachment.getId());
                            // The location table is never cleared here, and conflicts are ignored.
                            // If a row for this attachment id already exists, it is kept as is, so
                            // an earlier localPath survives a re-sync.
                            database.insertWithOnConflict("OnSite$CommentAttachmentLocation", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                        }
                    }

                }
            }
        }

        if (success) {
            database.setTransactionSuccessful();
        }
        database.endTransaction();

        // Runs after endTransaction, so it sees either the committed data or the rolled-back
        // state.
        Util.copyDB();
    }

    public void saveTemplateRelatedMappings(List<Template> templates){

    	// An empty list returns before anything is deleted, so existing mappings stay.
    	if(templates.isEmpty()){
    		return;
    	}

        // commit if at least one mapping was stored
        boolean success = false;

        SQLiteDatabase database = SELF.getWritableDatabase();
        database.beginTransaction();

        deleteFromTable("OnSite$SignoffDocumentOnProjectMapping");
        deleteFromTable("OnSite$UseTemplateOnProjectMapping");
        

        ContentValues contentValues = new ContentValues();

        for(Template template: templates){

	        int templateId = template.getId();
	        
	        {
	        	int[] projectIds = template.getUseOnProjects();
	            for (int projectId:projectIds) {
		            contentValues.clear();
		            contentValues.put("templateId", templateId);
		            contentValues.put("projectId", projectId);
		            
		            long insertedRowId = database.insert("OnSite$UseTemplateOnProjectMapping", null, contentValues);
		            if(insertedRowId > 0) {
		            	success = true;
		            }
				}
	        }
	        
	        {
	        	int[] projectIds = template.getSignOffOnProjects();
	            for (int projectId:projectIds) {
		            contentValues.clear();
		            contentValues.put("templateId", templateId);
		            contentValues.put("projectId", projectId);
		            
		            long insertedRowId = database.insert("OnSite$SignoffDocumentOnProjectMapping", null, contentValues);
		            if(insertedRowId > 0) {
		            	success = true;
		            }
				}
	        }
        }

        // If no template lists any project, nothing was inserted, and the deletions are rolled
        // back along with the transaction.
        if (success) {
            database.setTransactionSuccessful();
        }
        database.endTransaction();

    }
    
	/**
	 * Returns the first matching mapping, or null when none exists.
	 */
	public UseTemplateOnProjectMapping getTemplateProjectMapping(int projectId, int templateId) {
		SQLiteDatabase database = SELF.getReadableDatabase();

		String query = String.format("SELECT * FROM %s WHERE projectId = ? AND templateId = ?", "OnSite$UseTemplateOnProjectMapping");
		// The ids are passed as bound text arguments, not formatted into the SQL.
		String[] selectionArgs = {projectId+"", templateId+""};

		Cursor cursor = database.rawQuery(query, selectionArgs);

		UseTemplateOnProjectMapping mapping = null;
		
		if(cursor.moveToFirst()){
			mapping = new UseTemplateOnProjectMapping(cursor);
		}
		cursor.close();
		
		return mapping;
	}
	
	/**
	 * Returns an empty list when the document has no signature from this resource.
	 */
	public List<DocumentSignature> getDocumentSignatures(int documentId, int currentResourceId) {
		SQLiteDatabase database = SELF.getReadableDatabase();

		String query = String.format("SELECT * FROM %s WHERE document_id = ? AND resource_id = ?", "OnSite$DocumentSignatures");
		String[] selectionArgs = {documentId+"", currentResourceId+""};

		Cursor cursor = database.rawQuery(query, selectionArgs);

		List<DocumentSignature> documentSignatures = new ArrayList<>();

		if(cursor.moveToFirst()){
			do{
				DocumentSignature documentSignature = new DocumentSignature(cursor);
				documentSignatures.add(documentSignature);
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return documentSignatures;
	}

    /**
     * Replaces templates, their steps and both template/project mapping tables from the parser's
     * array, in one transaction.
     */
    public void saveTemplates(ObjectMapper mapper, JsonParser jp) throws Exception {

        // advance the parser to the array of records
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();

        boolean success = false;

        SQLiteDatabase database = SELF.getWritableDatabase();
        
        database.beginTransaction();

        deleteFromTable("OnSite$Templates");//we are cleaning table manually
        deleteFromTable("OnSite$TemplateSteps");
        deleteFromTable("OnSite$SignoffDocumentOnProjectMapping");
        deleteFromTable("OnSite$UseTemplateOnProjectMapping");
        

        ContentValues contentValues = new ContentValues();

        while (jp.nextToken() == JsonToken.START_OBJECT) {
            contentValues.clear();
            Template template = mapper.readValue(jp, Template.class);

            contentValues.put("_id", template.getId());
            contentValues.put("name", template.getName());
            contentValues.put("description", template.getDescription());
            contentValues.put("version", template.getVersion());
            contentValues.put("isDisabled", template.getIsDisabled());
            contentValues.put("isOnSite", template.getIsOnSite());
            contentValues.put("creatorCanSignoff", template.getCreatorCanSignoff());
            contentValues.put("roleCanSignoff", template.getRoleCanSignoff());

            long insertedRowId = database.insert("OnSite$Templates", null, contentValues);
            success = insertedRowId > 0;

        	int templateId = template.getId();
        	
        	{
        		int[] projectIds = template.getUseOnProjects();
	            for (int projectId:projectIds) {
		            contentValues.clear();
		            contentValues.put("templateId", templateId);
		            contentValues.put("projectId", projectId);
		            
		            insertedRowId = database.insert("OnSite$UseTemplateOnProjectMapping", null, contentValues);
		            success = insertedRowId > 0;
				}
        	}
        	
        	{
        		int[] projectIds = template.getSignOffOnProjects();
	            for (int projectId:projectIds) {
	            	contentValues.clear();
		            contentValues.put("templateId", templateId);
		            contentValues.put("projectId", projectId);
		            
		            insertedRowId = database.insert("OnSite$SignoffDocumentOnProjectMapping", null, contentValues);
		            success = insertedRowId > 0;
				}
        	}
        	

            List<TemplateStep> templateSteps = template.getTemplateSteps();
            for (TemplateStep templateStep : templateSteps) {
                // Clearing here also drops the option columns of the previous step, so a step
                // without a given option stores no value for it.
                contentValues.clear();
                contentValues.put("template_id", templateStep.getTemplateId());
                contentValues.put("stepNo", templateStep.getStepNo());
                contentValues.put("name", templateStep.getName());
                contentValues.put("description", templateStep.getDescription());
                contentValues.put("inputType", templateStep.getInputType());
                contentValues.put("hideStep", templateStep.getHideStep());
                contentValues.put("headingStyle", templateStep.getHeadingStyle());
                contentValues.put("pageBreak", templateStep.getPageBreak());
                contentValues.put("pageOrientation", templateStep.getPageOrientation());
                for (StepOptions stepOption : templateStep.getStepOptions()) {
                	String key = stepOption.getName();
                	Object value = stepOption.getValue();
                	
                	// Only the listed option names are stored; any other name is ignored. The ID
                	// and column options must arrive as Integer values, or the cast throws
                	// ClassCastException.
                	if("CheckListID".equals(key)){
                		contentValues.put("checkList_id", (Integer) value);
                	} else if("CheckListColumns".equals(key)){
                		contentValues.put("checkListColumns", (Integer) value);
                	} else if("CheckListComments".equals(key)){
                		// Going through the string form accepts both a Boolean and the text
                		// "true"; anything else becomes false.
                		contentValues.put("checkListComments", Boolean.parseBoolean("" + value));
                	} else if("DropDownListID".equals(key)){
                		contentValues.put("dropDownList_id", (Integer) value);
                	} else if("DefaultText".equals(key)){
                		// String concatenation stores a null value as the text "null".
                		contentValues.put("stringContent", "" + value);
                	} else if("CategoryID".equals(key)){
                		contentValues.put("categoryId", (Integer) value);
                	} else if("EscalationID".equals(key)){
                		contentValues.put("escalationId", "" + value);
                	}
                }

                insertedRowId = database.insert("OnSite$TemplateSteps", null, contentValues);
                success = insertedRowId > 0;

            }
        }

        if (success) {
            database.setTransactionSuccessful();
        }
        database.endTransaction();

        Util.copyDB();
    }

    /**
     * Builds template_id -> (stepNo -> inputType) from the stored template steps, e.g. rows
     * (5,1,"A"),(5,2,"B") give 5 -> {1:"A", 2:"B"}. A repeated (template_id, stepNo) keeps the
     * later row's inputType.
     */
    private SparseArray<SparseArray<String>> getTemplateId_StepNo_InputType(SQLiteDatabase database){
      SparseArray<SparseArray<String>> templateStepType = new SparseArray<>();
        Cursor templateIdStepType = database.rawQuery("SELECT template_id, stepNo, inputType FROM OnSite$TemplateSteps ORDER BY template_id, stepNo", null);

        if(templateIdStepType.moveToFirst()){
            int templateId;
            int stepNo;
            String inputType;
            SparseArray<String> stepNoInputType;
            do{
                templateId = templateIdStepType.getInt(0);
                stepNo = templateIdStepType.getInt(1);
                inputType = templateIdStepType.getString(2);
                stepNoInputType = templateStepType.get(templateId);
                if(stepNoInputType == null){
                    stepNoInputType = new SparseArray<>();
                }
                stepNoInputType.put(stepNo, inputType);
                // Putting the inner array back is needed only when it was just created; for an
                // existing one it replaces the entry with the same object.
                templateStepType.put(templateId, stepNoInputType);
            }while(templateIdStepType.moveToNext());
        }
        templateIdStepType.close();
        return templateStepType;
    }
    
    /**
     * Returns id -> (name, _order) for checklist items, read once so each selected item does not
     * need its own query.
     */
    private SparseArray<Pair<String, Integer>> getCheckListNames_Order(SQLiteDatabase database){
      SparseArray<Pair<String, Integer>> checkListItems = new SparseArray<>();
        Cursor checkListItemsCursor = database.rawQuery("SELECT _id, name, _order FROM OnSite$CheckListItems ORDER BY _id, _order", null);

        if(checkListItemsCursor.moveToFirst()){
        	int itemId;
            String name;
            int order;
            Pair<String, Integer> content;
            do{
            	itemId = checkListItemsCursor.getInt(0);
            	name = checkListItemsCursor.getString(1);
            	order = checkListItemsCursor.getInt(2);
            	
                content = checkListItems.get(itemId);
                if(content == null){
                    content = Pair.create(name, order);
                }
                checkListItems.put(itemId, content);
            }while(checkListItemsCursor.moveToNext());
        }
        checkListItemsCursor.close();
        return checkListItems;
    }

    /**
     * Replaces all document data from the parser's array. Step inputType and checklist names/order
     * are taken from tables this method does not clear.
     */
    public void saveDocuments(ObjectMapper mapper, JsonParser jp) throws Exception {

        // advance the parser to the array of records
        jp.nextToken();
        jp.nextToken();
        jp.nextToken();
        
        boolean success = false;

        SQLiteDatabase database = SELF.getWritableDatabase();
        database.beginTransaction();

        deleteFromTableEx("OnSite$Documents");
        deleteFromTableEx("OnSite$DocumentSteps");
        deleteFromTableEx("OnSite$SelectedCheckListItems");
        deleteFromTableEx("OnSite$SelectedDropDownListItems");
        deleteFromTableEx("OnSite$DocumentAttachments");
        deleteFromTableEx("OnSite$DocumentSignatures");
        deleteFromTableEx("OnSite$HtmlDocuments");
        deleteFromTableEx("OnSite$IssueItems");
        deleteFromTableEx("OnSite$SelectedTeamResourceItems");

        ContentValues contentValues = new ContentValues();

        // Both caches are read inside the transaction, after the document tables are cleared. They
        // rely on the template steps and checklist items already stored, which this method does
        // not delete.
        SparseArray<SparseArray<String>> templateIdStepTypeCache = getTemplateId_StepNo_InputType(database);
        // Keyed by checklist item _id. Only the first row seen for an id is kept, and rows come
        // sorted by _order, so a repeated id keeps its lowest _order: rows (7,"A",3) and (7,"B",1)
        // give 7 -> ("B",1).
        SparseArray<Pair<String, Integer>> checkListNames_OrderCache = getCheckListNames_Order(database);
        int templateId;
        while (jp.nextToken() == JsonToken.START_OBJECT) {
            contentValues.clear();
            Document document = mapper.readValue(jp, Document.class);

            contentValues.put("_id", document.getId());
            contentValues.put("name", document.getName());
            contentValues.put("autoNumber", document.getAutoNumber());
            contentValues.put("template_id", document.getTemplateId());
            contentValues.put("project_id", document.getProjectId());
            contentValues.put("creator_id", document.getCreatorId());
            contentValues.put("status_id", document.getStatusId());
            contentValues.put("chainId", document.getChainId());
            contentValues.put("version", document.getVersion());
            contentValues.put("isOnSite", document.isOnSite());
            contentValues.put("isDeleted", document.isDeleted());
            contentValues.put("deletedBy_id", document.getDeletedById());
            contentValues.put("deleted", document.getDeleted());
            contentValues.put("modified", document.getModified());
            contentValues.put("due", document.getDue());
            contentValues.put("canSignOff", document.getCanSignOff());

            long insertRowId = database.insert("OnSite$Documents", null , contentValues);
            success = insertRowId > 0;
            
            // Every inserted document gets a matching HtmlDocuments row with the same _id and null
            // content, so later updates have a row to change.
            if(success){
            	// add an empty html document row for the new document
            	contentValues.clear();
            	contentValues.put("_id", document.getId());
            	// The cast selects the String overload of put, which stores SQL NULL.
            	contentValues.put("htmlContent", (String)null);
            	contentValues.put("modifiedDate", (String)null);
            	
            	database.insert("OnSite$HtmlDocuments", null, contentValues);
            }
            templateId = document.getTemplateId();
            List<DocumentStep> documentSteps = document.getDocumentSteps();
            for (DocumentStep documentStep : documentSteps) {
                contentValues.clear();
                contentValues.put("document_id", documentStep.getDocumentId());
                contentValues.put("stepNo", documentStep.getStepNo());
                contentValues.put("hideStep", documentStep.getHideStep());
                contentValues.put("pageBreak", documentStep.getPageBreak());
                contentValues.put("pageOrientation", documentStep.getPageOrientation());
                contentValues.put("stepTitle", documentStep.getStepTitle());
                contentValues.put("stringContent", documentStep.getStringContent());
                // The document's template must have its steps stored already, and must have a step
                // with this stepNo. The outer get returns null for an unknown template, and the
                // chained get then throws. An unknown stepNo stores a null inputType.
                contentValues.put("inputType", templateIdStepTypeCache.get(templateId).get(documentStep.getStepNo()));

                insertRowId = database.insert("OnSite$DocumentSteps", null , contentValues);
                success = insertRowId > 0;

                {
                	List<SelectedCheckListItem> selectedItems = documentStep.getSelectedCheckListItem();
	                for (SelectedCheckListItem selectedCheckListItem : selectedItems) {
	                    contentValues.clear();
	                    
	                    contentValues.put("documentId", documentStep.getDocumentId());
	                    contentValues.put("stepNo", documentStep.getStepNo());
	                    contentValues.put("itemId", selectedCheckListItem.getItemId());
	                    contentValues.put("isChecked", selectedCheckListItem.getIsChecked());
	                    contentValues.put("comment", selectedCheckListItem.getComment());
	
	                    // Every selected item id must exist in OnSite$CheckListItems. A missing id
	                    // gives a null Pair, and reading .second throws. The stored _order always
	                    // comes from the cache, not from the incoming item.
	                    Pair<String, Integer> checkListContent = checkListNames_OrderCache.get(selectedCheckListItem.getItemId());
	                    contentValues.put("_order", checkListContent.second);
	                    
	                    String name = selectedCheckListItem.getName();
	                    // A null name falls back to the name stored for the checklist item.
	                    if(name == null){ //FALL-BACK SCENARIO
	                    	name = checkListContent.first;
	                    }
	                    contentValues.put("name", name);
	
	                    insertRowId = database.insert("OnSite$SelectedCheckListItems", null, contentValues);
	                    success = insertRowId > 0;
	                }
                }
                
                SelectedDropDownListItem selectedDropDownListItem = documentStep.getSelectedDropDownListItem();
                if(selectedDropDownListItem != null){
                	contentValues.clear();

                	contentValues.put("documentId", documentStep.getDocumentId());
                	contentValues.put("stepNo", documentStep.getStepNo());
                	contentValues.put("itemId", selectedDropDownListItem.getItemId());
                	contentValues.put("name", selectedDropDownListItem.getName());
                	contentValues.put("_order", selectedDropDownListItem.getOrder());

                	insertRowId = database.insert("OnSite$SelectedDropDownListItems", null, contentValues);
                	success = insertRowId > 0;
                }
                
                IssueItem issueItem = documentStep.getIssueItem();
                if(issueItem != null){
                	contentValues.clear();

                	contentValues.put("documentId", documentStep.getDocumentId());
                	contentValues.put("stepNo", documentStep.getStepNo());
                	contentValues.put("issueId", issueItem.getIssueId());
                	contentValues.put("category_id", issueItem.getCategoryId());
                	contentValues.put("escalation_id", issueItem.getEscalationId());

                	insertRowId = database.insert("OnSite$IssueItems", null, contentValues);
                	success = insertRowId > 0;
                }

                List<DocumentAttachment> attachments = documentStep.getAttachments();
                for (DocumentAttachment attachment : attachments) {
                	contentValues.clear();
                	
                	contentValues.put("document_id", documentStep.getDocumentId());
                	contentValues.put("stepNo", documentStep.getStepNo());
                	contentValues.put("_id", attachment.getId());
                	contentValues.put("fileName", attachment.getFileName());
                	contentValues.put("contentType", attachment.getContentType());
                	contentValues.put("fileDescription", attachment.getFileDescription());

        			insertRowId = database.insert("OnSite$DocumentAttachments", null , contentValues);
        			success = insertRowId > 0;

        			if(success) {
                		contentValues.clear();
                		contentValues.put("localPath", attachment.getLocalPath());
                		contentValues.put("thumbnailLocalPath", attachment.getThumbnailLocalPath());
                		contentValues.put("_id", attachment.getId());
                        // Same rule as for comment attachments: an existing location row for this
                        // attachment id is kept, not overwritten by the incoming paths.
                        database.insertWithOnConflict("OnSite$DocumentAttachmentLocation", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
                
                int[] teamResourceIds = documentStep.getTeamSelectorResourceIds();
                for(int teamResourceId : teamResourceIds){
                	contentValues.clear();

                	contentValues.put("document_id", documentStep.getDocumentId());
                	contentValues.put("stepNo", documentStep.getStepNo());
                	contentValues.put("resource_id", teamResourceId);

                	insertRowId = database.insert("OnSite$SelectedTeamResourceItems", null , contentValues);
                	success = insertRowId > 0;
                }
            }

            List<DocumentSignature> documentSignatures = document.getDocumentSignatures();
            for (DocumentSignature documentSignature : documentSignatures) {
                contentValues.clear();

                contentValues.put("document_id", documentSignature.getDocumentId());
                contentValues.put("resource_id", documentSignature.getResourceId());
                contentValues.put("date", documentSignature.getDate());
                contentValues.put("role", documentSignature.getRole());

                insertRowId = database.insert("OnSite$DocumentSignatures", null, contentValues);
                success = insertRowId > 0;

            }
        }

        if (success) {
            database.setTransactionSuccessful();
        }
        database.endTransaction();

        Util.copyDB();
    }
}
