/*
 * Tests of the NTRIP link against the caster script in stubs, run as a separate JVM process. Each
 * test starts it on a free port with DATA as the mount's content, calls connectNtrip as the page
 * would, and checks the onNtrip states, the corrections reaching the receiver socket, and the GGA
 * the caster prints. The caster's output goes to a log file, which the tests read for its port and
 * for the GGA lines.
 */
package callaren.gnss;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NtripTest extends AppTest {

    /**
     * 600 bytes of i * 7 cut to a byte; the caster sends 256-byte pieces, so the data spans three
     * chunks (256, 256, 88) and must come out whole across their framing.
     */
    static final byte[] DATA = new byte[600];

    static {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) (i * 7);
        }
    }

    Process caster;
    Path log;

    /** The stand-in caster by its README command, on a free port; returns the port. */
    int startCaster(String... mode) throws Exception {
        Path file = Files.createTempFile("mount", ".bin");
        Files.write(file, DATA);
        log = Files.createTempFile("caster", ".log");
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/NtripCaster.java", "0", "MOUNT", "user:secret", file.toString()));
        command.addAll(List.of(mode));
        caster = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(log.toFile()).start();
        // await serves here for its 20 s timeout while the process starts.
        await(() -> Files.readString(log).contains("listening on "));
        // (?s) lets .* cross line ends, so the number after "listening on" is taken wherever it
        // appears in the log.
        return Integer.parseInt(Files.readString(log).replaceAll("(?s).*listening on (\\d+).*", "$1"));
    }

    @After
    public void stopCaster() {
        caster.destroy();
    }

    /** The caster's bytes, as the receiver gets them. */
    void assertDataReaches(BluetoothSocket socket) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // The caster repeats its data, so more may follow; only the first 600 bytes are compared,
        // and they must be DATA from offset 0.
        await(() -> sink.available() >= DATA.length);
        assertArrayEquals(DATA, sink.readNBytes(DATA.length));
    }

    @Test
    public void correctionsReachTheReceiverAndGgaReachesTheCaster() throws Exception {
        int port = startCaster();
        BluetoothSocket socket = connectedReceiver();
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        // The GGA goes in first so lastGga is set before connectNtrip; awaitScript waits for its
        // onNmea.
        feeder.write((BluetoothTest.GGA + "\r\n").getBytes(StandardCharsets.US_ASCII));
        feeder.flush();
        awaitScript(BluetoothTest.GGA);
        feed.connectNtrip("127.0.0.1", port, "MOUNT", "user", "secret");
        awaitScript("onNtrip(\"connected\"");
        assertDataReaches(socket);
        // The caster prints "GGA " plus either an Ntrip-GGA header value or a line sent after the
        // request.
        await(() -> Files.readString(log).contains("GGA " + BluetoothTest.GGA));
    }

    @Test
    public void refusalsEndTheTask() throws Exception {
        int port = startCaster();
        // A wrong password gets 401 from the caster, which should be reported as "auth".
        feed.connectNtrip("127.0.0.1", port, "MOUNT", "user", "wrong");
        awaitScript("onNtrip(\"auth\"");
        // no retry: the backoff would connect again after 3 s
        assertNothingMoreWithin(3500);
        // Right credentials but another mount gets the source table, reported as "mount".
        feed.connectNtrip("127.0.0.1", port, "OTHER", "user", "secret");
        awaitScript("onNtrip(\"mount\"");
    }

    @Test
    public void v1CasterAnswersAndStreamsToo() throws Exception {
        // v1 answers ICY 200 with raw data and "SOURCETABLE 200 OK" for the table; the same states
        // and bytes are expected.
        int port = startCaster("v1");
        feed.connectNtrip("127.0.0.1", port, "OTHER", "user", "secret");
        awaitScript("onNtrip(\"mount\"");
        // The receiver is connected only after the refused attempt, so the corrections from the
        // second connect must still reach it.
        BluetoothSocket socket = connectedReceiver();
        feed.connectNtrip("127.0.0.1", port, "MOUNT", "user", "secret");
        awaitScript("onNtrip(\"connected\"");
        assertDataReaches(socket);
    }
}
