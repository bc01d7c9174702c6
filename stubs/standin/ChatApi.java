// Stand-in for the dating service's server: contact folders and lists, messages with their read
// state, the chat restrictions and captcha, and the long poll.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Req;
import standin.Store.Account;
import standin.Store.Msg;

final class ChatApi {

    private static final long POLL_MILLIS = 15_000;

    private ChatApi() {
    }

    static Map<String, Object> handle(Store s, Req r) {
        Account me = r.me;
        switch (r.path) {
            case "a-movetodir": {
                Account u = s.account(r.get("login"));
                if (u == null || u == me) {
                    return PeopleApi.notFound();
                }
                int folder;
                switch (r.get("dir", "")) {
                    case "fav":
                        folder = 2;
                        break;
                    case "blk":
                        folder = 3;
                        break;
                    case "del":
                        folder = 4;
                        break;
                    case "res":
                        folder = 1;
                        break;
                    default:
                        return Json.err(3, "Unknown folder");
                }
                s.folders.put(Store.key(me.id, u.id), folder);
                return Json.ok();
            }
            case "a-contacts":
                return contacts(s, r);
            case "a-read": {
                Account u = s.account(r.get("login"));
                if (u == null) {
                    return PeopleApi.notFound();
                }
                boolean changed = false;
                for (Msg m : s.messages) {
                    if (m.from == u && m.to == me && !m.read) {
                        m.read = true;
                        changed = true;
                    }
                }
                if (changed) {
                    s.addEvent(u, "read", me, null);
                }
                return Json.ok();
            }
            case "a-send":
                return send(s, r);
            case "a-messages": {
                Account u = s.account(r.get("login"));
                if (u == null) {
                    return PeopleApi.notFound();
                }
                int offset = Math.max(0, r.getInt("offset", 0));
                int limit = Math.min(100, Math.max(1, r.getInt("limit", 20)));
                List<Msg> conversation = new ArrayList<>();
                for (Msg m : s.messages) {
                    if ((m.from == me && m.to == u) || (m.from == u && m.to == me)) {
                        conversation.add(m);
                    }
                }
                Collections.reverse(conversation);
                List<Object> data = Json.arr();
                for (Msg m : PeopleApi.page(conversation, offset, limit)) {
                    data.add(s.messageJson(m, me));
                }
                return Json.ok("more", conversation.size() > offset + data.size() ? 1 : 0, "messages", data);
            }
            case "a-longpoll":
                return poll(s, r);
            default:
                return null;
        }
    }

    /**
     * With "login": that contact ({"user":[profile]} or an empty list). Otherwise a page of a
     * list, last message first: type 0 all, 2 with unread messages, 3 favourites, 5 blocked.
     */
    private static Map<String, Object> contacts(Store s, Req r) {
        Account me = r.me;
        if (r.get("login") != null) {
            Account u = s.account(r.get("login"));
            List<Object> user = Json.arr();
            if (u != null && u != me && s.folder(me, u) != 0) {
                user.add(s.profile(u, me));
            }
            return Json.ok("user", user);
        }
        int type = r.getInt("type", 0);
        int offset = Math.max(0, r.getInt("offset", 0));
        List<Account> list = new ArrayList<>();
        for (Account u : s.accounts.values()) {
            int f = u == me ? 0 : s.folder(me, u);
            boolean in;
            if (type == 3) {
                in = f == 2;
            } else if (type == 5) {
                in = f == 3;
            } else {
                in = (f == 1 || f == 2) && (type != 2 || s.unread(me, u) > 0);
            }
            if (in) {
                list.add(u);
            }
        }
        list.sort(Comparator.comparingLong((Account u) -> {
            Msg last = s.lastMessage(me, u);
            return last == null ? 0 : last.time;
        }).reversed());
        List<Object> data = Json.arr();
        for (Account u : PeopleApi.page(list, offset, 20)) {
            data.add(s.profile(u, me));
        }
        return Json.ok("more", list.size() > offset + data.size() ? 1 : 0, "user", data);
    }

    private static Map<String, Object> send(Store s, Req r) {
        Account me = r.me;
        Account u = s.account(r.get("login"));
        if (u == null || u.deleted || u == me) {
            return PeopleApi.notFound();
        }
        String text = r.get("msg", "");
        String attach = r.get("attach");
        if (attach != null && !(attach.trim().startsWith("[") && attach.trim().endsWith("]") && attach.trim().length() > 2)) {
            attach = null;
        }
        if (text.trim().isEmpty() && attach == null) {
            return Json.err(3, "Enter a message");
        }
        if (s.folder(u, me) == 3) {
            return Json.err(12, "This user does not accept your messages");
        }
        if (u.restricted && !me.premium) {
            return Json.err(8, u.name + " accepts messages from premium members only");
        }
        long t = Store.now();
        me.sendTimes.removeIf(x -> t - x >= Store.MIN);
        if (me.sendTimes.size() >= 10) {
            if (!s.checkCaptcha(r.get("capserv"), r.get("capcode"))) {
                return s.captchaError();
            }
            me.sendTimes.clear();
        }
        me.sendTimes.add(t);
        Msg m = s.addMessage(me, u, text, attach == null ? null : attach.trim(), t);
        return Json.ok("time", t / 1000, "mid", m.id, "muid", m.id);
    }

    /**
     * ts 0 answers at once; otherwise the request waits (up to 15 s) for an event of the caller
     * newer than ts.
     */
    private static Map<String, Object> poll(Store s, Req r) {
        Account me = r.me;
        int ts = r.getInt("ts", 0);
        List<Object> events = Json.arr();
        if (ts > 0) {
            long until = Store.now() + POLL_MILLIS;
            while (true) {
                for (Store.Event e : s.events) {
                    if (e.to == me && e.id > ts) {
                        Map<String, Object> j = Json.obj("id", e.id, "type", e.type, "login", e.other.login);
                        if (e.msg != null) {
                            j.put("uid", Store.uid(e.other.login));
                            Map<String, Object> m = Json.obj("muid", e.msg.id, "time", e.msg.time / 1000, "msg", e.msg.text);
                            if (e.msg.attach != null) {
                                m.put("attach", new Json.Raw(e.msg.attach));
                            }
                            j.put("message", m);
                        }
                        events.add(j);
                    }
                }
                long left = until - Store.now();
                if (!events.isEmpty() || left <= 0) {
                    break;
                }
                try {
                    s.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return Json.ok("ts", s.lastEventId(),
                "counts", Json.obj("newmess", s.unread(me, null), "newsymp", me.likeNew, "newviews", me.lookNew.size()),
                "events", events);
    }
}
