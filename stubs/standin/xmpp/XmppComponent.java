/*
 * Stand-in for the parts of the app's chat server that Debian's prosody does not provide:
 * an XEP-0114 external component of the local prosody serving
 *  - MUC Light rooms (urn:xmpp:muclight:0) at muclight.<domain>: create with occupants, room
 *    info and versions, affiliation changes, configuration (name, subject, custom), destroy, the
 *    #affiliations / #configuration / #destroy notifications, disco#items of a user's rooms with
 *    the version attribute and RSM paging, groupchat fan-out with the sender as room/user, and
 *    MAM (urn:xmpp:mam:1) queries on the room archives;
 *  - the contact search service (jabber:iq:search, data forms) at search.<domain>: form fields
 *    contact-id, name, email; result columns contact-id, name, email, jid. The directory is the
 *    file "directory.txt" in the data folder (user TAB name TAB email per line), written by
 *    ChatServers.register.
 * Uses the JDK only, so stubs/xmpp/start.sh can compile and run it on its own.
 * usage: java standin.xmpp.XmppComponent DOMAIN COMPONENT_PORT SECRET DATA_DIR
 */
package standin.xmpp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class XmppComponent {

    static final String ACCEPT = "jabber:component:accept";
    static final String MUCLIGHT = "urn:xmpp:muclight:0";
    static final String DISCO_INFO = "http://jabber.org/protocol/disco#info";
    static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    static final String RSM = "http://jabber.org/protocol/rsm";
    static final String MAM = "urn:xmpp:mam:1";
    static final String SEARCH = "jabber:iq:search";
    static final String XDATA = "jabber:x:data";
    /** Rooms listed per disco#items page. */
    static final int ROOM_PAGE = 10;

    private final String subdomain;
    private final int port;
    private final String secret;
    private final Path dataDir;
    private OutputStream out;

    XmppComponent(String subdomain, int port, String secret, Path dataDir) {
        this.subdomain = subdomain;
        this.port = port;
        this.secret = secret;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        String domain = args[0];
        int port = Integer.parseInt(args[1]);
        String secret = args[2];
        Path data = Paths.get(args[3]);
        List<Thread> threads = new ArrayList<>();
        for (String sub : new String[] {"muclight." + domain, "search." + domain}) {
            XmppComponent c = new XmppComponent(sub, port, secret, data);
            Thread t = new Thread(() -> {
                // A closed stream (prosody restarted) is opened again; the rooms stay.
                while (true) {
                    try {
                        c.run();
                    } catch (Exception e) {
                        System.out.println(sub + ": " + e);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, sub);
            t.start();
            threads.add(t);
        }
        for (Thread t : threads) {
            t.join();
        }
    }

    // ------------------------------------------------------------------ stream

    void run() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            out = socket.getOutputStream();
            write("<?xml version='1.0'?><stream:stream xmlns='" + ACCEPT
                    + "' xmlns:stream='http://etherx.jabber.org/streams' to='" + subdomain + "'>");
            InputStream in = socket.getInputStream();
            XMLInputFactory f = XMLInputFactory.newInstance();
            f.setProperty(XMLInputFactory.IS_COALESCING, true);
            XMLStreamReader r = f.createXMLStreamReader(in, "UTF-8");
            while (r.next() != XMLStreamConstants.START_ELEMENT) {
                // stream header
            }
            String id = r.getAttributeValue(null, "id");
            write("<handshake>" + sha1Hex(id + secret) + "</handshake>");
            System.out.println(subdomain + ": stream open, id " + id);
            while (true) {
                int ev = r.next();
                if (ev == XMLStreamConstants.END_ELEMENT || ev == XMLStreamConstants.END_DOCUMENT) {
                    System.out.println(subdomain + ": stream closed");
                    return;
                }
                if (ev != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                El stanza = El.read(r);
                if (stanza.name.equals("handshake")) {
                    System.out.println(subdomain + ": ready");
                    continue;
                }
                if (stanza.name.equals("error")) {
                    System.out.println(subdomain + ": stream error " + stanza.toXml());
                    return;
                }
                try {
                    handle(stanza);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    if (stanza.name.equals("iq") && !"result".equals(stanza.attr("type")) && !"error".equals(stanza.attr("type"))) {
                        send(error(stanza, "wait", "internal-server-error"));
                    }
                }
            }
        }
    }

    synchronized void write(String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    void send(El stanza) {
        if ("error".equals(stanza.attr("type"))) {
            System.out.println(subdomain + ": error sent " + stanza.toXml());
        }
        try {
            write(stanza.toXml());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static String sha1Hex(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).toLowerCase(Locale.ROOT);
    }

    static String local(String jid) {
        int at = jid.indexOf('@');
        return at < 0 ? null : jid.substring(0, at);
    }

    static El result(El iq) {
        return new El("iq", ACCEPT).attr("type", "result").attr("id", iq.attr("id"))
                .attr("from", iq.attr("to")).attr("to", iq.attr("from"));
    }

    static El error(El stanza, String type, String condition) {
        El e = new El(stanza.name, ACCEPT).attr("type", "error").attr("id", stanza.attr("id"))
                .attr("from", stanza.attr("to")).attr("to", stanza.attr("from"));
        e.add(new El("error", ACCEPT).attr("type", type)
                .add(new El(condition, "urn:ietf:params:xml:ns:xmpp-stanzas")));
        return e;
    }

    static String stamp(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long parseStamp(String s) {
        try {
            String t = s.trim();
            SimpleDateFormat f = new SimpleDateFormat(t.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSX" : "yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
            return f.parse(t).getTime();
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    void handle(El stanza) {
        if (subdomain.startsWith("muclight.")) {
            MUC.handle(this, stanza);
        } else {
            handleSearch(stanza);
        }
    }

    // ------------------------------------------------------------------ MUC Light

    static final MucLight MUC = new MucLight();

    static final class Room {
        final String jid;
        String name = "";
        String subject = "";
        final Map<String, String> custom = new LinkedHashMap<>();
        /** occupant bare JID -> owner / member */
        final Map<String, String> affiliations = new LinkedHashMap<>();
        String version = newVersion();
        final List<Archived> archive = new ArrayList<>();

        Room(String jid) {
            this.jid = jid;
        }
    }

    static final class Archived {
        final String id;
        final long time;
        final El message;

        Archived(String id, long time, El message) {
            this.id = id;
            this.time = time;
            this.message = message;
        }
    }

    static final AtomicLong VERSIONS = new AtomicLong(System.currentTimeMillis());

    static String newVersion() {
        return Long.toString(VERSIONS.incrementAndGet(), 36);
    }

    static final class MucLight {
        final Map<String, Room> rooms = new LinkedHashMap<>();
        int resetsSeen;

        /**
         * Users whose chat account was created afresh since the last stanza (ChatServers lists
         * them in "reset.txt"; the web API stand-in hands its user names out again in each run)
         * leave the rooms an earlier holder of the name was in.
         */
        void forgetResetUsers(XmppComponent c) {
            Path file = c.dataDir.resolve("reset.txt");
            List<String> users;
            try {
                users = Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<>();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            String domain = c.subdomain.substring("muclight.".length());
            for (String user : users.subList(Math.min(resetsSeen, users.size()), users.size())) {
                for (Room room : new ArrayList<>(rooms.values())) {
                    if (room.affiliations.remove(user + "@" + domain) == null) {
                        continue;
                    }
                    if (room.affiliations.isEmpty()) {
                        rooms.remove(room.jid);
                    } else if (!room.affiliations.containsValue("owner")) {
                        room.affiliations.put(room.affiliations.keySet().iterator().next(), "owner");
                    }
                }
            }
            resetsSeen = users.size();
        }

        synchronized void handle(XmppComponent c, El st) {
            forgetResetUsers(c);
            String to = bare(st.attr("to"));
            String from = bare(st.attr("from"));
            boolean toService = to.equals(c.subdomain);
            if (st.name.equals("message")) {
                if (!toService && "groupchat".equals(st.attr("type"))) {
                    groupchat(c, st, rooms.get(to), from);
                } else if (!"error".equals(st.attr("type"))) {
                    c.send(error(st, "cancel", "feature-not-implemented"));
                }
                return;
            }
            if (!st.name.equals("iq")) {
                return;
            }
            String type = st.attr("type");
            if ("result".equals(type) || "error".equals(type)) {
                return;
            }
            El q = st.children.isEmpty() ? null : st.children.get(0);
            if (q == null) {
                c.send(error(st, "modify", "bad-request"));
                return;
            }
            Room room = rooms.get(to);
            if (toService) {
                if ("get".equals(type) && q.ns.equals(DISCO_INFO)) {
                    El r = result(st);
                    El query = r.add(new El("query", DISCO_INFO)).children.get(0);
                    query.add(new El("identity", DISCO_INFO).attr("category", "conference").attr("type", "text").attr("name", "MUC Light"));
                    query.add(new El("feature", DISCO_INFO).attr("var", MUCLIGHT));
                    query.add(new El("feature", DISCO_INFO).attr("var", DISCO_ITEMS));
                    c.send(r);
                } else if ("get".equals(type) && q.ns.equals(DISCO_ITEMS)) {
                    roomsOf(c, st, q, from);
                } else {
                    c.send(error(st, "cancel", "service-unavailable"));
                }
                return;
            }
            if (q.ns.equals(MUCLIGHT + "#create") && "set".equals(type)) {
                create(c, st, q, to, from);
            } else if (room == null) {
                c.send(error(st, "cancel", "item-not-found"));
            } else if (!room.affiliations.containsKey(from)) {
                c.send(error(st, "auth", "forbidden"));
            } else if (q.ns.equals(MUCLIGHT + "#info") && "get".equals(type)) {
                info(c, st, q, room);
            } else if (q.ns.equals(MUCLIGHT + "#affiliations") && "get".equals(type)) {
                El r = result(st);
                El query = new El("query", q.ns);
                r.add(query);
                query.child("version").text(room.version);
                for (Map.Entry<String, String> a : room.affiliations.entrySet()) {
                    query.child("user").attr("affiliation", a.getValue()).text(a.getKey());
                }
                c.send(r);
            } else if (q.ns.equals(MUCLIGHT + "#configuration") && "get".equals(type)) {
                El r = result(st);
                El query = new El("query", q.ns);
                r.add(query);
                query.child("version").text(room.version);
                configTo(query, room);
                c.send(r);
            } else if (q.ns.equals(MUCLIGHT + "#affiliations") && "set".equals(type)) {
                changeAffiliations(c, st, q, room, from);
            } else if (q.ns.equals(MUCLIGHT + "#configuration") && "set".equals(type)) {
                configure(c, st, q, room);
            } else if (q.ns.equals(MUCLIGHT + "#destroy") && "set".equals(type)) {
                if (!"owner".equals(room.affiliations.get(from))) {
                    c.send(error(st, "auth", "forbidden"));
                    return;
                }
                rooms.remove(room.jid);
                c.send(result(st));
                for (String occupant : room.affiliations.keySet()) {
                    El m = notification(room, occupant);
                    El x = new El("x", MUCLIGHT + "#affiliations");
                    x.child("user").attr("affiliation", "none").text(occupant);
                    m.add(x);
                    m.add(new El("x", MUCLIGHT + "#destroy"));
                    m.add(new El("body", ACCEPT));
                    c.send(m);
                }
            } else if (q.ns.equals(MAM) && "set".equals(type)) {
                mam(c, st, q, room);
            } else if (q.ns.equals(DISCO_INFO) && "get".equals(type)) {
                El r = result(st);
                El query = r.add(new El("query", DISCO_INFO)).children.get(0);
                query.add(new El("identity", DISCO_INFO).attr("category", "conference").attr("type", "text").attr("name", room.name));
                query.add(new El("feature", DISCO_INFO).attr("var", MUCLIGHT));
                query.add(new El("feature", DISCO_INFO).attr("var", MAM));
                c.send(r);
            } else {
                c.send(error(st, "cancel", "feature-not-implemented"));
            }
        }

        static El inNamespace(El e, String from, String to) {
            El r = new El(e.name, e.ns.equals(from) ? to : e.ns);
            r.attrs.putAll(e.attrs);
            r.text = e.text;
            for (El c : e.children) {
                r.children.add(inNamespace(c, from, to));
            }
            return r;
        }

        static El notification(Room room, String to) {
            return new El("message", ACCEPT).attr("from", room.jid).attr("to", to).attr("type", "groupchat")
                    .attr("id", UUID.randomUUID().toString());
        }

        static void configTo(El parent, Room room) {
            parent.child("roomname").text(room.name);
            parent.child("subject").text(room.subject);
            for (Map.Entry<String, String> e : room.custom.entrySet()) {
                parent.child(e.getKey()).text(e.getValue());
            }
        }

        void create(XmppComponent c, El st, El q, String to, String from) {
            if (rooms.containsKey(to)) {
                c.send(error(st, "cancel", "conflict"));
                return;
            }
            Room room = new Room(to);
            El conf = q.first("configuration");
            if (conf != null) {
                for (El e : conf.children) {
                    if (e.name.equals("roomname")) {
                        room.name = e.text;
                    } else if (e.name.equals("subject")) {
                        room.subject = e.text;
                    } else {
                        room.custom.put(e.name, e.text);
                    }
                }
            }
            room.affiliations.put(from, "owner");
            El occupants = q.first("occupants");
            if (occupants != null) {
                for (El u : occupants.all("user")) {
                    String jid = bare(u.text.trim());
                    if (!jid.equals(from) && !"none".equals(u.attr("affiliation"))) {
                        room.affiliations.put(jid, "owner".equals(u.attr("affiliation")) ? "owner" : "member");
                    }
                }
            }
            rooms.put(to, room);
            c.send(result(st));
            for (Map.Entry<String, String> a : room.affiliations.entrySet()) {
                El m = notification(room, a.getKey());
                El x = new El("x", MUCLIGHT + "#affiliations");
                x.child("version").text(room.version);
                x.child("user").attr("affiliation", a.getValue()).text(a.getKey());
                m.add(x);
                m.add(new El("body", ACCEPT));
                c.send(m);
            }
        }

        void info(XmppComponent c, El st, El q, Room room) {
            El r = result(st);
            String known = q.childText("version");
            if (known == null || !known.equals(room.version)) {
                El query = new El("query", q.ns);
                r.add(query);
                query.child("version").text(room.version);
                configTo(query.child("configuration"), room);
                El occ = query.child("occupants");
                for (Map.Entry<String, String> a : room.affiliations.entrySet()) {
                    occ.child("user").attr("affiliation", a.getValue()).text(a.getKey());
                }
            }
            c.send(r);
        }

        void changeAffiliations(XmppComponent c, El st, El q, Room room, String from) {
            Map<String, String> changes = new LinkedHashMap<>();
            for (El u : q.all("user")) {
                changes.put(bare(u.text.trim()), u.attr("affiliation"));
            }
            boolean owner = "owner".equals(room.affiliations.get(from));
            for (Map.Entry<String, String> ch : changes.entrySet()) {
                // A member may only remove itself; everything else takes the owner.
                boolean selfLeave = ch.getKey().equals(from) && "none".equals(ch.getValue());
                if (!owner && !selfLeave) {
                    c.send(error(st, "auth", "forbidden"));
                    return;
                }
            }
            List<String> before = new ArrayList<>(room.affiliations.keySet());
            String prev = room.version;
            Map<String, String> applied = new LinkedHashMap<>();
            for (Map.Entry<String, String> ch : changes.entrySet()) {
                String jid = ch.getKey();
                String aff = ch.getValue();
                String old = room.affiliations.get(jid);
                if ("none".equals(aff)) {
                    if (old != null) {
                        room.affiliations.remove(jid);
                        applied.put(jid, "none");
                    }
                } else if (!aff.equals(old)) {
                    if ("owner".equals(aff)) {
                        // One owner per room: the old owner becomes a member.
                        for (Map.Entry<String, String> a : room.affiliations.entrySet()) {
                            if ("owner".equals(a.getValue()) && !a.getKey().equals(jid)) {
                                a.setValue("member");
                                applied.put(a.getKey(), "member");
                            }
                        }
                    }
                    room.affiliations.put(jid, aff);
                    applied.put(jid, aff);
                }
            }
            if (room.affiliations.isEmpty()) {
                rooms.remove(room.jid);
            } else if (!room.affiliations.containsValue("owner")) {
                // The owner left: the first remaining member takes over.
                String next = room.affiliations.keySet().iterator().next();
                room.affiliations.put(next, "owner");
                applied.put(next, "owner");
            }
            if (!applied.isEmpty()) {
                room.version = newVersion();
            }
            c.send(result(st));
            if (applied.isEmpty()) {
                return;
            }
            List<String> recipients = new ArrayList<>(before);
            for (String jid : applied.keySet()) {
                if (!recipients.contains(jid)) {
                    recipients.add(jid);
                }
            }
            for (String to : recipients) {
                El m = notification(room, to);
                El x = new El("x", MUCLIGHT + "#affiliations");
                if (!before.contains(to)) {
                    // A new occupant learns the current version and its own affiliation.
                    x.child("version").text(room.version);
                    x.child("user").attr("affiliation", applied.get(to)).text(to);
                } else if (!room.affiliations.containsKey(to)) {
                    // A removed occupant learns only of its own removal.
                    x.child("user").attr("affiliation", "none").text(to);
                } else {
                    x.child("prev-version").text(prev);
                    x.child("version").text(room.version);
                    for (Map.Entry<String, String> a : applied.entrySet()) {
                        x.child("user").attr("affiliation", a.getValue()).text(a.getKey());
                    }
                }
                m.add(x);
                m.add(new El("body", ACCEPT));
                c.send(m);
            }
        }

        void configure(XmppComponent c, El st, El q, Room room) {
            String prev = room.version;
            El x = new El("x", MUCLIGHT + "#configuration");
            for (El e : q.children) {
                if (e.name.equals("version")) {
                    continue;
                }
                if (e.name.equals("roomname")) {
                    room.name = e.text;
                } else if (e.name.equals("subject")) {
                    room.subject = e.text;
                } else {
                    room.custom.put(e.name, e.text);
                }
            }
            room.version = newVersion();
            x.child("prev-version").text(prev);
            x.child("version").text(room.version);
            for (El e : q.children) {
                if (!e.name.equals("version")) {
                    x.child(e.name).text(e.text);
                }
            }
            c.send(result(st));
            for (String to : room.affiliations.keySet()) {
                El m = notification(room, to);
                m.add(x.copy());
                m.add(new El("body", ACCEPT));
                c.send(m);
            }
        }

        void roomsOf(XmppComponent c, El st, El q, String from) {
            List<Room> mine = new ArrayList<>();
            for (Room room : rooms.values()) {
                if (room.affiliations.containsKey(from)) {
                    mine.add(room);
                }
            }
            int start = 0;
            int max = ROOM_PAGE;
            // Of the RSM paging elements only after and max are read; before and index, which
            // XEP-0059 also defines, are ignored. max is capped at ROOM_PAGE, so a request for 25
            // rooms gets at most 10. In XEP-0059 an after id that names none of the listed items
            // is answered with item-not-found. Here no such check is made, and the page starts at
            // the user's first room.
            El set = q.first("set", RSM);
            if (set != null) {
                String after = set.childText("after");
                if (after != null) {
                    for (int i = 0; i < mine.size(); i++) {
                        if (mine.get(i).jid.equals(after)) {
                            start = i + 1;
                        }
                    }
                }
                if (set.childText("max") != null) {
                    max = Math.min(max, Integer.parseInt(set.childText("max").trim()));
                }
            }
            El r = result(st);
            El query = new El("query", DISCO_ITEMS);
            r.add(query);
            int end = Math.min(mine.size(), start + max);
            for (int i = start; i < end; i++) {
                Room room = mine.get(i);
                query.add(new El("item", DISCO_ITEMS).attr("jid", room.jid).attr("name", room.name).attr("version", room.version));
            }
            El rs = new El("set", RSM);
            if (end > start) {
                rs.add(new El("first", RSM).attr("index", Integer.toString(start)).text(mine.get(start).jid));
                rs.add(new El("last", RSM).text(mine.get(end - 1).jid));
            }
            rs.add(new El("count", RSM).text(Integer.toString(mine.size())));
            query.add(rs);
            c.send(r);
        }

        void groupchat(XmppComponent c, El st, Room room, String from) {
            if (room == null) {
                c.send(error(st, "cancel", "item-not-found"));
                return;
            }
            if (!room.affiliations.containsKey(from)) {
                c.send(error(st, "auth", "forbidden"));
                return;
            }
            String archiveId = UUID.randomUUID().toString();
            long now = System.currentTimeMillis();
            El kept = new El("message", "jabber:client").attr("from", room.jid + "/" + from).attr("type", "groupchat")
                    .attr("id", st.attr("id"));
            for (El child : st.children) {
                // Children in the stream's namespace (body, subject, thread) are client
                // namespace children once the message is forwarded out of the archive.
                kept.add(inNamespace(child.copy(), ACCEPT, "jabber:client"));
            }
            room.archive.add(new Archived(archiveId, now, kept));
            for (String to : room.affiliations.keySet()) {
                El m = new El("message", ACCEPT).attr("from", room.jid + "/" + from).attr("to", to)
                        .attr("type", "groupchat").attr("id", st.attr("id"));
                for (El child : st.children) {
                    m.add(child.copy());
                }
                m.add(new El("stanza-id", "urn:xmpp:sid:0").attr("id", archiveId).attr("by", room.jid));
                c.send(m);
            }
        }

        void mam(XmppComponent c, El st, El q, Room room) {
            long startTime = Long.MIN_VALUE;
            long endTime = Long.MAX_VALUE;
            // The XEP-0313 query form also defines a with field that filters by correspondent.
            // Only start and end are read here, so every archived message in the time range is
            // returned, whoever sent it.
            El form = q.first("x", XDATA);
            if (form != null) {
                for (El field : form.all("field")) {
                    String value = field.childText("value");
                    if (value == null) {
                        continue;
                    }
                    if ("start".equals(field.attr("var"))) {
                        startTime = parseStamp(value);
                    } else if ("end".equals(field.attr("var"))) {
                        endTime = parseStamp(value);
                    }
                }
            }
            List<Archived> hits = new ArrayList<>();
            for (Archived a : room.archive) {
                if (a.time >= startTime && a.time <= endTime) {
                    hits.add(a);
                }
            }
            int max = Integer.MAX_VALUE;
            String before = null;
            String after = null;
            El set = q.first("set", RSM);
            if (set != null) {
                if (set.childText("max") != null) {
                    max = Integer.parseInt(set.childText("max").trim());
                }
                before = set.childText("before");
                after = set.childText("after");
            }
            int from = 0;
            int to = hits.size();
            // No check is made that an after or before id names an archived message, unlike
            // XEP-0059, which answers such a request with item-not-found. An unknown after starts
            // at the first hit, and an unknown before ends the page at the last hit. The RSM index
            // element is not read.
            if (after != null) {
                for (int i = 0; i < hits.size(); i++) {
                    if (hits.get(i).id.equals(after)) {
                        from = i + 1;
                    }
                }
                to = Math.min(hits.size(), from + max);
            } else if (before != null) {
                // An empty <before/> asks for the last page.
                if (!before.isEmpty()) {
                    for (int i = 0; i < hits.size(); i++) {
                        if (hits.get(i).id.equals(before)) {
                            to = i;
                        }
                    }
                }
                from = Math.max(0, to - max);
            } else {
                to = Math.min(hits.size(), max);
            }
            String queryId = q.attr("queryid");
            for (int i = from; i < to; i++) {
                Archived a = hits.get(i);
                El m = new El("message", ACCEPT).attr("from", room.jid).attr("to", st.attr("from"))
                        .attr("id", UUID.randomUUID().toString());
                El res = new El("result", MAM).attr("queryid", queryId).attr("id", a.id);
                El fwd = new El("forwarded", "urn:xmpp:forward:0");
                fwd.add(new El("delay", "urn:xmpp:delay").attr("stamp", stamp(a.time)));
                fwd.add(a.message.copy());
                res.add(fwd);
                m.add(res);
                c.send(m);
            }
            El r = result(st);
            El fin = new El("fin", MAM);
            boolean complete = (before != null) ? from == 0 : to == hits.size();
            fin.attr("complete", complete ? "true" : "false");
            El rs = new El("set", RSM);
            if (to > from) {
                rs.add(new El("first", RSM).attr("index", Integer.toString(from)).text(hits.get(from).id));
                rs.add(new El("last", RSM).text(hits.get(to - 1).id));
            }
            rs.add(new El("count", RSM).text(Integer.toString(hits.size())));
            fin.add(rs);
            r.add(fin);
            c.send(r);
        }
    }

    // ------------------------------------------------------------------ contact search

    static final String[] SEARCH_FIELDS = {"contact-id", "name", "email"};
    static final String[] RESULT_COLUMNS = {"contact-id", "name", "email", "jid"};

    void handleSearch(El st) {
        if (!st.name.equals("iq")) {
            return;
        }
        String type = st.attr("type");
        El q = st.children.isEmpty() ? null : st.children.get(0);
        if (q == null || "result".equals(type) || "error".equals(type)) {
            return;
        }
        if ("get".equals(type) && q.ns.equals(DISCO_INFO)) {
            El r = result(st);
            El query = r.add(new El("query", DISCO_INFO)).children.get(0);
            query.add(new El("identity", DISCO_INFO).attr("category", "directory").attr("type", "user").attr("name", "Contact search"));
            query.add(new El("feature", DISCO_INFO).attr("var", SEARCH));
            query.add(new El("feature", DISCO_INFO).attr("var", XDATA));
            send(r);
        } else if ("get".equals(type) && q.ns.equals(SEARCH)) {
            El r = result(st);
            El query = new El("query", SEARCH);
            r.add(query);
            query.child("instructions").text("Search for contacts by id, name or email.");
            El x = new El("x", XDATA).attr("type", "form");
            x.add(new El("field", XDATA).attr("type", "hidden").attr("var", "FORM_TYPE").add(new El("value", XDATA).text(SEARCH)));
            for (String f : SEARCH_FIELDS) {
                x.add(new El("field", XDATA).attr("type", "text-single").attr("var", f).attr("label", f));
            }
            query.add(x);
            send(r);
        } else if ("set".equals(type) && q.ns.equals(SEARCH)) {
            // Only the data-form search of XEP-0055 is served. The protocol's plain query fields
            // first, last, nick and email are never read, so a set without a jabber:x:data form
            // leaves criteria empty and the result lists no entry.
            El form = q.first("x", XDATA);
            Map<String, String> criteria = new LinkedHashMap<>();
            if (form != null) {
                for (El field : form.all("field")) {
                    String var = field.attr("var");
                    String value = field.childText("value");
                    if (var != null && !var.equals("FORM_TYPE") && value != null && !value.isEmpty()) {
                        criteria.put(var, value);
                    }
                }
            }
            String domain = subdomain.substring("search.".length());
            El r = result(st);
            El query = new El("query", SEARCH);
            r.add(query);
            El x = new El("x", XDATA).attr("type", "result");
            x.add(new El("field", XDATA).attr("type", "hidden").attr("var", "FORM_TYPE").add(new El("value", XDATA).text(SEARCH)));
            El reported = new El("reported", XDATA);
            for (String col : RESULT_COLUMNS) {
                reported.add(new El("field", XDATA).attr("var", col).attr("label", col).attr("type", "text-single"));
            }
            x.add(reported);
            for (String[] entry : directory()) {
                boolean match = false;
                for (Map.Entry<String, String> crit : criteria.entrySet()) {
                    int idx = java.util.Arrays.asList(SEARCH_FIELDS).indexOf(crit.getKey());
                    if (idx >= 0 && entry[idx].contains(crit.getValue())) {
                        match = true;
                    }
                }
                if (!match) {
                    continue;
                }
                El item = new El("item", XDATA);
                String[] values = {entry[0], entry[1], entry[2], entry[0] + "@" + domain};
                for (int i = 0; i < RESULT_COLUMNS.length; i++) {
                    item.add(new El("field", XDATA).attr("var", RESULT_COLUMNS[i]).add(new El("value", XDATA).text(values[i])));
                }
                x.add(item);
            }
            query.add(x);
            send(r);
        } else {
            send(error(st, "cancel", "service-unavailable"));
        }
    }

    /** The directory file's entries: contact-id, name, email. */
    List<String[]> directory() {
        List<String[]> entries = new ArrayList<>();
        Path file = dataDir.resolve("directory.txt");
        if (!Files.exists(file)) {
            return entries;
        }
        try {
            Map<String, String[]> byId = new LinkedHashMap<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] p = line.split("\t", -1);
                if (p.length >= 3 && !p[0].isEmpty()) {
                    byId.put(p[0], new String[] {p[0], p[1], p[2]});
                }
            }
            entries.addAll(byId.values());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return entries;
    }
}
