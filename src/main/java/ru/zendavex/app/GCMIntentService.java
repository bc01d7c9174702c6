/*
 * Turns incoming Firebase Cloud Messaging pushes into system notifications, some with a round
 * large icon. onMessageReceived reads the type, avatar URL and user id. It drops pushes of type
 * PUSH_TYPE_NONE and pushes the running app already shows. It then either loads the avatar through
 * Glide on the main thread, draws a coloured geo-chat icon, or goes straight to the shared
 * showNotification runnable. The avatarBitmap field carries the icon from that step into the
 * runnable. Per-type counters in Settings build stacked titles, and the nested receiver resets a
 * type's counter when the user dismisses that notification.
 */
package ru.zendavex.app;

import com.wonder.dating.R;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.utill.FireBaseRemoteConfigHelper;
import ru.zendavex.utill.Settings;

public class GCMIntentService extends FirebaseMessagingService {
    /**
     * Icon handed from the preparation step to showNotification. It is an instance field shared by
     * every push this service handles, so it is cleared before each preparation and read only
     * inside the runnable.
     */
    public Bitmap avatarBitmap = null;

    /**
     * Keys read from the push data map, also reused as extra names on the launch intent;
     * PARAM_NOTIFY_CANCEL, PARAM_TIMESTAMP and PARAM_NOTIFICATION are only written into intents
     * here, never read from the payload.
     */
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_SENDER = "sender";
    public static final String PARAM_SOUND = "sound";
    public static final String PARAM_PID = "pid";
    public static final String PARAM_DEEPLINK = "deeplink";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_AVATAR = "avatar";
    public static final String PARAM_NOTIFY_CANCEL = "notifyIscanceled";
    public static final String PARAM_TIMESTAMP = "messagetimestamp";
    public static final String PARAM_NOTIFICATION = "isStartedFromNotification";
    public static final String PARAM_GEOCHAT_USER_ID = "user_id";

    /**
     * Action set on the delete intent and checked again by onNotifyDeleteReceiver, so broadcasts
     * with any other action are ignored there.
     */
    public static final String ON_NOTIFY_DELETE_INTENT = "onNotifyDeleteReceiver";

    public static final String TAG = "TEST";

    /**
     * Filters and prepares one push. When a notification is shown, it is built by
     * showNotification, either synchronously below or later from a Glide callback on the main
     * thread.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> extras = remoteMessage.getData();

        Log.v(TAG, "got push!!");

        // type stays 0 when the map has no "type" key; otherwise the value goes through
        // Integer.parseInt, so the payload must send it as a decimal integer string.
        int type = 0;
        String avatarURL = null;
        String user_id = null;
        if (extras != null) {
            Log.i(TAG, "GCMIntentService intent extras " + extras);
            if (extras.get(PARAM_TYPE) != null)
                type = Integer.parseInt(extras.get(PARAM_TYPE));
            avatarURL = extras.get(PARAM_AVATAR);
            user_id = extras.get(PARAM_GEOCHAT_USER_ID);
        }

        // A push of type PUSH_TYPE_NONE is dropped here, before any icon loading or counter
        // change.
        if (type == LPApplication.PUSH_TYPE_NONE)
            return;

        // если приложение находится в чате, то новое сообщение показывать не надо
        if (
            LPApplication.getInstance() != null &&
            LPApplication.getInstance().getResumed() &&
            ((type == LPApplication.PUSH_TYPE_MESSAGE || type == LPApplication.PUSH_TYPE_GEO_CHAT_NEW_MESSAGE) && LPApplication.getInstance().isInChat() ||
             type == LPApplication.PUSH_TYPE_NEW_STREAM))
        {
            // Since && binds tighter than ||, isInChat matters only for the two message types,
            // while a new-stream push is dropped whenever the app reports itself resumed. Example:
            // NEW_STREAM with getResumed true returns here even outside a chat.
            Log.e(TAG, "application is in chat, do not notify about new message");
            return;
        }

        // Re-reads the payload into its own locals, so it depends on the outer scope only through
        // extras and the avatarBitmap field; it must run after the icon step has finished writing
        // that field.
        final Runnable showNotification = new Runnable() {
            @Override
            public void run() {

                String msgText=null, msgTitle=null, sender=null, msgPid=null, msgDeeplink=null;
                boolean sound = false;
                int msgType = 0;

                if (extras != null) {
                    sender = extras.get(PARAM_SENDER);
                    msgTitle = extras.get(PARAM_TITLE);
                    msgText = extras.get(PARAM_MESSAGE);
                    // Sound is on only for the exact string "1"; a missing key or any other value,
                    // such as "true", leaves it off.
                    sound = "1".equals(extras.get(PARAM_SOUND));
                    if (extras.get(PARAM_TYPE) != null)
                        msgType = Integer.parseInt(extras.get(PARAM_TYPE));
                    msgPid = extras.get(PARAM_PID);
                    msgDeeplink = extras.get(PARAM_DEEPLINK);
                }

                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Likes and views share one group, the three message types share another, and
                // every other type falls into "common". Example: PUSH_TYPE_VIEWS gives
                // "group_type_likes".
                String group = "common";
                if (msgType == LPApplication.PUSH_TYPE_LIKES || msgType == LPApplication.PUSH_TYPE_VIEWS)
                    group = "likes";
                else if (LPApplication.PUSH_TYPE_MESSAGE == msgType || LPApplication.PUSH_TYPE_GEO_CHAT_NEW_CHAT == msgType || LPApplication.PUSH_TYPE_GEO_CHAT_NEW_MESSAGE == msgType)
                    group = "messages";


                // строим уведомление
                NotificationCompat.Builder builder = new NotificationCompat.Builder(GCMIntentService.this)
                        .setAutoCancel(true)
                        .setGroup("group_type_" + group)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText((msgText == null || msgText.trim().length() == 0) ? "n/a" : msgText)
                        .setChannelId("lp-1");

                // The builder above shows "n/a" for null or whitespace-only text and uses the app
                // name as a provisional title that may be replaced just before build; its channel
                // id matches the channel created further down on Android O and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    builder.setSmallIcon(R.drawable.icon_colored_lightning);
                else {
                    // для версий ниже Лоллипопа используем старую иконку
                    builder.setSmallIcon(R.drawable.ic_launcher);
                }

                Log.v(TAG, "avatarBitmap:" + avatarBitmap);
                // The remote-config flag is checked again here, so a geo-chat icon drawn while the
                // flag is off is still left out.
                if (avatarBitmap != null && FireBaseRemoteConfigHelper.isShowPhotoInPushEnabled()) {
                    // если получен аватар - добавим его в уведомление
                    builder.setLargeIcon(avatarBitmap);
                }

                // если критерий звучания соблюден (sound), то включаем звук в уведомлении
                if (sound) {
                    // отключения звука производится на уровне самого аппарата - стоит на тихом режиме, то не включать
                    int audioMode = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
                    int notifySound;
                    // Ringer mode decides the defaults: normal gets sound, vibration and lights,
                    // vibrate drops sound, and silent or any unknown mode keeps lights only.
                    // Example: RINGER_MODE_VIBRATE yields DEFAULT_VIBRATE | DEFAULT_LIGHTS.
                    switch (audioMode) {
                        case AudioManager.RINGER_MODE_NORMAL:
                            notifySound = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            notifySound = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                            break;
                        case AudioManager.RINGER_MODE_SILENT:
                            notifySound = Notification.DEFAULT_LIGHTS;
                            break;
                        default:
                            notifySound = Notification.DEFAULT_LIGHTS;
                    }

                    builder.setDefaults(notifySound);
                } else {
                    // Without the sound flag only lights are requested, whatever the ringer mode
                    // is.
                    builder.setDefaults(Notification.DEFAULT_LIGHTS);
                }

                // Marks the launch as coming from a notification and records the build time and
                // type; FLAG_ACTIVITY_NO_HISTORY keeps AfterPushLauncher out of the back stack.
                Intent launchIntent = new Intent(GCMIntentService.this, AfterPushLauncher.class)
                        .putExtra(PARAM_NOTIFICATION, true)
                        .putExtra(PARAM_TIMESTAMP, System.currentTimeMillis())
                        .putExtra(PARAM_TYPE, msgType)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Optional fields are copied only when present, so the launched activity has to
                // treat a missing extra as absent data.
                if (sender != null) {
                    launchIntent.putExtra(PARAM_SENDER, sender);
                    Log.i(TAG, "sender " + sender);
                }
                if (msgTitle != null) {
                    launchIntent.putExtra(PARAM_TITLE, msgTitle);
                    Log.i(TAG, "title " + msgTitle);
                }
                if (msgText != null) {
                    launchIntent.putExtra(PARAM_MESSAGE, msgText);
                    Log.i(TAG, "msg " + msgText);
                }
                if (msgPid != null) {
                    launchIntent.putExtra(PARAM_PID, msgPid);
                    Log.i(TAG, "pid " + msgPid);
                }
                if (msgDeeplink != null) {
                    launchIntent.putExtra(PARAM_DEEPLINK, msgDeeplink);
                    Log.i(TAG, "deeplink " + msgDeeplink);
                }

                // Runs on every push; re-creating a channel with an existing id leaves the user's
                // importance setting for it unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    nm.createNotificationChannel(new NotificationChannel("lp-1", "ZendaVex", NotificationManager.IMPORTANCE_HIGH));

                // A random request code keeps this PendingIntent from matching an earlier one
                // whose intent differs only in extras, so each notification opens with its own
                // payload.
                builder.setContentIntent(PendingIntent.getActivity(GCMIntentService.this, new Random().nextInt(), launchIntent, 0));

                // это все для того, чтобы в стеке сообщений очистить именно этот тип сообщений (msgType), а не все
                Intent dIntent = new Intent(GCMIntentService.this, onNotifyDeleteReceiver.class).putExtra(PARAM_NOTIFY_CANCEL, true).putExtra(PARAM_TYPE, msgType).setAction(ON_NOTIFY_DELETE_INTENT);
                // The delete intent carries the type, so dismissing a notification resets only
                // that type's counter rather than all of them.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(GCMIntentService.this, new Random().nextInt(), dIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setDeleteIntent(pendingIntent);

                // An explicit title wins. Otherwise the five counted types get a "you have N new"
                // title from their counter, and any other type keeps the app name.
                if (msgTitle != null)
                    builder.setContentTitle(msgTitle);
                else if (msgType == LPApplication.PUSH_TYPE_MESSAGE || msgType == LPApplication.PUSH_TYPE_LIKES || msgType == LPApplication.PUSH_TYPE_VIEWS || msgType == LPApplication.PUSH_TYPE_GEO_CHAT_NEW_CHAT || msgType == LPApplication.PUSH_TYPE_GEO_CHAT_NEW_MESSAGE)
                    synchronized (GCMIntentService.this) { // заголовок формируется по счётчику сообщений этого типа - при одновременном приеме сообщений считаем каждое поочередно
                        // The counter read and the write-back happen under the service lock, so
                        // two pushes of one type in this process never show the same number.
                        // Example: stored 1 shows "1" and stores 2, the next push shows "2", and
                        // after a dismissal the receiver stores 1 again.
                        int count = Settings.getPushStackDataCount(msgType);
                        // The word-form array name is taken from push_stack_decline_index at
                        // position msgType - 1, so counted types must be at least 1 and within
                        // that array's length. The name is then resolved as an array resource in
                        // the package given by package_name_for_resources.
                        int arrayId = getResources().getIdentifier(getResources().getStringArray(R.array.push_stack_decline_index)[msgType - 1], "array", getResources().getString(R.string.package_name_for_resources));

                        String title = getString(R.string.str_you_have_n_new, count, LPApplication.declineOfNum(count, getResources().getStringArray(arrayId)));
                        builder.setContentTitle(title);

                        // увеличивая счетчики, записываем их в приложение
                        int newCount = ++count;
                        Settings.setPushStackDataCount(msgType, newCount);
                    }

                Notification notification = builder.build();
                // Set on the built Notification object, after build, so it affects only pushes
                // whose sound flag is on.
                if (sound)
                    notification.audioStreamType = AudioManager.STREAM_MUSIC;

                // All notifications of a type share the tag "stack_type_" plus the type. With a
                // sender the id is the type itself, so a newer push of that type replaces the
                // older one with an updated counter title; without a sender a random id keeps each
                // one separate.
                nm.notify("stack_type_" + msgType, sender == null ? new Random().nextInt() : msgType, notification); // отбиваем уведомление
            }
        };

        // The avatar is loaded only when a URL is present and photos in pushes are enabled;
        // otherwise the notification is built right away. A previous push's icon is dropped first.
        avatarBitmap = null;
        // The avatar is fetched only when a URL is present and the flag is on; otherwise a
        // geo-chat icon may be drawn, or the notification is shown without one.
        if (avatarURL != null && FireBaseRemoteConfigHelper.isShowPhotoInPushEnabled()) {
            final String url = avatarURL;
            // showNotification then runs on the main thread from the Glide callbacks instead of
            // the messaging thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() { // Glide нужно запускать в основном потоке
                @Override
                public void run() {
                    Glide.with(getBaseContext()).asBitmap().load(url).
                            listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    showNotification.run();
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    // Returning false passes the bitmap on to the target below,
                                    // which is where the success path shows the notification.
                                    return false;
                                }
                            }).
                            into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                    // The avatar is cut to a circle at the platform's large-icon
                                    // size, reusing Glide's bitmap pool; the field is set before
                                    // the runnable reads it.
                                    int width = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                                    int height = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

                                    avatarBitmap = ImageLoaderHelper.getInstance().makeCircleBitmap(bitmap, 0, null, width, height, null, Glide.get(LPApplication.getInstance()).getBitmapPool());
                                    showNotification.run();
                                }
                            });
                }
            });
        } else {
            // Only geo-chat message pushes with a user id get a drawn icon, coloured and chosen
            // from that numeric id.
            if (user_id != null && (type == LPApplication.PUSH_TYPE_GEO_CHAT_NEW_MESSAGE)) {
                // Any exception, such as a non-numeric id or an icon resource that cannot be
                // found, is swallowed. The finally block still shows the notification, with no
                // icon if the failure came before the field was assigned.
                try {
                    int id = Integer.parseInt(user_id);
                    // mutate() gives this drawable its own state, so setColor does not recolour
                    // other users of round_background.
                    GradientDrawable cornerBackground = (GradientDrawable) getResources().getDrawable(R.drawable.round_background).mutate();
                    cornerBackground.setColor(GeoChatMessage.getIconColor(id));
                    int padding = getResources().getDimensionPixelSize(R.dimen.very_tiny_margin);
                    int geoIconWidth = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    // The canvas is square, sized by the large-icon width on both sides.
                    Bitmap bitmap = Bitmap.createBitmap(geoIconWidth, geoIconWidth, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);

                    cornerBackground.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    cornerBackground.draw(canvas);
                    Drawable iconDrawable = getResources().getDrawable(getResources().getIdentifier("geo_chat_" + GeoChatMessage.getIconResourceId(id), "drawable", getResources().getString(R.string.package_name_for_resources)));
                    // The glyph is inset by the padding on every side. Example: width 64 and
                    // padding 2 give bounds 2 to 62.
                    iconDrawable.setBounds(padding, padding, geoIconWidth - padding, geoIconWidth - padding);
                    iconDrawable.draw(canvas);

                    avatarBitmap = bitmap;
                } catch (Exception e) {
                    // nothing
                } finally {
                    showNotification.run();
                }
            } else
                showNotification.run();
        }
    }

    /**
     * Handles the delete intent built above. It stores 1 rather than 0 because the title shows the
     * stored value before incrementing it, so the next push after a dismissal reads "1".
     */
    public static class onNotifyDeleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ON_NOTIFY_DELETE_INTENT)) {
                Log.v(TAG, "onNotifyDeleteReceiver");
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Log.i(TAG, "onNotifyDeleteReceiver intent extras " + extras + " size:" + extras.size());

                    // после удаления уведомления сбрасываем счетчик сообщений этого типа
                    int msgType = extras.getInt(PARAM_TYPE, 0);
                    if (msgType == LPApplication.PUSH_TYPE_MESSAGE || msgType == LPApplication.PUSH_TYPE_LIKES || msgType == LPApplication.PUSH_TYPE_VIEWS || msgType == LPApplication.PUSH_TYPE_GEO_CHAT_NEW_CHAT || msgType == LPApplication.PUSH_TYPE_GEO_CHAT_NEW_MESSAGE) {
                        Settings.setPushStackDataCount(msgType, 1);
                    }
                }
            }
        }
    }
}
