/*
 * Holds one checklist item as selected within a document step. Its item id, name, order, checked
 * flag and comment come from JSON. Jackson ignores the document id, step number and local row id,
 * which come only from the table. Only the checked flag and the comment can be changed after
 * creation, through their setters.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SelectedCheckListItem {

	public static final String TAG = "SelectedCheckListItem";
	// Json keys
	public static final String JSON_Id = "ID";
	public static final String JSON_Name = "Name";
	public static final String JSON_IsChecked = "IsChecked";
	public static final String JSON_Comment = "Comment";
	public static final String JSON_Order = "Order";
	// Database
	public static final String TABLE_NAME = "OnSite$SelectedCheckListItems";
	public static final String ID = "_id";
	public static final String DOCUMENT_ID = "documentId";
	public static final String STEP_NO = "stepNo";
	public static final String ITEM_ID = "itemId";
	public static final String IS_CHECKED = "isChecked";
	public static final String COMMENT = "comment";
	public static final String ORDER = "_order";
	public static final String NAME = "name";
	/**
	 * The order column is named _order because ORDER is an SQL keyword. The checked flag is stored
	 * as a SMALLINT because SQLite has no boolean type, and the row id comes from AUTOINCREMENT.
	 */
	public static final String CREATE_SQL = String.format(
			"CREATE TABLE %s (" +
					"" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"" + DOCUMENT_ID + " INTEGER, " +
					"" + STEP_NO + " INTEGER, " +
					"" + ITEM_ID + " INTEGER, " +
					"" + IS_CHECKED + " SMALLINT, " +
					"" + COMMENT + " VARCHAR, " +
					"" + NAME + " VARCHAR, " +
					"" + ORDER + " INTEGER NOT NULL" +
					")", TABLE_NAME);

	/**
	 * Takes the JSON ID key, so the server's id lands in itemId while id stays the local row key.
	 */
	@JsonProperty(JSON_Id)
	private int itemId;
	@JsonIgnore
	private int documentId;
	@JsonIgnore
	private int stepNo;
	@JsonProperty(JSON_IsChecked)
	private boolean isChecked;
	@JsonProperty(JSON_Comment)
	private String comment;
	@JsonProperty(JSON_Order)
	private int order;

	@JsonProperty(JSON_Name)
	private String name;
	// Database
	@JsonIgnore
	private int id;

	public SelectedCheckListItem() {

	}

	/**
	 * Reads the row under this table's own column names without moving the cursor. The SMALLINT
	 * flag maps to true only for 1, so 0 or any other number gives false.
	 */
	public SelectedCheckListItem(Cursor c) {

		this.id = c.getInt(c.getColumnIndex(ID));
		this.documentId = c.getInt(c.getColumnIndex(DOCUMENT_ID));
		this.stepNo = c.getInt(c.getColumnIndex(STEP_NO));
		this.itemId = c.getInt(c.getColumnIndex(ITEM_ID));
        this.isChecked = c.getInt(c.getColumnIndex(IS_CHECKED)) == 1;
		this.comment = c.getString(c.getColumnIndex(COMMENT));
		this.order = c.getInt(c.getColumnIndex(ORDER));
		this.name = c.getString(c.getColumnIndex(NAME));
	}

	public int getItemId() {
		return itemId;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getComment() {
		return comment;
	}

	public boolean getIsChecked() {
		return isChecked;
	}

	public int getOrder() {
		return order;
	}

	public int getDocumentId() {
		return documentId;
	}

	public int getStepNo() {
		return stepNo;
	}

	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
