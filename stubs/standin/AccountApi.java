// Stand-in for the dating service's server: accounts and sessions, registration, the password
// reminder, social sign-in, the own profile and its blocks, the profile schema, the constant
// dictionary, locations, and the payment requests (which never end paid).
package standin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import standin.StandInServer.Req;
import standin.Store.Account;
import standin.Store.Place;
import standin.Store.Session;

final class AccountApi {

    private static final Pattern MAIL = Pattern.compile(
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*[a-zA-Z])(?=\\S+$).{8,}$");
    private static final String CLEAR_SESSION = "ext_session=; Path=/; Max-Age=0";

    private AccountApi() {
    }

    static Map<String, Object> handle(Store s, Req r) {
        switch (r.path) {
            case "a-token": {
                String token = s.hex32();
                s.tokens.add(token);
                r.setCookies.add("api_token=" + token + "; Path=/; Max-Age=31536000");
                return Json.ok("token", token);
            }
            case "a-login":
                return login(s, r);
            case "a-logout":
                if (r.session != null) {
                    s.sessions.remove(r.session.id);
                }
                r.setCookies.add(CLEAR_SESSION);
                return Json.ok();
            case "a-register":
                return register(s, r);
            case "a-regcheck":
                return regcheck(s, r);
            case "a-remind":
                return remind(s, r);
            case "a-newpass": {
                String pass = r.get("pass", "");
                if (!pass.equals(r.get("pass2", ""))) {
                    return Json.err(3, "Passwords do not match");
                }
                if (!PASSWORD.matcher(pass).matches()) {
                    return Json.err(3, "Password is too weak");
                }
                r.me.pass = pass;
                return Json.ok();
            }
            case "a-delete_account":
                r.me.deleted = true;
                s.endSessions(r.me);
                r.setCookies.add(CLEAR_SESSION);
                return Json.ok();
            case "a-oauth_token":
                return oauth(s, r);
            case "a-social_info":
                if (r.session == null || r.session.social == null) {
                    return Json.err(1, "Authorisation required");
                }
                return Json.ok("detail", Json.obj("login", r.session.socialLogin, "name", "Demo", "pol", "2",
                        "looksex", "2", "bday", "1", "bmonth", "1", "byear", "1995", "foto", ""));
            case "a-myprofile":
                return s.ownProfile(r.me);
            case "a-schema":
                return Json.ok("blocks", List.of(schemaBlock("me", "About me", Store.SCHEMA_ME),
                        schemaBlock("meet", "Looking for", Store.SCHEMA_MEET)));
            case "a-editblock":
                return editBlock(s, r);
            case "a-const":
                return constants(s);
            case "a-locations":
                return locations(s, r);
            case "a-location": {
                long x = r.getLong("x", -1);
                long y = r.getLong("y", -1);
                if (x < 0 || y < 0) {
                    return Json.err(3, "Bad position");
                }
                r.me.mapX = x;
                r.me.mapY = y;
                return Json.ok();
            }
            case "a-service":
                return service(s, r);
            case "a-payconfirm":
                return Json.err(14, "Purchase could not be verified");
            case "a-pay_phone":
                return Json.err(14, "Mobile payments are not available");
            case "a-pay_card":
                return Json.err(14, "Card payments are not available");
            case "a-unsubscribe":
                return Json.err(3, "No active subscription");
            case "a-paystat":
                s.payStats.add(record(r));
                return Json.ok();
            case "a-notify":
                s.notifies.add(record(r));
                return Json.ok();
            default:
                return null;
        }
    }

    private static Map<String, Object> record(Req r) {
        Map<String, Object> m = Json.obj("user", r.me.login, "time", Store.now() / 1000);
        for (String[] p : r.params) {
            m.put(p[0], p[1]);
        }
        return m;
    }

    private static Map<String, Object> login(Store s, Req r) {
        String login = r.get("login", "").trim().toLowerCase();
        String pass = r.get("pass", "");
        if (login.isEmpty() || pass.isEmpty()) {
            return Json.err(3, "Enter login and password");
        }
        Account a = s.account(login);
        if (a == null || a.deleted || !a.pass.equals(pass)) {
            return Json.err(2, "Wrong login or password");
        }
        r.setSession(s.newSession(a, null));
        a.lastRequest = Store.now();
        return s.ownProfile(a);
    }

    private static Map<String, Object> fieldError(String text, String field) {
        Map<String, Object> e = Json.err(3, text);
        e.put("detail", Json.obj("field", field));
        return e;
    }

    /**
     * "d/m/yyyy" or "d.m.yyyy"; null when it is no date.
     */
    private static LocalDate date(String text, String separator) {
        try {
            String[] f = text.trim().split(Pattern.quote(separator));
            return LocalDate.of(Integer.parseInt(f[2]), Integer.parseInt(f[1]), Integer.parseInt(f[0]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, Object> register(Store s, Req r) {
        if (s.registrationCaptcha && !s.checkCaptcha(r.get("capserv"), r.get("capcode"))) {
            return s.captchaError();
        }
        String login = r.get("login", "").trim().toLowerCase();
        if (!MAIL.matcher(login).matches()) {
            return fieldError("Invalid e-mail", "login");
        }
        if (s.account(login) != null) {
            return Json.err(4, "User already exists");
        }
        String pass = r.get("pass", "");
        if (!PASSWORD.matcher(pass).matches()) {
            return fieldError("Password is too weak", "password");
        }
        String name = r.get("name", "").trim();
        if (name.isEmpty() || name.length() > 40) {
            return fieldError("Enter a name", "name");
        }
        LocalDate birth = date(r.get("birthday", ""), "/");
        if (birth == null || birth.plusYears(18).isAfter(LocalDate.now()) || !birth.plusYears(101).isAfter(LocalDate.now())) {
            return fieldError("Check the age", "byear");
        }
        int country = r.getInt("country", 0);
        int region = r.getInt("region", 0);
        int city = r.getInt("city", 0);
        double lon = number(r.get("lon"));
        double lat = number(r.get("lat"));
        int[] loc = null;
        if (country != 0 || region != 0 || city != 0) {
            loc = s.checkLocation(country, region, city);
        } else if (lon != 0 || lat != 0) {
            Place near = s.nearestCity(lat, lon, 200_000);
            loc = near == null ? null : s.checkLocation(0, 0, near.id);
        }
        if (loc == null) {
            return fieldError("Choose a city", "city");
        }

        Account a = s.newAccount(login, pass, name, birth, 2);
        a.country = loc[0];
        a.region = loc[1];
        a.city = loc[2];
        if (lon != 0 || lat != 0) {
            Store.setPosition(a, lat, lon);
        }
        int orient = r.getInt("orient", 0);
        a.me.put("orient", orient >= 2 && orient <= 5 ? String.valueOf(orient) : "0");
        int purpose = r.getInt("m_purp", 0);
        a.meet.put("m_purp_new", purpose == 1 || purpose == 2 ? String.valueOf(purpose) : "0");
        String social = r.session != null ? r.session.social : null;
        if (social != null) {
            s.socialLinks.put(social, a);
        }
        r.setSession(s.newSession(a, social));
        if (!s.firstRegistered) {
            s.firstRegistered = true;
            s.welcome(a);
        }
        return Json.ok("login", a.login);
    }

    private static Map<String, Object> regcheck(Store s, Req r) {
        String value = r.get("value", "").trim();
        switch (r.get("type", "")) {
            case "mail":
                if (!MAIL.matcher(value).matches()) {
                    return Json.err(3, "Invalid e-mail");
                }
                if (s.account(value) != null) {
                    return Json.err(4, "This e-mail is already registered");
                }
                return Json.ok();
            case "pass":
                return PASSWORD.matcher(value).matches() ? Json.ok() : Json.err(3, "Password is too weak");
            default:
                return Json.err(3, "Unknown check");
        }
    }

    /**
     * Without "code": makes a new code ("sent by e-mail": printed). With it: checks the code and
     * opens a session, so that a new password can be set.
     */
    private static Map<String, Object> remind(Store s, Req r) {
        String login = r.get("login", "").trim().toLowerCase();
        if (login.isEmpty()) {
            return Json.err(3, "Enter your e-mail");
        }
        Account a = s.account(login);
        if (a == null || a.deleted) {
            return Json.err(2, "No user with this login");
        }
        String code = r.get("code");
        if (code == null) {
            String fresh = s.code4();
            s.reminders.put(a.login, new String[]{fresh, String.valueOf(Store.now() + 30 * Store.MIN)});
            System.out.println("[stand-in server] password reminder code for " + a.login + ": " + fresh);
            return Json.ok("login", a.login);
        }
        String[] stored = s.reminders.get(a.login);
        if (stored == null || Long.parseLong(stored[1]) < Store.now() || !stored[0].equals(code.trim())) {
            return Json.err(1, "The code is wrong or has expired");
        }
        s.reminders.remove(a.login);
        r.setSession(s.newSession(a, null));
        return Json.ok("login", a.login);
    }

    private static Map<String, Object> oauth(Store s, Req r) {
        String token = r.get("access_token", "");
        if (token.isEmpty()) {
            Session empty = s.newSession(null, null);
            r.setSession(empty);
            Map<String, Object> e = Json.err(12, "Token refused");
            e.put("detail", Json.obj("sess", empty.id));
            return e;
        }
        String osys = r.get("osys", "");
        String userId = r.get("user_id", "");
        String id = userId.isEmpty() ? token : userId;
        String identity = osys + ":" + id;
        String email = r.get("email", "").trim().toLowerCase();
        Session sess = s.socialSession(identity, email.isEmpty() ? osys + "." + id + "@social.example" : email);
        r.setSession(sess);
        return Json.ok("detail", Json.obj("sess", sess.id));
    }

    // ---- schema and blocks ----

    /**
     * The options of a schema attribute as {value, text}.
     */
    static List<String[]> options(String spec) {
        List<String[]> list = new ArrayList<>();
        String[] items = spec.split("\\|");
        for (int i = 0; i < items.length; i++) {
            int eq = items[i].indexOf('=');
            list.add(eq > 0 ? new String[]{items[i].substring(0, eq), items[i].substring(eq + 1)}
                    : new String[]{String.valueOf(i), items[i]});
        }
        return list;
    }

    private static Map<String, Object> schemaBlock(String name, String desc, String[][] attrs) {
        List<Object> entities = Json.arr();
        for (String[] a : attrs) {
            Map<String, Object> e = Json.obj("key", a[0], "type", a[1], "desc", a[2]);
            if (a[1].equals("option_single")) {
                List<Object> fields = Json.arr();
                for (String[] o : options(a[3])) {
                    fields.add(Json.obj("value", o[0], "text", o[1]));
                }
                e.put("fields", fields);
            } else if (a[1].equals("int")) {
                String[] range = a[3].split("-");
                e.put("min", Integer.parseInt(range[0]));
                e.put("max", Integer.parseInt(range[1]));
            } else {
                e.put("max", Integer.parseInt(a[3]));
            }
            entities.add(e);
        }
        return Json.obj("name", name, "desc", desc, "icon", name, "chapter", desc, "entities", entities);
    }

    /**
     * The value to store for a block attribute, null when it is not allowed. An empty value
     * unsets an option or a text.
     */
    private static String check(String[][] attrs, String key, String value) {
        for (String[] a : attrs) {
            if (!a[0].equals(key)) {
                continue;
            }
            if (a[1].equals("option_single")) {
                if (value.isEmpty()) {
                    return "0";
                }
                for (String[] o : options(a[3])) {
                    if (o[0].equals(value)) {
                        return value;
                    }
                }
                return null;
            }
            if (a[1].equals("int")) {
                String[] range = a[3].split("-");
                try {
                    int v = Integer.parseInt(value.trim());
                    return v >= Integer.parseInt(range[0]) && v <= Integer.parseInt(range[1]) ? String.valueOf(v) : null;
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return value.length() <= Integer.parseInt(a[3]) ? value : null;
        }
        return null;
    }

    private static Map<String, Object> editBlock(Store s, Req r) {
        Account me = r.me;
        String block = r.get("block", "");
        switch (block) {
            case "me":
            case "meet": {
                String[][] attrs = block.equals("me") ? Store.SCHEMA_ME : Store.SCHEMA_MEET;
                Map<String, String> values = new LinkedHashMap<>();
                for (String[] p : r.params) {
                    if (p[0].equals("block")) {
                        continue;
                    }
                    String v = check(attrs, p[0], p[1]);
                    if (v == null) {
                        return Json.err(3, "Bad value: " + p[0]);
                    }
                    values.put(p[0], v);
                }
                boolean status = values.containsKey("selfwr") && !values.get("selfwr").equals(me.meet.get("selfwr"));
                (block.equals("me") ? me.me : me.meet).putAll(values);
                if (!values.isEmpty()) {
                    s.addFanFeed(me, status ? 1 : 12, Store.now());
                }
                return Json.ok();
            }
            case "main": {
                String name = r.get("name");
                if (name != null && (name.trim().isEmpty() || name.trim().length() > 40)) {
                    return Json.err(3, "Enter a name");
                }
                LocalDate birth = null;
                if (r.get("birth") != null) {
                    birth = date(r.get("birth"), ".");
                    if (birth == null || birth.plusYears(18).isAfter(LocalDate.now())) {
                        return Json.err(3, "byear");
                    }
                }
                int[] loc = null;
                if (r.get("country") != null || r.get("region") != null || r.get("city") != null) {
                    loc = s.checkLocation(r.getInt("country", 0), r.getInt("region", 0), r.getInt("city", 0));
                    if (loc == null) {
                        return Json.err(3, "Unknown city");
                    }
                }
                if (name != null) {
                    me.name = name.trim();
                }
                if (birth != null) {
                    me.birth = birth;
                }
                if (loc != null) {
                    me.country = loc[0];
                    me.region = loc[1];
                    me.city = loc[2];
                }
                s.addFanFeed(me, 12, Store.now());
                return Json.ok();
            }
            case "settings": {
                Map<String, Integer> values = new LinkedHashMap<>();
                for (String[] p : r.params) {
                    if (p[0].equals("block")) {
                        continue;
                    }
                    try {
                        if (!me.settings.containsKey(p[0])) {
                            throw new NumberFormatException();
                        }
                        values.put(p[0], Integer.parseInt(p[1].trim()));
                    } catch (NumberFormatException e) {
                        return Json.err(3, "Bad value: " + p[0]);
                    }
                }
                me.settings.putAll(values);
                return Json.ok();
            }
            default:
                return Json.err(3, "Unknown block");
        }
    }

    // ---- dictionaries ----

    private static Map<String, Object> constants(Store s) {
        String img = s.base + "/img/";
        String[] names = {"Hearts", "Cats", "Flowers"};
        List<Object> sets = Json.arr();
        for (int i = 0; i < Store.STICKER_SETS.length; i++) {
            int id = Store.STICKER_SETS[i][0];
            List<Object> stickers = Json.arr();
            for (int k = 1; k <= 4; k++) {
                stickers.add(Json.obj("id", id * 100 + k, "x", 128, "y", 128));
            }
            sets.add(Json.obj("id", id, "name", names[i], "new", id == 2 ? 1 : 0, "cost", Store.STICKER_SETS[i][1],
                    "set", stickers));
        }
        List<Object> backgrounds = Json.arr();
        for (int k = 1; k <= 3; k++) {
            backgrounds.add(Json.obj("id", k));
        }
        List<Object> mcp = Json.arr();
        List<Object> card = Json.arr();
        String[][] prices = {{"1 week", "99"}, {"1 month", "299"}};
        for (String[] p : prices) {
            mcp.add(Json.obj("label", p[0], "amount", p[1], "notify", "Charged to your phone balance", "service", "elite_mcp"));
            card.add(Json.obj("label", p[0], "amount", p[1], "notify", "Charged to your card", "service", "elite_card",
                    "currency", "RUB"));
        }
        return Json.ok(
                "sticks", Json.obj("img_stick", img + "stick/", "img_set", img + "set/", "img_setico", img + "setico/",
                        "sets", sets),
                "covers", Json.obj("img", img + "cover/", "sets", List.of(Json.obj("id", 1, "background", backgrounds))),
                "service", Json.obj("elite_mcp", mcp, "elite_card", card),
                "rulezconst", Json.obj("start", "0", "plus", "1", "minus", "5", "create_chat", "0"));
    }

    private static Map<String, Object> locations(Store s, Req r) {
        String q = r.get("q", "").trim().toLowerCase();
        int[] levels = r.getInt("type", 9) == 5 ? new int[]{2} : new int[]{0, 1, 2};
        List<Object> list = Json.arr();
        for (int level : levels) {
            List<Place> found = new ArrayList<>();
            for (Place p : s.places) {
                if (p.level == level && p.name.toLowerCase().startsWith(q)) {
                    found.add(p);
                }
            }
            found.sort(Comparator.comparing(p -> p.name));
            for (Place p : found) {
                if (list.size() == 20) {
                    break;
                }
                Map<String, Object> e = Json.obj("code", p.id, "name", p.name);
                Place region = level == 2 ? s.place(1, p.parent) : level == 1 ? p : null;
                if (region != null) {
                    e.put("code_country", region.parent);
                    e.put("name_country", s.placeName(0, region.parent));
                }
                if (level == 2) {
                    e.put("code_region", region.id);
                    e.put("name_region", region.name);
                }
                list.add(e);
            }
        }
        return Json.ok("", list);
    }

    // ---- payments: nothing becomes paid except free sticker sets ----

    private static Map<String, Object> service(Store s, Req r) {
        switch (r.get("service", "")) {
            case "sticks": {
                int id = r.getInt("id", -1);
                for (int[] set : Store.STICKER_SETS) {
                    if (set[0] == id) {
                        if (set[1] == 0) {
                            r.me.sticks.add(id);
                            return Json.ok("paid", 1);
                        }
                        return Json.ok("paid", 0);
                    }
                }
                return Json.err(14, "Product not available");
            }
            case "elite":
            case "elite_trial":
            case "meeting_up":
                return Json.ok("paid", 0);
            default:
                return Json.err(14, "Product not available");
        }
    }
}
