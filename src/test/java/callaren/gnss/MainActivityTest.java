/*
 * Checks that MainActivity's onCreate sets the WebView up as the page needs: JavaScript on, the
 * asset page loaded, and both bridges registered and tied to the activity. It also checks that
 * WebInterface.openInBrowser ends in a VIEW intent for the given URL.
 */
package callaren.gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startShowsThePageWithItsBridges() throws Exception {
        assertEquals("id.diamondlink.callaren", activity.getPackageName());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html",
            shadowOf(activity.webView).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("index.html")) {
            // The page must call GnssFeed.connectBt, so the name the activity registers matches
            // the one the page uses.
            assertTrue(new String(page.readAllBytes()).contains("GnssFeed.connectBt("));
        }
        WebInterface bridge =
            (WebInterface) shadowOf(activity.webView).getJavascriptInterface("WebInterface");
        assertSame(activity, bridge.activity);
        assertNotNull(feed);
        // GnssFeed is built from the bridge, so the feed and the WebView share one WebInterface.
        assertSame(bridge, feed.bridge);
    }

    @Test
    public void linkOpensInTheBrowser() {
        // The test runs on Robolectric's main thread, so runOnUiThread runs the task at once and
        // the intent is there without await.
        feed.bridge.openInBrowser("http://127.0.0.1:2101/");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:2101/", intent.getDataString());
    }
}
