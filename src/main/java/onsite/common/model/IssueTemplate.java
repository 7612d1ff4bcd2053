/*
 * Holds an issue template and its list of actions, bound from the JSON keys ID, Name, DueDays,
 * DueType, Actions and IsDeleted. The Cursor constructor rebuilds a template from a result set in
 * which each row also carries one action. It turns every row from the current one onward into an
 * IssueTemplateActions. IsDeleted exists only in JSON, because the table has no column for it.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueTemplate {

	public static final String TAG = "IssueTemplate";
	// Json keys
	public static final String JSON_ID = "ID";
	public static final String JSON_NAME = "Name";
	public static final String JSON_DUE_DAYS = "DueDays";
	public static final String JSON_DUE_TYPE = "DueType";
	public static final String JSON_ACTIONS = "Actions";
	public static final String JSON_IS_DELETED = "IsDeleted";
	// Database
	public static final String TABLE_NAME = "OnSite$IssueTemplate";
	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String DUE_DAYS = "dueDays";
	public static final String DUE_TYPE = "dueType";
	public static final String CREATE_SQL = String.format(
			"CREATE TABLE %s (" +
					"" + ID + " INTEGER PRIMARY KEY, " +
					"" + NAME + " VARCHAR NOT NULL, " +
					"" + DUE_DAYS + " INTEGER, " +
					"" + DUE_TYPE + " VARCHAR" +
					")", TABLE_NAME);

	@JsonProperty(JSON_ID)
	private int id;
	@JsonProperty(JSON_NAME)
	private String name;
	@JsonProperty(JSON_DUE_DAYS)
	private int dueDays;
	@JsonProperty(JSON_DUE_TYPE)
	private String dueType;
	@JsonProperty(JSON_ACTIONS)
	private List<IssueTemplateActions> actions;
	@JsonProperty(JSON_IS_DELETED)
	private boolean isDeleted;

	public IssueTemplate() {

	}

	/**
	 * Expects a cursor already on the first row of the joined result, with its columns aliased to
	 * the JSON key names. The template fields come from that first row only, and the loop leaves
	 * the cursor past its last row. For example, three rows yield one template with three actions.
	 */
	public IssueTemplate(Cursor c) {
		this.id = c.getInt(c.getColumnIndex(JSON_ID));
		this.name = c.getString(c.getColumnIndex(JSON_NAME));
		this.dueDays = c.getInt(c.getColumnIndex(JSON_DUE_DAYS));
		this.dueType = c.getString(c.getColumnIndex(JSON_DUE_TYPE));
		actions = new ArrayList<>();
		do {
			actions.add(new IssueTemplateActions(c));
		} while (c.moveToNext());
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public int getDueDays() {
		return dueDays;
	}

	public String getDueType() {
		return dueType;
	}

	public List<IssueTemplateActions> getActions() {
		return actions;
	}

	public boolean isDeleted() {
		return isDeleted;
	}
}
