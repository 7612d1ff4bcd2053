/*
 * Holds a project with its parent id, name, ProjID string and priority. It is bound from JSON and
 * stored in its own table, except for the Team array. A project read back from the database
 * therefore has null teams. The int constructor gives a project with only its id, and the setters
 * let callers fill in the rest.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Project {

	public static final String TAG = "Project";
	// Json keys
	public static final String JSON_ID = "ID";
	public static final String JSON_ProjID = "ProjID";
	public static final String JSON_ParentID = "ParentID";
	public static final String JSON_Name = "Name";
	public static final String JSON_Priority = "Priority";
	public static final String JSON_Team = "Team";
	// Database
	public static final String TABLE_NAME = "OnSite$Projects";
	public static final String ID = "_id";
	public static final String PARENT_ID = "parentId";
	public static final String NAME = "name";
	public static final String PROJECT_ID = "projId";
	public static final String PRIORITY = "priority";
	/**
	 * The parentId column defaults to 0 when not given, projId may be null, and name is required.
	 */
	public static final String CREATE_SQL = String.format(
			"CREATE TABLE %s (" +
					"" + ID + " INTEGER PRIMARY KEY, " +
					"" + PARENT_ID + " INTEGER DEFAULT 0, " +
					"" + NAME + " VARCHAR NOT NULL, " +
					"" + PROJECT_ID + " VARCHAR, " +
					"" + PRIORITY + " INTEGER" +
					")", TABLE_NAME);

	@JsonProperty(JSON_ID)
	private int id;
	@JsonProperty(JSON_ProjID)
	private String projId;
	@JsonProperty(JSON_ParentID)
	private int parentId;
	@JsonProperty(JSON_Name)
	private String name;
	@JsonProperty(JSON_Priority)
	private int priority;
	/**
	 * Filled only from JSON; no table column holds it.
	 */
	@JsonProperty(JSON_Team)
	private Team[] teams;

	public Project() {

	}

	public Project(int projectId) {
		this.id = projectId;
	}

	/**
	 * Reads aliased columns prefixed with Project, such as ProjectID and ProjectParentID, instead
	 * of the table's own names, so the query must rename them; teams is not read and stays null.
	 */
	public Project(Cursor c) {
		this();
		this.id = c.getInt(c.getColumnIndex("ProjectID"));
		this.parentId = c.getInt(c.getColumnIndex("ProjectParentID"));
		this.name = c.getString(c.getColumnIndex("ProjectName"));
		this.projId = c.getString(c.getColumnIndex("ProjectProjID"));
		this.priority = c.getInt(c.getColumnIndex("ProjectPriority"));
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getProjId() {
		return projId;
	}

	public void setProjId(String projId) {
		this.projId = projId;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public Team[] getTeams() {
		return teams;
	}
}
