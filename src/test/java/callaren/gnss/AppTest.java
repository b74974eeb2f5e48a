/*
 * Base for the Robolectric tests: each test starts MainActivity, takes the GnssFeed that onCreate
 * registered on the WebView, and drives it as the page would. The feed posts its scripts to the
 * main looper, so await runs that looper one task at a time and records each new evaluated script
 * in scripts, which awaitScript and assertNothingMoreWithin then search. After each test both
 * links are disconnected, which moves their generations on so the old loop threads stop reporting.
 */
package callaren.gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import id.diamondlink.callaren.MainActivity;

/** Starts MainActivity as Android would, and follows the scripts that reach its WebView. */
public abstract class AppTest {

    static final String ADDRESS = "00:11:22:33:44:55";

    MainActivity activity;
    GnssFeed feed;
    final List<String> scripts = new ArrayList<>();

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The feed is taken from the WebView's registered interfaces, so the tests drive the very
        // object the page calls.
        feed = (GnssFeed) shadowOf(activity.webView).getJavascriptInterface("GnssFeed");
    }

    @After
    public void stopFeed() {
        // Disconnecting bumps both generations and closes the sockets, so a loop still running
        // from the test posts nothing more.
        feed.disconnectBt();
        feed.disconnectNtrip();
    }

    /** Permission granted and adapter on; the shadow's one socket, which every device shares. */
    BluetoothSocket receiver() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Asking with the same address and SPP_UUID that connectRfcomm uses gives the test a
        // handle on the socket the feed's loop will open.
        return adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(GnssFeed.SPP_UUID);
    }

    /** The page's connect call, up to the receiver's link being reported. */
    BluetoothSocket connectedReceiver() throws Exception {
        BluetoothSocket socket = receiver();
        feed.connectBt(ADDRESS);
        // reportBt quotes state and detail with JSONObject.quote, so the script reads
        // onBt("connected","00:11:22:33:44:55").
        awaitScript("onBt(\"connected\",\"" + ADDRESS + "\")");
        return socket;
    }

    /** Runs the UI thread's tasks one by one, noting each new script, until done or 20 s. */
    void await(Callable<Boolean> done) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; scripts: " + scripts);
            }
            // An idle looper means the background threads have not posted yet, so the loop sleeps
            // briefly instead of spinning.
            if (looper.isIdle()) {
                Thread.sleep(20);
                continue;
            }
            looper.runOneTask();
            String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
            // Only the last evaluated script can be seen, and a task such as permissionRetry
            // evaluates none, so a script is recorded only when it differs from the last one
            // recorded; two identical scripts in a row count once.
            if (js != null && (scripts.isEmpty() || !js.equals(scripts.get(scripts.size() - 1)))) {
                scripts.add(js);
            }
        }
    }

    void awaitScript(String text) throws Exception {
        await(() -> scripts.stream().anyMatch(s -> s.contains(text)));
    }

    void assertNothingMoreWithin(long ms) throws Exception {
        int seen = scripts.size();
        long end = System.currentTimeMillis() + ms;
        // The condition is just the clock, so the looper keeps running and recording for the full
        // ms.
        await(() -> System.currentTimeMillis() > end);
        // The message shows any scripts that came in during the wait; equal sizes mean there were
        // none.
        assertEquals(scripts.subList(seen, scripts.size()).toString(), seen, scripts.size());
    }
}
