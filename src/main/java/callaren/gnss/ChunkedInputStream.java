package callaren.gnss;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tiny decoder for HTTP/1.1 chunked transfer encoding, used for casters that
 * answer with an HTTP `200` and chunked framing; this strips the framing and
 * yields the raw bytes. Trailers are ignored and the stream ends on the
 * zero-length terminating chunk.
 */
public final class ChunkedInputStream extends InputStream {

    public final BufferedInputStream source;
    public long remaining;
    public boolean finished;
    /**
     * This buffer persists across calls, so a size line split over several reads is still
     * assembled.
     */
    public final StringBuilder lineBuffer = new StringBuilder();

    public ChunkedInputStream(BufferedInputStream source) {
        this.source = source;
    }

    // single-byte reads go through read(byte[], int, int)
    @Override
    public final int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        // A zero-byte result is reported as end of stream.
        return (n <= 0) ? -1 : (one[0] & 0xFF);
    }

    @Override
    public final int read(byte[] buf, int off, int len) throws IOException {
        if (finished) {
            return -1;
        }
        while (remaining == 0) {
            // read the next chunk-size line; its length is bounded
            int c1 = source.read();
            // End of input mid-line returns -1 without setting finished.
            if (c1 < 0) {
                return -1;
            }
            // Lines end at LF with CR dropped; the CRLF after chunk data yields an empty line,
            // which is skipped.
            if (c1 == '\n') {
                String line = lineBuffer.toString().trim();
                lineBuffer.setLength(0);
                int semi = line.indexOf(';');
                if (semi >= 0) {
                    line = line.substring(0, semi).trim();
                }
                if (line.isEmpty()) {
                    continue;
                }
                try {
                    // The size is hex, e.g. "1a" means 26 bytes; a ";ext" suffix was already
                    // stripped.
                    remaining = Long.parseLong(line, 16);
                } catch (NumberFormatException e) {
                    throw new IOException("bad chunk");
                }
                // The zero-size chunk ends the stream; trailers are never read.
                if (remaining == 0) {
                    finished = true;
                    return -1;
                }
            } else if (c1 != '\r') {
                // The size line is capped at 64 characters so a broken stream cannot grow the
                // buffer without bound.
                if (lineBuffer.append((char) c1).length() > 64) {
                    throw new IOException("bad chunk");
                }
            }
        }
        // A read never crosses a chunk boundary; the cast is safe because the value is at most
        // len.
        int toRead = (int) Math.min(len, remaining);
        int read = source.read(buf, off, toRead);
        if (read < 0) {
            return -1;
        }
        remaining -= read;
        return read;
    }
}
