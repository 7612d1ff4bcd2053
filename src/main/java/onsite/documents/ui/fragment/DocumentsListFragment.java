/*
 * Shows the user's documents in a grid and lets them open one, or select several and move, delete,
 * re-date or re-status them together. onCreateView builds the views and adapter, and
 * onActivityCreated wires the click handlers, fills the adapter with every document and restores a
 * saved selection. restartLoader later reloads through IssueDetailsLoader for one project, and
 * onLoadFinished swaps in the new cursor. Action mode menu items open dialogs that target this
 * fragment with a request code, and process applies the chosen change to the checked documents. A
 * sync-complete local broadcast hides the progress bar and picks the empty-list message.
 */
package onsite.documents.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvivia.onsite.MainApp;
import com.syvivia.onsite.R;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import onsite.common.model.DocumentStatus;
import onsite.common.model.Template;
import onsite.common.orm.DatabaseHelper;
import onsite.common.service.ServiceHelper;
import onsite.common.ui.AbstractActionModeCallback;
import onsite.common.ui.dialog.ActionModeDialogFragment;
import onsite.common.ui.dialog.DatePickerFragment;
import onsite.common.ui.fragment.BaseFragment;
import onsite.common.util.Preferences;
import onsite.common.util.Util;
import onsite.documents.adapter.DocumentsListAdapter;
import onsite.documents.ui.CreateDocumentActivity;
import onsite.issues.loader.IssueDetailsLoader;

/**
 * documents list
 */

public class DocumentsListFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Assigned in onActivityCreated; restartLoader checks it for null, so a call made before then
     * only stores the project id.
     */
    private FragmentActivity fragmentActivity;
    /**
     * The request codes are handed to dialogs as target request codes and matched in process, so
     * the four values must stay distinct.
     */
    private static final int REQUEST_CODE_DUE_DATE = 0;
    private static final int REQUEST_CODE_MOVE_TO_PROJECT = 1;
    private static final int REQUEST_CODE_DELETE = 3;
    private static final int REQUEST_CODE_STATUS = 2;
    private ProgressBar progressBar;
    private TextView emptyView;
    private GridView gridView;
    private DocumentsListAdapter documentsListAdapter;
    public static final String TAG = "DocumentsListFragment";
    public static final String DOCUMENT_LIST_SYNC_COMPLETE = "DOCUMENT_LIST_SYNC_COMPLETE";
    /**
     * Non-null only while multi-select is active; the item click handler uses null to choose
     * between opening a document and toggling a selection.
     */
    private ActionMode actionMode;
    private DatabaseHelper dbHelper;
    /**
     * Used by the loader, the move and status dialogs, and process; onLoadFinished treats -1 as
     * "no single project" and keeps project names visible.
     */
    private int projectId;
    /**
     * Bundle keys for the saved action mode flag and the adapter's checked-document state.
     */
    private final String IN_ACTION_MODE = "IN_ACTION_MODE";
    private final String CHECKED_DOCUMENTS = "CHECKED_DOCUMENTS";
    private Resources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * listens to global {@link LocalBroadcastManager} for the action
     * {@link DocumentsListFragment#DOCUMENT_LIST_SYNC_COMPLETE}. On receipt of the broadcast
     * we update the UI and hide progressbar
     */
    private BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes a null cursor, so setupMessageOnSyncCompletion can only show the filter or
            // no-projects message, never the zero-documents one.
            if (intent.getAction().equals(DOCUMENT_LIST_SYNC_COMPLETE)) {
                setupMessageOnSyncCompletion(null);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dbHelper = DatabaseHelper.getDBHelper(MainApp.getAppContext());
        // The view is rebuilt here, so any earlier action mode is dropped; onActivityCreated
        // starts it again if the saved state says one was active.
        actionMode = null;

        View view = inflater.inflate(R.layout.documents_list, container, false);

        gridView = view.findViewById(R.id.documents_list);
        emptyView = view.findViewById(R.id.emptyView);
        // The empty view reads "loading" until setupMessageOnSyncCompletion replaces the text once
        // no sync is running.
        emptyView.setText(R.string.loading);
        gridView.setEmptyView(emptyView);

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);

        documentsListAdapter = new DocumentsListAdapter(inflater.getContext(), gridView, R.layout.document_list_item);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fragmentActivity = getActivity();
        resources = getResources();

        // Multiple choice mode makes the grid track checked positions, which the click handler
        // reads through isItemChecked and getCheckedItemCount.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        gridView.setLongClickable(true);
        gridView.setClickable(true);
        gridView.setSelector(R.color.uniphi_light_blue);
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox checkBox = (CheckBox)view.findViewById(R.id.textViewSelector);
                // A hidden selector means the item cannot be selected, so the long click is
                // consumed with no effect.
                if (checkBox.getVisibility() != View.VISIBLE)
                    return true;

                // toggle the checkbox on long click
                checkBox.setChecked(!gridView.isItemChecked(position));
                // In multiple choice mode performItemClick toggles the grid's checked state and
                // then runs onItemClick, so the checkbox set just above and the grid end up
                // agreeing.
                gridView.performItemClick(view, position, id);
                return true;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // if sync is progressing, do not allow selection
                if (ServiceHelper.isSyncServiceRunning()) {
                    Util.showLongDurationToast(fragmentActivity, R.string.sync_in_progress);
                    return;
                }
                DocumentsListAdapter.ViewHolder viewHolder = (DocumentsListAdapter.ViewHolder) view.getTag();
                if (actionMode == null) {
                    // Outside action mode a tap opens the document, so the check the grid added
                    // for this tap is undone.
                    gridView.setItemChecked(position, false);
                    startActivity(viewHolder.documentId, viewHolder.projectId);
                } else {
                    CheckBox checkBox = (CheckBox)view.findViewById(R.id.textViewSelector);
                    // items without a visible selector cannot be checked
                    if (checkBox.getVisibility() == View.INVISIBLE) {
                        gridView.setItemChecked(position, false);
                        return;
                    }
                    // Mirrors the grid's checked state into the visible checkbox.
                    checkBox.setChecked(gridView.isItemChecked(position));
                    int checkedCount = gridView.getCheckedItemCount();
                    // Unchecking the last item ends action mode; otherwise the title shows the
                    // count, e.g. 3 checked items give the plural string formatted with 3.
                    if (checkedCount == 0) {
                        finishActionMode();
                    } else {
                        actionMode.invalidate();
                        actionMode.setTitle(resources.getQuantityString(R.plurals.countOfDocumentsSelected, checkedCount, checkedCount));
                    }
                }
            }
        });
        gridView.setAdapter(documentsListAdapter);
        documentsListAdapter.setOnActionModeRefreshListener(onUpdateActionModeListener);
        // Shows the documents for no particular project (null) until a loader result replaces the
        // cursor in onLoadFinished.
        documentsListAdapter.changeCursor(dbHelper.getDocumentsForProject(null));
        documentsListAdapter.showProjectName(true);
        documentsListAdapter.notifyDataSetChanged();
        if (savedInstanceState != null) {
            Parcelable state = savedInstanceState.getParcelable(TAG);
            // The grid's checked positions are restored first, so getCheckedItemCount below
            // returns the saved selection count.
            gridView.onRestoreInstanceState(state);
            boolean isInActionMode = savedInstanceState.getBoolean(IN_ACTION_MODE, false);
            if (isInActionMode) {
                DocumentsListAdapter.CheckedDocumentsParcelable checkedDocumentsParcel = savedInstanceState.getParcelable(CHECKED_DOCUMENTS);
                documentsListAdapter.setCheckedDocuments(checkedDocumentsParcel.getCheckedDocuments());
                documentsListAdapter.setDocumentIds(checkedDocumentsParcel.getDocumentIds());
                // Goes through startActionMode, which assigns the actionMode that the next lines
                // invalidate and retitle.
                onUpdateActionModeListener.onStartActionMode();
                actionMode.invalidate();
                int checkedCount = gridView.getCheckedItemCount();
                actionMode.setTitle(resources.getQuantityString(R.plurals.countOfDocumentsSelected, checkedCount, checkedCount));
                documentsListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DOCUMENT_LIST_SYNC_COMPLETE);
        // Registered only while resumed and paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(fragmentActivity).registerReceiver(this.localBroadcastReceiver, intentFilter);

        Intent markSyncCompleted = new Intent(DOCUMENT_LIST_SYNC_COMPLETE);
        // Sending the sync-complete broadcast right after registering makes the receiver refresh
        // the empty message and progress bar on each resume, whether or not a sync has just ended.
        LocalBroadcastManager.getInstance(fragmentActivity).sendBroadcast(markSyncCompleted);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(this.localBroadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Parcelable parcelable = gridView.onSaveInstanceState();
        outState.putParcelable(TAG, parcelable);

        // The adapter's selection is saved even outside action mode, but onActivityCreated reads
        // it back only when this flag is true.
        outState.putBoolean(IN_ACTION_MODE, actionMode != null);
        DocumentsListAdapter.CheckedDocumentsParcelable checkedDocumentsParcel = new DocumentsListAdapter.CheckedDocumentsParcelable();
        checkedDocumentsParcel.setCheckedDocuments(documentsListAdapter.getCheckedDocuments());
        checkedDocumentsParcel.setDocumentIds(documentsListAdapter.getDocumentIds());
        outState.putParcelable(CHECKED_DOCUMENTS, checkedDocumentsParcel);
    }

    private void startActivity(int documentId, int projectId) {
        // Opens nothing if the document is no longer in the database.
        if (dbHelper.getDocument(documentId) == null) return;

        Bundle bundle = new Bundle();
        bundle.putInt("document_number", documentId);
        bundle.putInt("project_number", projectId);

        final Intent intent = new Intent(fragmentActivity, CreateDocumentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        bundle.putInt("project_number", projectId);
        // For a non-negative id the bundle names WEBVIEW_FRAGMENT under CreateDocumentActivity.TAG
        // for the new activity to read.
        if (documentId >= 0)
            bundle.putString(CreateDocumentActivity.TAG, BaseFragment.Fragments.WEBVIEW_FRAGMENT.name());
        intent.putExtras(bundle);

        AbstractDocumentStepFragment.tearDown();
        // Started from the activity, so the result with request code 2 is delivered to the
        // activity's onActivityResult, not to this fragment.
        fragmentActivity.startActivityForResult(intent, 2);
    }

    public void restartLoader(int projectId) {
        // Stored first, so process and the dialogs use the new project even when the loader cannot
        // be restarted yet.
        this.projectId = projectId;
        if (fragmentActivity != null) {
            // The loader is destroyed before restarting and force-loaded, so a new
            // IssueDetailsLoader starts at once with the new projectId. The id must match the
            // checks in onCreateLoader, onLoadFinished and onLoaderReset.
            fragmentActivity.getSupportLoaderManager().destroyLoader(IssueDetailsLoader.DOCUMENT_LOADER);
            fragmentActivity.getSupportLoaderManager()
                    .restartLoader(IssueDetailsLoader.DOCUMENT_LOADER, null, this).forceLoad();
        }
    }

    private void startActionMode() {
        if (actionMode == null) {
            // The guard keeps a second action mode from stacking on the first one.
            actionMode = ((AppCompatActivity)fragmentActivity).startSupportActionMode(new CustomActionModeCallback());
        }
    }

    private void finishActionMode() {
        // Finishing runs onDestroyActionMode, which clears the selection and sets actionMode back
        // to null.
        if (actionMode != null)
            actionMode.finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        // Every new load returns the empty view to "loading" and shows the progress bar until
        // setupMessageOnSyncCompletion hides it.
        emptyView.setText(R.string.loading);
        progressBar.setVisibility(View.VISIBLE);
        if (id == IssueDetailsLoader.DOCUMENT_LOADER) {
            loader = new IssueDetailsLoader(fragmentActivity, id,
                    DatabaseHelper.NONE_OR_ALL_LABEL.IGNORE.ordinal(), projectId, false);
        }
        // Any other id returns null; only DOCUMENT_LOADER is created here.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == IssueDetailsLoader.DOCUMENT_LOADER) {
            // remove project name if only one project exists
            if (this.projectId != -1 && !dbHelper.hasSubProjects(this.projectId)) {
                documentsListAdapter.showProjectName(false);
            } else {
                documentsListAdapter.showProjectName(true);
            }
            documentsListAdapter.changeCursor(data);
            documentsListAdapter.notifyDataSetChanged();
            // Scrolls back to the first item after each reload.
            gridView.setSelection(0);
            setupMessageOnSyncCompletion(data);
        }
    }

    /**
     * @return true if any of the filters are applied
     */
    private boolean hasFilters() {
        boolean hasFilters = false;
        // Each filter is checked through its stored preference set, keyed by these tags.
        String[] filters = new String[] {Template.TAG, DocumentStatus.TAG};

        // a filter counts as not applied if it contains the "all" label
        for (int i = 0; !hasFilters && i < filters.length; i++) {
            Set<String> filterPreference = Preferences.getFilterPreference(fragmentActivity, filters[i]);
            hasFilters = !filterPreference.contains(DatabaseHelper.NONE_OR_ALL_LABEL.ALL.toString());
        }
        return hasFilters;
    }

    /**
     * hides the messages and progress bar if the data sync is completed
     */
    private void setupMessageOnSyncCompletion(Cursor data) {
        // data loaded when sync service is not running, this implies sync has been completed
        if (!ServiceHelper.isSyncServiceRunning()) {
            // set empty message
            if (hasFilters()) {
                emptyView.setText(R.string.no_documents_for_filter);
            } else if (data != null && data.getCount() == 0) {
                emptyView.setText(R.string.no_documents);
            } else if (!dbHelper.dbHasProjects()) {
                // set no projects message
                emptyView.setText(R.string.no_projects_assigned);
            }
            // While a sync runs nothing changes here; a later DOCUMENT_LIST_SYNC_COMPLETE
            // broadcast calls this method again.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == IssueDetailsLoader.DOCUMENT_LOADER) {
            // Drops the adapter's reference to the cursor the loader is resetting.
            documentsListAdapter.swapCursor(null);
        }
    }

    private HashSet<Integer> getCheckedDocumentIds() {
        SparseBooleanArray checkedDocuments = documentsListAdapter.getCheckedDocuments();
        SparseArray<Integer> documentIds = documentsListAdapter.getDocumentIds();
        // Checked flags and document ids share keys in the adapter; e.g. flags {4:true, 7:false}
        // with ids {4:120, 7:133} give {120}. Keys whose flag is false are skipped.
        int checkedDocumentsSize = checkedDocuments.size();
        HashSet<Integer> selectedDocumentIds = new HashSet<>();
        for (int i = 0; i < checkedDocumentsSize; i++) {
            int key = checkedDocuments.keyAt(i);
            if (checkedDocuments.get(key)) {
                selectedDocumentIds.add(documentIds.get(key));
            }
        }
        return selectedDocumentIds;
    }

    /**
     * Inflates the documents action menu; each item either opens a dialog whose result comes back
     * to process or calls process directly.
     */
    private class CustomActionModeCallback extends AbstractActionModeCallback {
        public final String TAG = CustomActionModeCallback.class.getSimpleName();

        public CustomActionModeCallback() {
            super(R.menu.documents_action_mode);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Preferences.getCurrentUserDetails(fragmentActivity);
            switch (item.getItemId()) {
                case R.id.move: {
                    Bundle bundle = new Bundle();
                    // The project list dialog returns the picked row as pk_id, which process
                    // stores as project_id for REQUEST_CODE_MOVE_TO_PROJECT.
                    bundle.putInt("project_id", projectId);
                    bundle.putInt("title_id", R.string.move_to);
                    bundle.putString("adapter", "project");
                    DialogFragment projectListDialog = new ActionModeDialogFragment();
                    projectListDialog.setArguments(bundle);
                    projectListDialog.setTargetFragment(DocumentsListFragment.this, REQUEST_CODE_MOVE_TO_PROJECT);
                    projectListDialog.show(getFragmentManager(), ActionModeDialogFragment.TAG);
                    return true;
                }
                case R.id.delete:
                    // Delete needs no dialog, and the delete branch of process never reads the
                    // null data.
                    process(REQUEST_CODE_DELETE, null);
                    return true;
                case R.id.dueDate: {
                    // The picked date is returned under DocumentsListFragment.TAG, the same key
                    // that process reads for REQUEST_CODE_DUE_DATE.
                    DialogFragment dueDateDialogFragment = DatePickerFragment.newInstance(DocumentsListFragment.TAG,
                            R.string.select_document_due_date, true);
                    dueDateDialogFragment.setTargetFragment(DocumentsListFragment.this, REQUEST_CODE_DUE_DATE);
                    dueDateDialogFragment.show(getFragmentManager(), DatePickerFragment.TAG);
                    return true;
                }
                case R.id.status: {
                    Bundle bundle = new Bundle();
                    bundle.putInt("project_id", projectId);
                    bundle.putInt("title_id", R.string.status);
                    bundle.putString("adapter", "status");
                    DialogFragment statusListDialog = new ActionModeDialogFragment();
                    statusListDialog.setArguments(bundle);
                    // Same dialog as move but with the status list; process stores pk_id as
                    // status_id.
                    statusListDialog.setTargetFragment(DocumentsListFragment.this, REQUEST_CODE_STATUS);
                    statusListDialog.show(getFragmentManager(), ActionModeDialogFragment.TAG);
                    return true;
                }
                default:
                    Toast.makeText(fragmentActivity, item.getTitle() + " clicked", Toast.LENGTH_SHORT).show();
                    // Returning false marks the item as not handled.
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Selection is cleared in both the grid and the adapter, so the next action mode
            // starts empty and a plain tap opens a document again.
            gridView.clearChoices();
            documentsListAdapter.getCheckedDocuments().clear();
            documentsListAdapter.notifyDataSetChanged();
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }
    }

    @Override
    public void process(int requestCode, Bundle data) {
        // The ids are read before the switch, so they reflect the selection that was active when
        // the dialog was opened.
        HashSet<Integer> documents = getCheckedDocumentIds();
        Bundle fieldsToChange = new Bundle();
        switch (requestCode) {
            case REQUEST_CODE_DUE_DATE:
                // Every code except delete needs non-null data; a null date is written as an empty
                // "due" string.
                Date dueDate = (Date)data.getSerializable(DocumentsListFragment.TAG);
                CharSequence sqLiteDueDate = dueDate != null ? Util.getDBFormatDateString(dueDate) : "";
                fieldsToChange.putString("due", String.valueOf(sqLiteDueDate));
                break;
            case REQUEST_CODE_MOVE_TO_PROJECT:
                fieldsToChange.putInt("project_id", data.getInt("pk_id"));
                break;
            case REQUEST_CODE_DELETE:
                fieldsToChange.putBoolean("isDeleted", true);
                break;
            case REQUEST_CODE_STATUS:
                fieldsToChange.putInt("status_id", data.getInt("pk_id"));
                break;
            // An unknown code still calls updateDocuments, with an empty field bundle.
            default:
                break;
        }

        dbHelper.updateDocuments(documents, fieldsToChange);
        // After the database write the action mode ends and the list reloads, so the changed
        // documents show at once.
        Util.copyDB();
        finishActionMode();
        restartLoader(projectId);
    }

    /**
     * The adapter calls this to start action mode, and onActivityCreated calls it when it restores
     * a saved selection.
     */
    private final DocumentsListAdapter.OnUpdateActionModeListener onUpdateActionModeListener = new DocumentsListAdapter.OnUpdateActionModeListener() {
        @Override
        public void onStartActionMode() {
            startActionMode();
        }
    };
}
