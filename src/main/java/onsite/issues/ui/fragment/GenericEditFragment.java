/*
 * Sets up shared state for edit screens once the host activity exists. It reads the project and
 * issue numbers from the fragment arguments, where a missing bundle or key leaves 0. It then gets
 * the database helper and the required-field message, and loads the matching Issue and Project for
 * subclasses to use.
 */
package onsite.issues.ui.fragment;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.syvivia.onsite.R;

import onsite.common.custom.interfaces.OnEntityEditedListener;
import onsite.common.model.Comment;
import onsite.common.model.Issue;
import onsite.common.model.Project;
import onsite.common.orm.DatabaseHelper;
import onsite.common.ui.fragment.BaseFragment;

public abstract class GenericEditFragment extends BaseFragment implements
		OnEntityEditedListener {

	public static final String TAG = "GenericEditFragment";

	protected Issue issue;
	protected Project project;
	protected Comment comment;
	protected FragmentActivity fragmentActivity;
	protected DatabaseHelper dbHelper;

	protected int issueId;
	protected int projectId;
	protected String requiredFieldErrorMessage;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset on every call so a fragment without arguments still looks up id 0 rather than a
		// value kept from an earlier call.
		issueId = 0;
		projectId = 0;

		Bundle bundle = getArguments();
		if (bundle != null) {
			projectId = bundle.getInt("project_number");
			issueId = bundle.getInt("issue_number");
		}

		fragmentActivity = getActivity();

		dbHelper = DatabaseHelper.getDBHelper(fragmentActivity);

		requiredFieldErrorMessage = getResources().getString(
				R.string.required_field);

		// Runs after dbHelper is assigned, because both lookups go through it.
		issue = dbHelper.getIssue(issueId);

		project = dbHelper.getProject(projectId);
	}
}
