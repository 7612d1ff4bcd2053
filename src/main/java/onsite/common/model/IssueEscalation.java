/*
 * An escalation level of an issue, with id, name and order inherited from the parent class.
 * CREATE_SQL stores the three values. The Cursor constructor reads them from a joined issue row
 * under Escalation* aliases, which is how Issue builds its escalation when relations are
 * populated.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class IssueEscalation extends AbstractNameOrderPair{

    public static final String TABLE_NAME = "OnSite$IssueEscalation";

    public static final String CREATE_SQL = String.format("CREATE TABLE %s (" +
            "%s INTEGER PRIMARY KEY, " +//Escalation Id
            "%s INTEGER NOT NULL, " +//order
            "%s VARCHAR NOT NULL)", TABLE_NAME, "_id", "_order", "name"
    );

    public static final String TAG = IssueEscalation.class.getSimpleName();

    public IssueEscalation(){}

    public IssueEscalation(int id) {
        // Hands only the id to the parent constructor; name and order stay at their defaults.
        super(id);
    }

    public IssueEscalation(Cursor cursor) {
        this();
        // Reads the current row through the EscalationID, EscalationName and EscalationOrder
        // aliases rather than the table's _id, name and _order columns.
        this.id = cursor.getInt(cursor.getColumnIndex("EscalationID"));
        this.name = cursor.getString(cursor.getColumnIndex("EscalationName"));
        this.order = cursor.getInt(cursor.getColumnIndex("EscalationOrder"));
    }

}
