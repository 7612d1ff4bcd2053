/*
 * A named checklist with its items, deserialized by Jackson or built from a query cursor, with its
 * own SQLite table described by CREATE_SQL. The table holds only id and name; items live in their
 * own table.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CheckList {

    public final static String TAG = "CheckList";

    public static final String TABLE_NAME = "OnSite$CheckLists";

    public static final String ID = "_id";
    public static final String NAME = "name";

    public static final String JSON_Id = "ID";
    public static final String JSON_Name = "Name";
    public static final String JSON_Items = "Items";

    public static final String CREATE_SQL =
            String.format("CREATE TABLE %s (" +
                    "_id INTEGER PRIMARY KEY, name VARCHAR)",
                    TABLE_NAME);

    @JsonProperty(JSON_Id)
    private int id;

    @JsonProperty(JSON_Name)
    private String name;

    /**
     * Starts as an empty list, so a list without Items in JSON still returns a list; the getter
     * returns this same list, not a copy.
     */
    @JsonProperty(JSON_Items)
    private List<CheckListItem> checkListItems = new ArrayList<CheckListItem>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<CheckListItem> getCheckListItems() {
        return checkListItems;
    }

    public CheckList() {
    }

    /**
     * Expects the cursor to be on the list's first row and consumes the rest of it. Every
     * remaining row becomes an item whatever list it belongs to, and the cursor ends past the last
     * row. For example, a three-row result gives three items, with id and name taken from the
     * first row.
     */
    public CheckList(Cursor cursor) {
        this();
        this.id = cursor.getInt(cursor.getColumnIndex(ID));
        this.name = cursor.getString(cursor.getColumnIndex("ListName"));
        // do-while reads the current row before moving on; a loop that started with moveToNext
        // would skip the first item.
        do {
            CheckListItem cli = new CheckListItem(cursor);
            this.checkListItems.add(cli);
        } while(cursor.moveToNext());
    }
}
