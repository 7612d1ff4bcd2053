/*
 * Describes an issue status with the inherited id, order and name, stored in a table of the same
 * three columns.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueStatus extends AbstractNameOrderPair{

	public static final String TAG = "IssueStatus";
	// Database
	public static final String TABLE_NAME = "OnSite$IssueStatus";
	public static final String CREATE_SQL = String.format(
			"CREATE TABLE %s (" +
			"_id INTEGER PRIMARY KEY, " +
			"_order INTEGER NOT NULL, " +
			"name VARCHAR NOT NULL" + 
			")", TABLE_NAME);
	
	public IssueStatus() {
		
	}
	
	public IssueStatus(int statusId) {
		super(statusId);
	}

	/**
	 * Only the aliased StatusID and StatusName columns are read here; the order field is not set
	 * from the row.
	 */
	public IssueStatus(Cursor c) {
		this();
		id = c.getInt(c.getColumnIndex("StatusID"));
		name = c.getString(c.getColumnIndex("StatusName"));
	}
}
