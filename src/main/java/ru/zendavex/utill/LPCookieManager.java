package ru.zendavex.utill;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;

/**
 * The cookie store of every HTTP client of the app. The session cookies (ext_session,
 * dev_session) are also kept in preferences, so a session survives a restart; a restored cookie
 * is filed under the server address, which sends it back to that server whatever its domain.
 */
public class LPCookieManager extends CookieManager {

    private static final String PREFS = "lpcookies";
    private static final String PREF_SESSION_COOKIES = "session_cookies";
    private static final String[] SESSION_COOKIES = {"ext_session", "dev_session"};

    private static LPCookieManager instance;

    /**
     * The ext_session values before and after its last change, and when that was (ms).
     */
    public String prevSession;
    public String currSession;
    public long lastSessionUpdate;

    private LPCookieManager() {
        super(null, CookiePolicy.ACCEPT_ALL);
    }

    public static synchronized LPCookieManager getInstance() {
        if (instance == null) {
            instance = new LPCookieManager();
        }
        return instance;
    }

    /**
     * Cookies set by a server answer; an answer that sets a session cookie writes the session ones
     * to preferences at once (others, e.g. the API token fetched before the saved session is
     * restored, leave the saved ones alone).
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        super.put(uri, responseHeaders);
        for (List<String> values : responseHeaders.values()) {
            for (String value : values) {
                if (value.trim().startsWith(SESSION_COOKIES[0] + "=") || value.trim().startsWith(SESSION_COOKIES[1] + "=")) {
                    saveCookieToPersistStorage(false);
                    return;
                }
            }
        }
    }

    public HttpCookie getCookie(String name) {
        for (HttpCookie cookie : getCookieStore().getCookies()) {
            if (cookie.getName().equals(name)) {
                return cookie;
            }
        }
        return null;
    }

    private static SharedPreferences getPreferences() {
        return LPApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * @param commit write synchronously
     */
    public synchronized void saveCookieToPersistStorage(boolean commit) {
        JSONArray saved = new JSONArray();
        try {
            for (String name : SESSION_COOKIES) {
                HttpCookie cookie = getCookie(name);
                if (cookie != null) {
                    saved.put(new JSONObject().put("name", name).put("value", cookie.getValue())
                            .put("domain", cookie.getDomain()).put("path", cookie.getPath()));
                }
            }
        } catch (Exception e) {
            Log.e("LPCookieManager", "cookies not saved", e);
        }
        HttpCookie session = getCookie("ext_session");
        if (session != null && !session.getValue().equals(currSession)) {
            prevSession = currSession;
            currSession = session.getValue();
            lastSessionUpdate = System.currentTimeMillis();
        }
        SharedPreferences.Editor editor = getPreferences().edit().putString(PREF_SESSION_COOKIES, saved.toString());
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public synchronized void setupCookieFromPersistStorage() {
        try {
            JSONArray saved = new JSONArray(getPreferences().getString(PREF_SESSION_COOKIES, "[]"));
            URI server = new URI(LPApplication.BASE_SERVER_API_URL);
            for (int i = 0; i < saved.length(); i++) {
                JSONObject js = saved.getJSONObject(i);
                HttpCookie cookie = new HttpCookie(js.getString("name"), js.getString("value"));
                cookie.setVersion(0);
                cookie.setDomain(js.optString("domain", null));
                cookie.setPath(js.optString("path", "/"));
                getCookieStore().add(server, cookie);
            }
        } catch (Exception e) {
            Log.e("LPCookieManager", "saved cookies not restored", e);
        }
    }

    /**
     * Forgets every cookie (session and API token), in memory and in preferences.
     */
    public synchronized void clearCookiesFromClientsAndPref() {
        getCookieStore().removeAll();
        getPreferences().edit().remove(PREF_SESSION_COOKIES).commit();
    }
}
