/*
 * Shows a project's issues in a multi-select list and lets the user change several issues at once.
 * IssuesListAdapter first gets a direct database query, then a cursor from IssueDetailsLoader each
 * time restartLoader runs. A tap opens the issue details activity, unless an action mode is
 * active, in which case taps toggle selection. The action-mode menu opens dialogs whose results
 * return through process, which writes one field to every selected issue and reloads. The
 * adapter's checked positions and issue ids, plus the set of selected issues the user cannot
 * manage, are saved in onSaveInstanceState and restored in onActivityCreated.
 */
package onsite.issues.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvivia.onsite.MainApp;
import com.syvivia.onsite.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import onsite.common.model.IssueCategory;
import onsite.common.model.IssueEscalation;
import onsite.common.model.IssueStatus;
import onsite.common.orm.DatabaseHelper;
import onsite.common.service.ServiceHelper;
import onsite.common.ui.AbstractActionModeCallback;
import onsite.common.ui.dialog.ActionModeDialogFragment;
import onsite.common.ui.dialog.DatePickerFragment;
import onsite.common.ui.fragment.BaseFragment;
import onsite.common.util.Preferences;
import onsite.common.util.Util;
import onsite.issues.adapter.IssuesListAdapter;
import onsite.issues.loader.IssueDetailsLoader;
import onsite.issues.ui.ViewPagerFragmentActivity;

/**
 * Fragment to display the issues list and delegate tasks to the issue details activity page
 */
public class IssuesListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/** Tag used as dialog target and saved state key */
	public static final String TAG = "IssuesListFragment";

	/** Broadcast action sent when the issue list sync completes */
	public static final String ISSUE_LIST_SYNC_COMPLETE = "ISSUE_LIST_SYNC_COMPLETE";

	/** Request codes for the action mode dialogs */
	private static final int REQUEST_CODE_DUE_DATE   = 0;
	/**
	 * Each dialog gets one of these as its target request code, and process switches on it to pick
	 * the column to update.
	 */
	private static final int REQUEST_CODE_ASSIGN_TO  = 1;
	private static final int REQUEST_CODE_COMPLETE   = 2;
	private static final int REQUEST_CODE_RATING     = 3;
	private static final int REQUEST_CODE_MOVE_TO_PROJECT     = 4;

	/** Activity we run on */
	private FragmentActivity fragmentActivity;

	/** Cached resources for things like some sync messages and countOfIssuesSelected string */
	private Resources resources;
	/**
	 * Compared against the current section in setupMessageOnSyncCompletion to choose the
	 * empty-list message for the user's own issues.
	 */
	private String myIssuesString;

	/** Database for issue list query */
	private DatabaseHelper dbHelper;

	/** Current action mode we need for updating for selected issues */
	private ActionMode actionMode;

	/** Adapter that populates the view */
	private IssuesListAdapter issuesListAdapter;

	/** IDs of issues assigned to the current logged in user */
	private HashSet<Integer> listOfIssuesAssignedToMe;

	/** The list view we display in this fragment */
	private ListView listView;

	/** View to display while list is syncing */
	private TextView emptyView;

	/** Progress bar to display while list is syncing */
	private ProgressBar progressBar;
	
	/** View state for restoring list position */
	Parcelable listViewState;

	/** Currently displayed project */
	private int projectId;

	/** Receiver for sync completion broadcasts */
	private BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only this action is registered in onResume; passing a null cursor skips the
			// empty-cursor branch of the message logic.
			if(intent.getAction().equals(ISSUE_LIST_SYNC_COMPLETE)) {
				setupMessageOnSyncCompletion(null);
			}
		}
	};

	/** Starts the action mode when the adapter requests it */
	private final IssuesListAdapter.OnUpdateActionModeListener onUpdateActionModeListener = new IssuesListAdapter.OnUpdateActionModeListener() {
		@Override
		public void onStartActionMode() {
			// startActionMode does nothing when a mode is already active, so the adapter may
			// request it repeatedly.
			startActionMode();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enables this fragment's options menu callbacks.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Selection state is reset here because the view is rebuilt; onActivityCreated later
		// restores it from the saved bundle.
		dbHelper = DatabaseHelper.getDBHelper(MainApp.getAppContext());
		actionMode = null;
		listOfIssuesAssignedToMe = new HashSet<>();

		final View view = inflater.inflate(R.layout.issues_list, container, false);
		listView = view.findViewById(R.id.issues_list);

		emptyView = view.findViewById(R.id.emptyView);
		// Stays "loading" until setupMessageOnSyncCompletion replaces it once no sync is running.
		emptyView.setText(R.string.loading);

		listView.setEmptyView(emptyView);

		progressBar = view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(true);
		
		// Created here but attached to the list only in onActivityCreated, after the click
		// listeners are set.
		issuesListAdapter = new IssuesListAdapter(inflater.getContext(), listView);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cached because the broadcast receiver, hasFilters and restartLoader use the activity
		// outside these lifecycle calls.
		fragmentActivity = getActivity();
		resources = getResources();
		myIssuesString = getString(R.string.my_issues);


		// set up for multi-selection
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setLongClickable(true); //added to ensure that long clicking still brings up options
		listView.setClickable(true);
		listView.setItemsCanFocus(false);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view,
										   final int position, final long id) {
				// A row whose checkbox is not visible cannot be selected, so the long press is
				// consumed and does nothing.
				final CheckBox checkBox = view.findViewById(R.id.textViewIssueSelector);

				if (checkBox.getVisibility() != View.VISIBLE) {
					return true;
				}

				// The checkbox is set to the state the coming click will give the row, since
				// ListView toggles the checked state before onItemClick runs.
				checkBox.setChecked(!listView.isItemChecked(position));

				// Sends the long press through onItemClick, so the same sync, selection and
				// action-mode rules apply.
				listView.performItemClick(view, position, id);

				return true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

				// Taps are ignored while a sync runs, both for opening details and for selection.
				// The ListView has already toggled the row, so that is undone and the checkbox
				// follows it.
				if(ServiceHelper.isSyncServiceRunning()) {
					// The sync-in-progress toast tells the user why the tap had no effect.
					listView.setItemChecked(position, !listView.isItemChecked(position));
					((CheckBox) view.findViewById(R.id.textViewIssueSelector)).setChecked(listView.isItemChecked(position));
					Util.showLongDurationToast(fragmentActivity, R.string.sync_in_progress);
					return;
				}

				// The adapter stores the row's issue id, project id and canManage flag in this
				// tag.
				final IssuesListAdapter.IssuesViewHolder holder = (IssuesListAdapter.IssuesViewHolder) view.getTag();
				if (actionMode == null) {
					//Make sure we don't try to set the position of the long click item
					listView.setItemChecked(position, false);
					// The row was unchecked first, so opening details leaves no stray selection
					// behind.
					IssuesListFragment.startActivity(fragmentActivity, holder.issueId, holder.projectId);
				}
				else {
					final CheckBox checkBox = view.findViewById(R.id.textViewIssueSelector);
					// An unselectable row is unchecked again so it never counts towards
					// getCheckedItemCount.
					if (checkBox.getVisibility() == View.INVISIBLE) {
						listView.setItemChecked(position, false);
						return;
					}

					// Selected issues the user cannot manage are tracked in step with their check
					// state. Selecting manageable A and unmanageable B leaves {B} here, and
					// onPrepareActionMode then shows only Complete. Deselecting B empties the set
					// and all actions return.
					if(!holder.canManage) {
						if(listOfIssuesAssignedToMe.contains(holder.issueId)) {
							listOfIssuesAssignedToMe.remove(holder.issueId);
						}
						else {
							listOfIssuesAssignedToMe.add(holder.issueId);
						}
					}

					checkBox.setChecked(listView.isItemChecked(position));

					final int selectCount = listView.getCheckedItemCount();
					// Deselecting the last row ends the mode; onDestroyActionMode then clears
					// every piece of selection state.
					if (selectCount == 0) {
						finishActionMode();
					}
					else {
						// invalidate makes onPrepareActionMode re-check which actions are visible
						// for the new selection.
						actionMode.invalidate();
						actionMode.setTitle(resources.getQuantityString(R.plurals.countOfIssuesSelected,
								selectCount, selectCount));
					}
				}

			}

		});

		listView.setAdapter(issuesListAdapter);

		issuesListAdapter.setOnActionModeRefreshListener(onUpdateActionModeListener);
		// The list shows this direct query at once, before any loader result arrives.
		issuesListAdapter.changeCursor(dbHelper.getIssuesForProject(null));
		issuesListAdapter.notifyDataSetChanged();
		
		// Null makes onLoadFinished scroll to the top unless a saved scroll state is restored
		// below.
		listViewState = null;
		if(savedInstanceState != null) {
			listViewState = savedInstanceState.getParcelable(TAG);
			// A projectId of -1 shows project names in rows and removes the Assigned To action.
			projectId = savedInstanceState.getInt("PROJECT_ID", -1);
			
			final ArrayList<Integer> checkedItems = savedInstanceState.getIntegerArrayList("CHECKED_POSITIONS");
			final SparseBooleanArray checkedIssues = issuesListAdapter.getCheckedIssues();
			// onSaveInstanceState always writes this list and the map and set below, so a saved
			// bundle from this fragment has all three keys.
			for(int idx : checkedItems) {
				// Saved positions are marked checked in the adapter so the rows draw as selected.
				checkedIssues.put(idx, true);
			}
			
			final HashMap<Integer, Integer> checkedIssueIds = (HashMap<Integer, Integer>) savedInstanceState.getSerializable("CHECKED_ISSUE_IDS");
			final SparseIntArray issueIds = issuesListAdapter.getIssueIds();
			for(Integer idx : checkedIssueIds.keySet()) {
				// Restores the position-to-issue-id map that process uses to turn selected
				// positions into issue ids.
				issueIds.put(idx, checkedIssueIds.get(idx));
			}
			listOfIssuesAssignedToMe.addAll((HashSet<Integer>) savedInstanceState.getSerializable("UNMANAGED_ISSUE_IDS"));
			
			if(issuesListAdapter.isAnyItemChecked())
			{
				// Starts action mode again for a restored selection; the title count comes from
				// the saved position list.
				onUpdateActionModeListener.onStartActionMode();
				actionMode.invalidate();
				actionMode.setTitle(resources.getQuantityString(R.plurals.countOfIssuesSelected, checkedItems.size(), checkedItems.size()));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		final IntentFilter filter = new IntentFilter();
		filter.addAction(ISSUE_LIST_SYNC_COMPLETE);
		// Registered only while resumed; onPause unregisters it.
		LocalBroadcastManager.getInstance(fragmentActivity).registerReceiver(localBroadcastReceiver, filter);

		Intent intent = new Intent(ISSUE_LIST_SYNC_COMPLETE);
		// Sending the broadcast to itself refreshes the empty-list message right away, covering a
		// sync that ended while the fragment was paused.
		LocalBroadcastManager.getInstance(fragmentActivity).sendBroadcast(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(localBroadcastReceiver);
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);

		final Parcelable scrollPosition = listView.onSaveInstanceState();
		// Stored under TAG and read back into listViewState in onActivityCreated.
		bundle.putParcelable(TAG, scrollPosition);
		
		final SparseBooleanArray checkedIssuesBoolean = issuesListAdapter.getCheckedIssues();
		final SparseIntArray checkedIssuesIds = issuesListAdapter.getIssueIds();
		
		final ArrayList<Integer> checkedIssues = new ArrayList<>();
		int size = checkedIssuesBoolean.size();
		for (int idx = 0; idx < size  ; idx++) {
			final int pos = checkedIssuesBoolean.keyAt(idx);
			final boolean value = checkedIssuesBoolean.get(pos);
			// Only positions whose value is true are saved, so unchecked entries left in the array
			// are dropped.
			if(value)
				checkedIssues.add(pos);
		}
		bundle.putIntegerArrayList("CHECKED_POSITIONS", checkedIssues);

		size = checkedIssuesIds.size();
		final HashMap<Integer, Integer> map = new HashMap<>();
		for (int idx = 0; idx < size  ; idx++) {
			final int pos = checkedIssuesIds.keyAt(idx);
			final int value = checkedIssuesIds.get(pos, 0);
			// An id of 0 is treated as absent, both by the default here and by the filter.
			if(value != 0)
				map.put(pos, value);
		}
		bundle.putSerializable("CHECKED_ISSUE_IDS", map);
		// The unmanaged-issue set is serialized whole so onPrepareActionMode gives the same result
		// after restore.
		bundle.putSerializable("UNMANAGED_ISSUE_IDS", listOfIssuesAssignedToMe);
		bundle.putInt("PROJECT_ID", projectId);
	}

	/**
	 * The context must be a FragmentActivity because of the cast below. The detail activity reads
	 * the issue and project numbers from these extras.
	 */
	public static void startActivity(final Context context, final int issueId, final int projId) {

		// start issue details activity
		final Bundle extras = new Bundle();
		extras.putInt("issue_number", issueId);
		extras.putInt("project_number", projId);

		final Intent i = new Intent(context, ViewPagerFragmentActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtras(extras);
		((FragmentActivity) context).startActivityForResult(i, 2);
	}

	public void restartLoader(final int projectId) {
		// The activity may not be cached yet if this runs before onActivityCreated; with no
		// activity, nothing is reloaded.
		if (fragmentActivity == null) {
			fragmentActivity = getActivity();
		}
		if (fragmentActivity != null) {
			// If the user is loading a new project, reset the list's scroll position.
			// But if the user just reloaded the current project, maintain the scroll position.
			if (projectId != this.projectId) {
				listViewState = null;
			}
			else {
				listViewState = listView.onSaveInstanceState();
			}
			// Must be set before the loader is created because onCreateLoader reads this field.
			this.projectId = projectId;
			fragmentActivity.getSupportLoaderManager().destroyLoader(IssueDetailsLoader.ISSUE_LOADER);
			// The loader id must match the cases in onCreateLoader, onLoadFinished and
			// onLoaderReset. Destroying first drops the old loader so the restart builds a new one
			// for the current projectId.
			fragmentActivity.getSupportLoaderManager().restartLoader(IssueDetailsLoader.ISSUE_LOADER, null, this).forceLoad();
		}
	}
	
	/**
	 * Start the action mode if it is not already started
	 */
	private void startActionMode() {
		if (actionMode == null) {
			// The null check keeps a second action mode from being stacked on the first.
			actionMode = ((AppCompatActivity)fragmentActivity).startSupportActionMode(new CustomActionModeCallback());
		}
	}

	private void finishActionMode() {
		if (actionMode != null) {
			// finish leads to onDestroyActionMode, which clears choices and sets actionMode back
			// to null.
			actionMode.finish();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Each load shows the loading text and progress bar until setupMessageOnSyncCompletion
		// hides them.
		emptyView.setText(R.string.loading);
		progressBar.setVisibility(View.VISIBLE);
		switch (id) {
			case IssueDetailsLoader.ISSUE_LOADER:
				return new IssueDetailsLoader(fragmentActivity, id, DatabaseHelper.NONE_OR_ALL_LABEL.IGNORE.ordinal(), projectId, false);
			default:
				return null;
		}
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
		switch (loader.getId()) {
			case IssueDetailsLoader.ISSUE_LOADER:
				// Project names are hidden only when one project without sub-projects is shown.
				// For -1, or a project with sub-projects, rows carry their project name.
				if ((projectId != -1) && !dbHelper.hasSubProjects(projectId)) {
					issuesListAdapter.showProjectName(false);
				}
				else {
					issuesListAdapter.showProjectName(true);
				}

				issuesListAdapter.changeCursor(cursor);
				issuesListAdapter.notifyDataSetChanged();

				// Restores the scroll state kept by restartLoader or the saved bundle, otherwise
				// starts at the top.
				if(listViewState != null) {
					listView.onRestoreInstanceState(listViewState);
				}
				else {
					listView.setSelection(0);
				}
				// The real cursor is passed so an empty result can pick the right empty-list
				// message.
				setupMessageOnSyncCompletion(cursor);
				break;
		}
	}

	/**
	 * Whether filters are applied or not.
	 * @return true if at least one filter is being applied, else false.
	 */
	private boolean hasFilters() {
		final String[] filters = new String[] { IssueCategory.TAG, IssueEscalation.TAG, IssueStatus.TAG };
		boolean hasFilters = false;
		Set<String> filter;

		// The loop stops at the first filter found active. An empty status set counts as filtered
		// because it lacks "Open".
		for (int idx = 0; !hasFilters && idx < filters.length; ++idx) {
			filter = Preferences.getFilterPreference(fragmentActivity, filters[idx]);
			if (filters[idx].equals(IssueStatus.TAG)) {
				// Return true if issues only labeled "Open" are not toggled on
				hasFilters = !filter.contains("Open");
			}
			else {
				// Return true if "All" hasn't been toggled on for the category or escalation
				hasFilters = !filter.contains(DatabaseHelper.NONE_OR_ALL_LABEL.ALL.toString());
			}
		}

		return hasFilters;
	}

	private void setupMessageOnSyncCompletion(final Cursor cursor) {
		// While a sync runs, or when detached, the loading text and progress bar stay. Priority is
		// filters, then an empty cursor, then no projects. Otherwise the text is left unchanged.
		if(!ServiceHelper.isSyncServiceRunning() && isAdded()) {
			if (hasFilters()) {
				emptyView.setText(R.string.no_issues_for_filter);
			}
			else if((cursor != null) && (cursor.getCount() == 0)) {
				final String section = Preferences.getCurrentSection(fragmentActivity);
				final int messageResource = (section != null) && section.equals(myIssuesString) ?
							R.string.no_issues_for_you : R.string.no_issues;
				emptyView.setText(messageResource);
			}
			else if (!dbHelper.dbHasProjects()) {
				emptyView.setText(R.string.no_projects_assigned);
			}
			// The progress bar is hidden whichever message was chosen.
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		switch (loader.getId()) {
			case IssueDetailsLoader.ISSUE_LOADER:
				// Drops the adapter's cursor when the loader's data goes away.
				issuesListAdapter.swapCursor(null);
				break;
		}
	}

	/** Handle dialog dismissal from DialogFragment */
	@Override
	public void process(final int requestCode, final Bundle bundle) {
		final SparseBooleanArray checkedIssues = issuesListAdapter.getCheckedIssues();
		final SparseIntArray issueIds = issuesListAdapter.getIssueIds();
		// Checked positions become issue ids through the adapter's map. The HashSet merges two
		// positions that map to the same id.
		int size = checkedIssues.size();
		final HashSet<Integer> issues = new HashSet<>();
		for (int idx = 0; idx < size ; idx++) {
			int issueIdxKey = checkedIssues.keyAt(idx);
			final boolean value = checkedIssues.get(issueIdxKey);
			if(value)
				issues.add(issueIds.get(issueIdxKey));
		}
		final Bundle values = new Bundle();
		// Each request code fills one column. The bundle is read in every case except COMPLETE,
		// which onActionItemClicked calls with a null bundle.
		switch (requestCode) {
			case REQUEST_CODE_ASSIGN_TO:
				values.putInt("assignee_id", bundle.getInt("pk_id"));
				break;
			case REQUEST_CODE_COMPLETE:
				values.putString("status_id", "");
				break;
			case REQUEST_CODE_RATING:
				values.putInt("rating_id", bundle.getInt("pk_id"));
				break;
			case REQUEST_CODE_DUE_DATE:
				// The date picker returns its date under TAG; a null date stores an empty due
				// string.
				final Date date = (Date) bundle.getSerializable(TAG);
				final CharSequence dueDate = date != null ? Util.getDBFormatDateString(date) : "";
				values.putString("due", dueDate.toString());
				break;
			case REQUEST_CODE_MOVE_TO_PROJECT:
				values.putInt("project_id", bundle.getInt("pk_id"));
				break;
		}
		// After the update the database is copied and selection ends. The reload then uses the
		// same projectId, so the scroll position is kept.
		dbHelper.updateIssues(issues, values);
		Util.copyDB();
		finishActionMode();
		restartLoader(projectId);
	}

	private class CustomActionModeCallback extends AbstractActionModeCallback {

		public CustomActionModeCallback() {
			// Inflates the issues_action_mode menu.
			super(R.menu.issues_action_mode);
		}

		@Override
		public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
			super.onCreateActionMode(mode, menu);
			// Assigned To needs a single project, so it is removed for -1; toggleItems checks it
			// for null for this reason.
			if (projectId == -1) {
				menu.removeItem(R.id.assignedTo);
			}
			return true;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
			final Bundle bundle;
			switch (item.getItemId()) {
				case R.id.dueDate:
					final DialogFragment dueDateFragment = DatePickerFragment.newInstance(IssuesListFragment.TAG,
							R.string.select_issue_due_date, true);
					dueDateFragment.setTargetFragment(IssuesListFragment.this, REQUEST_CODE_DUE_DATE);
					dueDateFragment.show(getFragmentManager(), DatePickerFragment.TAG);
					return true;
				case R.id.assignedTo:
					bundle = new Bundle();
					bundle.putInt("project_id", projectId);
					bundle.putInt("title_id", R.string.assigned_to);
					bundle.putString("adapter", "resource");
					final ActionModeDialogFragment assignedToDialogFragment = new ActionModeDialogFragment();
					assignedToDialogFragment.setArguments(bundle);
					assignedToDialogFragment.setTargetFragment(IssuesListFragment.this, REQUEST_CODE_ASSIGN_TO);
					assignedToDialogFragment.show(getFragmentManager(), ActionModeDialogFragment.TAG);
					return true;
				case R.id.complete:
					process(REQUEST_CODE_COMPLETE, null);
					return true;
				case R.id.rating:
					bundle = new Bundle();
					bundle.putInt("project_id", projectId);
					bundle.putInt("title_id", R.string.rating);
					bundle.putString("adapter", "rating");
					final ActionModeDialogFragment ratingDialogFragment = new ActionModeDialogFragment();
					ratingDialogFragment.setArguments(bundle);
					ratingDialogFragment.setTargetFragment(IssuesListFragment.this, REQUEST_CODE_RATING);
					ratingDialogFragment.show(getFragmentManager(), ActionModeDialogFragment.TAG);
					return true;
				case R.id.move:
					bundle = new Bundle();
					bundle.putInt("project_id", projectId);
					bundle.putInt("title_id", R.string.move_to);
					bundle.putString("adapter", "project");
					final ActionModeDialogFragment moveToDialogFragment = new ActionModeDialogFragment();
					moveToDialogFragment.setArguments(bundle);
					moveToDialogFragment.setTargetFragment(IssuesListFragment.this, REQUEST_CODE_MOVE_TO_PROJECT);
					moveToDialogFragment.show(getFragmentManager(), ActionModeDialogFragment.TAG);
					return true;
				default:
					// An unhandled item only shows a toast and returns false, leaving the mode
					// open.
					Toast.makeText(fragmentActivity, item.getTitle() + " clicked", Toast.LENGTH_SHORT).show();
					return false;
			}
		}

		@Override
		public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
			// An empty set means every selected issue can be managed, so all actions are shown;
			// otherwise all but Complete are hidden.
			final boolean onlyMyIssues = listOfIssuesAssignedToMe.isEmpty();

			toggleItems(menu, onlyMyIssues);

			return true;
		}

		private void toggleItems(final Menu menu, final boolean toggle) {
			final MenuItem assignedTo = menu.findItem(R.id.assignedTo);
			if (assignedTo != null) {
				assignedTo.setVisible(toggle);
			}

			final MenuItem rating = menu.findItem(R.id.rating);
			// Rating, due date, move and complete are expected to exist in issues_action_mode, so
			// no null checks are made.
			rating.setVisible(toggle);

			final MenuItem dueDate = menu.findItem(R.id.dueDate);
			dueDate.setVisible(toggle);

			final MenuItem move = menu.findItem(R.id.move);
			move.setVisible(toggle);

			final MenuItem complete = menu.findItem(R.id.complete);
			// Complete stays visible whatever is selected.
			complete.setVisible(true);
		}

		@Override
		public void onDestroyActionMode(final ActionMode mode) {
			// Clears both the ListView's and the adapter's checked state, then redraws rows
			// without checkmarks.
			listView.clearChoices();
			issuesListAdapter.getCheckedIssues().clear();
			issuesListAdapter.notifyDataSetChanged();
			listOfIssuesAssignedToMe.clear();
			// Clearing the reference lets startActionMode begin a new mode and makes the next tap
			// open issue details.
			actionMode = null;
		}

	}
}
