/*
 * Edits the text of one comment, showing its project and issue names above it, and relies on its
 * superclass for attachments. onCreateView binds the views and must run before onActivityCreated,
 * which fills them and starts the attachment loader; onResume then clicks the camera button once
 * when launchCamera was set. getModifiedEntity writes the edited text and every adapter attachment
 * into the comment for saving.
 */
package onsite.issues.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvivia.onsite.R;

import java.util.Date;

import onsite.common.model.Comment;
import onsite.common.orm.DatabaseHelper;
import onsite.common.util.Preferences;
import onsite.common.util.RichTextUtil;

public class CommentEditFragment extends AttachmentContainerFragment {

	public final static String TAG = "CommentEditFragment";

	private EditText commentText;
	private TextView textViewProjectName;
	private TextView textViewIssueName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// A retained instance keeps the comment, issue and adapter fields across configuration
		// changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);
					
		View baseView = inflater.inflate(R.layout.create_or_edit_comment_item, container, false);
		textViewProjectName = (TextView) baseView.findViewById(R.id.textViewProjectName);
		textViewIssueName = (TextView) baseView.findViewById(R.id.textViewIssueName);
		imageButtonNewAttachment = (ImageButton) baseView.findViewById(R.id.imageButtonNewAttachment); 
		imageButtonCamera = (ImageButton) baseView.findViewById(R.id.imageButtonCamera);
		commentText = (EditText) baseView.findViewById(R.id.editTextComment);
		
		// Both buttons share the superclass listener, which picks the action by view id.
		imageButtonCamera.setOnClickListener(onClickListener);
		imageButtonNewAttachment.setOnClickListener(onClickListener);

		attachmentList = (LinearLayout) baseView.findViewById(R.id.attachment_list);
		
		return baseView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The labels are indented by the text field's left padding so their text lines up with the
		// comment text.
		int offset=commentText.getPaddingLeft();
		textViewProjectName.setPadding(offset+textViewProjectName.getPaddingLeft(), textViewProjectName.getPaddingTop(), textViewProjectName.getPaddingRight(), textViewProjectName.getPaddingBottom());
		textViewIssueName.setPadding(offset+textViewIssueName.getPaddingLeft(), textViewIssueName.getPaddingTop(), textViewIssueName.getPaddingRight(), textViewIssueName.getPaddingBottom());
		if (dbHelper.appendIdToProjectName()) {
			textViewProjectName.setText(project.getProjId() + " - " +project.getName());
		} else {
			textViewProjectName.setText(project.getName());
		}
		textViewIssueName.setText(issue.getName());
		// The stored text uses line-break markup; it is turned into newlines for editing and back
		// again in getModifiedEntity.
		commentText.setText(RichTextUtil.convertLineBreakToNewLine(comment.getComment()));
		
		issueContainer.setCommentId(comment.getId());
		
		commentText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm =(InputMethodManager)fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm !=null){
					imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		
		// Loads the comment's stored attachments into the adapter.
		restartAttachmentLoader();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (launchCamera) {
			imageButtonCamera.performClick();
			// Cleared after the click, so a later resume does not open the camera again.
			launchCamera = false;
		}
	}

	@Override
	public Comment getModifiedEntity() {
		// A negative id is treated as a new comment: it gets insert, the issue id and the current
		// staff member as creator; any other id gets update.
		if (comment.getId() < 0) {
			comment.setOpCode(DatabaseHelper.OP_CODE_INSERT);
			comment.setIssueId(issue.getId());
			comment.setCreatorId(Preferences.getCurrentStaffId(fragmentActivity));
		} else {
			comment.setOpCode(DatabaseHelper.OP_CODE_UPDATE);
		}
		// The created date is set to now on every call, for updates too.
		comment.setCreatedDate(new Date());
		comment.setComment(RichTextUtil.convertNewLineToLineBreak(commentText.getText().toString().trim()));
		int adapterSize = attachmentAdapter.getCount();
		for (int i = 0; i < adapterSize; i++) {
			comment.addCommentAttachment(attachmentAdapter.getItem(i));
		}
		return comment;
	}

	@Override
	public boolean validateRequiredFields() {
		return true;
	}

	@Override
	public void discardContent() {
	}

}
