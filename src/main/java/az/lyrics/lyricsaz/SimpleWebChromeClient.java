/*
 * Web chrome client that keeps the platform's default behavior and adds nothing.
 */
package az.lyrics.lyricsaz;

import android.webkit.WebChromeClient;

class SimpleWebChromeClient extends WebChromeClient{
}
