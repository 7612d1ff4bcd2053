/*
 * Shows a form for creating a new action under an issue or editing an existing one. The form holds
 * the action text, a due date, an assignee spinner and a complete checkbox. onCreateView binds the
 * views. onActivityCreated then loads the action named by the "action_number" argument, fills the
 * fields, works out what the current user may change and starts the resource loader.
 * onLoadFinished fills the spinner and selects the assignee. A date picked in the dialog comes
 * back through process. The host calls validateRequiredFields before getModifiedEntity, which
 * builds the Action and marks it for insert or update.
 */
package onsite.issues.ui.fragment;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.syvivia.onsite.MainApp;
import com.syvivia.onsite.R;

import java.util.Date;

import onsite.common.model.Action;
import onsite.common.model.Resource;
import onsite.common.model.helper.IdGeneratorHelper;
import onsite.common.orm.DatabaseHelper;
import onsite.common.ui.dialog.DatePickerFragment;
import onsite.common.util.Preferences;
import onsite.common.util.Util;
import onsite.issues.adapter.IssueDetailsSpinnerAdapter;
import onsite.issues.loader.IssueDetailsLoader;
import onsite.issues.parcel.UserContext;

public class ActionEditFragment extends GenericEditFragment implements LoaderManager.LoaderCallbacks<Cursor>{
	
	/**
	 * Null while a new action is being created; getModifiedEntity creates and stores one the first
	 * time it is called.
	 */
	private Action action;
    /**
     * Read from the "action_number" argument and left at 0 when there are no arguments; any value
     * of 0 or below counts as a new action in BusinessRules.
     */
    private int actionId;
    private BusinessRules rules;
    private UserContext user;
    private SimpleCursorAdapter resourceAdapter;
    
    /* Layout View */
    private EditText editTextAction;
    private EditText editTextActionDueDate;
    private Spinner spinnerActionAssignee;
    private CheckBox checkBoxActionComplete;
    private ImageButton imageButtonDueDateCalendar;
    private TextView textViewDueDate;
    private TextView textViewProjectName;
    private TextView textViewIssueName;
	private TextView textViewActionComplete;
	
	/**
	 * Passed as the target request code to the date picker and matched again in process.
	 */
	private final static int REQUEST_CODE_DATE_SET = 0;
	/**
	 * Also used as the bundle key under which the date picker returns the chosen date.
	 */
	public static final String TAG = "ActionEditFragment";
	/**
	 * Format string with one placeholder, which validateRequiredFields fills with the date
	 * pattern.
	 */
	private String requiredDateFormatError;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this fragment instance, and with it the loaded action and rules, across
        // configuration changes.
        setRetainInstance(true);
        rules = new BusinessRules();
        View rootView = inflater.inflate(R.layout.create_or_edit_action_item, container, false);
        this.editTextActionDueDate = (EditText)rootView.findViewById(R.id.editTextActionDueDate);
        this.editTextAction = (EditText)rootView.findViewById(R.id.editTextAction);
        this.spinnerActionAssignee = (Spinner)rootView.findViewById(R.id.spinnerActionAssignee);
        this.checkBoxActionComplete = (CheckBox)rootView.findViewById(R.id.checkboxActionComplete);
        this.imageButtonDueDateCalendar = (ImageButton)rootView.findViewById(R.id.imageButtonDueDateCalendar);
        this.textViewDueDate = (TextView)rootView.findViewById(R.id.textViewDueDate);
        this.textViewProjectName= (TextView)rootView.findViewById(R.id.textViewProjectName);
        this.textViewIssueName = (TextView)rootView.findViewById(R.id.textViewIssueName);
        this.textViewActionComplete = (TextView)rootView.findViewById(R.id.textViewActionComplete);
        
		// Shifts the project and issue labels right by the action field's left padding, so their
		// text starts where the text inside the edit box starts.
		int padding = editTextAction.getPaddingLeft();
		textViewProjectName.setPadding(textViewProjectName.getPaddingLeft() + padding, textViewProjectName.getPaddingTop(),
				textViewProjectName.getPaddingRight(), textViewProjectName.getPaddingBottom());
		textViewIssueName.setPadding(textViewIssueName.getPaddingLeft() + padding, textViewIssueName.getPaddingTop(),
				textViewIssueName.getPaddingRight(), textViewIssueName.getPaddingBottom());
        return rootView;
    }
	
	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) { //Update the views and the values inside them.
        super.onActivityCreated(savedInstanceState);
        user = Preferences.getCurrentUserDetails(fragmentActivity);//Get the user details
		Bundle arguments = getArguments(); //Get the arguments passed from the previous Activity or Fragment.
        if (arguments != null) { //If the arguments are not null fetch the information from them.
        	actionId = arguments.getInt("action_number");
        }
        // initBusinessRules below reads this action and the user, so both must be loaded first.
        action = dbHelper.getAction(actionId);//Obtain the Action from the database
        rules.initBusinessRules();
 		requiredDateFormatError = getResources().getString(R.string.wrong_date_format);
        
		this.imageButtonDueDateCalendar.setOnClickListener(onClickListener);
		
		// The DatabaseHelper decides whether the project id is prefixed to the name, giving for
		// example "12 - Site A".
		if (dbHelper.appendIdToProjectName()) {
			this.textViewProjectName.setText(this.project.getProjId() + " - " + this.project.getName());
		} else {
			this.textViewProjectName.setText(this.project.getName());
		}
		this.textViewIssueName.setText(this.issue.getName());
        if ( action != null) {
        	Date dueDate = action.getDueDate();
        	if (dueDate != null) {
        		// Writes the stored date in the MainApp.userInputSDF pattern, which is the text
        		// that validateRequiredFields parses back.
        		CharSequence formatedDate = DateFormat.format(MainApp.userInputSDF.toPattern(), dueDate);
        		this.editTextActionDueDate.setText(formatedDate);
        	}
        	this.checkBoxActionComplete.setChecked(action.isComplete());
        	this.editTextAction.setText(action.getName());
        }
        else {
        	// A new action cannot start out complete, so the checkbox is hidden. getModifiedEntity
        	// skips a hidden checkbox, which leaves complete at false.
        	this.checkBoxActionComplete.setVisibility(View.GONE);
        	this.textViewActionComplete.setVisibility(View.GONE);
        }
        
        resourceAdapter = new IssueDetailsSpinnerAdapter(fragmentActivity, IssueDetailsSpinnerAdapter.RESOURCE_FROM_COLUMN, "_id");
		this.spinnerActionAssignee.setAdapter(resourceAdapter);
		this.resourceAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		
		// Runs only after the adapter is attached, because the read-only rules also strip the
		// spinner's background and clickability.
		rules.applyBusinessRules();
		
		// the resource loader fetches the resources for the assignee spinner
		LoaderManager loaderManager = fragmentActivity.getSupportLoaderManager();
		// Loader ids belong to the activity's LoaderManager, so this id must not clash with loaders of
		// other fragments in the same activity. initLoader reuses an existing loader, so forceLoad
		// is needed to query again.
		Loader<Cursor> loader = loaderManager.initLoader(IssueDetailsLoader.RESOURCE_LOADER, null, this);
		loader.forceLoad();
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The chosen date comes back to process under the key TAG, with REQUEST_CODE_DATE_SET
			// as the request code.
			DialogFragment dialogFragment = DatePickerFragment.newInstance(TAG, R.string.select_action_due_date, false);
			dialogFragment.setTargetFragment(ActionEditFragment.this, REQUEST_CODE_DATE_SET);
			dialogFragment.show(getFragmentManager(), DatePickerFragment.TAG);	
		}
	};
	
	@SuppressWarnings("deprecation")
	@Override
	public void process(int requestCode, Bundle data) {
		switch (requestCode) {
		case REQUEST_CODE_DATE_SET:
			// A null date gives empty text, which clears the field; an empty due date is allowed.
			Date selectedDate = (Date) data.getSerializable(TAG);
			CharSequence dueDateText = "";
	        if (selectedDate != null) {
	        	dueDateText = Util.getUserInputFormatDateString(selectedDate);
	        }
			editTextActionDueDate.setText(dueDateText);
			break;
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) { //The LoaderManager calls this method when a loader needs to be created.   
		Loader<Cursor> loader;
		switch (id) { //Check the loader id to be fetched.
		case IssueDetailsLoader.RESOURCE_LOADER:
			// Queries the resources of projectId and passes the NONE ordinal as the label option.
			loader = new IssueDetailsLoader(fragmentActivity, id, DatabaseHelper.NONE_OR_ALL_LABEL.NONE.ordinal(), projectId, false);
			break;
		default:
			loader = null;
			break;
		}
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case IssueDetailsLoader.RESOURCE_LOADER:
			// changeCursor replaces the adapter's cursor and closes the previous one.
			resourceAdapter.changeCursor(cursor);
			resourceAdapter.notifyDataSetChanged();
			// Falls back to the first row when no matching row is found.
			int assignedPosition = 0;
			
			if (action != null) { // edit action
				Resource assignee = action.getAssignee();
				// Scans for the row whose "_id" equals the assignee's id. For example, assignee id
				// 17 found on row 3 selects position 3. With no assignee, the loop never runs.
				for (int i=0; assignee != null && i<cursor.getCount(); i++) { 
					cursor.moveToPosition(i);
					int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
					if (assignee.getId() == rowId) {
						assignedPosition = i;
						break;
					}
				}
			} else {
				// A fresh cursor sits before its first row, at -1, so a new action normally
				// selects position 0.
				int pos = cursor.getPosition();
				if (pos >= 0) {
					assignedPosition = pos;
				}
			}
			spinnerActionAssignee.setSelection(assignedPosition);
			break;
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		resourceAdapter.changeCursor(null);
	}
	
	@Override
	public void discardContent() {	
	}
	
	/**
	 * Validates the action text and the due date entered by the user.
	 * 
	 * @return true - if required fields are filled with valid options, false - otherwise
	 */
	@Override
	public boolean validateRequiredFields() { 	
		
        // Text made only of whitespace counts as blank and fails validation.
        boolean blankAction = this.editTextAction.getText().toString().trim().isEmpty();
        boolean validAction = !blankAction;

        String actionDueDate = this.editTextActionDueDate.getText().toString();
        boolean blankActionDueDate = actionDueDate.trim().isEmpty();
        
        // An empty due date is valid. A non-empty one is valid only if Util.getUserInputFormatDate
        // can parse it to a non-null Date.
        boolean validActionDueDate = true;
        if (!blankActionDueDate) {
        	Date formattedDueDate = Util.getUserInputFormatDate(actionDueDate);
        	if (formattedDueDate == null) {
        		validActionDueDate = false;
        	}
        }
      
        // Both errors are set in one pass, so the user sees every invalid field at once. A null
        // error clears any earlier message.
        this.editTextAction.setError(validAction ? null : requiredFieldErrorMessage);
        
        this.editTextActionDueDate.setError(validActionDueDate ? null : String.format(requiredDateFormatError, "dd/MM/yyyy"));
        
        boolean valid = validAction && validActionDueDate;
        return valid;
    }

	@Override
	public Action getModifiedEntity() {
		// Expects validateRequiredFields to have returned true already, because the due date below
		// is parsed without a further check.
		if (action == null) {
            this.action = new Action();
            action.setId(IdGeneratorHelper.getNextId(fragmentActivity));
            action.setComplete(false);
            action.setIssueId(issue.getId());
            action.setOpCode(DatabaseHelper.OP_CODE_INSERT);
            action.setCreatorId(Preferences.getCurrentStaffId(fragmentActivity));
        } else {
        	action.setOpCode(DatabaseHelper.OP_CODE_UPDATE);
        }
        //On Successful validation Populate the Action Object and return it.
        action.setName(this.editTextAction.getText().toString());
        TextView resource = (TextView) spinnerActionAssignee.getSelectedView();
        // The selected row view must carry the resource id as its tag; Integer.parseInt throws if
        // that tag is not numeric.
        action.setAssignedId(Integer.parseInt(resource.getTag().toString()));
        // When the checkbox is hidden (new action), complete stays as set above.
        if (this.checkBoxActionComplete.getVisibility() == View.VISIBLE) {
        	action.setComplete(this.checkBoxActionComplete.isChecked());
        }
		String actionDueDate = this.editTextActionDueDate.getText().toString().trim();
        // A blank due date is stored as null rather than parsed.
        if (actionDueDate.isEmpty()) {
        	action.setDueDate(null);
        } else {
        	Date formattedDueDate = Util.getUserInputFormatDate(actionDueDate);
        	action.setDueDate(formattedDueDate);
        }
		return action;
	}

	@SuppressLint("NewApi")
	private void setBackground(View view, Drawable drawable) {
		// View.setBackground needs API level 16; a null drawable removes the background.
		view.setBackground(drawable);
	}
	
	@SuppressLint("NewApi")
	private class BusinessRules {

		private boolean actionCreator;
		
		private boolean actionAssignee;
		
		private boolean canManage;
		
		private boolean newAction;
		
		public void initBusinessRules() {
			// For a new action canManage is true and the method returns early, so the assignee and
			// creator flags stay false.
			newAction = actionId <= 0;
			if (newAction) {
				canManage = true;
			} else {
				canManage = issue.getCanManage();
			}
			if (newAction) {
				return;
			}
			Resource assignee = action.getAssignee();
			
			if (assignee != null) {
				// The current user is the assignee when the assignee's id matches the user's staff
				// id.
				actionAssignee = (assignee.getId() == user.getStaffID());
			} else {
				actionAssignee = false;
			}
			actionCreator = (action.getCreator().getId() == user.getStaffID());
		}
		
		public void applyBusinessRules() {
			// Only an existing action on an issue the user cannot manage is locked; new actions
			// stay fully editable.
			if (!canManage && !newAction) {
				// The original input type and background are saved before being cleared, so the
				// creator branch can restore them.
				int inputType = editTextAction.getInputType();
				Drawable background = editTextAction.getBackground();
				editTextAction.setInputType(InputType.TYPE_NULL);
				editTextAction.setSingleLine(false);
				setBackground(editTextAction, null);
				editTextActionDueDate.setInputType(InputType.TYPE_NULL);
				setBackground(editTextActionDueDate, null);
				editTextActionDueDate.setHint(null);
				imageButtonDueDateCalendar.setVisibility(View.GONE);
				checkBoxActionComplete.setEnabled(false);
				setBackground(spinnerActionAssignee, null);
				spinnerActionAssignee.setClickable(false);
				// The assignee may still mark the action complete.
				if (actionAssignee) {
					checkBoxActionComplete.setEnabled(true);
				}
				// The creator may still edit the action text, but not the due date or the
				// assignee.
				if (actionCreator) {
					editTextAction.setInputType(inputType);
					setBackground(editTextAction, background);
				}
			}
		}
	}
}
