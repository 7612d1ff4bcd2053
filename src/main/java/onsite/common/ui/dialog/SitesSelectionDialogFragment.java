/*
 * Lists stored logins from LoginUsersDbHelper as single-choice rows showing name and server, and
 * passes the picked row's _id to the target fragment. onCreateDialog builds the adapter, loads the
 * cursor synchronously and creates the dialog. The click listener moves that same cursor to the
 * tapped position and calls process on the target BaseFragment with the target request code, and
 * onDestroy releases the cursor.
 */
package onsite.common.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syvivia.onsite.R;

import onsite.common.adapter.CustomSimpleCursorAdapter;
import onsite.common.orm.LoginUsersDbHelper;
import onsite.common.ui.fragment.BaseFragment;

public class SitesSelectionDialogFragment extends DialogFragment {
	public static final String TAG = SitesSelectionDialogFragment.class.getSimpleName();
	
	private SitesListAdapter sitesListAdapter;
	
	private class SitesListAdapter extends CustomSimpleCursorAdapter {
		private String idColumnName = "_id"; 
		
		public SitesListAdapter(Context context) {
			// bindView below fills both text views itself, reading the name and server columns by
			// name.
			super(context, R.layout.login_site_item, new String[] { "server", "_id" }, "_id");
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView nameTextView = (TextView)view.findViewById(android.R.id.text1);
			TextView serverTextView = (TextView)view.findViewById(android.R.id.text2);
			// The row id is stored as a tag on both the row view and its name view.
			int id = cursor.getInt(cursor.getColumnIndex(idColumnName));
			view.setTag(Integer.valueOf(id));
			nameTextView.setTag(Integer.valueOf(id));
			nameTextView.setText(cursor.getString(cursor.getColumnIndex("name")));
			serverTextView.setText(cursor.getString(cursor.getColumnIndex("server")));
		}
	}

	public static SitesSelectionDialogFragment newInstance() {
		return new SitesSelectionDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		sitesListAdapter = new SitesListAdapter(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A checked index of -1 leaves no login pre-selected.
		builder.setSingleChoiceItems(sitesListAdapter, -1, onClickListener);
		builder.setTitle(R.string.select_existing_login);
		builder.setNegativeButton(R.string.cancel, onClickListener);
		LoginUsersDbHelper usersHelper = LoginUsersDbHelper.getDBHelper(getActivity());
		Cursor sitesList = usersHelper.getAvailableLogins();
		sitesListAdapter.changeCursor(sitesList);
		return builder.create();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the logins cursor.
		sitesListAdapter.changeCursor(null);
	}

	private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Bundle bundle = new Bundle();
			// Any value other than BUTTON_NEGATIVE is a row position, so the cursor is moved there
			// before its _id is read.
			if (which != DialogInterface.BUTTON_NEGATIVE) {
				Cursor cursor = sitesListAdapter.getCursor();
				cursor.moveToPosition(which);
				
				bundle.putInt("_id", cursor.getInt(cursor.getColumnIndex("_id")));
				BaseFragment fragment = (BaseFragment) getTargetFragment();
				fragment.process(getTargetRequestCode(), bundle);
				dismiss();
			} else {
				dismiss();
			}
		}
	};

}
