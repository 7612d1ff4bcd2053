/*
 * Lists the actions of one issue and supports bulk changes through a multi-select action mode.
 * Outside action mode, a click opens EditActivity for that action. Inside it, clicks toggle rows,
 * and completed rows or rows with hidden selectors are refused. The adapter asks to start action
 * mode through its listener. The menu opens a date picker or assignee dialog, or marks actions
 * complete directly, and each result comes back to process. process collects the checked action
 * ids, writes the update, may push the issue's due date later, copies the database, ends action
 * mode and reloads the list. A non-null actionMode marks selection mode; onDestroyActionMode
 * clears it together with the adapter's checked set.
 */
package onsite.issues.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.syvivia.onsite.R;

import java.util.Date;
import java.util.HashSet;

import onsite.common.model.Issue;
import onsite.common.orm.DatabaseHelper;
import onsite.common.ui.AbstractActionModeCallback;
import onsite.common.ui.dialog.ActionModeDialogFragment;
import onsite.common.ui.dialog.DatePickerFragment;
import onsite.common.ui.fragment.BaseFragment;
import onsite.common.util.Util;
import onsite.issues.adapter.ActionsListAdapter;
import onsite.issues.loader.IssueDetailsLoader;
import onsite.issues.ui.EditActivity;
import onsite.issues.ui.ViewPagerFragmentActivity;

public class ActionsListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	public static final String TAG = "ActionsListFragment";
	
	private DatabaseHelper dbHelper;
	private FragmentActivity fragmentActivity;
	private StickyListHeadersListView listView;
	private Resources resources;
	
	private int issueNumber;
	private int projectNumber;
	
	/**
	 * Request codes given to the dialogs as targets and matched in process. REQUEST_CODE_COMPLETE
	 * is passed directly from the menu, with no dialog.
	 */
	private static final int REQUEST_CODE_DUE_DATE = 0;
	private static final int REQUEST_CODE_ASSIGN_TO = 1;
	private static final int REQUEST_CODE_COMPLETE = 2;
	
	/**
	 * Bundle key the date picker uses to return the chosen due date.
	 */
	public static final String KEY_DUE_DATE = "due_date";
	
	private ActionsListAdapter actionsListAdapter;
	/**
	 * Non-null only while the selection action mode is shown; click handling branches on it.
	 */
	private ActionMode actionMode;
	
	private Issue issue;
	/*
	 * Constructor for the Class
	 */
	public ActionsListFragment() {
	}
	/*
	 * onCreate() method for the creation of this fragment
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	/*
	 * onCreate method for creating the View
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resets any mode left over from an earlier view, so clicks start out opening the editor.
		actionMode = null;
		View rootView =  inflater.inflate(R.layout.actions_list, container, false);
		TextView emptyView = (TextView)rootView.findViewById(R.id.emptyView);
        emptyView.setText(R.string.no_actions);
        listView = (StickyListHeadersListView)rootView.findViewById(R.id.actions_list);
        listView.setEmptyView(emptyView);
        // Multiple choice makes the list track checked positions, which getCheckedItemCount reads
        // below.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setLongClickable(true);
        listView.setClickable(true);
        // Keeps focus off the row's children, so clicks on a row holding a checkbox still reach
        // the item listeners.
        listView.setItemsCanFocus(false);
		return rootView;
	}
	/*
	 * onActivityCreated() method initializes the View and the values inside it.
	 * This method populates the ListViews and has the onItemClickListener and onItemLongClickListener
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fragmentActivity = getActivity();
		dbHelper = DatabaseHelper.getDBHelper(fragmentActivity);
		resources = getResources();
		// The host must be a ViewPagerFragmentActivity; otherwise this cast throws
		// ClassCastException.
		issueNumber = ((ViewPagerFragmentActivity)getActivity()).getIssueId();
		projectNumber = ((ViewPagerFragmentActivity)getActivity()).getProjectId();
		issue = dbHelper.getIssue(issueNumber);
		// The issue's manage right is handed to the adapter.
		actionsListAdapter = new ActionsListAdapter(fragmentActivity, listView, issue.getCanManage());
		actionsListAdapter.setOnActionModeRefreshListener(onUpdateActionModeListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ActionsListAdapter.ActionsViewHolder actionsViewHolder = (ActionsListAdapter.ActionsViewHolder)view.getTag();
				if (actionMode == null) {
					// In multiple choice mode every click toggles the check, so the toggle is
					// undone before the editor opens.
					listView.setItemChecked(position, false);
					startActivity(actionsViewHolder.actionId);
				} else {
					CheckBox actionSelector = ((CheckBox)view.findViewById(R.id.checkBoxActionSelector));
					// Completed actions and rows with an invisible selector cannot be selected, so
					// the list's toggle is reverted.
					if (actionsViewHolder.complete || actionSelector.getVisibility() == View.INVISIBLE) {
						listView.setItemChecked(position, false);
						return;
					}
					// Mirrors the list's check state onto the row checkbox. With 3 rows checked,
					// the title becomes the plural string formatted with 3. With none left, action
					// mode ends.
					boolean checked = listView.isItemChecked(position);
					actionSelector.setChecked(checked);
					int checkedItemCount = listView.getCheckedItemCount();
					if (checkedItemCount == 0) {
						finishActionMode();
					} else {
						actionMode.setTitle(resources.getQuantityString(R.plurals.countOfActionsSelected, checkedItemCount, checkedItemCount));
					}
				}
			}
			
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox actionSelector = ((CheckBox)view.findViewById(R.id.checkBoxActionSelector));
				int visibility = actionSelector.getVisibility();
				// Returning true consumes the long press, so no click follows; rows with a
				// non-visible selector are ignored.
				if (visibility != View.VISIBLE) {
					return true;
				}
				// Sets the checkbox to the state the row is about to get, then runs the same
				// onItemClick path, where the list applies its toggle.
				actionSelector.setChecked(!listView.isItemChecked(position));
				listView.performItemClick(view, position, id);
				return true;
			}
			
		});
		
		listView.setAdapter(actionsListAdapter);
		
		// The first cursor is read directly. Later refreshes go through the action loader.
		actionsListAdapter.changeCursor(dbHelper.getActionsCursor("issue_id", issueNumber));
		actionsListAdapter.notifyDataSetChanged();
	}
	/*
	 * Restarts the action loader (issue actions)
	 * 
	 */
	public void refreshList() {
		LoaderManager loaderManager = fragmentActivity.getSupportLoaderManager();
		// restartLoader drops the old loader so the query runs again. The id is shared with the
		// activity's other loaders.
		Loader<Cursor> loader = loaderManager.restartLoader(IssueDetailsLoader.ACTION_LOADER, null, this);
		loader.forceLoad();
	}
	/*
	 *  Launches the EditActivity (for editing) on clicking an item in the List of Actions.
	 */
	private void startActivity(int actionNumber) {
		Bundle bundle = new Bundle();
		// EditActivity reads these keys to open the ACTION entity in EDIT mode for this project,
		// issue and action.
		bundle.putInt("perform_action", EditActivity.ENTITY_ACTIONS.EDIT.ordinal());
		bundle.putInt("uniphi_entity", EditActivity.UNIPHI_ENTITIES.ACTION.ordinal());
		bundle.putInt("project_number", projectNumber);
		bundle.putInt("issue_number", issueNumber);
		bundle.putInt("action_number", actionNumber);
		Intent intent = new Intent(fragmentActivity, EditActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bundle);
		// Started from the activity with request code 1, so the result goes to the activity rather
		// than to this fragment.
		fragmentActivity.startActivityForResult(intent, 1);
	}
	/*
	 * Called when the ActionMode on the Actions List needs to be implemented.
	 */
	private void startActionMode() {
		if (actionMode == null) {
			actionMode = ((AppCompatActivity )fragmentActivity).startSupportActionMode(new CustomActionModeCallback());
		}
	}
	
	private void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	
	/**
	 * Applies the selected due date, assignee or completion to the checked actions.
	 */
	@Override
	public void process(int requestCode, Bundle data) {
		// The sparse array can keep entries set to false, so only true values are taken. For
		// example, checks {0:true, 2:false, 5:true} with ids {0:11, 2:12, 5:15} give {11, 15}. The
		// HashSet drops duplicate ids.
		SparseBooleanArray checkedActions = actionsListAdapter.getCheckedActions();
		SparseIntArray actionIds = actionsListAdapter.getActionIds();
		int checkedPosition ;
		int size = checkedActions.size();
		HashSet<Integer> actions = new HashSet<Integer>();
		for (int i=0; i<size; i++) {
			checkedPosition = checkedActions.keyAt(i);
			if (checkedActions.get(checkedPosition)) {
				actions.add(actionIds.get(checkedPosition));
			}
		}
		Bundle bundle  = new Bundle();
		switch (requestCode) {
		case REQUEST_CODE_DUE_DATE : 
							Date date = (Date)data.getSerializable(KEY_DUE_DATE);
							// A null date, which clears the due date, is sent as an empty "due"
							// string.
							CharSequence dueDate = "";
		                    if (date != null) {
		                        dueDate = Util.getDBFormatDateString(date);
		                    }
		                    bundle.putString("due", dueDate.toString());
		                    if (date != null) {
																Date prev = issue.getDueDate();
																// The issue's due date is only moved later, never
																// earlier. With the issue due on the 10th, picking
																// the 12th updates the issue; picking the 8th leaves
																// it as it is.
																if (prev == null || date.after(prev)) {
																	// If the due date
																	// selected is after the due
																	// date of the issue , then
																	// update it
																	issue.setDueDate(date);
																	issue.setOpCode(DatabaseHelper.OP_CODE_UPDATE);
																	dbHelper.saveIssue(issue);
																}
		                    }
		                    // refresh the activity which is holding the tab bar. 
		                    (((ViewPagerFragmentActivity)fragmentActivity)).refreshList();
		                    fragmentActivity.setResult(Activity.RESULT_OK);
                            break;
		case REQUEST_CODE_ASSIGN_TO : 
							// The assignee dialog returns the chosen resource under "pk_id".
							bundle.putInt("assignee_id", data.getInt("pk_id"));
							break;
		// Called with null data from the menu; this case does not read data.
		case REQUEST_CODE_COMPLETE : bundle.putInt("complete", 1);
							break;						
		}
		// The same bundle applies to every checked id. It carries exactly one of "due",
		// "assignee_id" or "complete".
		dbHelper.updateActions(actions, bundle);
		Util.copyDB();
		// Ending the mode clears the selection before the list reloads.
		finishActionMode();
		refreshList();
	}

	/*
	 * Used to create the loader at runtime through initLoader and restartLoader()
	 */

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		// Only id 8 gets a loader, for issueNumber with the IGNORE ordinal; any other id gets
		// null.
		if (8 == id) {
			return new IssueDetailsLoader(fragmentActivity, id, DatabaseHelper.NONE_OR_ALL_LABEL.IGNORE.ordinal(), issueNumber, false);
		}
		return null;
	}
	/*
	 * The call back for a Loader when it is done with its Job
	 * Change the Cursor as per the new cursor.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Loads for other ids that reach this callback are ignored.
		if (loader.getId() == IssueDetailsLoader.ACTION_LOADER) {
			actionsListAdapter.changeCursor(cursor);
			actionsListAdapter.notifyDataSetChanged();
		}
	}
	
	/*
	 * During a loader reset, the adapter's cursor is cleared. 
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == IssueDetailsLoader.ACTION_LOADER) {			
			actionsListAdapter.swapCursor(null);
			actionsListAdapter.notifyDataSetChanged();
		}
	}
	
	/* 
	 * Starts the action mode when the adapter asks for it.
	 */
	
	private final ActionsListAdapter.OnUpdateActionModeListener onUpdateActionModeListener = new ActionsListAdapter.OnUpdateActionModeListener() {

		@Override
		public void onStartActionMode() {
			startActionMode();
		}
	};
	/* 
	 * Action mode callback that performs the operations like update due date, assign to
	 * and complete on the checked Issue Actions.
	 */
	
	private class CustomActionModeCallback extends AbstractActionModeCallback {
		public final String TAG = CustomActionModeCallback.class.getSimpleName();
		public CustomActionModeCallback() { 
			super(R.menu.actions_action_mode);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int id = item.getItemId();
			switch (id) {
			case R.id.dueDate:
				DialogFragment dialogFragment = DatePickerFragment.newInstance(KEY_DUE_DATE, R.string.select_action_due_date, true);
				dialogFragment.setTargetFragment(ActionsListFragment.this, REQUEST_CODE_DUE_DATE);
				dialogFragment.show(getFragmentManager(), DatePickerFragment.TAG);	
				return true;
			case R.id.assignedTo:
				Bundle bundle = new Bundle();
				bundle.putInt("project_id", projectNumber);
				bundle.putInt("title_id", R.string.assigned_to);
				bundle.putString("adapter", "resource");
				ActionModeDialogFragment fragment = new ActionModeDialogFragment();
				fragment.setArguments(bundle);
				fragment.setTargetFragment(ActionsListFragment.this, REQUEST_CODE_ASSIGN_TO);
				fragment.show(getFragmentManager(), ActionModeDialogFragment.TAG);
				return true;
			case R.id.complete : process(REQUEST_CODE_COMPLETE, null);
				return true;
			}
			// Any menu item not handled above just shows a toast and reports the click as
			// unhandled.
			Toast.makeText(fragmentActivity, item.getTitle() + " clicked", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Users who cannot manage the issue see only the complete item. Returning true tells
			// the framework the menu was changed.
			boolean canManage = issue.getCanManage();
			if (!canManage) {
				menu.findItem(R.id.assignedTo).setVisible(false);
				menu.findItem(R.id.dueDate).setVisible(false);
				return true;
			}
			return false;
		}
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the list's checks and the adapter's checked set, then redraws the rows so
			// their checkboxes reset. Setting actionMode to null makes clicks open the editor
			// again.
			listView.clearChoices();
			actionsListAdapter.getCheckedActions().clear();
			actionsListAdapter.notifyDataSetChanged();
			actionMode = null;
		}
	}

}
