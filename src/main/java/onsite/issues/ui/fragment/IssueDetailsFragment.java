/*
 * Shows and edits the details of one issue taken from the host ViewPagerFragmentActivity.
 * onCreateView finds the views, and onActivityCreated works out the user's permissions. It fills
 * five spinners straight from the database, then starts five loaders whose cursors replace those
 * rows and select the issue's current values. Spinner selections, a date picked in the date dialog
 * (returned through process) and an edited due-date field at onStop each write to the issue and
 * save it through dbHelper. BusinessRules must be initialised before the status query is chosen
 * and applied last, to lock the views when the user may not change the issue.
 */
package onsite.issues.ui.fragment;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.syvivia.onsite.R;

import java.util.Date;

import onsite.common.model.Issue;
import onsite.common.model.Resource;
import onsite.common.orm.DatabaseHelper;
import onsite.common.ui.dialog.DatePickerFragment;
import onsite.common.ui.fragment.BaseFragment;
import onsite.common.util.Preferences;
import onsite.common.util.Util;
import onsite.issues.adapter.IssueDetailsSpinnerAdapter;
import onsite.issues.loader.IssueDetailsLoader;
import onsite.issues.ui.ViewPagerFragmentActivity;

public class IssueDetailsFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = "IssueDetailsFragment";

	/**
	 * Passed to the date picker as the target request code; process only acts on this value.
	 */
	private static final int REQUEST_CODE_DATE_SET = 0;

	/**
	 * Due-date text as last loaded. onStop compares the field against it, so an untouched date is
	 * not saved again; starting empty means an issue with no due date and an empty field is left
	 * alone.
	 */
	private String existingDate = "";

	private FragmentActivity fragmentActivity;

	private TextView textViewFilerName;
	private TextView textViewDateLogged;
	private EditText editTextDueDate;
	private ImageButton imageButtonCalendar;

	private Spinner spinnerCategory;
	private Spinner spinnerEscalateTo;
	private Spinner spinnerAssignedTo;
	private Spinner spinnerStatus;
	private Spinner spinnerRating;

	private Issue issue;

	private int projectId;

	private DatabaseHelper dbHelper;

	private SimpleCursorAdapter escalationAdapter;
	private SimpleCursorAdapter categoryAdapter;
	private SimpleCursorAdapter resourceAdapter;
	private SimpleCursorAdapter ratingAdapter;
	private SimpleCursorAdapter statusAdapter;

	/**
	 * Created in onActivityCreated before the loaders start, because onCreateLoader reads its
	 * flags to choose the status query.
	 */
	private BusinessRules rules;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.issue_details, container, false);
		// Views are looked up here, before onActivityCreated writes text and adapters into them.
		init(view);
		return view;
	}

	/**
	 * Pre-requisite for all business rules
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeps this fragment instance across configuration changes instead of recreating it.
		setRetainInstance(true);

		fragmentActivity = getActivity();

		dbHelper = DatabaseHelper.getDBHelper(fragmentActivity);

		// The host must be a ViewPagerFragmentActivity; any other activity fails this cast.
		issue = ((ViewPagerFragmentActivity) fragmentActivity).getIssue();

		projectId = ((ViewPagerFragmentActivity) fragmentActivity)
				.getProjectId();

		rules = new BusinessRules();
		rules.initBusinessRules();

		Resource filer = issue.getCreator();

		// An issue without a creator shows a blank name instead of failing.
		textViewFilerName
				.setText(filer == null ? "" : filer.getName());
		textViewDateLogged.setText(Util
				.convertDateToUIFormatDateString(issue.getCreatedDate()));
		// Without a due date, existingDate stays empty and the field keeps its layout text.
		if (issue.getDueDate() != null) {
			existingDate = Util.getUserInputFormatDateString(issue.getDueDate())
					.toString();
			editTextDueDate.setText(existingDate);
		}

		// Each adapter gets an immediate cursor from dbHelper so the spinner has rows before its
		// loader delivers the final cursor in onLoadFinished.
		categoryAdapter = new IssueDetailsSpinnerAdapter(
				fragmentActivity,
				IssueDetailsSpinnerAdapter.ISSUE_CATEGORY_FROM_COLUMN,
				"_id");
		spinnerCategory.setAdapter(categoryAdapter);
		categoryAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		categoryAdapter.changeCursor(dbHelper.getAllIssueCategories(
				DatabaseHelper.NONE_OR_ALL_LABEL.NONE));

		escalationAdapter = new IssueDetailsSpinnerAdapter(
				fragmentActivity,
				IssueDetailsSpinnerAdapter.ISSUE_ESCALATION_FROM_COLUMN,
				"_id");
		spinnerEscalateTo.setAdapter(escalationAdapter);
		escalationAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		escalationAdapter.changeCursor(dbHelper.getAllIssueEscalation(
				DatabaseHelper.NONE_OR_ALL_LABEL.NONE));

		ratingAdapter = new IssueDetailsSpinnerAdapter(fragmentActivity,
				IssueDetailsSpinnerAdapter.ISSUE_RATING_FROM_COLUMN,
				"_id");
		spinnerRating.setAdapter(ratingAdapter);
		ratingAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		ratingAdapter.changeCursor(dbHelper.getAllIssueRating());

		resourceAdapter = new IssueDetailsSpinnerAdapter(fragmentActivity,
				IssueDetailsSpinnerAdapter.RESOURCE_FROM_COLUMN,
				"_id");
		spinnerAssignedTo.setAdapter(resourceAdapter);
		resourceAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		resourceAdapter.changeCursor(dbHelper.getAllResourcesForProject(
				projectId, DatabaseHelper.NONE_OR_ALL_LABEL.NONE));

		statusAdapter = new IssueDetailsSpinnerAdapter(
				fragmentActivity,
				IssueDetailsSpinnerAdapter.ISSUE_STATUS_FROM_COLUMN,
				"_id");
		spinnerStatus.setAdapter(statusAdapter);
		statusAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		// Equivalent to iCanManage || !isAssignedToMe. Managers and non-assignees get every
		// status, while an assignee who cannot manage gets only non-closed ones; for example,
		// iCanManage false and isAssignedToMe true takes the else branch. STATUS_LOADER in
		// onCreateLoader makes the same choice.
		if (rules.iCanManage
				|| (!rules.iCanManage && !rules.isAssignedToMe)) {
			statusAdapter.changeCursor(dbHelper
					.getAllIssueStatus(DatabaseHelper.NONE_OR_ALL_LABEL.IGNORE));
		} else if (rules.isAssignedToMe) {
			statusAdapter.changeCursor(dbHelper.getAllNonClosedIssueStatus());
		}

		// forceLoad starts a fresh query even when initLoader hands back a loader that already
		// exists.
		fragmentActivity.getSupportLoaderManager()
				.initLoader(IssueDetailsLoader.CATEGORY_LOADER, null, this).forceLoad();
		fragmentActivity
				.getSupportLoaderManager()
				.initLoader(IssueDetailsLoader.ESCALATION_LOADER, null, this).forceLoad();
		fragmentActivity
				.getSupportLoaderManager()
				.initLoader(IssueDetailsLoader.RATING_LOADER, null, this).forceLoad();
		fragmentActivity
				.getSupportLoaderManager()
				.initLoader(IssueDetailsLoader.RESOURCE_LOADER, null, this).forceLoad();
		fragmentActivity
				.getSupportLoaderManager()
				.initLoader(IssueDetailsLoader.STATUS_LOADER, null, this).forceLoad();

		// Runs after every adapter is set, so the locked look applies to fully set-up views.
		rules.applyBusinessRules();
	}

	@Override
	public void onStop() {
		// Compared ignoring case with the loaded text. Clearing a date, or typing one where there
		// was none, both count as a change and are saved.
		String infoDueDate = editTextDueDate.getText().toString();
		if (!infoDueDate.equalsIgnoreCase(existingDate)) {
			issue.setDueDate(Util.getUserInputFormatDate(infoDueDate));
			issue.setOpCode(DatabaseHelper.OP_CODE_UPDATE);
			dbHelper.saveIssue(issue);
		}
		super.onStop();
	}

	/**
	 * Reloads the issue by its id and refreshes the due date. When the stored date is null, the
	 * old text and existingDate are kept.
	 */
	public void refreshList() {
		issue = dbHelper.getIssue(issue.getId());
		if (issue.getDueDate() != null) {
			existingDate = Util.getUserInputFormatDateString(issue.getDueDate())
					.toString();
			editTextDueDate.setText(existingDate);
		}
	}

	private void init(View view) {
		RelativeLayout rlIssueDetails = (RelativeLayout) view
				.findViewById(R.id.issueDetails);
		textViewFilerName = (TextView) rlIssueDetails
				.findViewById(R.id.textViewFilerName);
		textViewDateLogged = (TextView) rlIssueDetails
				.findViewById(R.id.textViewDateLogged);
		editTextDueDate = (EditText) rlIssueDetails
				.findViewById(R.id.editTextDueDate);
		imageButtonCalendar = (ImageButton) rlIssueDetails
				.findViewById(R.id.imageButtonCalendar);
		imageButtonCalendar.setOnClickListener(onClickListener);

		// Adds the due-date field's left padding to the two read-only labels so their text lines
		// up with the editable date.
		int dueDatePadding = editTextDueDate.getPaddingLeft();

		textViewFilerName.setPadding(dueDatePadding
				+ textViewFilerName.getPaddingLeft(),
				textViewFilerName.getPaddingTop(),
				textViewFilerName.getPaddingRight(),
				textViewFilerName.getPaddingBottom());

		textViewDateLogged.setPadding(dueDatePadding
				+ textViewDateLogged.getPaddingLeft(),
				textViewDateLogged.getPaddingTop(),
				textViewDateLogged.getPaddingRight(),
				textViewDateLogged.getPaddingBottom());

		spinnerCategory = (Spinner) rlIssueDetails
				.findViewById(R.id.spinnerCategory);
		spinnerEscalateTo = (Spinner) rlIssueDetails
				.findViewById(R.id.spinnerEscalateTo);
		spinnerAssignedTo = (Spinner) rlIssueDetails
				.findViewById(R.id.spinnerAssignedTo);
		spinnerStatus = (Spinner) rlIssueDetails
				.findViewById(R.id.spinnerStatus);
		spinnerRating = (Spinner) rlIssueDetails
				.findViewById(R.id.spinnerRating);
	}

	/**
	 * Permission flags for the current issue. initBusinessRules must run before applyBusinessRules
	 * and before any loader reads these flags.
	 */
	private class BusinessRules {

		public boolean iCanManage;
		public boolean isNewIssue;
		public boolean isAssignedToMe;

		private void initBusinessRules() {
			// An id of 0 or below marks an unsaved issue, and the user may always manage a new
			// issue.
			isNewIssue = issue.getId() <= 0;
			if (isNewIssue) {
				iCanManage = true;
			} else {
				iCanManage = issue.getCanManage();
			}
			Resource assignedTo = issue.getAssignee();
			isAssignedToMe = false;
			if (assignedTo != null) {
				// The user counts as the assignee only when the assignee's id equals the staff id
				// kept in Preferences; no assignee means false.
				isAssignedToMe = assignedTo.getId() == Preferences
						.getCurrentStaffId(fragmentActivity);
			}
		}

		/**
		 * For an existing issue the user cannot manage, turns the editors into plain displays. The
		 * due-date field stops taking keyboard input and loses its background and hint, and the
		 * calendar button is hidden. Each spinner loses its background and click handling. The
		 * status spinner stays usable only for the assignee.
		 */
		private void applyBusinessRules() {

			/*
			 * Everyone can change an issue under the following circumstances:
			 * 
			 * 1) They can Manage 2) The "Issue" is new
			 */
			if (iCanManage || isNewIssue) {
				return;
			}

			editTextDueDate.setInputType(InputType.TYPE_NULL);
			setBackground(editTextDueDate, null);
			editTextDueDate.setHint(null);
			imageButtonCalendar.setVisibility(View.GONE);

			setBackground(spinnerCategory, null);
			spinnerCategory.setClickable(false);

			setBackground(spinnerEscalateTo, null);
			spinnerEscalateTo.setClickable(false);

			setBackground(spinnerAssignedTo, null);
			spinnerAssignedTo.setClickable(false);

			setBackground(spinnerRating, null);
			spinnerRating.setClickable(false);

			if (!isAssignedToMe) {
				setBackground(spinnerStatus, null);
				spinnerStatus.setClickable(false);
			}

		}
	}

	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The picked date comes back to process under the key TAG with REQUEST_CODE_DATE_SET,
			// because this fragment is set as the target.
			DialogFragment newFragment = DatePickerFragment.newInstance(TAG,
					R.string.select_issue_due_date, true);
			newFragment.setTargetFragment(IssueDetailsFragment.this,
					REQUEST_CODE_DATE_SET);
			newFragment.show(getFragmentManager(), DatePickerFragment.TAG);
		}
	};

	private OnItemSelectedListener onItemSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// The row's id is read as text from the tag on the selected row view and parsed as an
			// int.
			String itemText = ((TextView) view).getTag().toString();
			int itemId = Integer.parseInt(itemText);

			// Routes the id to the issue field that belongs to the spinner that fired.
			switch (parent.getId()) {
			case R.id.spinnerCategory:
				issue.setCategoryId(itemId);
				issue.setOpCode(DatabaseHelper.OP_CODE_UPDATE);
				break;
			case R.id.spinnerEscalateTo:
				issue.setEscalationId(itemId);
				issue.setOpCode(DatabaseHelper.OP_CODE_UPDATE);
				break;
			case R.id.spinnerRating:
				issue.setRatingId(itemId);
				issue.setOpCode(DatabaseHelper.OP_CODE_UPDATE);
				break;
			case R.id.spinnerStatus:
				issue.setStatusId(itemId);
				issue.setOpCode(DatabaseHelper.OP_CODE_UPDATE);
				break;
			case R.id.spinnerAssignedTo:
				issue.setAssignedId(itemId);
				issue.setOpCode(DatabaseHelper.OP_CODE_UPDATE);
				break;
			}

			// Saves on every selection the listener receives. loadSpinner detaches the listener
			// around its own setSelection call.
			dbHelper.saveIssue(issue);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Each loader gets the same label choice as its synchronous cursor in onActivityCreated:
		// NONE for category, escalation and resource, IGNORE for rating and status.
		int ignoreOrdinal = DatabaseHelper.NONE_OR_ALL_LABEL.IGNORE.ordinal();
		int noneOrdinal = DatabaseHelper.NONE_OR_ALL_LABEL.NONE.ordinal();

		switch (loaderId) {
		case IssueDetailsLoader.CATEGORY_LOADER: {
			return new IssueDetailsLoader(fragmentActivity, loaderId,
					noneOrdinal, 0, false);
		}
		case IssueDetailsLoader.ESCALATION_LOADER: {
			return new IssueDetailsLoader(fragmentActivity, loaderId,
					noneOrdinal, 0, false);
		}
		case IssueDetailsLoader.RATING_LOADER: {
			return new IssueDetailsLoader(fragmentActivity, loaderId,
					ignoreOrdinal, 0, false);
		}
		case IssueDetailsLoader.RESOURCE_LOADER: {
			// Assignable resources are limited to this issue's project.
			return new IssueDetailsLoader(fragmentActivity, loaderId,
					noneOrdinal, projectId, false);
		}
		case IssueDetailsLoader.STATUS_LOADER: {
			// Mirrors the status branch in onActivityCreated. The final true asks for the
			// non-closed list, matching getAllNonClosedIssueStatus.
			if (rules.iCanManage
					|| (!rules.iCanManage && !rules.isAssignedToMe)) {
				return new IssueDetailsLoader(fragmentActivity, loaderId,
						ignoreOrdinal, 0, false);
			} else if (rules.isAssignedToMe) {
				return new IssueDetailsLoader(fragmentActivity, loaderId,
						ignoreOrdinal, 0, true);
			}
		}
		}
		// Reached only for a loader id not listed above, since one of the two status branches
		// always returns.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int loaderId = loader.getId();

		boolean select = true;
		// Index of the _id column, passed to loadSpinner to read each row's id.
		int itemId = cursor.getColumnIndex("_id");

		switch (loaderId) {
		case IssueDetailsLoader.CATEGORY_LOADER: {
			// changeCursor closes the synchronous cursor that was set in onActivityCreated.
			categoryAdapter.changeCursor(cursor);
			categoryAdapter.notifyDataSetChanged();
			loadSpinner(cursor, spinnerCategory, select, itemId,
					issue.getCategoryId());
			break;
		}
		case IssueDetailsLoader.ESCALATION_LOADER: {
			escalationAdapter.changeCursor(cursor);
			escalationAdapter.notifyDataSetChanged();
			loadSpinner(cursor, spinnerEscalateTo, select, itemId,
					issue.getEscalationId());
			break;
		}
		case IssueDetailsLoader.RATING_LOADER: {
			ratingAdapter.changeCursor(cursor);
			ratingAdapter.notifyDataSetChanged();
			loadSpinner(cursor, spinnerRating, select, itemId,
					issue.getRatingId());
			break;
		}
		case IssueDetailsLoader.RESOURCE_LOADER: {
			resourceAdapter.changeCursor(cursor);
			resourceAdapter.notifyDataSetChanged();
			loadSpinner(cursor, spinnerAssignedTo, select, itemId,
					issue.getAssignedId());
			break;
		}
		case IssueDetailsLoader.STATUS_LOADER: {
			statusAdapter.changeCursor(cursor);
			statusAdapter.notifyDataSetChanged();
			loadSpinner(cursor, spinnerStatus, select, itemId,
					issue.getStatusId());
			break;
		}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int loaderId = loader.getId();

		switch (loaderId) {
		case IssueDetailsLoader.CATEGORY_LOADER: {
			// swapCursor leaves the old cursor open, since the loader manages the cursors it
			// delivered.
			categoryAdapter.swapCursor(null);
			break;
		}
		case IssueDetailsLoader.ESCALATION_LOADER: {
			escalationAdapter.swapCursor(null);
			break;
		}
		case IssueDetailsLoader.RATING_LOADER: {
			ratingAdapter.swapCursor(null);
			break;
		}
		case IssueDetailsLoader.RESOURCE_LOADER: {
			resourceAdapter.swapCursor(null);
			break;
		}
		case IssueDetailsLoader.STATUS_LOADER: {
			statusAdapter.swapCursor(null);
			break;
		}
		}
	}

	/**
	 * Scans the cursor for the row whose id equals result and selects it. With ids 3, 5, 9: result
	 * 5 stops at i = 1; result 7 runs i to 3, which equals size, so row 0 is selected. An empty
	 * cursor also gives position 0.
	 */
	private void loadSpinner(Cursor cursor, Spinner spinner, boolean loadEntity,
			int columnMarker, int result) {
		int i = 0;
		int size = cursor.getCount();
		while (loadEntity && i < size) {
			cursor.moveToPosition(i);
			int id = cursor.getInt(columnMarker);
			if (result == id) {
				break;
			}
			i++;
		}
		// No match found: fall back to the first item
		if (!loadEntity || i >= size) {
			i = 0;
		}
		// The item listener is only ever attached here, so a spinner starts saving selections only
		// after its loader result arrives.
		spinner.setOnItemSelectedListener(null);
		spinner.setSelection(i, false);
		spinner.setOnItemSelectedListener(onItemSelectedListener);
	}

	private void setBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	@Override
	public void process(int requestCode, Bundle bundle) {
		if (requestCode == REQUEST_CODE_DATE_SET) {
			// The picker returns its Date under the key TAG. A null date clears both the field and
			// the issue's due date, and either way the issue is saved at once.
			Date dateInfo = (Date) bundle.getSerializable(TAG);
			CharSequence date = "";
			if (dateInfo != null) {
				date = Util.getUserInputFormatDateString(dateInfo);
			}
			editTextDueDate.setText(date);
			issue.setDueDate(dateInfo);
			issue.setOpCode(DatabaseHelper.OP_CODE_UPDATE);
			dbHelper.saveIssue(issue);
		}
	}
}
