package onsite.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A role a resource holds on a project team.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Role {
    public static final String TABLE_NAME = "OnSite$Roles";
    public static final String CREATE_SQL = String.format(
            "CREATE TABLE %s (_id INTEGER PRIMARY KEY, name VARCHAR NOT NULL)", TABLE_NAME);

    public static final String JSON_Id = "ID";
    public static final String JSON_Name = "Name";

    @JsonProperty(JSON_Id)
    private int id;

    @JsonProperty(JSON_Name)
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
