/*
 * Tests that ChunkedInputStream hands back only the payload of HTTP chunked framing, keeping its
 * place when a socket read times out mid size-line, and that bad size lines fail as IOException.
 * chunked wraps a string's bytes in a BufferedInputStream, the same way the scripted socket is
 * wrapped below.
 */
package callaren.gnss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import org.junit.Test;

public class ChunkedInputStreamTest {

    /**
     * ISO_8859_1 maps each char to exactly one byte.
     */
    static ChunkedInputStream chunked(String data) {
        return new ChunkedInputStream(new BufferedInputStream(
            new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1))));
    }

    @Test
    public void framingIsStripped() throws IOException {
        // a socket's reads: the size line "1a;ext=1" is cut by a read timeout
        Queue<String> reads = new ArrayDeque<>(List.of("1", "",
            "a;ext=1\r\nabcdefghijklmnopqrstuvwxyz\r\n3\r\n123\r\n0\r\nTrailer: x\r\n\r\n"));
        // Each array read hands out the next queued piece, an empty piece throws
        // SocketTimeoutException, and an empty queue is the end of the stream; the single-byte
        // read throws, so any use of it fails the test.
        InputStream socket = new InputStream() {
            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                String next = reads.poll();
                if (next == null) {
                    return -1;
                }
                if (next.isEmpty()) {
                    throw new SocketTimeoutException();
                }
                byte[] bytes = next.getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(bytes, 0, buf, off, bytes.length);
                return bytes.length;
            }
        };
        ChunkedInputStream in = new ChunkedInputStream(new BufferedInputStream(socket));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[64];
        // Retrying after a timeout, as a socket reader would: the "1" read before the timeout and
        // the "a" read after it must join into size 0x1a = 26, the 26 letters.
        while (true) {
            int n;
            try {
                n = in.read(buf);
            } catch (SocketTimeoutException e) {
                continue;
            }
            if (n < 0) {
                break;
            }
            got.write(buf, 0, n);
        }
        // 26 letters plus the 3-byte chunk "123" make 29 bytes; the ";ext=1" extension and all
        // CRLFs are gone.
        assertEquals("abcdefghijklmnopqrstuvwxyz123", got.toString(StandardCharsets.ISO_8859_1));
        // the zero chunk ended the stream; the trailer is left unread
        assertEquals(-1, in.read());
        // The zero chunk and trailer came in the same read as the data, so the queue is empty.
        assertEquals(0, reads.size());
    }

    @Test
    public void badSizeIsAnIOException() {
        // "zz" is not hex and 65 digits is too long a size line; each must fail on the very first
        // read.
        assertThrows(IOException.class, () -> chunked("zz\r\ndata").read());
        assertThrows(IOException.class, () -> chunked("1".repeat(65) + "\r\n").read());
    }
}
