/*
 * Stores favorites as string entries in the app's default SharedPreferences through a single
 * shared instance. The instance and its one editor are created on first use and reused for every
 * write. Writes use apply.
 */
package az.lyrics.lyricsaz.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class StorageUtil {

    private SharedPreferences mPref;
    private SharedPreferences.Editor mEditor;
    private static StorageUtil sStorage;

    @Deprecated
    private StorageUtil() {
    }

    private StorageUtil(SharedPreferences prefs) {
        mPref = prefs;
        mEditor = mPref.edit();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static StorageUtil instance(Context context) {
        if (sStorage != null) {
            return sStorage;
        }

        sStorage = new StorageUtil(PreferenceManager.getDefaultSharedPreferences(context));

        return sStorage;
    }

    public void setFavorItem(String key, String value) {
        mEditor.putString(key, value).apply();
    }

    public String getFavorItem(String key) {
        // A missing key returns an empty string, not null.
        return mPref.getString(key, "");
    }

    public Map<String, ?> getAllItem() {
        // Returns every entry in the default preferences, not only those written by setFavorItem.
        return mPref.getAll();
    }

    public boolean isHaveKey(String key) {
        return mPref.contains(key);
    }

    public void removeFavorItem(String key) {
        // A remove is only queued when the key exists, so absent keys cost no write.
        if (mPref.contains(key)) {
            mEditor.remove(key).apply();
        }
    }
}
