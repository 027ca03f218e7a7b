/*
 * Signs a test user in over a raw socket that speaks a length-prefixed binary protocol, then
 * records every packet it receives. The constructor sends the id and reads the challenge under key
 * 94. It trades id, password and challenge over HTTPS for a token, then a crumb, and answers with
 * an MD5 of crumb plus challenge. After that a daemon thread flattens each incoming packet with
 * read and appends it to received, and await polls that list under the same lock.
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;

/** Test helper: another Yahoo user, a plain YMSG 16 client signed in at the stand-ins. */
final class Peer {
    final String id;
    /**
     * Guarded by its own monitor: the reader thread appends to it and await iterates over it.
     */
    final List<String> received = new ArrayList<>();
    private final Socket socket;
    private final OutputStream out;

    Peer(String id, String password) throws Exception {
        this.id = id;
        socket = new Socket("mcs.msg.yahoo.com", 5050);
        out = socket.getOutputStream();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        send(0x57, "1", id);
        // This read happens before the reader thread starts, so it is the only consumer of the
        // stream at this point.
        String challenge = field(read(in), "94");
        String token = field(fetch("pwtoken_get?src=ymsgr&login=" + id + "&passwd=" + password + "&chal=" + challenge), "ymsgr");
        String answer = fetch("pwtoken_login?src=ymsgr&token=" + token);
        byte[] md5 = MessageDigest.getInstance("MD5").digest((field(answer, "crumb") + challenge).getBytes(StandardCharsets.ISO_8859_1));
        // The standard Base64 text has '+', '/' and '=' swapped for '.', '_' and '-', so "ab+/=="
        // becomes "ab._--".
        String hash = Base64.getEncoder().encodeToString(md5).replace('+', '.').replace('/', '_').replace('=', '-');
        send(0x54, "1", id, "0", id, "307", hash, "2", id);
        // The loop only ends when read throws, for example at end of stream after close().
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    String p = read(in);
                    synchronized (received) {
                        received.add(p);
                    }
                }
            } catch (Exception e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        // This is sent after the reader has started, so any reply to it lands in received.
        send(0xC6, "10", "0", "19", "", "47", "0", "97", "1");
    }

    private static String fetch(String path) throws Exception {
        try (Scanner s = new Scanner(new URL("https://login.yahoo.com/config/" + path).openStream(), "ISO-8859-1")) {
            // The "\A" delimiter makes next() return the whole response as one token.
            return s.useDelimiter("\\A").next();
        }
    }

    /** A packet as "service|key=value|key=value|". */
    private static String read(DataInputStream in) throws Exception {
        byte[] header = new byte[20];
        in.readFully(header);
        // The body length is big-endian in header bytes 8 and 9, and the service is in bytes 10
        // and 11; bytes 0x01 and 0x02 give 258.
        byte[] body = new byte[((header[8] & 0xFF) << 8) | (header[9] & 0xFF)];
        in.readFully(body);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        // The -1 limit keeps trailing empty values, and the loop below pairs them as key and
        // value. An odd leftover part is dropped, so "1À€bob" plus a separator yields "1=bob|".
        String[] parts = text.split("\u00C0\u0080", -1);
        StringBuilder b = new StringBuilder().append(((header[10] & 0xFF) << 8) | (header[11] & 0xFF)).append('|');
        for (int i = 0; i + 1 < parts.length; i += 2) {
            b.append(parts[i]).append('=').append(parts[i + 1]).append('|');
        }
        return b.toString();
    }

    private static String field(String text, String key) {
        // Splitting on line breaks as well as '|' lets the same lookup read both flattened packets
        // and HTTP answers. It returns the first match, or null if there is none.
        for (String part : text.split("[|\r\n]")) {
            if (part.startsWith(key + "=")) {
                return part.substring(key.length() + 1);
            }
        }
        return null;
    }

    void send(int service, String... keyValues) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String s : keyValues) {
            body.write(s.getBytes(StandardCharsets.ISO_8859_1));
            body.write(0xC0);
            body.write(0x80);
        }
        int n = body.size();
        byte[] header = {'Y', 'M', 'S', 'G', 0, 16, 0, 0, (byte) (n >> 8), (byte) n, (byte) (service >> 8), (byte) service,
            0, 0, 0, 0, 0, 0, 0, 0};
        synchronized (out) {
            out.write(header);
            body.writeTo(out);
            out.flush();
        }
    }

    /** Waits for a received packet that holds every one of the parts, e.g. "6|", "14=hello|". */
    String await(String... parts) throws Exception {
        // A one-element array lets the lambda hand the matching packet back.
        final String[] found = new String[1];
        Phone.waitFor(id + " receiving " + String.join(" ", parts), () -> {
            synchronized (received) {
                for (String p : received) {
                    boolean all = true;
                    for (String part : parts) {
                        // A part matches either at the start, where the service sits, or right
                        // after a '|'. This keeps "6|" from matching a key ending in 6.
                        all &= p.startsWith(part) || p.contains("|" + part);
                    }
                    if (all) {
                        found[0] = p;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    void close() throws Exception {
        socket.close();
    }
}
