/*
 * Builds a settings screen from four grouped sections, each wrapped in a container that finds its
 * TwoLineLayout rows and sends their clicks to one shared listener. onCreateView builds the
 * containers, and onActivityCreated, which depends on them, fills each row's two lines from user
 * properties, string resources and package info. A click on an editable row opens
 * SettingsOptionsDialogFragment with this fragment as target and a request code. process then
 * takes that request code and the chosen string, shows the string, reports it through
 * BaseActivity.sendEvent and saves it through Preferences under the row's view tag.
 */
package onsite.common.ui.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.syvivia.onsite.R;

import java.util.Properties;

import onsite.common.custom.TwoLineLayout;
import onsite.common.ui.BaseActivity;
import onsite.common.util.Preferences;

public class AllSettingsFragment extends BaseFragment{
	
	/**
	 * Base for a section container: it holds the section layout and gives setters for the title
	 * line and the value line of its rows.
	 */
	private abstract class SettingContainer{

		protected LinearLayout layout;
		
		public SettingContainer(LinearLayout layout){
			
			this.layout = layout;
			
			int numChilds = layout.getChildCount();
			
			// Only direct children are made clickable; views nested deeper are left as they are.
			for(int i = 0; i < numChilds; i++){
				
				layout.getChildAt(i).setClickable(true);
			}
		}
		
		public void setLine1(TwoLineLayout twoLineLayout, String s){
			
			twoLineLayout.getText1().setText(s);
		}
		
		public void setLine2(TwoLineLayout twoLineLayout, String s){
			
			twoLineLayout.getText2().setText(s);
		}
		
		/**
		 * Returns a row's value line, which the click listener passes to the options dialog as the
		 * current choice.
		 */
		public abstract String getLine2(TwoLineLayout twoLineLayout);
	}

	private class IssuesSettingContainer extends SettingContainer{

		public TwoLineLayout offline_issues;

		/**
		 * The row is looked up by id inside this section's layout, so that layout must contain a
		 * TwoLineLayout with this id.
		 */
		public IssuesSettingContainer(LinearLayout linearLayout, View.OnClickListener onClickListener) {
			super(linearLayout);

			offline_issues = (TwoLineLayout) linearLayout.findViewById(R.id.offline_issues);

			offline_issues.setOnClickListener(onClickListener);
		}

		@Override
		public String getLine2(TwoLineLayout twoLineLayout) {

			return twoLineLayout.getText2().getText().toString();
		}
	}
	
	private class DocumentsSettingContainer extends SettingContainer{
		
		public TwoLineLayout offline_documents;
		
		public DocumentsSettingContainer(LinearLayout linearLayout, View.OnClickListener onClickListener) {
			super(linearLayout);
			
			offline_documents = (TwoLineLayout) linearLayout.findViewById(R.id.offline_documents);
			
			offline_documents.setOnClickListener(onClickListener);
		}

		@Override
		public String getLine2(TwoLineLayout twoLineLayout) {
			
			return twoLineLayout.getText2().getText().toString();
		}
	}
	
	private class GeneralSettingContainer extends SettingContainer{
		
		public TwoLineLayout sync;
		public TwoLineLayout viewType;
		
		public GeneralSettingContainer(LinearLayout linearLayout, View.OnClickListener onClickListener) {
			super(linearLayout);
			
			sync = (TwoLineLayout) linearLayout.findViewById(R.id.sync);
			viewType = (TwoLineLayout) linearLayout.findViewById(R.id.viewType);
			
			sync.setOnClickListener(onClickListener);
			viewType.setOnClickListener(onClickListener);
			
		}
		
		@Override
		public String getLine2(TwoLineLayout twoLineLayout) {
			
			return twoLineLayout.getText2().getText().toString();
		}
	}
	private class AboutSettingContainer extends SettingContainer{
		
		public TwoLineLayout oslicense;
		public TwoLineLayout version;
		
		public AboutSettingContainer(LinearLayout linearLayout, View.OnClickListener onClickListener) {
			super(linearLayout);
			
			oslicense = (TwoLineLayout) linearLayout.findViewById(R.id.oslicense);
			version = (TwoLineLayout) linearLayout.findViewById(R.id.version);
			
			oslicense.setOnClickListener(onClickListener);
			version.setOnClickListener(onClickListener);
		}
	
		/**
		 * Returns null because neither About row opens an options dialog, so no current value is
		 * ever read from them.
		 */
		@Override
		public String getLine2(TwoLineLayout twoLineLayout) {
			return null;
		}
	}
	
	public static final String TAG = "AllSettingsFragment";

	/**
	 * Request codes are set as target request codes in the click listener and matched again in
	 * process, where each one picks the row that a dialog result belongs to.
	 */
	public static final int REQUEST_CODE_DEFAULT_SCREEN = 0;
	public static final int REQUEST_CODE_SYNC = 1;
	public static final int REQUEST_CODE_DOCUMENT_OFFLINE = 2;
	public static final int REQUEST_CODE_ISSUE_OFFLINE = 3;
	/**
	 * Bundle key under which process reads the chosen option string.
	 */
	public static final String SELECTION = "SELECTION";
	
	private FragmentActivity fragmentActivity;
	private ActionBar actionBar;
	private Properties userProperties;
	
	private GeneralSettingContainer generalSettingContainer;
	private DocumentsSettingContainer documentsSettingContainer;
	private IssuesSettingContainer issuesSettingContainer;
	private AboutSettingContainer aboutSettingContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated layout must hold the general, documents, issues and about LinearLayouts;
		// the containers are built here so their rows exist before onActivityCreated fills them.
		View view = inflater.inflate(R.layout.settings_root, container, false);

		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.general);
		generalSettingContainer = new GeneralSettingContainer(linearLayout, onClickListener);

		linearLayout = (LinearLayout) view.findViewById(R.id.documents);
		documentsSettingContainer = new DocumentsSettingContainer(linearLayout, onClickListener);

		linearLayout = (LinearLayout) view.findViewById(R.id.issues);
		issuesSettingContainer = new IssuesSettingContainer(linearLayout, onClickListener);

		linearLayout = (LinearLayout) view.findViewById(R.id.about);
		aboutSettingContainer = new AboutSettingContainer(linearLayout, onClickListener);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		fragmentActivity = getActivity();

		// The host must be an AppCompatActivity that has a support action bar, since the up button
		// is turned on right after.
		AppCompatActivity appCompatActivity = (AppCompatActivity) fragmentActivity;

		actionBar = appCompatActivity.getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);

		userProperties = Preferences.getUserPreferences(fragmentActivity);

		String line1 = getString(R.string.default_view_type);
		// Each row's view tag is a String used as the key into the user properties; a key with no
		// entry makes getProperty return null.
		String line2 = userProperties.getProperty((String) generalSettingContainer.viewType.getTag());

		generalSettingContainer.setLine1(generalSettingContainer.viewType, line1);
		generalSettingContainer.setLine2(generalSettingContainer.viewType, line2);


		line1 = getString(R.string.sync);
		line2 = userProperties.getProperty((String) generalSettingContainer.sync.getTag());

		generalSettingContainer.setLine1(generalSettingContainer.sync, line1);
		generalSettingContainer.setLine2(generalSettingContainer.sync, line2);

		line1 = getString(R.string.make_available_offline);
		line2 = userProperties.getProperty((String) documentsSettingContainer.offline_documents.getTag());

		documentsSettingContainer.setLine1(documentsSettingContainer.offline_documents, line1);
		documentsSettingContainer.setLine2(documentsSettingContainer.offline_documents, line2);

		line1 = getString(R.string.make_available_offline);
		line2 = userProperties.getProperty((String) issuesSettingContainer.offline_issues.getTag());

		issuesSettingContainer.setLine1(issuesSettingContainer.offline_issues, line1);
		issuesSettingContainer.setLine2(issuesSettingContainer.offline_issues, line2);

		// The About rows take both lines from string resources instead of user properties.
		line1 = getString(R.string.open_source_license);
		line2 = getString(R.string.open_source_license_details);

		aboutSettingContainer.setLine1(aboutSettingContainer.oslicense, line1);
		aboutSettingContainer.setLine2(aboutSettingContainer.oslicense, line2);


		PackageManager pm = fragmentActivity.getPackageManager();
		PackageInfo pInfo;
		String versionName;

		try {
			pInfo = pm.getPackageInfo(fragmentActivity.getPackageName(), 0);
			// The version line shows the name, then the code in brackets: versionName "2.3" and
			// versionCode 45 give "2.3 (45)".
			versionName = pInfo.versionName + " (" + pInfo.versionCode  + ")";

		} catch (final PackageManager.NameNotFoundException e) {

			e.printStackTrace();
			// If the package lookup fails, a fixed string is shown as the version.
			versionName = "10.1";
		}

		line1 = getString(R.string.version);
		line2 = versionName;

		aboutSettingContainer.setLine1(aboutSettingContainer.version, line1);
		aboutSettingContainer.setLine2(aboutSettingContainer.version, line2);

	}

	@Override
	public void process(int requestCode, Bundle data) {

		// data must carry the chosen option under SELECTION; each case puts it in a fresh bundle
		// keyed by the row's tag, so only that one setting is passed to
		// Preferences.setUserPreferences.
		String selection = data.getString(SELECTION);
		Bundle bundle = new Bundle();
		
		switch (requestCode) {
		
		case REQUEST_CODE_DEFAULT_SCREEN:

			// This tag is the same key that onActivityCreated reads the stored value with.
			bundle.putString((String) generalSettingContainer.viewType.getTag(), selection);

			((BaseActivity) fragmentActivity).sendEvent("Settings", (String) generalSettingContainer.viewType.getTag(), selection, null);
			
			// Updating the row here also means the next click hands this new value to the dialog
			// as DEFAULT_RESOURCE.
			generalSettingContainer.setLine2(generalSettingContainer.viewType, selection);
			
			break;
			
		case REQUEST_CODE_SYNC:
			
			bundle.putString((String) generalSettingContainer.sync.getTag(), selection);
			
			((BaseActivity) fragmentActivity).sendEvent("Settings", (String) generalSettingContainer.sync.getTag(), selection, null);
			
			generalSettingContainer.setLine2(generalSettingContainer.sync, selection);
			
			break;
			
		case REQUEST_CODE_DOCUMENT_OFFLINE:
			
			bundle.putString((String) documentsSettingContainer.offline_documents.getTag(), selection);
			
			((BaseActivity) fragmentActivity).sendEvent("Settings", (String) documentsSettingContainer.offline_documents.getTag(), selection, null);
			
			documentsSettingContainer.setLine2(documentsSettingContainer.offline_documents, selection);
			
			break;
			
		case REQUEST_CODE_ISSUE_OFFLINE:
			
			bundle.putString((String) issuesSettingContainer.offline_issues.getTag(), selection);

			((BaseActivity) fragmentActivity).sendEvent("Settings", (String) issuesSettingContainer.offline_issues.getTag(), selection, null);
			
			issuesSettingContainer.setLine2(issuesSettingContainer.offline_issues, selection);

			break;
		}
		
		// This runs for any request code; an unmatched code reaches it with an empty bundle.
		Preferences.setUserPreferences(fragmentActivity, bundle);
	}

	/**
	 * Shared by every row the containers wire up; rows without a case, such as the two About rows,
	 * fall to default and open nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			DialogFragment dialogFragment = null;

			Bundle args = null;

			switch (v.getId()) {

				case R.id.viewType:

					args = new Bundle();

					// Argument keys passed to SettingsOptionsDialogFragment: the title string id,
					// the options array id and the row's current value line.
					args.putInt("HEADER_RESOURCE", R.string.default_view_type);
					args.putInt("LIST_RESOURCE", R.array.view_type_options);
					args.putString("DEFAULT_RESOURCE", generalSettingContainer.getLine2(generalSettingContainer.viewType));

					dialogFragment = SettingsOptionsDialogFragment.newInstance(args);
					// Makes this fragment the dialog's target with REQUEST_CODE_DEFAULT_SCREEN,
					// which process maps back to the view type row.
					dialogFragment.setTargetFragment(AllSettingsFragment.this, REQUEST_CODE_DEFAULT_SCREEN);

					break;

				case R.id.sync:

					args = new Bundle();

					args.putInt("HEADER_RESOURCE", R.string.sync);
					args.putInt("LIST_RESOURCE", R.array.sync_options);
					args.putString("DEFAULT_RESOURCE", generalSettingContainer.getLine2(generalSettingContainer.sync));

					dialogFragment = SettingsOptionsDialogFragment.newInstance(args);
					dialogFragment.setTargetFragment(AllSettingsFragment.this, REQUEST_CODE_SYNC);

					break;
					
				case R.id.offline_documents:

					args = new Bundle();

					args.putInt("HEADER_RESOURCE", R.string.make_available_offline);
					args.putInt("LIST_RESOURCE", R.array.document_offline_options);
					args.putString("DEFAULT_RESOURCE", documentsSettingContainer.getLine2(documentsSettingContainer.offline_documents));

					dialogFragment = SettingsOptionsDialogFragment.newInstance(args);
					dialogFragment.setTargetFragment(AllSettingsFragment.this, REQUEST_CODE_DOCUMENT_OFFLINE);

					break;
				
				case R.id.offline_issues:

					args = new Bundle();

					args.putInt("HEADER_RESOURCE", R.string.make_available_offline);
					args.putInt("LIST_RESOURCE", R.array.issue_offline_options);
					args.putString("DEFAULT_RESOURCE", issuesSettingContainer.getLine2(issuesSettingContainer.offline_issues));

					dialogFragment = SettingsOptionsDialogFragment.newInstance(args);
					dialogFragment.setTargetFragment(AllSettingsFragment.this, REQUEST_CODE_ISSUE_OFFLINE);

					break;
					
				default:
					break;
			}

			// dialogFragment stays null when no case matched, so only the four editable rows show
			// a dialog.
			if(dialogFragment != null){

				dialogFragment.show(getFragmentManager(), AllSettingsFragment.TAG);
			}
		}
	};
}
