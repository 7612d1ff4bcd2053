/*
 * Builds one pager page per step row of the template cursor, choosing the fragment class by the
 * step's input type, and serves those fragments and their titles to a FragmentPagerAdapter. All of
 * the work happens in init during construction, so later changes to the template are not
 * reflected. Fragments the FragmentManager already holds, such as those restored after recreation,
 * are reused by position when their class matches the step. An input type it does not recognise
 * ends construction with an IllegalArgumentException.
 */
package onsite.documents.adapter;

import android.database.Cursor;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import onsite.common.model.InputTypes;
import onsite.documents.ui.fragment.AbstractDocumentStepFragment;
import onsite.documents.ui.fragment.AutoNumberDocumentStepFragment;
import onsite.documents.ui.fragment.CustomCheckListDocumentStepFragment;
import onsite.documents.ui.fragment.CustomDropDownListDocumentStepFragment;
import onsite.documents.ui.fragment.DateSelectorDocumentStepFragment;
import onsite.documents.ui.fragment.FileUploadDocumentStepFragment;
import onsite.documents.ui.fragment.FinishingDocumentStepFragment;
import onsite.documents.ui.fragment.IssueSelectorDocumentStepFragment;
import onsite.documents.ui.fragment.MultilineTextInputDocumentStepFragment;
import onsite.documents.ui.fragment.SinglelineTextInputDocumentStepFragment;
import onsite.documents.ui.fragment.StartingDocumentStepFragment;
import onsite.documents.ui.fragment.TeamSelectorDocumentStepFragment;
import onsite.documents.ui.fragment.VersionDocumentStepFragment;

public class DocumentStepsAdapter extends FragmentPagerAdapter {
	public static final String TAG = "DocumentStepsAdapter";
	/**
	 * Parallel to fragments: index i holds the title of step i.
	 */
	private List<String> stepTitles;
	private List<AbstractDocumentStepFragment> fragments;
	/**
	 * Read in init to reuse fragments it already holds instead of creating duplicates.
	 */
	private FragmentManager fragmentManager;
	/**
	 * Passed to every step fragment's newInstance.
	 */
	private Integer documentId;
	/**
	 * Supplies the step rows; its cursor is read directly and moved by init.
	 */
	private TemplateStepsAdapter templateStepsAdapter;
	
	public DocumentStepsAdapter(FragmentManager fm, Integer documentId, TemplateStepsAdapter templateStepsAdapter) {
		super(fm);
		this.fragmentManager = fm;
		fragments = new ArrayList<AbstractDocumentStepFragment>();
		stepTitles = new ArrayList<String>();
		this.templateStepsAdapter = templateStepsAdapter;
		this.documentId = documentId;
		// Runs last, because it needs every field above to be set.
		init();
	}
	
	private void init(){
		int numSteps = templateStepsAdapter.getCount();
		// init moves this cursor row by row, leaving it on the last step for any other user of the
		// adapter.
		Cursor cursor = templateStepsAdapter.getCursor();
		
		// Existing fragments are matched to steps by index, so their order must follow the cursor
		// order.
		List<Fragment> fragments = fragmentManager.getFragments();
		
		for (int i = 0; i < numSteps; i++) {
			cursor.moveToPosition(i);
			
			int stepNoIndex = cursor.getColumnIndex("TSStepNo");
			int stepNameIndex = cursor.getColumnIndex("TSName");
			int stepInputTypeIndex = cursor.getColumnIndex("TSInputType");
			
			int stepNo = cursor.getInt(stepNoIndex);
			String stepName = cursor.getString(stepNameIndex);
			
			String inputType = null;
			// start and finish steps share step number -1 and are told apart by name
			if (stepNo == -1) {
				if (stepName.equals("Start")) {
					inputType = InputTypes.START.getInputType();
				} else if (stepName.equals("Finish")) {
					inputType = InputTypes.FINISH.getInputType();
				}
			} else {
				// Ordinary steps take their type from the TSInputType column.
				inputType = cursor.getString(stepInputTypeIndex);
			}
			
			AbstractDocumentStepFragment fragment = null;
			
			if (fragments != null && !fragments.isEmpty()) {
				// Candidate for reuse; each branch below keeps it only if it is already the
				// expected class.
				fragment = (AbstractDocumentStepFragment) fragments.get(i);
			}
			
			if (InputTypes.START.getInputType().equals(inputType)) {
				if (fragment == null || !(fragment instanceof StartingDocumentStepFragment)) {
					// Start and finish steps are created with step number 0, not their stored -1.
					fragment = StartingDocumentStepFragment.newInstance(documentId, 0);
				}
			} else if (InputTypes.FINISH.getInputType().equals(inputType)) {
				if (fragment == null || !(fragment instanceof FinishingDocumentStepFragment)) {
					fragment = FinishingDocumentStepFragment.newInstance(documentId, 0);
				}
			} else if (InputTypes.CUSTOM_CHECKLIST.getInputType().equals(inputType)) {
				if (fragment == null || !(fragment instanceof CustomCheckListDocumentStepFragment)) {
					fragment = CustomCheckListDocumentStepFragment.newInstance(documentId, stepNo);
				}
			} else if (InputTypes.CUSTOM_DROPDOWN.getInputType().equals(inputType)) {
				if(fragment == null || !(fragment instanceof CustomDropDownListDocumentStepFragment)) {
					fragment = CustomDropDownListDocumentStepFragment.newInstance(documentId, stepNo);
				}
			} else if (InputTypes.AUTO_NUMBER.getInputType().equals(inputType)) {
				if (fragment == null || !(fragment instanceof AutoNumberDocumentStepFragment)) {
					fragment = AutoNumberDocumentStepFragment.newInstance(documentId, stepNo);
				}
			} else if (InputTypes.DATE_SELECTOR.getInputType().equals(inputType)) {
				if (fragment == null || !(fragment instanceof DateSelectorDocumentStepFragment)) {
					fragment = DateSelectorDocumentStepFragment.newInstance(documentId, stepNo);
				}
			} else if (InputTypes.VERSION.getInputType().equals(inputType)) {
				if (fragment == null || !(fragment instanceof VersionDocumentStepFragment)) {
					fragment = VersionDocumentStepFragment.newInstance(documentId, stepNo);
				}
			} else if (InputTypes.ISSUE_SELECTOR.getInputType().equals(inputType)) {
				if (fragment == null || !(fragment instanceof IssueSelectorDocumentStepFragment)) {
					fragment = IssueSelectorDocumentStepFragment.newInstance(documentId, stepNo);
				}
			} else if (InputTypes.STAFF_SELECTOR.getInputType().equals(inputType)) {
				if (fragment == null || !(fragment instanceof TeamSelectorDocumentStepFragment)) {
					fragment = TeamSelectorDocumentStepFragment.newInstance(documentId, stepNo);
				}
			} else if (InputTypes.MULTI_LINE_TEXT.getInputType().equals(inputType)) {
				if (fragment == null || !(fragment instanceof MultilineTextInputDocumentStepFragment)) {
					fragment = MultilineTextInputDocumentStepFragment.newInstance(documentId, stepNo);
				}
			} else if (InputTypes.SINGLE_LINE_TEXT.getInputType().equals(inputType)) {
				if (fragment == null || !(fragment instanceof SinglelineTextInputDocumentStepFragment)) {
					fragment = SinglelineTextInputDocumentStepFragment.newInstance(documentId, stepNo);
				}
			} else if (InputTypes.FILE_UPLOAD.getInputType().equals(inputType)) {
				if (fragment == null || !(fragment instanceof FileUploadDocumentStepFragment)) {
					fragment = FileUploadDocumentStepFragment.newInstance(documentId, stepNo);
				}
			} else {
				// Stops construction rather than leaving a step without a page.
				throw new IllegalArgumentException("Unsupported input type : " + inputType);
			}
			// Title and fragment are appended together, keeping both lists on the same index.
			stepTitles.add(stepName);
			this.fragments.add(fragment);
			
		}		
		
	}
	
    @Override
    public AbstractDocumentStepFragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment is attached for the position, and
        // gets the prebuilt one instead of a new instance.
        return fragments.get(position);
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        return stepTitles.get(position);
    }

    @Override
    public int getCount() {
    	// Fixed when init runs; equal to the template's step count at construction.
    	return fragments.size();
    }

}
