/*
 * Describes a document template, parsed from JSON with its steps and project id lists, and read
 * back from joined SQLite query rows. The table keeps only the scalar fields and stores booleans
 * as SMALLINT. Steps and the project id arrays have no column here, so they live only in the
 * parsed object. The Cursor constructor reads aliased column names rather than the table
 * constants, so it depends on the query that produced the row.
 */
package onsite.common.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Template {
    public static final String TAG = "Template";
    public static final String TABLE_NAME = "OnSite$Templates";
    /**
     * roleCanSignoff defaults to 0 and has no JSON source, so rows inserted without it read back
     * as false.
     */
    public static final String CREATE_SQL = String.format(
        "CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR NOT NULL, description VARCHAR NOT NULL, version INTEGER NOT NULL, isDisabled SMALLINT NOT NULL, creatorCanSignoff SMALLINT, roleCanSignoff SMALLINT DEFAULT 0, isOnSite SMALLINT)", TABLE_NAME);

    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String VERSION = "version";
    public static final String IS_DISABLED = "isDisabled";
    public static final String IS_ONSITE = "isOnSite";
    public static final String CREATOR_CAN_SIGNOFF = "creatorCanSignoff";
    public static final String ROLE_CAN_SIGNOFF = "roleCanSignoff";

    // Json value definitions
    public static final String JSON_ID = "ID";
    public static final String JSON_Name = "Name";
    public static final String JSON_Description = "Description";
    public static final String JSON_Version = "Version";
    public static final String JSON_IsDisabled = "IsDisabled";
    public static final String JSON_Steps = "Steps";
    public static final String JSON_CanUseOnProjects = "CanUseOnProjects";
    public static final String JSON_CanSignoffOnProjects = "CanSignoffOnProjects";
    public static final String JSON_CreatorCanSignoff = "CreatorCanSignoff";
    public static final String JSON_IsOnSite = "IsOnSite";

    @JsonProperty(JSON_ID)
    private int id;
    @JsonProperty(JSON_Name)
    private String name;
    @JsonProperty(JSON_Description)
    private String description;
    @JsonProperty(JSON_Version)
    private int version;
    @JsonProperty(JSON_IsDisabled)
    private boolean isDisabled;
    @JsonProperty(JSON_Steps)
    private List<TemplateStep> templateSteps;
    /**
     * Project ids arrive as plain int arrays, and each stays null when the JSON has no such key.
     */
    @JsonProperty(JSON_CanUseOnProjects)
    private int[] useOnProjects;
    @JsonProperty(JSON_CanSignoffOnProjects)
    private int[] signOffOnProjects;
    @JsonProperty(JSON_CreatorCanSignoff)
    private boolean creatorCanSignoff;
    /**
     * Never read from or written to JSON; only the Cursor constructor sets it.
     */
    @JsonIgnore
    private boolean roleCanSignoff;
    @JsonProperty(JSON_IsOnSite)
    private boolean isOnSite;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getVersion() {
        return version;
    }

    public boolean getIsDisabled() {
        return isDisabled;
    }

    public List<TemplateStep> getTemplateSteps() {
        return templateSteps;
    }

    public int[] getUseOnProjects() {
        return useOnProjects;
    }

    public int[] getSignOffOnProjects() {
        return signOffOnProjects;
    }

    public boolean getCreatorCanSignoff() {
        return creatorCanSignoff;
    }

    public boolean getRoleCanSignoff() {
        return roleCanSignoff;
    }

    public boolean getIsOnSite() {
        return isOnSite;
    }

    /**
     * Starts with an empty list, so a template parsed from JSON without a Steps key still has a
     * non-null, empty step list.
     */
    public Template() {
        templateSteps = new ArrayList<>();
    }

    /**
     * Sets only the id and skips the no-argument constructor, so templateSteps stays null and
     * every other field keeps its default.
     */
    public Template(final int id) {
        this.id = id;
    }

    /**
     * Calls this() first so the step list is empty rather than null; steps are not filled from the
     * cursor.
     */
    public Template(final Cursor cursor){
        this();
        // These names are aliases from a joined query, not the table constants, and must match
        // that query's aliases character for character, including TemplatedIsDisabled.
        id = cursor.getInt(cursor.getColumnIndex("TemplateID"));
        name = cursor.getString(cursor.getColumnIndex("TemplateName"));
        description = cursor.getString(cursor.getColumnIndex("TemplateDescription"));
        version = cursor.getInt(cursor.getColumnIndex("TemplateVersion"));
        // Each flag is true only when the stored value is exactly 1; 0 or any other number reads
        // as false.
        isDisabled = cursor.getInt(cursor.getColumnIndex("TemplatedIsDisabled")) == 1;
        creatorCanSignoff = cursor.getInt(cursor.getColumnIndex("TemplateCreatorCanSignoff")) == 1;
        roleCanSignoff = cursor.getInt(cursor.getColumnIndex("TemplateRoleCanSignoff")) == 1;
        isOnSite = cursor.getInt(cursor.getColumnIndex("TemplateIsOnSite")) == 1;
    }
}
