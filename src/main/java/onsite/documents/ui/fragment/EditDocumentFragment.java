/*
 * Drives step-by-step editing of one stored document: a list of template steps in a sliding pane
 * sits beside a view pager of step fragments, and both follow one shared position. The list, the
 * previous/next menu items and the saved or argument position all set that index, and updateView
 * then saves the page being left, moves the pager and the list highlight, and sets the subtitle.
 * After each move changeToNextOrFinish reloads the document. If it is not private, it is marked
 * private under the current staff resource and saved. An inner action bar helper switches the home
 * button with the pane state.
 */
package onsite.documents.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syvivia.onsite.R;

import java.util.Date;

import onsite.common.custom.CustomViewPager;
import onsite.common.model.Document;
import onsite.common.model.DocumentStatus;
import onsite.common.model.Resource;
import onsite.common.model.Template;
import onsite.common.orm.DatabaseHelper;
import onsite.common.util.Util;
import onsite.documents.adapter.DocumentStepsAdapter;
import onsite.documents.adapter.TemplateStepsAdapter;
import onsite.issues.ui.fragment.GenericEditFragment;

/**
 * Several GenericEditFragment hooks are left as stubs: nothing is returned, discarded or validated
 * here.
 */
public class EditDocumentFragment extends GenericEditFragment {

	private ListView listView;
	private SlidingPaneLayout slidingPaneLayout;
	private CustomViewPager customViewPager;
	private TemplateStepsAdapter templateStepsAdapter;

	private Document document;

	/**
	 * Read from resources and reapplied to the pane on every slide event.
	 */
	private int parallaxDistance;

	private ActionBarHelper mActionBar;

	private MenuItem done;
	private MenuItem cancel;
	private MenuItem edit;
	private MenuItem signoff;
	private MenuItem prev;
	private MenuItem next;

	private Template template;

	/**
	 * When true, the step list pane is opened as soon as the activity is created.
	 */
	private boolean openDrawerLayout;

	private FragmentPagerAdapter fragmentPagerAdapter;

	/**
	 * Used both as the pager page index and as the list row index, so the two are assumed to line
	 * up.
	 */
	private int currentlyAtPosition;

	/**
	 * Cached page count; index fragmentCount - 1 is treated as the final step, where Next becomes
	 * Finish.
	 */
	private int fragmentCount;

	public static final String TAG = EditDocumentFragment.class.getSimpleName();

	private int documentId;

	/**
	 * Looked up by the name "Private" and may be null, so changeToNextOrFinish retries the lookup.
	 */
	private DocumentStatus privateStatus;

	/**
	 * Optional argument key giving the step index to open first.
	 */
	public static final String JUMP_TO_STEP = "jump_to_step";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.edit_document, container, false);

		slidingPaneLayout = (SlidingPaneLayout) view
				.findViewById(R.id.sliding_pane_layout);
		listView = (ListView) slidingPaneLayout.findViewById(R.id.left_pane);
		customViewPager = (CustomViewPager) slidingPaneLayout
				.findViewById(R.id.right_pane);

		parallaxDistance = getResources().getInteger(R.integer.parallax_distance);
		
		openDrawerLayout = getResources().getBoolean(R.bool.open_drawer_layout_on_document_edit);

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		
		super.onActivityCreated(savedInstanceState);
				
		Bundle bundle = getArguments();

		documentId = bundle.getInt("document_number");
		
		if (bundle.containsKey(JUMP_TO_STEP)) {

			currentlyAtPosition = bundle.getInt(JUMP_TO_STEP);

			// The key is removed from the arguments bundle so it is not applied again on a later
			// pass.
			bundle.remove(JUMP_TO_STEP);
		}

		document = dbHelper.getDocument(documentId);

		template = document.getTemplate();

		slidingPaneLayout.setPanelSlideListener(new SliderListener());
		
		if(openDrawerLayout) {
			slidingPaneLayout.openPane();
		}

		mActionBar = createActionBarHelper();
		mActionBar.init();

		mActionBar.setTitle(document.getName());

		// FirstLayoutListener syncs the home button with the pane state once the first layout has
		// measured whether the pane can slide.
		ViewTreeObserver treeObserver = slidingPaneLayout.getViewTreeObserver();
		treeObserver.addOnGlobalLayoutListener(new FirstLayoutListener());

		templateStepsAdapter = new TemplateStepsAdapter(fragmentActivity);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(templateStepsAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				currentlyAtPosition = position;
				// Passing true saves the edits of the page still shown before the pager moves.
				updateView(true);

			}

		});

		// Template steps wrapped between a "Start" and a "Finish" entry
		MatrixCursor startCursor = new MatrixCursor(
				TemplateStepsAdapter.FROM_COLUMN);
		// The padding rows fill every FROM_COLUMN column, with -1 in the id-like fields. For
		// example, a template with 3 steps gives 5 rows: Start at 0, the steps at 1 to 3 and
		// Finish at 4.
		startCursor.addRow(new String[] { "Start", "-1", "-1", "-1" });
		
		MatrixCursor endCursor = new MatrixCursor(
				TemplateStepsAdapter.FROM_COLUMN);
		endCursor.addRow(new String[] { "Finish", "-1", "-1", "-1" });

		MergeCursor mergeCursor = new MergeCursor(new Cursor[] { startCursor,
				dbHelper.getTemplateStepsCursor(document.getTemplateId()), endCursor });
		
		templateStepsAdapter.changeCursor(mergeCursor);
		
		templateStepsAdapter.notifyDataSetChanged();

		// Built only after the merged cursor is in place, because it receives the list adapter.
		fragmentPagerAdapter = new DocumentStepsAdapter(
				getChildFragmentManager(), document.getId(),
				templateStepsAdapter);

		customViewPager.setAdapter(fragmentPagerAdapter);

		fragmentCount = fragmentPagerAdapter.getCount();

		// A limit equal to the page count keeps every step page attached instead of destroying
		// those off-screen.
		customViewPager.setOffscreenPageLimit(fragmentCount);

		// A saved position takes precedence over the JUMP_TO_STEP argument.
		if (savedInstanceState != null)
			currentlyAtPosition = savedInstanceState.getInt(TAG, 0);
		
		
		privateStatus = dbHelper.getDocumentStatus("Private");

		// False because no page has been shown yet, so there are no edits to save.
		updateView(false);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object getModifiedEntity() {
		return null;
	}

	@Override
	public void discardContent() {

	}

	@Override
	public boolean validateRequiredFields() {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putInt(TAG, currentlyAtPosition);
	}
	
	/**
	 * Forwards result data to the step fragment at the current position; changeToNextOrFinish
	 * calls it with null on the last step.
	 */
	public void updateData(Intent data) {
		AbstractDocumentStepFragment abstractDocumentStepFragment = (AbstractDocumentStepFragment) fragmentPagerAdapter
				.getItem(currentlyAtPosition);
		abstractDocumentStepFragment.updateData(data);
	}

	/**
	 * Save first, because getCurrentItem still returns the page being left; the pager, list
	 * highlight, scroll position and subtitle then move to currentlyAtPosition.
	 */
	private void updateView(boolean save) {

		if (save) {
			int currentItem = customViewPager.getCurrentItem();

			AbstractDocumentStepFragment abstractDocumentStepFragment = (AbstractDocumentStepFragment) fragmentPagerAdapter
					.getItem(currentItem);
			abstractDocumentStepFragment.saveEdits();
		}

		customViewPager.setCurrentItem(currentlyAtPosition);

		templateStepsAdapter.setSelectedItem(currentlyAtPosition);

		templateStepsAdapter.notifyDataSetChanged();

		listView.setSelection(currentlyAtPosition);

		mActionBar.setSubTitle(fragmentPagerAdapter
				.getPageTitle(currentlyAtPosition));

		changeToNextOrFinish();

	}

	/**
	 * Keeps references to the items for changeToNextOrFinish. Until this runs, next is null and
	 * that method returns early. Only the previous and next items are shown.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		done = menu.findItem(R.id.done);
		cancel = menu.findItem(R.id.cancel);

		prev = menu.findItem(R.id.previous);
		next = menu.findItem(R.id.next);

		edit = menu.findItem(R.id.edit);
		signoff = menu.findItem(R.id.sign_off);

		done.setVisible(false);
		cancel.setVisible(false);
		edit.setVisible(false);
		signoff.setVisible(false);

		prev.setVisible(true);
		next.setVisible(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// Home only opens the step list when it is closed; in every other case the item is still
		// reported as handled.
		if (id == android.R.id.home && !slidingPaneLayout.isOpen()) {
			slidingPaneLayout.smoothSlideOpen();

		} else if (id == R.id.previous) {

			int currentItem = customViewPager.getCurrentItem();

			// Previous does nothing on the first page.
			if (currentItem > 0) {

				currentlyAtPosition = currentItem - 1;

				updateView(true);

				Util.copyDB();

				changeToNextOrFinish();
			}

		} else if (id == R.id.next) {

			int currentItem = customViewPager.getCurrentItem();

			// Next advances while pages remain. With 5 pages, index 3 goes to 4, and at index 4
			// the branch below leaves the screen through the activity's back handling.
			if (currentItem < fragmentCount - 1) {

				currentlyAtPosition = currentItem + 1;

				updateView(true);

				Util.copyDB();

				changeToNextOrFinish();

			} else if (currentItem == fragmentCount -1) {
				
				fragmentActivity.onBackPressed();
			}

		}

		// Every item is reported as consumed, including ones no branch handles.
		return true;

	}

	/**
	 * Reloads the document from the database each time, so the status check sees the latest saved
	 * state before the menu titles are set.
	 */
	private void changeToNextOrFinish() {
		
		
		if(next == null)
			return;
		
		document = dbHelper.getDocument(documentId);
		
		// A document that is not private is switched to private and re-stamped with the current
		// staff member as creator, plus an update op code and modified date.
		if(!document.getDocumentStatus().isPrivate()) {
			
			if(privateStatus == null) {
				privateStatus = dbHelper.getDocumentStatus("Private");
			}

			// If no "Private" status exists, the document is left unchanged.
			if(privateStatus != null) {
				
				Resource staff = dbHelper.getCurrentStaffResource();
				
				if(staff != null)
					document.setCreatorId(staff.getId());//Steps has been modified so change the creator
				
				document.setDocumentStatus(privateStatus);//and status to private
				document.setOpCode(DatabaseHelper.OP_CODE_UPDATE);
				document.setModifiedDate(new Date());
				
				dbHelper.saveDocument(document);
				
				Util.showShortDurationToast(fragmentActivity, "Document status changed to private");
				
			}
			
		}
		

		
		// On the last page the step fragment gets updateData(null) and Next is relabelled Finish.
		if (currentlyAtPosition == fragmentCount - 1) {
			updateData(null);
			next.setTitle(R.string.finish);
		} else {
			next.setTitle(R.string.next);
		}

		// Previous is hidden on the first page and shown on every other page.
		if (currentlyAtPosition == 0) {
			prev.setVisible(false);

		} else {
			prev.setVisible(true);
		}
	}

	/**
	 * Relays pane open and close events to the action bar helper.
	 */
	private class SliderListener extends SlidingPaneLayout.SimplePanelSlideListener {

		@Override
		public void onPanelOpened(View panel) {
			mActionBar.onPanelOpened();
		}

		@Override
		public void onPanelClosed(View panel) {
			mActionBar.onPanelClosed();
		}

		@Override
		public void onPanelSlide(View panel, float slideOffset) {
			// The parallax distance is set again on every slide before default handling.
			slidingPaneLayout.setParallaxDistance(parallaxDistance);
			super.onPanelSlide(panel, slideOffset);
		}

	}

	/**
	 * Removes itself after the first call, so the sync runs only once.
	 */
	private class FirstLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {

			mActionBar.onFirstLayout();
			ViewTreeObserver treeObserver = slidingPaneLayout
					.getViewTreeObserver();
			treeObserver.removeOnGlobalLayoutListener(this);

		}

	}

	private ActionBarHelper createActionBarHelper() {
		return new ActionBarHelperICS();
	}

	/**
	 * Base helper whose methods do nothing; the subclass overrides them.
	 */
	private class ActionBarHelper {

		public void init() {

		}

		public void onPanelClosed() {

		}

		public void onPanelOpened() {

		}

		public void onFirstLayout() {

		}

		public void setTitle(CharSequence title) {

		}

		public void setSubTitle(CharSequence subTitle) {

		}

	}

	/**
	 * Wraps the activity's support action bar, assuming the hosting activity is an
	 * AppCompatActivity.
	 */
	private class ActionBarHelperICS extends ActionBarHelper {
		private final ActionBar mActionBar;
		private CharSequence mDrawerTitle;
		private CharSequence mTitle;

		/**
		 * The action bar is fetched once at construction; createActionBarHelper is called from
		 * onActivityCreated, after the fragment is attached.
		 */
		ActionBarHelperICS() {
			mActionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
		}

		@Override
		public void init() {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
		}

		@Override
		public void onPanelClosed()

		{
			super.onPanelClosed();
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
		}

		@Override
		public void onPanelOpened() {
			super.onPanelOpened();
			mActionBar.setHomeButtonEnabled(false);
			mActionBar.setDisplayHomeAsUpEnabled(false);

		}

		/**
		 * The home button is enabled only when the pane can slide and is closed. When the pane is
		 * open, or both panes fit side by side, it is disabled.
		 */
		@Override
		public void onFirstLayout() {
			if (slidingPaneLayout.canSlide() && !slidingPaneLayout.isOpen()) {
				onPanelClosed();
			} else {
				onPanelOpened();
			}
		}

		public void setTitle(CharSequence title) {
			mTitle = title;
			mActionBar.setTitle(mTitle);
		}

		/**
		 * mTitle is stored by setTitle, but the subtitle is passed straight through.
		 */
		public void setSubTitle(CharSequence subTitle) {
			mActionBar.setSubtitle(subTitle);
		}

	}

}
