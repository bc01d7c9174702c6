// Stand-in for the dating service's server: other users' profiles and views, photos and
// albums, interests, search and the dating game, likes, the sympathy lists, the feed,
// complaints, meetings and geo chats.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Req;
import standin.Store.Account;
import standin.Store.GeoChat;
import standin.Store.GeoMsg;
import standin.Store.Meeting;
import standin.Store.Photo;

final class PeopleApi {

    private static final int PAGE = 20;

    private PeopleApi() {
    }

    static Map<String, Object> handle(Store s, Req r) {
        Account me = r.me;
        switch (r.path) {
            case "a-user": {
                Account u = s.account(r.get("login"));
                if (u == null) {
                    return notFound();
                }
                if (u != me && !u.deleted) {
                    s.addView(me, u, Store.now());
                }
                Map<String, Object> p = Json.ok();
                p.putAll(s.profile(u, me));
                return p;
            }
            case "a-albums": {
                Account u = r.get("login") == null ? me : s.account(r.get("login"));
                if (u == null) {
                    return notFound();
                }
                List<Object> albums = Json.arr();
                for (Store.Album al : u.deleted ? new ArrayList<Store.Album>() : u.albums) {
                    albums.add(Json.obj("id", al.id, "name", al.name, "foto", s.photosJson(al.photos)));
                }
                return Json.ok("albums", albums);
            }
            case "a-photos": {
                Map<String, Object> a = Json.ok();
                a.putAll(s.mainAlbum(me));
                return a;
            }
            case "a-delfoto":
                return deletePhoto(s, r);
            case "a-addfoto":
                return upload(s, r);
            case "a-usertags": {
                Account u = r.get("login") == null ? me : s.account(r.get("login"));
                return u == null ? notFound() : tags(s, u);
            }
            case "a-addtag":
                return addTag(s, r);
            case "a-deltag":
                if (!me.tags.remove(Integer.valueOf(r.getInt("id", -1)))) {
                    return Json.err(3, "Tag not found");
                }
                return tags(s, me);
            case "a-tags": {
                String q = r.get("q", "").trim().toLowerCase();
                List<Integer> ids = new ArrayList<>();
                for (Map.Entry<Integer, String> t : s.tags.entrySet()) {
                    if (t.getValue().toLowerCase().contains(q)) {
                        ids.add(t.getKey());
                    }
                }
                ids.sort(Comparator.comparing(s.tags::get));
                return Json.ok("tags", tagList(s, ids.subList(0, Math.min(20, ids.size()))));
            }
            case "a-search_game":
            case "a-search":
                return search(s, r);
            case "a-meetings":
                return meetingList(s, r);
            case "a-sympathy":
                return sympathy(s, r);
            case "a-like":
                return like(s, r);
            case "a-complain": {
                Account u = s.account(r.get("login"));
                if (u == null) {
                    return notFound();
                }
                int reason = r.getInt("reason", 0);
                if (reason < 1 || reason > 8) {
                    return Json.err(3, "Choose a reason");
                }
                s.complaints.add(Json.obj("from", me.login, "login", u.login, "reason", reason,
                        "text", r.get("text", ""), "time", Store.now() / 1000));
                return Json.ok();
            }
            case "a-feed": {
                int page = Math.max(0, r.getInt("page", 0));
                List<Object> data = Json.arr();
                for (Store.Feed f : page(me.feed, page * PAGE, PAGE)) {
                    data.add(Json.obj("id", f.id, "type", f.type, "time", f.time / 1000, "prof", s.profile(f.user, me),
                            "meeting_id", f.meetId, "meeting_owner", f.owner ? 1 : 0, "character", f.character));
                }
                return Json.ok("more", me.feed.size() > (page + 1) * PAGE ? 1 : 0, "feed", data);
            }
            default:
                Map<String, Object> a = meetings(s, r);
                return a != null ? a : geoChats(s, r);
        }
    }

    static Map<String, Object> notFound() {
        return Json.err(2, "User not found");
    }

    static <T> List<T> page(List<T> all, int offset, int size) {
        if (offset >= all.size()) {
            return new ArrayList<>();
        }
        return all.subList(offset, Math.min(all.size(), offset + size));
    }

    // ---- photos ----

    private static Map<String, Object> deletePhoto(Store s, Req r) {
        Account me = r.me;
        Photo p = s.photos.get(r.getInt("id", -1));
        if (p == null || p.owner != me) {
            return Json.err(3, "Photo not found");
        }
        s.photos.remove(p.id);
        int idx = me.photos.indexOf(p);
        if (idx >= 0) {
            me.photos.remove(idx);
            if (idx == me.avaIdx) {
                me.avaIdx = 0;
            } else if (idx < me.avaIdx) {
                me.avaIdx--;
            }
        }
        for (Store.Album al : me.albums) {
            al.photos.remove(p);
        }
        return Json.ok();
    }

    /**
     * The multipart upload: "name", the album ("sys" 0 or an unnamed part = main, "sys" 4 = chat
     * photos, "num" = an album's id) and the file ("addfoto" or "addfile").
     */
    private static Map<String, Object> upload(Store s, Req r) {
        Account me = r.me;
        byte[] file = r.files.containsKey("addfoto") ? r.files.get("addfoto") : r.files.get("addfile");
        if (file == null) {
            return Json.err(3, "No file");
        }
        int album = "4".equals(r.get("sys", "").trim()) ? -1 : 0;
        if (r.get("num") != null) {
            album = r.getInt("num", -2);
            boolean known = false;
            for (Store.Album al : me.albums) {
                known |= al.id == album;
            }
            if (!known) {
                return Json.err(3, "Album not found");
            }
        }
        if (album == 0 && me.photos.size() >= Store.MAIN_ALBUM_LIMIT) {
            return Json.err(9, "Album is full");
        }
        byte[] png = Images.fromUpload(file);
        if (png == null) {
            return Json.err(11, "Not an image");
        }
        Photo p = s.addPhoto(me, album, r.get("name", ""), png);
        if (album >= 0) {
            s.addFanFeed(me, album == 0 ? 3 : 4, Store.now());
        }
        Map<String, Object> a = Json.ok("photo", s.photoJson(p));
        a.putAll(s.mainAlbum(me));
        return a;
    }

    // ---- interests ----

    private static List<Object> tagList(Store s, List<Integer> ids) {
        List<Object> list = Json.arr();
        for (int id : ids) {
            list.add(Json.obj("id", id, "name", s.tags.get(id)));
        }
        return list;
    }

    private static Map<String, Object> tags(Store s, Account u) {
        return Json.ok("tags", tagList(s, u.deleted ? new ArrayList<Integer>() : u.tags));
    }

    private static Map<String, Object> addTag(Store s, Req r) {
        int id = r.getInt("id", 0);
        String name = r.get("name", "").trim();
        if (id > 0) {
            if (!s.tags.containsKey(id)) {
                return Json.err(3, "Unknown interest");
            }
        } else {
            if (name.isEmpty()) {
                return Json.err(3, "Enter an interest");
            }
            for (Map.Entry<Integer, String> t : s.tags.entrySet()) {
                if (t.getValue().equalsIgnoreCase(name)) {
                    id = t.getKey();
                }
            }
            if (id <= 0) {
                id = s.tags.size() + 1;
                s.tags.put(id, name);
            }
        }
        if (!r.me.tags.contains(id)) {
            r.me.tags.add(id);
        }
        return tags(s, r.me);
    }

    // ---- search ----

    /**
     * True when every value listed as prefix<k> (e.g. orient3, appear1) is absent or one of them
     * is the value.
     */
    private static boolean listed(Req r, String prefix, String value) {
        boolean any = false;
        for (String[] p : r.params) {
            String suffix = p[0].startsWith(prefix) ? p[0].substring(prefix.length()) : "";
            if (suffix.matches("\\d+")) {
                any = true;
                if (suffix.equals(value)) {
                    return true;
                }
            }
        }
        return !any;
    }

    static boolean matches(Store s, Account me, Account u, Req r) {
        if (u == me || u.deleted || s.folder(me, u) == 3 || s.folder(u, me) == 3) {
            return false;
        }
        int age = Store.age(u);
        if (age < r.getInt("bage", 0) || age > r.getInt("tage", 1000)) {
            return false;
        }
        int country = r.getInt("country", 0);
        int region = r.getInt("region", 0);
        int city = r.getInt("city", 0);
        if ((country != 0 && u.country != country) || (region != 0 && u.region != region) || (city != 0 && u.city != city)) {
            return false;
        }
        String spol = r.get("spol", "0").trim();
        if (!spol.equals("0") && !spol.equals("2")) {
            return false;
        }
        if (!listed(r, "orient", u.me.get("orient")) || !listed(r, "appear", u.me.get("appear"))
                || !listed(r, "identity", u.me.get("identity")) || !listed(r, "child", u.me.get("child"))) {
            return false;
        }
        if (r.get("m_purp") != null && !r.get("m_purp").trim().equals(u.meet.get("m_purp_new"))) {
            return false;
        }
        if ("1".equals(r.get("foto")) && u.photos.isEmpty()) {
            return false;
        }
        if (r.get("meeting") != null) {
            Meeting m = s.meetingOf(u);
            return m != null && String.valueOf(m.type).equals(r.get("meeting").trim());
        }
        return true;
    }

    /**
     * The game gives the first 20 matching users not voted on yet; the search pages through all
     * matching users, 20 a page (the first unnamed parameter is the page).
     */
    private static Map<String, Object> search(Store s, Req r) {
        boolean game = r.path.equals("a-search_game");
        List<Account> found = new ArrayList<>();
        for (Account u : s.accounts.values()) {
            if (matches(s, r.me, u, r) && (!game || s.vote(r.me, u) == 0)) {
                found.add(u);
            }
        }
        int offset = 0;
        int size = PAGE;
        if (!game) {
            List<String> unnamed = r.all("");
            int page = 0;
            try {
                page = unnamed.isEmpty() ? 0 : Math.max(0, Integer.parseInt(unnamed.get(0).trim()));
            } catch (NumberFormatException e) {
                // first page
            }
            offset = page * PAGE;
            size = PAGE;
        }
        List<Object> data = Json.arr();
        for (Account u : page(found, offset, size)) {
            Map<String, Object> p = s.profile(u, r.me);
            Meeting m = s.meetingOf(u);
            p.put("type", m == null ? 0 : m.type);
            data.add(p);
        }
        return Json.ok("more", found.size() > offset + size ? 1 : 0, "data", data);
    }

    private static Map<String, Object> meetingList(Store s, Req r) {
        List<Meeting> list = new ArrayList<>();
        for (Meeting m : s.meetings) {
            if (matches(s, r.me, m.owner, r)) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparingLong((Meeting m) -> m.created).reversed());
        List<String> unnamed = r.all("");
        int page = 0;
        try {
            page = unnamed.isEmpty() ? 0 : Math.max(0, Integer.parseInt(unnamed.get(0).trim()));
        } catch (NumberFormatException e) {
            // first page
        }
        List<Object> data = Json.arr();
        for (Meeting m : page(list, page * PAGE, PAGE)) {
            data.add(Json.obj("type", m.type, "prof", s.profile(m.owner, r.me)));
        }
        return Json.ok("more", list.size() > (page + 1) * PAGE ? 1 : 0, "data", data);
    }

    // ---- likes and the sympathy lists ----

    private static Map<String, Object> like(Store s, Req r) {
        Account me = r.me;
        Account u = s.account(r.get("login"));
        if (u == null || u.deleted || u == me) {
            return notFound();
        }
        int vote = r.getInt("like", 0);
        if (vote != 1 && vote != 2) {
            return Json.err(3, "Bad vote");
        }
        long t = Store.now();
        if (vote == 1 && !me.premium) {
            me.likeTimes.removeIf(x -> t - x >= Store.DAY);
            if (me.likeTimes.size() >= 100) {
                Map<String, Object> e = Json.err(15, "No more likes today");
                e.put("detail", Json.obj("time", String.valueOf((me.likeTimes.get(0) + Store.DAY) / 1000)));
                return e;
            }
        }
        s.addVote(me, u, vote, t);
        return Json.ok("own_like", vote, "usr_like", s.vote(u, me), "mutual", s.mutual(me, u) ? 1 : 0);
    }

    /**
     * 3 who viewed me, 4 whom I like, 5 who likes me, 6 mutual likes; newest first. The first
     * page of 3, 5 and 6 clears the matching "new" counter.
     */
    private static Map<String, Object> sympathy(Store s, Req r) {
        Account me = r.me;
        int type = r.getInt("type", 0);
        int page = Math.max(0, r.getInt("page", 0));
        if (type < 3 || type > 6) {
            return Json.err(3, "Unknown list");
        }
        List<Object[]> list = new ArrayList<>();
        for (Account u : s.accounts.values()) {
            if (u == me || u.deleted) {
                continue;
            }
            Long time = null;
            Store.Vote mine = s.votes.get(Store.key(me.id, u.id));
            Store.Vote theirs = s.votes.get(Store.key(u.id, me.id));
            if (type == 3) {
                time = s.views.get(Store.key(u.id, me.id));
            } else if (type == 4 && mine != null && mine.vote == 1) {
                time = mine.time;
            } else if (type == 5 && theirs != null && theirs.vote == 1) {
                time = theirs.time;
            } else if (type == 6 && s.mutual(me, u)) {
                time = Math.max(mine.time, theirs.time);
            }
            if (time != null) {
                list.add(new Object[]{u, time});
            }
        }
        list.sort(Comparator.comparingLong((Object[] e) -> (Long) e[1]).reversed());
        if (page == 0) {
            if (type == 3) {
                me.lookNew.clear();
            } else if (type == 5) {
                me.likeNew = 0;
            } else if (type == 6) {
                me.mutualNew = 0;
            }
        }
        List<Object> data = Json.arr();
        for (Object[] e : page(list, page * PAGE, PAGE)) {
            data.add(s.profile((Account) e[0], me));
        }
        return Json.ok("more", list.size() > (page + 1) * PAGE ? 1 : 0, "data", data);
    }

    // ---- meetings ----

    private static Map<String, Object> meetings(Store s, Req r) {
        Account me = r.me;
        long t = Store.now();
        Meeting m = s.meeting(r.getInt("id", -1));
        switch (r.path) {
            case "a-meeting": {
                Account u = r.get("login") == null ? me : s.account(r.get("login"));
                if (u == null) {
                    return notFound();
                }
                Meeting own = u.deleted ? null : s.meetingOf(u);
                List<Object> list = Json.arr();
                if (own != null) {
                    list.add(Json.obj("id", own.id, "type", own.type));
                }
                return Json.ok("meetings", list);
            }
            case "a-meeting_status":
                return m == null ? meetingNotFound() : Json.ok("status", m.respondents.getOrDefault(me.id, 0));
            case "a-meeting_create": {
                int type = r.getInt("type", -1);
                if (type < 0 || type > 5) {
                    return Json.err(3, "Bad meeting type");
                }
                Meeting created = s.addMeeting(me, type, t);
                s.addFeed(me, 17, me, created, true, t);
                return Json.ok("id_meet", created.id);
            }
            case "a-meeting_delete":
                if (m != null && m.owner == me) {
                    s.meetings.remove(m);
                }
                return Json.ok();
            case "a-meeting_subscribe":
                if (m == null) {
                    return meetingNotFound();
                }
                if (m.owner == me) {
                    return Json.err(3, "This is your meeting");
                }
                if (m.respondents.getOrDefault(me.id, 0) != 0) {
                    return Json.err(4, "Request already sent");
                }
                m.respondents.put(me.id, 1);
                s.addFeed(m.owner, 18, me, m, true, t);
                return Json.ok();
            case "a-meeting_unsubscribe":
                if (m == null) {
                    return meetingNotFound();
                }
                m.respondents.remove(me.id);
                return Json.ok();
            case "a-meeting_answer": {
                String status = r.get("status", "");
                if (!status.equals("1") && !status.equals("2")) {
                    return Json.err(3, "Bad status");
                }
                Meeting own = s.meetingOf(me);
                Account u = s.account(r.get("login"));
                if (own == null || u == null || !own.respondents.containsKey(u.id)) {
                    return Json.err(2, "Request not found");
                }
                own.respondents.put(u.id, status.equals("1") ? 2 : 3);
                if (status.equals("1")) {
                    s.addFeed(me, 19, u, own, true, t);
                    s.addFeed(u, 19, me, own, false, t);
                }
                return Json.ok();
            }
            default:
                return null;
        }
    }

    private static Map<String, Object> meetingNotFound() {
        return Json.err(2, "Meeting not found");
    }

    // ---- geo chats ----

    /** A user's id in geo chats: the app's uid cut to 31 bits. */
    private static long geoId(Account a) {
        return Store.uid(a.login) & 0x7fffffffL;
    }

    private static Map<String, Object> geoChats(Store s, Req r) {
        Account me = r.me;
        GeoChat chat = null;
        for (GeoChat c : s.geoChats) {
            if (c.id == r.getInt("chat_id", -1)) {
                chat = c;
            }
        }
        Account user = null;
        if (chat != null) {
            for (Account a : chat.participants) {
                if (geoId(a) == r.getLong("user_id", -1)) {
                    user = a;
                }
            }
        }
        switch (r.path) {
            case "a-geochats": {
                List<Object> chats = Json.arr();
                for (GeoChat c : s.geoChats) {
                    long dist = 0;
                    if (me.mapX > 0) {
                        double[] p = Store.toLatLon(me.mapX, me.mapY);
                        dist = Math.round(Store.haversine(p[0], p[1], c.lat, c.lon));
                    }
                    long last = c.messages.isEmpty() ? s.started : c.messages.get(c.messages.size() - 1).time;
                    chats.add(Json.obj("chat_id", c.id, "title", c.title, "msgtotal", c.messages.size(),
                            "participants", c.participants.size(), "unread", 0, "color_id", c.color, "cover_url", "",
                            "background_id", c.background, "lastdate", last, "dist", dist,
                            "user_id", geoId(me), "owner_id", geoId(c.owner), "subscr", 0, "ban", 0,
                            "is_moder", c.owner == me ? 1 : 0, "can_pic_post", 1, "avaurl", "", "origin", 1));
                }
                return Json.ok("chats", chats);
            }
            case "a-geochat_messages": {
                if (chat == null) {
                    return Json.err(2, "Chat not found");
                }
                int offset = Math.max(0, r.getInt("offset", 0));
                List<GeoMsg> newest = new ArrayList<>(chat.messages);
                java.util.Collections.reverse(newest);
                List<Object> list = Json.arr();
                for (GeoMsg m : page(newest, offset, PAGE)) {
                    list.add(Json.obj("muid", m.id, "user_id", geoId(m.user), "user_id_to", -1, "msg", m.text,
                            "time", m.time / 1000, "blamed", s.geoBlamed.contains(chat.id + ":" + me.id + ":" + m.user.id) ? 1 : 0,
                            "foto", s.avatarUrl(m.user), "is_moder", m.user == chat.owner ? 1 : 0, "subscr", 0,
                            "name", m.user.name));
                }
                return Json.ok("more", newest.size() > offset + PAGE ? 1 : 0, "messages", list);
            }
            case "a-geochat_user": {
                if (user == null) {
                    return notFound();
                }
                Map<String, Object> p = s.profile(user, me);
                p.putIfAbsent("familiar", 0);
                p.putIfAbsent("anonim", 0);
                return Json.ok("profile", p);
            }
            case "a-geochat_dating":
                if (user == null) {
                    return notFound();
                }
                if (!s.geoDating.add(chat.id + ":" + me.id + ":" + user.id)) {
                    return Json.err(4, "Request already sent");
                }
                return Json.ok();
            case "a-geochat_block":
                if (user == null) {
                    return notFound();
                }
                s.geoComplaints.add(Json.obj("from", me.login, "login", user.login, "chat_id", chat.id,
                        "time", Store.now() / 1000));
                s.geoBlamed.add(chat.id + ":" + me.id + ":" + user.id);
                return Json.ok();
            default:
                return null;
        }
    }
}
