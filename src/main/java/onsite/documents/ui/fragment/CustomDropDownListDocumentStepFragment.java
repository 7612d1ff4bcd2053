/*
 * Shows a document step as a named spinner of list items plus a free-text field, and records one
 * chosen or typed item per document and step. onActivityCreated binds the spinner to a cursor
 * adapter and starts a loader. onLoadFinished swaps in the rows and restores the saved choice, and
 * only then attaches the selection listener and the text watcher. Both listeners update
 * selectedDropDownListItem, creating it on first use, and clear isDropDownListItemSaved. save
 * writes the item and the document only while that flag is false.
 */
package onsite.documents.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.loader.content.Loader;

import com.syvivia.onsite.R;

import java.util.Timer;
import java.util.TimerTask;

import onsite.common.adapter.CustomSimpleCursorAdapter;
import onsite.common.model.SelectedDropDownListItem;
import onsite.documents.loader.DocumentDetailsLoader;

public class CustomDropDownListDocumentStepFragment extends
		AbstractDocumentStepFragment {

	public static final String TAG = CustomDropDownListDocumentStepFragment.class
			.getSimpleName();

	private static final int resourceLayout = R.layout.document_controltype_custom_dropdown_list;

	private SimpleCursorAdapter dropDownListAdapter;

	/**
	 * The saved or pending choice for this document and step. It is null until it is loaded from
	 * the database or first made by a listener.
	 */
	private SelectedDropDownListItem selectedDropDownListItem;

	private TextView dropDownListName;

	private Spinner spinnerDropDownListItems;

	private EditText editTextOther;

	private boolean isDropDownListItemSaved;

	/**
	 * Id of the row at position 1, the first row the restore loop considers. It names the item
	 * when a row tagged -1 is chosen or when text is typed before any selection. Zero means it is
	 * not yet known.
	 */
	private int firstSpinnerSelectionId;

	public static AbstractDocumentStepFragment newInstance(Integer documentId,
			int templateStepId) {

		AbstractDocumentStepFragment documentStepFragment = new CustomDropDownListDocumentStepFragment();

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

		dropDownListName = (TextView) view
				.findViewById(R.id.dropDownListName);

		spinnerDropDownListItems = (Spinner) view
				.findViewById(R.id.spinnerDropDownListItems);

		editTextOther = (EditText) view.findViewById(R.id.editTextOther);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.isDropDownListItemSaved = true;

		this.firstSpinnerSelectionId = 0;

		String dropDownName = templateStep.getDropDownList().getName();

		dropDownListName.setText(dropDownName);

		this.dropDownListAdapter = new DropDownListAdapter(fragmentActivity);

		spinnerDropDownListItems.setAdapter(dropDownListAdapter);

		dropDownListAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

		Bundle args = new Bundle();

		// Offsets the drop-down base id by the step number, so each step's loader has its own id.
		int loaderId = templateStep.getStepNo() + DocumentDetailsLoader.BASE_DROPDOWN_LIST_ITEMS_LOADER;

		args.putInt("LOADER_ID", loaderId);

		loaderManager.restartLoader(loaderId, args, this).forceLoad();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_DROPDOWN_LIST_ITEMS_LOADER, id)) {

			args.putInt("INTEGER_ID", templateStep
					.getDropDownList().getId());

			return new DocumentDetailsLoader(fragmentActivity, args);

		} else {

			return super.onCreateLoader(id, args);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_DROPDOWN_LIST_ITEMS_LOADER, loader.getId())) {

			// changeCursor closes any previous cursor the adapter held.
			dropDownListAdapter.changeCursor(cursor);
			
			dropDownListAdapter.notifyDataSetChanged();
			
			int documentIdColumn = cursor
					.getColumnIndex("_id");
			int nameColumn = cursor
					.getColumnIndex("name");

			int spinnerSelectedItem = 0;

			int spinnerListSize = cursor.getCount();

			// remember the id of the first real item of the spinner list
			if (this.firstSpinnerSelectionId == 0 && cursor.moveToPosition(1)) {
				// Reached only when no id is known yet and the list has at least two rows; once
				// set, the id is kept across reloads.
				this.firstSpinnerSelectionId = cursor
						.getInt(documentIdColumn);
			}

			selectedDropDownListItem = dbHelper.getSelectedDropDownListItem(
					documentId, templateStepId);

			// Searches from position 1 for the saved item id. If that row's name equals the saved
			// name, the spinner goes there. Otherwise the saved name was typed text, so it goes
			// into editTextOther and the spinner stays at 0. For example, saved id 7 named "Loose
			// gravel" against row 3 with _id 7 named "Gravel" puts "Loose gravel" in the text
			// field.
			for (int i = 1; selectedDropDownListItem != null
					&& i < spinnerListSize; i++) {

				String savedDropDownListName = selectedDropDownListItem
						.getName();

				int savedDropDownListItemId = selectedDropDownListItem
						.getItemId();

				if (cursor.moveToPosition(i)) {
					String spinnerItemName = cursor.getString(nameColumn);

					if (savedDropDownListItemId == cursor
							.getInt(documentIdColumn)) {

						if (spinnerItemName.equals(savedDropDownListName)) {

							spinnerSelectedItem = i;
						
							break;
						} else {
							editTextOther.setText(savedDropDownListName);
							break;
						}
					}
				}
			}

			spinnerDropDownListItems.setOnItemSelectedListener(null);

			spinnerDropDownListItems.setSelection(spinnerSelectedItem, false);

			spinnerDropDownListItems
					.setOnItemSelectedListener(onItemSelectedListener);
			
			// The watcher is attached after the restore may have filled editTextOther, so that
			// restored text does not schedule an edit.
			editTextOther.addTextChangedListener(onCustomDropDownListTitle);

		} else {

			super.onLoadFinished(loader, cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_DROPDOWN_LIST_ITEMS_LOADER, loader.getId())) {

			// Drops the adapter's reference to the loader's cursor before the superclass handles
			// the reset; swapCursor does not close that cursor.
			dropDownListAdapter.swapCursor(null);

		} 

		super.onLoaderReset(loader);
	}

	@Override
	protected void save() {
		if (!isDropDownListItemSaved) {
			dbHelper.saveSelectedDropDownListItem(selectedDropDownListItem);
			super.saveDocument();
			isDropDownListItemSaved = true;
		}

	}

	/**
	 * Takes the item id from the chosen row's tag, mapping -1 to firstSpinnerSelectionId. It takes
	 * the name from editTextOther if that holds non-blank text, or else from the row's label. So
	 * with "Sand" selected and "  Fine sand " typed, the stored name is "Fine sand".
	 */
	private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View selectedView,
				int position, final long id) {

			if (parent.getId() == R.id.spinnerDropDownListItems) {

				TextView selectedItem = (TextView) selectedView;

				Integer selecteditemId = (Integer) selectedItem.getTag();

				if (selecteditemId.intValue() == -1) {
					selecteditemId = firstSpinnerSelectionId;
				}

				// The first choice for this step creates the item and binds it to the document and
				// step before the id and name are set.
				if (selectedDropDownListItem == null) {
					selectedDropDownListItem = new SelectedDropDownListItem();
					selectedDropDownListItem.setStepNo(templateStepId);
					selectedDropDownListItem.setDocumentId(documentId);
				}

				selectedDropDownListItem.setItemId(selecteditemId);

				String typedNameItsemsEmpty = editTextOther.getText().toString()
						.trim();
				
				String selectedDropDownListItemName;

				if (TextUtils.isEmpty(typedNameItsemsEmpty)) {
					selectedDropDownListItemName = selectedItem.getText()
							.toString();
				} else {
					selectedDropDownListItemName = typedNameItsemsEmpty;
				}

				selectedDropDownListItem.setName(selectedDropDownListItemName);

				isDropDownListItemSaved = false;
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private TextWatcher onCustomDropDownListTitle = new TextWatcher() {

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

			// Debounced like the other fields: the text is taken 250 ms after the last change, on
			// the timer's thread, or at once by a save.
			timer.cancel();
			timer = new Timer();

			// Cleared text names the item by the row chosen in the list, as a selection does.
			View chosen = spinnerDropDownListItems.getSelectedView();
			final String text = TextUtils.isEmpty(s.toString().trim()) && chosen != null
					? ((TextView) chosen).getText().toString() : s.toString();
			timer.schedule(pendingEdit = new TimerTask() {

				@Override
				public void run() {
					synchronized (CustomDropDownListDocumentStepFragment.this) {

						// Typing before any selection creates the item under
						// firstSpinnerSelectionId, so a typed name is stored against the first
						// real row.
						if (selectedDropDownListItem == null) {
							selectedDropDownListItem = new SelectedDropDownListItem();
							selectedDropDownListItem.setStepNo(templateStepId);
							selectedDropDownListItem.setDocumentId(documentId);
							selectedDropDownListItem
									.setItemId(firstSpinnerSelectionId);
						}
					
						// Trimmed here as well; the empty check above also trims, so
						// whitespace-only text falls back to the chosen row's label.
						selectedDropDownListItem.setName(text.trim());

						isDropDownListItemSaved = false;
					}
				}
			}, WAIT_PERIOD_FOR_EDITTEXT_WATCH);

		}
	};

	/**
	 * Binds spinner rows using spinnerLayout and the drop-down source column, passing "_id", the
	 * same column onLoadFinished matches saved ids against.
	 */
	private class DropDownListAdapter extends CustomSimpleCursorAdapter {

		public DropDownListAdapter(Context context) {
			super(context, spinnerLayout,
					CustomSimpleCursorAdapter.DROPDOWN_LIST_FROM_COLUMN,
					"_id");

		}

	}
}
