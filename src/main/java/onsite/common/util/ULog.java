/*
 * Writes debug output through android.util.Log only while Constants.DEBUG_LOG is true. With
 * Constants.DUMP_STACK_TRACE also set, the two plain message methods append the caller's simple
 * class name, method and line number. The overload without a tag logs under "uniphi", and the
 * exception overload logs at error level without caller details.
 */
package onsite.common.util;

import android.util.Log;

public class ULog {

    public static void log(String TAG, String text) {
        if (Constants.DEBUG_LOG) {
            if (Constants.DUMP_STACK_TRACE) {
                // Frame 3 is read as the code that called log; calling log through another wrapper
                // would shift the frames and report the wrapper instead.
                String fullClassName = Thread.currentThread().getStackTrace()[3].getClassName();
                // Keeps the part after the last dot, so "a.b.Foo" becomes "Foo"; a name with no
                // dot stays whole, because lastIndexOf gives -1 and substring starts at 0.
                String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
                String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
                int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();

                // The wide run of spaces pushes the caller details away from the message text in
                // the log output.
                String stackTraceText = text + "                                                   " + className + "." + methodName + "():" + lineNumber + "   |  ";
                Log.d(TAG, stackTraceText);
            } else {
                Log.d(TAG, text);
            }
        }
    }

    public static void log(String text) {
        if (Constants.DEBUG_LOG) {
            if (Constants.DUMP_STACK_TRACE) {
                String fullClassName = Thread.currentThread().getStackTrace()[3].getClassName();
                String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
                String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
                int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();

                String stackTraceText = text + "                                                   " + className + "." + methodName + "():" + lineNumber + "   |  ";
                // Same caller lookup as the tagged overload, with "uniphi" as the fixed tag.
                Log.d("uniphi", stackTraceText);
            } else {
                Log.d("uniphi", text);
            }
        }
    }

    public static void log(String TAG, String text, Exception e) {
        if (Constants.DEBUG_LOG) {
            // Gated only by DEBUG_LOG; DUMP_STACK_TRACE has no effect on this overload.
            Log.e(TAG, text, e);
        }
    }
}
