/*
 * Describes one team membership, a staff resource holding a role on a project, parsed from JSON
 * and stored as a SQLite row. JSON supplies StaffID and RoleID, while projectId is assigned
 * through setProjectId.
 */
package onsite.common.model;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Team {
    public static final String TAG = "Team";
    public static final String TABLE_NAME = "OnSite$Teams";
    public static final String CREATE_SQL = String.format("CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER, role_id INTEGER, resource_id INTEGER)", TABLE_NAME);

    public static final String ID = "_id";
    public static final String PROJECT_ID = "project_id";
    public static final String ROLE_ID = "role_id";
    /**
     * The constant is called STAFF_ID but names the resource_id column, matching the resourceId
     * field that JSON fills from StaffID.
     */
    public static final String STAFF_ID = "resource_id";

    public static final String JSON_RoleId = "RoleID";
    public static final String JSON_StaffId = "StaffID";


    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getId() {
        return id;
    }

    public int getResourceId() {
        return resourceId;
    }

    public int getRoleId() {
        return roleId;
    }

    private int id;

    /**
     * Marked as a back reference, so Jackson leaves it out when writing this object to JSON.
     */
    @JsonBackReference
    private int projectId;


    @JsonProperty(JSON_StaffId)
    private int resourceId; // staffId
    @JsonProperty(JSON_RoleId)
    private int roleId;
}
