/*
 * Shows a single-choice "sort by" dialog whose choices come from two resource arrays named in the
 * arguments, and marks the sort value already stored for the argument tag. When the user picks an
 * item, the matching internal value is stored through Preferences under that tag, and then the
 * host activity is notified. The host must implement OnSortSelectedListener, which onAttach checks
 * before the dialog is built.
 */
package onsite.common.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.syvivia.onsite.R;

import java.util.Arrays;
import java.util.List;

import onsite.common.util.Preferences;

public class SortByDialogFragment extends DialogFragment{

	public static final String TAG = "SortByDialogFragment";
	public static final String SORT_FIELD_TABLE_REFERENCE = "SORT_FIELD_TABLE_REFERENCE";
	public static final String SORT_FIELD_UI_REFERENCE = "SORT_FIELD_UI_REFERENCE";
	public static final String SORT_TAG = "SORT_TAG";
	
	private List<String> sortFields;
	private OnSortSelectedListener onSortSelectedListener;
	private FragmentActivity fragmentActivity;
	/**
	 * Resource id of the array of stored sort values; it must line up index by index with the
	 * array at sortFieldUIReference, because a click position is used to read this list.
	 */
	private int sortFieldInternalReference;
	private int sortFieldUIReference;
	private String tag;
	
	private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Item clicks report their list position, 0 and up, while the Cancel button reports
			// BUTTON_NEGATIVE, so one listener can serve both.
			if(which != Dialog.BUTTON_NEGATIVE){

				dismiss();
				// The value is saved before onSortSelected runs, so the listener already sees the
				// new value.
				Preferences.setSortPreference(fragmentActivity, tag, sortFields.get(which));

				onSortSelectedListener.onSortSelected();
			}else{
				
				dismiss();
			}
		}
	};
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		
		fragmentActivity = getActivity();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
		
		Bundle args = getArguments();
		sortFieldInternalReference = args.getInt(SORT_FIELD_TABLE_REFERENCE);
		sortFieldUIReference = args.getInt(SORT_FIELD_UI_REFERENCE);
		tag = args.getString(SORT_TAG);
		
		String[] sortFieldsArray = getResources().getStringArray(sortFieldInternalReference);
        sortFields = Arrays.asList(sortFieldsArray);
		
		String sortOrder = Preferences.getSortPreference(fragmentActivity, tag);
		
		// With no stored value, the first item is checked.
		int checkedItem = 0;
		if(sortOrder != null){
			
			// If the stored value is not in the list, indexOf gives -1, which leaves no item
			// checked.
			checkedItem =  sortFields.indexOf(sortOrder);
		}
		
		builder.setSingleChoiceItems(sortFieldUIReference, checkedItem, onClickListener);
		
		builder.setTitle(R.string.sort_by);
		
		builder.setNegativeButton(R.string.cancel, onClickListener);
		
		return builder.create();
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		try {
			
			onSortSelectedListener = (OnSortSelectedListener) activity;
			
		} catch (ClassCastException e) {
			
			throw new ClassCastException(activity.toString() + " must implement OnSortSelectedListener");
		}
	}
	
	public interface OnSortSelectedListener{
		
		public void onSortSelected();
	}
}
