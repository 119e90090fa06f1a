/*
 * Stand-in for the app's chat server, the harness side: starts Debian's prosody and the
 * external component (stubs/xmpp/start.sh), points the app's XMPP connection at them (system
 * properties ixvaza.xmpp.host / ixvaza.xmpp.port, so no DNS query is made) and creates the chat
 * account of each customer the web API stand-in registers.
 */
package standin.xmpp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.webapi.WebApiServer;

public final class ChatServers {

    private static boolean started;
    private static final Map<String, String> passwords = new HashMap<>();

    private ChatServers() {
    }

    /** The chat domain, the one the web API stand-in hands out. */
    public static String domain() {
        return WebApiServer.xmppDomain();
    }

    public static int port() {
        return Integer.parseInt(System.getProperty("ixvaza.xmpp.port", "15222"));
    }

    public static int componentPort() {
        return Integer.parseInt(System.getProperty("ixvaza.xmpp.componentPort", "15347"));
    }

    public static String dataDir() {
        return System.getProperty("ixvaza.xmpp.data", "/tmp/ixvaza-xmpp-" + domain());
    }

    /**
     * Starts the servers (running ones are reused; one stopped by another process since the last
     * call is started again), sets the app's connection properties and hooks account creation to
     * the web API stand-in's registrations.
     */
    public static synchronized void start() throws IOException, InterruptedException {
        File script = new File(System.getProperty("ixvaza.xmpp.start", "stubs/xmpp/start.sh"));
        run("bash", script.getAbsolutePath(), domain());
        if (!started) {
            trustCertificate();
            System.setProperty("ixvaza.xmpp.host", "127.0.0.1");
            System.setProperty("ixvaza.xmpp.port", Integer.toString(port()));
            started = true;
        }
        WebApiServer.onCustomerCreated = (user, password, name, email) -> {
            try {
                register(user, password, name, email);
            } catch (Exception e) {
                throw new RuntimeException("chat account for " + user + " not created", e);
            }
        };
    }

    /**
     * The server's certificate is self-signed: the Java side trusts it through this store. It must
     * be set before the process's first TLS connection (the default trust is kept from then on);
     * the web API stand-in calls this as it starts, before the app has a chat account.
     */
    public static void trustCertificate() {
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", dataDir() + "/truststore.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
    }

    /**
     * Creates (or resets the password of) a chat account, and lists it in the contact search
     * directory with the given name and email.
     */
    public static synchronized void register(String user, String password, String name, String email)
            throws IOException, InterruptedException {
        // A user name handed out again (the web API stand-in counts from u000001 in each run)
        // starts without the earlier owner's roster, offline messages, archive, private data and
        // (through "reset.txt", read by the component) MUC Light rooms, nor the earlier owner's
        // sessions: a new password, set in the running server, closes them all.
        File data = new File(dataDir(), "data/" + domain().replace(".", "%2e").replace("-", "%2d"));
        if (new File(data, "accounts/" + user + ".dat").exists()) {
            run("prosodyctl", "--config", dataDir() + "/prosody.cfg.lua", "shell", "user", "password",
                    user + "@" + domain(), password);
        }
        File[] stores = data.listFiles();
        if (stores != null) {
            for (File store : stores) {
                File[] files = store.listFiles((dir, file) -> file.startsWith(user + "."));
                if (files != null && !store.getName().equals("accounts")) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        }
        Files.write(Paths.get(dataDir(), "reset.txt"), (user + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        run("prosodyctl", "--config", dataDir() + "/prosody.cfg.lua", "register", user, domain(), password);
        passwords.put(user, password);
        String line = user + "\t" + (name == null ? "" : name) + "\t" + (email == null ? "" : email) + "\n";
        Files.write(Paths.get(dataDir(), "directory.txt"), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The chat password of an account registered here (for a test's other party). */
    public static synchronized String password(String user) {
        return passwords.get(user);
    }

    private static void run(String... command) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        Map<String, String> env = pb.environment();
        env.put("IXVAZA_XMPP_DOMAIN", domain());
        env.put("IXVAZA_XMPP_PORT", Integer.toString(port()));
        env.put("IXVAZA_XMPP_COMPONENT_PORT", Integer.toString(componentPort()));
        env.put("IXVAZA_XMPP_DATA", dataDir());
        env.put("IXVAZA_XMPP_MODULES", new File("stubs/xmpp/modules").getAbsolutePath());
        Process p = pb.start();
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + new String(out, StandardCharsets.UTF_8));
        }
    }
}
