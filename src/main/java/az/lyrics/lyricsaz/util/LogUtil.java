/*
 * Writes debug logs tagged with the caller's simple class name.
 */
package az.lyrics.lyricsaz.util;

import android.util.Log;

public class LogUtil {
    public static void info(Object object, String msg) {
        Log.d(object.getClass().getSimpleName(), msg);
    }
}
