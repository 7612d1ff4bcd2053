/*
 * Maps numeric error codes to Android string resource ids, and holds static debug switches that
 * other classes read, such as ULog. Codes 0 and 1 map to an unknown and a timeout error, and the
 * rest are HTTP status codes; any other code falls back to the unknown-error string.
 */
package onsite.common.util;

import com.syvivia.onsite.R;

import java.net.HttpURLConnection;
import java.util.Hashtable;

public class Constants {

    private static boolean debug;

    public static boolean DEBUG_LOG;
    /**
     * Only has an effect when DEBUG_LOG is also true, since ULog checks DEBUG_LOG first.
     */
    public static boolean DUMP_STACK_TRACE;
    public static boolean COPY_DB;

    public static boolean DEVELOPMENT;

    private static Hashtable<Integer, Integer> ERROR_CODE_MAPPING = new Hashtable<>();

    static {
        ERROR_CODE_MAPPING.put(0, R.string.unknown_error);
        ERROR_CODE_MAPPING.put(1, R.string.timeout_error);
        ERROR_CODE_MAPPING.put(HttpURLConnection.HTTP_UNAUTHORIZED, R.string.invalid_username_password);
        ERROR_CODE_MAPPING.put(HttpURLConnection.HTTP_NOT_FOUND, R.string.resource_not_found);
        ERROR_CODE_MAPPING.put(HttpURLConnection.HTTP_INTERNAL_ERROR, R.string.internal_server_error);
    }

    public static int getResourceStringId(int errorCode) {
        // A code with no entry of its own reads as an unknown error.
        return ERROR_CODE_MAPPING.containsKey(errorCode) ? ERROR_CODE_MAPPING.get(errorCode) : R.string.unknown_error;
    }

}
