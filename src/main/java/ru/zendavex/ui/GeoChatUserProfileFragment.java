/*
 * Shows the profile of another geo-chat participant, taken from one chat message, and lets the
 * viewer send a get-acquainted request or a complaint about that person. The GeoChatMessage passed
 * to setGeoChatMessage supplies the chat id and user id for every server call, so it must be set
 * before onCreateView runs. onCreateView wires the two buttons and starts getUserData, which loads
 * the profile into the user field and then calls setUserInfo to fill the header, karma row, avatar
 * and button visibility. onBackEvent repaints the same views when the screen is shown again, and
 * onResume restyles the host activity's action bar.
 */
package ru.zendavex.ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wonder.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.LPAsyncTask;

public class GeoChatUserProfileFragment extends BaseFragment
{
    public static final int MENU_ID_USER_PROFILE_HEADER = 1;

    /**
     * Pixel size of the avatar, read from the app resources when the fragment object is built. It
     * is the requested size for loaded images, and a third of it is the size of the fallback icon.
     */
    private int avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.other_user_profile_avatar_size);
    /**
     * Message whose sender this screen shows. Its chat id, user id, avatar URL and blamed flag are
     * read throughout, and blamed is written back after a successful complaint.
     */
    private GeoChatMessage _gcm;
    /**
     * Stays null until the profile request succeeds; setUserInfo does nothing while it is null.
     */
    private OtherUser user;
    private TextView userName;
    private TextView karmaValue;
    private ImageView userSexIcon;
    private ImageView userAvatar;
    private ImageView karmaIcon;
    private Button requestPerson;
    private TextView complainUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        LPApplication.sendGoogleAnalyticsScreenView("Profile_view");
        root = inflater.inflate(R.layout.fragment_geo_chat_user_profile, null);

        // The activity is told which root is now shown before it rebuilds its menu indicator.
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();

        karmaValue = root.findViewById(R.id.carma_value);
        userAvatar = root.findViewById(R.id.user_avatar);
        userSexIcon = root.findViewById(R.id.user_sex);
        karmaIcon = root.findViewById(R.id.karma_icon);
        userName = root.findViewById(R.id.profile_header_name);
        requestPerson = root.findViewById(R.id.request_person_button);
        requestPerson.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // The button stays disabled while the request runs and is enabled again only in
                // onPostExecute, so repeated taps do not start duplicate requests.
                v.setEnabled(false);
                final LPAsyncTask<Void, Void, LPResponse> task = new LPAsyncTask<Void, Void, LPResponse>(null)
                {
                    @Override
                    protected LPResponse doInBackground(Void... params)
                    {
                        return LPApplication.getInstance().getAccountService()
                                .geoChatDatingUser(_gcm.parentGeoChat.chat_id, _gcm.user_id);
                    }

                    @Override
                    protected void onPostExecute(LPResponse lpResponse)
                    {
                        super.onPostExecute(lpResponse);

                        if (lpResponse.ok)
                        {
                            LPApplication.getInstance().showToast(R.string.str_geo_chat_get_acquainted_request_ok);
                        }
                        else
                        {
                            // On failure the server's message is shown only for error number 4;
                            // any other error just re-enables the button without a toast.
                            if (lpResponse.errno == 4)
                            {
                                LPApplication.getInstance().showToast(lpResponse.strErr.toString());
                            }
                        }
                        v.setEnabled(true);
                    }

                };
                task.executeInThreadPool();
            }
        });
        complainUser = root.findViewById(R.id.complain_user_button);
        complainUser.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This button is not disabled. The task starts and the screen is left at once, so
                // the result toast and the saved blamed flag arrive after the fragment has closed.
                final LPAsyncTask<Void, Void, LPResponse> task = new LPAsyncTask<Void, Void, LPResponse>(null)
                {
                    @Override
                    protected LPResponse doInBackground(Void... params)
                    {
                        return LPApplication.getInstance().getAccountService()
                                .geoChatBlockUser(_gcm.parentGeoChat.chat_id, _gcm.user_id);
                    }

                    @Override
                    protected void onPostExecute(LPResponse lpResponse)
                    {
                        super.onPostExecute(lpResponse);

                        if (lpResponse.ok)
                        {
                            LPApplication.getInstance().showToast(R.string.str_geo_chat_block_request_ok);
                            // Marking the message as blamed and saving it makes setUserInfo hide
                            // the complaint button the next time this sender's profile is opened
                            // from the message.
                            _gcm.blamed = true;
                            _gcm.save();
                        }
                        else
                        {
                            LPApplication.getInstance().showToast(lpResponse.strErr.toString(), Toast.LENGTH_LONG);
                        }
                    }

                };
                task.executeInThreadPool();

                UserHomeActivity.getInstance().onBackPressed();
            }
        });

        getUserData();

        return root;
    }

    /**
     * Repaints from the user that is already loaded. It is skipped when the fragment is detached,
     * because the views and resources belong to an activity.
     */
    private void refreshAndUpdateUi()
    {
        if (getActivity() == null) return;
        setUserInfo();
    }

    /**
     * Fills every profile view from user and _gcm. Example: an empty name or familiar 0 with age
     * 25 gives the anonymous label plus ", 25". Age 0 leaves the label alone. Otherwise the
     * trimmed name is used with the same age suffix.
     */
    private void setUserInfo()
    {
        if (user == null) return;

        String userInfo;
        if (user.name == null || user.name.isEmpty() || user.familiar == 0)
        {
            userInfo = LPApplication.getInstance().getString(R.string.str_other_anonymous_user) + ((user.age > 0) ? (", " + user.age) : "");
        }
        else
        {
            userInfo = user.name.trim() + ((user.age > 0) ? (", " + user.age) : "");
        }

        userName.setText(userInfo);
        // Any sexId other than 1 shows the female icon.
        userSexIcon.setImageResource(user.sexId == 1 ? R.drawable.icon_sex_male : R.drawable.icon_sex_female);

        karmaValue.setText(LPApplication.getInstance().getString(R.string.str_other_profile_karma, user.karma));
        // A karma of 0 counts as positive; only values below zero get the negative icon.
        karmaIcon.setImageResource(user.karma < 0 ? R.drawable.icon_negative_karma : R.drawable.icon_positive_karma);

        // The avatar source falls back in three steps: the geo-chat avatar URL, then the message's
        // avatar URL copied into user.avatarURL, then a generated icon keyed by the sender id.
        if (user.geoChatAvatarURL != null && !user.geoChatAvatarURL.isEmpty()){
                // Users with familiar 0 get a mosaic avatar instead of a plain circle.
                if (user.familiar == 0) {
                    ImageLoaderHelper.getInstance().setCircleMosaicAvatar(user, userAvatar, true, avatarSize, avatarSize, null, false, 300, 0, 8, user.geoChatAvatarURL, null);
                } else {
                    ImageLoaderHelper.getInstance().setCircleAvatar(user, userAvatar, true, avatarSize, avatarSize, null, false, 300, user.geoChatAvatarURL, null);
                }
        } else {
            if (_gcm.avaurl != null && !_gcm.avaurl.isEmpty()) {
                user.avatarURL = _gcm.avaurl;
                ImageLoaderHelper.getInstance().setCircleAvatar(user, userAvatar, true, avatarSize, avatarSize, null, false, 300, null, null);
            } else {
                // A negative user id takes none of these branches, so the avatar view keeps
                // whatever the layout gave it.
                if (_gcm.user_id >= 0) {
                    // The drawable is looked up by name, geo_chat_ plus the icon id for this user
                    // id, in the package named by package_name_for_resources.
                    userAvatar.setImageResource(LPApplication.getInstance().getResources().getIdentifier("geo_chat_" + GeoChatMessage.getIconResourceId(_gcm.user_id),
                            "drawable", LPApplication.getInstance().getResources().getString(R.string.package_name_for_resources)));

                    // The round background is set first so that getBackground returns a
                    // GradientDrawable whose fill can take the per-user color.
                    userAvatar.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.round_background));
                    ((GradientDrawable)userAvatar.getBackground()).setColor(GeoChatMessage.getIconColor(_gcm.user_id));
                    // The icon view is shrunk to a third of the avatar size by integer division.
                    // For example, 300 px becomes 100 px and 301 px also becomes 100 px.
                    userAvatar.getLayoutParams().width = avatarSize / 3;
                    userAvatar.getLayoutParams().height = avatarSize / 3;
                }
            }
        }

        // The request button appears only when familiar is 0 or below; the complaint button hides
        // once the message is blamed.
        requestPerson.setVisibility(user.familiar > 0 ? View.GONE : View.VISIBLE);
        complainUser.setVisibility(!_gcm.blamed ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns an empty title while attached and null when detached.
     */
    @Override
    public String getActionBarTitle()
    {
        if (getActivity() != null)
        {
            return "";
        }
        return null;
    }

    @Override
    public void cleanUp()
    {
    }

    public View getRoot()
    {
        return root;
    }

    @Override
    public void onBackEvent()
    {
        refreshAndUpdateUi();
    }

    /**
     * Fetches the profile of the sender of _gcm and shows it when the task finishes.
     */
    private void getUserData()
    {
        LPAsyncTask<Void, Void, LPResponse> lpAsyncTask = new LPAsyncTask<Void, Void, LPResponse>(LPApplication.getInstance())
        {
            @Override
            protected void onPreExecute()
            {
                // No progress dialog is wanted for this load, so the flag is cleared before the
                // base pre-execute step runs.
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params)
            {
                LPResponse r = LPApplication.getInstance().getAccountService()
                        .getOtherUserProfile(_gcm.parentGeoChat.chat_id, _gcm.user_id);

                Log.v("TEST", "response:" + r.jsResponse);
                if (r.ok)
                {
                    // The user object is created only on a successful response. If parsing the
                    // profile JSON throws, the exception is dropped and the partly filled object
                    // is still shown.
                    user = new OtherUser();
                    try
                    {
                        user.updateUserData(r.jsResponse.optJSONObject("profile"));
                    }
                    catch(Exception ex)
                    {
                        ;
                    }
                }
                return r;
            }

            @Override
            protected void onPostExecute(LPResponse response)
            {
                super.onPostExecute(response);
                // This also runs for failed responses; setUserInfo then returns early because user
                // is still null.
                setUserInfo();
            }
        };

        lpAsyncTask.executeInThreadPool();
    }

    /**
     * Must be called before the fragment's view is created, because every request and the avatar
     * fallbacks read this message.
     */
    public void setGeoChatMessage(GeoChatMessage gcm)
    {
        this._gcm = gcm;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setupActionBar();
    }

    /**
     * Shows the host activity's action bar with a back arrow and a pink background. It hides
     * crushesAndLightning and the bottom menu when that menu is present, then invalidates the
     * options menu so it is rebuilt for this screen.
     */
    private void setupActionBar()
    {
        UserHomeActivity.getInstance().getSupportActionBar().show();
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        UserHomeActivity.getInstance().crushesAndLightning.setVisibility(View.GONE);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(LPApplication.getInstance().getResources().getColor(R.color.pink_main_color)));

        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        if (UserHomeActivity.getInstance().bottomMenuView != null)
        {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }

        getActivity().supportInvalidateOptionsMenu();
    }
}
