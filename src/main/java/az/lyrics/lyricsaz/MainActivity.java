/*
 * Shows the lyrics site in a WebView and keeps favourites as offline copies of pages. Checking the
 * favourite button downloads the current page through a SaveHandler into files/pages, and the
 * StorageUtil entry is written only when the save succeeds. Unchecking it removes the entry and
 * the copy, whether the WebView shows the web URL or the file URL of that copy. The favourites
 * list is rebuilt from StorageUtil each time it is shown; picking a row opens the saved file, and
 * removing a row deletes both file and entry. The voice search dialog returns an artist and title,
 * which are turned into a site search.
 */
package az.lyrics.lyricsaz;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import az.lyrics.lyricsaz.adapter.FavoriteAdapter;
import az.lyrics.lyricsaz.model.ItemFavor;
import az.lyrics.lyricsaz.saver.SaveHandler;
import az.lyrics.lyricsaz.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The lyrics site in a WebView, with back, forward, favourite, favourites list and listen buttons.
 * A favourite is kept in StorageUtil under the page's URL as "file ( URL)", file being its saved copy.
 */
public class MainActivity extends FragmentActivity implements
        RecordSearchFragment.OnFragmentInteractionListener, FavoriteAdapter.OnChangeItem {

    /**
     * Request code passed with the RECORD_AUDIO permission request in
     * isTakeAudioPermissionGranted.
     */
    private static final int REQUEST_AUDIO = 1;

    private WebView mWebView;
    private Button mButtonBack;
    private Button mButtonForward;
    /**
     * Its checked state mirrors whether the shown page is a favourite; only user changes, made
     * while mFavorQuiet is false, save or remove the page.
     */
    private CompoundButton mButtonFavor;
    private ProgressBar mProgressSave;
    private RecyclerView mFavorList;
    private FavoriteAdapter mAdapter;
    // True while the favourite button only shows the state of the page and must not save or remove.
    private boolean mFavorQuiet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.web_view);
        mButtonBack = findViewById(R.id.bt_back);
        mButtonForward = findViewById(R.id.bt_forward);
        mButtonFavor = findViewById(R.id.bt_favor);
        mProgressSave = findViewById(R.id.pb_save);
        mFavorList = findViewById(R.id.rv_favor);

        mWebView.setWebViewClient(new SimpleWebViewClient(this));
        mWebView.setWebChromeClient(new SimpleWebChromeClient());
        mWebView.getSettings().setAllowFileAccess(true);

        mAdapter = new FavoriteAdapter();
        mAdapter.setListener(this);
        mFavorList.setLayoutManager(new LinearLayoutManager(this));
        mFavorList.setAdapter(mAdapter);

        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.goBack();
            }
        });
        mButtonForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.goForward();
            }
        });
        // setChecked calls this listener synchronously, so setFavorCheck can silence it with
        // mFavorQuiet; without that, showing that a loaded page is a favourite would download it
        // again.
        mButtonFavor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mFavorQuiet) {
                    return;
                }
                if (isChecked) {
                    savePage(mWebView.getUrl());
                } else {
                    removePage(mWebView.getUrl());
                }
            }
        });
        findViewById(R.id.bt_favor_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the list: it is shown if it is hidden, else it is hidden and the WebView
                // comes back.
                showFavorites(mFavorList.getVisibility() != View.VISIBLE);
            }
        });
        findViewById(R.id.bt_listen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reports a recognised song back through onFragmentInteraction.
                RecordSearchFragment fragment = new RecordSearchFragment();
                fragment.setArguments(new Bundle());
                fragment.show(getSupportFragmentManager(), RecordSearchFragment.TAG_FRAGMENT);
            }
        });

        mWebView.loadUrl(getString(R.string.url_home));
    }

    public void buttonBack(boolean enabled) {
        mButtonBack.setEnabled(enabled);
    }

    public void buttonForward(boolean enabled) {
        mButtonForward.setEnabled(enabled);
    }

    public void buttonFavor(boolean enabled) {
        mButtonFavor.setEnabled(enabled);
    }

    /** Shows a saved (file) page as a favourite. */
    public void setFavorCheck(boolean checked) {
        // Passes save as false, so only the button's look changes and nothing is stored or
        // deleted.
        setFavorCheck(checked, false);
    }

    /** Shows whether the page is a favourite; with save set, the change saves or removes it too. */
    public void setFavorCheck(boolean checked, boolean save) {
        // If checked equals the current state, setChecked does not call the listener, so even with
        // save set nothing is saved or removed; the flag is reset right after because the listener
        // has already run by then.
        mFavorQuiet = !save;
        mButtonFavor.setChecked(checked);
        mFavorQuiet = false;
    }

    /**
     * Returns true only when the permission is already held; otherwise it starts the asynchronous
     * system request and returns false at once, so the caller has to ask again later even if the
     * user grants it.
     */
    public boolean isTakeAudioPermissionGranted() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_AUDIO);
        return false;
    }

    @Override
    public void onFragmentInteraction(String artist, String title) {
        showFavorites(false);
        // Artist comes before title, joined by a space and encoded by Uri.encode, so "The Beatles"
        // and "Yesterday" give "The%20Beatles%20Yesterday" in the url_search format.
        mWebView.loadUrl(getString(R.string.url_search, Uri.encode(artist + " " + title)));
    }

    @Override
    public void onChangeItem(ItemFavor item) {
        if (item != null) {
            showFavorites(false);
            // Opens the saved copy, not the web URL, so the page can be read offline.
            mWebView.loadUrl(Uri.fromFile(getSavedFile(item)).toString());
        }
    }

    @Override
    public void onRemoveItem(ItemFavor item) {
        if (item != null) {
            removeFavor(item);
            // Showing the list again rereads StorageUtil, so the removed row disappears.
            showFavorites(true);
        }
    }

    private void removeFavor(ItemFavor item) {
        // The result of delete is ignored; the storage entry, keyed by the page URL, is removed
        // even if no file was there.
        getSavedFile(item).delete();
        StorageUtil.instance(this).removeFavorItem(item.getKey());
    }

    private void showFavorites(boolean show) {
        // Items are reloaded only when the list is shown; hiding it keeps the old items in the
        // adapter. The list and the WebView always get opposite visibilities.
        if (show) {
            List<ItemFavor> items = getFavorites();
            // The order comes from ItemFavor's own compareTo.
            Collections.sort(items);
            mAdapter.setItems(items);
            mAdapter.notifyDataSetChanged();
        }
        mFavorList.setVisibility(show ? View.VISIBLE : View.GONE);
        mWebView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private List<ItemFavor> getFavorites() {
        List<ItemFavor> items = new ArrayList<>();
        for (Map.Entry<String, ?> entry : StorageUtil.instance(this).getAllItem().entrySet()) {
            // Each stored entry becomes one item built from its key and its stored value.
            items.add(new ItemFavor(entry.getKey(), entry.getValue()));
        }
        return items;
    }

    private static File getSavedFile(ItemFavor item) {
        return new File(item.getName().substring(0, item.getName().indexOf(" (")));
    }

    /** Removes the favourite of a web page, or of the saved page that a file URL opens. */
    private void removePage(String url) {
        // getFavorites builds a new list, so removing entries inside the loop does not disturb the
        // iteration; every matching entry is removed, not only the first.
        for (ItemFavor item : getFavorites()) {
            // The second test matches when the WebView shows the saved copy, whose URL is the file
            // URI rather than the stored key.
            if (url.equals(item.getKey()) || url.equals(Uri.fromFile(getSavedFile(item)).toString())) {
                removeFavor(item);
            }
        }
    }

    /** Saves the page in the app's storage; the favourite is kept once the save is complete. */
    private void savePage(final String url) {
        // The file is named by the URL's hash in hex; a hash of -1 gives pages/ffffffff.html, and
        // two URLs with equal hashes share one file.
        final File file = new File(getFilesDir(), "pages/" + Integer.toHexString(url.hashCode()) + ".html");
        SaveHandler saveHandler = new SaveHandler();
        // Each callback posts its work with runOnUiThread because it touches views; the work runs
        // at once if the callback already comes on the UI thread.
        saveHandler.setCallback(new SaveHandler.Callback() {
            @Override
            public void onSave() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressSave.setVisibility(View.GONE);
                        // The value has the "path ( url)" form that getSavedFile parses, keyed by
                        // the web URL that removePage matches.
                        StorageUtil.instance(MainActivity.this)
                                .setFavorItem(url, file.getPath() + " ( " + url + ")");
                    }
                });
            }

            @Override
            public void onProgress(final int max, final int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressSave.setVisibility(View.VISIBLE);
                        // A negative max, such as -1 for an unknown length, turns the bar
                        // indeterminate.
                        mProgressSave.setIndeterminate(max < 0);
                        mProgressSave.setMax(max);
                        mProgressSave.setProgress(progress);
                    }
                });
            }

            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressSave.setVisibility(View.GONE);
                        Toast.makeText(MainActivity.this, R.string.save_error, Toast.LENGTH_SHORT).show();
                        // The button is unchecked only if the failed page is still shown, and with
                        // save off, so the listener does not try to remove a favourite that was
                        // never stored.
                        if (url.equals(mWebView.getUrl())) {
                            setFavorCheck(false, false);
                        }
                    }
                });
            }
        });
        // The directory and name passed are files/pages and the hashed file name built above.
        saveHandler.savePage(url, file.getParent(), file.getName());
    }
}
