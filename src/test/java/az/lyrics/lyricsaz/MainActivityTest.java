/*
 * Robolectric tests that drive MainActivity through its buttons, WebView client callbacks and
 * favourites list. Because favourites persist in StorageUtil, setUp deletes them all before each
 * test. Saving is exercised against a local HttpServer that serves PAGE at /song.html and a 404
 * elsewhere; saves finish on another thread and post to the main looper, so waitFor polls while
 * idling that looper. open() loads a URL and also pushes it into the shadow history so back and
 * forward have entries.
 */
package az.lyrics.lyricsaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.TextView;

import az.lyrics.lyricsaz.util.StorageUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PAGE = "<html><body>Song lyrics</body></html>";

    private MainActivity activity;
    private WebView web;
    private StorageUtil storage;
    private HttpServer server;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        web = activity.findViewById(R.id.web_view);
        // Makes the shadow WebView call the client's page start and finish callbacks on each load,
        // which is what updates the buttons.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        storage = StorageUtil.instance(activity);
        // Keys are copied first so the removals never touch the collection being iterated.
        for (String key : new ArrayList<>(storage.getAllItem().keySet())) {
            storage.removeFavorItem(key);
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void startOpensHomePageWithButtons() {
        assertEquals(activity.getString(R.string.url_home), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        for (int id : new int[]{R.id.bt_back, R.id.bt_forward, R.id.bt_favor, R.id.bt_favor_list, R.id.bt_listen}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void browseFollowsHistoryAndDisablesButtonsWhileLoading() {
        // After two entries in history, back is possible and forward is not.
        open("http://127.0.0.1/a");
        open("http://127.0.0.1/b");
        assertTrue(view(R.id.bt_back).isEnabled());
        assertFalse(view(R.id.bt_forward).isEnabled());

        view(R.id.bt_back).performClick();
        assertEquals("http://127.0.0.1/a", web.getUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calls the client directly to simulate a load in progress, during which all three buttons
        // must be disabled.
        client.onPageStarted(web, web.getUrl(), null);
        assertFalse(view(R.id.bt_back).isEnabled() || view(R.id.bt_forward).isEnabled()
                || view(R.id.bt_favor).isEnabled());
        client.onPageFinished(web, web.getUrl());
        assertFalse(view(R.id.bt_back).isEnabled());
        assertTrue(view(R.id.bt_forward).isEnabled() && view(R.id.bt_favor).isEnabled());

        // The error's description is expected to be shown as a toast.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "Host not found", web.getUrl());
        assertEquals("Host not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouriteSavesPageAndUncheckingRemovesIt() throws Exception {
        final String url = serve();
        open(url);
        assertFalse(favor().isChecked());
        // Clicking toggles the button, so the listener starts savePage; the key appears only after
        // onSave, hence the wait.
        favor().performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return storage.isHaveKey(url);
            }
        });
        // Stripping the " ( url)" suffix of the stored value leaves the path of the saved copy.
        File file = new File(storage.getFavorItem(url).replace(" ( " + url + ")", ""));
        assertEquals(PAGE, new String(Files.readAllBytes(file.toPath()), "UTF-8"));

        // A page that was never saved must show unchecked, while both the web URL and the file URL
        // of the copy show checked.
        open("http://127.0.0.1/other");
        assertFalse(favor().isChecked());
        open(url);
        assertTrue(favor().isChecked());
        open(Uri.fromFile(file).toString());
        assertTrue(favor().isChecked());

        // Unchecking on the file URL must still remove the entry, through removePage's file URL
        // match; this runs synchronously, so no wait is needed.
        favor().performClick();
        assertFalse(storage.isHaveKey(url));
        assertFalse(file.exists());
    }

    @Test
    public void favouriteOfPageThatCannotBeHadTellsUserAndKeepsNothing() throws Exception {
        String url = serve();
        // "/missing.html" gets a 404, whose getInputStream throws, so this is the first failure
        // toast; the second comes from a refused connection once the server is stopped.
        assertNotSaved(url.replace("song", "missing"), 1);
        server.stop(0);
        server = null;
        assertNotSaved(url, 2);
    }

    private void assertNotSaved(String url, int toasts) throws Exception {
        open(url);
        favor().performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // onError unchecks the button, which is the sign that the failed save has been
                // handled.
                return !favor().isChecked();
            }
        });
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
        assertTrue(storage.getAllItem().isEmpty());
        // The pages directory may not exist at all, which list reports as null, or may hold
        // nothing because the part file was deleted.
        String[] files = new File(activity.getFilesDir(), "pages").list();
        assertTrue(files == null || files.length == 0);
    }

    @Test
    public void favouritesListShowsSortedItemsOpensAndRemovesThem() throws IOException {
        // With no favourites the list must still show one row, holding the empty message.
        view(R.id.bt_favor_list).performClick();
        RecyclerView list = activity.findViewById(R.id.rv_favor);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, row(list, 0, R.id.tv_nodata).getVisibility());
        view(R.id.bt_favor_list).performClick();

        // Stored b before a, so the first row being a shows sorting rather than insertion order.
        File b = keep("http://127.0.0.1/b");
        File a = keep("http://127.0.0.1/a");
        view(R.id.bt_favor_list).performClick();
        idle();
        assertEquals(2, list.getChildCount());
        assertEquals("http://127.0.0.1/a", ((TextView) row(list, 0, R.id.tv_value)).getText());
        assertEquals(View.GONE, row(list, 0, R.id.tv_nodata).getVisibility());

        // Removing re-lists the favourites, so b moves up to row 0.
        row(list, 0, R.id.bt_remove).performClick();
        idle();
        assertFalse(storage.isHaveKey("http://127.0.0.1/a") || a.exists());
        assertEquals("http://127.0.0.1/b", ((TextView) row(list, 0, R.id.tv_value)).getText());

        // Clicking a row must open the file URL of its copy, bring back the WebView and show it as
        // a favourite.
        list.getChildAt(0).performClick();
        idle();
        assertEquals(Uri.fromFile(b).toString(), web.getUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(favor().isChecked());
    }

    private File keep(String url) throws IOException {
        // Writes an empty copy and an entry in the same "path ( url)" form savePage stores,
        // without any download.
        File file = new File(activity.getFilesDir(), url.hashCode() + ".html");
        new FileOutputStream(file).close();
        storage.setFavorItem(url, file.getPath() + " ( " + url + ")");
        return file;
    }

    private View row(RecyclerView list, int position, int id) {
        // Idling lets the RecyclerView bind and lay out its rows before getChildAt is used.
        idle();
        return list.getChildAt(position).findViewById(id);
    }

    private String serve() throws IOException {
        // Port 0 asks for any free port, which is read back from getAddress for the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = PAGE.getBytes("UTF-8");
                boolean found = exchange.getRequestURI().getPath().equals("/song.html");
                // A body is sent with the 404 too, but HttpURLConnection's getInputStream throws
                // for it anyway, so the save fails.
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/song.html";
    }

    private void open(String url) {
        web.loadUrl(url);
        // Robolectric's loadUrl does not add history entries itself, so the entry is pushed by
        // hand for back and forward to have something to move through.
        shadowOf(web).pushEntryToHistory(url);
        idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private CompoundButton favor() {
        return (CompoundButton) view(R.id.bt_favor);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about 10 seconds, idling the main looper each time
     * so posted UI work runs; the final assert fails the test if the condition never held. It is
     * package-private so RecordSearchFragmentTest can reuse it.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }
}
