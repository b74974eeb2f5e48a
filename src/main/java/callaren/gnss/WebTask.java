package callaren.gnss;

import android.net.Uri;
import android.webkit.WebView;

import id.diamondlink.callaren.MainActivity;

/**
 * Runnable for work posted to the UI thread. One constructor serves both
 * tasks: kind 0 runs the payload as JavaScript in the WebView, any other
 * kind opens the payload as a URI through MainActivity.
 */
public final class WebTask implements Runnable {

    public final int kind;
    public final Object target;
    public final String payload;

    public WebTask(Object target, String payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    // `kind` selects what to do with the target object.
    @Override
    public final void run() {
        // Kind 0 requires a GnssFeed target and any other kind a WebInterface target; a mismatched
        // pair throws ClassCastException here on the UI thread.
        switch (kind) {
            case 0: {
                // evaluateJavascript on the WebView, if it exists
                WebView webView = ((GnssFeed) target).bridge.activity.webView;
                // With no WebView the script is dropped, not queued for later.
                if (webView != null) {
                    webView.evaluateJavascript(payload, null);
                }
                return;
            }
            default:
                // openInBrowser on MainActivity
                MainActivity.openInBrowser(((WebInterface) target).activity, Uri.parse(payload));
                return;
        }
    }
}
