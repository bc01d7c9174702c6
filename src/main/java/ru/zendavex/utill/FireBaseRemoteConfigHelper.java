/*
 * Wraps remote config as a lazily created singleton. getInstance builds the client, loads defaults
 * from XML and starts a fetch; a failed fetch retries every minute, and a successful one activates
 * the new values. The static predicates combine config keys with counters stored in Settings to
 * decide on ads, promo popups and likes. They use mFirebaseRemoteConfig directly, so getInstance
 * must have run first, and only isShowPhotoInPushEnabled calls it itself.
 */
package ru.zendavex.utill;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.wonder.dating.R;

public class FireBaseRemoteConfigHelper {
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;
    private static FireBaseRemoteConfigHelper instance;

    /**
     * Values of the in-messenger advert type key; canLoadAd and canShowMessengerAd treat any
     * non-zero value as ads enabled.
     */
    public static final int ADVERT_INMESSENGER_TYPE_OFF = 0;
    public static final int ADVERT_INMESSENGER_TYPE_INTERSTITIAL = 1;
    public static final int ADVERT_INMESSENGER_TYPE_REWARDED = 2;

    public static final String ADVERT_SHOW_TIMEOUT_KEY = "advert_timeout";
    public static final String ADVERT_CLICK_COUNT_KEY = "advert_click_count";
    public static final String PREMIUM_POPUP_CLICK_COUNT_KEY = "premium_popup_click_count";
    public static final String TRIAL_POPUP_CLICK_COUNT_KEY = "trial_popup_click_count";
    public static final String PREMIUM_POPUP_SHOW_KEY = "premium_popup_show";
    public static final String TRIAL_POPUP_SHOW_KEY = "trial_popup_show";
    public static final String ADVERT_SHOW_TO_USER_KEY = "advert_show_to_user";
    public static final String WONDER_CLICK_COUNT = "wonder_click_count";
    public static final String ADVERT_SHOW_TO_PREMIUM_USER_KEY = "advert_show_to_premium_user";
    public static final String ADVERT_INMESSENGER_TYPE_KEY = "advert_inmessenger_type";

    public static final String VIDEO_STREAMING_ENABLED_KEY = "video_streaming_enabled";
    public static final String VIDEO_STREAMING_RESOLUTION_KEY = "video_streaming_resolution";
    public static final String GO_TREND_BASE_PERCENT_KEY = "go_trend_base_percent";
    public static final String SHOW_PHOTO_IN_PUSH_KEY = "show_push_photo";

    /**
     * fetchConfig sets this to 0 before each fetch, so every fetch asks for fresh values instead
     * of accepting a cached copy.
     */
    private static long cacheExpiration = 3600L;


    public static FireBaseRemoteConfigHelper getInstance() {
        // Setup runs only on the first call; later calls return the same instance without fetching
        // again.
        if(instance == null) {
            instance = new FireBaseRemoteConfigHelper();

            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();

            mFirebaseRemoteConfig.setConfigSettings(configSettings);
            // With defaults set, the getters return the bundled XML values until a fetch has been
            // activated.
            mFirebaseRemoteConfig.setDefaults(R.xml.firebase_remote_config_defaults);

            instance.fetchConfig();
        }

        return instance;
    }

    private void fetchConfig() {
        cacheExpiration = 0;

        mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values take effect only after activation; until then the getters
                    // keep returning defaults or earlier activated values.
                    mFirebaseRemoteConfig.activateFetched();
                    Log.v("TEST", "successfully fetched!");
                } else {
                    // retry after a minute
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FireBaseRemoteConfigHelper.this.fetchConfig();
                        }
                    }, 60 * 1000);
                }
            }
        });
    }

    /**
     * Free users pass if general ads are on or the in-messenger type is non-zero; premium users
     * pass only with the premium flag. Example: a free user with show_to_user false and type 2
     * gets true.
     */
    public static boolean canLoadAd(boolean isPremium) {
        return (!isPremium && (mFirebaseRemoteConfig.getBoolean(ADVERT_SHOW_TO_USER_KEY) || mFirebaseRemoteConfig.getLong(ADVERT_INMESSENGER_TYPE_KEY) != 0)) ||
            (isPremium && mFirebaseRemoteConfig.getBoolean(ADVERT_SHOW_TO_PREMIUM_USER_KEY));
    }

    /**
     * Besides the audience flag, the page counter must be a multiple of the configured step: count
     * 6 with step 3 gives 6 % 3 == 0, so the ad shows, while count 7 does not. The step must be
     * non-zero, since long remainder by zero throws ArithmeticException.
     */
    public static boolean canShowOnPageChangedAd(boolean isPremium) {
        return ((!isPremium && mFirebaseRemoteConfig.getBoolean(ADVERT_SHOW_TO_USER_KEY)) ||
                (isPremium && mFirebaseRemoteConfig.getBoolean(ADVERT_SHOW_TO_PREMIUM_USER_KEY)))
                && (Settings.getPageViewCount(ADVERT_CLICK_COUNT_KEY) % mFirebaseRemoteConfig.getLong(ADVERT_CLICK_COUNT_KEY) == 0);
    }

    /**
     * Applies the same multiple-of-step rule to the trial popup's own counter and step; premium
     * users never qualify.
     */
    public static boolean canShowTrialPromo(boolean isPremium) {
        return !isPremium && mFirebaseRemoteConfig.getBoolean(TRIAL_POPUP_SHOW_KEY) &&
            (Settings.getPageViewCount(TRIAL_POPUP_CLICK_COUNT_KEY) % mFirebaseRemoteConfig.getLong(TRIAL_POPUP_CLICK_COUNT_KEY) == 0);
    }

    /**
     * Applies the same multiple-of-step rule to the premium popup's counter and step; premium
     * users never qualify.
     */
    public static boolean canShowPremiumPromo(boolean isPremium) {
        return !isPremium && mFirebaseRemoteConfig.getBoolean(PREMIUM_POPUP_SHOW_KEY) &&
            (Settings.getPageViewCount(PREMIUM_POPUP_CLICK_COUNT_KEY) % mFirebaseRemoteConfig.getLong(PREMIUM_POPUP_CLICK_COUNT_KEY) == 0);
    }

    public static boolean canShowMessengerAd(boolean isPremium) {
        return !isPremium && mFirebaseRemoteConfig.getLong(ADVERT_INMESSENGER_TYPE_KEY) != 0;
    }

    /**
     * Premium users may always like; others may like only while the stored swipe count is below
     * the configured limit, so a limit of 20 allows counts 0 through 19.
     */
    public static boolean canWeSetLike(boolean isPremium) {
        return isPremium || mFirebaseRemoteConfig.getLong(WONDER_CLICK_COUNT) > Settings.getSwipeCount();
    }

    /**
     * Scales the configured value by 1000, so 30 becomes 30000.
     */
    public static long getAdvertShowTimeout() {
        return mFirebaseRemoteConfig.getLong(ADVERT_SHOW_TIMEOUT_KEY) * 1000;
    }

    /**
     * Increments the three counters that the advert, premium and trial step checks read.
     */
    public static void increasePageViewCounts() {
        Settings.addPageViewCount(ADVERT_CLICK_COUNT_KEY);
        Settings.addPageViewCount(PREMIUM_POPUP_CLICK_COUNT_KEY);
        Settings.addPageViewCount(TRIAL_POPUP_CLICK_COUNT_KEY);
    }

    public static boolean isVideoStreamingEnabled() {
        return mFirebaseRemoteConfig.getBoolean(VIDEO_STREAMING_ENABLED_KEY);
    }

    /**
     * The long config value is narrowed to int, so values outside int range wrap.
     */
    public static int getVideoStreamingResolution() {
        return (int)mFirebaseRemoteConfig.getLong(VIDEO_STREAMING_RESOLUTION_KEY);
    }

    public static int getGoTrendBasePercent() {
        return (int)mFirebaseRemoteConfig.getLong(GO_TREND_BASE_PERCENT_KEY);
    }

    public static boolean isShowPhotoInPushEnabled() {
        // Unlike the other getters, this one calls getInstance first, so it works even when
        // nothing has set up mFirebaseRemoteConfig yet.
        getInstance();

        return mFirebaseRemoteConfig.getBoolean(SHOW_PHOTO_IN_PUSH_KEY);
    }
}
