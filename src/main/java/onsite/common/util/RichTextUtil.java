/*
 * Converts between newline characters and HTML line-break tags, returning null or empty input
 * unchanged. Converting to newlines accepts <br />, <br> and <br/>, while converting back always
 * writes <br />.
 */
package onsite.common.util;

import android.text.TextUtils;

public final class RichTextUtil {

    public static final String TAG = RichTextUtil.class.getSimpleName();

    public static String convertNewLineToLineBreak(String str) {
        if (TextUtils.isEmpty(str))
            return str;

        return str.replaceAll("\n", "<br />");
    }

    public static String convertLineBreakToNewLine(String str) {
        if (TextUtils.isEmpty(str))
            return str;

        return str.replaceAll("(<br />|<br>|<br/>)", "\n");
    }
}
