// Stand-in for the dating service's server: its state in memory, the seed data and the JSON of
// profiles, photos and messages.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;

/**
 * Every request runs while holding this object's monitor; the long poll waits on it.
 */
final class Store {

    static final long MIN = 60_000L;
    static final long HOUR = 60 * MIN;
    static final long DAY = 24 * HOUR;
    /**
     * Map positions are Mercator pixels at the zoom of the app's LPGeoPoint.
     */
    static final double ZOOM = 22;
    static final int MAIN_ALBUM_LIMIT = 20;

    static final class Account {
        int id;
        String login;
        String pass;
        String name;
        LocalDate birth;
        int country;
        int region;
        int city;
        long mapX;
        long mapY;
        final Map<String, String> me = new LinkedHashMap<>();
        final Map<String, String> meet = new LinkedHashMap<>();
        final Map<String, Integer> settings = new LinkedHashMap<>();
        final List<Photo> photos = new ArrayList<>();
        int avaIdx;
        final List<Album> albums = new ArrayList<>();
        final List<Integer> tags = new ArrayList<>();
        final Set<Integer> sticks = new TreeSet<>();
        boolean premium;
        long eliteT;
        boolean restricted;
        int client;
        long lastRequest;
        boolean deleted;
        /** viewers since the last look of the "who viewed me" list */
        final Set<Integer> lookNew = new HashSet<>();
        int likeNew;
        int mutualNew;
        /** viewer id -> time of the last view feed entry they caused */
        final Map<Integer, Long> viewFeed = new HashMap<>();
        final List<Long> likeTimes = new ArrayList<>();
        final List<Long> sendTimes = new ArrayList<>();
        final List<Feed> feed = new ArrayList<>();
    }

    static final class Photo {
        int id;
        Account owner;
        /** 0 main album, -1 chat photos, else the id of an album */
        int album;
        String name;
        byte[] png;
    }

    static final class Album {
        int id;
        String name;
        final List<Photo> photos = new ArrayList<>();
    }

    static final class Vote {
        int vote;
        long time;
    }

    static final class Msg {
        int id;
        Account from;
        Account to;
        long time;
        String text;
        String attach;
        boolean read;
    }

    static final class Meeting {
        int id;
        Account owner;
        int type;
        long created;
        /** respondent id -> 1 requested, 2 accepted, 3 declined */
        final Map<Integer, Integer> respondents = new LinkedHashMap<>();
    }

    static final class Feed {
        int id;
        int type;
        long time;
        Account user;
        int meetId;
        boolean owner;
        int character = -1;
    }

    static final class Event {
        int id;
        Account to;
        String type;
        Account other;
        Msg msg;
    }

    static final class Session {
        String id;
        Account account;
        /** the social identity ("net:id") the session was opened with, or null */
        String social;
        String socialLogin;
    }

    static final class GeoChat {
        int id;
        String title;
        Account owner;
        double lat;
        double lon;
        int color;
        int background;
        final List<Account> participants = new ArrayList<>();
        final List<GeoMsg> messages = new ArrayList<>();
    }

    static final class GeoMsg {
        int id;
        Account user;
        String text;
        long time;
    }

    static final class Place {
        int id;
        /** 0 country, 1 region, 2 city */
        int level;
        int parent;
        String name;
        double lat;
        double lon;
    }

    // ---- constant data ----

    /** key, type, description, then the options ("v=text" or, by position, "text") or the range */
    static final String[][] SCHEMA_ME = {
            {"orient", "option_single", "Orientation", "0=Not set|2=Bisexual|3=Lesbian|4=Curious|5=Pansexual"},
            {"sexrole", "option_single", "Role", "No answer|Femme|Butch|Androgynous|Other"},
            {"marr", "option_single", "Relationship", "0=Not set|1=In a relationship|3=Open relationship|5=Single"},
            {"appear", "option_single", "Appearance", "No answer|Feminine|Versatile|Tomboy|Butch|Androgynous"},
            {"colorscin", "option_single", "Skin colour", "No answer|Light|Medium|Olive|Brown|Dark"},
            {"identity", "option_single", "Gender identity", "No answer|Cis woman|Trans woman|Non-binary|Genderqueer"
                    + "|Genderfluid|Agender|Bigender|Demigirl|Two-spirit|Intersex|Questioning|Other"},
            {"sport", "option_single", "Sport", "No answer|Never|Sometimes|Regularly"},
            {"child", "option_single", "Children", "No answer|No children|Have children|Want children|Don't want children"}};
    static final String[][] SCHEMA_MEET = {
            {"m_purp_new", "option_single", "Purpose", "Not set|New friends|Relationship"},
            {"m_bage", "int", "Age from", "18-80"},
            {"m_tage", "int", "Age to", "18-80"},
            {"selfwr", "string", "Status", "200"}};

    static final String[] TAGS = {"Coffee", "Cinema", "Cooking", "Cycling", "Dancing", "Dogs", "Cats", "Hiking",
            "Music", "Painting", "Photography", "Reading", "Travel", "Yoga"};

    /** sticker set id -> cost (0 = free) */
    static final int[][] STICKER_SETS = {{1, 0}, {2, 0}, {3, 50}};

    private static final String[] PLACES = {
            "0|3159|0|Russia", "0|5681|0|USA", "0|616|0|United Kingdom",
            "1|4312|3159|Moscow", "2|4400|4312|Moscow|55.7558|37.6173",
            "1|4925|3159|Saint Petersburg", "2|4962|4925|Saint Petersburg|59.9311|30.3609",
            "1|5080|3159|Sverdlovsk Oblast", "2|5106|5080|Yekaterinburg|56.8389|60.6057",
            "1|4528|3159|Novosibirsk Oblast", "2|4549|4528|Novosibirsk|55.0084|82.9357",
            "1|3563|3159|Nizhny Novgorod Oblast", "2|3612|3563|Nizhny Novgorod|56.2965|43.9361",
            "1|5246|3159|Tatarstan", "2|5269|5246|Kazan|55.7963|49.1088",
            "1|4891|3159|Samara Oblast", "2|4917|4891|Samara|53.1959|50.1002",
            "1|5507|3159|Chelyabinsk Oblast", "2|5539|5507|Chelyabinsk|55.1644|61.4368",
            "1|4561|3159|Omsk Oblast", "2|4580|4561|Omsk|54.9885|73.3242",
            "1|4800|3159|Rostov Oblast", "2|4848|4800|Rostov-on-Don|47.2357|39.7015",
            "1|3296|3159|Bashkortostan", "2|3345|3296|Ufa|54.7388|55.9721",
            "1|4105|3159|Krasnoyarsk Krai", "2|4149|4105|Krasnoyarsk|56.0153|92.8932",
            "1|4689|3159|Perm Krai", "2|4720|4689|Perm|58.0105|56.2502",
            "1|3468|3159|Volgograd Oblast", "2|3472|3468|Volgograd|48.7080|44.5133",
            "1|3529|3159|Voronezh Oblast", "2|3538|3529|Voronezh|51.6720|39.1843",
            "1|5682|5681|New York", "2|5683|5682|New York|40.7128|-74.0060",
            "1|617|616|England", "2|618|617|London|51.5074|-0.1278"};

    // ---- state ----

    final String base;
    final long started = System.currentTimeMillis();
    final List<Place> places = new ArrayList<>();
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Set<String> tokens = new HashSet<>();
    final Map<Integer, Photo> photos = new HashMap<>();
    final Map<Long, Vote> votes = new HashMap<>();
    final Map<Long, Long> views = new HashMap<>();
    final Map<Long, Integer> folders = new HashMap<>();
    final List<Msg> messages = new ArrayList<>();
    final List<Meeting> meetings = new ArrayList<>();
    final Map<Integer, String> tags = new LinkedHashMap<>();
    final List<GeoChat> geoChats = new ArrayList<>();
    /** "chat:from:to" dating requests of geo chats */
    final Set<String> geoDating = new HashSet<>();
    /** "chat:viewer:author" authors whose geo chat messages the viewer complained about */
    final Set<String> geoBlamed = new HashSet<>();
    final List<Event> events = new ArrayList<>();
    final List<Map<String, Object>> complaints = new ArrayList<>();
    final List<Map<String, Object>> geoComplaints = new ArrayList<>();
    final List<Map<String, Object>> payStats = new ArrayList<>();
    final List<Map<String, Object>> notifies = new ArrayList<>();
    /** login -> {code, expiry time} */
    final Map<String, String[]> reminders = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    String lastCaptcha;
    /** social identity -> the account registered from it */
    final Map<String, Account> socialLinks = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    boolean firstRegistered;
    /** registration asks for a captcha (the real service does so when registrations come too fast) */
    boolean registrationCaptcha;
    boolean maintenance;
    String warning;

    private int accountSeq;
    private int photoSeq;
    private int albumSeq;
    private int msgSeq;
    private int meetingSeq;
    private int feedSeq;
    private int eventSeq;
    private final SecureRandom random = new SecureRandom();

    Store(String base) {
        this.base = base;
        for (String row : PLACES) {
            String[] f = row.split("\\|");
            Place p = new Place();
            p.level = Integer.parseInt(f[0]);
            p.id = Integer.parseInt(f[1]);
            p.parent = Integer.parseInt(f[2]);
            p.name = f[3];
            if (f.length > 4) {
                p.lat = Double.parseDouble(f[4]);
                p.lon = Double.parseDouble(f[5]);
            }
            places.add(p);
        }
        for (String tag : TAGS) {
            tags.put(tags.size() + 1, tag);
        }
        seed();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static long key(int a, int b) {
        return ((long) a << 32) | (b & 0xffffffffL);
    }

    String hex32() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    String code4() {
        return String.format("%04d", random.nextInt(10000));
    }

    // ---- lookups ----

    Account account(String login) {
        if (login == null) {
            return null;
        }
        String l = login.trim().toLowerCase();
        for (Account a : accounts.values()) {
            if (a.login.equals(l)) {
                return a;
            }
        }
        return null;
    }

    /**
     * The app's user id: CRC32 of the login bytes, zero-padded to 17 bytes (AbstractUser.setUID).
     */
    static long uid(String login) {
        byte[] bytes = login.getBytes(StandardCharsets.UTF_8);
        int n = bytes.length;
        byte[] buf = new byte[Math.max(17, n)];
        System.arraycopy(bytes, 0, buf, 0, n);
        CRC32 crc = new CRC32();
        crc.update(buf);
        return crc.getValue();
    }

    Place place(int level, int id) {
        for (Place p : places) {
            if (p.level == level && p.id == id) {
                return p;
            }
        }
        return null;
    }

    String placeName(int level, int id) {
        Place p = place(level, id);
        return p == null ? "" : p.name;
    }

    /**
     * Checks country/region/city ids (0 = not given) and fills the missing parents of a city or
     * region; null when they don't exist or don't belong together.
     */
    int[] checkLocation(int country, int region, int city) {
        if (city != 0) {
            Place c = place(2, city);
            if (c == null || (region != 0 && c.parent != region)) {
                return null;
            }
            region = c.parent;
        }
        if (region != 0) {
            Place r = place(1, region);
            if (r == null || (country != 0 && r.parent != country)) {
                return null;
            }
            country = r.parent;
        }
        if (country == 0 || place(0, country) == null) {
            return null;
        }
        return new int[]{country, region, city};
    }

    Place nearestCity(double lat, double lon, double maxMetres) {
        Place best = null;
        double bestDist = maxMetres;
        for (Place p : places) {
            if (p.level == 2) {
                double d = haversine(lat, lon, p.lat, p.lon);
                if (d <= bestDist) {
                    best = p;
                    bestDist = d;
                }
            }
        }
        return best;
    }

    // ---- map positions ----

    static long[] toPixels(double lat, double lon) {
        double scale = Math.pow(2, ZOOM);
        while (lon > 180) {
            lon -= 360;
        }
        while (lon < -180) {
            lon += 360;
        }
        double x = 128 + lon * 256 / 360;
        double siny = Math.min(Math.max(Math.sin(Math.toRadians(lat)), -0.9999), 0.9999);
        double y = 128 + 0.5 * Math.log((1 + siny) / (1 - siny)) * -(256 / (2 * Math.PI));
        return new long[]{Math.round(x * scale), Math.round(y * scale)};
    }

    /**
     * {lat, lon} of a map position.
     */
    static double[] toLatLon(long px, long py) {
        double scale = Math.pow(2, ZOOM);
        double lon = (px / scale - 128) * 360 / 256;
        if (lon > 180) {
            lon -= 360;
        }
        double latRad = (py / scale - 128) / -(256 / (2 * Math.PI));
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(latRad)) - Math.PI / 2);
        return new double[]{lat, lon};
    }

    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * Metres between the last known positions, -1 when one is unknown.
     */
    static long distance(Account a, Account b) {
        if (a.mapX <= 0 || b.mapX <= 0) {
            return -1;
        }
        double[] p = toLatLon(a.mapX, a.mapY);
        double[] q = toLatLon(b.mapX, b.mapY);
        return Math.round(haversine(p[0], p[1], q[0], q[1]));
    }

    static void setPosition(Account a, double lat, double lon) {
        long[] px = toPixels(lat, lon);
        a.mapX = px[0];
        a.mapY = px[1];
    }

    // ---- people ----

    static int age(Account a) {
        return Period.between(a.birth, LocalDate.now()).getYears();
    }

    static int zodiac(LocalDate birth) {
        int md = birth.getMonthValue() * 100 + birth.getDayOfMonth();
        int[] starts = {120, 219, 321, 420, 521, 621, 723, 823, 923, 1023, 1122, 1222};
        int[] signs = {11, 12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        int sign = 10;
        for (int i = 0; i < starts.length; i++) {
            if (md >= starts[i]) {
                sign = signs[i];
            }
        }
        return sign;
    }

    static boolean online(Account a) {
        return now() - a.lastRequest < 5 * MIN;
    }

    int folder(Account owner, Account other) {
        Integer f = folders.get(key(owner.id, other.id));
        return f == null ? 0 : f;
    }

    int vote(Account from, Account to) {
        Vote v = votes.get(key(from.id, to.id));
        return v == null ? 0 : v.vote;
    }

    boolean mutual(Account a, Account b) {
        return vote(a, b) == 1 && vote(b, a) == 1;
    }

    boolean familiar(Account a, Account b) {
        if (mutual(a, b)) {
            return true;
        }
        for (GeoChat c : geoChats) {
            if (geoDating.contains(c.id + ":" + a.id + ":" + b.id)) {
                for (GeoChat d : geoChats) {
                    if (geoDating.contains(d.id + ":" + b.id + ":" + a.id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unread incoming messages of a (from one sender when from is not null).
     */
    int unread(Account a, Account from) {
        int n = 0;
        for (Msg m : messages) {
            if (m.to == a && !m.read && (from == null || m.from == from)) {
                n++;
            }
        }
        return n;
    }

    Msg lastMessage(Account a, Account b) {
        Msg last = null;
        for (Msg m : messages) {
            if ((m.from == a && m.to == b) || (m.from == b && m.to == a)) {
                last = m;
            }
        }
        return last;
    }

    // ---- JSON of photos, profiles, messages ----

    String photoUrl(Photo p) {
        return base + "/photos/" + p.id + "/@.png";
    }

    Map<String, Object> photoJson(Photo p) {
        return Json.obj("id", p.id, "url", photoUrl(p), "name", p.name, "state", 0, "intim", 0);
    }

    List<Object> photosJson(List<Photo> list) {
        List<Object> arr = Json.arr();
        for (Photo p : list) {
            arr.add(photoJson(p));
        }
        return arr;
    }

    String avatarUrl(Account a) {
        return a.photos.isEmpty() ? "" : photoUrl(a.photos.get(Math.min(a.avaIdx, a.photos.size() - 1)));
    }

    /**
     * The main album answer: {"photos", "ava_idx", "foto"}.
     */
    Map<String, Object> mainAlbum(Account a) {
        return Json.obj("photos", photosJson(a.photos), "ava_idx", a.avaIdx, "foto", avatarUrl(a));
    }

    private int fulness(Account a) {
        int filled = a.photos.isEmpty() ? 0 : 1;
        int total = 1 + a.me.size() + a.meet.size();
        for (Map<String, String> block : List.of(a.me, a.meet)) {
            for (String v : block.values()) {
                if (!v.isEmpty() && !v.equals("0")) {
                    filled++;
                }
            }
        }
        return Math.round(100f * filled / total);
    }

    /**
     * The profile object of a; viewer adds the keys relative to the viewer (null: none).
     */
    Map<String, Object> profile(Account a, Account viewer) {
        if (a.deleted) {
            return Json.obj("login", a.login, "name", a.name, "deleted", 1);
        }
        Map<String, Object> p = Json.obj("login", a.login, "name", a.name, "nick", a.name,
                "foto", avatarUrl(a), "photos", photosJson(a.photos), "ava_idx", a.avaIdx, "sex", 2,
                "age", age(a), "birth", String.format("%02d.%02d.%d", a.birth.getDayOfMonth(), a.birth.getMonthValue(), a.birth.getYear()),
                "zodiac", zodiac(a.birth), "orient", Integer.parseInt(a.me.get("orient")),
                "country", a.country, "region", a.region, "city", a.city,
                "country_n", placeName(0, a.country), "region_n", placeName(1, a.region), "city_n", placeName(2, a.city),
                "elite", a.premium ? 1 : 0, "status", a.meet.get("selfwr"), "client", a.client,
                "fulness", fulness(a), "karma", 0);
        if (a.mapX > 0) {
            p.put("map_x", a.mapX);
            p.put("map_y", a.mapY);
        }
        p.put("blocks", Json.obj("me", new LinkedHashMap<>(a.me), "meet", new LinkedHashMap<>(a.meet),
                "balance", Json.obj("balance", 0)));
        p.put("photo", a.photos.size());
        p.put("service", 0);
        if (viewer != null && viewer != a) {
            p.put("own_like", vote(viewer, a));
            p.put("usr_like", vote(a, viewer));
            long dist = distance(viewer, a);
            if (dist >= 0) {
                p.put("distance", dist);
            }
            if (!online(a)) {
                p.put("lastvisit", a.lastRequest / 1000);
            }
            p.put("fid", folder(viewer, a));
            int in = 0;
            int out = 0;
            for (Msg m : messages) {
                if (m.from == a && m.to == viewer) {
                    in++;
                } else if (m.from == viewer && m.to == a) {
                    out++;
                }
            }
            p.put("newmess", unread(viewer, a));
            p.put("inmess", in);
            p.put("outmess", out);
            Msg last = lastMessage(viewer, a);
            if (last != null) {
                p.put("message", Json.obj("msg", last.text, "time", last.time / 1000, "type", last.from == viewer ? 1 : 0));
            }
            if (a.restricted && !viewer.premium) {
                p.put("block_code", 5);
                p.put("block_msg", a.name + " accepts messages from premium members only");
            } else {
                p.put("block_code", 0);
            }
            p.put("familiar", familiar(viewer, a) ? 1 : 0);
            p.put("anonim", 0);
        }
        return p;
    }

    Map<String, Object> counts(Account a) {
        long t = now();
        int day = 0;
        int week = 0;
        int month = 0;
        int likeSelf = 0;
        int likeMe = 0;
        int mutual = 0;
        for (Account o : accounts.values()) {
            if (o == a || o.deleted) {
                continue;
            }
            Long seen = views.get(key(o.id, a.id));
            if (seen != null) {
                day += t - seen < DAY ? 1 : 0;
                week += t - seen < 7 * DAY ? 1 : 0;
                month += t - seen < 30 * DAY ? 1 : 0;
            }
            likeSelf += vote(a, o) == 1 ? 1 : 0;
            likeMe += vote(o, a) == 1 ? 1 : 0;
            mutual += mutual(a, o) ? 1 : 0;
        }
        return Json.obj("newmess", unread(a, null), "chatmess", 0, "look_new", a.lookNew.size(),
                "look_day", day, "look_week", week, "look_month", month, "like_new", a.likeNew,
                "like_self", likeSelf, "like_me", likeMe, "mutual", mutual, "mutual_new", a.mutualNew,
                "pstn_site", 0, "pstn_city", 0);
    }

    /**
     * The own profile (a-myprofile, a-login/).
     */
    Map<String, Object> ownProfile(Account a) {
        Map<String, Object> p = Json.obj("errno", 0);
        p.putAll(profile(a, null));
        p.put("live", 1);
        p.put("phone", 1);
        p.put("invisible", 0);
        p.put("elite_trial", a.eliteT == 0 ? 1 : 0);
        p.put("ad_enabled", 0);
        p.put("elite_t", a.eliteT / 1000);
        p.put("rank", 50);
        p.put("campaign", 0);
        p.put("design_avatar", 0);
        p.put("likesblocked", 0);
        p.put("email", a.login);
        p.put("card_mask", "");
        p.put("counts", counts(a));
        p.put("settings", new LinkedHashMap<>(a.settings));
        p.put("mysticks", new ArrayList<Object>(a.sticks));
        return p;
    }

    /**
     * A chat message as the viewer sees it.
     */
    Map<String, Object> messageJson(Msg m, Account viewer) {
        Map<String, Object> j = Json.obj("mid", m.id, "muid", m.id, "time", m.time / 1000,
                "type", m.from == viewer ? 1 : 0, "status", m.read ? 0 : 1, "msg", m.text);
        if (m.attach != null) {
            j.put("attach", new Json.Raw(m.attach));
        }
        return j;
    }

    // ---- what a request stores ----

    Account newAccount(String login, String pass, String name, LocalDate birth, int client) {
        Account a = new Account();
        a.id = ++accountSeq;
        a.login = login.toLowerCase();
        a.pass = pass;
        a.name = name;
        a.birth = birth;
        a.client = client;
        a.lastRequest = now();
        for (String[] attr : SCHEMA_ME) {
            a.me.put(attr[0], "0");
        }
        a.meet.put("m_purp_new", "0");
        a.meet.put("m_bage", "18");
        a.meet.put("m_tage", "80");
        a.meet.put("selfwr", "");
        a.settings.put("keeponline", 0);
        a.settings.put("pushbegin", 0);
        a.settings.put("pushend", 0);
        a.settings.put("pushnotify", 63);
        a.settings.put("pushsound", 63);
        a.settings.put("emailnotify", 0);
        a.settings.put("emailscribe", 0);
        a.sticks.add(1);
        accounts.put(a.id, a);
        return a;
    }

    Photo addPhoto(Account owner, int album, String name, byte[] png) {
        Photo p = new Photo();
        p.id = ++photoSeq;
        p.owner = owner;
        p.album = album;
        p.name = name;
        p.png = png;
        photos.put(p.id, p);
        if (album == 0) {
            owner.photos.add(p);
        } else if (album > 0) {
            for (Album al : owner.albums) {
                if (al.id == album) {
                    al.photos.add(p);
                }
            }
        }
        return p;
    }

    /**
     * A session of a social identity, on the account linked to it, or else on a new one made from
     * what the network tells of its user (what a-social_info answers), linked to the identity.
     */
    Session socialSession(String identity, String login) {
        Account a = socialLinks.get(identity);
        if (a == null || a.deleted) {
            a = newAccount(login, "", "Demo", LocalDate.of(1995, 1, 1), 2);
            socialLinks.put(identity, a);
        }
        Session s = newSession(a, identity);
        s.socialLogin = login;
        return s;
    }

    Session newSession(Account a, String social) {
        Session s = new Session();
        s.id = hex32();
        s.account = a;
        s.social = social;
        sessions.put(s.id, s);
        return s;
    }

    void endSessions(Account a) {
        sessions.values().removeIf(s -> s.account == a);
    }

    String newCaptcha() {
        String token = hex32();
        captchas.put(token, code4());
        lastCaptcha = token;
        return token;
    }

    /**
     * The captcha answer (errno 16) with a new token.
     */
    Map<String, Object> captchaError() {
        String token = newCaptcha();
        Map<String, Object> e = Json.err(16, "Enter the code");
        e.put("detail", Json.obj("cappic", base + "/captcha/" + token + ".png", "capserv", token));
        return e;
    }

    /**
     * True when code is the one of the token; the token is used up either way.
     */
    boolean checkCaptcha(String token, String code) {
        if (token == null || code == null) {
            return false;
        }
        String expected = captchas.remove(token);
        return expected != null && expected.equals(code.trim());
    }

    void addFeed(Account to, int type, Account user, Meeting m, boolean owner, long time) {
        Feed f = new Feed();
        f.id = ++feedSeq;
        f.type = type;
        f.time = time;
        f.user = user;
        if (m != null) {
            f.meetId = m.id;
            f.character = m.type;
        }
        f.owner = owner;
        to.feed.add(0, f);
    }

    /**
     * A change of a's profile reaches the feed of the users who like a: 12 profile, 1 status,
     * 3 photo, 4 album photo.
     */
    void addFanFeed(Account a, int type, long time) {
        for (Account o : accounts.values()) {
            if (o != a && vote(o, a) == 1) {
                addFeed(o, type, a, null, false, time);
            }
        }
    }

    void addEvent(Account to, String type, Account other, Msg msg) {
        Event e = new Event();
        e.id = ++eventSeq;
        e.to = to;
        e.type = type;
        e.other = other;
        e.msg = msg;
        events.add(e);
        notifyAll();
    }

    int lastEventId() {
        return eventSeq;
    }

    void addView(Account viewer, Account viewed, long time) {
        views.put(key(viewer.id, viewed.id), time);
        viewed.lookNew.add(viewer.id);
        Long last = viewed.viewFeed.get(viewer.id);
        if (last == null || time - last >= DAY) {
            viewed.viewFeed.put(viewer.id, time);
            addFeed(viewed, 14, viewer, null, false, time);
        }
    }

    void addVote(Account from, Account to, int vote, long time) {
        Vote old = votes.get(key(from.id, to.id));
        Vote v = new Vote();
        v.vote = vote;
        v.time = old != null && old.vote == vote ? old.time : time;
        votes.put(key(from.id, to.id), v);
        if (vote == 1) {
            from.likeTimes.add(time);
        }
        if (vote == 1 && (old == null || old.vote != 1)) {
            to.likeNew++;
            addFeed(to, 15, from, null, false, time);
            if (vote(to, from) == 1) {
                to.mutualNew++;
                from.mutualNew++;
                addFeed(to, 16, from, null, false, time);
                addFeed(from, 16, to, null, false, time);
            }
        }
    }

    Msg addMessage(Account from, Account to, String text, String attach, long time) {
        boolean first = lastMessage(from, to) == null;
        Msg m = new Msg();
        m.id = ++msgSeq;
        m.from = from;
        m.to = to;
        m.time = time;
        m.text = text;
        m.attach = attach;
        messages.add(m);
        if (folder(to, from) == 0 || folder(to, from) == 4) {
            folders.put(key(to.id, from.id), 1);
        }
        if (folder(from, to) == 0 || folder(from, to) == 4) {
            folders.put(key(from.id, to.id), 1);
        }
        if (first) {
            addFeed(to, 13, from, null, false, time);
        }
        addEvent(to, "mess", from, m);
        return m;
    }

    Meeting addMeeting(Account owner, int type, long time) {
        meetings.removeIf(m -> m.owner == owner);
        Meeting m = new Meeting();
        m.id = ++meetingSeq;
        m.owner = owner;
        m.type = type;
        m.created = time;
        meetings.add(m);
        return m;
    }

    Meeting meetingOf(Account owner) {
        for (Meeting m : meetings) {
            if (m.owner == owner) {
                return m;
            }
        }
        return null;
    }

    Meeting meeting(int id) {
        for (Meeting m : meetings) {
            if (m.id == id && !m.owner.deleted) {
                return m;
            }
        }
        return null;
    }

    /**
     * The first account registered after start gets a like, a view and two messages.
     */
    void welcome(Account a) {
        long t = now();
        Account anna = account("anna@seed.example");
        Account olga = account("olga@seed.example");
        Account maria = account("maria@seed.example");
        addVote(anna, a, 1, t);
        addView(olga, a, t);
        addMessage(anna, a, "Hi! Nice to see you here.", null, t - 5 * MIN);
        addMessage(maria, a, "Hello :) Do you like coffee?", null, t - 2 * MIN);
    }

    // ---- seed ----

    private Account seedAccount(String name, int age, int orient, int city, String status) {
        Account a = newAccount(name.toLowerCase() + "@seed.example", "password1", name,
                LocalDate.now().minusYears(age).minusDays(1), 0);
        a.lastRequest = started - HOUR;
        a.me.put("orient", String.valueOf(orient));
        a.meet.put("selfwr", status);
        Place c = place(2, city);
        a.city = city;
        a.region = c.parent;
        a.country = place(1, c.parent).parent;
        setPosition(a, c.lat, c.lon);
        return a;
    }

    private void seedPhotos(Account a, int count) {
        for (int i = 0; i < count; i++) {
            int id = photoSeq + 1;
            addPhoto(a, 0, "photo" + id + ".png", Images.solid(java.awt.Color.HSBtoRGB(id / 9f, 0.5f, 0.85f), 64));
        }
    }

    private void seed() {
        Account anna = seedAccount("Anna", 25, 3, 4400, "Looking for someone to walk with");
        Account maria = seedAccount("Maria", 29, 2, 4400, "Coffee lover");
        Account olga = seedAccount("Olga", 34, 5, 4962, "");
        Account kate = seedAccount("Kate", 22, 3, 5269, "");
        seedAccount("Lena", 41, 2, 5683, "");
        seedPhotos(anna, 2);
        seedPhotos(maria, 1);
        seedPhotos(olga, 1);
        seedPhotos(kate, 3);
        Album summer = new Album();
        summer.id = ++albumSeq;
        summer.name = "Summer";
        anna.albums.add(summer);
        addPhoto(anna, summer.id, "photo8.png", Images.solid(java.awt.Color.HSBtoRGB(8 / 9f, 0.5f, 0.85f), 64));

        String[][] me = {{"marr", "5"}, {"appear", "1"}, {"colorscin", "1"}, {"identity", "1"}, {"sexrole", "1"},
                {"sport", "2"}, {"child", "1"}};
        for (String[] kv : me) {
            anna.me.put(kv[0], kv[1]);
        }
        anna.meet.put("m_purp_new", "2");
        anna.meet.put("m_bage", "20");
        anna.meet.put("m_tage", "35");
        maria.me.put("marr", "1");
        maria.meet.put("m_purp_new", "1");
        olga.me.put("marr", "3");
        olga.meet.put("m_purp_new", "2");
        kate.restricted = true;

        anna.tags.addAll(List.of(1, 13));
        maria.tags.addAll(List.of(1, 3));
        olga.tags.add(12);
        kate.tags.addAll(List.of(9, 5));

        addMeeting(anna, 1, started - 3 * HOUR);
        addMeeting(maria, 3, started - 2 * HOUR);
        addMeeting(kate, 0, started - HOUR);

        GeoChat chat = new GeoChat();
        chat.id = 1;
        chat.title = "Coffee near the Kremlin";
        chat.owner = maria;
        Place moscow = place(2, 4400);
        chat.lat = moscow.lat;
        chat.lon = moscow.lon;
        chat.color = 2;
        chat.background = 1;
        chat.participants.addAll(List.of(anna, maria, olga));
        String[] texts = {"Anyone up for coffee today?", "Sure, at noon", "I'm in Saint Petersburg, sadly"};
        Account[] authors = {anna, maria, olga};
        for (int i = 0; i < texts.length; i++) {
            GeoMsg m = new GeoMsg();
            m.id = i + 1;
            m.user = authors[i];
            m.text = texts[i];
            m.time = started - (30 - 10 * i) * MIN;
            chat.messages.add(m);
        }
        geoChats.add(chat);
    }
}
