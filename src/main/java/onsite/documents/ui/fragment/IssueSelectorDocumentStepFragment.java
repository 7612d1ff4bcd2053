/*
 * Document step where the user picks an issue through three linked spinners. The escalation and
 * category lists load first. Once both have finished, an issue list filtered by the chosen
 * escalation and category is loaded. The chosen ids are kept in the selected*Id fields:
 * onActivityCreated seeds them from the stored issue item or from the template step's defaults,
 * and the spinner listener and updateData change them. Picking an issue, or getting one back
 * through updateData, fills the issue item and clears isIssueSelectorSaved, so that save writes
 * the item and the document once.
 */
package onsite.documents.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.loader.content.Loader;

import com.syvivia.onsite.R;

import onsite.common.adapter.CustomSimpleCursorAdapter;
import onsite.common.model.Issue;
import onsite.common.model.IssueItem;
import onsite.documents.loader.DocumentDetailsLoader;
import onsite.issues.adapter.IssueDetailsSpinnerAdapter;
import onsite.issues.ui.EditActivity;

public class IssueSelectorDocumentStepFragment extends AbstractDocumentStepFragment {
  public static final String TAG = IssueSelectorDocumentStepFragment.class.getSimpleName();
  private final static int resourceLayout = R.layout.document_controltype_issue_selector;

  /**
   * True while nothing is pending; save writes only when this is false. It starts true in
   * onCreateView, and an issue pick or updateData sets it to false.
   */
  private boolean isIssueSelectorSaved;

  private Spinner escalation;
  private Spinner category;
  private Spinner issue;
  private ImageView imageViewCreateIssue;

  private SimpleCursorAdapter escalationAdapter;
  private SimpleCursorAdapter categoryAdapter;
  private SimpleCursorAdapter issueAdapter;
  private IssueItem issueItem;
  private int loaderId;
  /**
   * Sentinel for "no selection": getSelection maps it to position 0, and it equals the "-1" id of
   * the "None" row that onLoadFinished puts at the top of the issue list.
   */
  private int nonSelectedId = -1;
  
  private long selectedEscalationId;
  private long selectedCategoryId;
  private long selectedIssueId;
  
  /**
   * Counts finished category and escalation loads; canLoadIssues starts the issue loader only from
   * the second call on. It is never reset, so each later finish of either loader also restarts the
   * issue load.
   */
  private int countDown = 0;
  /**
   * Packs the document id, template step id and this step's layout into the fragment arguments.
   * documentId is unboxed by putInt, so passing null throws a NullPointerException.
   */
  public static AbstractDocumentStepFragment newInstance(Integer documentId, int templateStepId) {
    AbstractDocumentStepFragment fragment = new IssueSelectorDocumentStepFragment();
    Bundle args = new Bundle();
    args.putInt(DOCUMENT_ID, documentId);
    args.putInt(TEMPLATE_STEP_ID, templateStepId);
    args.putInt(VIEWSTUB_LAYOUT_ID, resourceLayout);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);

    isIssueSelectorSaved = true;

    escalation = (Spinner) view.findViewById(R.id.spinnerEscalation);
    category = (Spinner) view.findViewById(R.id.spinnerCategory);
    issue = (Spinner) view.findViewById(R.id.spinnerIssue);
    imageViewCreateIssue = (ImageView) view.findViewById(R.id.imageViewCreateIssue);
    
    // All three ids start at -1, so every spinner shows position 0 until onActivityCreated
    // replaces them with stored or default values.
    selectedIssueId = selectedEscalationId = selectedCategoryId = nonSelectedId;

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Null when no issue item is stored for this document and step; the ids then stay at -1.
    issueItem = dbHelper.getIssueItem(documentId, templateStepId);
    
    categoryAdapter = new IssueCategorySelectorAdapter(fragmentActivity);
    category.setAdapter(categoryAdapter);
    categoryAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

    escalationAdapter = new IssueEscalationSelectorAdapter(fragmentActivity);
    escalation.setAdapter(escalationAdapter);
    escalationAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    
    if(issueItem != null) {
      selectedIssueId = issueItem.getIssueId();
      selectedEscalationId = issueItem.getEscalationId();
      selectedCategoryId = issueItem.getCategoryId();
      
      // No issue chosen yet: fall back to the template step's defaults
      if(selectedIssueId == 0) {
        selectedEscalationId = templateStep.getEscalationId();
        selectedCategoryId = templateStep.getCategoryId();             
      }
    } 
    
    issueAdapter = new IssueSelectorAdapter(fragmentActivity);
    issue.setAdapter(issueAdapter);
    issueAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    
    imageViewCreateIssue.setOnClickListener(onClickListener);

    //Category
    int categoryLoaderId = documentStep.getStepNo() + DocumentDetailsLoader.BASE_ISSUE_CATEGORY_SELECTOR_LOADER;
    // Loader ids are the step number plus a per-kind base, so each step gets its own category,
    // escalation and issue loader; for example step 3 uses the category base + 3. The same id also
    // goes into the bundle under LOADER_ID.
    Bundle categoryBundle = new Bundle();
    categoryBundle.putInt("LOADER_ID", categoryLoaderId);
    
    // restartLoader drops any earlier loader with this id and builds a new one through
    // onCreateLoader; forceLoad starts the query at once.
    Loader<Cursor> loaderCategory = loaderManager.restartLoader(categoryLoaderId, categoryBundle, this);
    loaderCategory.forceLoad();

    //Escalation
    int escalationLoaderId = documentStep.getStepNo() + DocumentDetailsLoader.BASE_ISSUE_ESCALATION_SELECTOR_LOADER;
    Bundle escalationBundle = new Bundle();
    escalationBundle.putInt("LOADER_ID", escalationLoaderId);

    Loader<Cursor> loaderEscalation = loaderManager.restartLoader(escalationLoaderId, escalationBundle, this);
    loaderEscalation.forceLoad();
  }

  /**
   * Instantiate and return a new Loader for the given ID.
   *
   * @param id   The ID whose loader is to be created.
   * @param args Any arguments supplied by the caller.
   * @return Return a new Loader instance that is ready to start loading.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Category and escalation loaders get the bundle unchanged. The issue loader also gets the
    // project id under INTEGER_ID, next to the ESCALATION_ID and CATEGORY_ID that its callers put
    // in. Any other id is handed to the superclass.
    if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_ISSUE_CATEGORY_SELECTOR_LOADER, id)) {
      //CATEGORY
      return new DocumentDetailsLoader(fragmentActivity, args);
    } else if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_ISSUE_ESCALATION_SELECTOR_LOADER, id)) {
      //ESCALATION
      return new DocumentDetailsLoader(fragmentActivity, args);
    } else if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_ISSUE_SELECTOR_LOADER, id)) {
      //ISSUE
      args.putInt("INTEGER_ID", project.getId());
      return new DocumentDetailsLoader(fragmentActivity, args);
    } else {
      return super.onCreateLoader(id, args);
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    int loaderId = loader.getId();

    // For the category and escalation lists, the new cursor is shown and the stored id is selected
    // without animation. The listener is attached only after that first selection, and then
    // canLoadIssues is called.
    if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_ISSUE_CATEGORY_SELECTOR_LOADER, loaderId)) {
      categoryAdapter.changeCursor(data);
      categoryAdapter.notifyDataSetChanged();
      int selection = getSelection(data, selectedCategoryId, "_id");
      category.setSelection(selection, false);
      category.setOnItemSelectedListener(onItemSelectedListener);
      canLoadIssues();
    } else if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_ISSUE_ESCALATION_SELECTOR_LOADER, loaderId)) {
      escalationAdapter.changeCursor(data);
      escalationAdapter.notifyDataSetChanged();
      int selection = getSelection(data, selectedEscalationId, "_id");
      escalation.setSelection(selection, false);
      escalation.setOnItemSelectedListener(onItemSelectedListener);
      canLoadIssues();
    }else if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_ISSUE_SELECTOR_LOADER, loaderId)) {
      // Puts a "None" row with id -1 ahead of the loaded issues, so row 0 stands for "no issue"
      // and real issues move down by one. If the query returns issues 7 and 9 and selectedIssueId
      // is 9, getSelection returns 2.
      MatrixCursor noneIssueCursor = new MatrixCursor(IssueDetailsSpinnerAdapter.ISSUE_LIST_FROM_COLUMN);
      noneIssueCursor.addRow(new String[] { "None", "-1" });

      Cursor mergeCursor = new MergeCursor(new Cursor[] { noneIssueCursor, data });

      issueAdapter.changeCursor(mergeCursor);
      issueAdapter.notifyDataSetChanged();
      // Set again, so the spinner forgets the row id it had selected and takes the new selection.
      issue.setAdapter(issueAdapter);
      int selection = getSelection(mergeCursor, selectedIssueId, "_id");
      issue.setSelection(selection, false);
      issue.setOnItemSelectedListener(onItemSelectedListener);
    } else {
      super.onLoadFinished(loader, data);
    }
  }

  /**
   * Scans the rows in order and returns the position of the first row whose key column, read as an
   * int, equals selectedValue. It returns 0 for the -1 sentinel or when nothing matches; for
   * example ids 4, 5, 8 give 2 for 8 and 0 for 6. The cursor is left on the matching row or on the
   * last row.
   */
  private int getSelection(Cursor data, long selectedValue, String key) {
    int selection = 0;
    if (selectedValue == nonSelectedId) {
      return selection;
    }

    final int keyIndex = data.getColumnIndex(key);
    final int rowCount = data.getCount();

    for (int category = 0; category < rowCount; category++) {
      data.moveToPosition(category);
      final int value = data.getInt(keyIndex);
      if (selectedValue == value) {
        selection = category;
        break;
      }
    }

    return selection;
  }

  /**
   * Called when a previously created loader is being reset, and thus
   * making its data unavailable.  The application should at this point
   * remove any references it has to the Loader's data.
   *
   * @param loader The Loader that is being reset.
   */
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Each branch detaches the matching cursor from its adapter; swapCursor hands back the old
    // cursor without closing it.
    int loaderId = loader.getId();

    if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_ISSUE_CATEGORY_SELECTOR_LOADER, loaderId)) {
      categoryAdapter.swapCursor(null);
    } else if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_ISSUE_ESCALATION_SELECTOR_LOADER, loaderId)) {
      escalationAdapter.swapCursor(null);
    } else if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_ISSUE_SELECTOR_LOADER, loaderId)) {
      issueAdapter.swapCursor(null);
    }
  }

  @Override
  protected void save() {
    // Writes only when a pick is pending: the issue item first, then the document, then the flag
    // is set.
    if (!isIssueSelectorSaved) {
      dbHelper.saveIssueItem(issueItem);
      super.saveDocument();
      isIssueSelectorSaved = true;
    }
  }

  @Override
  public void updateData(Intent data) {
    // Takes the issue id from the intent's "_id" extra, looks the issue up, and moves both the
    // escalation and the category spinner to that issue's values. The ids are then stored in the
    // issue item, which is created first if needed, and the issue list is reloaded; onLoadFinished
    // then selects selectedIssueId in the new list.
    isIssueSelectorSaved = false;
    selectedIssueId = data.getExtras().getInt("_id", nonSelectedId);
    
    Issue issue = dbHelper.getIssue((int)selectedIssueId);
    selectedEscalationId = issue.getEscalationId();
    
    escalation.setOnItemSelectedListener(null);//Disable temporarily
    int selection = getSelection(escalationAdapter.getCursor(), selectedEscalationId, "_id");
    escalation.setSelection(selection);
    escalation.setOnItemSelectedListener(onItemSelectedListener);//Enable again
    
    selectedCategoryId = issue.getCategoryId();
    
    category.setOnItemSelectedListener(null);
    selection = getSelection(categoryAdapter.getCursor(), selectedCategoryId, "_id");
    category.setSelection(selection);
    category.setOnItemSelectedListener(onItemSelectedListener);
    
    createNewIssueItem();
    issueItem.setCategoryId((int)selectedCategoryId);
    issueItem.setEscalationId((int)selectedEscalationId);  
    issueItem.setIssueId((int)selectedIssueId);
    
    // Same restart as in canLoadIssues, but with the escalation and category copied from the issue
    // that came back.
    loaderId = documentStep.getStepNo() + DocumentDetailsLoader.BASE_ISSUE_SELECTOR_LOADER;
    Bundle bundle = new Bundle();
    bundle.putInt("LOADER_ID", loaderId);
    bundle.putLong("ESCALATION_ID", selectedEscalationId);
    bundle.putLong("CATEGORY_ID", selectedCategoryId);
    Loader<Cursor> loaderCategory = loaderManager.restartLoader(loaderId, bundle, this);
    loaderCategory.forceLoad();
  }

  /**
   * Listener for tap on view events
   */
  private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      createNewIssue();
    }
  };
  
  /**
   * The id argument is the row's "_id" from the cursor adapter, so the "None" row gives -1. A
   * change of escalation or category only reloads the issue list using both current ids. Picking
   * an issue writes all three ids into the issue item and marks the step unsaved.
   */
  private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      boolean loadIssues = false;
      
      Bundle bundle = new Bundle();
      int parentId = parent.getId();
      if(parentId == R.id.spinnerEscalation) {
        selectedEscalationId = id;
        loadIssues = true;
      } else if(parentId == R.id.spinnerCategory) {
        selectedCategoryId = id;
        loadIssues = true;
      } else if(parentId == R.id.spinnerIssue) {
        selectedIssueId = id;
      }
      
      if(loadIssues){
        loaderId = documentStep.getStepNo() + DocumentDetailsLoader.BASE_ISSUE_SELECTOR_LOADER;
        bundle.putInt("LOADER_ID", loaderId);
        bundle.putLong("ESCALATION_ID", selectedEscalationId);
        bundle.putLong("CATEGORY_ID", selectedCategoryId);
        Loader<Cursor> loader = loaderManager.restartLoader(loaderId, bundle, IssueSelectorDocumentStepFragment.this);
        loader.forceLoad();
      } else {
        createNewIssueItem();
        issueItem.setCategoryId((int)selectedCategoryId);
        issueItem.setEscalationId((int)selectedEscalationId);
        issueItem.setIssueId((int)selectedIssueId);
        isIssueSelectorSaved = false;
      }
   
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
     
    }
  };
  
  /**
   * Opens EditActivity in create mode for the current project, preset with the current escalation
   * and category. The action and entity are sent as enum ordinals, so their meaning depends on the
   * declaration order of those enums. The result goes to the hosting activity under
   * NEW_ISSUE_REQUEST_CODE.
   */
  private void createNewIssue() {
    Bundle bundle = new Bundle();
    Intent intent = new Intent(fragmentActivity, EditActivity.class);
    bundle.putInt("perform_action", EditActivity.ENTITY_ACTIONS.CREATE.ordinal());
    bundle.putInt("uniphi_entity", EditActivity.UNIPHI_ENTITIES.ISSUE.ordinal());
    bundle.putInt("project_number", project.getId());
    bundle.putLong("ESCALATION_ID", selectedEscalationId);
    bundle.putLong("CATEGORY_ID", selectedCategoryId);

    
    intent.putExtras(bundle);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   
    fragmentActivity.startActivityForResult(intent, NEW_ISSUE_REQUEST_CODE);
  }

  /**
   * Creates and stores an empty issue item for this document and step only when none is held;
   * later calls reuse the same object, and the ids are set by the caller.
   */
  private void createNewIssueItem(){
    if(issueItem == null) {
      issueItem = new IssueItem();
      issueItem.setDocumentId(documentId);
      issueItem.setStepNo(templateStepId);
      dbHelper.saveIssueItem(issueItem);
    }
  }

  /**
   * Called once by each of the category and escalation loads; the first call only counts, so the
   * issue query runs once both selected ids are final.
   */
  private void canLoadIssues() {
    countDown++;

    if(countDown < 2) {
      return;
    }

    Bundle bundle = new Bundle();

    loaderId = documentStep.getStepNo() + DocumentDetailsLoader.BASE_ISSUE_SELECTOR_LOADER;
    bundle.putInt("LOADER_ID", loaderId);
    bundle.putLong("ESCALATION_ID", selectedEscalationId);
    bundle.putLong("CATEGORY_ID", selectedCategoryId);

    Loader<Cursor> loader = loaderManager.restartLoader(loaderId, bundle, IssueSelectorDocumentStepFragment.this);
    loader.forceLoad();
  }
  
  /**
   * The three adapters differ only in the column set they show; each binds it to spinnerLayout and
   * uses "_id" as the row id.
   */
  private class IssueEscalationSelectorAdapter extends CustomSimpleCursorAdapter {

    public IssueEscalationSelectorAdapter(Context context) {
      super(context, spinnerLayout, ISSUE_ESCALATION_FROM_COLUMN, "_id");
    }
  }
  
  private class IssueCategorySelectorAdapter extends CustomSimpleCursorAdapter {

    public IssueCategorySelectorAdapter(Context context) {
      super(context, spinnerLayout, ISSUE_CATEGORY_FROM_COLUMN, "_id");
    }
  }
  
  private class IssueSelectorAdapter extends CustomSimpleCursorAdapter {

    public IssueSelectorAdapter(Context context) {
      super(context, spinnerLayout, ISSUE_LIST_FROM_COLUMN, "_id");
    }
  }

}
