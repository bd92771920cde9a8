/*
 * The page is streamed into "<fileName>.part" in the target directory, with onProgressChanged
 * reporting the bytes written after each read. Only after the stream closes is the part renamed to
 * the final name and onProgressMessage sent. Any IOException, from the connection, the writing or
 * the rename, deletes the part and goes to onFatalError, so no part file is left behind.
 */
package az.lyrics.lyricsaz.saver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a page and writes it to a file for offline reading, telling its EventCallback how far
 * it got. The file appears only once the whole page is written; an HTTP error status fails in
 * getInputStream.
 */
public class PageSaver {
    private final EventCallback eventCallback;

    public PageSaver(EventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    public void getPage(String url, String path, String fileName) {
        File dir = new File(path);
        File part = new File(dir, fileName + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // getContentLength gives -1 when the server sends no length, and the third
                // argument then marks the progress as indeterminate.
                int max = connection.getContentLength();
                eventCallback.onProgressChanged(0, max, max < 0);
                // The result of mkdirs is ignored; if the directory is missing, FileOutputStream
                // throws and the catch below reports it.
                dir.mkdirs();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int total = 0;
                    // Progress is reported after every chunk of up to 8192 bytes, e.g. a
                    // 20000-byte page gives at least three calls before the stream ends.
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                        total += count;
                        eventCallback.onProgressChanged(total, max, max < 0);
                    }
                }
            } finally {
                // Runs whether the copy succeeded or threw, before the rename is tried.
                connection.disconnect();
            }
            // renameTo only returns false, so failure is turned into an IOException to reach the
            // same cleanup and error report.
            if (!part.renameTo(new File(dir, fileName))) {
                throw new IOException("Cannot write " + fileName + " in " + path);
            }
            eventCallback.onProgressMessage("Finishing file downloads...");
        } catch (IOException e) {
            part.delete();
            eventCallback.onFatalError(e, url);
        }
    }
}
