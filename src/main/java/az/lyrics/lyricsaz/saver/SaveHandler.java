/*
 * Runs PageSaver downloads and turns its events into calls on a smaller Callback. savePage starts
 * a new thread for each save. PageSaver reports back through the EventCallback methods here.
 * Progress, the finishing message and fatal errors reach the callback; everything else is only
 * logged. The callback is used without a null check, so setCallback must come before savePage.
 */
package az.lyrics.lyricsaz.saver;

import az.lyrics.lyricsaz.util.LogUtil;

public class SaveHandler implements EventCallback {
    private PageSaver pageSaver;

    private Callback callback;

    public SaveHandler() {
        this.pageSaver = new PageSaver(this);
    }

    public void savePage(final String url, final String path, final String fileName) {
        // URLs starting with "file" are ignored with no thread and no callback.
        if (!url.startsWith("file")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    pageSaver.getPage(url, path, fileName);
                }
            }).start();
        }
    }

    @Override
    public void onProgressChanged(int progress, int maxProgress, boolean indeterminate) {
        LogUtil.info(this, "Progress: " + progress + " Max: " + maxProgress + " indeterminate: " + indeterminate);
        // Callback takes max first, so the arguments swap order here.
        callback.onProgress(maxProgress, progress);
    }

    @Override
    public void onProgressMessage(String message) {
        // Completion is detected only by this exact message, compared case-insensitively; when it
        // matches, onSave fires and the message is not logged.
        if (message.equalsIgnoreCase("Finishing file downloads...")) {
            callback.onSave();
            return;
        }

        LogUtil.info(this, "onProgressMessage: " + message);
    }

    @Override
    public void onPageTitleAvailable(String message) {
        LogUtil.info(this, "onPageTitleAvailable: " + message);
    }

    @Override
    public void onLogMessage(String message) {
        LogUtil.info(this, "onLogMessage: " + message);
    }

    @Override
    public void onError(Throwable error) {
        LogUtil.info(this, "onError: " + error);
    }

    @Override
    public void onError(String message) {
        LogUtil.info(this, "onError: " + message);
    }

    @Override
    public void onFatalError(Throwable error, String url) {
        LogUtil.info(this, "onFatalError: " + error + " url: " + url);
        // Only fatal errors reach the callback; both non-fatal onError overloads just log.
        callback.onError();
    }

    public interface Callback {
        void onSave();

        void onProgress(int max, int progress);

        void onError();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
