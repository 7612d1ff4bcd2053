/*
 * Models one signature on a document: who signed, in what role and when. It is filled by Jackson
 * from JSON or from a row read straight from TABLE_NAME. The id and opCode stay local and are
 * never serialized.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentSignature {
	public static final String TABLE_NAME = "OnSite$DocumentSignatures";
	public static final String ID = "_id";
	public static final String DOCUMENT_ID = "document_id";
	/**
	 * The JSON calls this StaffID while the table column is resource_id.
	 */
	public static final String STAFF_ID = "resource_id";
	public static final String DATE = "date";
	public static final String ROLE = "role";
	public static final String OP_CODE = "opCode";

	// Json
	public static final String JSON_DocumentID = "DocumentID";
	public static final String JSON_StaffID = "StaffID";
	public static final String JSON_Date = "Date";
	public static final String JSON_Role = "Role";

	/**
	 * The date is stored as text exactly as received; this class never parses it.
	 */
	public static final String CREATE_SQL = String
			.format("CREATE TABLE %s ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "document_id INTEGER, "
					+ "resource_id INTEGER, "
					+ "date VARCHAR, "
					+ "role VARCHAR, "
					+ "opCode INTEGER DEFAULT 0"
					+ ")", TABLE_NAME);

	public static final String TAG = "DocumentSignature";

	/**
	 * A local key only, from the AUTOINCREMENT _id column; JSON neither reads nor writes it.
	 */
	@JsonIgnore
	private int id;

	@JsonProperty(JSON_DocumentID)
	private int documentId;

	@JsonProperty(JSON_StaffID)
	private int resourceId;

	@JsonProperty(JSON_Date)
	private String date;

	@JsonProperty(JSON_Role)
	private String role;

	/**
	 * Kept only in the local table; it is not part of the JSON.
	 */
	@JsonIgnore
	private int opCode;

	public DocumentSignature() {

	}

	/**
	 * Unlike the other models, uses the plain column names from CREATE_SQL rather than aliases, so
	 * the cursor must carry those exact names. A joined query with prefixed aliases will not
	 * match.
	 */
	public DocumentSignature(Cursor cursor) {
		this.id = cursor.getInt(cursor
				.getColumnIndex(ID));
		this.documentId = cursor.getInt(cursor
				.getColumnIndex(DOCUMENT_ID));
		this.resourceId = cursor.getInt(cursor
				.getColumnIndex(STAFF_ID));
		this.date = cursor.getString(cursor
				.getColumnIndex(DATE));
		this.role = cursor.getString(cursor
				.getColumnIndex(ROLE));
		this.opCode = cursor.getInt(cursor
				.getColumnIndex(OP_CODE));
	}

	public int getId() {
		return id;
	}

	public String getRole() {
		return role;
	}

	public String getDate() {
		return date;
	}

	public int getResourceId() {
		return resourceId;
	}

	public int getDocumentId() {
		return this.documentId;
	}

	public int getOpCode() {
		return opCode;
	}

	public void setOpCode(int opCode) {
		this.opCode = opCode;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public void setDocumentId(int documentId) {
		this.documentId = documentId;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
