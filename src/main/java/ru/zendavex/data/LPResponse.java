/*
 * Carries the outcome of a server call: an errno code from the constants below, an optional error
 * text, the raw response string and its parsed JSON. Each constructor sets ok to errno == OK. The
 * no-argument form gives a success, and any other code marks a failure.
 */
package ru.zendavex.data;

import org.json.JSONObject;

public class LPResponse {

    public static final int OK = 0;
    public static final int AUTH_REQUIRED = 1;
    public static final int USER_NOTFOUND = 2;
    public static final int INCORRECT_PARAMS = 3;
    public static final int USER_EXISTS = 4;
    public static final int BAD_TEXT = 5;
    public static final int LIVE_REQUIRED = 6;
    public static final int MAPI_AUTH_BLOCKED = 7;
    public static final int ELITE_REQUIRED = 8;
    public static final int ALBUM_IS_FULL = 9;
    public static final int SERVER_ERROR = 10;
    public static final int BAD_DATA = 11;
    public static final int EPERM = 12;
    public static final int ALBUM_NOTFOUND = 13;
    public static final int BAD_PRODUCT = 14;
    public static final int REQUEST_TIMEOUT = 15;
    public static final int CAPTCHA_REQUIRED = 16;
    public static final int IP_TEMPORARILY_BLOCKED = 18;
    public static final int WARNING = 22;
    public static final int UNKNOWN_ERROR = -1;

    public static final int MAPI_REQUEST_IN_PROCESS = 23;
    public static final int MAPI_TOKEN_REQUIRED = 24;

    public static final int CONNECTION_GONE = 100;

    public static final int WORKS_ON_SERVER = 1000;

    public static final int CUSTOM_ERR_ALBUM_IS_LOCKED = -10;

    public final boolean ok;
    public final CharSequence strErr;
    public final String strServerResponse;

    public final int errno;

    public final JSONObject jsResponse;

    public LPResponse(int errno, CharSequence strError, String strServerResponse)
    {
        super();
        this.errno = errno;
        this.strErr = strError;
        this.ok = errno == OK;
        this.strServerResponse = strServerResponse;
        // Sets jsResponse to an empty JSONObject, so callers get an object even without a parsed
        // body.
        this.jsResponse = new JSONObject();
    }

    public LPResponse(int errno, CharSequence strError, String strServerResponse, JSONObject jsServerResp)
    {
        super();
        this.errno = errno;
        this.strErr = strError;
        this.ok = errno == OK;
        this.strServerResponse = strServerResponse;
        // Stores the object as given, so jsResponse is null here if null is passed in.
        this.jsResponse = jsServerResp;
    }

    /**
     * Builds a success result with no error text and no raw response. The GeoChatMessage init
     * methods return this.
     */
    public LPResponse()
    {
        super();
        this.errno = OK;
        this.strErr = null;
        this.ok = true;
        this.strServerResponse = null;
        this.jsResponse = new JSONObject();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + errno;
        result = prime * result + (ok ? 1231 : 1237);
        result = prime * result
                + ((strErr == null) ? 0 : strErr.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Two responses are equal when errno, ok and strErr match; strServerResponse and
        // jsResponse are ignored. strErr is compared with equals, so a String and a different
        // CharSequence type with the same text are not equal.
        LPResponse other = (LPResponse) obj;
        if (errno != other.errno)
            return false;
        if (ok != other.ok)
            return false;
        if (strErr == null) {
            if (other.strErr != null)
                return false;
        } else if (!strErr.equals(other.strErr))
            return false;
        return true;
    }
}
