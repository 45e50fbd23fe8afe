// Stand-in for app.debug.log.DebugLog (outside debug-log helper):
// writes its arguments to android.util.Log.
package app.debug.log;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "DebugLog";

    /** Logs the values (tag, place, values...) as one line; a Throwable is logged with its trace. */
    public static void log(Object... values) {
        StringBuilder message = new StringBuilder();
        Throwable throwable = null;
        for (Object value : values) {
            if (value instanceof Throwable && throwable == null) {
                throwable = (Throwable) value;
            }
            if (message.length() > 0) {
                message.append(' ');
            }
            message.append(value);
        }
        if (throwable != null) {
            Log.d(TAG, message.toString(), throwable);
        } else {
            Log.d(TAG, message.toString());
        }
    }
}
