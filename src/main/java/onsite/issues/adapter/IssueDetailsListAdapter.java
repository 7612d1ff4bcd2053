package onsite.issues.adapter;

import android.content.Context;

import onsite.common.adapter.CustomSimpleCursorAdapter;

/**
 * Checkable list rows showing the first from-column; each row view carries its id as its tag.
 */
public class IssueDetailsListAdapter extends CustomSimpleCursorAdapter {

    public IssueDetailsListAdapter(Context context, String[] fromColumn, String idColumnName) {
        super(context, android.R.layout.simple_list_item_multiple_choice, fromColumn, idColumnName);
    }
}
