package az.lyrics.lyricsaz.saver;

/**
 * Receives progress, log and error events from the page saver. SaveHandler passes itself to
 * PageSaver as this callback.
 */
public interface EventCallback {

    /**
     * Called when when the progress bar circle thingie changes
     */
    void onProgressChanged(int current, int max, boolean indeterminate);

    /**
     * Progress Message was generated
     */
    void onProgressMessage(String message);

    /**
     * When page title became available
     */
    void onPageTitleAvailable(String pageTitle);

    /**
     * Called when the page saver wants to log something
     */
    void onLogMessage(String message);

    /**
     * Called when some error occurs
     */
    void onError(Throwable error);

    /**
     * Text variant of onError, for errors reported without a Throwable.
     */
    void onError(String message);

    /**
     * Called when critical error occurs that prevents from loading page
     */
    void onFatalError(Throwable error, String url);
}
