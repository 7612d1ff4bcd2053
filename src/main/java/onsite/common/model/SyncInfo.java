/*
 * Loads the last sync time stored for each endpoint into an in-memory map, so callers can look
 * times up without querying again.
 */
package onsite.common.model;

import android.database.Cursor;

import java.util.HashMap;

public class SyncInfo {
    public static final String TAG = "SyncInfo";
    public static final String TABLE_NAME = "OnSite$SyncInfo";
    public static final String END_POINT = "endPoint";
    public static final String LAST_SYNC_TIME = "lastSyncTime";
    public static final String CREATE_SQL = String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY, %s VARCHAR)", TABLE_NAME, END_POINT, LAST_SYNC_TIME);

    private HashMap<String, String> map;

    public SyncInfo() {
        map = new HashMap<>();
    }

    /**
     * Walks every row from the first and then closes the cursor, so the caller must not use it
     * afterwards; an empty cursor leaves the map empty.
     */
    public SyncInfo(final Cursor cursor) {
        this();
        if (cursor.moveToFirst()) {
            do {
                String endPoint = cursor.getString(cursor.getColumnIndex(END_POINT));
                String lastSyncTime = cursor.getString(cursor.getColumnIndex(LAST_SYNC_TIME));
                map.put(endPoint, lastSyncTime);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Returns null both for an unknown endpoint and for a stored null time; hasKey tells the two
     * cases apart.
     */
    public String getLastSyncTime(final String endPoint) {
        return map.get(endPoint);
    }

    public boolean hasKey(final String endPoint) {
        return map.containsKey(endPoint);
    }
}
