/*
 * Handles a tap on a push notification or a VIEW deep link. It reads the sender, message, type,
 * pid and deep link from the intent and appends one statistics entry, on a background thread, to a
 * JSON array kept in SharedPreferences. If the app is initialized with an authenticated user and
 * the home screen exists, the data goes into UserHomeActivity's fields; otherwise SplashActivity
 * is started with the same data. The activity finishes itself on every path, and a cancelled
 * notification skips both the statistics and the routing.
 */
package ru.zendavex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.LPAsyncTask;

public class AfterPushLauncher extends Activity {
    private static final String TAG = AfterPushLauncher.class.getSimpleName();
    private SharedPreferences push_stat;
    /**
     * Shared lock around the read-modify-write of the queue, so two launches writing at the same
     * time do not lose an entry.
     */
    public static Object statWriteLock = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sender = null;
        String message = "";
        int pushType = 0;
        Intent intent = getIntent();
        String action = intent.getAction();
        String pid = null;
        String deeplink = null;
        Uri data = intent.getData();
        // A deep link from the intent data is kept only for these actions, and it takes precedence
        // over any deeplink extra read below.
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_VIEW.equals(action) || Intent.CATEGORY_BROWSABLE.equals(action)) {
            if (data != null) {
                deeplink = data.toString();
                Log.v("TEST", "AfterPushLauncher is runned:" + "action:" + action + " deeplink:" + data);
            }
        }

        Bundle extras = intent.getExtras();
        boolean isCanceled = false;
        if (extras != null) {
            Log.i(TAG, "AfterPushLauncher intent extras " + extras);
            sender = extras.getString("sender");
            message = extras.getString("message");
            // A missing type stays 0, which is also the value recorded and forwarded.
            pushType = extras.getInt("type", 0);
            pid = extras.getString("pid");
            deeplink =  deeplink!=null? deeplink : extras.getString("deeplink");
            isCanceled = extras.getBoolean("notifyIscanceled");
        }

        if (isCanceled) {//notification canceled
            finish();
            return;
        }
        // Opened lazily; the background task reads this field, so it must be set before the task
        // starts.
        if (push_stat == null) push_stat = getSharedPreferences("push_statistics_queue", Context.MODE_PRIVATE);
        Log.i("TEST", "about to add push statistics " + this);

        // These final copies let the anonymous task capture the values of locals that were
        // reassigned above.
        final String deepLink = deeplink;
        final int pushTypeInner = pushType;
        final String pidInner = pid;

        //asynchronously update push stat queue
        new LPAsyncTask<Object, Void, Void>(null) {
            @Override
            protected Void doInBackground(Object... params) {
                synchronized (statWriteLock) {
                    // An empty default means there is no queue yet, so parsing is skipped and a
                    // new array is started.
                    String stat = push_stat.getString("push_statistics_queue", "");
                    JSONArray queue = new JSONArray();
                    // If the stored text is not valid JSON, queue stays empty and the old queue is
                    // replaced by this entry alone.
                    try {
                        if (stat.length() > 0) {
                            queue = new JSONArray(stat);
                            Log.v("TEST", "STAT IN:" + stat + " " + this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject entry = new JSONObject();
                        // Entries with a deep link carry only that link; the others carry the type
                        // as a string and the pid when present, so type 3 with pid "a1" gives
                        // {"event":"push","value":"3","ext":"a1"}.
                        entry.put("event", "push");
                        if (deepLink != null) {
                            entry.put("deeplink", deepLink);
                        } else {
                            entry.put("value", String.valueOf(pushTypeInner));
                            if (pidInner != null) {
                                entry.put("ext", pidInner);
                            }
                        }
                        queue.put(entry);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // commit writes synchronously while the lock is held, so the next writer reads
                    // this queue and not an older one.
                    push_stat.edit().putString("push_statistics_queue", queue.toString()).commit();
                    Log.v("TEST", "STAT OUT:" + queue.toString()+" "+this);
                }
                return null;
            }
        }.executeInThreadPool();

        // The statistics task runs independently, so routing does not wait for it; in this branch
        // the running home screen only has its fields set, and no activity is started.
        if (LPApplication.getInstance() != null && LPApplication.isInitialized() && UserHomeActivity.getInstance() != null && LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH) {
            //app is already running and home page is running
            UserHomeActivity.getInstance().isStartedFromNotification = true;
            UserHomeActivity.getInstance().pushType = pushType;
            UserHomeActivity.getInstance().pushLogin = sender;
            UserHomeActivity.getInstance().deeplink = deeplink;
            finish();
            return;
        }

        Intent launchIntent = new Intent(this, SplashActivity.class);
        launchIntent.putExtra("isStartedFromNotification", true);
        // Launch time in milliseconds, passed along with the notification data.
        launchIntent.putExtra("messagetimestamp", System.currentTimeMillis());
        // SINGLE_TOP makes an existing SplashActivity at the top of the stack receive this intent
        // instead of a new instance being created.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (sender != null) {
            launchIntent.putExtra("sender", sender);
            Log.i(TAG, "sender " + sender);
        }
        // message is "" when there were no extras at all and null only when the extras lacked it,
        // in which case it is not added.
        if (message != null) {
            launchIntent.putExtra("message", message);
            Log.i(TAG, "msg " + message);
        }
        if (deeplink != null) {
            launchIntent.putExtra("deeplink", deeplink);
            Log.i(TAG, "deeplink " + deeplink);
        }
        // The type is always sent, and it is 0 when absent.
        launchIntent.putExtra("type", pushType);
        startActivity(launchIntent);
        finish();
    }

}
