/*
 * A ViewPager whose touch swiping can be switched off by a layout attribute. When it is off, both
 * touch hooks return false without calling the ViewPager code, so finger drags never move between
 * pages.
 */
package onsite.common.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.syvivia.onsite.R;

public class CustomViewPager extends ViewPager {
	
	public static final String TAG = "CustomViewPager";
	
	private boolean mDisableTouchSwipe;
	
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomViewPager, 0, 0);
		// The attribute defaults to false, so a pager declared without it swipes like a plain
		// ViewPager; the TypedArray is recycled once the flag is read.
		mDisableTouchSwipe = a.getBoolean(R.styleable.CustomViewPager_cvp_disable_touchswipe, false);
    	a.recycle();
	}

	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false without calling super lets child views keep every touch while swiping is
        // disabled.
        if (mDisableTouchSwipe) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }
	
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Declining the event here means the pager itself never scrolls from a drag.
        if (mDisableTouchSwipe) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }

}
