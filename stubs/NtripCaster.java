/*
 * Stand-in NTRIP caster, for trying and testing the app where no real caster can be reached.
 * It serves one mount point:
 *
 *     java stubs/NtripCaster.java PORT MOUNT USER:PASSWORD FILE [v1]
 *
 * A request for another path gets the source table; a wrong or missing Basic auth gets 401; the
 * mount gets the bytes of FILE, in pieces, over and over, as HTTP/1.1 200 with chunked framing,
 * or with v1 as ICY 200 with raw data, like an older caster. Each GGA that a client sends, in
 * its request or after it, is printed. PORT 0 takes a free port; "listening on N" tells which.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;

public class NtripCaster {

    public static void main(String[] args) throws IOException {
        String mount = "/" + args[1];
        String auth = "Basic " + Base64.getEncoder().encodeToString(
            args[2].getBytes(StandardCharsets.UTF_8));
        byte[] data = Files.readAllBytes(Path.of(args[3]));
        boolean v1 = args.length > 4 && args[4].equals("v1");
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("listening on " + server.getLocalPort());
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client, mount, auth, data, v1)).start();
        }
    }

    static void serve(Socket client, String mount, String auth, byte[] data, boolean v1) {
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String request = readLine(in);
            String given = null;
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                String name = h.substring(0, Math.max(0, h.indexOf(':'))).toLowerCase(Locale.ROOT);
                String value = h.substring(h.indexOf(':') + 1).trim();
                if (name.equals("authorization")) {
                    given = value;
                } else if (name.equals("ntrip-gga")) {
                    System.out.println("GGA " + value);
                }
            }
            if (request == null || !request.split(" ")[1].equals(mount)) {
                String table = "STR;" + mount.substring(1) + ";;RTCM 3;;2;GPS;;;0;0;;none;B;N;0;\r\n"
                    + "ENDSOURCETABLE\r\n";
                send(out, (v1 ? "SOURCETABLE 200 OK" : "HTTP/1.1 200 OK")
                    + "\r\nContent-Type: gnss/sourcetable\r\nContent-Length: " + table.length()
                    + "\r\n\r\n" + table);
                return;
            }
            if (!auth.equals(given)) {
                send(out, "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\""
                    + mount + "\"\r\n\r\n");
                return;
            }
            send(out, v1 ? "ICY 200 OK\r\n" : "HTTP/1.1 200 OK\r\nNtrip-Version: Ntrip/2.0\r\n"
                + "Content-Type: gnss/data\r\nTransfer-Encoding: chunked\r\n\r\n");
            Thread ggaReader = new Thread(() -> {
                try {
                    for (String line; (line = readLine(in)) != null; ) {
                        System.out.println("GGA " + line);
                    }
                } catch (IOException e) {
                    // the client went away
                }
            });
            ggaReader.setDaemon(true);
            ggaReader.start();
            while (true) {
                for (int off = 0; off < data.length; off += 256) {
                    int n = Math.min(256, data.length - off);
                    if (!v1) {
                        send(out, Integer.toHexString(n) + "\r\n");
                    }
                    out.write(data, off, n);
                    if (!v1) {
                        send(out, "\r\n");
                    }
                    out.flush();
                    Thread.sleep(200);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** One line without its line end; null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                return null;
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
