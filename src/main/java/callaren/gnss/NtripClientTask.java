/*
 * Repeatedly connects to an NTRIP caster over TCP, sends an HTTP-style request with optional Basic
 * auth and a GGA position, and sorts the reply into a data stream, an auth failure or a missing
 * mount. A data stream's bytes go to the plugin through pushData, while a fresh GGA sentence goes
 * back every 10 s. The loop runs only while the plugin's ntripGeneration equals the captured
 * value, so bumping that counter stops it. Failed attempts report an error and back off; auth and
 * mount failures end the task without retrying.
 */
package callaren.gnss;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * One generation of the NTRIP uplink: connect to the caster, do the HTTP
 * handshake, then read corrections and pass them to the plugin until the
 * stream drops, then back off and retry.
 */
public final class NtripClientTask implements Runnable {

    /** The plugin instance whose uplink this is. */
    public final GnssFeed owner;
    /** The {@code ntripGeneration} value this uplink captured at start; the
     *  loop exits as soon as the plugin's generation moves past it. */
    public final int generation;
    /** Caster host the handshake targets. */
    public final String host;
    /** Caster port. */
    public final int port;
    /** Mount point path without the leading slash. */
    public final String mountPoint;
    /** NTRIP caster username; sent as Basic Auth, empty for anonymous. */
    public final String user;
    /** NTRIP caster password paired with {@link #user}; never logged. */
    public final String password;

    public NtripClientTask(GnssFeed feed, int expectedGeneration, String casterHost,
            int casterPort, String mount, String casterUser, String casterPass) {
        this.owner = feed;
        this.generation = expectedGeneration;
        this.host = casterHost;
        this.port = casterPort;
        this.mountPoint = mount;
        this.user = casterUser;
        this.password = casterPass;
    }

    // owns its socket; the finally closes it.
    @Override
    public final void run() {
        // Backoff after each failed attempt doubles from 3 s up to a 30 s cap: 3, 6, 12, 24, then
        // 30 s. It is reset to 3 s once a stream is established.
        long delay = 3000;
        // The label lets the reply-handling code leave the retry loop directly on auth or mount
        // failures. The finally block still closes the socket on those paths.
        connect:
        while (generation == owner.ntripGeneration) {
            Socket socket = new Socket();
            try {
                owner.reportNtrip(generation, "connecting", null);
                socket.connect(new InetSocketAddress(host, port), 10000);
                // The 2 s read timeout makes stream.read return regularly through
                // SocketTimeoutException. The read loop can then recheck the generation, send GGA
                // and enforce the 60 s silence limit.
                socket.setSoTimeout(2000);
                owner.ntripSocket = socket;
                OutputStream out = socket.getOutputStream();
                StringBuilder req = new StringBuilder();
                req.append("GET /").append(mountPoint).append(" HTTP/1.1\r\n");
                // The port is left out of the Host header only when it is 80. For example, port
                // 2101 gives "Host: <host>:2101".
                req.append("Host: ").append(host)
                    .append(port == 80 ? "" : ":" + port).append("\r\n");
                req.append("Ntrip-Version: Ntrip/2.0\r\n");
                req.append("User-Agent: NTRIP CallaRen/")
                    .append("1.2.1").append("\r\n");
                // Authorization is added only for a non-empty user. The value is "user:password"
                // in UTF-8, Base64-encoded with NO_WRAP so it stays on a single header line.
                if (!user.isEmpty()) {
                    String creds = user + ":" + password;
                    String token = Base64.encodeToString(
                        creds.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                    req.append("Authorization: Basic ").append(token).append("\r\n");
                }
                // The GGA header is skipped whenever buildGga returns null. The same check guards
                // the periodic resend below.
                String gga = owner.buildGga();
                if (gga != null) {
                    req.append("Ntrip-GGA: ").append(gga).append("\r\n");
                }
                req.append("Connection: close\r\n\r\n");
                out.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
                out.flush();

                BufferedInputStream in =
                    new BufferedInputStream(socket.getInputStream());
                InputStream stream = in;
                // A null first line means the caster sent no status line. It becomes an ordinary
                // error with backoff.
                String line = owner.readHeaderLine(in, generation);
                if (line == null) {
                    throw new IOException("no response");
                }
                // A bare SOURCETABLE reply instead of data is reported as a mount problem and ends
                // the task.
                if (line.startsWith("SOURCETABLE")) {
                    owner.reportState(generation, "mount");
                    break connect;
                }
                boolean chunked = false;
                if (line.startsWith("ICY 200")) {
                    // NTRIP v1 stream — raw data follows
                } else if (line.startsWith("HTTP/")) {
                    // For "HTTP/1.1 200 OK", parts[1] is "200". An unparsable code stays 0 and is
                    // thrown as "HTTP 0" once the headers are consumed.
                    String[] parts = line.split(" ");
                    int code = 0;
                    if (parts.length > 1) {
                        try {
                            code = Integer.parseInt(parts[1].trim());
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    boolean sourceTable = false;
                    // All headers are read before any status decision, so the chunked and
                    // sourcetable flags are known. This also leaves the stream positioned at the
                    // body.
                    while (true) {
                        String header = owner.readHeaderLine(in, generation);
                        // headers end at an empty line or end of stream
                        if (header == null || header.isEmpty()) {
                            break;
                        }
                        // Locale.ROOT keeps the case-insensitive header match independent of the
                        // device language.
                        String lower = header.toLowerCase(Locale.ROOT);
                        if (lower.startsWith("transfer-encoding:")
                            && lower.contains("chunked")) {
                            chunked = true;
                        }
                        if (lower.startsWith("content-type:")
                            && lower.contains("sourcetable")) {
                            sourceTable = true;
                        }
                    }
                    if (code == 401 || code == 403) {
                        owner.reportState(generation, "auth");
                        break connect;
                    }
                    // a 200 carrying a sourcetable means the mount is absent
                    if (code == 404 || (code == 200 && sourceTable)) {
                        owner.reportState(generation, "mount");
                        break connect;
                    }
                    if (code != 200) {
                        throw new IOException("HTTP " + code);
                    }
                    // HTTP 200 stream; unwrap chunked framing if used
                    if (chunked) {
                        stream = new ChunkedInputStream(in);
                    }
                } else {
                    // A status line that is neither ICY nor HTTP counts as an auth failure if it
                    // contains "401". Otherwise at most its first 40 characters become the error
                    // message.
                    if (line.contains("401")) {
                        owner.reportState(generation, "auth");
                        break connect;
                    }
                    if (line.length() > 40) {
                        line = line.substring(0, 40);
                    }
                    throw new IOException(line);
                }
                // ICY 200 or HTTP 200 without a sourcetable: stream data
                owner.reportNtrip(generation, "connected", null);
                delay = 3000;
                // Starting lastGga at 0 makes the first pass send a GGA at once, since now minus 0
                // is well over 10000.
                long lastGga = 0;
                long lastByte = System.currentTimeMillis();
                long totalBytes = 0;
                long lastProgress = 0;
                byte[] buf = new byte[2048];
                // read/write loop to caster
                while (generation == owner.ntripGeneration) {
                    long now = System.currentTimeMillis();
                    if (now - lastGga >= 10000) {
                        String g = owner.buildGga();
                        if (g != null) {
                            out.write((g + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                            out.flush();
                        }
                        lastGga = now;
                    }
                    int n;
                    try {
                        // A timeout is retried until more than 60 s have passed since the last
                        // byte. After that an IOException triggers the error report and backoff.
                        n = stream.read(buf);
                    } catch (SocketTimeoutException e) {
                        if (System.currentTimeMillis() - lastByte > 60000) {
                            throw new IOException("no data");
                        }
                        continue;
                    }
                    if (n < 0) {
                        throw new IOException("closed by caster");
                    }
                    if (n == 0) {
                        continue;
                    }
                    lastByte = System.currentTimeMillis();
                    owner.pushData(buf, n);
                    totalBytes += n;
                    // Progress is reported at most every 5 s, in whole kilobytes: 5000 bytes shows
                    // as "4 KB".
                    if (lastByte - lastProgress >= 5000) {
                        owner.reportNtrip(generation, "connected",
                            (totalBytes / 1024) + " KB");
                        lastProgress = lastByte;
                    }
                }
                break;
            } catch (IOException | RuntimeException e) {
                if (generation == owner.ntripGeneration) {
                    Log.w("CallaRenGnss", "ntrip: " + e.getMessage());
                    owner.reportNtrip(generation, "error", e.getMessage());
                }
            } finally {
                GnssFeed.closeQuietly(socket);
            }
            // The sleep happens only while this generation is current, so a superseded task exits
            // without waiting. Interrupts are ignored and only cut the sleep short.
            if (generation == owner.ntripGeneration) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // ignore
                }
                delay = Math.min(delay * 2, 30000);
            }
        }
    }
}
