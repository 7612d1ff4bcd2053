/*
 * Shows a document step as a table of checkbox rows, one per checklist item loaded for this
 * document and step, each with an optional comment field. onActivityCreated starts a loader, and
 * its cursor goes to loadItemsIntoTableLayout, which builds the rows and fills
 * selectedCheckListItemSparseArray keyed by item id. Checkbox clicks and delayed comment edits
 * change the matching entry in that array and clear isCheckListSaved. save writes the whole array
 * and the document only while that flag is false. The array must exist before the cursor arrives,
 * so onActivityCreated creates it before starting the loader.
 */
package onsite.documents.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.loader.content.Loader;

import com.syvivia.onsite.R;

import java.util.Timer;
import java.util.TimerTask;

import onsite.common.model.SelectedCheckListItem;
import onsite.documents.loader.DocumentDetailsLoader;

public class CustomCheckListDocumentStepFragment extends
		AbstractDocumentStepFragment {

	public static final String TAG = CustomCheckListDocumentStepFragment.class
			.getSimpleName();

	private static final int checklist_item_layout = R.layout.document_controltype_custom_checklist_comment_item;

	private static final int resourceLayout = R.layout.document_controltype_custom_checklist_comment;

	/**
	 * Holds one SelectedCheckListItem per loaded row, keyed by item id. The listeners find their
	 * entry by the itemId tag on the row's views, so the tag and the key must name the same id, or
	 * get returns null.
	 */
	private SparseArray<SelectedCheckListItem> selectedCheckListItemSparseArray;

	private TableLayout tableLayoutCheckList;

	private int checkListColumnCount;

	/**
	 * Dirty flag: false once a click or comment edit has changed an item, and set back to true
	 * after save has written.
	 */
	private boolean isCheckListSaved;

	private View.OnClickListener onClickListener;

	private boolean hasComments;

	private LayoutInflater inflater;

	/**
	 * Packs the ids and this step's layout into the arguments read by the superclass. A null
	 * documentId fails with a NullPointerException when putInt unboxes it.
	 */
	public static AbstractDocumentStepFragment newInstance(
			Integer documentId, int templateStepId) {

		AbstractDocumentStepFragment documentStepFragment = new CustomCheckListDocumentStepFragment();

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

		this.inflater = inflater;

		tableLayoutCheckList = (TableLayout) view
				.findViewById(R.id.viewStub);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		selectedCheckListItemSparseArray = new SparseArray<SelectedCheckListItem>();

		// Starts clean, so a save before any change writes nothing.
		this.isCheckListSaved = true;

		this.hasComments = templateStep.getCheckListComments();
		
		if (!hasComments) {

			if (checkListColumnCount == -1) {
				this.checkListColumnCount = templateStep.getCheckListColumns();
			}

		} else {
			// with comments the checklist is a single column
			this.checkListColumnCount = 1;
		}

		this.onClickListener = new CheckListClickListener();

		Bundle args = new Bundle();
		// The step number offsets the checklist base id, so each step's loader gets its own id
		// within the category; for example, step 3 uses BASE_CHECKLIST_ITEMS_LOADER + 3.
		int loaderId = templateStep.getStepNo() + DocumentDetailsLoader.BASE_CHECKLIST_ITEMS_LOADER;
		args.putInt("LOADER_ID", loaderId);
		// restartLoader replaces any earlier loader with this id, and forceLoad starts the query
		// at once.
		loaderManager.restartLoader(loaderId, args, this).forceLoad();

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Only ids built from the checklist base get a DocumentDetailsLoader with document and
		// step arguments here; any other id goes to the superclass.
		if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_CHECKLIST_ITEMS_LOADER, id)) {

			args.putInt("DOCUMENT_ID", documentId);
			args.putInt("STEP_NUMBER", templateStep.getStepNo());

			return new DocumentDetailsLoader(fragmentActivity, args);
		} else {

			return super.onCreateLoader(id, args);
		}

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		if (DocumentDetailsLoader.isLoaderInCategory(DocumentDetailsLoader.BASE_CHECKLIST_ITEMS_LOADER, loader.getId())) {

			loadItemsIntoTableLayout(cursor);

		} else {

			super.onLoadFinished(loader, cursor);
		}
	}

	@Override
	public void save() {
		if (!isCheckListSaved) {
			dbHelper.saveSelectedCheckListItem(selectedCheckListItemSparseArray);
			super.saveDocument();
			isCheckListSaved = true;
		}
	}

	private void loadItemsIntoTableLayout(Cursor cursor) {

		int rowCount = cursor.getCount();

		for (int i = 0; i < rowCount; i++) {

			cursor.moveToPosition(i);

			SelectedCheckListItem selectedCheckListItem = new SelectedCheckListItem(
					cursor);

			this.selectedCheckListItemSparseArray.put(
					selectedCheckListItem.getItemId(), selectedCheckListItem);

			TableRow tableRow = (TableRow) inflater.inflate(
					checklist_item_layout, null);
			
			CheckBox checkBoxItem = (CheckBox)tableRow.findViewById(R.id.checkBoxItem);
						
			EditText editTextComment = (EditText)tableRow.findViewById(R.id.editTextCheckListComment);
			
			// The row's itemId becomes the tag of both the checkbox and the comment field, which
			// is how the click listener and the comment watcher find the item later.
			Integer tag = cursor.getInt(cursor.getColumnIndex("itemId"));
			checkBoxItem.setTag(tag);
			
			editTextComment.setTag(tag);
			
			checkBoxItem.setChecked(cursor.getInt(cursor.getColumnIndex("isChecked")) == 1);
			checkBoxItem.setOnClickListener(this.onClickListener);
			
			editTextComment.setText(cursor.getString(cursor
					.getColumnIndex("comment")));
			
			if (this.hasComments) {
				
				// The watcher is attached after setText, so filling in the stored comment does not
				// mark the checklist unsaved.
				editTextComment.addTextChangedListener(new CommentTextWatcher(editTextComment));
			} else {
								
				editTextComment.setVisibility(View.GONE);
			}
			
			checkBoxItem.setText(cursor.getString(cursor
					.getColumnIndex("name")));
			
			tableLayoutCheckList.addView(tableRow);
		}

		if (rowCount > 0) {
			cursor.close();
		}
	}

	/**
	 * Reads the checkbox state after the click has toggled it and copies it into the item keyed by
	 * the checkbox tag.
	 */
	private class CheckListClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			CheckBox checkBox = (CheckBox) view;
			boolean newCheckedState = checkBox.isChecked();
			Integer itemId = (Integer) checkBox.getTag();
			
			SelectedCheckListItem selectedCheckListItem = selectedCheckListItemSparseArray
					.get(itemId);
			
			selectedCheckListItem.setIsChecked(newCheckedState);

			isCheckListSaved = false;
		}

	}

	private class CommentTextWatcher implements TextWatcher {

		private EditText editText;

		public CommentTextWatcher(EditText editText) {
			
			this.editText = editText;
		}

		private Timer timer = new Timer();

		@Override
		public void afterTextChanged(final Editable s) {

			// Cancelling and replacing the timer drops the task from the previous keystroke, so
			// only the last edit within the wait period reaches the item.
			timer.cancel();
			timer = new Timer();

			final String text = s.toString();
			final Integer editTextItemId = (Integer) editText.getTag();
			timer.schedule(pendingEdit = new TimerTask() {

				@Override
				public void run() {
					synchronized (CustomCheckListDocumentStepFragment.this) {
						// Runs on the timer's thread, not the UI thread. The row and text were read
						// on the UI thread when they were typed.
						SelectedCheckListItem selectedCheckListItem = selectedCheckListItemSparseArray
								.get(editTextItemId);
					
						selectedCheckListItem.setComment(text);

						isCheckListSaved = false;
					}
				}
			}, WAIT_PERIOD_FOR_EDITTEXT_WATCH);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	}

}
