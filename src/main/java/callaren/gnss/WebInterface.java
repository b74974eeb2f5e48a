package callaren.gnss;

import android.webkit.JavascriptInterface;

import id.diamondlink.callaren.MainActivity;

/**
 * The page's bridge to the app, registered as {@code WebInterface}. Its
 * methods run on a background thread and hand their work to the UI thread.
 */
public final class WebInterface {

    public final MainActivity activity;

    public WebInterface(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @JavascriptInterface
    public void openInBrowser(String url) {
        activity.runOnUiThread(new WebTask(this, url, 1));
    }
}
