/*
 * A favorite entry: a key plus a stored string, kept in the file field. Entries sort by the text
 * inside the stored string's parentheses, so a list of favorites orders by that text rather than
 * by key.
 */
package az.lyrics.lyricsaz.model;

import android.support.annotation.NonNull;

public class ItemFavor implements Comparable<ItemFavor> {
    private String mKey;
    private String mFile;
    private String mName;

    public ItemFavor(String key, Object value) {
        mKey = key;
        mFile = (String) value;
    }

    public ItemFavor(String key, String name, Object value) {
        mKey = key;
        mFile = (String) value;
        mName = name;
    }

    public String getName() {
        return mFile;
    }

    public void setName(String name) {
        this.mFile = name;
    }

    public String getKey() {
        return mKey;
    }

    public String getFile() {
        return mFile;
    }

    public void setFile(String file) {
        this.mFile = file;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    @Override
    public String toString() {
        return "ItemFavor{" +
                "mKey='" + mKey + '\'' +
                ", mFile='" + mFile + '\'' +
                '}';
    }

    @Override
    public int compareTo(@NonNull ItemFavor o) {
        // Compares the text extracted from each entry's stored string, since getName returns the
        // file field.
        return getUrlFromStorage(this.getName()).compareTo(getUrlFromStorage(o.getName()));
    }

    private String getUrlFromStorage(String urlFull) {
        String url = null;

        if (urlFull != null && urlFull.length() > 0) {
            // Skips two characters after "(" and stops before ")". For "Song( abc)", "(" is at 4
            // and ")" at 9, giving substring(6, 9) = "abc". Null or empty input returns null.
            url = urlFull.substring(urlFull.indexOf("(") + 2, urlFull.indexOf(")"));
        }

        return url;
    }
}
