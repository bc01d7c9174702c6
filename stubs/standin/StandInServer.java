// Stand-in for the dating service's server: the HTTP side (the /api/ requests, photos, images,
// captchas and the social sign-in pages), started alone by main or in-process by tests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    public static final int DEFAULT_PORT = 18765;

    /** requests answered without a session */
    private static final Set<String> NO_AUTH = Set.of("a-token", "a-login", "a-logout", "a-register", "a-regcheck",
            "a-remind", "a-schema", "a-const", "a-locations", "a-oauth_token", "a-social_info");

    /**
     * One request: its parameters in order (query string and body), uploaded files, cookies, the
     * session it carries and the cookies the answer sets.
     */
    static final class Req {
        final String path;
        final List<String[]> params = new ArrayList<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        final List<String> setCookies = new ArrayList<>();
        Store.Session session;
        Store.Account me;

        Req(String path) {
            this.path = path;
        }

        String get(String name) {
            for (String[] p : params) {
                if (p[0].equals(name)) {
                    return p[1];
                }
            }
            return null;
        }

        String get(String name, String def) {
            String v = get(name);
            return v == null ? def : v;
        }

        int getInt(String name, int def) {
            try {
                return Integer.parseInt(get(name, "").trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        long getLong(String name, long def) {
            try {
                return Long.parseLong(get(name, "").trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        List<String> all(String name) {
            List<String> values = new ArrayList<>();
            for (String[] p : params) {
                if (p[0].equals(name)) {
                    values.add(p[1]);
                }
            }
            return values;
        }

        void setSession(Store.Session s) {
            session = s;
            me = s.account;
            setCookies.add("ext_session=" + s.id + "; Path=/; Max-Age=31536000");
        }
    }

    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private Store store;

    public StandInServer(int port) {
        this.port = port;
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port);
        s.start();
        return s;
    }

    public void start() throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        store = new Store("http://127.0.0.1:" + server.getAddress().getPort());
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Stand-in server listening on http://127.0.0.1:" + port + "/api/");
    }

    // ---- test hooks ----

    public void setMaintenance(boolean on) {
        synchronized (store) {
            store.maintenance = on;
        }
    }

    public void setWarning(String text) {
        synchronized (store) {
            store.warning = text;
        }
    }

    public void setRegistrationCaptcha(boolean on) {
        synchronized (store) {
            store.registrationCaptcha = on;
        }
    }

    public String getReminderCode(String login) {
        synchronized (store) {
            String[] code = store.reminders.get(login.trim().toLowerCase());
            return code == null ? null : code[0];
        }
    }

    public String getCaptchaCode(String token) {
        synchronized (store) {
            return store.captchas.get(token);
        }
    }

    /** The code of the captcha handed out last. */
    public String getLastCaptchaCode() {
        synchronized (store) {
            return store.captchas.get(store.lastCaptcha);
        }
    }

    /** Whether the account takes messages from premium members only. */
    public void setRestricted(String login, boolean on) {
        synchronized (store) {
            store.account(login).restricted = on;
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                handleApi(ex, path.substring(5));
            } else if (path.startsWith("/photos/")) {
                String[] parts = path.split("/");
                byte[] png = null;
                synchronized (store) {
                    try {
                        Store.Photo p = store.photos.get(Integer.parseInt(parts[2]));
                        png = p == null ? null : p.png;
                    } catch (NumberFormatException e) {
                        // no such photo
                    }
                }
                send(ex, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png, null);
            } else if (path.startsWith("/img/")) {
                byte[] png;
                synchronized (store) {
                    png = store.images.computeIfAbsent(path, Images::forText);
                }
                send(ex, 200, "image/png", png, null);
            } else if (path.startsWith("/captcha/")) {
                String code;
                synchronized (store) {
                    code = store.captchas.get(path.substring(9).replace(".png", ""));
                }
                send(ex, code == null ? 404 : 200, "image/png", code == null ? new byte[0] : Images.captcha(code), null);
            } else if (path.startsWith("/social/")) {
                handleSocial(ex, path.substring(8));
            } else {
                send(ex, 404, "text/plain", new byte[0], null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8",
                    Json.write(Json.obj("errno", 10, "error", "Server error")).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            ex.close();
        }
    }

    private void handleApi(HttpExchange ex, String name) throws IOException {
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        Req r = new Req(name);
        parseQuery(ex.getRequestURI().getRawQuery(), r);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) {
                parseMultipart(body, m.group(1), r);
            }
        } else if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.UTF_8), r);
        }
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            // also the RFC 2965 form java.net.CookieManager writes: $Version="1", name="value";$Path="/"
            for (String c : header.split("[;,]")) {
                int eq = c.indexOf('=');
                String n = eq > 0 ? c.substring(0, eq).trim() : "";
                if (!n.isEmpty() && !n.startsWith("$")) {
                    r.cookies.put(n, c.substring(eq + 1).trim().replaceAll("^\"(.*)\"$", "$1"));
                }
            }
        }
        Map<String, Object> answer;
        synchronized (store) {
            answer = answer(r);
            if (store.warning != null) {
                answer.put("warn", store.warning);
            }
        }
        send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8), r.setCookies);
    }

    private Map<String, Object> answer(Req r) {
        Store s = store;
        if (s.maintenance) {
            return Json.err(1000, "Service is under maintenance");
        }
        if (!r.path.equals("a-token") && !r.path.equals("a-addfoto") && !s.tokens.contains(r.cookies.get("api_token"))) {
            return Json.err(24, "Token required");
        }
        Store.Session session = s.sessions.get(r.cookies.get("ext_session"));
        if (session != null) {
            r.session = session;
            r.me = session.account;
        }
        if (r.me != null) {
            r.me.lastRequest = Store.now();
        } else if (!NO_AUTH.contains(r.path)) {
            Map<String, Object> e = Json.err(1, "Authorisation required");
            if (r.path.equals("a-myprofile")) {
                e.put("detail", Json.obj("mr", s.base + "/social/mr", "vk", s.base + "/social/vk", "od", s.base + "/social/od"));
            }
            return e;
        }
        Map<String, Object> a = AccountApi.handle(s, r);
        if (a == null) {
            a = PeopleApi.handle(s, r);
        }
        if (a == null) {
            a = ChatApi.handle(s, r);
        }
        return a != null ? a : Json.err(10, "Unknown request");
    }

    /**
     * The stand-in pages of the social networks' sign-in (mr, vk, od).
     */
    private void handleSocial(HttpExchange ex, String rest) throws IOException {
        String[] parts = rest.split("/");
        String net = parts[0];
        String html;
        if (net.equals("back")) {
            html = "<p>Signed in</p>";
        } else if (parts.length > 1 && parts[1].equals("done")) {
            String sess;
            synchronized (store) {
                sess = store.socialSession(net + ":demo", net + ".demo@social.example").id;
            }
            ex.getResponseHeaders().add("Location", store.base + "/social/back#errno=0&sess=" + sess);
            send(ex, 302, "text/html", new byte[0], null);
            return;
        } else if (parts.length > 1 && parts[1].equals("cancel")) {
            html = "<p>Sign-in cancelled</p>";
        } else {
            html = "<p>Sign in with " + net + "</p><p><a href=\"/social/" + net + "/done\">Continue as Demo</a></p>"
                    + "<p><a href=\"/social/" + net + "/cancel?error=user_denied\">Cancel</a></p>";
        }
        send(ex, 200, "text/html; charset=utf-8",
                ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, List<String> cookies) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (cookies != null) {
            for (String c : cookies) {
                ex.getResponseHeaders().add("Set-Cookie", c);
            }
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void parseQuery(String query, Req r) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String n = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            r.params.add(new String[]{URLDecoder.decode(n, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8)});
        }
    }

    /**
     * Text parts become parameters, parts with a file name become files.
     */
    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile("[; ]name=\"([^\"]*)\"");
        Pattern filePattern = Pattern.compile("filename=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int hdr = indexOf(body, headerEnd, start);
            if (hdr >= 0 && hdr + 4 <= next - 2) {
                String headers = new String(body, start, hdr - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, hdr + 4, next - 2);
                Matcher n = namePattern.matcher(headers);
                String name = n.find() ? n.group(1) : "";
                if (filePattern.matcher(headers).find()) {
                    r.files.put(name, content);
                } else {
                    r.params.add(new String[]{name, new String(content, StandardCharsets.UTF_8)});
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
