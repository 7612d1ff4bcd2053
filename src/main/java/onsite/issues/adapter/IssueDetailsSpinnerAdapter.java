package onsite.issues.adapter;

import android.content.Context;

import com.syvivia.onsite.R;

import onsite.common.adapter.CustomSimpleCursorAdapter;

/**
 * Spinner rows showing the first from-column; each row view carries its id as its tag.
 */
public class IssueDetailsSpinnerAdapter extends CustomSimpleCursorAdapter {

    public IssueDetailsSpinnerAdapter(Context context, String[] fromColumn, String idColumnName) {
        super(context, R.layout.simple_spinner_item, fromColumn, idColumnName);
    }
}
