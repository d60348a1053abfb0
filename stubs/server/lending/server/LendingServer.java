package lending.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The project's replacement for the lending service, not the real one. It answers the app's 41
 * requests on www.app.example (HTTPS, and plain HTTP for the crash report, which turns HTTPS
 * off), the captcha on www.lendapp.example and the images of the file and logo hosts, from the
 * state in {@link State}. Every answer of its own is JSON (images aside); a request whose
 * {@code secret} does not match its params is refused, and a request that needs a session gets
 * 401 without one. Tests read and seed its state through the public members.
 */
public class LendingServer {

    /** Every host this server answers for; the hosts file and the certificate name them all. */
    public static final String[] HOSTS = {"www.app.example", "www.lendapp.example", "file.lendingsite.example",
            "file.lending.example", "www.site.example", "www.lendingsite.example"};
    static final String API_HOST = "www.app.example", CHANNEL = "dorleno";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final int AUTH = 1, UNSIGNED = 2;
    private static final String RUNNING = "lending.server.running";

    public final State state = new State();
    final String signatureDigest;
    private final List<Route> routes = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private final Map<String, Reply> once = new HashMap<>();
    /** The API paths that came over plain HTTP. */
    public final Set<String> plainPaths = ConcurrentHashMap.newKeySet();

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static class Route {
        String method;
        Pattern path;
        int flags;
        Handler handler;
    }

    /** One request: its params (query and form body together), the session's user, an upload. */
    static class Req {
        String path, address, newSession;
        Matcher groups;
        Map<String, String> params = new LinkedHashMap<>();
        State.User user;
        byte[] file;

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        int i(String key) {
            try {
                return Integer.parseInt(p(key).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        int pathInt(int group) {
            try {
                return Integer.parseInt(groups.group(group));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    static class Reply {
        int status;
        String type, cookie;
        byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** @param signatureDigest what the integrity check must receive: the Base64 SHA-1 of the app's signing certificate */
    public LendingServer(String signatureDigest) {
        this.signatureDigest = signatureDigest.trim();
        state.seed();
        UserHandlers user = new UserHandlers(this);
        AccountHandlers account = new AccountHandlers(this);
        InvestHandlers invest = new InvestHandlers(this);
        BorrowHandlers borrow = new BorrowHandlers(this);
        route("GET", "/SemiIndex", 0, borrow::home);
        route("GET", "/banners", 0, borrow::banners);
        route("POST", "/app/semi-check-client/Android", 0, borrow::checkClient);
        route("GET", "/service/semi-app/Android", 0, borrow::appInfo);
        route("POST", "/service/semi-app-exception/Android", 0, borrow::crashReport);
        route("POST", "/user/SemiLogin", 0, user::login);
        route("POST", "/user/semi-token-login", 0, user::tokenLogin);
        route("POST", "/user/semi-register-device", 0, user::registerDevice);
        route("POST", "/user/check-mobile", 0, user::checkMobile);
        route("POST", "/user/sendMobileCheck", 0, user::sendMobileCheck);
        route("POST", "/user/semi-register", 0, user::register);
        route("POST", "/user/sendPwdResetCheck", 0, user::sendResetCheck);
        route("POST", "/user/resetPassword", 0, user::resetPassword);
        route("GET", "/user/activate-email/(\\w+)", UNSIGNED, account::activateEmail);
        route("GET", "/account/semi-info/", AUTH, account::info);
        route("POST", "/account/upload/([12])", AUTH | UNSIGNED, account::upload);
        route("POST", "/account/identify", AUTH, account::identify);
        route("POST", "/account/identifyrealname", AUTH, account::identifyManually);
        route("POST", "/account/sendmobilecheck", AUTH, account::sendCode);
        route("POST", "/account/secure", AUTH, account::secure);
        route("POST", "/account/messages", AUTH, account::messages);
        route("GET", "/account/semi-reward-link", AUTH, account::rewardLink);
        route("GET", "/invest/semi-index", AUTH, invest::summary);
        route("GET", "/invest/semi-stat", AUTH, invest::stat);
        route("GET", "/invest/semi-cash", AUTH, invest::cards);
        route("POST", "/invest/semi-recharge-link", AUTH, invest::rechargeLink);
        route("POST", "/invest/recharge-notify", UNSIGNED, invest::rechargeNotify);
        route("DELETE", "/invest/accountcash/(\\d+)", AUTH, invest::cancelCashout);
        route("POST", "/invest/semi-bank-card-info/(\\d+)", AUTH, invest::cardInfo);
        route("GET", "/invest/semi-cashout/(\\d+)", AUTH, invest::cashoutInfo);
        route("POST", "/invest/cashout/", AUTH, invest::cashout);
        route("POST", "/invest/trades", AUTH, invest::trades);
        route("POST", "/invest/borrow", AUTH, invest::tenders);
        route("POST", "/invest/trans", AUTH, invest::transfers);
        route("POST", "/invest/pausetrans/(\\d+)", AUTH, invest::pauseTransfer);
        route("GET", "/invest/transnow/(\\d+)", AUTH, invest::transferInfo);
        route("POST", "/invest/transnow/(\\d+)", AUTH, invest::transfer);
        route("GET", "/invest/semi-autoinvest", AUTH, invest::autoInvest);
        route("POST", "/invest/autoinvest", AUTH, invest::saveAutoInvest);
        route("POST", "/borrow/semi-index", 0, borrow::list);
        route("GET", "/borrow/semi-detail/(\\w+)", 0, borrow::detail);
        route("POST", "/borrow/detail", AUTH, borrow::invest);
        route("POST", "/borrow/investrecord", 0, borrow::investRecords);
    }

    private void route(String method, String path, int flags, Handler handler) {
        Route r = new Route();
        r.method = method;
        r.path = Pattern.compile(path);
        r.flags = flags;
        r.handler = handler;
        routes.add(r);
    }

    /**
     * Serves HTTPS on httpsPort with the PKCS12 keystore (storepass changeit) and plain HTTP on
     * httpPort, at the address the hosts file maps the app's hosts to (null: the loopback address).
     * A server that an earlier copy of this class started in the same JVM (another class loader) is
     * stopped first.
     */
    public LendingServer start(String keystore, String address, int httpsPort, int httpPort) throws Exception {
        InetAddress bind = address == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(address);
        Object earlier = System.getProperties().get(RUNNING);
        if (earlier instanceof List) {
            for (Object s : (List<?>) earlier) {
                ((HttpServer) s).stop(0);
            }
        }
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // The first provider's TLS, as the app's connections use (Robolectric puts Conscrypt first).
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(bind, httpPort), 50);
        for (HttpServer s : Arrays.asList(https, http)) {
            s.createContext("/", this::serve);
            s.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread t = new Thread(task, "lending-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            servers.add(s);
        }
        System.getProperties().put(RUNNING, new ArrayList<>(servers));
        return this;
    }

    public void stop() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
        servers.clear();
    }

    // ---- what tests read and seed ----

    /** The last SMS code sent to a phone, or null. */
    public String lastSmsCode(String mobile) {
        synchronized (state) {
            String code = null;
            for (State.Code c : state.smsLog) {
                code = c.key.equals(mobile) ? c.code : code;
            }
            return code;
        }
    }

    /** The text of the captcha image served last. */
    public String lastCaptcha() {
        synchronized (state) {
            State.Code last = null;
            for (State.Code c : state.captchas.values()) {
                last = last == null || c.time >= last.time ? c : last;
            }
            return last == null ? null : last.code;
        }
    }

    /** A user by name, phone or email, or null. */
    public State.User user(String uid) {
        synchronized (state) {
            return state.find(uid);
        }
    }

    /** A new user with a verified phone and nothing else; set its public fields for more. */
    public State.User addUser(String username, String password, String phone) {
        synchronized (state) {
            return state.addUser(username, password, phone);
        }
    }

    /** Marks a pending recharge order paid, as the payment provider's notice does; false if it was not pending. */
    public boolean notifyRecharge(String orderNo) {
        synchronized (state) {
            for (State.Recharge r : state.recharges) {
                if (r.no.equals(orderNo) && r.pending) {
                    state.completeRecharge(r);
                    return true;
                }
            }
            return false;
        }
    }

    /** Makes a newer app version the one the update check offers. */
    public void publishVersion(int code, String name, String highlight) {
        synchronized (state) {
            state.versionCode = code;
            state.versionName = name;
            state.versionHighlight = highlight;
            state.versionTime = State.day(System.currentTimeMillis());
        }
    }

    /**
     * The next request to the API path gets this answer instead of its own, as a service behind a
     * proxy may give: a null type sends no Content-Type.
     */
    public void answerOnce(String path, int status, String type, String body) {
        synchronized (state) {
            once.put(path, new Reply(status, type, body.getBytes(StandardCharsets.UTF_8)));
        }
    }

    // ---- the HTTP layer ----

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (Exception | Error e) {
            // Not thrown on: the app's crash handler takes every thread's uncaught exception.
            e.printStackTrace();
            reply = json(500, obj("success", false, "msg", "服务器错误"));
        }
        if (reply.type != null) {
            ex.getResponseHeaders().set("Content-Type", reply.type);
        }
        if (reply.cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
        }
        ex.sendResponseHeaders(reply.status, reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Reply dispatch(HttpExchange ex) throws Exception {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!host.equals(API_HOST)) {
            synchronized (state) {
                return Images.serve(state, host, ex.getRequestURI().getPath(), address);
            }
        }
        if (!(ex instanceof HttpsExchange)) {
            plainPaths.add(ex.getRequestURI().getPath());
        }
        synchronized (state) {
            Reply given = once.remove(ex.getRequestURI().getPath());
            if (given != null) {
                return given;
            }
        }
        List<String[]> pairs = parse(ex.getRequestURI().getRawQuery());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] file = null;
        if (type.startsWith("multipart/form-data")) {
            file = multipartFile(body, type);
        } else if (!ex.getRequestMethod().equals("GET")) {
            pairs.addAll(parse(new String(body, StandardCharsets.UTF_8)));
        }
        for (Route route : routes) {
            Matcher m = route.path.matcher(ex.getRequestURI().getPath());
            if (!route.method.equals(ex.getRequestMethod()) || !m.matches()) {
                continue;
            }
            Req r = new Req();
            r.path = ex.getRequestURI().getPath();
            r.address = address;
            r.groups = m;
            r.file = file;
            for (String[] kv : pairs) {
                r.params.put(kv[0], kv[1]);
            }
            synchronized (state) {
                state.repayDue();
                if ((route.flags & UNSIGNED) == 0 && !signed(pairs)) {
                    System.out.println("[lending server] refused, secret mismatch: " + r.path);
                    Map<String, Object> refused = obj("success", false, "msg", "签名错误", "message", "签名错误");
                    // That screen crashes on an errors object without a phone entry.
                    if (!r.path.equals("/user/sendMobileCheck")) {
                        refused.put("errors", obj("secret", arr("mismatch")));
                    }
                    return json(200, refused);
                }
                r.user = state.sessionUser(cookie(ex, "SID"));
                if ((route.flags & AUTH) != 0 && r.user == null) {
                    return json(401, obj("success", false, "msg", "请先登录"));
                }
                Object out = route.handler.handle(r);
                Reply reply = out instanceof Reply ? (Reply) out : json(200, out);
                if (r.newSession != null) {
                    reply.cookie = "SID=" + r.newSession + "; Path=/; HttpOnly";
                }
                return reply;
            }
        }
        return json(404, obj("success", false, "msg", "not found"));
    }

    /**
     * The rule of the app's libHaoCrypto: secret = lowercase hex MD5 of the UTF-8 sign string, the
     * sign string being every other param, keys sorted ignoring case, each key followed by its value,
     * then trimmed. The app signs a null value as "null" but sends it as "", so each empty value may
     * stand for either.
     */
    static boolean signed(List<String[]> pairs) {
        String secret = null;
        List<String[]> rest = new ArrayList<>();
        List<Integer> empty = new ArrayList<>();
        for (String[] kv : pairs) {
            if (kv[0].equals("secret")) {
                secret = kv[1];
            } else {
                if (kv[1].isEmpty()) {
                    empty.add(rest.size());
                }
                rest.add(kv);
            }
        }
        int choices = Math.min(empty.size(), 10);
        for (int mask = 0; secret != null && mask < 1 << choices; mask++) {
            TreeMap<String, String> sorted = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < rest.size(); i++) {
                int e = empty.indexOf(i);
                boolean asNull = e >= 0 && e < choices && (mask >> e & 1) == 1;
                sorted.put(rest.get(i)[0], asNull ? "null" : rest.get(i)[1]);
            }
            StringBuilder sign = new StringBuilder();
            for (Map.Entry<String, String> entry : sorted.entrySet()) {
                sign.append(entry.getKey()).append(entry.getValue());
            }
            if (State.md5(sign.toString().trim()).equals(secret)) {
                return true;
            }
        }
        return false;
    }

    static List<String[]> parse(String query) {
        List<String[]> pairs = new ArrayList<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
                pairs.add(new String[]{URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8)});
            }
        }
        return pairs;
    }

    /** The bytes of the first part: after its blank line, up to the closing boundary. */
    static byte[] multipartFile(byte[] body, String type) {
        String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n"), end = text.lastIndexOf("\r\n--" + boundary);
        return start < 0 || end < start + 4 ? null : Arrays.copyOfRange(body, start + 4, end);
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String c : header.split("[;,]")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    // ---- JSON ----

    static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=UTF-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    static List<Object> arr(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> m = obj("success", true);
        m.putAll(obj(keysAndValues));
        return m;
    }

    /** A business error: HTTP 200, success false and the errors object the screen reads. */
    static Map<String, Object> fail(Map<String, Object> errors, Object... extra) {
        Map<String, Object> m = obj("success", false, "errors", errors);
        m.putAll(obj(extra));
        return m;
    }

    /** A business error without an errors object, for the screens that show a message instead. */
    static Map<String, Object> failMsg(String msg) {
        return obj("success", false, "msg", msg, "message", msg);
    }

    /** Whether a day (yyyy-MM-dd) lies in the request's date1..date2 window; an empty bound is open. */
    static boolean within(Req r, String day) {
        return day.compareTo(r.p("date1")) >= 0 && (r.p("date2").isEmpty() || day.compareTo(r.p("date2")) <= 0);
    }

    /** One page (of ten) of a list, the shape every list screen reads. */
    static Map<String, Object> page(List<?> rows, Req r) {
        int size = 10, last = Math.max(1, (rows.size() + size - 1) / size);
        int page = Math.max(1, r.i("page"));
        List<?> data = rows.subList(Math.min(rows.size(), (page - 1) * size), Math.min(rows.size(), page * size));
        return ok("data", data, "current_page", page, "last_page", last, "total", rows.size());
    }
}
