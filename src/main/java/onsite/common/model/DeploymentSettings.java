package onsite.common.model;

/**
 * The server's deployment settings, one row per key.
 */
public class DeploymentSettings {
    public static final String TABLE_NAME = "OnSite$DeploymentSettings";
    public static final String CREATE_SQL = String.format(
            "CREATE TABLE %s (key TEXT PRIMARY KEY, value VARCHAR)", TABLE_NAME);
}
