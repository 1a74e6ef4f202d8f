/*
 * Wraps android.util.Log with one shared switch for debug and info output; error output bypasses
 * the switch.
 */
package unnamed;

import android.util.Log;

// The app's log: the setlog command switches debug and info output off and on; errors always show
public class Logger
{
    /**
     * volatile because the switch is flipped on one thread and read by logging calls on others; it
     * starts on.
     */
    private static volatile boolean enabled = true;

    public static void debug(String tag, String message)
    {
        if (enabled)
        {
            Log.d(tag, message);
        }
    }

    public static void info(String tag, String message)
    {
        if (enabled)
        {
            Log.i(tag, message);
        }
    }

    public static void error(String tag, String message)
    {
        Log.e(tag, message);
    }

    public static void errorWithCause(String tag, String message, Throwable cause)
    {
        Log.e(tag, message, cause);
    }

    /**
     * Toggles rather than sets, so two calls restore the previous state, which the setlog test
     * relies on.
     */
    public static void applyLogSetting()
    {
        enabled = !enabled;

        // Logged with Log.i directly, so the notice shows even when this call has just turned
        // output off.
        Log.i("Logger", "debug and info output " + (enabled ? "on" : "off"));
    }
}
