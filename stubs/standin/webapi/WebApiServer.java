/*
 * Stand-in for the company's "mobilequery" web API (https://www.voiceapp.example/mobilequery/ and
 * https://www.sticker-service.example/mobilequery/, read by com.ixvaza.android.http.DalWebQuery,
 * StickerDownloader and ResponseParser) and for its credit purchase page
 * (https://www.voiceapp.example/customer/purchase/, which answers unpaid). It runs on 127.0.0.1
 * and keeps customers, caller IDs and their confirmation codes, calls, credits, promo codes
 * (promos.txt beside this file), check-ins, incentives, referrals, sticker sets and uploaded files
 * in memory. Answers are the XML that ResponseParser reads; refusals are <error code="eXxx"/>
 * with the SE_ names DalWebQuery knows, without the "SE_".
 */
package standin.webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.jivesoftware.smackx.iqprivate.packet.PrivateData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WebApiServer {

    /** Called for every new customer (and a changed password), to create the chat account. */
    public interface CustomerHook {
        void created(String user, String password, String name, String email);
    }

    public static volatile CustomerHook onCustomerCreated;

    /** Credit every new customer starts with, in hundredths. */
    public static final int SIGN_UP_CREDIT = 500;
    /** Credit a referrer earns for each customer who signed up with the referral code. */
    public static final int REFERRAL_CREDIT = 100;
    public static final int REFERRAL_LIMIT = 10;
    /** Credit of one daily check-in. */
    public static final int CHECK_IN_CREDIT = 5;
    /** Shortest wait between two confirmation code requests, in milliseconds. */
    public static volatile long confCodeMinIntervalMillis = 30000;
    /** Confirmation code requests allowed per pending number. */
    public static final int CONF_CODE_MAX_REQUESTS = 5;
    /** Wrong codes allowed before the pending number must be added again. */
    public static final int CONF_CODE_MAX_ATTEMPTS = 3;

    private static volatile WebApiServer current;

    private final HttpServer server;
    private final String base;
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, StickerSet> stickerSets = new LinkedHashMap<>();
    private final Map<String, Promo> promos = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, String> providerTokens = new LinkedHashMap<>();
    private volatile String lastConfirmationCode;
    private volatile String lastConfirmationChannel;
    private volatile String lastConfirmationNumber;
    private int nextId = 1;

    /** country cc, name, e164, landline charge, mobile charge (hundredths per minute, -1 blocked) */
    private static final Object[][] COUNTRIES = {
            {"au", "Australia", "61", 3, 9},
            {"ca", "Canada", "1", 1, 1},
            {"de", "Germany", "49", 2, 8},
            {"do", "Dominican Republic", "1809", 9, 12},
            {"fr", "France", "33", 2, 7},
            {"gb", "United Kingdom", "44", 1, 4},
            {"in", "India", "91", 4, 4},
            {"kp", "North Korea", "850", -1, -1},
            {"us", "United States", "1", 1, 1},
    };
    private static final int[] TIERS = {2, 5, 10, 20};
    private static final String[] CATEGORIES = {"Animals", "Faces", "Food"};
    /** id, goal, credit, type ("m" monthly, "l" lifetime), description. */
    private static final Object[][] INCENTIVES = {
            {1, 5, 20, "m", "Check in 5 days this month"},
            {2, 10, 50, "m", "Check in 10 days this month"},
            {3, 20, 100, "m", "Check in 20 days this month"},
            {4, 1, 50, "l", "Make your first call"},
            {5, 3, 100, "l", "Refer 3 friends"},
    };

    private WebApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mobilequery/", this::handleQuery);
        server.createContext("/customer/purchase/", this::handlePurchasePage);
        server.createContext("/files/", this::handleFile);
        server.createContext("/images/", this::handleImage);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-webapi");
            t.setDaemon(true);
            return t;
        }));
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        addStickerSet("cats", "Cats", "Animals", 0, "Kitties");
        addStickerSet("dogs", "Dogs", "Animals", 200, "Puppies");
        addStickerSet("smiles", "Smiles", "Faces", 0, "Faces");
        addStickerSet("fruit", "Fruit", "Food", 300, "Fresh fruit");
        loadPromos();
    }

    /**
     * Starts the server on 127.0.0.1 (port 0: any free port) and points the app at it through the
     * system properties ixvaza.webapi.url, ixvaza.sticker.url and ixvaza.purchase.url. A server
     * already running is stopped first.
     */
    public static synchronized WebApiServer start(int port) throws IOException {
        if (current != null) {
            current.stop();
        }
        WebApiServer s = new WebApiServer(port);
        s.server.start();
        System.setProperty("ixvaza.webapi.url", s.base + "mobilequery/");
        System.setProperty("ixvaza.sticker.url", s.base + "mobilequery/");
        System.setProperty("ixvaza.purchase.url", s.base + "customer/purchase/");
        // An account from here lets the app reach the chat server over TLS: its certificate is
        // trusted from the start, before any TLS use fixes the process's default trust.
        standin.xmpp.ChatServers.trustCertificate();
        org.pjsip.pjsua.pjsua.onCallEnded = s::sipCallEnded;
        current = s;
        return s;
    }

    public static WebApiServer get() {
        return current;
    }

    public void stop() {
        server.stop(0);
        if (current == this) {
            current = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The last confirmation code sent, by SMS or call, to any number; null before the first. */
    public static String lastConfirmationCode() {
        WebApiServer s = current;
        return (s == null) ? null : s.lastConfirmationCode;
    }

    /** "sms" or "call": how the last confirmation code went out. */
    public static String lastConfirmationChannel() {
        WebApiServer s = current;
        return (s == null) ? null : s.lastConfirmationChannel;
    }

    /** The number the last confirmation code went to. */
    public static String lastConfirmationNumber() {
        WebApiServer s = current;
        return (s == null) ? null : s.lastConfirmationNumber;
    }

    /** Makes a provider token known: logging in or registering with it stands for externalId. */
    public synchronized void addProviderToken(String provider, String token, String externalId) {
        providerTokens.put(provider + "\n" + token, externalId);
    }

    /** Sets a customer's balance (hundredths), found by email or user name. */
    public synchronized void setBalance(String emailOrUser, int balance) {
        Customer c = find(emailOrUser);
        if (c != null) {
            c.balance = balance;
        }
    }

    /** Gives a customer a confirmed caller ID, found by email or user name. */
    public synchronized void setCallerId(String emailOrUser, String number) {
        Customer c = find(emailOrUser);
        if (c != null) {
            c.number = digits(number);
        }
    }

    public synchronized void setDisabled(String emailOrUser, boolean disabled) {
        Customer c = find(emailOrUser);
        if (c != null) {
            c.disabled = disabled;
        }
    }

    /** The chat user name of a customer found by email, or null. */
    public synchronized String userName(String email) {
        Customer c = find(email);
        return (c == null) ? null : c.user;
    }

    /** Push tokens registered for a customer's devices. */
    public synchronized List<String> deviceTokens(String emailOrUser) {
        Customer c = find(emailOrUser);
        return (c == null) ? new ArrayList<>() : new ArrayList<>(c.devices.values());
    }

    public static String xmppDomain() {
        return System.getProperty("standin.xmpp.domain", "ixvaza.local");
    }

    // ---------------------------------------------------------------- state

    private static class Customer {
        String uuid, user, email, name, password, provider, externalId, country = "", number = "",
                numberPending = "", referralCode, referrer, timezone = "", customerClass = "r";
        int balance, balancePending, streak, monthlyCheckIns, monthlyEarned;
        long lastCheckIn, nextCheckIn;
        boolean disabled;
        String confCode, confRequestId;
        int confRequests, confAttempts;
        long lastConfRequest;
        final Map<String, String> devices = new LinkedHashMap<>();
        final List<String> owned = new ArrayList<>();
        final List<Call> calls = new ArrayList<>();
        final List<String[]> credits = new ArrayList<>();   // amount, applied_on, description, type, sticker_set, details XML
        final List<String[]> promosUsed = new ArrayList<>(); // id, credits, description, applied_on, sticker_set
        final List<Integer> awarded = new ArrayList<>();
    }

    private static class Call {
        String uuid, to, cc, from, method = "callback", termClass = "normal"; // from: null for the caller ID; cc: null to a user
        long began, duration;
        int rate, charge;
        boolean active = true, hidden;
    }

    private static class StickerSet {
        String id, name, category, description;
        int price;
        String[] stickers = {"s01.png", "s02.png", "s03.png"}; // the app lists files named s* as stickers
    }

    private static class Promo {
        String code, description, stickerSet;
        int credits;
        long expires;
    }

    private static class ApiError extends Exception {
        final String code;

        ApiError(String code, String description) {
            super(description);
            this.code = code;
        }
    }

    private void addStickerSet(String id, String name, String category, int price, String description) {
        StickerSet s = new StickerSet();
        s.id = id;
        s.name = name;
        s.category = category;
        s.price = price;
        s.description = description;
        stickerSets.put(id, s);
    }

    /** promos.txt: CODE;credits;sticker set or -;description[;expiry as yyyy-mm-dd] */
    private void loadPromos() {
        List<String> lines = new ArrayList<>();
        try (InputStream in = WebApiServer.class.getResourceAsStream("promos.txt")) {
            if (in != null) {
                lines = Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
            } else {
                File f = new File(System.getProperty("standin.webapi.promos",
                        new File(System.getProperty("user.dir"), "stubs/standin/webapi/promos.txt").getPath()));
                if (f.isFile()) {
                    lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            System.err.println("standin.webapi: promos not read: " + e);
        }
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(";");
            Promo p = new Promo();
            p.code = f[0].trim().toUpperCase();
            p.credits = Integer.parseInt(f[1].trim());
            p.stickerSet = "-".equals(f[2].trim()) ? null : f[2].trim();
            p.description = f[3].trim();
            p.expires = (f.length > 4) ? java.time.LocalDate.parse(f[4].trim())
                    .atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond() : Long.MAX_VALUE;
            promos.put(p.code, p);
        }
    }

    private Customer find(String emailOrUser) {
        for (Customer c : customers.values()) {
            if (emailOrUser.equalsIgnoreCase(c.email) || emailOrUser.equals(c.user)) {
                return c;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP

    private void handleQuery(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/mobilequery/".length());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = new LinkedHashMap<>();
            Map<String, byte[]> parts = new LinkedHashMap<>();
            if (ex.getRequestURI().getRawQuery() != null) {
                parseForm(ex.getRequestURI().getRawQuery(), q);
            }
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), q, parts);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.ISO_8859_1), q);
            }
            if (path.equals("sticker_get")) {
                stickerGet(ex, q);
                return;
            }
            String xml;
            synchronized (this) {
                try {
                    xml = answer(path, q, parts);
                } catch (ApiError e) {
                    xml = "<error code=\"" + e.code + "\" description=\"" + esc(e.getMessage()) + "\"/>";
                }
            }
            if (xml == null) {
                send(ex, 404, "text/plain", "no such query".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "text/xml; charset=utf-8",
                    ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>" + xml + "</response>\n")
                            .getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String answer(String path, Map<String, String> q, Map<String, byte[]> parts) throws ApiError {
        switch (path) {
            case "customer_register": return register(q);
            case "customer_login": return login(q);
            case "country_list": return countryList();
            case "rate_list": return rateList(q.get("cc"));
            case "sticker_categories": {
                StringBuilder sb = new StringBuilder();
                for (String c : CATEGORIES) {
                    sb.append("<category name=\"").append(esc(c)).append("\"/>");
                }
                return sb.toString();
            }
            case "device_unregister": {
                // The app unregisters with the push token alone (u and p are optional).
                String token = req(q, "push_token");
                for (Customer o : customers.values()) {
                    o.devices.values().removeIf(token::equals);
                }
                return "<ok/>";
            }
        }
        Customer c = auth(q);
        switch (path) {
            case "customer_info": return customerXml(c);
            case "customer_edit": return customerEdit(c, q);
            case "customer_set_timezone":
                c.timezone = req(q, "timezone");
                return customerXml(c);
            case "caller_id_add": return callerIdAdd(c, q);
            case "confirmation_code_sms": return resendCode(c, "sms");
            case "confirmation_code_call": return resendCode(c, "call");
            case "caller_id_confirm": return callerIdConfirm(c, req(q, "cc"));
            case "call_rate": return callRate(c, req(q, "number"));
            case "callback_call": return callbackCall(c, req(q, "number"));
            case "call_terminate": return callTerminate(c, req(q, "uuid"));
            case "call_history": return callHistory(c, q);
            case "call_hide": return callHide(c, req(q, "uuid"), q.containsKey("restore"));
            case "credit_history": return creditHistory(c, q);
            case "promo_add": return promoAdd(c, req(q, "code"));
            case "promo_history": return promoHistory(c, q);
            case "check_in": return checkIn(c, "t".equals(q.get("info")));
            case "incentive_list": return incentiveList(c, q);
            case "incentive_info": return incentiveInfo(c, Integer.parseInt(req(q, "id")));
            case "referral_history": return referralHistory(c);
            case "sticker_list": return stickerList(c, q);
            case "sticker_info": return stickerInfo(c, req(q, "set"));
            case "sticker_purchase": return stickerPurchase(c, req(q, "set"));
            case "send_file": return sendFile(c, q, parts);
            case "contact_add_by_number": return contactsByNumber(c, q, true);
            case "contact_search_by_number": return contactsByNumber(c, q, false);
            case "device_register":
                if (q.containsKey("old_token")) {
                    c.devices.values().removeIf(q.get("old_token")::equals);
                }
                c.devices.put(q.getOrDefault("device_id", req(q, "push_token")), req(q, "push_token"));
                return "<ok/>";
            default:
                return null;
        }
    }

    private static String req(Map<String, String> q, String name) throws ApiError {
        String v = q.get(name);
        if (v == null || v.isEmpty()) {
            throw new ApiError("eInvalidParameter", "missing " + name);
        }
        return v;
    }

    private Customer auth(Map<String, String> q) throws ApiError {
        String u = req(q, "u");
        Customer c = customers.get(u);
        if (c == null) {
            throw new ApiError("eCustNotFound", "no customer " + u);
        }
        if (!c.password.equals(q.get("p"))) {
            throw new ApiError("eCustAuthorizationFailed", "wrong password");
        }
        if (c.disabled) {
            throw new ApiError("eCustDisabled", "customer disabled");
        }
        return c;
    }

    // ---------------------------------------------------------------- customers

    private String register(Map<String, String> q) throws ApiError {
        Customer c = new Customer();
        String provider = q.get("provider");
        if (provider != null) {
            String token = req(q, "token");
            String externalId = providerTokens.getOrDefault(provider + "\n" + token, token);
            for (Customer o : customers.values()) {
                if (provider.equals(o.provider) && externalId.equals(o.externalId)) {
                    throw new ApiError("eCustAlreadyExists", "already registered with " + provider);
                }
            }
            c.provider = provider;
            c.externalId = externalId;
            c.email = "";
            c.name = "";
            c.password = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        } else {
            String email = req(q, "email").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new ApiError("eCustInvalidEmailAddress", "invalid email address");
            }
            if (find(email) != null) {
                throw new ApiError("eCustAlreadyExists", "email already registered");
            }
            String pass = req(q, "pass");
            if (pass.length() < 6) {
                throw new ApiError("eCustResPasswordLengthError", "password shorter than 6");
            }
            c.email = email;
            c.name = q.getOrDefault("name", "");
            c.password = pass;
        }
        Customer referrer = null;
        if (q.get("referrer") != null && !q.get("referrer").isEmpty()) {
            for (Customer o : customers.values()) {
                if (o.referralCode.equalsIgnoreCase(q.get("referrer"))) {
                    referrer = o;
                }
            }
            if (referrer == null) {
                throw new ApiError("eUserReferralCodeInvalid", "unknown referral code");
            }
            if (referralsOf(referrer).size() >= REFERRAL_LIMIT) {
                throw new ApiError("eUserReferralSoftCap", "referrer reached the referral limit");
            }
        }
        int n = nextId++;
        c.uuid = UUID.randomUUID().toString();
        c.user = String.format("u%06d", n);
        c.referralCode = String.format("REF%04d", n);
        c.timezone = q.getOrDefault("timezone", "");
        c.balance = SIGN_UP_CREDIT;
        credit(c, SIGN_UP_CREDIT, "Sign-up credit", "signup", null, null);
        if (q.get("device_id") != null) {
            c.devices.put(q.get("device_id"), q.getOrDefault("push_token", ""));
        }
        if (referrer != null) {
            c.referrer = referrer.user;
            referrer.balance += REFERRAL_CREDIT;
            credit(referrer, REFERRAL_CREDIT, "Referral of " + (c.name.isEmpty() ? c.user : c.name), "referral", null, referredXml(c));
        }
        customers.put(c.user, c);
        CustomerHook hook = onCustomerCreated;
        if (hook != null) {
            hook.created(c.user, c.password, c.name, c.email);
        }
        return loginXml(c);
    }

    private String login(Map<String, String> q) throws ApiError {
        Customer found = null;
        if (q.get("provider") != null) {
            String provider = q.get("provider");
            String externalId = req(q, "external_id");
            String known = providerTokens.get(provider + "\n" + q.get("token"));
            if (known != null && !known.equals(externalId)) {
                throw new ApiError("eCustAuthorizationFailed", "token of another user");
            }
            for (Customer o : customers.values()) {
                if (provider.equals(o.provider) && externalId.equals(o.externalId)) {
                    found = o;
                }
            }
            if (found == null) {
                throw new ApiError("eCustNotFound", "no customer for " + provider + " " + externalId);
            }
        } else {
            found = find(req(q, "email"));
            if (found == null || found.provider != null) {
                throw new ApiError("eCustNotFound", "no customer with this email");
            }
            if (!found.password.equals(q.get("password"))) {
                throw new ApiError("eCustAuthorizationFailed", "wrong password");
            }
        }
        if (found.disabled) {
            throw new ApiError("eCustDisabled", "customer disabled");
        }
        return loginXml(found);
    }

    private String loginXml(Customer c) {
        return customerXml(c) + "<account password=\"" + esc(c.password) + "\" realm=\"" + esc(xmppDomain())
                + "\" sms_number=\"15550100\" min_version=\"1\"/>";
    }

    private String customerXml(Customer c) {
        return "<customer uuid=\"" + esc(c.uuid) + "\" contact_id=\"" + esc(c.user) + "\" email=\"" + esc(c.email)
                + "\" name=\"" + esc(c.name) + "\" country=\"" + esc(c.country) + "\" class=\"" + c.customerClass
                + "\" number=\"" + esc(c.number) + "\" number_pending=\"" + esc(c.numberPending)
                + "\" balance=\"" + c.balance + "\" balance_pending=\"" + c.balancePending
                + "\" purchased=\"" + esc(String.join(",", c.owned)) + "\" referral_code=\"" + esc(c.referralCode)
                + "\" next_checkin=\"" + c.nextCheckIn + "\" checkin_streak=\"" + c.streak
                + "\" timezone=\"" + esc(c.timezone) + "\""
                + (c.confRequestId != null ? " conf_code=\"" + esc(c.confRequestId) + "\"" : "") + "/>";
    }

    private String customerEdit(Customer c, Map<String, String> q) throws ApiError {
        if (q.containsKey("password")) {
            if (q.get("password").length() < 6) {
                throw new ApiError("eCustResPasswordLengthError", "password shorter than 6");
            }
        }
        if (q.containsKey("email")) {
            String email = q.get("email").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new ApiError("eCustInvalidEmailAddress", "invalid email address");
            }
            Customer o = find(email);
            if (o != null && o != c) {
                throw new ApiError("eCustAlreadyExists", "email already registered");
            }
            c.email = email;
        }
        if (q.containsKey("password")) {
            c.password = q.get("password");
            CustomerHook hook = onCustomerCreated;
            if (hook != null) {
                hook.created(c.user, c.password, c.name, c.email);
            }
        }
        if (q.containsKey("name")) {
            c.name = q.get("name");
        }
        if (q.containsKey("name_display")) {
            c.name = q.get("name_display");
        }
        return customerXml(c);
    }

    // ---------------------------------------------------------------- caller IDs

    private String callerIdAdd(Customer c, Map<String, String> q) throws ApiError {
        String number = digits(req(q, "number"));
        if (number.length() < 7 || number.length() > 15) {
            throw new ApiError("eNumberInvalid", "not a phone number");
        }
        Object[] country = countryOf(number);
        if (country == null) {
            throw new ApiError("eNumberInvalidPrefix", "unknown country code");
        }
        for (Customer o : customers.values()) {
            if (o != c && number.equals(o.number)) {
                throw new ApiError("eCallerIdRegistrationAlreadyClaimed", "number belongs to another customer");
            }
        }
        if ("t".equals(q.get("vpn"))) {
            throw new ApiError("eCallerIDRegistrationVoipNumberFound", "number reached through a VPN");
        }
        if (!number.equals(c.numberPending)) {
            c.numberPending = number;
            c.confRequests = 0;
            c.lastConfRequest = 0;
        }
        c.country = (String) country[0];
        sendCode(c, "f".equals(q.get("mobile")) ? "call" : "sms");
        return customerXml(c);
    }

    private String resendCode(Customer c, String channel) throws ApiError {
        if (c.numberPending.isEmpty()) {
            throw new ApiError("eCustAlreadyConfirmed", "no caller ID waits for confirmation");
        }
        sendCode(c, channel);
        return customerXml(c);
    }

    /**
     * No SMS or call goes out here: the code is only kept on the customer and in the
     * lastConfirmation fields, so a client can learn it only through lastConfirmationCode().
     */
    private void sendCode(Customer c, String channel) throws ApiError {
        long now = System.currentTimeMillis();
        if (c.confRequests >= CONF_CODE_MAX_REQUESTS) {
            throw new ApiError("eCallerIdVerificationAttemptsLimitExceeded", "too many codes requested");
        }
        if (c.lastConfRequest != 0 && now - c.lastConfRequest < confCodeMinIntervalMillis) {
            throw new ApiError("eCallerIdVerificationAttemptsTooEarly", "a code was sent moments ago");
        }
        c.confRequests++;
        c.confAttempts = 0;
        c.lastConfRequest = now;
        c.confCode = String.format("%04d", (int) (Math.random() * 10000));
        c.confRequestId = "cc" + (nextId++);
        lastConfirmationCode = c.confCode;
        lastConfirmationChannel = channel;
        lastConfirmationNumber = c.numberPending;
    }

    private String callerIdConfirm(Customer c, String code) throws ApiError {
        if (c.numberPending.isEmpty() || c.confCode == null) {
            throw new ApiError("eCustAlreadyConfirmed", "no caller ID waits for confirmation");
        }
        if (c.confAttempts >= CONF_CODE_MAX_ATTEMPTS) {
            throw new ApiError("eCallerIdVerificationAttemptsAttemptsExceeded", "too many wrong codes");
        }
        if (!c.confCode.equals(code.trim())) {
            c.confAttempts++;
            throw new ApiError("eCustConfirmationKeyInvalid", "wrong confirmation code");
        }
        c.number = c.numberPending;
        c.numberPending = "";
        c.confCode = null;
        c.confRequestId = null;
        c.confRequests = 0;
        return customerXml(c);
    }

    // ---------------------------------------------------------------- countries, rates, calls

    private static String digits(String number) {
        String d = number.replaceAll("[^0-9]", "");
        return d.startsWith("00") ? d.substring(2) : d;
    }

    private static Object[] countryOf(String digits) {
        Object[] best = null;
        for (Object[] country : COUNTRIES) {
            String e164 = (String) country[2];
            if (digits.startsWith(e164) && (best == null || e164.length() > ((String) best[2]).length())) {
                best = country;
            }
        }
        return best;
    }

    private String countryList() {
        StringBuilder sb = new StringBuilder();
        for (Object[] country : COUNTRIES) {
            // The Dominican Republic dials as +1; its 809 area code only tells its numbers apart.
            sb.append("<country name=\"").append(esc((String) country[1])).append("\" cc=\"").append(country[0])
                    .append("\" e164=\"").append(country[2].equals("1809") ? "1" : country[2]).append("\"/>");
        }
        return sb.toString();
    }

    private String rateList(String cc) {
        StringBuilder sb = new StringBuilder();
        for (int tier : TIERS) {
            sb.append("<tier value=\"").append(tier).append("\"/>");
        }
        for (Object[] country : COUNTRIES) {
            if (cc != null && !cc.equalsIgnoreCase((String) country[0])) {
                continue;
            }
            for (int i = 0; i < 2; i++) {
                int charge = (Integer) country[3 + i];
                sb.append("<rate cc=\"").append(country[0]).append("\" description=\"")
                        .append(esc(country[1] + (i == 0 ? " - Landline" : " - Mobile"))).append("\" charge=\"")
                        .append(Math.max(charge, 0)).append("\" blocked=\"").append(charge < 0 ? "t" : "f").append("\"/>");
            }
        }
        return sb.toString();
    }

    /** Landline unless the national number starts with 7 (as mobiles in the UK do). */
    private static int chargeFor(Object[] country, String digits) {
        String nsn = digits.substring(((String) country[2]).length());
        return (Integer) country[nsn.startsWith("7") ? 4 : 3];
    }

    private static String formatted(Object[] country, String digits) {
        String nsn = digits.substring(((String) country[2]).length());
        return "+" + country[2] + " " + nsn;
    }

    private String callRate(Customer c, String number) throws ApiError {
        String d = digits(number);
        if (d.length() < 6) {
            throw new ApiError("eNumberInvalid", "not a phone number");
        }
        Object[] country = countryOf(d);
        if (country == null) {
            throw new ApiError("eRateNotFound", "no rate for this number");
        }
        int charge = chargeFor(country, d);
        String nsn = d.substring(((String) country[2]).length());
        StringBuilder sb = new StringBuilder();
        sb.append("<pots cc=\"").append(country[0]).append("\" description=\"").append(esc((String) country[1]))
                .append("\" e164=\"").append(country[2]).append("\" nsn=\"").append(nsn)
                .append("\" formatted=\"").append(esc(formatted(country, d))).append("\"/>");
        for (String type : new String[]{"softphone", "PSTN"}) {
            int rate = type.equals("PSTN") ? charge * 2 : charge;
            if (charge < 0) {
                sb.append("<rate type=\"").append(type).append("\" charge=\"-1\" max_call_length=\"-1\" error=\"eRateBlocked\" error_description=\"calls to this number are blocked\"/>");
            } else {
                int seconds = (rate == 0) ? 3600 : (int) Math.min(3600L * 4, (long) c.balance * 60 / rate);
                sb.append("<rate type=\"").append(type).append("\" charge=\"").append(rate)
                        .append("\" max_call_length=\"").append(seconds).append("\"")
                        .append(c.balance <= 0 ? " error=\"eCustNoCredits\" error_description=\"no credit left\"" : "")
                        .append("/>");
            }
        }
        return sb.toString();
    }

    private String callbackCall(Customer c, String number) throws ApiError {
        if (c.number.isEmpty()) {
            throw new ApiError("eCallUnconfirmedId", "confirm a caller ID first");
        }
        String d = digits(number);
        Object[] country = countryOf(d);
        if (d.length() < 6 || country == null) {
            throw new ApiError("eNumberInvalid", "not a phone number");
        }
        int charge = chargeFor(country, d);
        if (charge < 0) {
            throw new ApiError("eRateBlocked", "calls to this number are blocked");
        }
        if (c.balance <= 0) {
            throw new ApiError("eCustNoCredits", "no credit left");
        }
        for (Call call : c.calls) {
            if (call.active) {
                throw new ApiError("eCallMaxConcurrentCalls", "a call is already in progress");
            }
        }
        // No call is actually placed: the record stays active until call_terminate, which charges
        // it per started minute of the wall-clock time between the two requests.
        Call call = new Call();
        call.uuid = UUID.randomUUID().toString();
        call.to = d;
        call.cc = (String) country[0];
        call.rate = charge * 2;
        call.began = System.currentTimeMillis() / 1000;
        c.calls.add(0, call);
        return "<call uuid=\"" + call.uuid + "\"/>";
    }

    private Call findCall(Customer c, String uuid) throws ApiError {
        for (Call call : c.calls) {
            if (call.uuid.equals(uuid)) {
                return call;
            }
        }
        throw new ApiError("eCallNotFound", "no such call");
    }

    private String callTerminate(Customer c, String uuid) throws ApiError {
        Call call = findCall(c, uuid);
        if (!call.active) {
            throw new ApiError("eCallNotFound", "the call has ended");
        }
        call.active = false;
        call.duration = Math.max(1, System.currentTimeMillis() / 1000 - call.began);
        call.charge = (int) ((call.duration + 59) / 60) * call.rate;
        c.balance -= call.charge;
        credit(c, -call.charge, "Call to " + formatted(countryOf(call.to), call.to), "call", null, callXml(c, call));
        return "<ok/>";
    }

    private String callHistory(Customer c, Map<String, String> q) {
        int count = 0;
        try {
            count = Integer.parseInt(q.getOrDefault("count", "0"));
        } catch (NumberFormatException e) {
        }
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Call call : c.calls) {
            if (call.active || call.hidden || (count > 0 && n >= count)) {
                continue;
            }
            n++;
            sb.append(callXml(c, call));
        }
        return sb.toString();
    }

    /**
     * A SIP call the pjsua stand-in carried, between the app's users or from one to a number, listed
     * for each customer taking part; a call to a number is charged at its softphone rate.
     */
    private synchronized void sipCallEnded(String fromUser, String toUser, long seconds, String termClass) {
        String d = digits(toUser);
        Object[] country = toUser.matches("\\+?[0-9]+") ? countryOf(d) : null;
        for (Customer c : new Customer[]{customers.get(fromUser), customers.get(toUser)}) {
            if (c == null) {
                continue;
            }
            Call call = new Call();
            call.uuid = UUID.randomUUID().toString();
            call.from = fromUser;
            call.to = country == null ? toUser : d;
            call.cc = country == null ? null : (String) country[0];
            call.method = "sip";
            call.rate = country == null ? 0 : Math.max(0, chargeFor(country, d));
            call.duration = seconds;
            call.termClass = termClass;
            call.began = System.currentTimeMillis() / 1000 - seconds;
            call.charge = (int) ((seconds + 59) / 60) * call.rate;
            call.active = false;
            c.calls.add(0, call);
            if (call.charge > 0) {
                c.balance -= call.charge;
                credit(c, -call.charge, "Call to " + formatted(country, d), "call", null, callXml(c, call));
            }
        }
    }

    private String softPhoneXml(String tag, String user) {
        Customer o = customers.get(user);
        return "<" + tag + " kind=\"soft\" user=\"" + esc(user) + "\" uri=\"sip:" + esc(user) + "@" + xmppDomain()
                + "\" formatted=\"" + esc(o == null || o.name.isEmpty() ? user : o.name) + "\"/>";
    }

    private String callXml(Customer c, Call call) {
        if (call.cc == null) {
            return callHead(call) + softPhoneXml("from", call.from) + softPhoneXml("to", call.to) + "</call>";
        }
        Object[] country = countryOf(call.to);
        StringBuilder sb = new StringBuilder();
        sb.append(callHead(call))
                .append(call.from != null ? softPhoneXml("from", call.from) : "<from kind=\"pots\" cc=\"" + esc(c.country)
                        + "\" formatted=\"+" + c.number + "\" nsn=\"" + c.number + "\"/>")
                .append("<to kind=\"pots\" cc=\"").append(call.cc).append("\" description=\"").append(esc((String) country[1]))
                .append("\" e164=\"").append(country[2]).append("\" nsn=\"").append(call.to.substring(((String) country[2]).length()))
                .append("\" formatted=\"").append(esc(formatted(country, call.to))).append("\"/></call>");
        return sb.toString();
    }

    private static String callHead(Call call) {
        return "<call uuid=\"" + call.uuid + "\" began=\"" + call.began + "\" duration=\"" + call.duration
                + "\" charge=\"" + call.charge + "\" rate=\"" + call.rate + "\" method=\"" + call.method
                + "\" term_class=\"" + call.termClass + "\" term_reason=\"hangup\">";
    }

    private String callHide(Customer c, String uuid, boolean restore) throws ApiError {
        findCall(c, uuid).hidden = !restore;
        return "<ok/>";
    }

    // ---------------------------------------------------------------- credits, promos, check-in, incentives

    /** applied_on: epoch seconds, as the app's history screens read it. */
    private static String today() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** details: the XML of what the entry stands for (promo, incentive, stickerset, referred, call), or null. */
    private void credit(Customer c, int amount, String description, String type, String stickerSet, String details) {
        c.credits.add(0, new String[]{String.valueOf(amount), today(), description, type, stickerSet, details});
    }

    private static int count(Map<String, String> q) {
        try {
            return Integer.parseInt(q.getOrDefault("count", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String creditHistory(Customer c, Map<String, String> q) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String[] cr : c.credits) {
            if (count(q) > 0 && n++ >= count(q)) {
                break;
            }
            sb.append("<credit amount=\"").append(cr[0]).append("\" applied_on=\"").append(cr[1])
                    .append("\" description=\"").append(esc(cr[2])).append("\" type=\"").append(cr[3])
                    .append("\"").append(cr[4] != null ? " sticker_set=\"" + esc(cr[4]) + "\"" : "")
                    .append(cr[5] != null ? ">" + cr[5] + "</credit>" : "/>");
        }
        return sb.toString();
    }

    private String promoAdd(Customer c, String code) throws ApiError {
        Promo p = promos.get(code.trim().toUpperCase());
        if (p == null) {
            throw new ApiError("ePromotionNotFound", "no such promotion");
        }
        if (p.expires < System.currentTimeMillis() / 1000) {
            throw new ApiError("ePromotionExpired", "the promotion has ended");
        }
        for (String[] used : c.promosUsed) {
            if (used[0].equals(p.code)) {
                throw new ApiError("ePromotionAlreadyHas", "promotion already redeemed");
            }
        }
        c.balance += p.credits;
        c.promosUsed.add(0, new String[]{p.code, String.valueOf(p.credits), p.description, today(), p.stickerSet});
        credit(c, p.credits, p.description, "promo", p.stickerSet, promoXml(c.promosUsed.get(0)));
        StringBuilder sb = new StringBuilder();
        if (p.stickerSet != null && stickerSets.containsKey(p.stickerSet)) {
            if (!c.owned.contains(p.stickerSet)) {
                c.owned.add(p.stickerSet);
            }
            sb.append(stickerSetXml(c, stickerSets.get(p.stickerSet)));
        }
        return customerXml(c) + sb;
    }

    private String promoHistory(Customer c, Map<String, String> q) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String[] p : c.promosUsed) {
            if (count(q) > 0 && n++ >= count(q)) {
                break;
            }
            sb.append(promoXml(p));
        }
        return sb.toString();
    }

    private static String promoXml(String[] p) {
        return "<promo id=\"" + esc(p[0]) + "\" credits=\"" + p[1] + "\" description=\"" + esc(p[2]) + "\" applied_on=\""
                + p[3] + "\"" + (p[4] != null ? " sticker_set=\"" + esc(p[4]) + "\"" : "") + "/>";
    }

    /** info: only report the state (streak, next time, this month's check-ins); nothing changes. */
    private String checkIn(Customer c, boolean info) {
        long now = System.currentTimeMillis() / 1000;
        long day = now / 86400;
        boolean success = !info && c.nextCheckIn <= now;
        if (success) {
            long lastDay = c.lastCheckIn / 86400;
            c.streak = (c.lastCheckIn != 0 && day - lastDay == 1) ? c.streak + 1 : 1;
            boolean sameMonth = c.lastCheckIn != 0 && java.time.LocalDate.ofEpochDay(lastDay).getMonth()
                    == java.time.LocalDate.ofEpochDay(day).getMonth();
            if (!sameMonth) {
                c.monthlyCheckIns = 0;
                c.monthlyEarned = 0;
            }
            c.lastCheckIn = now;
            c.nextCheckIn = (day + 1) * 86400;
            c.monthlyCheckIns++;
            int earned = CHECK_IN_CREDIT;
            c.balance += CHECK_IN_CREDIT;
            credit(c, CHECK_IN_CREDIT, "Daily check-in", "checkin", null, null);
            for (Object[] inc : INCENTIVES) {
                if ("m".equals(inc[3]) && c.monthlyCheckIns == (Integer) inc[1]) {
                    c.balance += (Integer) inc[2];
                    earned += (Integer) inc[2];
                    c.awarded.add((Integer) inc[0]);
                    credit(c, (Integer) inc[2], (String) inc[4], "incentive", null, incentiveXml(c, inc));
                }
            }
            c.monthlyEarned += earned;
        }
        StringBuilder sb = new StringBuilder("<checkin success=\"" + (success ? "t" : "f") + "\" next_checkin=\""
                + c.nextCheckIn + "\" streak=\"" + c.streak + "\" monthly_checkins=\"" + c.monthlyCheckIns
                + "\" monthly_earned=\"" + c.monthlyEarned + "\">");
        for (Object[] inc : INCENTIVES) {
            if ("m".equals(inc[3])) {
                sb.append(incentiveXml(c, inc));
            }
        }
        return sb.append("</checkin>").toString();
    }

    private int progress(Customer c, Object[] inc) {
        switch ((Integer) inc[0]) {
            case 4: {
                int calls = 0;
                for (Call call : c.calls) {
                    calls += call.active ? 0 : 1;
                }
                return calls;
            }
            case 5: return referralsOf(c).size();
            default: return c.monthlyCheckIns;
        }
    }

    private String incentiveXml(Customer c, Object[] inc) {
        int progress = Math.min(progress(c, inc), (Integer) inc[1]);
        boolean awarded = progress >= (Integer) inc[1];
        return "<incentive id=\"" + inc[0] + "\" type=\"" + inc[3] + "\" event=\"" + ((Integer) inc[0] <= 3 ? "checkin" : "action")
                + "\" description=\"" + esc((String) inc[4]) + "\" badge=\"" + base + "images/incentive" + inc[0]
                + ".png\" credit=\"" + inc[2] + "\" goal=\"" + inc[1] + "\" progress=\"" + progress
                + "\" awarded=\"" + (awarded ? "t" : "f") + "\" message=\"" + (awarded ? "Completed" : "")
                + "\" conditions=\"" + esc((String) inc[4]) + "\" hidden=\"f\"/>";
    }

    private String incentiveList(Customer c, Map<String, String> q) {
        boolean completed = "t".equals(q.get("completed"));
        String type = q.get("type");
        StringBuilder sb = new StringBuilder();
        for (Object[] inc : INCENTIVES) {
            boolean done = progress(c, inc) >= (Integer) inc[1];
            if ((type == null || type.equals(inc[3])) && (completed || !done)) {
                sb.append(incentiveXml(c, inc));
            }
        }
        return sb.toString();
    }

    private String incentiveInfo(Customer c, int id) throws ApiError {
        for (Object[] inc : INCENTIVES) {
            if ((Integer) inc[0] == id) {
                return incentiveXml(c, inc);
            }
        }
        throw new ApiError("eInvalidParameter", "no such incentive");
    }

    private List<Customer> referralsOf(Customer c) {
        List<Customer> list = new ArrayList<>();
        for (Customer o : customers.values()) {
            if (c.user.equals(o.referrer)) {
                list.add(o);
            }
        }
        return list;
    }

    private String referralHistory(Customer c) {
        List<Customer> referred = referralsOf(c);
        StringBuilder sb = new StringBuilder("<referrals attempted=\"" + referred.size() + "\" successful=\""
                + referred.size() + "\" remaining=\"" + (REFERRAL_LIMIT - referred.size()) + "\" limit=\""
                + REFERRAL_LIMIT + "\" credit_earned=\"" + referred.size() * REFERRAL_CREDIT + "\">");
        for (Customer o : referred) {
            sb.append(referredXml(o));
        }
        return sb.append("</referrals>").toString();
    }

    private static String referredXml(Customer o) {
        return "<referred name=\"" + esc(o.name.isEmpty() ? o.user : o.name) + "\" call_complete=\""
                + (o.calls.isEmpty() ? "f" : "t") + "\" msg_sent=\"f\" amount=\"" + REFERRAL_CREDIT + "\"/>";
    }

    // ---------------------------------------------------------------- stickers, files, contacts

    private String stickerSetXml(Customer c, StickerSet s) {
        return "<stickerset id=\"" + s.id + "\" name=\"" + esc(s.name) + "\" author=\"Stand-in Studio\" brief=\""
                + esc(s.description) + "\" description=\"" + esc(s.description) + " (" + s.category
                + ")\" copyright=\"Stand-in\" locale=\"en\" price=\"" + s.price + "\" owned=\""
                + (c.owned.contains(s.id) ? "t" : "f") + "\" new=\"" + (s.id.equals("fruit") ? "t" : "f")
                + "\" promotion=\"f\" hidden=\"f\"/>";
    }

    private String stickerList(Customer c, Map<String, String> q) {
        List<String> categories = new ArrayList<>();
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (e.getKey().startsWith("category[")) {
                categories.add(e.getValue());
            }
        }
        String type = q.getOrDefault("type", "");
        String search = q.getOrDefault("search", "").toLowerCase();
        List<StickerSet> matching = new ArrayList<>();
        for (StickerSet s : stickerSets.values()) {
            if ((categories.isEmpty() || categories.contains(s.category))
                    && (!type.equals("owned") || c.owned.contains(s.id))
                    && (!type.equals("new") || s.id.equals("fruit"))
                    && (search.isEmpty() || s.name.toLowerCase().contains(search) || s.description.toLowerCase().contains(search))) {
                matching.add(s);
            }
        }
        int limit = Integer.parseInt(q.getOrDefault("limit", "0"));
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        StringBuilder sb = new StringBuilder();
        if (type.equals("top") || type.isEmpty() && categories.isEmpty() && search.isEmpty()) {
            sb.append("<promoted image_url=\"").append(base).append("images/promoted.png\" sticker_set=\"dogs\"/>");
        }
        int from = (limit > 0) ? Math.max(0, page - 1) * limit : 0;
        int to = (limit > 0) ? Math.min(matching.size(), from + limit) : matching.size();
        for (int i = from; i < to; i++) {
            sb.append(stickerSetXml(c, matching.get(i)));
        }
        return sb.toString();
    }

    private String stickerInfo(Customer c, String set) throws ApiError {
        StringBuilder sb = new StringBuilder();
        for (String id : set.split(",")) {
            StickerSet s = stickerSets.get(id.trim());
            if (s == null) {
                throw new ApiError("eInvalidParameter", "no sticker set " + id);
            }
            sb.append(stickerSetXml(c, s));
        }
        return sb.toString();
    }

    private String stickerPurchase(Customer c, String set) throws ApiError {
        StickerSet s = stickerSets.get(set);
        if (s == null) {
            throw new ApiError("eInvalidParameter", "no sticker set " + set);
        }
        if (!c.owned.contains(s.id)) {
            if (c.balance < s.price) {
                throw new ApiError("eUserInsufficientCredit", "not enough credit for " + s.name);
            }
            c.balance -= s.price;
            c.owned.add(s.id);
            if (s.price > 0) {
                credit(c, -s.price, "Sticker set " + s.name, "sticker", s.id, stickerSetXml(c, s));
            }
        }
        return customerXml(c);
    }

    private void stickerGet(HttpExchange ex, Map<String, String> q) throws IOException {
        StickerSet s;
        synchronized (this) {
            s = stickerSets.get(q.getOrDefault("set", ""));
            if (s != null && "POST".equals(ex.getRequestMethod())) {
                Customer c = customers.get(q.getOrDefault("u", ""));
                if (c == null || !c.password.equals(q.get("p"))) {
                    send(ex, 403, "text/plain", "not authorized".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        if (s == null) {
            send(ex, 404, "text/plain", "no such set".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String sticker = q.get("sticker");
        List<String> names = new ArrayList<>(Arrays.asList("icon_normal.png", "icon_selected.png", "icon_store.png", "preview.png"));
        names.addAll(Arrays.asList(s.stickers));
        if (sticker != null && !sticker.isEmpty()) {
            if (!names.contains(sticker)) {
                send(ex, 404, "text/plain", "no such sticker".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "image/png", png(s.id + "/" + sticker));
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(s.id + "/" + name));
                zip.write(png(s.id + "/" + name));
                zip.closeEntry();
            }
        }
        send(ex, 200, "application/zip", bytes.toByteArray());
    }

    private String sendFile(Customer c, Map<String, String> q, Map<String, byte[]> parts) throws ApiError {
        byte[] data = parts.get("file");
        String name = q.get("file");
        if (data == null || name == null) {
            throw new ApiError("eFileUploadError", "no file in the upload");
        }
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (Exception e) {
        }
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        if (!Arrays.asList("jpg", "jpeg", "png", "gif", "mp4", "3gp", "m4a", "aac", "amr", "wav", "mp3", "pdf", "txt", "webp")
                .contains(ext)) {
            throw new ApiError("eFileBadExtension", "files ." + ext + " are not accepted");
        }
        String id = UUID.randomUUID().toString().replace("-", "") + "." + ext;
        files.put(id, data);
        return "<file url=\"" + base + "files/" + id + "\"/>";
    }

    private String contactsByNumber(Customer c, Map<String, String> q, boolean add) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (!e.getKey().startsWith("numbers[")) {
                continue;
            }
            String d = digits(e.getValue());
            for (Customer o : customers.values()) {
                if (o != c && !o.number.isEmpty() && (d.equals(o.number) || d.length() >= 7 && o.number.endsWith(d))) {
                    sb.append("<record number=\"").append(esc(e.getValue())).append("\" contact_id=\"").append(o.user)
                            .append("\" name=\"").append(esc(o.name)).append("\" added=\"")
                            .append(add && addToAddressBook(c, o) ? "t" : "f").append("\"/>");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Stores a customer in the caller's address book, the XMPP private data (addressbook:contacts)
     * the app reads: logs in to the chat server as the caller (ixvaza.xmpp.host / ixvaza.xmpp.port)
     * and sets the book with the contact added. False when the book holds the contact already.
     * Without chat accounts (no onCustomerCreated hook) there is no book, and nothing is stored.
     */
    private boolean addToAddressBook(Customer c, Customer o) {
        if (onCustomerCreated == null) {
            return true;
        }
        XMPPTCPConnection conn = null;
        try {
            conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(xmppDomain())
                    .setHostAddress(InetAddress.getByName(System.getProperty("ixvaza.xmpp.host", "127.0.0.1")))
                    .setPort(Integer.parseInt(System.getProperty("ixvaza.xmpp.port", "15222")))
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                    .setResource("webapi").build());
            conn.connect().login(c.user, c.password);
            // The book is read as raw XML, unless the app's own parser is registered in this process.
            if (PrivateDataManager.getPrivateDataProvider("addressbook", "addressbook:contacts") == null) {
                PrivateDataManager.addPrivateDataProvider("addressbook", "addressbook:contacts",
                        parser -> rawBook(PacketParserUtils.parseElement(parser).toString()));
            }
            String stored = PrivateDataManager.getInstanceFor(conn).getPrivateData("addressbook", "addressbook:contacts")
                    .toXML().toString();
            Document book = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(stored)));
            NodeList ids = book.getElementsByTagName("id");
            for (int i = 0; i < ids.getLength(); i++) {
                if (o.user.equals(ids.item(i).getTextContent())) {
                    return false;
                }
            }
            Element contacts = (Element) book.getElementsByTagName("contacts").item(0);
            if (contacts == null) {
                contacts = (Element) book.getDocumentElement().appendChild(book.createElement("contacts"));
            }
            Element contact = (Element) contacts.appendChild(book.createElement("contact"));
            String[][] fields = {{"id", o.user}, {"screenname", o.name}, {"firstname", ""}, {"lastname", ""},
                    {"company", ""}, {"email", o.email}};
            for (String[] field : fields) {
                contact.appendChild(book.createElement(field[0])).setTextContent(field[1]);
            }
            Element phone = (Element) contact.appendChild(book.createElement("phonenumbers"))
                    .appendChild(book.createElement("phonenumber"));
            phone.setAttribute("caller_id", "true");
            phone.appendChild(book.createElement("description")).setTextContent("Mobile_Mobile");
            phone.appendChild(book.createElement("number")).setTextContent("+" + o.number);
            phone.appendChild(book.createElement("abbr")).setTextContent("MO");
            book.getDocumentElement().setAttribute("xmlns", "addressbook:contacts");
            StringWriter xml = new StringWriter();
            Transformer out = TransformerFactory.newInstance().newTransformer();
            out.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            out.transform(new DOMSource(book), new StreamResult(xml));
            PrivateDataManager.getInstanceFor(conn).setPrivateData(rawBook(xml.toString()));
            return true;
        } catch (Exception e) {
            throw new RuntimeException("address book of " + c.user + " not updated", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static PrivateData rawBook(String xml) {
        return new PrivateData() {
            @Override
            public String getElementName() {
                return "addressbook";
            }

            @Override
            public String getNamespace() {
                return "addressbook:contacts";
            }

            @Override
            public CharSequence toXML() {
                return xml;
            }
        };
    }

    private void handleFile(HttpExchange ex) throws IOException {
        byte[] data;
        String id = ex.getRequestURI().getPath().substring("/files/".length());
        synchronized (this) {
            data = files.get(id);
        }
        if (data == null) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/octet-stream", data);
        }
    }

    private void handleImage(HttpExchange ex) throws IOException {
        send(ex, 200, "image/png", png(ex.getRequestURI().getPath()));
    }

    /** The purchase page: the billing stand-in never takes a payment, so the page answers unpaid. */
    private void handlePurchasePage(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>Buy credit</title></head><body>"
                + "<h1>Buy credit</h1><p>Payment not completed: this stand-in takes no payments.</p>"
                + "<p>Status: unpaid</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static void parseForm(String form, Map<String, String> q) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                q.put(pair, "");
            }
        }
    }

    /** Reads form-data fields into q, and each file's bytes into parts (its file name into q). */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> q, Map<String, byte[]> parts) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headerEnd < 0 ? start : headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            byte[] value = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = between(headers, "name=\"", "\"");
            String fileName = between(headers, "filename=\"", "\"");
            if (name != null) {
                if (fileName != null) {
                    parts.put(name, value);
                    q.put(name, fileName);
                } else {
                    q.put(name, new String(value, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String between(String s, String from, String to) {
        int i = s.indexOf(from);
        if (i < 0) {
            return null;
        }
        int j = s.indexOf(to, i + from.length());
        return (j < 0) ? null : s.substring(i + from.length(), j);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A 32x32 PNG of one colour taken from the name, so each file looks different. */
    static byte[] png(String name) {
        int rgb = name.hashCode() & 0xffffff;
        int size = 32;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++) {
            int row = y * (1 + size * 3);
            for (int x = 0; x < size; x++) {
                raw[row + 1 + x * 3] = (byte) (rgb >> 16);
                raw[row + 2 + x * 3] = (byte) (rgb >> 8);
                raw[row + 3 + x * 3] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
