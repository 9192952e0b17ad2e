/*
 * Logging helpers that write debug and error lines under the tag "TCM"; the Throwable form
 * includes the stack trace.
 */
package x.y.z.z.d;

import android.util.Log;

public class f {
    private static final String TAG = "TCM";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
