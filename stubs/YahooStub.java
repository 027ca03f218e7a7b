// Stand-in for Yahoo's servers, which are gone: a YMSG 16 messenger server on 127.0.0.1:5050 and the
// token sign-in (pwtoken_get / pwtoken_login) over HTTPS on 127.0.0.1:443, both answering from users.txt.
// A line on standard input sends one packet to a signed-in user:  <user> <service> [key=value|key=value...]
// e.g.  alice 11 9=1|43=Yahoo Mail|42=mail@yahoo.com|18=Welcome   (NEWMAIL)   or   alice 20 14=Hello (SYSMESSAGE)
// Run it with stubs/run.sh; it stops when its input closes or it is killed.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class YahooStub {
    static final byte[] SEP = {(byte) 0xC0, (byte) 0x80};
    static final SecureRandom RANDOM = new SecureRandom();

    static byte[] bytes(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

    static class User {
        String id, password, first, last;
        LinkedHashMap<String, List<String>> groups = new LinkedHashMap<>();
        Set<String> stealth = new HashSet<>(), pending = new HashSet<>(), ignore = new LinkedHashSet<>();
        List<Packet> waiting = new ArrayList<>();
        String crumb, status = "0", text = "", away = "0";
        Session session;

        // takes a buddy out of a group of this user's list, and the group once empty
        void drop(String buddy, String group) {
            List<String> g = groups.get(group);
            if (g != null) { g.remove(buddy); if (g.isEmpty()) groups.remove(group); }
            pending.remove(buddy);
        }

        String groupOf(String buddy) {
            for (Map.Entry<String, List<String>> g : groups.entrySet()) if (g.getValue().contains(buddy)) return g.getKey();
            return null;
        }
    }

    static class Packet {
        int service, status;
        List<String[]> fields = new ArrayList<>();

        Packet(int service) { this.service = service; }
        Packet add(String k, String v) { fields.add(new String[]{k, v == null ? "" : v}); return this; }
        String get(String k) { for (String[] f : fields) if (f[0].equals(k)) return f[1]; return null; }
        List<String> all(String k) { List<String> r = new ArrayList<>(); for (String[] f : fields) if (f[0].equals(k)) r.add(f[1]); return r; }
        public String toString() {
            StringBuilder b = new StringBuilder("0x" + Integer.toHexString(service));
            for (String[] f : fields) b.append(' ').append(f[0]).append('=').append(f[1]);
            return b.toString();
        }
    }

    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, String> tokens = new HashMap<>();

    public static void main(String[] args) throws Exception {
        String dir = args.length > 0 ? args[0] : "stubs";
        loadUsers(new File(dir, "users.txt"));
        startHttps(new File(args.length > 1 ? args[1] : dir + "/work/stub.jks"));
        ServerSocket server = new ServerSocket(5050, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try { new Session(server.accept()).start(); } catch (IOException e) { return; }
            }
        });
        accept.setDaemon(true);
        accept.start();
        System.out.println("YahooStub: YMSG on 127.0.0.1:5050, sign-in on https://127.0.0.1:443, users " + users.keySet());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) command(line.trim());
        System.exit(0);
    }

    static void loadUsers(File file) throws IOException {
        for (String line : java.nio.file.Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] w = line.trim().split("\\s+");
            if (w.length < 3 || w[0].startsWith("#")) continue;
            if (w[0].equals("user")) {
                User u = new User();
                u.id = w[1]; u.password = w[2];
                u.first = w.length > 3 ? w[3] : w[1]; u.last = w.length > 4 ? w[4] : "";
                users.put(u.id, u);
            } else if (w[0].equals("list") && w.length >= 4) {
                User u = users.get(w[1]);
                u.groups.computeIfAbsent(w[2], k -> new ArrayList<>()).add(w[3]);
                if (w.length > 4 && w[4].equals("stealth")) u.stealth.add(w[3]);
                if (w.length > 4 && w[4].equals("pending")) u.pending.add(w[3]);
            } else if (w[0].equals("ignore")) {
                users.get(w[1]).ignore.add(w[2]);
            }
        }
    }

    // a line typed on standard input: <user> <service> [key=value|key=value...]
    static void command(String line) {
        String[] w = line.split(" ", 3);
        if (w.length < 2) return;
        synchronized (users) {
            User u = users.get(w[0].toLowerCase());
            if (u == null || u.session == null) { System.out.println("not signed in: " + w[0]); return; }
            Packet p = new Packet(Integer.decode(w[1]));
            if (w.length > 2) for (String kv : w[2].split("\\|")) {
                int eq = kv.indexOf('=');
                if (eq > 0) p.add(kv.substring(0, eq), kv.substring(eq + 1));
            }
            u.session.send(p);
        }
    }

    // ---- the token sign-in ----
    static void startHttps(File keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/config/", ex -> {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = ex.getRequestURI().getPath().endsWith("pwtoken_get") ? tokenGet(q) : tokenLogin(q);
            byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        https.start();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.ISO_8859_1));
        }
        return q;
    }

    static String tokenGet(Map<String, String> q) {
        synchronized (users) {
            User u = users.get(String.valueOf(q.get("login")).toLowerCase());
            if (u == null) return "1235\r\nInvalid Yahoo ID\r\n";
            if (!u.password.equals(q.get("passwd"))) return "1212\r\nInvalid Yahoo ID or password\r\n";
            String token = random(24);
            tokens.put(token, u.id);
            return "0\r\nymsgr=" + token + "\r\npartnerid=" + random(8) + "\r\n";
        }
    }

    static String tokenLogin(Map<String, String> q) {
        synchronized (users) {
            String id = tokens.remove(q.get("token"));
            if (id == null) return "100\r\nInvalid token\r\n";
            User u = users.get(id);
            u.crumb = random(12);
            return "0\r\ncrumb=" + u.crumb + "\r\nY=v=1&n=" + random(10) + "&l=" + id + "\r\nT=z=" + random(16)
                    + "\r\ncookievalidfor=86400\r\n";
        }
    }

    static String random(int n) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    static String y64md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
        return Base64.getEncoder().encodeToString(d).replace('+', '.').replace('/', '_').replace('=', '-');
    }

    // ---- one signed-in (or signing-in) client ----
    static class Session extends Thread {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        final int sessionId = RANDOM.nextInt();
        String challenge;
        User user;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        public void run() {
            try {
                byte[] header = new byte[20];
                while (true) {
                    in.readFully(header);
                    byte[] body = new byte[((header[8] & 0xFF) << 8) | (header[9] & 0xFF)];
                    in.readFully(body);
                    Packet p = new Packet(((header[10] & 0xFF) << 8) | (header[11] & 0xFF));
                    p.status = ((header[12] & 0xFF) << 24) | ((header[13] & 0xFF) << 16) | ((header[14] & 0xFF) << 8) | (header[15] & 0xFF);
                    int start = 0; String key = null;
                    for (int i = 0; i + 1 < body.length; i++) {
                        if (body[i] == SEP[0] && body[i + 1] == SEP[1]) {
                            String s = new String(body, start, i - start, StandardCharsets.ISO_8859_1);
                            if (key == null) key = s; else { p.add(key, s); key = null; }
                            start = i + 2; i++;
                        }
                    }
                    System.out.println((user == null ? "?" : user.id) + " -> " + p);
                    synchronized (users) { handle(p); }
                }
            } catch (Exception e) {
                // connection closed
            }
            synchronized (users) { signOff(); }
        }

        void send(Packet p) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (String[] f : p.fields) {
                body.writeBytes(bytes(f[0])); body.writeBytes(SEP);
                body.writeBytes(bytes(f[1])); body.writeBytes(SEP);
            }
            byte[] b = body.toByteArray();
            java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(20);
            h.put(bytes("YMSG")).putShort((short) 16).putShort((short) 0).putShort((short) b.length)
                    .putShort((short) p.service).putInt(p.status).putInt(sessionId);
            try {
                synchronized (out) { out.write(h.array()); out.write(b); out.flush(); }
                System.out.println((user == null ? "?" : user.id) + " <- " + p);
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try { socket.close(); } catch (IOException e) { }
        }

        void signOff() {
            if (user != null && user.session == this) {
                user.session = null;
                if (!user.status.equals("12")) tellWatchers(new Packet(0x02).add("7", user.id));
            }
            close();
        }

        void handle(Packet p) throws Exception {
            if (p.service == 0x57) {                                      // AUTH: the challenge
                challenge = random(32);
                send(new Packet(0x57).add("1", p.get("1")).add("94", challenge).add("13", "2"));
                return;
            }
            if (p.service == 0x54) { logon(p); return; }
            if (user == null) return;
            String me = user.id;
            switch (p.service) {
                case 0x02: signOff(); break;                                  // LOGOFF
                case 0x8A: break;                                             // KEEPALIVE
                case 0xC6:                                                    // status
                    boolean wasInvisible = user.status.equals("12");
                    user.status = Objects.toString(p.get("10"), "0");
                    user.text = Objects.toString(p.get("19"), "");
                    user.away = Objects.toString(p.get("47"), "0");
                    tellWatchers(wasInvisible ? presence(new Packet(0xF0), user) : presence(new Packet(0xC6), user));
                    break;
                case 0xC5:                                                    // invisible
                    if ("2".equals(p.get("13"))) {
                        user.status = "12";
                        tellWatchers(new Packet(0x02).add("7", me));
                    }
                    break;
                case 0x06: {                                                  // MESSAGE
                    Packet m = new Packet(0x06).add("4", me).add("5", p.get("5")).add("14", p.get("14")).add("97", "1");
                    deliver(p.get("5"), m, true);
                    break;
                }
                case 0x4B:                                                    // NOTIFY: typing, webcam
                    deliver(p.get("5"), new Packet(0x4B).add("49", p.get("49")).add("4", me).add("5", p.get("5"))
                            .add("13", p.get("13")).add("14", p.get("14")), false);
                    break;
                case 0x83: addBuddy(p); break;
                case 0x84: {                                                  // REMBUDDY
                    String friend = p.get("7"), group = p.get("65");
                    user.drop(friend, group);
                    send(new Packet(0x84).add("7", friend).add("65", group).add("66", "0"));
                    break;
                }
                case 0xE7: {                                                  // CHANGE_GROUP
                    String friend = p.get("7"), from = p.get("224"), to = p.get("264");
                    List<String> g = user.groups.get(from);
                    if (g != null && g.remove(friend)) {
                        if (g.isEmpty()) user.groups.remove(from);
                        user.groups.computeIfAbsent(to, k -> new ArrayList<>()).add(friend);
                    }
                    send(new Packet(0xE7).add("7", friend).add("224", from).add("264", to).add("66", "0"));
                    break;
                }
                case 0x89: {                                                  // GROUPRENAME
                    String from = p.get("65"), to = p.get("67");
                    LinkedHashMap<String, List<String>> renamed = new LinkedHashMap<>();
                    for (Map.Entry<String, List<String>> g : user.groups.entrySet())
                        renamed.put(g.getKey().equals(from) ? to : g.getKey(), g.getValue());
                    user.groups = renamed;
                    send(new Packet(0x89).add("66", "0").add("67", from).add("65", to));
                    break;
                }
                case 0xB9: {                                                  // STEALTH_PERM
                    String who = p.get("7");
                    boolean on = "1".equals(p.get("31"));
                    if (on) user.stealth.add(who); else user.stealth.remove(who);
                    send(new Packet(0xB9).add("7", who).add("31", p.get("31")).add("66", "0"));
                    User w = users.get(who);
                    if (w != null && w.session != null && !user.status.equals("12") && w.groupOf(me) != null)
                        w.session.send(on ? new Packet(0x02).add("7", me) : presence(new Packet(0xF0), user));
                    break;
                }
                case 0x85: {                                                  // IGNORECONTACT
                    String who = p.get("7");
                    boolean on = "1".equals(p.get("13"));
                    String code = on == user.ignore.contains(who) ? (on ? "2" : "3") : "0";
                    if (on) user.ignore.add(who); else user.ignore.remove(who);
                    send(new Packet(0x85).add("0", who).add("13", p.get("13")).add("66", code));
                    break;
                }
                case 0xD6: answer(p); break;
                case 0x18:                                                    // CONFINVITE
                    for (String m : p.all("52")) {
                        Packet c = new Packet(0x18).add("1", m).add("50", me).add("57", p.get("57")).add("58", p.get("58")).add("13", "0");
                        for (String o : p.all("52")) if (!o.equals(m)) c.add("52", o);
                        deliver(m, c, false);
                    }
                    break;
                case 0x1C:                                                    // CONFADDINVITE
                    for (String m : p.all("51")) {
                        Packet c = new Packet(0x1C).add("1", m).add("50", me).add("57", p.get("57")).add("58", p.get("58")).add("13", "0");
                        for (String o : p.all("52")) c.add("52", o);
                        for (String o : p.all("53")) c.add("53", o);
                        deliver(m, c, false);
                    }
                    break;
                case 0x19: conference(p, "3", "53"); break;                   // CONFLOGON
                case 0x1A: conference(p, "3", "54"); break;                   // CONFDECLINE
                case 0x1B: conference(p, "3", "56"); break;                   // CONFLOGOFF
                case 0x1D: conference(p, "53", "3"); break;                   // CONFMSG
                default: break;
            }
        }

        // relays a conference packet to each member named under memberKey, the sender under senderKey
        void conference(Packet p, String memberKey, String senderKey) {
            for (String m : new LinkedHashSet<>(p.all(memberKey))) {
                if (m.equals(user.id)) continue;
                Packet c = new Packet(p.service).add("1", m).add("57", p.get("57")).add(senderKey, user.id);
                if (p.get("14") != null) c.add("14", p.get("14"));
                deliver(m, c, false);
            }
        }

        void logon(Packet p) throws Exception {
            User u = users.get(String.valueOf(p.get("0")).toLowerCase());
            if (u == null) { send(new Packet(0x54).add("66", "3")); close(); return; }
            if (u.crumb == null || challenge == null || !y64md5(u.crumb + challenge).equals(p.get("307"))) {
                send(new Packet(0x54).add("66", "13"));
                close();
                return;
            }
            if (u.session != null) {                                         // another logon
                Session old = u.session;
                u.session = null;
                old.send(new Packet(0x54).add("66", "1015"));
                old.close();
            }
            user = u;
            u.session = this;
            u.status = p.status == 12 ? "12" : "0";
            u.text = "";
            u.away = "0";
            send(new Packet(0x55).add("89", u.id).add("216", u.first).add("254", u.last).add("2", u.id));
            Packet list = new Packet(0xF1);
            for (Map.Entry<String, List<String>> g : u.groups.entrySet()) {
                list.add("65", g.getKey());
                for (String b : g.getValue()) {
                    list.add("7", b);
                    if (u.stealth.contains(b)) list.add("317", "2");
                    if (u.pending.contains(b)) list.add("231", "1");
                }
            }
            for (String i : u.ignore) list.add("7", i).add("301", "320");
            send(list);
            Packet online = new Packet(0xF0);
            for (List<String> g : u.groups.values())
                for (String b : g) {
                    User f = users.get(b);
                    if (f != null && visible(f, u.id)) presence(online, f);
                }
            if (!online.fields.isEmpty()) send(online);
            for (Packet w : u.waiting) send(w);
            u.waiting.clear();
            if (!u.status.equals("12")) tellWatchers(presence(new Packet(0xF0), u));
        }

        void addBuddy(Packet p) {
            String friend = p.get("7"), group = p.get("65");
            User f = users.get(String.valueOf(friend).toLowerCase());
            if (f == null) { send(new Packet(0x83).add("7", friend).add("65", group).add("66", "3")); return; }
            user.groups.computeIfAbsent(group, k -> new ArrayList<>()).add(f.id);
            user.pending.add(f.id);
            send(new Packet(0x83).add("7", f.id).add("65", group).add("66", "42"));
            deliver(f.id, new Packet(0xD6).add("4", user.id).add("5", f.id).add("14", p.get("14"))
                    .add("216", p.get("216")).add("254", p.get("254")), true);
        }

        // Approve (13=1) or Reject (13=2) of an add request from "5"
        void answer(Packet p) {
            User requester = users.get(String.valueOf(p.get("5")).toLowerCase());
            if (requester == null || requester.groupOf(user.id) == null) return;
            if ("1".equals(p.get("13"))) {
                requester.pending.remove(user.id);
                if (requester.session != null && visible(user, requester.id))
                    requester.session.send(presence(new Packet(0xF0), user));
            } else {
                String group = requester.groupOf(user.id);
                requester.drop(user.id, group);
                deliver(requester.id, new Packet(0x84).add("7", user.id).add("65", group).add("14", p.get("14")), false);
            }
        }

        void deliver(String to, Packet p, boolean keepIfOffline) {
            User u = users.get(String.valueOf(to).toLowerCase());
            if (u == null || u.ignore.contains(user.id)) return;
            if (u.session != null) {
                u.session.send(p);
            } else if (keepIfOffline) {
                if (p.service == 0x06) p.add("15", String.valueOf(System.currentTimeMillis() / 1000));
                u.waiting.add(p);
            }
        }

        // every signed-in user who has this user as a friend and may see it
        void tellWatchers(Packet p) {
            for (User w : users.values())
                if (w != user && w.session != null && w.groupOf(user.id) != null && !user.stealth.contains(w.id)) w.session.send(p);
        }
    }

    static boolean visible(User who, String to) {
        return who.session != null && !who.status.equals("12") && !who.stealth.contains(to);
    }

    static Packet presence(Packet p, User u) {
        return p.add("7", u.id).add("10", u.status).add("19", u.text).add("47", u.away);
    }
}
