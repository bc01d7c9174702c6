/*
 * Marks the home activity's pending ad-supported message as unlocked. processClick looks up the
 * open chat fragment by its class name, flags the message as ad-supported with no restrictions,
 * saves it and clears it from the activity. It then sends the activity's pending messages and
 * refreshes the chat list.
 */
package ru.zendavex.utill;

import android.util.Log;

import com.wonder.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.UserHomeActivity;

public class AdHelperAppodeal {
    UserHomeActivity activity;
    public static int appodealAdTypes;


    private AdHelperAppodeal() {

    }
    /**
     * Stores the activity whose fragment manager and pending message processClick works on.
     */
    public AdHelperAppodeal(UserHomeActivity activity) {
        this.activity = activity;
        LPApplication.getInstance().getResources().getString(R.string.APPODEAL_APP_KEY);

    }

    public void show() {

    }

    private void processClick() {
        CurrentChatFragment currentChatFragment = (CurrentChatFragment) activity.getSupportFragmentManager().findFragmentByTag(CurrentChatFragment.class.getCanonicalName());
        Log.v("TEST", "onAdClosed:" + currentChatFragment + " currentChatFragment.adSupportedMessage:" + activity.adSupportedMessage);

        // All three must be present: without the chat fragment or its adapter there is no list to
        // refresh, and without a pending message there is nothing to unlock.
        if(currentChatFragment != null && currentChatFragment.getCurrentChatAdapter() != null && activity.adSupportedMessage != null) {
            activity.adSupportedMessage.showRestrictions = false;
            activity.adSupportedMessage.adSupported = true;
            activity.adSupportedMessage.save();
            // Once cleared, a later call finds null and does nothing, so the same message is not
            // unlocked twice.
            activity.adSupportedMessage = null;
            activity.sendPendingMessages(0);

            currentChatFragment.getCurrentChatAdapter().notifyDataSetChanged();
        }
    }


}
