/*
 * Uploads locally edited issues, actions, comments, document sign-offs, documents and attachments
 * to the server, then stores each server reply through the database helper. IntentService handles
 * one intent at a time on a worker thread: onHandleIntent reads the action and user from the
 * extras, and process runs the issue chain, the document chain or both. Each chain runs its steps
 * in a fixed order, and a step that returns false skips the steps after it. The shared mapper and
 * factory turn every response stream into a parser for the database helper. Failures become a
 * toast posted to the constructing thread, and a LoginException also logs the user out.
 */
package onsite.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvivia.onsite.MainApp;
import com.syvivia.onsite.R;

import java.io.Reader;
import java.util.List;

import javax.security.auth.login.LoginException;

import onsite.common.model.Action;
import onsite.common.model.Comment;
import onsite.common.model.CommentAttachment;
import onsite.common.model.Document;
import onsite.common.model.DocumentAttachment;
import onsite.common.model.DocumentSignature;
import onsite.common.model.EntityList;
import onsite.common.model.Issue;
import onsite.common.model.SaveResponse;
import onsite.common.model.SingleEntity;
import onsite.common.network.Entity;
import onsite.common.network.FileUploadTaskHelper;
import onsite.common.network.SyncContentTaskHelper;
import onsite.common.network.UploadFileContentProducer;
import onsite.common.network.UploadTaskHelper;
import onsite.common.orm.DatabaseHelper;
import onsite.common.util.Preferences;
import onsite.common.util.ULog;
import onsite.common.util.Util;
import onsite.issues.parcel.UserContext;

public class UploadService extends IntentService
{
	/**
	 * True only while process runs, from its first step until its finally block; isServiceRunning
	 * lets other code read it without a service instance.
	 */
	private static boolean running;

	/**
	 * Lets the worker thread post UI work, the failure toast, back to the thread that built the
	 * service.
	 */
	private Handler threadHandler = null;
	
	public static final String TAG = "UploadService";

	/**
	 * Extras key naming which chain to run; when it is absent, onHandleIntent runs both chains.
	 */
	public static final String UPLOAD_ACTION = "upload_action";
	
	/**
	 * Obtained while the service is being constructed, with the service passed in as the context.
	 */
	private DatabaseHelper dbHelper = DatabaseHelper.getDBHelper(this);
	
	/**
	 * Replaced on every intent and handed to every upload helper, so it decides the server and
	 * credentials for the whole run.
	 */
	private UserContext user;
	
	private ObjectMapper mapper;
	
	private JsonFactory factory;

	public UploadService() throws Exception
	{
		super(TAG);

		// A Handler built with no arguments binds to the looper of the constructing thread, so the
		// posted toast runs there rather than on the IntentService worker.
		threadHandler = new Handler();

		mapper = MainApp.getObjectMapper();
		factory = mapper.getFactory();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle bundle = intent.getExtras();
		String action = bundle.getString(UPLOAD_ACTION);
		if (action == null) action = Entity.ALL.getAction();
		
		user = bundle.getParcelable(UserContext.TAG);
		// Falls back to the stored user when the parcel is missing or has no server URL to upload
		// to.
		if (user == null || user.getServerUrl() == null)
			user = Preferences.getCurrentUserDetails(this);

		process(action, bundle);
		// Runs even after a failed upload, because process catches every Exception itself.
		Util.copyDB();
	}

	public static boolean isServiceRunning()
	{
		return running;
	}

	private void process(String action, Bundle extra)
	{
		String message = "";
		// Set only for a LoginException; after the finally block it triggers the logout.
		boolean e1 = false;
		boolean showToast = false;
		try {
			running = true;
			// An action string that matches none of the three branches uploads nothing and sends
			// no broadcast.
			if (Entity.SAVE_ISSUES.getAction().equals(action))	updateIssueEntities();
			else if (Entity.SAVE_DOCUMENTS.getAction().equals(action)) updateDocumentEntities(extra);
			else if (Entity.ALL.getAction().equals(action)) {
				updateIssueEntities();
				updateDocumentEntities(extra);
			}
		} catch (Exception e) {
			message = e.getMessage();
			
			// A login failure replaces the raw exception text with the localized re-login message,
			// so it always has a message and always gets a toast.
			e1 = e instanceof LoginException;
			if (e1) {
				message =  getString(R.string.invalid_credentials_login_again);
			}
			
			// Any other exception whose message is null is dropped without a log or a toast.
			if (message != null) {
				showToast = true;
				ULog.log(TAG, message);
				e.printStackTrace();
			}

		} finally {
			// Clears the flag even when a step throws, so isServiceRunning never stays true after
			// a failure.
			running = false;
		}

		if (showToast) {
			final String toastMessage = message;
			threadHandler.post(new Runnable() {
				@Override
				public void run() {
					Util.showLongDurationToast(UploadService.this, toastMessage);
				}
			});
		}
		
		// Turns the progress dialog off before logging out, since the failing step left it
		// showing.
		if (e1) {
			ServiceHelper.showProgressDialog(this, false, null); ;
			ServiceHelper.doLogout(this);
		}
	}

	private void updateDocumentEntities(final Bundle extra) throws Exception
	{
		// Steps run as sign-offs, documents, sign-offs again, deletions, then attachment uploads.
		// For example, if uploadDocuments gets no reply, the second sign-off pass, the deletions
		// and the attachment uploads are all skipped, and SYNC_COMPLETE is sent instead of
		// UPDATE_SYNC_COMPLETE.
		boolean modified = uploadDocumentSignOffs();
		if (modified) modified = uploadDocuments(extra);
		// Again for the signatures of new documents, which go only under their server ids.
		if (modified) modified = uploadDocumentSignOffs();
		if (modified) modified = deleteDocumentAttachments();
		if (modified) modified = uploadDocumentAttachments();

		// The list refresh is broadcast whether or not every step finished; a thrown exception
		// skips all three broadcasts.
		Intent intent = new Intent("UPDATE_DOCUMENTS_LIST");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		if (modified) {
			intent = new Intent("UPDATE_SYNC_COMPLETE");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			Util.copyDB();
		} else {
			intent = new Intent("SYNC_COMPLETE");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	private void updateIssueEntities() throws Exception
	{
		// Issues go first, then actions, comments and attachments; a false result skips only the
		// later steps, and the list refresh below is sent either way.
		boolean modified = uploadIssues();
		if (modified)
			modified = uploadActions();
		
		if (modified)
			modified = uploadComments();
		
		if (modified)
			modified = uploadIssueAttachments();

		Intent intent = new Intent("UPDATE_ISSUES_LIST"); 
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private boolean uploadActions() throws Exception
	{
		ServiceHelper.showProgressDialog(this, true, "Uploading issues...");
		// An empty or null list returns true without any network call, so the chain continues.
		List<Action> list = dbHelper.getAllEditedActions();

		if (list != null && !list.isEmpty()) {
			EntityList<Action> actions = new EntityList<Action>(list);
			
			TypeReference<EntityList<Action>> type = 
					new TypeReference<EntityList<Action>>() {};
			
			UploadTaskHelper<Action, SingleEntity<Action>> saver = 
					new UploadTaskHelper<Action, SingleEntity<Action>>(Entity.SAVE_ACTIONS, type, user);

			Reader reader = saver.uploadEntities(actions, null);
			// A null reader means the server gave no body; returning false stops the issue chain
			// before comments and attachments.
			if (reader == null) return false;
			
			// The parser reads the reply straight from the stream, and saveActionResponse writes
			// it into the database before both are closed.
			JsonParser jp = factory.createParser(reader);
			dbHelper.saveActionResponse(mapper, jp);

			jp.close();
			reader.close();
		}

		return true;
	}

	// Text put into the JSON bodies built below, with quotes, backslashes and line breaks escaped.
	private static String escaped(String text) {
		// String.valueOf turns a null into the text null, so a missing description is sent as
		// those four letters; a name such as a"b.jpg becomes a\"b.jpg.
		return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(text)));
	}

	private boolean uploadIssueAttachments() throws Exception
	{
		ServiceHelper.showProgressDialog(this, true, "Uploading issue attachments...");
		List<CommentAttachment> list = dbHelper.getAttachmentsForUpload();

		if (list != null && !list.isEmpty()) {

			TypeReference<SingleEntity<SaveResponse>> type = new TypeReference<SingleEntity<SaveResponse>>() {};

			for (CommentAttachment attachment : list) {
				// Rows with no file name are skipped on this pass and get no response saved.
				if (attachment.getFileName() == null) continue;

				// The JSON body is built by hand: the prefix opens the Base64File string, the
				// producer streams the file between prefix and suffix, and the suffix closes it.
				// With id 5, comment 9 and name a.jpg, the prefix ends
				// {"ID":5,"CommentID":9,"FileName":"a.jpg","Base64File":".
				String prefix = String.format("{\"d\":{\"ID\":%s,\"CommentID\":%s,\"FileName\":\"%s\",\"Base64File\":\"",
						attachment.getId(), attachment.getCommentId(), escaped(attachment.getFileName()));

				String suffix = "\"}}";

				UploadFileContentProducer producer = new UploadFileContentProducer(prefix, attachment.getLocalPath(), suffix, true);

				FileUploadTaskHelper<CommentAttachment, SaveResponse> saver = new FileUploadTaskHelper<CommentAttachment, SaveResponse>(
						Entity.SAVE_ISSUE_ATTACHMENT, producer, type, user);

				// A failure on one attachment is printed and the loop moves on; only a
				// LoginException leaves the loop and reaches process.
				try {
					SingleEntity<SaveResponse> response = saver.uploadFile();
					if (response != null) {
						SaveResponse saveResponse = response.getItem();
						dbHelper.saveCommentAttachmentResponse(attachment, saveResponse);
					}
				} catch (Exception ee) {
					ee.printStackTrace();
					if (ee instanceof LoginException) throw ee;
				}
			}
		}

		return true;
	}
	
	private boolean uploadDocumentSignOffs() throws Exception
	{
		ServiceHelper.showProgressDialog(this, true, "Uploading documents...");
		List<DocumentSignature> list = dbHelper.getAllDocumentSignaturesForUpload();

		// No sign-offs pending means nothing to send, and the chain goes on.
		if (list.isEmpty()) return true;

		EntityList<DocumentSignature> signOffs = new EntityList<DocumentSignature>(list);
		
		TypeReference<EntityList<DocumentSignature>> type = new TypeReference<EntityList<DocumentSignature>>() {};
		
		UploadTaskHelper<DocumentSignature, SingleEntity<DocumentSignature>> saver = 
				new UploadTaskHelper<DocumentSignature, SingleEntity<DocumentSignature>>(Entity.SAVE_DOCUMENT_SIGN_OFF, type, user);

		Reader reader = saver.uploadEntities(signOffs, null);
		// No reply stops the document chain; the caller then broadcasts SYNC_COMPLETE.
		if (reader == null) return false;
		
		JsonParser jp = factory.createParser(reader);
		
		dbHelper.saveDocumentSignoffResponse(mapper, jp);
		jp.close();
		reader.close();

		return true;
	}
	
	private boolean deleteDocumentAttachments() throws Exception
	{
		ServiceHelper.showProgressDialog(this, true, "Uploading documents...");
		int[] attachmentIds = dbHelper.getAllDeletedDocumentAttachments();
		// Deleted attachment ids go to the server as one array through the sync helper.
		if (attachmentIds.length > 0) {
			SyncContentTaskHelper syncTaskHelper = new SyncContentTaskHelper(Entity.DELETE_DOCUMENT_ATTACHMENTS, user);
			Reader reader = syncTaskHelper.downloadEntities(attachmentIds);
			// Unlike the upload steps, a missing reply here returns true, so attachment uploads
			// still run.
			if (reader == null) return true;
			
			JsonParser jp = factory.createParser(reader);
			dbHelper.deleteDocumentAttachments(mapper, jp);
			jp.close();
			reader.close();
		}
		
		return true;
	}
	
	private boolean uploadDocumentAttachments() throws Exception
	{	
		ServiceHelper.showProgressDialog(this, true, "Uploading documents attachments...");
		List<DocumentAttachment> attachmentList = dbHelper.getDocumentAttachmentsForUpload();

		if (attachmentList != null && !attachmentList.isEmpty()) {

			TypeReference<SingleEntity<SaveResponse>> type = new TypeReference<SingleEntity<SaveResponse>>() {};

			for (DocumentAttachment attachment : attachmentList) {
				if (attachment.getFileName() == null) continue;

				// Same hand-built layout as issue attachments, with the step number and escaped
				// description added before the Base64File field.
				String prefix = String.format("{\"d\":{\"ID\":%s,\"DocumentID\":%s,\"StepNo\":%s,\"FileName\":\"%s\",\"FileDescription\":\"%s\",\"Base64File\":\"",
						attachment.getId(), attachment.getDocumentId(), attachment.getStepNo(), 
						escaped(attachment.getFileName()), escaped(attachment.getFileDescription()));

				String suffix = "\"}}";

				// Only a new attachment sends its file; an edited one sends its description.
				boolean isNew = attachment.getOpCode() == DatabaseHelper.OP_CODE_INSERT;
				
				UploadFileContentProducer producer = new UploadFileContentProducer(prefix, attachment.getLocalPath(), suffix, isNew);

				FileUploadTaskHelper<DocumentAttachment, SaveResponse> saver = 
						new FileUploadTaskHelper<DocumentAttachment, SaveResponse>(Entity.SAVE_DOCUMENT_ATTACHMENT, 
								producer, type, user);

				// As with issue attachments, one failed upload does not stop the rest unless it is
				// a LoginException.
				try {
					SingleEntity<SaveResponse> response = saver.uploadFile();
					if (response != null) {
						SaveResponse saveResponse = response.getItem();
						dbHelper.saveDocumentAttachmentResponse(attachment, saveResponse);
					}
				} catch (Exception ee) {
					ee.printStackTrace();
					if (ee instanceof LoginException) throw ee;
				}
			}
		}

		return true;
	}

	private boolean uploadDocuments(Bundle extra) throws Exception
	{
		ServiceHelper.showProgressDialog(this, true, "Uploading documents...");
		List<Document> list = dbHelper.getAllEditedDocuments();
		// Edited documents go up as one list, and saveDocumentResponse stores the reply, which the
		// second sign-off pass depends on.
		if (list != null && !list.isEmpty()) {
			EntityList<Document> issues = new EntityList<Document>(list);

			TypeReference<EntityList<Document>> type = new TypeReference<EntityList<Document>>() {};
			
			UploadTaskHelper<Document, SingleEntity<Document>> saver = 
					new UploadTaskHelper<Document, SingleEntity<Document>>(Entity.SAVE_DOCUMENTS, type, user);
				
			Reader reader = saver.uploadEntities(issues, null);
			if (reader == null) return false;
			JsonParser jp = factory.createParser(reader);
			dbHelper.saveDocumentResponse(mapper, jp);
			jp.close();
			reader.close();
		}

		return true;
	}

	private boolean uploadIssues() throws Exception
	{	
		ServiceHelper.showProgressDialog(this, true, "Uploading issues...");

		// Only edited issues are sent; with none pending the method returns true and the chain
		// goes on to actions.
		List<Issue> list = dbHelper.getAllEditedIssues();
		if (list != null && !list.isEmpty()) {
			EntityList<Issue> issues = new EntityList<Issue>(list);
			
			TypeReference<EntityList<Issue>> type = new TypeReference<EntityList<Issue>>() {};
			
			UploadTaskHelper<Issue, SingleEntity<Issue>> saver = 
					new UploadTaskHelper<Issue, SingleEntity<Issue>>(Entity.SAVE_ISSUES, type, user);
				
			Reader reader = saver.uploadEntities(issues, null);
			// A null reply returns false, so actions, comments and attachments are skipped on this
			// run.
			if (reader == null) return false;
			
			JsonParser jp = factory.createParser(reader);
			dbHelper.saveIssueResponse(mapper, jp);
			
			
			jp.close();
			reader.close();
		}

		return true;
	}
	
	private boolean uploadComments() throws Exception
	{
		ServiceHelper.showProgressDialog(this, true, "Uploading issues...");
		// Edited comments go up as one list after issues and actions, and the reply is stored
		// through saveCommentResponse.
		List<Comment> list = dbHelper.getAllEditedComments();

		if (list != null && !list.isEmpty()) {
			EntityList<Comment> comments = new EntityList<Comment>(list);

			TypeReference<EntityList<Comment>> type = new TypeReference<EntityList<Comment>>() {};
			
			UploadTaskHelper<Comment, SingleEntity<Comment>> saver = 
					new UploadTaskHelper<Comment, SingleEntity<Comment>>(Entity.SAVE_COMMENTS, type, user);
				
			Reader reader = saver.uploadEntities(comments, null);
			// No reply stops the chain here, so issue attachments are not uploaded on this run.
			if (reader == null) return false;
			
			JsonParser jp = factory.createParser(reader);
			dbHelper.saveCommentResponse(mapper, jp);
			jp.close();
			reader.close();
		}

		return true;
	}
}
