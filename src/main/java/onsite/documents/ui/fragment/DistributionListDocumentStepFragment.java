/*
 * Sets up a document step shown as a list of checkboxes, one per cursor row, each tagged with that
 * row's _id. loadItemsIntoLayout adds them to the view-stub container that onCreateView finds.
 */
package onsite.documents.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.syvivia.onsite.R;

public class DistributionListDocumentStepFragment extends
		AbstractDocumentStepFragment {

	public static final String TAG = DistributionListDocumentStepFragment.class
			.getSimpleName();

	private static final int resourceLayout = R.layout.document_controltype_distribution_list;

	private static final int distribution_list_item_layout = R.layout.document_controltype_distribution_list_item;
	
	private boolean isDistributionListSaved;

	private LinearLayout linearLayout;

	private LayoutInflater inflater;

	private View.OnClickListener onClickListener;

	/**
	 * Uses the same argument layout as the other step fragments; a null documentId fails when
	 * putInt unboxes it.
	 */
	public static AbstractDocumentStepFragment newInstance(Integer documentId,
			int templateStepId) {

		AbstractDocumentStepFragment documentStepFragment = new DistributionListDocumentStepFragment();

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

		linearLayout = (LinearLayout) view
				.findViewById(R.id.viewStub);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.isDistributionListSaved = true;
	}

	@Override
	protected void save() {

	}

	private void loadItemsIntoLayout(Cursor cursor) {

		int rowCount = cursor.getCount();

		for (int i = 0; i < rowCount; i++) {

			cursor.moveToPosition(i);

			// Inflated with no parent, so the item layout's own layout_ attributes are not applied
			// and addView gives the checkbox the LinearLayout's default parameters.
			CheckBox checkBox = (CheckBox) inflater.inflate(
					distribution_list_item_layout, null);

			int id = cursor.getInt(cursor
					.getColumnIndex("_id"));
			// Tags each checkbox with its row's _id, the only link from a checkbox back to its
			// cursor row.
			checkBox.setTag(id);

			linearLayout.addView(checkBox);
		}

		if (rowCount > 0) {
			cursor.close();
		}

	}

}
