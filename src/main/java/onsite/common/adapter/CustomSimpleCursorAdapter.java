/*
 * Abstract cursor adapter that binds one text column of each row to android.R.id.text1 and tags
 * every bound row view with the integer from a chosen id column, so a caller can read a selected
 * row's id back from its view. It is built with a null cursor and shows nothing until one is
 * supplied. The static arrays list the column names used for each kind of list.
 */
package onsite.common.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;

public abstract class CustomSimpleCursorAdapter extends SimpleCursorAdapter {

    private String idColumnName;

    // The columns we are interested in from the database
    public static final String[] ISSUE_CATEGORY_FROM_COLUMN = {"name", "_id"};
    /**
     * SimpleCursorAdapter pairs from-columns with TO_COLUMN by position, and TO_COLUMN has one
     * entry, so only the first name ("name") is shown as text.
     */
    public static final String[] ISSUE_ESCALATION_FROM_COLUMN = {"name", "_id"};
    public static final String[] ISSUE_RATING_FROM_COLUMN = {"name", "_id"};
    public static final String[] RESOURCE_FROM_COLUMN = {"name", "_id", "organisation"};
    public static final String[] ISSUE_STATUS_FROM_COLUMN = {"name", "_id"};
    public static final String[] PROJECT_FROM_COLUMN = {"name", "_id"};
    public static final String[] DOCUMENT_STATUS_FROM_COLUMN = {"name", "_id"};
    public static final String[] DOCUMENT_FROM_COLUMN = {"name", "_id"};
    public static final String[] TEMPLATE_FROM_COLUMN = {"name", "_id"};
    public static final String[] DROPDOWN_LIST_FROM_COLUMN = {"name", "_id"};
    public static final String[] ISSUE_LIST_FROM_COLUMN = {"name", "_id"};
    public static final String[] ISSUE_TEMPLATE_LIST_FROM_COLUMN = {"name", "_id"};

    // The TextView the first column is bound to
    public static final int[] TO_COLUMN = {android.R.id.text1};

    public CustomSimpleCursorAdapter(Context context, int layout, String [] fromColumn, String idColumnName){
        // Flags of 0 means the adapter registers no content observer of its own.
        super(context, layout, null, fromColumn, TO_COLUMN, 0);
        this.idColumnName = idColumnName;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor){
        super.bindView(view, context, cursor);
        // The id column must be present in the cursor: getColumnIndex returns -1 for an unknown
        // name, and reading that index fails. The tag is set after super.bindView, so every row
        // binding replaces any stale tag on a recycled view.
        int viewId = cursor.getInt(cursor.getColumnIndex(this.idColumnName));
        view.setTag(viewId);
    }

    public String getIdColumnName(){
        return idColumnName;
    }
}
