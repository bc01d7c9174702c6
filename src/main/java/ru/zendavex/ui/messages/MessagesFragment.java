/*
 * Shows the messages screen as a pager of tabbed chat lists, and opens a single chat either on
 * request from the list or at once when the fragment is created in mode 1 with a target user.
 * setOtherUser and setMode should run before the view is built, because onCreateView reads both to
 * decide whether to open the chat right away. onSaveInstanceState writes the target's database id
 * and the mode, and onCreateView reads them back. openChat also clears that user's unread counters
 * in the shared LPApplication.chatUsersListMap lists and marks their messages read in the
 * background. The tab strip can be shown or hidden from the action bar, and that choice is saved
 * per login in shared preferences.
 */
package ru.zendavex.ui.messages;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.google.android.material.tabs.TabLayout;
import com.wonder.dating.R;

import java.util.ArrayList;

import ru.zendavex.adapter.MessageFragmentPagerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.view.NonSwipeableViewPager;

public class MessagesFragment extends BaseFragment
{
    private static final String TAG = "MessagesFragment";

    private Activity mContext;
    private NonSwipeableViewPager msgViewPager;
    private TabLayout msgSlidingTabs;
    private MessageFragmentPagerAdapter messageFragmentPagerAdapter;
    private SharedPreferences preference;
    private User user;
    /**
     * Mirrors the saved per-login preference; it is read in onCreateView and flipped by the action
     * bar item.
     */
    private boolean isTabVisible = true;

    /**
     * Item id of the single action bar item; it hides or shows the tab strip rather than filtering
     * anything.
     */
    private static final int MENU_ID_FILTER = 9;

    /**
     * 1 means open the chat with otherUser as soon as the view exists; openChat sets it back to 0
     * so later opens count as ordinary ones.
     */
    public int mode = 0;

    /**
     * Chat target for mode 1; it is only kept across recreation when it has a database id.
     */
    private OtherUser otherUser = null;


    /**
     * Marks this fragment as a root screen for the BaseFragment navigation.
     */
    public MessagesFragment()
    {
        isRootFragment = true;
    }

    @Override
    public void cleanUp()
    {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        mContext = getActivity();

        root = inflater.inflate(R.layout.fragment_messages_new, null);

        msgSlidingTabs = root.findViewById(R.id.message_sliding_tabs);
        msgViewPager = root.findViewById(R.id.message_viewpager);
        messageFragmentPagerAdapter = new MessageFragmentPagerAdapter(getChildFragmentManager(),mContext, this);

        msgViewPager.setAdapter(messageFragmentPagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not rebuild their lists.
        msgViewPager.setOffscreenPageLimit(3);
        // Pages change only through the tabs, since swiping is turned off.
        msgViewPager.setEnableSwipe(false);
        msgSlidingTabs.setupWithViewPager(msgViewPager);

        // A fragment made again from saved state takes back the mode and user it had, so a chat
        // open still pending is not lost.
        if (savedInstanceState != null && otherUser == null && savedInstanceState.containsKey("other_user_id"))
        {
            mode = savedInstanceState.getInt("mode", mode);
            // The id is always present here, because the key was checked just above;
            // onSaveInstanceState writes it only for a user that has an id.
            otherUser = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
            if (otherUser != null)
                otherUser.initORMData();
        }
        if(mode==1 && otherUser != null)
        {
            openChat(otherUser);
        }
        else
        {
            LPApplication.sendFireBaseEvent("messenger_show", null);
        }

        // The key below is prefixed with the login so each account
        // keeps its own tab state, and it defaults to shown.
        preference = LPApplication.getInstance().getSharedPreferences("messages_state", Context.MODE_PRIVATE);

        user = LPApplication.getInstance().getAccountService().getUser();

        // A login with no stored value yet shows the tabs.
        isTabVisible = preference.getBoolean(user.login+"_messages_state", true);

        tabVisibility();

        return root;
    }

    private void tabVisibility()
    {
        if (isTabVisible)
            msgSlidingTabs.setVisibility(View.VISIBLE);
        else
            msgSlidingTabs.setVisibility(View.GONE);
    }

    public void refreshAll(ArrayList<ChatMessage> messages, String user)
    {
        if (messages != null)
        {
            for (ChatMessage cm: messages)
            {
            }

        }
    }

    private void removeUserFromList(ArrayList<OtherUser> listUser)
    {
        for (final OtherUser user : listUser)
        {
            if (user.isFakeUser)
            {
                listUser.remove(user);
                removeUserFromList(listUser);
                break;
            }
        }
    }

    /**
     * The current user's isStar flag skips the chat-allowed check; otherwise a blocked chat shows
     * a popup and returns before anything else runs. Otherwise it pushes a CurrentChatFragment,
     * disables item clicks, cancels the notification, lowers the global unread total, and clears
     * the cached counters and server-side unread state for that login.
     */
    public void openChat(final OtherUser user)
    {
        // In mode 1 the open comes from onCreateView, so the "messenger_open" event is skipped for
        // it; later opens from the list send it.
        if (mode != 1)
            LPApplication.sendFireBaseEvent("messenger_open", null);
        mode = 0;

        if (!LPApplication.getInstance().getAccountService().getUser().isStar)
            if (!user.chatIsAllow())
            {
                UserHomeActivity.getInstance().showChatIsBlockedPopup(user);

                return;
            }



            final CurrentChatFragment fragment = new CurrentChatFragment();
            fragment.setOtherUser(user);
            fragment.setFromContactList(true);
            UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.CurrentChatFragment", false);
            // While clicks are disallowed, onOptionsItemSelected ignores the tab toggle.
            setAllowItemClick(false);

        //remove notification
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is cancelled by tag and id, with the login as tag and 1 as id.
        notificationManager.cancel(user.login, 1);

        // The badge total drops by this user's count, for example from 7 to 4 when the user had 3
        // new messages.
        UserHomeActivity.newmess -= user.newmessage;

        // Runs after 300 ms on the calling thread's looper, and zeroes newmessage on every cached
        // copy of this login.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Lists are looked up under the keys 0, 1 and 2 only; a key with no list yet is
                // skipped.
                for (int i = 0; i < 3; i++) {
                    ArrayList chatUsersList = LPApplication.chatUsersListMap.get(i);
                    if (chatUsersList != null) {
                        for(Object objUser : chatUsersList){
                            OtherUser cachedUser = (OtherUser) objUser;
                            if (cachedUser.login.equals(user.login)) {
                                cachedUser.newmessage = 0;
                            }
                        }
                    }
                }
            }
        }, 300);


        new LPAsyncTask<Void, Void, Void>(mContext)
        {
            @Override
            protected void onPreExecute()
            {
                // Cleared before the base onPreExecute runs, so the read marking happens without a
                // dialog.
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                // Runs on the thread pool; the result is ignored.
                LPApplication.getInstance().getAccountService().markAllMessagesAsReaded(user.login);
                return null;
            }
        }.executeInThreadPool();
    }

    /**
     * Asks the account service to move the login to the "del" directory in the background. On
     * failure the worker shows a toast; on success it sends the "messenger_delete" event.
     */
    public void removeUser(OtherUser user)
    {
                new LPAsyncTask<String, Void, String>(null)
        {
            @Override
            protected String doInBackground(String... params)
            {
                if (!LPApplication.getInstance().getAccountService().moveToDir(params[0], params[1]).ok)
                    LPApplication.getInstance().showToast(R.string.err_during_user_delete);
                else
                    LPApplication.sendFireBaseEvent("messenger_delete", null);

                return null;
            }
        }.execute(user.login, "del");

        // Called at once, without waiting for the task, so the pages redraw before the server
        // answers.
        onBackEvent();
    }

    /**
     * Moves the login to the "blk" directory in the background, then refreshes the screen at once.
     */
    public void blockUser(OtherUser user)
    {
        Log.d("TEST", "blockUser blockUser");
        new LPAsyncTask<String, Void, String>(null)
        {
            @Override
            protected String doInBackground(String... params)
            {
                // The response is not checked, so a failed block shows nothing.
                LPApplication.getInstance().getAccountService().moveToDir(params[0], params[1]);
                return null;
            }
        }.execute(user.login, "blk");
        onBackEvent();
    }

    /**
     * Prefers the stored row with the same uid, so the target has a database id and survives
     * recreation. An unknown user is saved first and then kept as passed.
     */
    public void setOtherUser(OtherUser otherUser)
    {
        OtherUser otherUserDb = new Select().from(OtherUser.class).where("uid = ?", otherUser.uid).executeSingle();
        if (otherUserDb != null)
        {
            otherUserDb.initORMData();
            this.otherUser = otherUserDb;
        }
        else
        {
            otherUser.saveUser();
            this.otherUser = otherUser;
        }
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A user that was never stored has a null id and is left out, so no chat reopens after
        // recreation.
        if (otherUser != null && otherUser.getId() != null)
            outState.putLong("other_user_id", otherUser.getId());

        // The mode is always saved, even without a user; onCreateView restores it only when the id
        // key is present.
        outState.putInt( "mode", mode);
    }

    public void removeFakeUserFromLists()
    {
    }


    /**
     * Restyles the action bar and rebinds the pages each time the screen returns to the front.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        setupActionBar();

        if(messageFragmentPagerAdapter!=null)
            messageFragmentPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Does the same refresh as onResume when navigation comes back to this screen.
     */
    @Override
    public void onBackEvent()
    {
        setupActionBar();

        if(messageFragmentPagerAdapter!=null)
            messageFragmentPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Returns null when detached, because getString needs an attached context.
     */
    @Override
    public String getActionBarTitle()
    {
        if (getActivity() != null)
        {
            return getString(R.string.str_messages);
        }

        return null;
    }

    /**
     * Adds one icon-only item with an empty title that always shows in the bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (getActivity() != null)
        {
            LPApplication.getInstance().getAccountService().getUser();

            menu.add(0, MENU_ID_FILTER, 0, "").setIcon(R.drawable.action_bar_search_icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /**
     * Returns true for the toggle item even when clicks are blocked, so the event is consumed
     * either way; other items return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == MENU_ID_FILTER)
        {
            if (!isAllowItemClick())
                return true;

            if(isTabVisible)
            {
                msgSlidingTabs.setVisibility(View.GONE);
                isTabVisible = false;
            }
            else
            {
                msgSlidingTabs.setVisibility(View.VISIBLE);
                isTabVisible = true;
            }

            SharedPreferences.Editor editor = preference.edit();
            // Saved under the same login-prefixed key that onCreateView reads.
            editor.putBoolean(user.login+"_messages_state", isTabVisible);
            editor.apply();

            return true;
        }

        return false;
    }

    /**
     * Every change goes through the UserHomeActivity instance: the bar is shown with a gradient,
     * titles only, the bottom menu is visible and the crushes view is hidden.
     */
    private void setupActionBar()
    {
        UserHomeActivity.getInstance().getSupportActionBar().show();
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);

        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.action_bar_gradient));
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        // The top padding equals the action bar height, so the content starts below the bar.
        UserHomeActivity.getInstance().frame.setPadding(0,LPApplication.getInstance().getActionBarHeight(),0,0);


        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        if (UserHomeActivity.getInstance().bottomMenuView != null)
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.VISIBLE);
        // Rebuilds the options menu so onCreateOptionsMenu adds the toggle item again.
        getActivity().supportInvalidateOptionsMenu();

    }
}
