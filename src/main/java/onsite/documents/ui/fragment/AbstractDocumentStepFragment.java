/*
 * Base fragment for one document step screen: it inflates a shared layout with a title, a
 * description, page break and orientation spinners and a hide-output checkbox, then inflates a
 * layout chosen by the subclass into a ViewStub. The arguments give the document id, the template
 * step id and that layout, and a template step id of 0 hides the step panels and skips all
 * loading. The database helper, document and project are static, so every instance shares them
 * until tearDown clears them; onActivityCreated and onResume fill them only when they are null.
 * loadDocumentStep reads the template step and document step, wires the widgets and restarts a
 * cursor loader, and onLoadFinished sets the widgets from the loaded row with their listeners
 * detached. Each widget change updates documentStep, saves it and then the document; title edits
 * wait on a timer and saveEdits applies any waiting edit when the fragment pauses.
 */
package onsite.documents.ui.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.syvivia.onsite.R;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import onsite.common.model.Document;
import onsite.common.model.DocumentStep;
import onsite.common.model.Project;
import onsite.common.model.TemplateStep;
import onsite.common.orm.DatabaseHelper;
import onsite.common.ui.fragment.BaseFragment;
import onsite.common.util.Util;
import onsite.documents.loader.DocumentDetailsLoader;

/**
 * All Document Step fragment inherits from this class. It provides the callbacks,
 * generic methods and abstract methods to be implemented by subclasses for custom
 * implementation.
 */
public abstract class AbstractDocumentStepFragment extends BaseFragment
		implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Delay in milliseconds between the last keystroke and acting on it; Timer.schedule reads it
	 * as milliseconds, and CreateDocumentFragment reuses it for its name check.
	 */
	public static final int WAIT_PERIOD_FOR_EDITTEXT_WATCH = 250;

	public static final String TAG = "AbstractDocumentStepFragment";

	// Database helper object
	protected static DatabaseHelper dbHelper;
	// Editable Document object
	protected static Document document;
	// Reference to Project
	protected static Project project;
	// Used for spinner item layout
	protected int spinnerLayout = R.layout.simple_spinner_item;
	// Argument keys
	protected static String DOCUMENT_ID = "DOCUMENT_ID";
	/**
	 * Key for the template step id; a missing value reads as 0 through Bundle.getInt, which means
	 * there is no step to load.
	 */
	protected static String TEMPLATE_STEP_ID = "TEMPLATE_STEP_ID";
	/**
	 * Key for the layout resource that onCreateView inflates into viewStub.
	 */
	protected static String VIEWSTUB_LAYOUT_ID = "VIEWSTUB_LAYOUT_ID";
	// TemplateStep entity object of the DocumentStep
	protected TemplateStep templateStep;
	// DocumentStep object
	protected DocumentStep documentStep;
	// Unique Document identifier
	protected int documentId;
	// Unique TemplateStep identifier
	protected int templateStepId;
	// To show/hide panel of page breaks characteristics
	private RelativeLayout documentPageCharacteristic;
	// UI widgets
	protected Spinner spinnerPageBreak;
	protected Spinner spinnerPageOrientation;
	protected CheckBox checkBoxHideOutput;
	protected EditText editTextStepTitle;
	protected FragmentActivity fragmentActivity;
	protected LoaderManager loaderManager;
	protected ViewStub viewStub;
	// Caches
	protected List<String> arrayListPageBreakOptions;
	/**
	 * Each server list runs parallel to its display list: a spinner position indexes the server
	 * list to get the stored value, and indexOf on a stored value gives back the spinner position,
	 * so the paired resource arrays must keep the same length and order.
	 */
	protected List<String> arrayListServerPageBreakOptions;
	protected List<String> arrayListPageOrientationOptions;
	protected List<String> arrayListServerPageOrientationOptions;
	// Activity request codes
	public static final int NEW_ISSUE_REQUEST_CODE = 1;
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 2;
	// File picker startActivityForResult - pick attachment request id
	public static final int PICK_ATTACHMENT_ACTIVITY_REQUEST_CODE = 3;
	// Document step description UI components
	private ImageView documentStepImageview;
	private TextView textViewDocumentStepDescription;
	private RelativeLayout documentStepDescriptionPanel;
	// Edits still waiting for their quarter second. saveEdits applies them at once rather than
	// lose them; their tasks hold this fragment's lock while they change the step.
	protected TimerTask pendingEdit;
	private TimerTask pendingTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.document_step, container, false);
		textViewDocumentStepDescription = (TextView) view
				.findViewById(R.id.documentStepDescription);
		spinnerPageBreak = (Spinner) view.findViewById(R.id.spinnerPageBreak);
		spinnerPageOrientation = (Spinner) view
				.findViewById(R.id.spinnerPageOrientation);
		checkBoxHideOutput = (CheckBox) view
				.findViewById(R.id.checkBoxHideOutput);
		editTextStepTitle = (EditText) view.findViewById(R.id.editTextStepTitle);
		documentStepDescriptionPanel = (RelativeLayout) view
				.findViewById(R.id.documentStepDescriptionPanel);
		documentStepImageview = (ImageView) view
				.findViewById(R.id.imageView);
		// The expand/collapse icon starts hidden; onClickListener still swaps its image and tag on
		// each description click.
		documentStepImageview.setVisibility(View.GONE);
		documentPageCharacteristic = (RelativeLayout) view
				.findViewById(R.id.document_page_characteristic);
		viewStub = (ViewStub) view.findViewById(R.id.viewStub);
		Bundle arguments = getArguments();
		// getArguments must be set before the view is created; all three keys are read here,
		// before the stub can be inflated.
		int layoutResourceId = arguments.getInt(VIEWSTUB_LAYOUT_ID);
		templateStepId = arguments.getInt(TEMPLATE_STEP_ID);
		documentId = arguments.getInt(DOCUMENT_ID);
		// The layout must be set before inflate, and a ViewStub can be inflated only once because
		// inflating replaces it in the hierarchy.
		viewStub.setLayoutResource(layoutResourceId);
		viewStub.inflate();
		textViewDocumentStepDescription
				.setOnClickListener(onClickListener);
		// With no template step, both panels are hidden and onActivityCreated skips
		// loadDocumentStep, so the spinners get no adapters.
		if(templateStepId==0){
			documentPageCharacteristic.setVisibility(View.GONE);
			documentStepDescriptionPanel.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fragmentActivity = getActivity();
		// The loader manager belongs to the activity, so step fragments of the same activity share
		// its loader ids; the step number in the id keeps them apart.
		loaderManager = fragmentActivity.getSupportLoaderManager();
		if (dbHelper == null) {
			dbHelper = DatabaseHelper.getDBHelper(fragmentActivity);
		}
		// The first fragment to get here loads the shared document; later fragments reuse it until
		// tearDown sets it back to null.
		if (document == null) {
			document = dbHelper.getDocument(documentId);
			project = document.getProject();
		}
		// No template step to load when templateStepId is 0
		if(templateStepId!=0){
			loadDocumentStep();			
		}
	}

	/**
	 * Tear down shared static objects
	 */
	public static void tearDown() {
		// Clearing these makes the next onActivityCreated or onResume reload them from a fresh
		// helper; saveDocument treats a null document as nothing to save.
		document = null;
		dbHelper = null;
		project = null;
	}

	// Load entity from db and initialise list adapter, bind check listeners
	private void loadDocumentStep() {
		// Load TemplateStep entity
		templateStep = dbHelper.getTemplateStep(document.getTemplateId(),
				templateStepId);
		// Load html rich text
		String description = templateStep.getDescription();
		// The description is HTML and is shown as the hint rather than the text; without it the
		// description view is hidden.
		if (!TextUtils.isEmpty(description)) {
			textViewDocumentStepDescription.setHint(Html
					.fromHtml(description));
		} else {
			textViewDocumentStepDescription.setVisibility(View.GONE);
		}
		// Load DocumentStep entity
		documentStep = dbHelper.getDocumentStep(document.getId(),
				templateStep.getStepNo());
		Util.copyDB();
		String stepTitle = documentStep.getStepTitle();
		
		// TextUtils.isEmpty covers both null and "", so either falls back to the template step's
		// name.
		if (TextUtils.isEmpty(stepTitle)){
			stepTitle = templateStep.getName();
		}
		editTextStepTitle.setText(stepTitle);
		// The watcher is added only after setText, so filling in the stored title does not
		// schedule a save.
		editTextStepTitle.addTextChangedListener(onStepTitleTextChanged);
		Resources resources = getResources();
		String[] pageBreakOptions = resources
				.getStringArray(R.array.page_break_options);
		arrayListPageBreakOptions = Arrays.asList(pageBreakOptions);
		String[] serverPageBreakOptions = resources
				.getStringArray(R.array.server_page_break_options);
		arrayListServerPageBreakOptions = Arrays.asList(serverPageBreakOptions);
		String[] serverPageOrientationOptions = resources
				.getStringArray(R.array.server_page_orientation_options);
		arrayListServerPageOrientationOptions = Arrays
				.asList(serverPageOrientationOptions);
		String[] pageOrientationOptions = resources
				.getStringArray(R.array.page_orientation_options);
		arrayListPageOrientationOptions = Arrays.asList(pageOrientationOptions);
		ArrayAdapter<String> pageBreakAdapter = new ArrayAdapter<String>(
				fragmentActivity, spinnerLayout, pageBreakOptions);
		spinnerPageBreak.setAdapter(pageBreakAdapter);
		pageBreakAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		// The orientation spinner gets this listener only in onLoadFinished, and only when the
		// cursor has rows.
		spinnerPageBreak.setOnItemSelectedListener(onItemSelectedListener);
		ArrayAdapter<String> pageOrientationAdapter = new ArrayAdapter<String>(
				fragmentActivity, spinnerLayout, pageOrientationOptions);
		spinnerPageOrientation.setAdapter(pageOrientationAdapter);
		pageOrientationAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		// Loader id is the step number offset by 100
		int loaderId = templateStep.getStepNo() + DocumentDetailsLoader.BASE_DOCUMENT_STEP_LOADER;
		Bundle bundle = new Bundle();
		bundle.putInt("LOADER_ID", loaderId);
		// restartLoader drops any earlier loader with this id and calls onCreateLoader with this
		// bundle; forceLoad starts the query at once.
		Loader<Cursor> cursorLoader = loaderManager.restartLoader(loaderId,
				bundle, this);
		cursorLoader.forceLoad();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Adds the document id and step number to the bundle given to restartLoader; returns null
		// when there is no template step.
		if(templateStepId!=0) {
			bundle.putInt("DOCUMENT_ID", documentId);
			bundle.putInt("STEP_NUMBER", templateStep.getStepNo());
			return new DocumentDetailsLoader(fragmentActivity, bundle);
		}
		return null;
	}

	// Populate values to widgets
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if(templateStepId!=0) {
			// With an empty cursor the widgets keep their defaults and the orientation spinner
			// stays without a listener.
			if(cursor.getCount()!=0){
				// Page Break
				String pageBreak = cursor.getString(cursor
						.getColumnIndex("pageBreak"));
				// indexOf returns -1 when the stored value is not in the server list.
				int index = arrayListServerPageBreakOptions.indexOf(pageBreak);
				// The listener is removed while the selection is set from stored data; if
				// onItemSelected still fires later, it saves nothing because the value equals
				// documentStep's.
				spinnerPageBreak.setOnItemSelectedListener(null);
				spinnerPageBreak.setSelection(index, false);
				spinnerPageBreak.setOnItemSelectedListener(onItemSelectedListener);

				// Page Orientation
				String pageOrientation = cursor.getString(cursor
						.getColumnIndex("pageOrientation"));
				index = arrayListServerPageOrientationOptions
						.indexOf(pageOrientation);
				spinnerPageOrientation.setOnItemSelectedListener(null);
				spinnerPageOrientation.setSelection(index, false);
				spinnerPageOrientation
						.setOnItemSelectedListener(onItemSelectedListener);

				// Hide output
				int value = cursor.getInt(cursor
						.getColumnIndex("hideStep"));
				checkBoxHideOutput.setOnClickListener(null);
				// hideStep is stored as an int where only 1 means checked; setChecked does not
				// trigger an OnClickListener, so this does not save.
				checkBoxHideOutput.setChecked(value == 1);
				checkBoxHideOutput.setOnClickListener(checkBoxClickListener);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Repeats the lazy set-up because tearDown may have cleared the statics while this
		// fragment was paused; fragmentActivity comes from onActivityCreated.
		if (dbHelper == null) {
			dbHelper = DatabaseHelper.getDBHelper(fragmentActivity);
		}
		if (document == null) {
			document = dbHelper.getDocument(documentId);
			project = document.getProject();
		}
	}

	@Override
    public void onPause() {
        super.onPause();
        // Pending edits are applied and subclasses persist them through save() each time the
        // fragment pauses.
        saveEdits();
    }

	/**
	 * Applies the edits still waiting for their delay, then saves.
	 */
	protected synchronized void saveEdits() {
		// The title is applied first, then pendingEdit; cancel stops the timer from running a task
		// that has not started, and run applies it now on this thread. The method's lock is
		// reentrant, so the task's own synchronized block does not block. For example, if "Intro"
		// was typed less than 250 ms before a pause, it is still stored.
		for (TimerTask edit : new TimerTask[] { pendingTitle, pendingEdit }) {
			if (edit != null) {
				edit.cancel();
				edit.run();
			}
		}
		// Cleared so a later saveEdits does not apply the same edits again.
		pendingTitle = null;
		pendingEdit = null;
		save();
	}

	/**
	 * Save entity after modification along with document entity.
	 */
	protected void saveDocumentStep() {
		// The document is saved, and its modified date updated, only when the step save reports
		// success.
		if (dbHelper.saveDocumentStep(documentStep)) {
			saveDocument();
		}
	}
	
	protected abstract void save();

	protected boolean saveDocument() {
		// A null document, as after tearDown, counts as saved.
		if (document == null) {
			return true;
		}
		// A negative document id marks the document for insertion; any other id marks it for
		// update.
		if (documentId < 0) {
			document.setOpCode(DatabaseHelper.OP_CODE_INSERT);
		} else {
			document.setOpCode(DatabaseHelper.OP_CODE_UPDATE);
		}
		// Set modified date
		document.setModifiedDate(new Date());
		boolean saveDocument = dbHelper.saveDocument(document);
		if (saveDocument) {
			// Refresh the document object
			if (dbHelper != null) {
				// Replaces the shared document with the stored copy, so later edits start from the
				// saved state.
				document = dbHelper.getDocument(documentId);
			}
		}
		return saveDocument;
	}
	
	/**
	 * Does nothing here; subclasses can override it to take data from an intent.
	 */
	public void updateData(Intent intent){
		
	}

	/**
	 * Wait period handling, to save the modified StepTitle name
	 */
	private TextWatcher onStepTitleTextChanged = new TextWatcher() {
		// A cancelled Timer cannot schedule again, so each keystroke cancels the old timer, along
		// with its waiting task, and makes a new one. Typing "a" then "b" within 250 ms saves only
		// "ab".
		private Timer timer = new Timer();

		@Override
		public void afterTextChanged(final Editable editable) {
			timer.cancel();
			timer = new Timer();
			// The text is copied now because the Editable keeps changing after this call.
			final String stepTitle = editable.toString();
			// The task is also kept in pendingTitle so saveEdits can apply it early.
			timer.schedule(pendingTitle = new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread and holds the fragment's lock, so it cannot
					// interleave with saveEdits.
					synchronized (AbstractDocumentStepFragment.this) {
						documentStep.setStepTitle(stepTitle);
						saveDocumentStep();
					}
				}
			}, WAIT_PERIOD_FOR_EDITTEXT_WATCH);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// left blank
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// left blank
		}
	};

	// Page Break and Orientation selection change handling
	private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View selectedItemView,
				int position, long id) {
			// Calls with no item view are ignored.
			if (selectedItemView == null) {
				return;
			}
			switch (parent.getId()) {
			case R.id.spinnerPageBreak:
				String pageBreak = documentStep.getPageBreak();
				// The position picks the stored value at the same index of the server list.
				String selectedPageBreak = arrayListServerPageBreakOptions.get(position);
				// An unchanged value is not saved, so selections set from loaded data do not write
				// back.
				if(!pageBreak.equals(selectedPageBreak)){
					documentStep.setPageBreak(selectedPageBreak);
					saveDocumentStep();
				}
				break;
			case R.id.spinnerPageOrientation:
				String pageOrientation = documentStep.getPageOrientation();
				String selectedPageOrientation = arrayListServerPageOrientationOptions
						.get(position);
				if(!pageOrientation.equals(selectedPageOrientation)){
					documentStep.setPageOrientation(selectedPageOrientation);
					saveDocumentStep();
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// left blank
		}

	};
	
	private View.OnClickListener checkBoxClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			boolean isChecked = ((CheckBox) view).isChecked();
			// Clicks that leave the state as stored save nothing.
			if (documentStep.getHideStep() == isChecked) {
				return;
			}
			documentStep.setHideStep(isChecked);
			saveDocumentStep();			
		}
	};
	
	// Description OnClick handling, to expand and collapse rich html data
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag records the state: from expand it shows every line and sets collapse,
			// otherwise it limits the description to 3 lines and sets expand.
			if (((String) documentStepImageview.getTag()).equals("navigation_expand_dark")) {
				// Expand description
				documentStepImageview.setImageResource(R.drawable.navigation_collapse_dark);
				documentStepImageview.setTag("navigation_collapse_dark");
				textViewDocumentStepDescription.setMaxLines(Integer.MAX_VALUE);
			} else {
				// Collapse description
				documentStepImageview.setImageResource(R.drawable.navigation_expand_dark);
				documentStepImageview.setTag("navigation_expand_dark");
				textViewDocumentStepDescription.setMaxLines(3);
			}
		}
	};
}
