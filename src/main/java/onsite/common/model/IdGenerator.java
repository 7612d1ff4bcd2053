/*
 * Holds one row of the IdGenerator table, pairing a row key with a counter value. Nothing here
 * advances the counter: callers read it, change it through setCurrentId and store it back
 * themselves.
 */
package onsite.common.model;

public class IdGenerator{
	public static final String TABLE_NAME = "IdGenerator";
	public static final String ID = "id";
	public static final String CURRENT_ID = "currentId";
	/**
	 * IF NOT EXISTS lets this statement run again without an error when the table already exists,
	 * unlike the CREATE_SQL of the other tables.
	 */
	public static final String CREATE_SQL = String.format("CREATE TABLE IF NOT EXISTS %s (" +
			"%s INTEGER PRIMARY KEY, " +
			"%s INTEGER)", TABLE_NAME, ID, CURRENT_ID);

	public static final String TAG = "IdGenerator";

	private int id;
	private int currentId;

	/**
	 * Defaults to row key 0 and counter -1.
	 */
	public IdGenerator() {
		this.id = 0;
		this.currentId = -1;
	}

	public IdGenerator(int id, int currentId) {
		this.id = id;
		this.currentId = currentId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setCurrentId(int currentId) {
		this.currentId = currentId;
	}

	public int getCurrentId() {
		return currentId;
	}
}
