/*
 * Lists the comments of the issue whose id the hosting ViewPagerFragmentActivity supplies, and
 * reloads them on request. onActivityCreated fills the adapter straight from the database, so the
 * list is filled again after a rotation; later refreshes go through the comments loader, whose
 * cursor replaces the adapter's. While resumed, a local broadcast receiver listening on TAG either
 * reloads when the changed issue matches this one or opens a file path it is given.
 */
package onsite.issues.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvivia.onsite.MainApp;
import com.syvivia.onsite.R;

import java.io.File;

import onsite.common.orm.DatabaseHelper;
import onsite.common.ui.fragment.BaseFragment;
import onsite.common.util.Util;
import onsite.issues.adapter.CommentsListAdapter;
import onsite.issues.loader.IssueDetailsLoader;
import onsite.issues.ui.ViewPagerFragmentActivity;

public class CommentsListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = "CommentsListFragment"; 
	
	/**
	 * The same id starts the loader and filters its callbacks.
	 */
	static final int COMMENTS_LOADER_ID = 9;

	private DatabaseHelper dbHelper;
	private FragmentActivity fragmentActivity;
	private ListView listView;
	private CommentsListAdapter commentsListAdapter;
	private int issueNumber;
	private int projectNumber;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		setRetainInstance(true);
		// The helper comes from the application context, not from the host activity.
		dbHelper = DatabaseHelper.getDBHelper(MainApp.getAppContext()); 
		
		View baseView = inflater.inflate(R.layout.comments_list, container, false);
		listView = (ListView) baseView.findViewById(R.id.comments_list);
		TextView textView = (TextView) baseView.findViewById(R.id.emptyView);
		textView.setText(R.string.no_comments);
		// The empty view with the no-comments text shows whenever the adapter has no rows.
		listView.setEmptyView(textView);
		
		return baseView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		fragmentActivity = getActivity();
		// The host must be a ViewPagerFragmentActivity, otherwise this cast throws.
		issueNumber = ((ViewPagerFragmentActivity) fragmentActivity).getIssueId();
		projectNumber = ((ViewPagerFragmentActivity) fragmentActivity).getProjectId();
		commentsListAdapter = new CommentsListAdapter(fragmentActivity);
		listView.setAdapter(commentsListAdapter);
		commentsListAdapter.setIssueId(issueNumber);
		commentsListAdapter.setProjectId(projectNumber);
		// Set the cursor again so that on screen rotation the comment list data is not lost 
		commentsListAdapter.changeCursor(dbHelper.getCommentsCursor("issue_id", issueNumber));
		commentsListAdapter.notifyDataSetChanged();
	}
	
	public void refreshList() {
		// restartLoader replaces any earlier loader so the query runs again; forceLoad starts it
		// at once.
		fragmentActivity.getSupportLoaderManager().restartLoader(COMMENTS_LOADER_ID, null, this).forceLoad();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed; onPause removes the same receiver.
		LocalBroadcastManager.getInstance(fragmentActivity).registerReceiver(localBroadcastReceiver, 
				new IntentFilter(TAG));
	}
	
	private BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Handle local notification about the issue that was changed
			if (bundle.containsKey("issue_id") && bundle.getInt("issue_id") == issueNumber) {
				// The comments are read again, so the stored change shows.
				refreshList();
			} else if (bundle.containsKey("launch_file")) {
				// Open the requested file
				String fileName = bundle.getString("launch_file");
				Util.openFile(context, new File(fileName));
			}
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(localBroadcastReceiver);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == COMMENTS_LOADER_ID) {
			return new IssueDetailsLoader(fragmentActivity, id, 
					DatabaseHelper.NONE_OR_ALL_LABEL.IGNORE.ordinal(), issueNumber, false);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == COMMENTS_LOADER_ID) {
			// The loaded cursor replaces the one set in onActivityCreated.
			commentsListAdapter.changeCursor(data);
			commentsListAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == COMMENTS_LOADER_ID) {
			// The adapter lets go of the cursor when the loader resets, so it does not keep using
			// that cursor.
			commentsListAdapter.swapCursor(null);
		}
	}
}
