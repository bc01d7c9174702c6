/*
 * A blocking client for the dating server's API that also holds the logged-in user, with each
 * request sent through one HttpUtil that reports back through the listener methods here. Most
 * methods build name/value pairs, send a GET or POST to a path under the API base URL, and return
 * the LPResponse. Answers that describe the own profile go through fillUser, which swaps or
 * updates the shared user and saves it. Session recovery is driven by HttpUtil calling reAuth and
 * sendAPIToken. The methods that show popups or toasts run their request in an LPAsyncTask and act
 * on the main thread afterwards.
 */
package ru.zendavex.backend;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.PopupWindow;

import com.activeandroid.sebbia.query.Select;
import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.Interest.Interest;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Region;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.ui.NoConnectionActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.WorksOnServerStub;
import ru.zendavex.utill.BuyPremiumHelper;
import ru.zendavex.utill.HttpUtil;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.Settings;
import ru.zendavex.utill.vending.IabHelper;
import ru.zendavex.utill.vending.IabResult;
import ru.zendavex.utill.vending.Purchase;

/**
 * The server API client and the holder of the logged-in user. Every request goes through one
 * HttpUtil, whose state listener this is. Request methods block; the few "async" and void ones
 * that callers run on the main thread send in the background.
 */
public class AccountService implements HttpUtil.HttpStateListener {

    /**
     * Not referenced in this class.
     */
    public static final int PAYMENT_SYSTEM_ALL = 255;
    /**
     * Sent as "system" when a Play purchase is confirmed.
     */
    public static final int PAYMENT_SYSTEM_GOOGLE = 10;
    /**
     * Request code for the Play purchase screen; the screen that receives its result must pass it
     * to the billing helper.
     */
    public static final int PLAY_PURCHASE_REQUEST_CODE = 10001;

    private final HttpUtil httpUtil;
    /**
     * Volatile because background tasks replace it through fillUser, initUser and logout while
     * screens read it on the main thread.
     */
    private volatile User user;

    /**
     * The user of the last session is restored from the database, so getUser() works at start.
     */
    public AccountService() {
        httpUtil = new HttpUtil(this);
        // The first saved User row, or null on first start; initORMData runs before it is used.
        User cached = new Select().from(User.class).executeSingle();
        if (cached != null) {
            cached.initORMData();
        }
        user = cached;
    }

    public User getUser() {
        return user;
    }

    public HttpUtil getHttpUtil() {
        return httpUtil;
    }

    /**
     * @param showMessage toast the missing connection
     */
    public boolean isOnline(boolean showMessage) {
        boolean online = httpUtil.isOnline();
        if (!online && showMessage) {
            LPApplication.getInstance().showToast(R.string.err_no_internet);
        }
        return online;
    }

    public void cancelAllHttpRequests() {
        // Cancels every call queued or running in the shared HTTP client's dispatcher, not just
        // the ones started here.
        LPApplication.getHttpClient().dispatcher().cancelAll();
    }

    /**
     * A url not starting with "http" is a path under BASE_SERVER_API_URL.
     */
    public LPResponse httpRequestWrapper(String url, ArrayList<? extends NameValuePair> params, boolean requestPost) {
        // The wildcard list is copied into a plain list of NameValuePair; a null list stays null.
        return httpUtil.httpRequestWrapper(url(url), params == null ? null : new ArrayList<NameValuePair>(params), requestPost);
    }

    private static String url(String path) {
        return path.startsWith("http") ? path : LPApplication.BASE_SERVER_API_URL + path;
    }

    /**
     * Name/value pairs; a null value leaves its pair out.
     */
    private static ArrayList<NameValuePair> params(Object... nameValues) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        // Reads the arguments two at a time, so a trailing name without a value is ignored. For
        // example, params("a", 1, "b", null) gives [a=1], and params("x") gives an empty list.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            if (nameValues[i + 1] != null) {
                list.add(new BasicNameValuePair(String.valueOf(nameValues[i]), String.valueOf(nameValues[i + 1])));
            }
        }
        return list;
    }

    private LPResponse get(String path, Object... nameValues) {
        return httpRequestWrapper(path, params(nameValues), false);
    }

    private LPResponse post(String path, Object... nameValues) {
        return httpRequestWrapper(path, params(nameValues), true);
    }

    private void postInBackground(final String path, final ArrayList<NameValuePair> params) {
        // The answer is discarded; nothing is shown on the main thread.
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... voids) {
                return httpRequestWrapper(path, params, true);
            }
        }.executeInThreadPool();
    }

    /**
     * An own-profile answer becomes the current user (the same object while the login stays).
     */
    private LPResponse fillUser(LPResponse response) {
        // A failed answer leaves the current user unchanged.
        if (response.ok) {
            String login = response.jsResponse.optString("login", "");
            User current = user;
            // Same login keeps the same object, so holders of it see the update; for example, user
            // "a" answered with login "a" is updated in place.
            User newUser = current != null && login.equals(current.login) ? current : new User();
            // A different login means a new User, and the old user's saved row is removed if it
            // has one.
            if (current != null && current != newUser && current.getId() != null) {
                current.delete();
            }
            newUser.updateUserData(response.jsResponse);
            newUser.saveUser();
            user = newUser;
        }
        return response;
    }

    // ---- HttpStateListener

    /**
     * Logs in again with the saved login and password. Returns true (HttpUtil then ends the waiting
     * requests) when that is impossible, after starting the home screen's logout.
     */
    @Override
    public boolean reAuth() {
        String login = Settings.getLastUserLogin();
        String password = Settings.getLastUserLogin2();
        // An empty saved login or password skips the attempt and goes straight to logout.
        if (!login.isEmpty() && !password.isEmpty()) {
            // Tagged "ra" so it gets through while HttpUtil holds back other requests; a success
            // also refreshes the current user.
            LPResponse response = fillUser(httpUtil.httpRequestWrapper(url("a-login/"),
                    params("login", login, "pass", password), -1, "", "ra", true));
            if (response.ok) {
                return false;
            }
        }
        final UserHomeActivity home = UserHomeActivity.getInstance();
        if (home != null) {
            // Called on a request thread, so the logout task is started on the UI thread.
            home.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An AsyncTask runs only once, so it is started only while still PENDING;
                    // repeated failed re-auths do not start it twice.
                    if (home.logoutTask.getStatus() == AsyncTask.Status.PENDING) {
                        home.logoutTask.executeInThreadPool();
                    }
                }
            });
        }
        return true;
    }

    @Override
    public void showServerWarning(String warn) {
        LPApplication.getInstance().showToast(warn);
    }

    /**
     * Fetches a new API token (the server sets it as a cookie); sent with the "ra" tag, which HttpUtil
     * lets through while it waits for the token.
     */
    @Override
    public boolean sendAPIToken() {
        // An empty string is sent when there is no device id.
        String device = LPApplication.android_id_md5;
        return httpUtil.httpRequestWrapper(url("a-token/"), params("device", device != null ? device : "", "app", "android"),
                -1, "", "ra", false).ok;
    }

    @Override
    public void connectionGone() {
        LPApplication app = LPApplication.getInstance();
        // NEW_TASK is needed to start an activity from the application context; SINGLE_TOP keeps a
        // copy already on top from being stacked again.
        app.startActivity(new Intent(app, NoConnectionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Override
    public void worksOnServerStub() {
        LPApplication app = LPApplication.getInstance();
        // CLEAR_TASK empties the task, so the stub becomes the only screen.
        app.startActivity(new Intent(app, WorksOnServerStub.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * The server kept failing: the app tells so and closes its screens.
     */
    @Override
    public void quitApp() {
        LPApplication.getInstance().showToast(R.string.err_internet_failed);
        // Services are stopped before the screens close.
        LPApplication.getInstance().stopServices();
        final UserHomeActivity home = UserHomeActivity.getInstance();
        if (home != null) {
            home.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // finishAffinity must run on the UI thread; it closes the home screen and the
                    // screens below it in the same task.
                    home.finishAffinity();
                }
            });
        }
    }

    @Override
    public void devServerError() {
        LPApplication.getInstance().showToast(R.string.err_unknown);
    }

    // ---- account and session

    /**
     * Reloads the current user. Before authorisation a refused session drops the cached user (later
     * HttpUtil logs in again itself).
     */
    public LPResponse initUser() {
        LPResponse response = get("a-myprofile");
        // The check uses errno together with the app status: once the user is authorised, a
        // refused session is left for HttpUtil's re-auth and the cached user is kept.
        if (response.errno == LPResponse.AUTH_REQUIRED
                && LPApplication.getInstance().getApplicationStatus() < LPApplication.APP_STATUS_USER_AUTH) {
            // Cleared before fillUser, which leaves user as it is when the answer is not ok.
            user = null;
        }
        return fillUser(response);
    }

    /**
     * The four flags are not sent.
     */
    public LPResponse authUser(String login, String password, boolean justRegistered, boolean b2, boolean b3, boolean b4) {
        return fillUser(post("a-login/", "login", login, "pass", password));
    }

    public LPResponse logoutUser() {
        // Sent with the "lo" tag through HttpUtil's tagged overload.
        LPResponse response = httpUtil.httpRequestWrapper(url("a-logout/"), null, -1, "", "lo", true);
        // Cookies and the user are cleared whether or not the server accepted the logout.
        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
        user = null;
        return response;
    }

    /**
     * The location ids are sent for the given objects only; the flag is not sent.
     */
    public LPResponse createNewUser(String login, String password, String nick, String birthday, int orientation,
                                    String sex, String spol, Country country, Region region, City city, boolean flag,
                                    String purpose, double lon, double lat, String captchaToken, String code) {
        return post("a-register/", "login", login, "pass", password, "name", nick, "birthday", birthday,
                "orient", orientation, "sex", sex, "spol", spol, "country", country != null ? country.id : null,
                "region", region != null ? region.id : null, "city", city != null ? city.id : null,
                "m_purp", purpose, "lon", lon, "lat", lat, "capserv", captchaToken, "capcode", code);
    }

    public LPResponse regcheck(String value, String checkType) {
        return get("a-regcheck/", "type", checkType, "value", value);
    }

    public LPResponse remindPassword(String login) {
        return post("a-remind/", "login", login);
    }

    /**
     * A right code logs in; the login is kept for re-auth.
     */
    public LPResponse remindPassword(String login, String code) {
        LPResponse response = post("a-remind/", "login", login, "code", code);
        if (response.ok) {
            // The login from the answer is preferred; the typed login is used only when the answer
            // has none.
            Settings.setLastUserLogin(response.jsResponse.optString("login", login));
        }
        return response;
    }

    /**
     * The new password is kept for re-auth.
     */
    public LPResponse newPassword(String newPassword, String confirm) {
        LPResponse response = post("a-newpass/", "pass", newPassword, "pass2", confirm);
        if (response.ok) {
            Settings.setLastUserLogin2(newPassword);
        }
        return response;
    }

    public LPResponse deleteAccount() {
        // The user is only dropped when the server confirms the deletion.
        LPResponse response = post("a-delete_account/");
        if (response.ok) {
            user = null;
        }
        return response;
    }

    public LPResponse getUserInfo() {
        return get("a-social_info/");
    }

    // ---- profile schema, blocks, constants

    public LPResponse initProfile() {
        return get("a-schema/");
    }

    public void editBlock(UserBlock block) {
        // The block name goes first; any attribute with a null or empty name is left out.
        ArrayList<NameValuePair> params = params("block", block.name);
        for (UserBlockAttr attr : block.getListAttr()) {
            if (attr.name != null && !attr.name.isEmpty()) {
                params.add(new BasicNameValuePair(attr.name, attr.getValue()));
            }
        }
        // A failed save keeps the block marked as changed.
        if (httpRequestWrapper("a-editblock/", params, true).ok) {
            block.setChanged(false);
        }
    }

    /**
     * Loads the constants dictionary in the background, keeps it in Settings and fills the sticker and
     * cover maps from it.
     */
    public void getConstantDictionaryAsync() {
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... voids) {
                // Qualified because AsyncTask declares its own get(), which would hide this
                // class's get inside the anonymous task.
                LPResponse response = AccountService.this.get("a-const/");
                if (response.ok) {
                    // The raw answer string is saved in Settings and the parsed object is set on
                    // LPApplication before the sticker and cover data are filled.
                    Settings.putConstDictionary(response.strServerResponse);
                    LPApplication.constantDictionary = response.jsResponse;
                    LPApplication.getInstance().getStickerData();
                    LPApplication.getInstance().getCoverData();
                }
                return response;
            }
        }.executeInThreadPool();
    }

    // ---- other users, photos, interests

    public LPResponse loadOtherUserProfile(AbstractUser user) {
        LPResponse response = get("a-user/", "login", user.login);
        // On success the result of updateUserData is returned instead of the raw answer.
        return response.ok ? user.updateUserData(response.jsResponse) : response;
    }

    public LPResponse loadAllAlbum(AbstractUser user) {
        LPResponse response = get("a-albums/", "login", user.login);
        if (response.ok) {
            user.initAllAlbums(response.jsResponse);
        }
        return response;
    }

    public LPResponse loadUserMainAlbum() {
        LPResponse response = get("a-photos/");
        User current = user;
        // The main album is saved only when there is a current user.
        if (response.ok && current != null) {
            current.initMainAlbum(response.jsResponse);
            current.saveUser();
        }
        return response;
    }

    public LPResponse deletePhotoFromAlbum(Album album, Photo photo) {
        // The album id is sent as "sys" for the main album and as "num" for other albums.
        return post("a-delfoto/", "id", photo.id, album.isMain ? "sys" : "num", album.id);
    }

    /**
     * @param user null for the current user
     */
    public LPResponse loadUserInterests(OtherUser user) {
        // A null user sends no login pair, because params drops null values, and the answer fills
        // the current user's interests.
        LPResponse response = get("a-usertags/", "login", user != null ? user.login : null);
        return initInterests(user != null ? user : this.user, response);
    }

    public LPResponse addUserInterest(Interest interest) {
        // A typed interest with no positive id sends only its trimmed name; a chosen one also
        // sends its id.
        return initInterests(user, post("a-addtag/", "id", interest.getId() > 0 ? interest.getId() : null,
                "name", interest.getName().trim()));
    }

    public LPResponse removeUserInterest(int unused, int interestId) {
        // The answer is applied to the current user's interests.
        return initInterests(user, post("a-deltag/", "id", interestId));
    }

    private static LPResponse initInterests(AbstractUser owner, LPResponse response) {
        // With no owner, for example when logged out, the answer is still returned but applied
        // nowhere.
        if (response.ok && owner != null) {
            owner.initUserInterests(response.jsResponse);
        }
        return response;
    }

    public LPResponse loadInterest(String suggestion) {
        return get("a-tags/", "q", suggestion);
    }

    public LPResponse loadLocation(int filterType, String suggestion) {
        return get("a-locations/", "type", filterType, "q", suggestion);
    }

    // ---- search, game, likes

    public LPResponse loadDatingGamePeople(ArrayList<? extends NameValuePair> params) {
        // Callers build the whole query for these searches themselves.
        return httpRequestWrapper("a-search_game/", params, false);
    }

    public LPResponse loadPeopleOther(ArrayList<? extends NameValuePair> params) {
        return httpRequestWrapper("a-search/", params, false);
    }

    public LPResponse loadMeetingList(ArrayList<? extends NameValuePair> params) {
        return httpRequestWrapper("a-meetings/", params, false);
    }

    public LPResponse loadSympathy(int type, int page) {
        return get("a-sympathy/", "type", type, "page", page);
    }

    public LPResponse setLike(String login, int vote, int fromGame) {
        // All three values are sent as strings.
        return post("a-like/", "login", login, "like", vote, "game", fromGame);
    }

    public LPResponse complain(String login, int reason, String comment) {
        return post("a-complain/", "login", login, "reason", reason, "text", comment);
    }

    // ---- contacts and messages

    public LPResponse moveToDir(String login, String dir) {
        return post("a-movetodir/", "login", login, "dir", dir);
    }

    public LPResponse loadContacts(String login) {
        return get("a-contacts/", "login", login);
    }

    public void markAllMessagesAsReaded(String login) {
        post("a-read/", "login", login);
    }

    public LPResponse sendMessage(String login, ChatMessage msg, String captchaToken, String code) {
        return post("a-send/", "login", login, "msg", msg.message, "attach", msg.attachData,
                "capserv", captchaToken, "capcode", code);
    }

    // ---- meetings

    public LPResponse getMyMeeting() {
        return get("a-meeting/");
    }

    public LPResponse getUserMeeting(String login) {
        return get("a-meeting/", "login", login);
    }

    public LPResponse getMyAnswerStatus(String meetingId) {
        return get("a-meeting_status/", "id", meetingId);
    }

    public LPResponse createMeeting(int type) {
        return post("a-meeting_create/", "type", type);
    }

    public LPResponse deleteMeeting(int meetingId) {
        return post("a-meeting_delete/", "id", meetingId);
    }

    public LPResponse subscribeMeeting(String meetingId) {
        return post("a-meeting_subscribe/", "id", meetingId);
    }

    public LPResponse unsubscribeMeeting(String meetingId) {
        return post("a-meeting_unsubscribe/", "id", meetingId);
    }

    public LPResponse meetingRespondentStatus(String status, String login) {
        return post("a-meeting_answer/", "status", status, "login", login);
    }

    // ---- geo chats, location

    public LPResponse getOtherUserProfile(long chatId, long userId) {
        return get("a-geochat_user/", "chat_id", chatId, "user_id", userId);
    }

    public LPResponse geoChatDatingUser(long chatId, long userId) {
        return post("a-geochat_dating/", "chat_id", chatId, "user_id", userId);
    }

    public LPResponse geoChatBlockUser(long chatId, long userId) {
        return post("a-geochat_block/", "chat_id", chatId, "user_id", userId);
    }

    public LPResponse updateLocation(Long x, Long y) {
        return post("a-location/", "x", x, "y", y);
    }

    // ---- payments and statistics

    /**
     * Asks the server for a service. One it grants at once (a free sticker set) refreshes the user;
     * one to be paid opens the buy-premium popup over the home screen. Statistics pairs without a
     * value (e.g. a contact's unknown track) are left out.
     */
    public void makePaymentServiceRequest(final View anchor, String service, List<? extends NameValuePair> statParams) {
        final ArrayList<NameValuePair> stat = new ArrayList<NameValuePair>();
        // Pairs without a value are dropped once here, and the same filtered list goes both to the
        // server and to the buy popup.
        for (NameValuePair pair : statParams) {
            if (pair.getValue() != null) {
                stat.add(pair);
            }
        }
        final ArrayList<NameValuePair> params = params("service", service);
        params.addAll(stat);
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... voids) {
                LPResponse response = httpRequestWrapper("a-service/", params, true);
                // paid == 1 means granted: the user is reloaded synchronously on the worker thread
                // before onPostExecute runs.
                if (response.ok && response.jsResponse.optInt("paid") == 1) {
                    initUser();
                }
                return response;
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);
                if (!response.ok) {
                    LPApplication.getInstance().showToast(String.valueOf(response.strErr));
                } else if (response.jsResponse.optInt("paid") == 0) {
                    showBuyPremium(anchor, stat);
                }
            }
        }.executeInThreadPool();
    }

    private void showBuyPremium(View anchor, ArrayList<NameValuePair> statParams) {
        UserHomeActivity home = UserHomeActivity.getInstance();
        // Nothing is shown without a home screen to attach to or without a logged-in user.
        if (home == null || user == null) {
            return;
        }
        LPPopupWindow popup = LPApplication.getInstance().showFullScreenPopup(home, R.id.buy_premium_popup_root,
                R.layout.popup_buy_premium, anchor, null);
        popup.show();
        new BuyPremiumHelper(home, popup.getContentView(), user, popup, statParams)
                .switchBuyPremiumPage(LPApplication.getInstance().googleInventory != null
                        ? BuyPremiumHelper.BUY_PREMIUM_METHOD_GOOGLE_PLAY : BuyPremiumHelper.BUY_PREMIUM_METHOD_PAY_FROM_PHONE);
    }

    /**
     * Buys GOOGLE_SKU_SUBS_LIST[productIndex] through Google Play (the home screen hands the purchase
     * screen's result to LPApplication.mHelper.handleActivityResult). A purchase is confirmed with the
     * server; a failure shows the billing helper's message.
     */
    public void runBuyPremiumPlayGoogleSequence(final PopupWindow popup, int productIndex, boolean flag,
                                                final ArrayList<NameValuePair> statParams) {
        IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // Both a failed result and a missing purchase take the failure path: a toast, and
                // a statistics event built with code 2.
                if (result.isFailure() || purchase == null) {
                    LPApplication.getInstance().showToast(result.toString());
                    LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(statParams, 2), null);
                    return;
                }
                // On success the statistics are posted and a code 1 event is sent before the
                // purchase is confirmed with the server.
                addPremiumStatistic(statParams);
                LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(statParams, 1), null);
                // The service is always "elite" here; price and currency are not known for a Play
                // purchase.
                makePaymentConfirmation("elite", purchase.getSku(), purchase.getToken(), null, null, purchase,
                        PAYMENT_SYSTEM_GOOGLE, popup);
            }
        };
        if (LPApplication.mHelper == null) {
            // Without a billing helper the listener is called directly with a failure result, so
            // the same failure path runs.
            listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing is not set up."), null);
        } else {
            LPApplication.mHelper.launchSubscriptionPurchaseFlow(UserHomeActivity.getInstance(),
                    LPApplication.GOOGLE_SKU_SUBS_LIST[productIndex], PLAY_PURCHASE_REQUEST_CODE, listener,
                    user != null ? user.login : "");
        }
    }

    /**
     * Tells the server about a Play purchase. A confirmed one refreshes the user (now premium) and
     * closes the buy popup; a refusal is shown only when the user is buying (popup given).
     */
    public void makePaymentConfirmation(String service, String sku, String token, String price, String currency,
                                        Purchase purchase, int paymentSystem, final PopupWindow popup) {
        // Only service, sku, token and system are sent; price, currency and purchase are not.
        final ArrayList<NameValuePair> params = params("service", service, "sku", sku, "token", token, "system", paymentSystem);
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... voids) {
                LPResponse response = httpRequestWrapper("a-payconfirm/", params, true);
                if (response.ok) {
                    // Reloaded on the worker thread so the user is already premium when the popup
                    // closes.
                    initUser();
                }
                return response;
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);
                // Without a popup the confirmation runs silently, with no toast either way.
                if (popup == null) {
                    return;
                }
                if (response.ok) {
                    popup.dismiss();
                } else {
                    LPApplication.getInstance().showToast(String.valueOf(response.strErr));
                }
            }
        }.executeInThreadPool();
    }

    public LPResponse requestPaymentWithPhoneNumber(String phone, String price, String service, String track) {
        return post("a-pay_phone/", "phone", phone, "amount", price, "service", service, "track", track);
    }

    public LPResponse requestPaymentWithCreditCard(String price, String service, String track, boolean recurrent) {
        // The flag is sent as 1 or 0.
        return post("a-pay_card/", "amount", price, "service", service, "track", track, "recurrent", recurrent ? 1 : 0);
    }

    public LPResponse unsubscribePremium(String serviceType) {
        return post("a-unsubscribe/", "srv", serviceType);
    }

    public void addPremiumStatistic(ArrayList<? extends NameValuePair> params) {
        // Copied into a plain list so the background task gets its own list.
        postInBackground("a-paystat/", new ArrayList<NameValuePair>(params));
    }

    public void sendServerNotify(String name, String value) {
        // Sends a single name/value pair.
        postInBackground("a-notify/", params(name, value));
    }
}
