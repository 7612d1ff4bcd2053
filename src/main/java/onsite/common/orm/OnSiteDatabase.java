/*
 * Schema versions for development and store builds, both set to 5.
 */
package onsite.common.orm;

public interface OnSiteDatabase {
    public static final int DEVELOPMENT_DATABASE_VERSION = 5;
    public static final int PLAYSTORE_DATABASE_VERSION = 5;
}
