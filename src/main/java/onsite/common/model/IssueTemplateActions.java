/*
 * Holds one action of an issue template. The role, due days and description come from JSON, while
 * Jackson ignores the owning template id and due type, which only the Cursor constructor fills.
 * The table keeps the template id as a plain column that links each action to its template. When
 * built from JSON, those two fields stay at 0 and null.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueTemplateActions {

	public static final String TAG = "IssueTemplateActions";
	// Json keys
	public static final String JSON_ID = "ID";
	public static final String JSON_ROLE_ID = "RoleID";
	public static final String JSON_DUE_DAYS = "DueDays";
	public static final String JSON_DESC = "Desc";
	// Database
	public static final String TABLE_NAME = "OnSite$IssueTemplateActions";
	public static final String ID = "_id";
	public static final String ISSUE_TEMPLATE_ID = "issueTemplateId";
	public static final String ROLE_ID = "roleId";
	public static final String DUE_DAYS = "dueDays";
	public static final String DESC = "desc";
	public static final String CREATE_SQL = String.format(
			"CREATE TABLE %s (" +
					"" + ID + " INTEGER PRIMARY KEY, " +
					"" + ISSUE_TEMPLATE_ID + " INTEGER, " +
					"" + ROLE_ID + " INTEGER, " +
					"" + DESC + " VARCHAR NOT NULL, " +
					"" + DUE_DAYS + " INTEGER" +
					")", TABLE_NAME);

	@JsonProperty(JSON_ID)
	private int id;
	@JsonProperty(JSON_ROLE_ID)
	private int roleId;
	@JsonIgnore
	private int issueTemplateId;
	@JsonProperty(JSON_DUE_DAYS)
	private int dueDays;
	@JsonProperty(JSON_DESC)
	private String desc;
	@JsonIgnore
	private String dueType;

	public IssueTemplateActions() {

	}

	/**
	 * Called once per row by IssueTemplate's Cursor constructor. It reads ID, RoleID, Desc and
	 * DueDays under their JSON key aliases, issueTemplateId under its column name, and the
	 * template's DueType alias, so each action copies its template's due type. The cursor is read
	 * but not moved.
	 */
	public IssueTemplateActions(Cursor c) {
		this.id = c.getInt(c.getColumnIndex(JSON_ID));
		this.roleId = c.getInt(c.getColumnIndex(JSON_ROLE_ID));
		this.issueTemplateId = c.getInt(c.getColumnIndex(ISSUE_TEMPLATE_ID));
		this.desc = c.getString(c.getColumnIndex(JSON_DESC));
		this.dueDays = c.getInt(c.getColumnIndex(JSON_DUE_DAYS));
		this.dueType = c.getString(c.getColumnIndex(IssueTemplate.JSON_DUE_TYPE));
	}

	public int getId() {
		return id;
	}

	public int getRoleId() {
		return roleId;
	}

	public int getDueDays() {
		return dueDays;
	}

	public String getDesc() {
		return desc;
	}

	public String getDueType() {
		return dueType;
	}

	public int getIssueTemplateId() {
		return issueTemplateId;
	}
}
