/*
 * A compound row that inflates a two-text layout into itself, with a checkbox and a bottom divider
 * that XML attributes can show or hide. The constructors read those flags in init. Later,
 * onFinishInflate finds the child views and applies the flags, so the flags are always read before
 * they are used. Callers fill the row through the two TextView getters.
 */
package onsite.common.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvivia.onsite.R;

public class TwoLineLayout extends RelativeLayout {
	
	private TextView mText1, mText2;
	private CheckBox mCheckBox;
	private View mSectionDivider;
	private boolean mShowCheckBox;
	private boolean mShowBottomSectionDivider;

	public TwoLineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TwoLineLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		// Passing this with attach true makes twoline_item's views children of the row itself;
		// every id looked up in onFinishInflate must exist in that layout.
		LayoutInflater.from(context).inflate(R.layout.twoline_item, this, true);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoLineLayout, 0, 0);
		// The checkbox is hidden by default and the divider is shown by default.
		mShowCheckBox = a.getBoolean(R.styleable.TwoLineLayout_twoline_item_show_checkbox, false);
		mShowBottomSectionDivider = a.getBoolean(R.styleable.TwoLineLayout_twoline_item_show_bottom_sectiondivider, true);
    	a.recycle();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mText1 = (TextView)findViewById(R.id.textViewHeader);
		mText2 = (TextView)findViewById(R.id.textViewValue);	
		mCheckBox = (CheckBox)findViewById(R.id.checkBox);	
		// INVISIBLE rather than GONE keeps the space of a hidden checkbox or divider, so rows with
		// and without them line up.
		mCheckBox.setVisibility(mShowCheckBox ? VISIBLE : INVISIBLE);
		mSectionDivider = findViewById(R.id.sectionDivider);
		mSectionDivider.setVisibility(mShowBottomSectionDivider ? VISIBLE : INVISIBLE);
	}

	/**
	 * Null until onFinishInflate has run, which happens when the row is inflated from XML.
	 */
	public TextView getText1() {
		return mText1;
	}

	public TextView getText2() {
		return mText2;
	}

}
