/*
 * Document status from a lookup table of id, name and order. Its meaning comes from the order
 * value alone, never from the name or id.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentStatus extends AbstractNameOrderPair {
	public static final String TABLE_NAME = "OnSite$DocumentStatus";
	public static final String CREATE_SQL = String.format("CREATE TABLE %s (_id INTEGER PRIMARY KEY, _order INTEGER NOT NULL, name VARCHAR NOT NULL)", TABLE_NAME);

	public static final String TAG = "DocumentStatus";
	public static final String DELETED = "Deleted";

	public DocumentStatus() {
		super();
	}

	public DocumentStatus(int id) {
		super(id);
	}
	
	/**
	 * Order 6 counts as closed, 5 as signed off, 4 as awaiting sign-off and 1 as private. For
	 * example, a status with _order 5 gives isSignedOff true and the other three false, and order
	 * 2 or 3 gives all four false.
	 */
	public boolean isClosed()
	{
		return this.order == 6;
	}
	
	public boolean isSignedOff()
	{
		return this.order == 5;
	}
	
	public boolean isPrivate()
	{
		return this.order == 1;
	}
	
	public boolean isAwaitingSignOff()
	{
		return this.order == 4;
	}

	/**
	 * Reads the StatusID, StatusName and StatusOrder aliases, the names Document's cursor
	 * constructor expects on a joined row.
	 */
	public DocumentStatus(Cursor cursor) {
		this.id = cursor.getInt(cursor.getColumnIndex("StatusID"));
		this.name = cursor.getString(cursor.getColumnIndex("StatusName"));
		this.order = cursor.getInt(cursor.getColumnIndex("StatusOrder"));
	}
}
