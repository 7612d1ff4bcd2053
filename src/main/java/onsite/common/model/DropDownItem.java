/*
 * Stores one entry of a drop-down list. CREATE_SQL defines its local table, keyed by list id. The
 * Cursor constructor fills the inherited id, name and order from a query row that exposes them
 * under the aliases ItemID, ItemName and ItemOrder rather than the table's own column names.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DropDownItem extends AbstractNameOrderPair{

    public static final String TABLE_NAME = "OnSite$DropDownItems";
    public static final String DROPDOWN_LIST_ID = "dropDownList_id";

    public static final String CREATE_SQL = String.format("CREATE TABLE %s ( " +
            "%s INTEGER PRIMARY KEY, " +
            "%s INTEGER, "+
            "%s INTEGER NOT NULL, " +//order
            "%s VARCHAR NOT NULL)", TABLE_NAME, "_id", DROPDOWN_LIST_ID, "_order", "name"
    );

    public static final String TAG = "DropDownItem";

    public DropDownItem(){}
    // For use in the DropDownList
    public DropDownItem(Cursor cursor) {
        this();
        // Reads only the current row and never moves the cursor; advancing through the rows is
        // left to DropDownList.
        this.id = cursor.getInt(cursor.getColumnIndex("ItemID"));
        this.name = cursor.getString(cursor.getColumnIndex("ItemName"));
        this.order = cursor.getInt(cursor.getColumnIndex("ItemOrder"));
    }

}
