/*
 * Shows several filter lists as tabs over a ViewPager. When Filter is pressed it asks each tab's
 * FilterByListFragment to save its filter preferences and then tells the host activity through
 * OnFilterSelectedListener. Each argument key names one tab and maps to a Bundle holding the
 * INDICATOR_ID string resource used as the tab label. That Bundle, with the key added under
 * FilterByListFragment.TAG, becomes the tab fragment's arguments. TabsAdapter keeps the TabHost
 * and ViewPager selections in step, and each tab holds only an empty placeholder view.
 */
package onsite.common.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syvivia.onsite.R;

import java.util.ArrayList;
import java.util.List;

import onsite.common.ui.fragment.FilterByListFragment;
import onsite.common.util.Util;

public class FilterByDialogFragment extends DialogFragment {
	public static final String TAG = FilterByDialogFragment.class.getSimpleName();
	public static final String TAG_NAME = "TAG_NAME";
	public static final String INDICATOR_ID = "INDICATOR_ID";
	private TabsAdapter tabsAdapter;
	private TabHost tabHost;
	private ViewPager viewPager;
	private FragmentActivity fragmentActivity;
	private Button negative;
	private Button positive;
	private OnFilterSelectedListener onFilterSelectedListener;
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.negative:
					dismiss();
					break;
				case R.id.positive:
					// Each page is fetched through getItem, which prefers a fragment already held
					// by the child fragment manager over a new instance.
					int tabsCount = tabsAdapter.getCount();
					for (int i = 0; i < tabsCount; i++) {
						FilterByListFragment filterByListFragment = (FilterByListFragment)tabsAdapter.getItem(i);
						filterByListFragment.saveFilterPreferences();
					}
					// Called only after every tab has saved its preferences.
					onFilterSelectedListener.onFilterSelected();
					dismiss();
					break;
				default:
					break;
			}
		}
	};
	
	public interface OnFilterSelectedListener {
		public void onFilterSelected();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // The layout must provide android.R.id.tabhost, R.id.pager and the negative and positive
        // buttons that are looked up below.
        View mRoot = inflater.inflate(R.layout.filter_by_viewpager, container, false);
        tabHost = (TabHost) mRoot.findViewById(android.R.id.tabhost);
        viewPager = (ViewPager) mRoot.findViewById(R.id.pager);
        negative = (Button) mRoot.findViewById(R.id.negative);
        negative.setText(R.string.cancel);
        negative.setOnClickListener(onClickListener);
        positive = (Button) mRoot.findViewById(R.id.positive);
        positive.setText(R.string.filter);
        positive.setOnClickListener(onClickListener);
        getDialog().setTitle(R.string.filter_by);
        return mRoot;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fragmentActivity = getActivity();
		// A TabHost found in a layout must have setup() called before any tab is added.
		tabHost.setup();
		// Uses the child fragment manager, so the tab fragments belong to this dialog rather than
		// to the activity.
		tabsAdapter = new TabsAdapter(fragmentActivity, getChildFragmentManager(), tabHost, viewPager);
		Bundle tabs = getArguments();
		// Tabs are added in the order keySet iterates the arguments, one tab per key.
		for (String key : tabs.keySet()) {
			Bundle value = tabs.getBundle(key);
			// The nested Bundle is changed in place, so the tab fragment also receives its own
			// key.
			value.putString(FilterByListFragment.TAG, key);
			int id = value.getInt(INDICATOR_ID);
			String tabString = fragmentActivity.getString(id);
			TabHost.TabSpec indicator = tabHost.newTabSpec(key).setIndicator(tabString);
			tabsAdapter.addTab(indicator, FilterByListFragment.class, value);
		}
		TabWidget tabWidget = tabHost.getTabWidget();
		tabWidget.setDividerDrawable(null);
		// Fix every tab indicator to a height of 48dp.
		for (int index = 0; index < tabWidget.getTabCount(); index++) {
			View tabView = tabWidget.getChildTabViewAt(index);
			ViewGroup.LayoutParams layoutParams = tabView.getLayoutParams();
			layoutParams.height = (int)Util.dipToPixels(fragmentActivity, 48);
		}
		
		tabHost.setCurrentTab(0);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			onFilterSelectedListener = (OnFilterSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFilterSelectedListener");
		} 
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the reference to the destroyed view; onCreateView looks it up again from the new
		// layout.
		tabHost = null;
	}
	
	/** 
	 * This is a helper class that implements the management of tabs and all details of
	 * connecting a ViewPager with associated TabHost.  
	 * Each tab gets an empty dummy view as its content, while the actual pages are
	 * shown by the ViewPager. It listens to changes in tabs and pages, and keeps the
	 * selected tab and the current page in sync.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

		/**
		 * Per-tab record whose class name and arguments getItem uses to create a page that has not
		 * been created yet.
		 */
		static final class TabInfo {
			private final String tag;
			private final Class<?> clss;
			private final Bundle args;
			
			TabInfo(String tag, Class<?> clss, Bundle args) {
				this.tag = tag;
                this.clss = clss;
                this.args = args;
            }
		}
		
		private final FragmentManager mFragmentManager;
		private final Context mContext;
		private final TabHost mTabHost;
		public static final String TAG = TabsAdapter.class.getSimpleName();
		private final ViewPager mViewPager;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context mContext) {
				this.mContext = mContext;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		public TabsAdapter(Context context, FragmentManager fm, TabHost tabHost, ViewPager pager) {
			super(fm);
			mFragmentManager = fm;
			mContext = context;
			mTabHost = tabHost;
			mViewPager = pager;
			// The adapter registers itself as tab listener, pager adapter and page listener, so
			// building it is all the wiring needed.
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
			// Keeps up to three pages alive on each side of the current one; with four tabs, for
			// example, no tab fragment is destroyed while swiping.
			mViewPager.setOffscreenPageLimit(3);
			mViewPager.setCurrentItem(0);
		}
		

		/**
		 * The tab's record is appended to mTabs and the tab to the TabHost one after the other, so
		 * index i in both refers to the same tab; notifyDataSetChanged tells the pager that the
		 * count grew.
		 */
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new DummyTabFactory(mContext));
			String tag = tabSpec.getTag();
			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);
			mTabHost.addTab(tabSpec);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Reuse a fragment already held by the fragment manager, otherwise create a new one.
			Fragment item = null;
			// When the manager already holds fragments, the one at the page's index is taken; a
			// null entry falls through to a new instance built from TabInfo.
			List<Fragment> fragments = mFragmentManager.getFragments();
			if (fragments != null && !fragments.isEmpty()) {
				item = fragments.get(position);
			}
			if (item == null) {
				TabInfo info = mTabs.get(position);
				item = Fragment.instantiate(mContext, info.clss.getName(),
						info.args);
			}
			return item;
		}

		@Override
		public void onTabChanged(String tabId) {
			// Turns the tab change into its index and moves the pager there; the pager then
			// reports the page back through onPageSelected.
			int position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			TabWidget widget = mTabHost.getTabWidget();
			// Descendant focus is blocked while the tab is switched and the earlier setting is
			// then restored, so a swipe-driven tab change does not pull focus into the tab widget.
			int oldFocusability = widget.getDescendantFocusability();
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			mTabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);
		}
		

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
