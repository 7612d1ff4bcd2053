package onsite.common.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.syvivia.onsite.R;

import java.util.HashMap;
import java.util.HashSet;

import onsite.common.adapter.CustomSimpleCursorAdapter;
import onsite.common.model.DocumentStatus;
import onsite.common.model.IssueCategory;
import onsite.common.model.IssueEscalation;
import onsite.common.model.IssueStatus;
import onsite.common.model.Template;
import onsite.common.orm.DatabaseHelper;
import onsite.common.util.Preferences;
import onsite.issues.adapter.IssueDetailsListAdapter;
import onsite.issues.loader.IssueDetailsLoader;

/**
 * Shows a list page UI with the requested filter items as this controls the filter behavior
 */
public class FilterByListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Serves as the fragment tag, the argument key for the filter tag and the saved-state key for
     * the filter tag.
     */
    public static final String TAG = "FilterByListFragment";

    private IssueDetailsListAdapter adapter;
    private FragmentActivity fragmentActivity;

    private String filterTag;

    /**
     * Holds list-view state keyed by filter tag. It is filled only when state is restored, and
     * then takes precedence over the stored preferences.
     */
    private HashMap<String, Parcelable> localFilterPreferences;

    private ListView listView;

    /**
     * Row 0 is the "All" item. "All" and the specific items are mutually exclusive, so checking
     * either side unchecks the other.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
            if (position == 0) {
                //Selecting the "All" item deselects all other options
                FilterByListFragment.this.listView.clearChoices();
                FilterByListFragment.this.listView.setItemChecked(0, true);
            } else {
                FilterByListFragment.this.listView.setItemChecked(0, false);
            }
        }
    };

    public FilterByListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_by_list, container, false);

        //Fetch the list view which shows the filter items
        listView = view.findViewById(R.id.filter_by_attribute_list);
        // Multiple-choice mode is what lets setItemChecked and getCheckedItemPositions track
        // several rows.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setClickable(true);
        listView.setOnItemClickListener(onItemClickListener);

        //Initialize the hash-map
        localFilterPreferences = new HashMap<>();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Retrieve the parameters from fetch call
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The tag must come from the arguments or the saved state. The equals chain below
            // dereferences it.
            filterTag = bundle.getString(TAG);
        }

        fragmentActivity = getActivity();

        //Restore state after orientation changes
        if (savedInstanceState != null) {
            //Retrieve the current filter tag
            String savedFilterTag = (String) savedInstanceState.get(TAG);

            //Save the current filter tag
            filterTag = savedFilterTag;

            //Save the current list view current state
            localFilterPreferences.put(savedFilterTag, savedInstanceState.getParcelable(savedFilterTag));
        }

        //which adapter to be used for binding adapter
        int loaderId = IssueDetailsLoader.IGNORE;
        // Each loader id must match a case in onCreateLoader, onLoadFinished and onLoaderReset. An
        // unrecognised tag keeps IGNORE and no column mapping.
        String[] cursorFrom = null;
        String cursorTo = "_id";
        if (filterTag.equals(IssueCategory.TAG)) {
            //Issue Categories
            cursorFrom = CustomSimpleCursorAdapter.ISSUE_CATEGORY_FROM_COLUMN;
            loaderId = IssueDetailsLoader.CATEGORY_LOADER;
        } else if (filterTag.equals(IssueEscalation.TAG)) {
            //Issue Escalations
            cursorFrom = CustomSimpleCursorAdapter.ISSUE_ESCALATION_FROM_COLUMN;
            loaderId = IssueDetailsLoader.ESCALATION_LOADER;
        } else if (filterTag.equals(IssueStatus.TAG)) {
            //Issue Status
            cursorFrom = CustomSimpleCursorAdapter.ISSUE_STATUS_FROM_COLUMN;
            loaderId = IssueDetailsLoader.STATUS_LOADER;
        } else if (filterTag.equals(DocumentStatus.TAG)) {
            //Document Status
            cursorFrom = CustomSimpleCursorAdapter.DOCUMENT_STATUS_FROM_COLUMN;
            loaderId = IssueDetailsLoader.DOCUMENT_STATUS_LOADER;
        } else if (filterTag.equals(Template.TAG)) {
            //Templates
            cursorFrom = CustomSimpleCursorAdapter.TEMPLATE_FROM_COLUMN;
            loaderId = IssueDetailsLoader.TEMPLATE_LOADER;
        } else {
            cursorTo = null;
        }

        adapter = new IssueDetailsListAdapter(fragmentActivity, cursorFrom, cursorTo);

        //Source items into the adapter
        listView.setAdapter(adapter);

        //Initiate the loader call to fetch the data in a background thread
        LoaderManager loaderManager = fragmentActivity.getSupportLoaderManager();
        // The activity's loader manager is shared by the whole activity, so these ids must be
        // unique there. initLoader returns an existing loader with the same id instead of creating
        // a new one.
        Loader<Cursor> loader = loaderManager.initLoader(loaderId, null, this);

        //Manually trigger the background thread which was initiated
        loader.forceLoad();
    }

    //Save current items and its states on orientation changes
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Save the filter tag
        outState.putString(TAG, filterTag);

        //Save the current items and their states
        outState.putParcelable(filterTag, listView.onSaveInstanceState());
    }

    //onCreate the loader object
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        //Create the relevant loader with the ALL label, so every filter item is listed
        DatabaseHelper.NONE_OR_ALL_LABEL allAlertType = DatabaseHelper.NONE_OR_ALL_LABEL.ALL;
        // The loader id doubles as the query type. The ALL label is passed by ordinal, so
        // reordering that enum changes the value sent.
        switch (loaderId) {
            case IssueDetailsLoader.CATEGORY_LOADER:
                return new IssueDetailsLoader(fragmentActivity, IssueDetailsLoader.CATEGORY_LOADER, allAlertType.ordinal(), 0, false);
            case IssueDetailsLoader.ESCALATION_LOADER:
                return new IssueDetailsLoader(fragmentActivity, IssueDetailsLoader.ESCALATION_LOADER, allAlertType.ordinal(), 0, false);
            case IssueDetailsLoader.STATUS_LOADER:
                return new IssueDetailsLoader(fragmentActivity, IssueDetailsLoader.STATUS_LOADER, allAlertType.ordinal(), 0, false);
            case IssueDetailsLoader.TEMPLATE_LOADER:
                return new IssueDetailsLoader(fragmentActivity, IssueDetailsLoader.TEMPLATE_LOADER, allAlertType.ordinal(), 0, false);
            case IssueDetailsLoader.DOCUMENT_STATUS_LOADER:
                return new IssueDetailsLoader(fragmentActivity, IssueDetailsLoader.DOCUMENT_STATUS_LOADER, allAlertType.ordinal(), 0, false);
        }

        // Any other id yields no loader.
        return null;
    }

    //onChange of the data made by the loader
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is swapped in before check states are applied, so the rows exist when
        // setItemChecked runs.
        int loaderId = loader.getId();
        switch (loaderId) {
            case IssueDetailsLoader.CATEGORY_LOADER:
            case IssueDetailsLoader.ESCALATION_LOADER:
            case IssueDetailsLoader.STATUS_LOADER:
            case IssueDetailsLoader.TEMPLATE_LOADER:
            case IssueDetailsLoader.DOCUMENT_STATUS_LOADER:
                //Set the items to the adapter and set to notify any observers of datasets changed
                adapter.swapCursor(data);
                adapter.notifyDataSetChanged();
                break;
        }

        //Load the filter preferences for the current filter tag
        loadFilterPreferences(data);
    }

    //onRelease the loader created with specific id
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int loaderId = loader.getId();
        switch (loaderId) {
            case IssueDetailsLoader.CATEGORY_LOADER:
            case IssueDetailsLoader.ESCALATION_LOADER:
            case IssueDetailsLoader.STATUS_LOADER:
            case IssueDetailsLoader.TEMPLATE_LOADER:
            case IssueDetailsLoader.DOCUMENT_STATUS_LOADER:
                //Swap the current cursor by a null cursor
                adapter.swapCursor(null);
        }
    }

    //Save the filter preferences to the preferences
    public void saveFilterPreferences() {
        //Retrieve the highlighted items which are selected by the user
        HashSet<String> selectedItemsSet = getCheckedItemPositions();

        //Store the selected items in the shared preferences using filter tag value as the key, which will be a unique identifier for each different filter attribute
        Preferences.setFilterPreference(fragmentActivity, filterTag, selectedItemsSet);
    }

    //Load the filter preference for the selected filter attribute value
    private void loadFilterPreferences(Cursor data) {
        // Restored list state wins over shared preferences only right after a recreation.
        if (localFilterPreferences.containsKey(filterTag)) {
            //Load the previous state from the hash-map, which is only used on orientation changes
            Parcelable parcelable = localFilterPreferences.get(filterTag);

            //Load the currently selected items in the list-view
            listView.onRestoreInstanceState(parcelable);
        } else {
            //Retrieve the highlighted positions from shared preferences, with filter tag as key to retrieve the actual values
            HashSet<String> selectedItemsSet = (HashSet<String>) Preferences.getFilterPreference(fragmentActivity, filterTag);

            //Iterate the complete list of items stored in the adapter, and check them if they are present in the retrieved and stored set from shared preferences
            int itemCount = data.getCount();
            for (int itemPosition = 0; itemPosition < itemCount; itemPosition++) {
                data.moveToPosition(itemPosition);

                //check if the item is present in the set or not- highlight it if present, else dont make any action
                if (selectedItemsSet.contains(data.getString(0))) {
                    //Set to highlighted
                    listView.setItemChecked(itemPosition, true);
                }
            }
        }
    }

    //Get the list containing the text of the selected items
    private HashSet<String> getCheckedItemPositions() {
        //Result set
        HashSet<String> selectedItemsSet = new HashSet<>();

        //Early exit set, if it is a ALL ort NONE case, then save just that option directly without reading the list of selected items
        boolean isAllOrNoneSelected = false;

        //Fetch all the positions
        SparseBooleanArray checked = listView.getCheckedItemPositions();

        //Iterate through the set to determine whether or not an options is seletced
        int arraySize = checked.size();
        // SparseBooleanArray keys are ascending, so a checked row 0 comes first and the set then
        // holds only the ALL label.
        for (int i = 0; isAllOrNoneSelected == false && i < arraySize; i++) {
            //fetch the key with index and make relavant action
            int key = checked.keyAt(i);
            // Unchecking a row leaves its entry with value false, so the value must be tested as
            // well as the key.
            if (checked.get(key, false)) {
                if (key == 0) {
                    //Earlier exit from the loop, if the ALL item is selected
                    selectedItemsSet.add(DatabaseHelper.NONE_OR_ALL_LABEL.ALL.toString());
                    isAllOrNoneSelected = true;

                } else {
                    //Fetch the text from the current cursor and store only those items which are checked
                    Cursor cursor = adapter.getCursor();
                    // The list position equals the cursor row, because every row, including "All",
                    // comes from the cursor.
                    cursor.moveToPosition(key);

                    //Fetch the text from the current list-item and add it to the set
                    selectedItemsSet.add(cursor.getString(cursor.getColumnIndex("name")));
                }
            }
        }

        //Special case, where nothing is checked, save "All"
        if (selectedItemsSet.isEmpty()) {
            // This also covers a row checked and then unchecked, which leaves an entry with value
            // false.
            selectedItemsSet.add(DatabaseHelper.NONE_OR_ALL_LABEL.ALL.toString());
        }

        return selectedItemsSet;
    }
}
