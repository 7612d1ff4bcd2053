/*
 * A checklist entry that adds a checked flag and a comment to the id, name and order fields it
 * inherits. Jackson binds it to JSON, CREATE_SQL describes its SQLite table, and the Cursor
 * constructor reads it from joined-query rows.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CheckListItem extends AbstractNameOrderPair {

    public final static String TAG = "CheckListItem";

    public static final String TABLE_NAME = "OnSite$CheckListItems";

    public static final String CHECKLIST_ID = "checkList_id";
    public static final String IS_CHECKED = "isChecked";
    public static final String COMMENT = "comment";

    public static final String JSON_Comment = "Comment";
    public static final String JSON_IsChecked = "IsChecked";

    /**
     * _order and name are NOT NULL. checkList_id links each row to a CheckList _id, but the schema
     * declares no foreign key. isChecked is stored as SMALLINT.
     */
    public static final String CREATE_SQL =
            String.format("CREATE TABLE %s (" +
                    "_id INTEGER PRIMARY KEY, checkList_id INTEGER, isChecked SMALLINT, comment VARCHAR, " +
                    "_order INTEGER NOT NULL, name VARCHAR NOT NULL)",
                    TABLE_NAME);

    @JsonProperty(JSON_IsChecked)
    private boolean isChecked;

    @JsonProperty(JSON_Comment)
    private String comment;

    public String getComment() { return comment; }

    public boolean getIsChecked() {
        return isChecked;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public CheckListItem() {
        super();
    }

    /**
     * Reads only the item part of a row that may also carry list columns. Item columns use aliases
     * such as ItemID and ItemOrder, so CheckList can pass the same cursor row by row without the
     * names clashing.
     */
    public CheckListItem(Cursor cursor) {
        this();
        this.id = cursor.getInt(cursor.getColumnIndex("ItemID"));
        this.name = cursor.getString(cursor.getColumnIndex("ItemName"));
        this.order = cursor.getInt(cursor.getColumnIndex("ItemOrder"));
        this.comment = cursor.getString(cursor.getColumnIndex("ItemComment"));
        // Only 1 counts as checked. A NULL reads as 0 through getInt, so a missing value becomes
        // unchecked.
        this.isChecked = (cursor.getInt(cursor.getColumnIndex("ItemIsChecked")) == 1);
    }

}
