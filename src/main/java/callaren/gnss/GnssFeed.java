package callaren.gnss;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.UUID;

import id.diamondlink.callaren.MainActivity;

/**
 * The plug-in the page drives, registered as {@code GnssFeed}: the Bluetooth
 * link to the GNSS receiver (NMEA in, corrections out) and the NTRIP uplink to
 * the caster (corrections in, GGA out). Each link runs one generation at a
 * time on a thread of its own; moving a generation on stops its loop.
 */
public final class GnssFeed {

    /** The Serial Port Profile, which GNSS receivers speak over RFCOMM. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final MainActivity activity;
    public final WebInterface bridge;

    public volatile int btGeneration;
    public volatile String btAddress;
    public volatile BluetoothSocket btSocket;
    /** The receiver's stream; the corrections from the caster go here. */
    public volatile OutputStream btOutput;
    /** The last GGA sentence with a fix that the receiver sent; null before one. */
    public volatile String lastGga;

    public volatile int ntripGeneration;
    public volatile Socket ntripSocket;

    /** Run on the UI thread when BLUETOOTH_CONNECT is missing: asks for it, and
     *  {@link #onPermissionResult} starts the loop again once it is granted. */
    public final Runnable permissionRetry;

    public GnssFeed(WebInterface webInterface) {
        this.bridge = webInterface;
        this.activity = webInterface.activity;
        this.permissionRetry = () -> activity.requestPermissions(
            new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 1);
    }

    @JavascriptInterface
    public synchronized void connectBt(String address) {
        disconnectBt();
        btAddress = address;
        new Thread(new BluetoothConnectLoop(this, ++btGeneration), "bluetooth").start();
    }

    // closing the socket ends a blocked read; the stale loop then exits unreported
    @JavascriptInterface
    public synchronized void disconnectBt() {
        btGeneration++;
        closeQuietly(btSocket);
    }

    @JavascriptInterface
    public synchronized void connectNtrip(String host, int port, String mount, String user,
            String password) {
        disconnectNtrip();
        new Thread(new NtripClientTask(this, ++ntripGeneration, host, port, mount, user,
            password), "ntrip").start();
    }

    @JavascriptInterface
    public synchronized void disconnectNtrip() {
        ntripGeneration++;
        closeQuietly(ntripSocket);
    }

    public void onPermissionResult(boolean granted) {
        if (granted && btAddress != null) {
            connectBt(btAddress);
        }
    }

    public void reportBt(int generation, String state, String detail) {
        if (generation == btGeneration) {
            post("onBt(" + JSONObject.quote(state) + "," + JSONObject.quote(detail) + ")");
        }
    }

    public void reportNtrip(int generation, String state, String detail) {
        if (generation == ntripGeneration) {
            post("onNtrip(" + JSONObject.quote(state) + "," + JSONObject.quote(detail) + ")");
        }
    }

    public void reportState(int generation, String state) {
        reportNtrip(generation, state, null);
    }

    public void post(String script) {
        activity.runOnUiThread(new WebTask(this, script, 0));
    }

    public BluetoothSocket connectRfcomm(BluetoothDevice device, int generation)
            throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        // published while current, so that a disconnect also ends a blocked connect
        if (generation == btGeneration) {
            btSocket = socket;
        }
        try {
            socket.connect();
        } catch (IOException e) {
            closeQuietly(socket);
            throw e;
        }
        return socket;
    }

    // Splits the receiver's stream into NMEA sentences; each goes to the page, and a GGA with a
    // fix is kept for the caster.
    public void readBtData(InputStream in, int generation) throws IOException {
        StringBuilder line = new StringBuilder();
        byte[] buf = new byte[1024];
        int n;
        while (generation == btGeneration && (n = in.read(buf)) >= 0) {
            for (int i = 0; i < n; i++) {
                char c = (char) (buf[i] & 0xFF);
                if (c == '\n') {
                    String sentence = line.toString();
                    line.setLength(0);
                    String[] fields = sentence.split(",");
                    // the fix quality is the sixth field after the name; 0 is no fix
                    if (fields.length > 6 && fields[0].endsWith("GGA") && !fields[6].equals("0")) {
                        lastGga = sentence;
                    }
                    if (generation == btGeneration) {
                        post("onNmea(" + JSONObject.quote(sentence) + ")");
                    }
                } else if (c != '\r' && line.length() < 128) {
                    // a line is bounded, so that a broken stream cannot grow the buffer
                    line.append(c);
                }
            }
        }
    }

    public void pushData(byte[] buf, int n) {
        OutputStream out = btOutput;
        if (out != null) {
            try {
                out.write(buf, 0, n);
                out.flush();
            } catch (IOException e) {
                // the Bluetooth loop sees the drop and reconnects
            }
        }
    }

    // One response line without its line end, read byte by byte so that the data after the
    // headers stays in `in`; null at the end of the stream or once the generation moves on.
    public String readHeaderLine(InputStream in, int generation) throws IOException {
        StringBuilder line = new StringBuilder();
        while (generation == ntripGeneration) {
            int c;
            try {
                c = in.read();
            } catch (SocketTimeoutException e) {
                continue;
            }
            if (c < 0) {
                return null;
            }
            if (c == '\n') {
                return line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return null;
    }

    public String buildGga() {
        return lastGga;
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
