package onsite.issues.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvivia.onsite.R;

import java.util.Date;

import onsite.common.model.Issue;
import onsite.common.orm.DatabaseHelper;
import onsite.common.util.Preferences;
import onsite.common.util.RichTextUtil;
import onsite.issues.adapter.IssueDetailsSpinnerAdapter;
import onsite.issues.ui.EditActivity;

/**
 * Creates an open issue in the project from the arguments, optionally from an issue template,
 * with a first comment and its attachments. Category and escalation come from the arguments
 * when a document step passes them.
 */
public class NewIssueFragment extends AttachmentContainerFragment {

	public final static String TAG = "NewIssueFragment";

	private TextView textViewProjectName;
	private EditText editTextIssueText;
	private EditText editTextCommentText;
	private Spinner spinnerIssueTemplate;
	private Spinner spinnerRating;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setRetainInstance(true);

		View baseView = inflater.inflate(R.layout.create_issue, container, false);
		textViewProjectName = (TextView) baseView.findViewById(R.id.textViewProjectName);
		editTextIssueText = (EditText) baseView.findViewById(R.id.editTextIssueText);
		editTextCommentText = (EditText) baseView.findViewById(R.id.editTextCommentText);
		spinnerIssueTemplate = (Spinner) baseView.findViewById(R.id.spinnerIssueTemplate);
		spinnerRating = (Spinner) baseView.findViewById(R.id.spinnerRating);
		imageButtonNewAttachment = (ImageButton) baseView.findViewById(R.id.imageButtonNewAttachment);
		imageButtonCamera = (ImageButton) baseView.findViewById(R.id.imageButtonCamera);
		imageButtonCamera.setOnClickListener(onClickListener);
		imageButtonNewAttachment.setOnClickListener(onClickListener);
		attachmentList = (LinearLayout) baseView.findViewById(R.id.attachment_list);

		return baseView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		textViewProjectName.setText(project.getName());

		IssueDetailsSpinnerAdapter templateAdapter = new IssueDetailsSpinnerAdapter(fragmentActivity,
				IssueDetailsSpinnerAdapter.ISSUE_TEMPLATE_LIST_FROM_COLUMN, "_id");
		templateAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		templateAdapter.changeCursor(dbHelper.getAllIssueTemplates(DatabaseHelper.NONE_OR_ALL_LABEL.NONE));
		spinnerIssueTemplate.setAdapter(templateAdapter);

		IssueDetailsSpinnerAdapter ratingAdapter = new IssueDetailsSpinnerAdapter(fragmentActivity,
				IssueDetailsSpinnerAdapter.ISSUE_RATING_FROM_COLUMN, "_id");
		ratingAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		ratingAdapter.changeCursor(dbHelper.getAllIssueRating());
		spinnerRating.setAdapter(ratingAdapter);
	}

	@Override
	public boolean validateRequiredFields() {
		if (TextUtils.isEmpty(editTextIssueText.getText().toString().trim())) {
			editTextIssueText.setError(requiredFieldErrorMessage);
			return false;
		}
		return true;
	}

	@Override
	public Issue getModifiedEntity() {
		int staffId = Preferences.getCurrentStaffId(fragmentActivity);
		Bundle arguments = getArguments();

		issue.setName(editTextIssueText.getText().toString().trim());
		issue.setProjectId(projectId);
		issue.setRatingId((int) spinnerRating.getSelectedItemId());
		issue.setStatusId(dbHelper.getIssueStatus("Open").getId());
		issue.setCreatorId(staffId);
		issue.setCanManage(true);
		issue.setOpCode(DatabaseHelper.OP_CODE_INSERT);
		issue.setCreatedDate(new Date());
		issue.setIssueTemplateId((int) spinnerIssueTemplate.getSelectedItemId());
		// A document step passes the ids it filters on; -1 there means none.
		if (arguments.getLong(EditActivity.CATEGORY_ID) > 0) {
			issue.setCategoryId((int) arguments.getLong(EditActivity.CATEGORY_ID));
		}
		if (arguments.getLong(EditActivity.ESCALATION_ID) > 0) {
			issue.setEscalationId((int) arguments.getLong(EditActivity.ESCALATION_ID));
		}

		String commentText = editTextCommentText.getText().toString().trim();
		int attachmentCount = attachmentAdapter.getCount();
		if (!commentText.isEmpty() || attachmentCount > 0) {
			comment.setIssueId(issue.getId());
			comment.setCreatorId(staffId);
			comment.setOpCode(DatabaseHelper.OP_CODE_INSERT);
			comment.setCreatedDate(new Date());
			comment.setComment(RichTextUtil.convertNewLineToLineBreak(commentText));
			for (int i = 0; i < attachmentCount; i++) {
				comment.addCommentAttachment(attachmentAdapter.getItem(i));
			}
			issue.addComment(comment);
		}
		return issue;
	}

	@Override
	public void discardContent() {
	}
}
