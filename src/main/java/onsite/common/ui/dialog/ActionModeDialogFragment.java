/*
 * Shows a single-choice list of resources, issue ratings, projects or document statuses, chosen by
 * the ADAPTER argument, and reports the picked row's id to the target fragment. onCreateDialog
 * reads the arguments and builds an adapter with the matching display columns. onActivityCreated
 * fills that adapter with a direct database query. onStart then restarts a loader on the activity
 * for the resource, rating and status cases, and each result replaces the cursor in
 * onLoadFinished; the project list is queried only once. A tap on a row puts that row's id under
 * KEY_ID and calls process on the target BaseFragment with the target request code.
 */
package onsite.common.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.syvivia.onsite.R;

import onsite.common.adapter.CustomSimpleCursorAdapter;
import onsite.common.orm.DatabaseHelper;
import onsite.common.ui.fragment.BaseFragment;
import onsite.issues.loader.IssueDetailsLoader;

public class ActionModeDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = ActionModeDialogFragment.class.getSimpleName();
	public static final String PROJECT_ID = "project_id";
	public static final String TITLE_ID = "title_id";
	public static final String KEY_ID = "pk_id";
	public static final String ADAPTER = "adapter";
	public static final String RESOURCE = "resource";
	public static final String PROJECT = "project";
	public static final String RATING = "rating";
	public static final String STATUS = "status";
	
	private SimpleCursorAdapter simpleCursorAdapter;

	private int projectId;

	private int titleId;

	private DatabaseHelper dbHelper;

	private FragmentActivity fragmentActivity;

	/**
	 * Handles both list taps and the Cancel button. For a list tap, which is the row position, so
	 * the cursor is moved to that row before its id column is read.
	 */
	private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Bundle bundle = new Bundle();
			if (which != DialogInterface.BUTTON_NEGATIVE) {
				// The id column name comes from the adapter, and onCreateDialog builds every
				// adapter with "_id".
				String idColumnName = ((CustomSimpleCursorAdapter) simpleCursorAdapter).getIdColumnName();
				Cursor cursor = simpleCursorAdapter.getCursor();
				cursor.moveToPosition(which);
				
				bundle.putInt(KEY_ID, cursor.getInt(cursor.getColumnIndex(idColumnName)));
				// The target must have been set to a BaseFragment. process gets the request code
				// so that one target can tell several dialogs apart.
				BaseFragment fragment = (BaseFragment) getTargetFragment();
				fragment.process(getTargetRequestCode(), bundle);
				dismiss();
			} else {
				dismiss();
			}
		}
	};

	/**
	 * Must be one of RESOURCE, RATING, PROJECT or STATUS, because each lifecycle method below
	 * branches on it; any other value creates no adapter.
	 */
	private String adapter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		projectId = bundle.getInt(PROJECT_ID);
		titleId = bundle.getInt(TITLE_ID);
		adapter = bundle.getString(ADAPTER);
		fragmentActivity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Only the displayed columns differ between the four cases; the adapter class, the row
		// layout and the id column are the same.
		if (adapter.equals(RESOURCE)) {
			simpleCursorAdapter = new ActionModeEntityListAdapter(CustomSimpleCursorAdapter.RESOURCE_FROM_COLUMN, "_id");
		} else if (adapter.equals(RATING)) {
			simpleCursorAdapter = new ActionModeEntityListAdapter(CustomSimpleCursorAdapter.ISSUE_RATING_FROM_COLUMN, "_id");
		} else if (adapter.equals(PROJECT)) {
			simpleCursorAdapter = new ActionModeEntityListAdapter(CustomSimpleCursorAdapter.PROJECT_FROM_COLUMN, "_id");
		} else if (adapter.equals(STATUS)) {
			simpleCursorAdapter = new ActionModeEntityListAdapter(CustomSimpleCursorAdapter.ISSUE_STATUS_FROM_COLUMN, "_id");
		}
		// A checked index of -1 leaves no row pre-selected.
		builder.setSingleChoiceItems(simpleCursorAdapter, -1, onClickListener);
		builder.setTitle(titleId);
		builder.setNegativeButton(R.string.cancel, onClickListener);
		return builder.create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onCreateDialog has already run by now, so the adapter exists and gets its first cursor
		// synchronously; the loaders started in onStart may replace it later.
		dbHelper = DatabaseHelper.getDBHelper(fragmentActivity);
		if (adapter.equals(RESOURCE)) {
			// Resources use the NONE label option while projects and statuses use IGNORE, and
			// onCreateLoader passes the same choices as ordinals.
			simpleCursorAdapter.changeCursor(dbHelper.getAllResourcesForProject(projectId, DatabaseHelper.NONE_OR_ALL_LABEL.NONE));
		} else if (adapter.equals(RATING)) {
			simpleCursorAdapter.changeCursor(dbHelper.getAllIssueRating());
		} else if (adapter.equals(PROJECT)) {
			simpleCursorAdapter.changeCursor(dbHelper.getAllProjects(DatabaseHelper.NONE_OR_ALL_LABEL.IGNORE));
		} else if (adapter.equals(STATUS)) {
			simpleCursorAdapter.changeCursor(dbHelper.getAllDocumentStatus(DatabaseHelper.NONE_OR_ALL_LABEL.IGNORE, DatabaseHelper.DOCUMENT_STATUS_FOR_ACTION_MODE_DIALOG, DatabaseHelper.DOCUMENT_STATUS_IGNORE_SIGN_OFF_FIELD));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the cursor the list still holds.
		simpleCursorAdapter.changeCursor(null);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (adapter.equals(RESOURCE)) {
			// The loader ids must match the cases in onCreateLoader. restartLoader drops
			// any earlier loader with that id, so the list reloads on every start. These ids live
			// in the activity's loader manager.
			fragmentActivity.getSupportLoaderManager().restartLoader(IssueDetailsLoader.RESOURCE_LOADER, null, this);
		} else if (adapter.equals(RATING)) {
			fragmentActivity.getSupportLoaderManager().restartLoader(IssueDetailsLoader.RATING_LOADER, null, this);
		} else if (adapter.equals(STATUS)) {
			fragmentActivity.getSupportLoaderManager().restartLoader(IssueDetailsLoader.STATUS_LOADER, null, this);
		}
	}
	/**
	 * Row adapter that uses the dialog's list item layout. It reads fragmentActivity, so it can
	 * only be built after onCreateDialog has set that field.
	 */
	private class ActionModeEntityListAdapter extends CustomSimpleCursorAdapter {
		public ActionModeEntityListAdapter(String[] fromColumn, String idCol) {
			super(ActionModeDialogFragment.this.fragmentActivity, R.layout.action_mode_dialog_list_item, fromColumn, idCol);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// IssueDetailsLoader takes the label option as an int, so the enum values are passed by
		// ordinal.
		int none = DatabaseHelper.NONE_OR_ALL_LABEL.NONE.ordinal();
		int ignore = DatabaseHelper.NONE_OR_ALL_LABEL.IGNORE.ordinal();
		switch (id) {
		case IssueDetailsLoader.RESOURCE_LOADER:
			return new IssueDetailsLoader(fragmentActivity, id, none, projectId, false);
		case IssueDetailsLoader.RATING_LOADER:
			// Only the resource loader gets projectId; the rating and status loaders are given 0
			// in its place.
			return new IssueDetailsLoader(fragmentActivity, id, ignore, 0, false);
		case IssueDetailsLoader.STATUS_LOADER:
			return new IssueDetailsLoader(fragmentActivity, id, ignore, 0, false);
		default:
			// No loader is returned for any other id; onStart never requests one for the project
			// case.
			return null;
		}
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor closes the cursor it replaces, including the one set in onActivityCreated.
		simpleCursorAdapter.changeCursor(cursor);
 		simpleCursorAdapter.notifyDataSetChanged();	
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// swapCursor leaves the old cursor open, because the loader owns that cursor and closes it
		// itself.
		simpleCursorAdapter.swapCursor(null);
	}
}
