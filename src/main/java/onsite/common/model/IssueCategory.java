/*
 * A category an issue can belong to. Jackson reads ID and Name, and CREATE_SQL defines the local
 * lookup table. The Cursor constructor reads the same pair from a joined issue row, which is how
 * Issue builds its category when relations are populated.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class IssueCategory {

    public final static String TABLE_NAME = "OnSite$IssueCategory";

    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String TAG = IssueCategory.class.getSimpleName();

    public static final String CREATE_SQL = String.format("CREATE TABLE %s (" +
            "%s INTEGER PRIMARY KEY, "+
            "%s VARCHAR NOT NULL)", TABLE_NAME, ID, NAME);

    @JsonProperty("ID")
    private int id;
    @JsonProperty("Name")
    private String name;

    public IssueCategory() {}

    public IssueCategory(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IssueCategory(Cursor cursor) {
        this();
        // Uses the aliases CategoryID and CategoryName, not the table's own _id and name columns,
        // so the cursor must come from a query that exposes those aliases.
        this.id = cursor.getInt(cursor.getColumnIndex("CategoryID"));
        this.name = cursor.getString(cursor.getColumnIndex("CategoryName"));
    }
}
