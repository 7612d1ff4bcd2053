/*
 * Lets a comment editor gather file attachments from the camera or a file picker, copying each
 * file into the app's attachment folder and keeping it in an adapter whose rows are redrawn into a
 * LinearLayout. onActivityCreated must run first: it restores or creates the IssueContainer,
 * resolves the issue and comment, generating ids where none exist, and builds the adapter that
 * every other method reads. Button clicks start the camera or the picker, and onActivityResult
 * passes each returned URI to addAttachment and then calls refreshAttachmentView. The attachment
 * loader reads stored attachments for the container's comment id and replaces the adapter
 * contents. Subclasses must assign attachmentList before any refresh runs.
 */
package onsite.issues.ui.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.syvivia.onsite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import onsite.common.adapter.AttachmentListAdapter;
import onsite.common.model.Comment;
import onsite.common.model.CommentAttachment;
import onsite.common.model.Issue;
import onsite.common.model.helper.IdGeneratorHelper;
import onsite.common.orm.DatabaseHelper;
import onsite.common.ui.BaseActivity;
import onsite.common.util.Util;
import onsite.issues.adapter.CommentAttachmentAdapter;
import onsite.issues.loader.IssueDetailsLoader;
import onsite.issues.parcel.IssueContainer;
import onsite.issues.ui.EditActivity;

public abstract class AttachmentContainerFragment extends GenericEditFragment 
	implements LoaderManager.LoaderCallbacks<Cursor>, AttachmentListAdapter.OnAttachmentsChangedListener {
		
	/**
	 * Besides tagging, this names the SharedPreferences file that holds the pending camera photo
	 * URI.
	 */
	public final static String TAG = "AttachmentContainerFragment";
	
	/**
	 * The same id starts the loader and filters the callbacks in onLoadFinished and onLoaderReset.
	 */
	private static final int ISSUE_ATTACHMENT_LOADER_ID = 6;
	
	protected IssueContainer issueContainer;
	protected LinearLayout attachmentList;
	/**
	 * Copy of the launch_camera argument that outlives the reset of launchCamera, so a cancelled
	 * camera that was opened automatically can finish the host activity.
	 */
	private boolean hasLaunchCameraFlag;
	private SharedPreferences sharedPreferences;
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1;
	public static final int PICK_ATTACHMENT_ACTIVITY_REQUEST_CODE = 2;
	private static final String PHOTO_URI_FOR_CAMERA_INTENT = "PHOTO_URI_FOR_CAMERA_INTENT";
	private EditActivity parentContainer;
	/**
	 * Content URI the camera writes to; onActivityResult falls back to the copy in preferences
	 * when this field is null.
	 */
	protected Uri currentPhotoFile;
	protected ArrayAdapter<CommentAttachment> attachmentAdapter;
	/**
	 * Taken from the comment_number argument, otherwise from the container or a newly generated id
	 * when no stored comment matches.
	 */
	protected int commentId;
	protected ImageButton imageButtonNewAttachment;
	protected ImageButton imageButtonCamera;
	protected boolean launchCamera;
	/**
	 * Gives camera file names their time part, at one-second precision.
	 */
	public static final SimpleDateFormat timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss");
	/**
	 * The first %s is the upload directory and the second the timestamp.
	 */
	public static final String imageFileNamePattern = "%s/IMG_%s.jpg";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Mode 0 is Context.MODE_PRIVATE.
		sharedPreferences = fragmentActivity.getSharedPreferences(TAG, 0);
		
		if (savedInstanceState != null) {
			issueContainer = savedInstanceState.getParcelable(IssueContainer.TAG);
		}
		
		// No saved state, or a saved bundle without the container, both end with an empty
		// container.
		if (issueContainer == null) {
			issueContainer = new IssueContainer();
		}
		
		Bundle fragmentArgs = getArguments();
		if (fragmentArgs != null) {
			if (fragmentArgs.containsKey("comment_number")) {
				commentId = fragmentArgs.getInt("comment_number");
			}
			// A missing launch_camera argument counts as false.
			launchCamera = fragmentArgs.getBoolean("launch_camera", false);
			hasLaunchCameraFlag = launchCamera;
			// The argument is removed after reading, so running onActivityCreated again with the
			// same arguments bundle does not reopen the camera.
			if (fragmentArgs.containsKey("launch_camera")) {
				fragmentArgs.remove("launch_camera");
			}
		}
		
		// A null result, such as for an unknown id, makes the code below build a new Comment.
		comment = dbHelper.getComment(commentId);
		
		int issueNumber = issueContainer.getIssueId();
		// The issue is only created when none is set; the container's id is reused, and 0 means no
		// id yet, so a fresh one is generated.
		if (issue == null) {
			if (issueNumber == 0) {
				issueNumber = IdGeneratorHelper.getNextId(fragmentActivity);
			}
			issue = new Issue(issueNumber);
		}		
		// Writing the id back keeps the container current for onSaveInstanceState and the loader.
		issueContainer.setIssueId(issue.getId());

		// Same rule as for the issue: an existing comment wins, then the container's comment id,
		// then a generated one.
		int id = issueContainer.getCommentId();
		if (comment == null) {
			if (id == 0) {
				id = IdGeneratorHelper.getNextId(fragmentActivity);
			}
			commentId = id;
			comment = new Comment(commentId);
		}
		issueContainer.setCommentId(comment.getId());		
		
		if (savedInstanceState != null) {
			savedInstanceState.clear();
		}
		
		/*
		 * The adapter holds the comment's attachments, including ones that are attached but not saved yet
		 */
		attachmentAdapter = new CommentAttachmentAdapter(fragmentActivity, this);	
	}
	
	@Override
	public void restartAttachmentLoader() {
		// restartLoader drops any earlier loader so the new query uses the current comment id;
		// forceLoad starts loading at once.
		fragmentActivity.getSupportLoaderManager().restartLoader(
				ISSUE_ATTACHMENT_LOADER_ID,
				null, this).forceLoad();
	}
	
	/** The adapter's attachment with that id, or null. */
	private CommentAttachment findAttachment(Integer attachmentId) {
		// Linear scan; attachment is reset to null after every miss, so the result is null when no
		// item matches or the adapter is empty.
		int adapterSize = attachmentAdapter.getCount();
		CommentAttachment attachment = null;
		for (int i = 0; i < adapterSize; i++) {
			attachment = attachmentAdapter.getItem(i);
			if (attachment.getId() == attachmentId) {
				break;
			}
			attachment = null;
		}
		return attachment;
	}

	@Override
	public void deleteAttachment(final Integer attachmentId) {
		CommentAttachment attachment = findAttachment(attachmentId);
		if (attachment != null) {
			// The database row goes first, then the adapter entry, then the rows are redrawn from
			// the adapter.
			dbHelper.deleteAttachment(attachment);
			attachmentAdapter.remove(attachment);
			refreshAttachmentView();
		}		
	}

  @Override
	public void previewAttachment(Integer attachmentId) {
		// Opens the file kept on the device, as the comment list does.
		CommentAttachment attachment = findAttachment(attachmentId);
		// Attachments without a local path are ignored.
		if (attachment != null && attachment.getLocalPath() != null) {
			Util.openFile(fragmentActivity, new File(attachment.getLocalPath()));
		}
  }

	/*
	 * Attachment file name: issue_id.attachment_id.original_filename.extn
	 */
	private String getQualifiedAttachmentName(CommentAttachment attachment, String fileName) {
		StringBuilder qualifiedName = new StringBuilder();
		// Example: issueId 12, attachment id 40 and "docs/site.jpg" give "12.40.site.jpg"; a name
		// already starting with "12.40." is kept unchanged, so the prefix is never doubled.
		qualifiedName.append(issueId).append("."). append(attachment.getId()).append(".");
		
		String originalName = fileName; 
		if (originalName.contains(File.separator)) {
			originalName = originalName.substring(originalName.lastIndexOf(File.separator) + 1);
		}
		if (!originalName.startsWith(qualifiedName.toString())) {
			qualifiedName.append(originalName);
		} else {
			qualifiedName = new StringBuilder();
			qualifiedName.append(originalName);
		}
		return qualifiedName.toString();
	}
	
	/**
	 * The supplied URI can be a file name that came from the camera or file picker
	 * The list of attachments cannot contain duplicate files. A duplicate is
	 * identified by file name within the current comment.
	 * 
	 * @param attachmentUri
	 */
	private void addAttachment(String attachmentUri) {
		
		// The id is drawn before any checks, so a duplicate or a failed copy still uses one up.
		int id = IdGeneratorHelper.getNextId(fragmentActivity);
		CommentAttachment attachment = new CommentAttachment(id);
		
		// The model object is always fully qualified and has comment ID set 
		// regardless of whether it is a new comment or an existing comment. 
		attachment.setCommentId(commentId);
		attachment.setOpCode(DatabaseHelper.OP_CODE_INSERT);

		Uri attachmentUriRef = Uri.parse(attachmentUri);

		String fileName = null;
		long fileSize = 0;
		String sourcePath = null;

		// Content URIs give their name and size through OpenableColumns and leave sourcePath null.
		if (attachmentUriRef != null && ContentResolver.SCHEME_CONTENT.equals(attachmentUriRef.getScheme())) {
			Cursor returnCursor = fragmentActivity.getContentResolver().query(attachmentUriRef, 
					new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);		
			returnCursor.moveToFirst();
			fileName = returnCursor.getString(0);
			
			// Any leading path in the display name is cut off so only the bare name is compared
			// and stored.
			int lastIndexOf = fileName.lastIndexOf(File.separator);
			if (lastIndexOf != -1) {
				fileName = fileName.substring(lastIndexOf+1);
			}
			
	        int sizeIndex = 1;
			// The size column may be null; fileSize then stays 0.
			if (!returnCursor.isNull(sizeIndex)) {
	        	fileSize = returnCursor.getLong(sizeIndex);
			}
	        returnCursor.close();
		} else {
			// Not a content URI: read name, size and path from the file directly
			File srcFile = new File(URI.create(attachmentUri));
			fileName = srcFile.getName();
			fileSize = srcFile.length();
			sourcePath = srcFile.getAbsolutePath();
		}		
	
		// Check if file with same name has already been added to the current comment 
		boolean hasDuplicate = false;
		int adapterSize = attachmentAdapter.getCount();
		for (int i = 0; i < adapterSize; i++) {
			CommentAttachment commentAttachment = attachmentAdapter.getItem(i);
			// Duplicates are matched by exact, case-sensitive file name against every attachment
			// in the adapter, stored or new.
			if (fileName.equals(commentAttachment.getFileName())) {
				hasDuplicate = true;
				break;
			}			
		}
				
		if (hasDuplicate) {
			String dupToastMsg = String.format(getString(R.string.duplicate_attachment_for_same_comment), fileName);
			Util.showLongDurationToast(fragmentActivity, dupToastMsg);
			return;
		}
		
		// The destination name carries the issue and attachment ids so same-named files from
		// different comments do not collide in one folder.
		String qualifiedName = getQualifiedAttachmentName(attachment, fileName);
		String attachmentFolder = Util.getIssueAttachmentDirectory(fragmentActivity);
		File destinationFile = new File(attachmentFolder, qualifiedName); 
		
		attachment.setLocalPath(destinationFile.getAbsolutePath());		
		attachment.setFileName(fileName);
		attachment.setFileSize(fileSize);
		// Metadata fields are set to empty strings rather than left null.
		attachment.setContentType("");
		attachment.setGps("");
		attachment.setMapUrl("");
		
		// Copy source content to the destination file. A file that could not be copied is not added.
		if (attachmentUriRef != null && ContentResolver.SCHEME_CONTENT.equals(attachmentUriRef.getScheme())) {
			// On a failed copy the method returns before the adapter add, so nothing is listed.
			if (!copyFileTo(attachmentUriRef, destinationFile, false)) return;
		} else {
			if (sourcePath != null) {
				if (!Util.copyFileTo(sourcePath, destinationFile.getAbsolutePath(), false)) return;
				
				// A file-path source is also copied into the device camera directory and
				// registered with MediaStore, so it shows up with other device photos.
				String deviceCamDir = Util.getDeviceCameraDirectory(fragmentActivity);
				if (deviceCamDir != null) {
					//Also put it in camera folder
					File destinationFileInCameraDir = new File(deviceCamDir, fileName); 
					// The result of this second copy is not checked, so its failure does not stop
					// the attachment.
					Util.copyFileTo(sourcePath, destinationFileInCameraDir.getAbsolutePath(), false);
					
					ContentValues values = new ContentValues();
					long currentTime = System.currentTimeMillis();
					values.put(Media.DATE_TAKEN, currentTime);
					values.put(Media.DATA, destinationFileInCameraDir.getAbsolutePath());
					
					fragmentActivity.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);				
				}
			}
		}

		// Only the adapter holds the new attachment, marked OP_CODE_INSERT; the subclass's
		// getModifiedEntity moves adapter items into the comment.
		attachmentAdapter.add(attachment);
	}
	
	public boolean copyFileTo(Uri uri, File dest, boolean deleteExisting) {		
		FileChannel in = null;
	    FileChannel out = null;
	    ParcelFileDescriptor parcelFD = null;
	    try {
	    	// Opens the source read-only and copies in.size() bytes from position 0 into dest; any
	    	// exception is printed and turns into false.
	    	parcelFD = fragmentActivity.getContentResolver().openFileDescriptor(uri, "r");	     	
	    	in = new FileInputStream(parcelFD.getFileDescriptor()).getChannel();
	        out = new FileOutputStream(dest).getChannel();
	        long size = in.size();
	        out.transferFrom(in, 0, size);
	        in.close();
	        out.close();
	        parcelFD.close();
	        return true;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return false;
	}

	/**
	 * Builds a fresh row per item, passing no view to reuse, and appends it, so the caller must
	 * clear attachmentList first.
	 */
	protected void refreshAttachmentListView(final int listSize) {
		View listItem;
		for (int i = 0; i < listSize; i++) {
			listItem = attachmentAdapter.getView(i, null, attachmentList);
			attachmentList.addView(listItem);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stays null when the host is not an EditActivity; a cancelled automatic camera then
		// finishes nothing.
		parentContainer = null;
		if (activity instanceof EditActivity) {
			parentContainer = (EditActivity) activity;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saving the container keeps the issue and comment ids across recreation;
		// onActivityCreated reads them back.
		outState.putParcelable(IssueContainer.TAG, issueContainer);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	protected View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.imageButtonCamera:
					Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					
					// Save the captured image to a specified file (retained on screen orientation) instead of handling the returned data
					String timeStamp = timestamp.format(new Date());
					// The photo goes to the upload directory, named from the pattern above with
					// the current time.
					File photoFile = new File(String.format(imageFileNamePattern, Util.getIssueAttachmentUploadDirectory(fragmentActivity), timeStamp));
					
					FragmentActivity activity = getActivity();
					// The file is exposed through the app's FileProvider, and the URI is committed
					// to preferences before the camera starts so it can still be found if the
					// fragment is recreated meanwhile.
					currentPhotoFile = FileProvider.getUriForFile(activity, "com.syvivia.onsite.MainApp.provider", photoFile);					
					sharedPreferences.edit().putString(PHOTO_URI_FOR_CAMERA_INTENT, currentPhotoFile.toString()).commit();
					
					// Specify the desired capture file so the returned intent does not contain any data 
					// (useful in case the activity is restored because the screen orientation changed)
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoFile);
			    
					// Start the image capture intent to take photo
				    startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);					
					break;
					
				case R.id.imageButtonNewAttachment:
					Intent attachmentIntent = new Intent();
					// Asks for local content of any type and allows several files in one pick.
					attachmentIntent.setAction(Intent.ACTION_GET_CONTENT);				
					attachmentIntent.setType("*/*");				
					attachmentIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
					attachmentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					Intent chooserIntent = Intent.createChooser(attachmentIntent, "Choose type of attachment");
					
					startActivityForResult(chooserIntent, PICK_ATTACHMENT_ACTIVITY_REQUEST_CODE);				
					break;
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		String attachmentSource = null; 
		switch (requestCode) {
			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					// The field may be null after recreation, so the URI saved in preferences is
					// read back.
					if (currentPhotoFile == null) {
						String photoFileName = sharedPreferences.getString(PHOTO_URI_FOR_CAMERA_INTENT, null);
						if (photoFileName != null) {
							currentPhotoFile = Uri.parse(photoFileName);
						}
					}
					
					if (currentPhotoFile == null) {
						((BaseActivity) fragmentActivity).sendEvent("Issue", "Attachment", "Camera", 0L);
						Toast.makeText(fragmentActivity, "Photo was taken but could not attach it to this issue", Toast.LENGTH_SHORT).show();
						return;
					}
					 
					// A FileProvider URI has the content scheme, so addAttachment queries and
					// copies it through the ContentResolver.
					attachmentSource = currentPhotoFile.toString();
					addAttachment(attachmentSource);

					refreshAttachmentView();
					
					((BaseActivity) fragmentActivity).sendEvent("Issue", "Attachment", "Camera", 1L);
					Util.copyDB();
				} else if (resultCode == Activity.RESULT_CANCELED) {
					// The host activity is closed only when the camera was opened from the
					// launch_camera argument.
					if (hasLaunchCameraFlag && parentContainer != null) {
						parentContainer.finish();
					}
					Toast.makeText(fragmentActivity, "No picture taken", Toast.LENGTH_SHORT).show();
				}
				
				// Preferences and the photo URI are cleared for every camera result code except
				// the early return above.
				sharedPreferences.edit().clear().commit();
				currentPhotoFile = null;
				
				break;
				
			case PICK_ATTACHMENT_ACTIVITY_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					// Capture multiple select files from the picker and
					// send each file to the add attachment logic
					if (data == null) {
						((BaseActivity) fragmentActivity).sendEvent("Issue", "Attachment", "FilePicker", 0L);
						Toast.makeText(fragmentActivity, "Could not attach the file to this issue", Toast.LENGTH_SHORT).show();
						return;
					}

					String[] fileUris; 
					ClipData clipData = data.getClipData();
					// Several selections arrive as ClipData; a single one may come only as the
					// data string.
					if (clipData != null) {
						int count = clipData.getItemCount();
						fileUris = new String[count];
						for (int i = 0; i < count; i++) {
							ClipData.Item item = clipData.getItemAt(i);
							Uri uri = item.getUri();
							fileUris[i] = uri.toString();
						}						
					} else if (data.getDataString() != null) {
						// Single item returned
						fileUris = new String[]{data.getDataString()};
					} else {
						((BaseActivity) fragmentActivity).sendEvent("Issue", "Attachment", "FilePicker", 0L);
						Toast.makeText(fragmentActivity, "Could not attach the file to this issue", Toast.LENGTH_SHORT).show();						
						return;
					}
					
					// Each URI is handled on its own; a duplicate or failed copy is skipped
					// without stopping the rest, and the rows are redrawn once at the end.
					for (String fileUri : fileUris) {
						addAttachment(fileUri);
					}

					refreshAttachmentView();
					
					((BaseActivity) fragmentActivity).sendEvent("Issue", "Attachment", "FilePicker", 1L);
					Util.copyDB();
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Toast.makeText(fragmentActivity, "No attachment selected", Toast.LENGTH_SHORT).show();
				}				
				
				break;
		}
		
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The IGNORE ordinal is passed as the project number, and the query is keyed by the
		// container's comment id.
		int projectNumber = DatabaseHelper.NONE_OR_ALL_LABEL.IGNORE.ordinal();
		
		switch (id) {
		case ISSUE_ATTACHMENT_LOADER_ID:
			return new IssueDetailsLoader(fragmentActivity, id, 
					projectNumber, issueContainer.getCommentId(), false);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == ISSUE_ATTACHMENT_LOADER_ID) {
			// Whatever the adapter held before is discarded, including attachments not present in
			// the cursor, and replaced by one CommentAttachment per row.
			attachmentAdapter.clear();
			CommentAttachment attachment;
			if (data.moveToFirst()) {
				do {
					attachment = new CommentAttachment(data);
					attachmentAdapter.add(attachment);
				} while (data.moveToNext()); 
			}
			refreshAttachmentView();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == ISSUE_ATTACHMENT_LOADER_ID) {
			attachmentAdapter.clear();
		}
	}

	/**
	 * The adapter is notified first, then every row view is rebuilt from scratch; the list is
	 * hidden when empty.
	 */
	private void refreshAttachmentView() {
		attachmentAdapter.notifyDataSetChanged();
		int size = attachmentAdapter.getCount();
		attachmentList.removeAllViews();
		if (size > 0) {
			refreshAttachmentListView(size);				
			attachmentList.setVisibility(View.VISIBLE);
		} else {
			attachmentList.setVisibility(View.GONE);
		}
	}

}
