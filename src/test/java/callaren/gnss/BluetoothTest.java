/*
 * Tests of the Bluetooth link on Robolectric's shadow socket: bytes written to its input feeder
 * pass through readBtData into onNmea scripts, pushData lands in its output sink, and each failure
 * shows up as its own onBt state. GGA has fix quality 1, and NtripTest reuses it as the sentence
 * the caster should receive.
 */
package callaren.gnss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends AppTest {

    /**
     * Split on commas, field 6 is "1", so readBtData keeps this sentence as lastGga.
     */
    static final String GGA =
        "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";

    @Test
    public void receiverSentencesReachThePageAndDataReachesTheReceiver() throws Exception {
        BluetoothSocket socket = connectedReceiver();
        // connecting is posted before connected and is still in scripts, so this wait returns at
        // once.
        awaitScript("onBt(\"connecting\"");
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        // the GGA kept for the caster is the last one with a fix (quality not 0)
        String noFix = GGA.replace(",E,1,", ",E,0,");
        // Three sentences in one write; readBtData drops each CR and splits at LF, so each becomes
        // one onNmea. The GSA fails the GGA name test, and noFix has field 6 "0", so neither
        // replaces GGA even though noFix comes later.
        feeder.write(("$GPGSA,A,3,04,05,,,,,,,,,,,2.5,1.3,2.1*39\r\n" + GGA + "\r\n" + noFix
            + "\r\n").getBytes(StandardCharsets.US_ASCII));
        feeder.flush();
        awaitScript("onNmea(\"$GPGSA,A,3,");
        awaitScript("onNmea(\"" + GGA + "\")");
        awaitScript("onNmea(\"" + noFix + "\")");
        // buildGga returns lastGga unchanged.
        assertEquals(GGA, feed.buildGga());

        // corrections from the caster
        feed.pushData(new byte[] {(byte) 0xD3, 0x00, 0x13, 0x3E, (byte) 0xD7}, 4);
        // pushData was given n = 4, so only the first four of the five bytes reach the receiver's
        // stream.
        byte[] got = new byte[4];
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        assertEquals(4, sink.readNBytes(got, 0, 4));
        assertArrayEquals(new byte[] {(byte) 0xD3, 0x00, 0x13, 0x3E}, got);
    }

    @Test
    public void errorPaths() throws Exception {
        // missing permission: reported and asked for; the loop runs once it is granted
        feed.connectBt(ADDRESS);
        // Without the grant the feed reports "permission" and runs permissionRetry on the UI
        // thread; its request reaches the shadow only once await has run that task.
        awaitScript("onBt(\"permission\"");
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant comes first, then the activity's callback passes granted = true to
        // onPermissionResult, which calls connectBt again with the kept btAddress.
        BluetoothSocket socket = receiver();
        activity.onRequestPermissionsResult(1,
            new String[] {Manifest.permission.BLUETOOTH_CONNECT},
            new int[] {PackageManager.PERMISSION_GRANTED});
        awaitScript("onBt(\"connected\"");

        // after disconnect nothing more is reported, though the stream drops
        feed.disconnectBt();
        // The drop happens after the generation moved on, so reportBt discards whatever the old
        // loop reports about it.
        shadowOf(socket).getInputStreamFeeder().close();
        assertNothingMoreWithin(2500);

        // a failed connect gives error with its message
        socket.close();
        // The socket is closed and set to fail its connect; connectRfcomm closes it and rethrows,
        // and the page should see the exception's message as detail.
        shadowOf(socket).setConnectException(new IOException("refused"));
        feed.connectBt(ADDRESS);
        awaitScript("onBt(\"error\",\"refused\")");

        // adapter off
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        // With the adapter disabled, the test expects the state "bt_off".
        feed.connectBt(ADDRESS);
        awaitScript("onBt(\"bt_off\"");
    }
}
