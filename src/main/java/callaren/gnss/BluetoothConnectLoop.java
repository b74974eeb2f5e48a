package callaren.gnss;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

/**
 * One generation of the Bluetooth connect-and-read loop: look up the device
 * with the configured address, connect to it, read its data until the stream
 * drops, then back off and reconnect.
 */
public final class BluetoothConnectLoop implements Runnable {

    /** The plugin instance whose loop this is. */
    public final GnssFeed owner;
    /** The {@code btGeneration} value this loop captured at start; the loop
     *  exits as soon as the plugin's generation moves past it. */
    public final int generation;

    public BluetoothConnectLoop(GnssFeed feed, int expectedGeneration) {
        this.owner = feed;
        this.generation = expectedGeneration;
    }

    // the connect-and-read loop. The plugin's shared state (btSocket,
    // btOutput) is only written while this loop's generation is current.
    @Override
    public final void run() {
        // Backoff starts at 2 s and doubles up to 15 s: 2, 4, 8, 15, 15 seconds.
        long delay = 2000;
        // Bumping btGeneration is the stop signal; an older loop finishes its current step and
        // then exits.
        while (generation == owner.btGeneration) {
            BluetoothManager manager =
                (BluetoothManager) owner.activity.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null) {
                owner.reportBt(generation, "error", "unavailable");
                break;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && owner.activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
                owner.reportBt(generation, "permission", null);
                // The retry is handed to the UI thread and this loop ends, so a missing permission
                // never spins here.
                owner.activity.runOnUiThread(owner.permissionRetry);
                break;
            }
            if (!adapter.isEnabled()) {
                owner.reportBt(generation, "bt_off", null);
                // Adapter off is polled every 5 s with no backoff. Interrupts are swallowed, so
                // interrupting the thread does not stop the loop.
                try { Thread.sleep(5000); } catch (InterruptedException e) {
                    // ignore
                }
                continue;
            }
            owner.reportBt(generation, "connecting", null);
            BluetoothSocket socket = null;
            boolean connected = false;
            try {
                BluetoothDevice device =
                    adapter.getRemoteDevice(owner.btAddress);
                try {
                    // Discovery is cancelled before connecting; a SecurityException here is
                    // ignored so the connect is still attempted.
                    adapter.cancelDiscovery();
                } catch (SecurityException e) {
                    // ignore
                }
                socket = owner.connectRfcomm(device, generation);
                // The connect blocks, so the generation is checked again; a stale loop must never
                // publish its socket into btSocket or btOutput.
                if (generation != owner.btGeneration) {
                    // torn down mid-connect: the finally closes the socket
                    // and the loop exits
                    break;
                }
                owner.btSocket = socket;
                owner.btOutput = socket.getOutputStream();
                // A successful connect resets the backoff, so the next drop retries after 2 s.
                delay = 2000;
                connected = true;
                String label = device.getName();
                if (label == null) {
                    label = device.getAddress();
                }
                owner.reportBt(generation, "connected", label);
                owner.readBtData(socket.getInputStream(), generation);
                // stream ended — fall through to retry
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                // Errors from a superseded loop are not reported, so they cannot overwrite the
                // newer loop's status.
                if (generation == owner.btGeneration) {
                    Log.w("CallaRenGnss", "bluetooth: " + e.getMessage());
                    owner.reportBt(generation,
                        connected ? "disconnected" : "error",
                        connected ? null : e.getMessage());
                }
            } finally {
                // Shared fields are cleared only while current; otherwise a newer loop's live
                // socket would be wiped.
                if (generation == owner.btGeneration) {
                    owner.btOutput = null;
                    owner.btSocket = null;
                }
                GnssFeed.closeQuietly(socket);
            }
            // A superseded loop skips the sleep and exits straight away.
            if (generation == owner.btGeneration) {
                try { Thread.sleep(delay); } catch (InterruptedException e) {
                    // ignore
                }
                delay = Math.min(delay * 2, 15000);
            }
        }
    }
}
