package id.diamondlink.callaren;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import callaren.gnss.GnssFeed;
import callaren.gnss.WebInterface;

/**
 * The app's one screen: a WebView showing the page from the assets, with the
 * web bridge and the GNSS plug-in registered for its JavaScript.
 */
public class MainActivity extends Activity {

    /** The page's WebView; null once the activity is destroyed. */
    public WebView webView;
    public GnssFeed feed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        WebInterface bridge = new WebInterface(this);
        feed = new GnssFeed(bridge);
        webView.addJavascriptInterface(bridge, "WebInterface");
        webView.addJavascriptInterface(feed, "GnssFeed");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
    }

    // the answer to GnssFeed.permissionRetry's request for BLUETOOTH_CONNECT
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        feed.onPermissionResult(grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onDestroy() {
        feed.disconnectBt();
        feed.disconnectNtrip();
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    public static void openInBrowser(Activity activity, Uri uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
