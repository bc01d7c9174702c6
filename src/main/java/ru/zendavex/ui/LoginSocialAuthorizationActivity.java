/*
 * Signs the user in through a social network and reports the outcome to the caller through the
 * activity result. With EXP_USE_OLD_WEB_AUTH set, it fetches the network's sign-in URL from the
 * profile endpoint and shows it in a WebView. There it watches redirects for a fragment carrying
 * errno and sess. Otherwise it posts the token passed in the extras to the oauth endpoint and
 * reads sess from the JSON reply. Either way sess becomes an ext_session cookie in
 * LPCookieManager's persisted store, and on success the result intent carries registration data
 * built from getUserInfo.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.wonder.dating.R;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;

@SuppressWarnings("ALL")
public class LoginSocialAuthorizationActivity extends BaseActivity {

    /**
     * Result codes read by LoginMainActivity: the WebView path sets USER_EXISTS and the token path
     * sets NEW_USER, both only for errno 0 or 2.
     */
    public static final int LOGIN_SOCIAL_USER_EXISTS = 1009;
    public static final int LOGIN_SOCIAL_NEW_USER    = 1010;

    private static final String TAG = LoginSocialAuthorizationActivity.class.getSimpleName();

    public static final  String     PARAM_SOCIAL                = "social";
    public static final  String     EXP_USE_OLD_WEB_AUTH        = "usewebauth";
    /**
     * Network ids are indexes into OSYS_SERVER_IDS, SOCIAL_LIST, RES_SOCIAL_ICONS and socName,
     * which all list the five networks in this order; a new network needs an entry at the same
     * index in each.
     */
    public static final  int        VK_SOCIAL                   = 0;
    public static final  int        MAILRU_SOCIAL               = 1;
    public static final  int        FACEBOOK_SOCIAL             = 2;
    public static final  int        ODNOCLASSNIKI_SOCIAL        = 3;
    public static final  int        GOOGLE_SOCIAL               = 4;
    public static final  String[]   VK_PERMISSIONS              = new String[] { "notify", "friends", "wall", "email" };
    /**
     * Request parameter names posted by requestSocialAuthServer; the osys value is taken from
     * OSYS_SERVER_IDS by network id.
     */
    private static final String     REQUEST_SOCIAL_ID           = "osys";
    private static final String     REQUEST_PARAM_TOKEN         = "access_token";
    private static final String     REQUEST_PARAM_USER_ID       = "user_id";
    private static final String     REQUEST_PARAM_EXPIRES       = "expires_in";
    private static final String     REQUEST_PARAM_EMAIL         = "email";
    private static final String     SERVER_REQUEST_URL          = "a-oauth_token/";
    /** значения для параметра osys **/
    public static final  String[]   OSYS_SERVER_IDS             = new String[] { "3", "5", "4", "6", "16" };
    public static final  String[]   SOCIAL_LIST                 = new String[] { "VK", "Mail.ru", "FB", "OK", "GOOGLE" };
    public static final  int[]      RES_SOCIAL_ICONS            = new int[] { R.drawable.social_vk_icon,
            R.drawable.social_mr_icon, R.drawable.social_fb_icon, R.drawable.social_ok_icon,
            R.drawable.social_gl_icon };
    private static final String[]   socName                     = new String[] { "ВКонтакте", "Mail.ru",
            "Facebook", "Одноклассники", "Google" };
    /**
     * Extra keys a caller uses to pass a token; the user id, expiry, email and network keys reuse
     * the request parameter names, e.g. EXP_USER_ID is "user_id".
     */
    public static final  String     EXP_TOKEN                   = "token";
    public static final  String     EXP_USER_ID                 = REQUEST_PARAM_USER_ID;
    public static final  String     EXP_EXPIRES_IN              = REQUEST_PARAM_EXPIRES;
    public static final  String     EXP_USER_EMAIL              = REQUEST_PARAM_EMAIL;
    public static final  String     EXP_SOCIAL                  = PARAM_SOCIAL;

    private WebView mWebView;
    /**
     * Relative path of the profile request whose "detail" object holds each network's sign-in URL
     * under "mr", "vk" or "od".
     */
    private String  url = "a-myprofile";
    /**
     * Holds the sign-in URL between onPostExecute and the Runnable that loads it into the WebView.
     */
    private String  tmpResult;
    private Context mContext;
    /**
     * Saved in onCreate because getIntentWithParamsForRegister runs later and needs the network
     * for its extras.
     */
    private int     socialNetworkId;

    /**
     * Picks the token path or the WebView path from EXP_USE_OLD_WEB_AUTH; without a PARAM_SOCIAL
     * extra the activity finishes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LPApplication.sendGoogleAnalyticsScreenView("login_social");
        this.mContext = this;
        Bundle bundle = getIntent().getExtras();
        if (bundle == null || !bundle.containsKey(PARAM_SOCIAL)) {
            finish();
            return;
        }
        final int social = bundle.getInt(PARAM_SOCIAL);
        socialNetworkId = social;
        final boolean useOldWebAuth = bundle.getBoolean(EXP_USE_OLD_WEB_AUTH, false);
        // Default result, so finishing on any failure below reports a cancel to LoginMainActivity.
        setResult(RESULT_CANCELED);
        Log.v("TEST", "useOldWebAuth:" + useOldWebAuth);
        // Every call here passes null for email, so the VK email parameter in
        // requestSocialAuthServer is never added from these calls; Google sends only its token.
        if (!useOldWebAuth) {
            switch (social) {
                case VK_SOCIAL:
                    requestSocialAuthServer(social, bundle.getString(EXP_TOKEN), bundle.getString(EXP_USER_ID),
                            bundle.getString(EXP_EXPIRES_IN), null);
                    break;
                case GOOGLE_SOCIAL:
                    requestSocialAuthServer(social, bundle.getString(EXP_TOKEN), null, null, null);
                    break;
                case ODNOCLASSNIKI_SOCIAL:
                    requestSocialAuthServer(social, bundle.getString(EXP_TOKEN), bundle.getString(EXP_USER_ID),
                            bundle.getString(EXP_EXPIRES_IN), null);
                    break;
                case FACEBOOK_SOCIAL:
                    requestSocialAuthServer(social, bundle.getString(EXP_TOKEN), bundle.getString(EXP_USER_ID),
                            bundle.getString(EXP_EXPIRES_IN), null);
                    break;
            }
        } else {
            setContentView(R.layout.activity_login_social_auth);
            CookieSyncManager.createInstance(this);
            // Both the WebView's cookies and the app's own cookies are removed so the network's
            // page and the later profile request start without an earlier session.
            CookieManager.getInstance().removeAllCookie();
            LPCookieManager.getInstance().clearCookiesFromClientsAndPref();

            mWebView = (WebView) findViewById(R.id.login_social_auth_webview);
            // Shows placeholder text in the WebView until the sign-in URL arrives from the
            // background task.
            mWebView.loadData("loading please wait", "text/html", "utf-8");
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            // Inside this client, url is the navigation target parameter, not the profile path
            // field.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A VK redirect containing "user_denied" finishes the activity, leaving
                    // RESULT_CANCELED as the result.
                    if (url.contains("user_denied") && social == VK_SOCIAL) {
                        finish();
                    }
                    Log.v("TEST", "Social URL:" + url);
                    // Only the fragment after '#' is examined; pos > 0 skips URLs without one.
                    int pos = url.indexOf("#");
                    if (pos > 0) {
                        String str = url.substring(pos);
                        int posErr = str.indexOf("errno");
                        int posSess = str.indexOf("sess");
                        // The fragment is expected as errno before sess; e.g. "#errno=0&sess=abc"
                        // gives posErr 1 and posSess 9, so errno is substring(7, 8) = "0" and sess
                        // is substring(14) = "abc".
                        if (posErr >= 0 && posSess > 0) {
                            LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
                            String errnoCode = str.substring(posErr + "errno".length() + 1, posSess - 1);
                            String sess = str.substring(posSess + "sess".length() + 1);
                            try {
                                // Stores sess as a version 0 cookie named ext_session for the API
                                // base URI and persists it, which is what the caller relies on
                                // after a success code.
                                URI uri = new URI(LPApplication.BASE_SERVER_API_URL);
                                HttpCookie cookie = new HttpCookie("ext_session", sess);
                                cookie.setVersion(0);
                                cookie.setDomain(".datingsite.example");
                                cookie.setPath("/");
                                LPCookieManager.getInstance().getCookieStore().add(uri, cookie);
                                LPCookieManager.getInstance().saveCookieToPersistStorage(true);
                            } catch (Exception e) {
                                // If the cookie cannot be built or stored, the code becomes -1 so
                                // the thread below finishes without a success result.
                                errnoCode = String.valueOf(-1);
                            }
                            Log.v("TEST", "Social URL: errnoCode " + errnoCode);
                            final String errNoCode = errnoCode;

                            // getIntentWithParamsForRegister calls the account service, so the
                            // result is built on its own thread instead of inside the WebView
                            // callback.
                            new Thread() {

                                @Override
                                public void run() {
                                    // Only codes 0 and 2 set LOGIN_SOCIAL_USER_EXISTS with
                                    // registration extras; any other number finishes with
                                    // RESULT_CANCELED.
                                    switch (Integer.parseInt(errNoCode)) {
                                        case 0:
                                        case 2:
                                            Intent intent = getIntentWithParamsForRegister();
                                            setResult(LOGIN_SOCIAL_USER_EXISTS, intent);
                                            break;
                                    }
                                    finish();
                                }
                            }.start();
                        }
                    }
                    // Loading the URL here and returning true keeps every redirect inside this
                    // WebView, where each one passes through the check above.
                    view.loadUrl(url);
                    Log.v(TAG, url);
                    return true;
                }
            });

            // Fetches the sign-in URL for the chosen network; a null result finishes the activity.
            LPAsyncTask<Integer, Void, String> task = new LPAsyncTask<Integer, Void, String>(this,
                    "connect to " + socName[social]) {

                @Override
                protected String doInBackground(Integer... params) {
                    String result = null;
                    try {
                        LPResponse response = LPApplication.getInstance().getAccountService().httpRequestWrapper(url,
                                null, false);
                        // Errno 1 is accepted alongside ok as a reply worth reading.
                        if (response.ok || response.errno == 1) {
                            JSONObject js;
                            try {
                                js = response.jsResponse.getJSONObject("detail");
                            } catch (Exception e) {
                                Log.e(TAG, "", e);
                                // If "detail" cannot be read, cookies are cleared and the request
                                // is retried once; a second failure reaches the outer catch and
                                // the result stays null.
                                LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
                                response = LPApplication.getInstance().getAccountService()
                                        .httpRequestWrapper(url, null, false);
                                js = response.jsResponse.getJSONObject("detail");
                            }
                            // Only Mail.ru, VK and Odnoklassniki have keys here; for Facebook or
                            // Google the result stays null and onPostExecute finishes.
                            switch (social) {
                                case MAILRU_SOCIAL:
                                    result = js.getString("mr");
                                    break;
                                case VK_SOCIAL:
                                    result = js.getString("vk");
                                    break;

                                case ODNOCLASSNIKI_SOCIAL:
                                    result = js.getString("od");
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (result == null) {
                        finish();
                        return;
                    }
                    tmpResult = result;
                    // Loads the URL on the UI thread, as WebView calls require.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl(tmpResult);
                        }
                    });
                }
            };
            task.executeInThreadPool(new Integer[] {social});
        }
    }

    /**
     * Posts the given token to the oauth endpoint, turns the returned sess into the session
     * cookie, then sets the result or restarts in WebView mode depending on errno.
     */
    private void requestSocialAuthServer(int social_id, String token, String user_id, String expires_in, String email) {
        LPAsyncTask<Integer, Void, LPResponse> task = new LPAsyncTask<Integer, Void, LPResponse>(this,
                "connect to " + socName[social_id]) {

            @Override
            protected LPResponse doInBackground(Integer... params) {
                // Clears cookies and resets the profile structure before the request so no earlier
                // user's session or profile data is carried into this sign-in.
                LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
                ProfileManager.initProfileStructure();

                int socialIndex = params[0];

                ArrayList<BasicNameValuePair> params1 = new ArrayList<BasicNameValuePair>();
                String serverId = OSYS_SERVER_IDS[socialIndex];
                params1.add(new BasicNameValuePair(REQUEST_SOCIAL_ID, serverId));
                params1.add(new BasicNameValuePair(REQUEST_PARAM_TOKEN, token));
                // User id and expiry are sent only when non-empty; email is sent only for VK.
                if (user_id != null && !user_id.isEmpty()) {
                    params1.add(new BasicNameValuePair(REQUEST_PARAM_USER_ID, user_id));
                }
                if (expires_in != null && !expires_in.isEmpty()) {
                    params1.add(new BasicNameValuePair(REQUEST_PARAM_EXPIRES, expires_in));
                }
                if (social_id == VK_SOCIAL) {
                    if (email != null && !email.isEmpty()) {
                        params1.add(new BasicNameValuePair(REQUEST_PARAM_EMAIL, email));
                    }
                }
                LPResponse response = LPApplication.getInstance().getAccountService()
                        .httpRequestWrapper(SERVER_REQUEST_URL, params1, false);

                Log.v("TEST", "response:" + response.errno);
                return response;
            }

            @Override
            protected void onPostExecute(final LPResponse response) {
                super.onPostExecute(response);
                // The reply is handled on a new thread because getIntentWithParamsForRegister
                // calls the account service.
                new Thread() {

                    @Override
                    public void run() {
                        // The cookie store is emptied again so that only the ext_session cookie
                        // set below is persisted.
                        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
                        int errno = response.errno;
                        try {
                            // The sess field may sit inside "detail" or at the top level; a
                            // missing sess or bad JSON sets errno to -1, which takes the default
                            // branch.
                            JSONObject js = new JSONObject(response.strServerResponse);
                            if (js.has("detail")) {
                                js = js.getJSONObject("detail");
                            }
                            String sess = js.getString("sess");
                            URI uri = new URI(LPApplication.BASE_SERVER_API_URL);
                            HttpCookie cookie = new HttpCookie("ext_session", sess);
                            cookie.setVersion(0);
                            cookie.setDomain(".datingsite.example");
                            cookie.setPath("/");
                            LPCookieManager.getInstance().getCookieStore().add(uri, cookie);
                            LPCookieManager.getInstance().saveCookieToPersistStorage(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            errno = -1;
                        }
                        Intent intent;
                        switch (errno) {
                            // Codes 0 and 2 report LOGIN_SOCIAL_NEW_USER with the registration
                            // extras; the default branch finishes with RESULT_CANCELED.
                            case 0:
                            case 2:
                                intent = getIntentWithParamsForRegister();
                                setResult(LOGIN_SOCIAL_NEW_USER, intent);
                                break;
                            // Code 12 clears the saved social data, restarts this screen in
                            // WebView mode for the same network, finishes this instance and logs
                            // the request details; the token itself is not put into the logged
                            // map.
                            case 12:
                                LPApplication.getInstance().clearSocialAuthData();
                                intent = new Intent(mContext, LoginSocialAuthorizationActivity.class);
                                intent.putExtra(EXP_USE_OLD_WEB_AUTH, true);
                                intent.putExtra(PARAM_SOCIAL, social_id);
                                startActivity(intent);
                                finish();

                                HashMap<String, String> reqData = new HashMap<>();
                                reqData.put("serverResponse", response.strServerResponse);
                                reqData.put("social_id", String.valueOf(social_id));
                                reqData.put("user_id", user_id);
                                reqData.put("expires_in", expires_in);
                                reqData.put("email", email);
                                reqData.put("response.errno", String.valueOf(response.errno));
                                FlurryAgent.logEvent("requestSocialAuthServer", reqData);
                                return;
                            default:
                                break;
                        }
                        finish();
                    }
                }.start();
            }
        };
        task.executeInThreadPool(new Integer[] {social_id});

    }

    /**
     * Builds the result extras for registration from the current user info, unwrapping "detail"
     * when present; fields the server omits are left out, except photourl, which defaults to "".
     */
    private Intent getIntentWithParamsForRegister() {
        LPResponse userInfo = LPApplication.getInstance().getAccountService().getUserInfo();

        JSONObject jsResponse = userInfo.jsResponse;
        if (jsResponse.has("detail")) {
            jsResponse = jsResponse.optJSONObject("detail");
        }

        String login = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The email passed in the extras is the login fallback; a "login" field from the
            // server replaces it.
            login = bundle.getString(EXP_USER_EMAIL);
        }
        if (jsResponse.has("login")) {
            login = jsResponse.optString("login");
        }
        String nick = null;
        if (jsResponse.has("name")) {
            nick = jsResponse.optString("name");
        }
        String sex = null;
        if (jsResponse.has("pol")) {
            sex = jsResponse.optString("pol");
        }
        String sexPref = null;
        if (jsResponse.has("looksex")) {
            sexPref = jsResponse.optString("looksex");
        }
        String birthDay = null;
        // The three parts are joined with dots as given, without padding, e.g. bday "5", bmonth
        // "3", byear "1990" give "5.3.1990"; if any part is missing no birthday is put.
        if (jsResponse.has("bday") && jsResponse.has("bmonth") && jsResponse.has("byear")) {
            birthDay = String.format("%s.%s.%s", jsResponse.optString("bday"), jsResponse.optString("bmonth"),
                    jsResponse.optString("byear"));
        }
        String photourl = "";
        if (jsResponse.has("foto")) {
            photourl = jsResponse.optString("foto");
        }
        Intent intent = new Intent();
        intent.putExtra("social_auth", true);
        // The network's display name comes from socName at the same index as socialNetworkId.
        intent.putExtra("social_name", socName[socialNetworkId]);
        intent.putExtra("social_id", socialNetworkId);
        if (null != login) {
            intent.putExtra("login", login);
        }
        if (null != nick) {
            intent.putExtra("nick", nick);
        }
        if (null != birthDay) {
            intent.putExtra("birthday", birthDay);
        }
        if (null != sex) {
            intent.putExtra("sex", sex);
        }
        if (null != sexPref) {
            intent.putExtra("sexpref", sexPref);
        }
        intent.putExtra("photourl", photourl);
        intent.putExtra("social_id", socialNetworkId);
        return intent;
    }
}
