/*
 * Shows a date picker opened at today's date and passes the chosen date, or null when the date is
 * cleared, to the target fragment. newInstance stores the result key, the title resource and
 * whether a clear button is shown as arguments, and onCreate reads them back. The shared button
 * listener sets isDateSet and isDateCleared before forwarding to the dialog's own positive
 * handler, which calls onDateSet. onDateSet sends the result to the target BaseFragment's process
 * under tagName, with the target request code.
 */
package onsite.common.ui.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.syvivia.onsite.R;

import java.util.Calendar;
import java.util.Date;

import onsite.common.ui.fragment.BaseFragment;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	private static final String HAS_CLEAR_DUE_DATE = "HAS_CLEAR_DUE_DATE";
	public static final String TAG = DatePickerFragment.class.getSimpleName();
	private static final String TITLE_ID = "TITLE_ID";
	private static final String TAG_NAME = "TAG_NAME";
	/**
	 * Holds the moment the dialog was built; onDateSet overwrites only year, month and day, so
	 * that time of day stays in the returned Date.
	 */
	private Calendar c;
	private String tagName;
	private int titleId;
	private DatePickerDialog datePickerDialog;
	private boolean isDateCleared;
	private boolean isDateSet;
	private boolean hasClearDueDateField;
	public DatePickerFragment() {
	}
	
	public static DatePickerFragment newInstance(String tagName, int messageResourceId, boolean hasClearDueDateField) {
		DatePickerFragment datePickerFragment = new DatePickerFragment();
		Bundle bundle = new Bundle();
		bundle.putString(TAG_NAME, tagName);
		bundle.putInt(TITLE_ID, messageResourceId);
		bundle.putBoolean(HAS_CLEAR_DUE_DATE, hasClearDueDateField);
		datePickerFragment.setArguments(bundle);
		return datePickerFragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		tagName = args.getString(TAG_NAME);
		titleId = args.getInt(TITLE_ID);
		hasClearDueDateField = args.getBoolean(HAS_CLEAR_DUE_DATE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		datePickerDialog = new CustomDatePickerDialog(getActivity(), this, titleId, year, month, day);
		datePickerDialog.setTitle(titleId);
		// Both flags are reset each time the dialog is built, so a recreated dialog starts with no
		// pending choice.
		isDateCleared = false;
		isDateSet = false;
		// Every button uses onClickListener in place of DatePickerDialog's own handling, so the
		// flags are set before any result is produced.
		datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), onClickListener);
		datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.set), onClickListener);
		if (hasClearDueDateField) {
			datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL,getString(R.string.clear_due_date), onClickListener);
		}
		return datePickerDialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Returns without reporting unless Set or Clear ran in onClickListener; Cancel leaves
		// isDateSet false.
		if (!isDateSet) {
			return;
		}
		Date date = null; 
		if (!isDateCleared) {
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DAY_OF_MONTH, day);
			date = c.getTime();
		}
		Bundle bundle = new Bundle();
		// When the date was cleared, null is stored under tagName.
		bundle.putSerializable(tagName, date);
		callBackWithResult(bundle);
	}

	private void callBackWithResult(Bundle bundle) {
		BaseFragment fragment = (BaseFragment) getTargetFragment();
		fragment.process(getTargetRequestCode(), bundle);
	}
	
	private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE: 
					isDateSet = true;
					// Forwarding BUTTON_POSITIVE to DatePickerDialog.onClick makes it call
					// onDateSet with the picker's current year, month and day.
					datePickerDialog.onClick(dialog, which);
	                datePickerDialog.dismiss();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					isDateSet = false;
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					// Clear is also forwarded as BUTTON_POSITIVE so that onDateSet runs;
					// isDateCleared then makes it send null.
					isDateSet = isDateCleared = true;
					datePickerDialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					datePickerDialog.dismiss();
					break;
				default:
					break;
			}
		}
	};
	
	public class CustomDatePickerDialog extends DatePickerDialog {
		private int titleId;
		public CustomDatePickerDialog(Context context,
				OnDateSetListener callBack, int titleId, int year, int monthOfYear,
				int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
			this.titleId = titleId;
		}
		
		/**
		 * Sets the fixed title again on every date change.
		 */
		public void onDateChanged(DatePicker view, int year, int month, int day) {
			setTitle(titleId);
	    }
	}
}
