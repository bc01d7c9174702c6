/*
 * Sends requests to the server through OkHttp and turns each answer into an LPResponse, retrying
 * failed attempts after a delay that starts at one second and doubles. The httpRequestWrapper
 * overloads fill in defaults, such as error text from a resource id and the request tag, then all
 * call sendHttp and show any "warn" field through the listener. sendHttp builds a GET URL or a
 * multipart form and loops over attempts, reacting to the errno codes for server stub, API token
 * and authorization. The static flags are shared by every instance, so while one request
 * re-authorizes the others pause without using up attempts. sendMultiPart uploads one file in a
 * single attempt.
 */
package ru.zendavex.utill;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.wonder.dating.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;

/**
 * Механизм запросов к серверу.
 * Отсылает HTTP запрос, обрабатывает ошибки, повторяет запрос при необходимости.
 * При неудаче - задержка перед повтором, удваивающаяся с каждой попыткой.
 */
public class HttpUtil {
    public static final String TAG = "HTTP";
    /**
     * Values for typeOfUpload in sendMultiPart: ADD_FOTO names the file part "addfoto", and any
     * other value names it "addfile".
     */
    public static final int ADD_FILE = 1;
    public static final int ADD_FOTO = 2;
    /**
     * Counted attempts in sendHttp; passes made while waitForAuth is set are not counted.
     */
    private static final int MAX_ATTEMPTS_COUNT = 3;
    /**
     * Set while a token send or re-authorization runs; meanwhile sendHttp skips executing every
     * request except those tagged "ra" or "lo".
     */
    private static volatile boolean waitForAuth;
    /**
     * Holds the last result of reAuth; while true, sendHttp returns -1 after a pass that gives no
     * response, until resetState clears it.
     */
    private static volatile boolean needLogout;
    /**
     * Read and changed only under the HttpUtil class lock: set to 1 when a thread starts reAuth
     * and decremented on each AUTH_REQUIRED check, so one later check returns at once while
     * waitForAuth is set and the next one starts reAuth again.
     */
    private static int waitForAuthCounter;
    private final HttpStateListener httpListener;
    private InternetStatus internetStatus;
    /**
     * Failed passes on this instance, outside any reauth wait, across calls; any successful HTTP
     * status resets it, and at 9 the app is told to quit.
     */
    private int totalBadRequestCount = 0;
    int count = 20;

    public HttpUtil(HttpStateListener httpListener) {
        this.httpListener = httpListener;
        // Network state is read through the application context, not the listener's.
        internetStatus = new InternetStatus(LPApplication.getInstance());
    }

    public boolean isOnline() {
        return internetStatus.isOnline();
    }

    public interface HttpStateListener {
        /**
         * The result is stored in needLogout: false repeats the request at once, true makes it
         * return -1.
         */
        boolean reAuth();

        void showServerWarning(String warn);

        /**
         * True makes sendHttp repeat the same attempt at once, without counting it or sleeping.
         */
        boolean sendAPIToken();

        /**
         * Called by this class only when the application status is at least APP_STATUS_USER_AUTH.
         */
        void connectionGone();

        void worksOnServerStub();

        /**
         * Called by sendHttp after 9 failed passes on one instance.
         */
        void quitApp();

        void devServerError();
    }

    /**
     * Server warnings in a "warn" field are shown for every request, whatever its errno; a raw
     * "get" answer has no JSON to hold one.
     */
    public LPResponse httpRequestWrapper(String requestURL, ArrayList<NameValuePair> params,
                                         int tokenErrno, String tokenErrMessage,
                                         String requestTag, boolean requestPost) {
        LPResponse res = sendHttp(requestURL, params, tokenErrno, tokenErrMessage, requestTag, requestPost);
        // jsResponse is null for "get" answers and for the network and stub errors built below, so
        // those can't carry a warning.
        String warn = res.jsResponse == null ? null : res.jsResponse.optString("warn", null);
        if (warn != null && !warn.isEmpty()) {
            httpListener.showServerWarning(warn);
        }

        return res;
    }

    public LPResponse httpRequestWrapper(String requestURL, ArrayList<NameValuePair> params,
                                         int errNo, int idError, boolean requestPost) {

        // An idError of zero or less gives an empty error text; the tag TAG is not "get", "ra" or
        // "lo", so the answer is parsed as JSON and the request waits while another one
        // re-authorizes.
        return httpRequestWrapper(requestURL, params, errNo,
                idError > 0 ? LPApplication.getInstance().getResources().getString(idError) : "",
                TAG, requestPost);
    }

    public LPResponse httpRequestWrapper(String requestURL, ArrayList<NameValuePair> params,
                                         int idError, boolean requestPost) {
        // With errno -1, a JSON answer without an "errno" field is reported as -1.
        return httpRequestWrapper(requestURL, params, -1, idError, requestPost);
    }

    public LPResponse httpRequestWrapper(String requestURL, ArrayList<NameValuePair> params, boolean requestPost) {
        return httpRequestWrapper(requestURL, params, R.string.err_internet_failed, requestPost);
    }

    public LPResponse httpRequestWrapper(String requestURL, ArrayList<NameValuePair> params, int tokenErrno, int idError,
                                         boolean requestPost, String uiAction) {
        // A null or empty uiAction falls back to TAG; any other value becomes the request tag, so
        // "get", "ra" or "lo" change how sendHttp handles the request.
        return httpRequestWrapper(requestURL, params, tokenErrno,
                idError > 0 ? LPApplication.getInstance().getResources().getString(idError) : "",
                (uiAction == null || uiAction.isEmpty()) ? TAG : uiAction, requestPost);
    }

    /**
     * Отправка запроса на сервер и обработка типовых ошибок, повторение запроса при необходимости.
     * Исходная точка запросов к Серверу.
     *
     * @param requestURL   - строка типа: http://....
     * @param params       - ArrayList<NameValuePair>
     * @param tokenErrno   - номер ошибки после сгорания токена
     * @param tokenErrMess - текст ошибки после сгорания токена
     * @param requestTag   - тип запроса ("get" - вернуть ответ без разбора json)
     * @return LPResponse - строка json ответа.
     */
    public LPResponse sendHttp(String requestURL, ArrayList<NameValuePair> params,
                               int tokenErrno, String tokenErrMess, String requestTag, boolean requestPost) {

        Response response = null;
        String errMess = "";
        int errNo = -1;
        JSONObject jsResponse;
        // Seconds to sleep after a failed or skipped pass; it doubles each time: 1, 2, 4.
        int prevDelay = 1;
        Uri.Builder builder = Uri.parse(requestURL).buildUpon();

        MultipartBody.Builder postBuilder = null;
        String postData = "";    //just for testing

        // POST parameters become multipart form fields and GET parameters become query parameters;
        // postData only feeds the log.
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                if (requestPost) {
                    if (postBuilder == null) {
                        postBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    }
                    postBuilder.addFormDataPart(params.get(i).getName(), params.get(i).getValue());
                    // add to form
                    postData = postData + params.get(i).getName() + "=" + params.get(i).getValue() + "&";
                } else {
                    //add to URL
                    builder.appendQueryParameter(params.get(i).getName(), params.get(i).getValue());
                }
            }
        }
        Log.w("TEST", "builderOk.toString():" + builder.build().toString());
        String builderOk = builder.build().toString();

        // The request is built once and reused on every attempt, with the same headers each time.
        Request.Builder builderOkHTTP = new Request.Builder().url(builderOk)
                .addHeader("Referer", LPApplication.getInstance().getResources().getString(R.string.REFERRER))
                .addHeader("User-Agent", LPApplication.getInstance().getResources().getString(R.string.USER_AGENT) + LPApplication.USER_AGENT_VERSION)
                .addHeader("Content-Language", LPApplication.currentLocale.getLanguage());


        if (requestPost) {
            // A POST with null or empty params gets no body and so goes out as a GET.
            if (postBuilder != null) {
                builderOkHTTP.post(postBuilder.build());
                Log.v("TEST", "postData.toString():" + postData);
            }
        }

        Request request = builderOkHTTP.build();
        LPCookieManager.getInstance().getCookie("ext_session");

        // Remaining counted attempts; 3 failures sleep 1 + 2 + 4 = 7 seconds in all before the
        // generic error.
        int r = MAX_ATTEMPTS_COUNT;
        while (r > 0) {
            response = null;

            // A fresh Call each pass, since an OkHttp Call can be executed only once.
            Call call = LPApplication.getHttpClient().newCall(request);

            if (call.isCanceled()) {
                return new LPResponse();
            }
            // Offline is checked before each pass and ends the request at once with
            // CONNECTION_GONE, without retrying.
            if (!internetStatus.isOnline()) {
                Log.w("TEST", "device is not online");
                if (LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH) {
                    if (httpListener != null) {
                        httpListener.connectionGone();
                    }
                }
                return new LPResponse(LPResponse.CONNECTION_GONE,
                        LPApplication.getInstance().getResources().getString(R.string.err_no_internet), null);
            }

            // While another request holds waitForAuth, this pass does not execute and falls to the
            // failure path without counting; requests tagged "ra" or "lo" run regardless.
            if (!waitForAuth || "ra".equals(requestTag) || "lo".equals(requestTag)) {
                try {
                    long callStartTime = System.currentTimeMillis();
                    response = call.execute();
                    // An unsuccessful HTTP status skips all body handling and counts as a failed
                    // pass.
                    if (response.isSuccessful()) {
                        totalBadRequestCount = 0;

                        String bodyResponse = response.body().string();
                        Log.w("TEST", (response.isSuccessful()
                                ? "HTTP status: " + response.code() + ", in " + (System.currentTimeMillis() - callStartTime) + " ms, attempts " + r + ",)"
                                : "RESPONSE is NULL") + " URI " + request.toString() + " ANSWER:" + bodyResponse);
                        // The "get" tag returns the raw body with no JSON parsing and no errno
                        // handling.
                        if ("get".equals(requestTag)) {
                            return new LPResponse(LPResponse.OK, "", bodyResponse, null);
                        }

                        // A body that is not JSON throws here and is caught below as a failed
                        // pass.
                        jsResponse = new JSONObject(bodyResponse);
                        // A missing "errno" takes tokenErrno and a missing "error" takes
                        // tokenErrMess; a body "{}" with tokenErrno -1 gives errNo -1.
                        errNo = jsResponse.optInt("errno", tokenErrno);
                        errMess = (errNo == LPResponse.OK) ? "" : jsResponse.optString("error", tokenErrMess);

                        // The stub answer is never retried; the listener is told only if the app
                        // is not already in stub status.
                        if (errNo == LPResponse.WORKS_ON_SERVER) {
                            //отображаем диалог о том, что сервис временно недоступен
                            if (httpListener != null && LPApplication.getInstance().getApplicationStatus() != LPApplication.APP_STATUS_STUB)
                                httpListener.worksOnServerStub();
                            return new LPResponse(LPResponse.WORKS_ON_SERVER, LPApplication.getInstance().getResources().getString(R.string.err_works_on_server_stub), null);
                        }

                        if (errNo == LPResponse.MAPI_TOKEN_REQUIRED) {
                            Log.v("TEST", "LPResponse.MAPI_TOKEN_REQUIRED:" + LPApplication.getInstance().getApplicationStatus());
                            // waitForAuth is held during sendAPIToken so other requests pause; on
                            // success continue repeats the attempt without decrementing r or
                            // sleeping, otherwise control falls through to the checks below.
                            waitForAuth = true;
                            boolean sentOk = httpListener.sendAPIToken();
                            waitForAuth = false;
                            if (sentOk) {
                                //по идее можно не проверять дважды. 1 раз сбросил, получил нового - сработает
                                continue;
                            }
                        }

                        // The check and set run under one lock, so while waitForAuth is set a
                        // single pending check returns the error instead of starting another
                        // reAuth.
                        if (errNo == LPResponse.AUTH_REQUIRED && LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH) {
                            synchronized (HttpUtil.class) {
                                if (waitForAuthCounter-- > 0 && waitForAuth) {
                                    return new LPResponse(errNo, errMess, bodyResponse, jsResponse);
                                }
                                waitForAuth = true;
                                waitForAuthCounter = 1;
                            }
                            Log.v("TEST", "LPResponse.AUTH_REQUIRED:" + LPApplication.getInstance().getApplicationStatus());
                            // reAuth runs outside the lock with waitForAuth still set; false
                            // clears the flag and repeats uncounted, while true leaves it set and
                            // falls to the failure path, where needLogout returns -1.
                            needLogout = httpListener.reAuth();
                            if (!needLogout) {
                                waitForAuth = false;
                                continue;
                            }
                        } else if (errNo != LPResponse.MAPI_REQUEST_IN_PROCESS) {
                            return new LPResponse(errNo, errMess, bodyResponse, jsResponse);
                        }
                    }
                } catch (IOException e) {
                    // Network errors, timeouts and parse errors are only logged; the pass then
                    // counts as failed.
                    e.printStackTrace();
                    Log.v("TEST", "e.getMessage:" + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.w("TEST", "HTTP FAILED:" + r + " waitForAuth:" + waitForAuth + " REQUEST URI " + request.toString() + waitForAuth);
            }

            // During a reauth wait r stays the same, so a waiting request keeps sleeping, with the
            // delay doubling each time, until waitForAuth clears.
            if (!waitForAuth) {
                r--;
            } else {
                Log.v("TEST", "awaiting reauth");
            }
            // A call cancelled while it was executing ends the loop with the generic error.
            if (call.isCanceled()) {
                break;
            }

            if (response != null) {
                // Closes an unsuccessful response to release its connection; a successful one was
                // closed by reading its body as a string.
                response.close();
            }

            if (!waitForAuth) {
                // The count spans calls: three calls on this instance that each fail all 3
                // attempts reach 9, call quitApp and return -1.
                if (++totalBadRequestCount >= 9)
                {
                    //quit app
                    httpListener.quitApp();
                    return new LPResponse(-1, "", "", new JSONObject());
                }
            }
            if (needLogout) {
                Log.v("TEST", "need logout - request cancelled");
                return new LPResponse(-1, "", "", new JSONObject());
            }

            try {
                // An interrupt, for example from cancelling a task with interruption, restores the
                // thread's interrupt flag and stops retrying.
                Thread.sleep(prevDelay * 1000);
            } catch (Exception e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
            prevDelay *= 2;
        }

        // All attempts failed, or the wait between them was interrupted; the caller gets -1 with
        // the generic network message.
        return new LPResponse(-1, LPApplication.getInstance().getResources().getString(R.string.err_internet_failed), null);
    }

    /**
     * sendMultiPart
     * Отправка файла на сервер и обработка типовых ошибок, повторение запроса при необходимости.
     *
     * @param requestURL - строка типа: http://....
     * @param params     - пары имя, значение; значение-файл отправляется как загружаемый файл
     * @return LPResponse - строка json ответа.
     */

    public LPResponse sendMultiPart(String requestURL, Object[] params, int typeOfUpload) {

        Response response = null;
        String errMess = "";
        int errNo = -1;
        JSONObject jsResponse;
        int prevDelay = 1;
        // Only the URL goes into the builder; all params go into the body.
        Uri.Builder builder = Uri.parse(requestURL).buildUpon();
        File fileToSend = null;
        ArrayList<NameValuePair> nameValuePairs = new ArrayList();

        // params is a flat array of name, value pairs and must have even length; a File value
        // becomes the upload, with the last File winning, and every other value becomes a text
        // pair.
        for (int i = 0; i < params.length; i = i + 2) {
            if (params[i + 1] instanceof File) {
                fileToSend = (File) params[i + 1];
            } else {
                nameValuePairs.add(new BasicNameValuePair(params[i].toString(), params[i + 1].toString()));
            }
        }
        Log.w("TEST", "builderOk.toString():" + builder.build().toString());
        String builderOk = builder.build().toString();
        String photoName = "";
        String albumNum = "";
        String albumName = "";
        Iterator i = nameValuePairs.iterator();
        while (i.hasNext()) {
            NameValuePair pair = (NameValuePair) i.next();
            // Only "num" or "sys" and "name" are sent; when both "num" and "sys" are present the
            // later one wins, and with neither, the album part has an empty name and value.
            if (pair.getName().equals("num") || pair.getName().equals("sys")) {
                albumNum = pair.getValue();
                albumName = pair.getName();
            } else if (pair.getName().equals("name")) {
                photoName = pair.getValue();
            }
        }

        // The body has exactly three parts; fileToSend must be non-null here, and it is sent as
        // image/jpeg whatever its type.
        RequestBody postBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"name\""),
                        RequestBody.create(null, photoName))
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"" + albumName + "\""),
                        RequestBody.create(null, albumNum))
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"" + (typeOfUpload == ADD_FOTO ? "addfoto" : "addfile") + "\"; filename=\"" + fileToSend.getName() + "\""),
                        RequestBody.create(MediaType.parse("image/jpeg"), fileToSend))
                .build();

        Request.Builder builderOkHTTP = new Request.Builder().url(builderOk)
                .addHeader("Referer", LPApplication.getInstance().getResources().getString(R.string.REFERRER))
                .addHeader("User-Agent", LPApplication.getInstance().getResources().getString(R.string.USER_AGENT) + LPApplication.USER_AGENT_VERSION)
                .addHeader("Content-Language", LPApplication.currentLocale.getLanguage())
                .post(postBody);

        Request request = builderOkHTTP.build();

        Log.v("TEST", "fileToSend:" + fileToSend.getName() + " photoName:" + photoName + " albumNum:" + albumNum + " request:" + request);
        HttpCookie sess = LPCookieManager.getInstance().getCookie("ext_session");
        Log.d("TEST", "HttpCookie sess = " + (sess != null ? sess.getName() : null));
        // A single attempt: a failure still sleeps one second before the generic error is
        // returned.
        int r = 1;
        while (r > 0) {

            // Uploads use the application's separate upload client.
            Call call = LPApplication.getUploadHttpClient().newCall(request);

            if (call.isCanceled()) {
                return new LPResponse();
            }
            if (!internetStatus.isOnline()) {
                Log.w("TEST", "device is not online");
                if (LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH) {
                    if (httpListener != null) {
                        httpListener.connectionGone();
                    }
                }
                return new LPResponse(LPResponse.CONNECTION_GONE,
                        LPApplication.getInstance().getResources().getString(R.string.err_no_internet), null);
            }


            try {
                long callStartTime = System.currentTimeMillis();
                response = call.execute();
                // An unsuccessful status is closed and counts as the failed attempt.
                if (!response.isSuccessful()) {
                    Log.e("TEST", "fileToSend HTTP status: " + response.code());
                    response.close();
                } else {
                    String bodyResponse = response.body().string();
                    Log.w("TEST", (response.isSuccessful()
                            ? "fileToSend HTTP status: " + response.code() + ", in " +
                            (System.currentTimeMillis() - callStartTime) + " ms, attempts " +
                            r + ",)" :
                            "RESPONSE is NULL") + " URI " + request.toString() +
                            " ANSWER:" + bodyResponse + " AccountService.JSON_ERROR = " + "error");
                    jsResponse = new JSONObject(bodyResponse);
                    // A missing "errno" gives -1 and a missing "error" gives "upload error".
                    errNo = jsResponse.optInt("errno", -1);
                    errMess = (errNo == LPResponse.OK) ? "" : jsResponse.optString("error", "upload error");
                    if (errNo == LPResponse.WORKS_ON_SERVER) {
                        Log.w("TEST", "work on server");
                        if (httpListener != null) {
                            // Unlike sendHttp, the listener is told of the stub whatever the
                            // application status is.
                            httpListener.worksOnServerStub();
                        }
                        return new LPResponse(LPResponse.WORKS_ON_SERVER, LPApplication.getInstance().getResources().getString(R.string.err_works_on_server_stub), null);
                    }
                    if (errNo == LPResponse.AUTH_REQUIRED && LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH) {
                        // Logs an analytics event with the request details; any error while
                        // building it is ignored.
                        try {
                            HashMap<String, String> paramsAnal = new HashMap<>();
                            paramsAnal.put("app status", String.valueOf(LPApplication.getInstance().getApplicationStatus()));
                            paramsAnal.put("request", String.valueOf(builderOk));
                            paramsAnal.put("Referer", LPApplication.getInstance().getResources().getString(R.string.REFERRER));
                            paramsAnal.put("User-Agent", LPApplication.getInstance().getResources().getString(R.string.USER_AGENT) + LPApplication.USER_AGENT_VERSION);
                            paramsAnal.put("user", String.valueOf(LPApplication.getInstance().getAccountService().getUser().login));
                            paramsAnal.put("during_upload", String.valueOf(true));
                            paramsAnal.put("serverAnswer", String.valueOf(bodyResponse));
                            FlurryAgent.logEvent("AUTH_REQUIRED", paramsAnal);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        Log.v("TEST", "fileToSend LPResponse.AUTH_REQUIRED:" + LPApplication.getInstance().getApplicationStatus());
                        // Cancels every call on the regular client, then starts reAuth and returns
                        // the error without retrying; reAuth's result is not used here.
                        LPApplication.getHttpClient().dispatcher().cancelAll();
                        httpListener.reAuth();
                        return new LPResponse(errNo, errMess, bodyResponse, jsResponse);
                    }
                    return new LPResponse(errNo, errMess, bodyResponse, jsResponse);
                }
            } catch (Exception e) {
                // Any failure, including a body that is not JSON, counts as the failed attempt.
                e.printStackTrace();
            }
            Log.w("TEST", "fileToSend HTTP FAILED:" + r + " REQUEST URI " + request.toString());
            r--;

            try {
                Thread.sleep(prevDelay * 1000);
            } catch (Exception e) {
                // Interruption of this sleep is only logged.
                e.printStackTrace();
            }
            prevDelay *= 2;
        }

        return new LPResponse(-1, LPApplication.getInstance().getResources().getString(R.string.err_internet_failed), null);
    }

    public HttpStateListener getHttpListener() {
        return httpListener;
    }

    public void resetState() {
        // Clears both static flags for every instance; waitForAuthCounter is left as it is.
        waitForAuth = false;
        needLogout = false;
    }
}
