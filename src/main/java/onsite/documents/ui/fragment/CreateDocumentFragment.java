/*
 * Form fragment for a new document: it shows the inherited project's name, lists that project's
 * templates in a spinner and takes a document name. Choosing a template stores its row id and
 * copies its label into the name field. Each name edit starts a 250 ms timer whose thread checks
 * the name as a Windows file name and posts the error to the UI thread. validateRequiredFields
 * rejects an empty or invalid name and a template with a step whose input type is not in
 * InputTypes; getModifiedEntity then builds a new Document marked for insertion.
 */
package onsite.documents.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.syvivia.onsite.R;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import onsite.common.adapter.CustomSimpleCursorAdapter;
import onsite.common.model.Document;
import onsite.common.model.InputTypes;
import onsite.common.model.TemplateStep;
import onsite.common.model.helper.IdGeneratorHelper;
import onsite.common.orm.DatabaseHelper;
import onsite.common.util.Preferences;
import onsite.common.util.Util;
import onsite.issues.ui.fragment.GenericEditFragment;

/**
 * Allows user to create a document
 */
public class CreateDocumentFragment extends GenericEditFragment {
	public static final String TAG = "CreateDocumentFragment";
	private TextView textViewProjectName;
	private EditText editTextDocumentName;
	private Spinner spinnerTemplateName;
	private SimpleCursorAdapter templateListAdapter;
	private DatabaseHelper dbHelper;
	/**
	 * Row id of the chosen template; it stays 0 until a template is selected and is cast to int
	 * where used.
	 */
	private long templateId;
	private FragmentActivity fragmentActivity;
	private String fileNameContainsInvalidCharacters;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.create_document, container, false);
		textViewProjectName = (TextView) view.findViewById(R.id.textViewProjectName);
		spinnerTemplateName = (Spinner) view.findViewById(R.id.spinnerTemplateName);
		editTextDocumentName = (EditText) view.findViewById(R.id.editTextDocumentName);
		// Add padding dynamically
		int paddingLeft = editTextDocumentName.getPaddingLeft();
		textViewProjectName.setPadding(paddingLeft + textViewProjectName.getPaddingLeft(),
				textViewProjectName.getPaddingTop(), textViewProjectName.getPaddingRight(),
				textViewProjectName.getPaddingBottom());
		editTextDocumentName.addTextChangedListener(onDocumentNameChangedListener);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fragmentActivity = getActivity();
		dbHelper = DatabaseHelper.getDBHelper(fragmentActivity);
		fileNameContainsInvalidCharacters = getString(R.string.file_name_contains_invalid_characters);
		textViewProjectName.setText(project.getName());
		templateListAdapter = new TemplateListAdapter(fragmentActivity, R.layout.templates_list_item,
				CustomSimpleCursorAdapter.TEMPLATE_FROM_COLUMN, "_id");
		spinnerTemplateName.setAdapter(templateListAdapter);
		spinnerTemplateName.setOnItemSelectedListener(onItemSelectedListener);
		// changeCursor closes any cursor the adapter held before and hands this one to the
		// adapter.
		Cursor templatesForProject = dbHelper.getTemplatesForProject(projectId);
		templateListAdapter.changeCursor(templatesForProject);
		templateListAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean validateRequiredFields() {
		// The name is checked in trimmed form, so all-space input counts as empty.
		String trim = editTextDocumentName.getText().toString().trim();
		if (trim.isEmpty()) {
			editTextDocumentName.setError(requiredFieldErrorMessage);
			return false;
		}
		if (Util.isInvalidWindowsFileName(trim)) {
			editTextDocumentName.setError(fileNameContainsInvalidCharacters);
			return false;
		}
		// Validate if any of the element have non-compatible steps
		List<TemplateStep> templateSteps = dbHelper.getTemplateSteps((int) templateId);
		// Builds the set of input type strings this app supports; the first step whose type is
		// missing from it stops creation with a long toast naming that step and its type.
		InputTypes values[] = InputTypes.values();
		HashSet<String> hashSet = new HashSet<String>();
		for (InputTypes inputTypes : values) {
			hashSet.add(inputTypes.getInputType());
		}
		for (TemplateStep step : templateSteps) {
			if (!hashSet.contains(step.getInputType())) {
				// Alert user that this is a non-compatible template and cannot
				// be executed in Android
				String message = String.format(fragmentActivity.getString(R.string.non_compatible_template_step),
						step.getName(), step.getInputType());
				Util.showLongDurationToast(fragmentActivity, message);
				return false;
			}
		}
		return true;
	}

	@Override
	public Object getModifiedEntity() {
		Document document = new Document();
		document.setId(IdGeneratorHelper.getNextId(fragmentActivity));
		// The name is stored as typed, not trimmed.
		document.setName(editTextDocumentName.getText().toString());
		document.setTemplateId((int) templateId);
		document.setProjectId(projectId);
		document.setCreatorId(Preferences.getCurrentStaffId(fragmentActivity));
		// The status is looked up by its name in the database.
		int statusId = dbHelper.getDocumentStatus("Private").getId();
		document.setStatusId(statusId);
		document.setChainId(IdGeneratorHelper.getNextId(fragmentActivity));
		document.setIsDeleted(false);
		// A new document starts at version 1 and is marked for insertion.
		document.setVersion(1);
		document.setModifiedDate(new Date());
		document.setOpCode(DatabaseHelper.OP_CODE_INSERT);
		document.setIsOnSite(true);
		return document;
	}

	@Override
	public void discardContent() {
	}

	private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
			// Selecting a template replaces whatever name was typed with the template's label.
			templateId = id;
			String templateName = ((TextView) selectedItemView).getText().toString();
			editTextDocumentName.setText(templateName);
			// Set the cursor at end
			editTextDocumentName.setSelection(templateName.length());
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	private TextWatcher onDocumentNameChangedListener = new TextWatcher() {
		private Timer timer = new Timer();

		@Override
		public void afterTextChanged(final Editable editable) {
			// Same debounce as the step title: each keystroke cancels the previous timer, so only
			// the text after the last 250 ms pause is checked.
			timer.cancel();
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Need to be run on 'main' UI thread
					final String error = Util.isInvalidWindowsFileName(editable.toString().trim())
							? fileNameContainsInvalidCharacters : null;
					// The check runs on the timer thread, but setError must run on the UI thread;
					// a null error clears a previous message.
					fragmentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							editTextDocumentName.setError(error);
						}
					});
				}
			}, AbstractDocumentStepFragment.WAIT_PERIOD_FOR_EDITTEXT_WATCH);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// left blank
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// left blank
		}
	};

	/**
	 * Adds nothing to CustomSimpleCursorAdapter and only passes its arguments through.
	 */
	private class TemplateListAdapter extends CustomSimpleCursorAdapter {
		public TemplateListAdapter(Context context, int layout, String[] from, String keyColumnName) {
			super(context, layout, from, keyColumnName);
		}
	}
}
