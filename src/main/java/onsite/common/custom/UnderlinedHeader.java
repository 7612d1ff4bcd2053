/*
 * A header bar that inflates underlined_header into itself and shows a title taken from an XML
 * attribute, or hides the title view when none is given. The attribute may be a string resource or
 * a literal. init resolves it to a String, and onFinishInflate applies it once the child TextView
 * can be found.
 */
package onsite.common.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvivia.onsite.R;

public class UnderlinedHeader extends LinearLayout {
	
	private TextView mText1;
	private String headerName;

	public UnderlinedHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public UnderlinedHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.underlined_header, this, true);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UnderlinedHeader, 0, 0);
		// getResourceId returns the -1 default when the attribute is missing or holds a literal
		// string, and in those cases the resource lookup is skipped.
		int headerNameResourceId = a.getResourceId(R.styleable.UnderlinedHeader_underlined_header_name, -1);
		if(headerNameResourceId != -1) {
			headerName = context.getString(headerNameResourceId);
		}
    	if(this.headerName == null) {
    		// Fallback for a literal value; if the attribute is absent as well, headerName stays
    		// null.
    		headerName = a.getString(R.styleable.UnderlinedHeader_underlined_header_name);
    	}
    	a.recycle();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mText1 = (TextView)findViewById(R.id.textViewHeader);
		// Both null and empty hide the title with GONE, so the header then takes no space.
		if (TextUtils.isEmpty(headerName)) {
			mText1.setVisibility(View.GONE);
		} else {
			mText1.setVisibility(View.VISIBLE);
			setText(headerName);
		}
	}
	
	/**
	 * Does not change visibility, so text set after an empty attribute stays hidden.
	 */
	public void setText(String headerName) {
		mText1.setText(headerName);
	}
	
	public void setText(int resId) {
		mText1.setText(resId);
	}

}
