/*
 * Edits one document step that holds a date, which is stored in the database format but shown and
 * typed in UI formats. onActivityCreated converts the stored text for display and then attaches
 * the text watcher. The calendar button opens a date picker whose result comes back through
 * process and is written into the field. Every change to the field, typed or picked, reaches the
 * watcher. After a delay the watcher parses the text, stores the database form in documentStep and
 * clears isDateSelectorSaved. save writes the step and the document only while that flag is false.
 */
package onsite.documents.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import com.syvivia.onsite.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import onsite.common.ui.dialog.DatePickerFragment;
import onsite.common.util.Util;

public class DateSelectorDocumentStepFragment extends AbstractDocumentStepFragment {

	public static final String TAG = DateSelectorDocumentStepFragment.class.getSimpleName();
	
	/**
	 * Request code given to the picker through setTargetFragment; process switches on it to
	 * recognise the date result.
	 */
	private static final int REQUEST_CODE_DATE_SET = 0;
	
	private static final int resourceLayout = R.layout.document_controltype_date_selector;

	private ImageButton imageButtonCalendar;

	private EditText editTextDate;

	private boolean isDateSelectorSaved;

	public static AbstractDocumentStepFragment newInstance(Integer documentId,
			int templateStepId) {

		AbstractDocumentStepFragment documentStepFragment = new DateSelectorDocumentStepFragment();

		Bundle args = new Bundle();

		args.putInt(DOCUMENT_ID, documentId);
		args.putInt(TEMPLATE_STEP_ID, templateStepId);

		args.putInt(VIEWSTUB_LAYOUT_ID, resourceLayout);

		documentStepFragment.setArguments(args);

		return documentStepFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Set before any listener exists, so a save before the first edit writes nothing.
		this.isDateSelectorSaved = true;

		imageButtonCalendar = (ImageButton) view
				.findViewById(R.id.imageButtonCalendar);

		editTextDate = (EditText) view
				.findViewById(R.id.editTextDate);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		imageButtonCalendar.setOnClickListener(onClickListener);

		String stepContent = documentStep.getStringContent();
		
		if (!TextUtils.isEmpty(stepContent)) {
			// Stored text is in the database format. It is parsed and reformatted for display
			// before the watcher is attached, so the setText below does not schedule a save.
			Date date = Util.getDBFormatDate(stepContent);
			stepContent = Util.getUIFormatDateString(date).toString();
		}
		
		editTextDate.setText(stepContent);		
		
		editTextDate.addTextChangedListener(onDateSelectedListener);

	}

	@Override
	protected void save() {
		if (!isDateSelectorSaved) {
			dbHelper.saveDocumentStep(documentStep);
			super.saveDocument();
			isDateSelectorSaved = true;
		}

	}

	@Override
	public void process(int targetCode, Bundle args) {
		switch (targetCode) {
		case REQUEST_CODE_DATE_SET:

			// The picker puts the chosen Date under this fragment's TAG. A null date sets empty
			// text, which the watcher then stores as an empty date.
			Date date = (Date) args
					.getSerializable(TAG);

			CharSequence datePattern = "";
			if (date != null) {
				// The picked date is written in the user-input format, the same format the watcher
				// parses back.
				datePattern = Util.getUserInputFormatDateString(date);
			}

			editTextDate.setText(datePattern);
			break;

		default:
			break;
		}
	}

	
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			DialogFragment datePickerFragment = DatePickerFragment
					.newInstance(TAG, R.string.select_date, false);

			datePickerFragment.setTargetFragment(
					DateSelectorDocumentStepFragment.this, REQUEST_CODE_DATE_SET);

			datePickerFragment.show(getFragmentManager(),
					DatePickerFragment.TAG);
		}

	};
	
	private TextWatcher onDateSelectedListener = new TextWatcher() {

		private Timer timer = new Timer();

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(final Editable s) {
			timer.cancel();
			timer = new Timer();

			final String text = s.toString();
			timer.schedule(pendingEdit = new TimerTask() {

				@Override
				public void run() {
					synchronized (DateSelectorDocumentStepFragment.this) {
						// get rid of spaces
						String stringContent = text.trim();

						// Blank text clears the stored date. Text for which getUserInputFormatDate
						// returns null leaves documentStep and the saved flag untouched, so a
						// half-typed date is not stored.
						if (!TextUtils.isEmpty(stringContent)) {
												
							Date userInputFormatDate = Util
									.getUserInputFormatDate(stringContent);
						
							if (userInputFormatDate != null) {
								String formatedStringContent = Util.getDBFormatDateString(userInputFormatDate).toString();
								documentStep.setStringContent(formatedStringContent);
								isDateSelectorSaved = false;
							}
						
						} else {
							documentStep.setStringContent("");
							isDateSelectorSaved = false;
						}
					}
				}
			}, WAIT_PERIOD_FOR_EDITTEXT_WATCH);
		}
	};
}
