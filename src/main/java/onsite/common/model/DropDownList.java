/*
 * A named list of drop-down items, filled either by Jackson from the ID, Name and Items keys or
 * from a query result in which each row joins the list columns with one item. CREATE_SQL defines
 * only the list table; items live in the DropDownItem table.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DropDownList {
    private static final String JSON_Id = "ID";
    private static final String JSON_Name = "Name";
    private static final String JSON_Items = "Items";

    public static final String TABLE_NAME = "OnSite$DropDownLists";
    public static final String ID = "_id";
    public static final String NAME = "name";

    public static final String CREATE_SQL = String.format("CREATE TABLE %s (" +
            "%s INTEGER PRIMARY KEY, " +
            "%s VARCHAR)", TABLE_NAME, ID, NAME);

    public static final String TAG = "DropDownList";

    /**
     * Starts as an empty list so the Cursor constructor can append to it, and a JSON payload
     * without an Items key leaves an empty list rather than null.
     */
    @JsonProperty(JSON_Items)
    private List<DropDownItem> dropDownItems = new ArrayList<DropDownItem>();
    @JsonProperty(JSON_Id)
    private int id;
    @JsonProperty(JSON_Name)
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<DropDownItem> getDropDownItems() {
        return dropDownItems;
    }

    public DropDownList() {}

    public DropDownList(Cursor cursor){
        this();

        // The id comes from "_id" but the name from the alias "ListName"; both are taken from the
        // first row only.
        this.id = cursor.getInt(cursor.getColumnIndex("_id"));
        this.name = cursor.getString(cursor.getColumnIndex("ListName"));
        // The current row is read before moveToNext, so the cursor must already sit on the first
        // row. Every row from there to the end becomes an item of this one list: three rows give
        // three items. The cursor finishes past the last row.
        do {
            DropDownItem dropDownItem = new DropDownItem(cursor);
            dropDownItems.add(dropDownItem);
        } while (cursor.moveToNext());
    }
}
