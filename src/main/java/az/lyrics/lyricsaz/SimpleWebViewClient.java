/*
 * Keeps MainActivity's back, forward and favorite buttons in step with a WebView's page loads. The
 * buttons are disabled when a page starts loading; when it finishes, back and forward are
 * re-enabled from the view's history. Load errors show their description as a toast. With any
 * other activity, only the toasts happen.
 */
package az.lyrics.lyricsaz;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import az.lyrics.lyricsaz.util.StorageUtil;

public class SimpleWebViewClient extends WebViewClient {

    private Activity mActivity;

    public SimpleWebViewClient(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Toast.makeText(mActivity, description, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).buttonForward(view.canGoForward());
            ((MainActivity) mActivity).buttonBack(view.canGoBack());
            ((MainActivity) mActivity).buttonFavor(true);
            // A local file page always counts as a favorite; any other page is checked by whether
            // its URL is a stored key. The file test uses the view's current URL, while the lookup
            // uses the loaded url argument.
            if (view.getUrl().startsWith("file")){
                ((MainActivity) mActivity).setFavorCheck(true);
            } else {
                ((MainActivity) mActivity).setFavorCheck(StorageUtil.instance(view.getContext())
                        .isHaveKey(url), false);
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).buttonBack(false);
            ((MainActivity) mActivity).buttonForward(false);
            ((MainActivity) mActivity).buttonFavor(false);
        }
    }
}
