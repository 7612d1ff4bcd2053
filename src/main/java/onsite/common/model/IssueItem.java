/*
 * Holds one issue attached to a document step, filled either by Jackson from JSON with keys ID,
 * CategoryID and EscalationID or from a local SQLite row through the Cursor constructor. The JSON
 * carries only the issue, category and escalation ids. Jackson ignores the document id and step
 * number, so they must be set through their setters before the item is stored. The local row id
 * comes only from the table.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueItem {

	public static final String TAG = "IssueItem";
	// Json keys
	public static final String JSON_ID = "ID";
	public static final String JSON_CategoryID = "CategoryID";
	public static final String JSON_EscalationID = "EscalationID";
	// Database
	public static final String TABLE_NAME = "OnSite$IssueItems";
	public static final String ID = "_id";
	public static final String DOCUMENT_ID = "documentId";
	public static final String ISSUE_ID = "issueId";
	public static final String CATEGORY_ID = "category_id";
	public static final String ESCALATION_ID = "escalation_id";
	public static final String STEP_NO = "stepNo";
	/**
	 * The local _id is generated by AUTOINCREMENT and is separate from issueId; category and
	 * escalation default to 0 when an insert leaves them out, while document, step and issue must
	 * be given.
	 */
	public static final String CREATE_SQL = String.format(
			"CREATE TABLE %s (" +
			"" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"" + DOCUMENT_ID + " INTEGER NOT NULL, " +
			"" + STEP_NO + " INTEGER NOT NULL, " +
			"" + ISSUE_ID + " INTEGER NOT NULL, " +
			"" + CATEGORY_ID + " INTEGER DEFAULT 0, " +
			"" + ESCALATION_ID + " INTEGER DEFAULT 0" + 
			")", TABLE_NAME);

	@JsonProperty(JSON_ID)
	private int issueId;
	@JsonProperty(JSON_CategoryID)
	private int categoryId;
	@JsonProperty(JSON_EscalationID)
	private int escalationId;
	// Database
	@JsonIgnore
	private int id;
	@JsonIgnore
	private int documentId;
	@JsonIgnore
	private int stepNo;

	public IssueItem() {
	
	}
	
	/**
	 * Expects the cursor on a row of this table with its own column names; all six values come
	 * from the current row and the cursor is not moved.
	 */
	public IssueItem(Cursor c) {
		 this.id = c.getInt(c.getColumnIndex(ID));
		 this.documentId = c.getInt(c.getColumnIndex(DOCUMENT_ID));
		 this.issueId = c.getInt(c.getColumnIndex(ISSUE_ID));
		 this.categoryId = c.getInt(c.getColumnIndex(CATEGORY_ID));
		 this.escalationId = c.getInt(c.getColumnIndex(ESCALATION_ID));
		 this.stepNo = c.getInt(c.getColumnIndex(STEP_NO));
	}

	public int getStepNo() {
		return stepNo;
	}

	public int getDocumentId() {
		return documentId;
	}

	public int getId() {
		return id;
	}

	public int getIssueId() {
		return issueId;
	}

	public int getEscalationId() {
		return escalationId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setDocumentId(int documentId) {
		this.documentId = documentId;
	}

	public void setStepNo(int stepNo) {
		this.stepNo = stepNo;
	}

	public void setIssueId(int issueId) {
		this.issueId = issueId;
	}

	public void setEscalationId(int escalationId) {
		this.escalationId = escalationId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

}
