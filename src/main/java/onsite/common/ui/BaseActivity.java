/*
 * Base activity that ties the activity lifecycle to an EasyTracker analytics instance and offers a
 * final helper for sending events. The tracker is fetched in onCreate and told of start and stop
 * in onStart and onStop. Every tracker call is skipped when Constants.DEVELOPMENT is true, and in
 * that case the tracker field stays null.
 */
package onsite.common.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import onsite.common.ui.fragment.BaseFragment;
import onsite.common.util.Constants;

public abstract class BaseActivity extends AppCompatActivity implements BaseFragment.FragmentCommunicator {
	protected EasyTracker tracker;
	/**
	 * Public key names for project, action, comment, issue and document numbers; this class itself
	 * never reads them.
	 */
	public static final String PROJECT_NUMBER = "project_number";
	public static final String ACTION_NUMBER = "action_number";
	public static final String COMMENT_NUMBER = "comment_number";
	public static final String ISSUE_NUMBER = "issue_number";
	public static final String DOCUMENT_NUMBER = "document_number";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!Constants.DEVELOPMENT) {
			tracker = EasyTracker.getInstance(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (!Constants.DEVELOPMENT) {
			tracker.activityStop(this);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		if (!Constants.DEVELOPMENT) {
			tracker.activityStart(this);
		}
	}
	
	/**
	 * Sends an event to the tracker.
	 * 
	 * @param category
	 * @param action
	 * @param label
	 * @param value Can be null
	 */
	public final void sendEvent(String category, String action, String label, Long value) {
		if (!Constants.DEVELOPMENT) {
			// MapBuilder.createEvent builds the event's parameter map, and build() turns it into
			// the map that send takes.
			tracker.send(MapBuilder.createEvent(category, action, label, value).build());
		}
	}
	
	/**
	 * Returns null when Constants.DEVELOPMENT is true, because onCreate then never assigns the
	 * tracker.
	 */
	public final EasyTracker getTracker() {
		return tracker;
	}
}
