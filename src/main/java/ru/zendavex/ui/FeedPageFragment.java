/*
 * Renders one feed card whose content depends on the detail code set through setDetail: 1 a free
 * trial offer, 2 a profile raise, 3 another user's avatar with a write-message button, 4 premium
 * expiry text with no buttons, 5 another user who wants to meet with both buttons. onCreate reads
 * the page number and the current user and restores the other user and the detail code from saved
 * state. onCreateView then builds the card and wires the buttons. The agree button dispatches on
 * the same code to the trial purchase, the profile raise request or opening a chat, and does
 * nothing for 4 and 5.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;
import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;

public class FeedPageFragment extends BaseFragment {
    private static final String TAG = FeedPageFragment.class.getSimpleName();

    private User user;
    private ImageView wingsImage, userAvatar;
    private TextView textContainer;
    private Button btnRefuse, btnAgree;
    /**
     * Card type code; it must be non-null when the view is built or state is saved, since it is
     * unboxed in both places.
     */
    private Integer detail;
    private OtherUser otherUser;
    private int avatarSize;
    private View view;

    private static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    private int pageNumber;

    /**
     * The page number travels in the arguments bundle, so it survives recreation.
     */
    static FeedPageFragment newInstance(int page) {
        FeedPageFragment pageFragment = new FeedPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = LPApplication.getInstance().getAccountService().getUser();
        // Defaults to 1 when the fragment was created without arguments.
        pageNumber = getArguments() != null ? getArguments().getInt(ARGUMENT_PAGE_NUMBER) : 1;
        avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);

        Log.d("onCreate pageNumber = ", String.valueOf(pageNumber));

        if (savedInstanceState != null) {
            OtherUser u = null;
            // 0 when no id was saved. If the load yields null, the user saved whole is taken.
            Long userId = savedInstanceState.getLong("other_user_id", 0);
            u = Model.load(OtherUser.class, userId);
            if (u != null) {
                // initORMData runs on a user loaded from the database before it is used; a
                // serialized user restored instead does not go through it.
                u.initORMData();
                otherUser = u;
            } else if (savedInstanceState.getSerializable("other_user") != null) {
                otherUser = (OtherUser) savedInstanceState.getSerializable("other_user");
            }
            // getInt yields 0 when no detail was saved, which matches none of the five card types,
            // so the layout keeps its inflated defaults.
            detail = savedInstanceState.getInt("detail");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.feed_view_pager_item, null);

        wingsImage = (ImageView) view.findViewById(R.id.feed_wings_img);
        userAvatar = (ImageView) view.findViewById(R.id.feed_user_avatar_icon);
        textContainer = (TextView) view.findViewById(R.id.feed_text_container);
        btnRefuse = (Button) view.findViewById(R.id.btn_feed_refuse);
        btnAgree = (Button) view.findViewById(R.id.btn_feed_agree);

        // Each branch sets every view it changes; a code outside 1 to 5 leaves the layout as
        // inflated.
        if (getDetail() == 1) {
            wingsImage.setVisibility(View.GONE);
            userAvatar.setImageResource(R.drawable.img_gift);
            textContainer.setText(R.string.str_feed_free_trial);
            btnRefuse.setVisibility(View.GONE);
            btnAgree.setText(R.string.str_feed_try_btn);
        } else if (getDetail() == 2) {
            wingsImage.setVisibility(View.GONE);
            userAvatar.setImageResource(R.drawable.img_balloon);
            textContainer.setText(R.string.str_feed_raise_profile);
            btnRefuse.setVisibility(View.GONE);
            btnAgree.setText(R.string.str_feed_try_btn);
        } else if (getDetail() == 3) {

            wingsImage.setVisibility(View.VISIBLE);
            // Card 3 sizes the circle avatar from the user_list_avatar_size dimension, while card
            // 5 passes a fixed 40 by 40.
            ImageLoaderHelper.getInstance().setCircleAvatar(otherUser, userAvatar, true, avatarSize, avatarSize, null, true, 300, null,null);
            // Cards 3 and 5 read otherUser.name, so setDetail must have supplied an other user for
            // them.
            textContainer.setText(LPApplication.getInstance().getString(R.string.str_feed_dont_miss_your_chance, otherUser.name));
            btnRefuse.setVisibility(View.GONE);
            btnAgree.setText(R.string.str_feed_write_message_btn);

        } else if (getDetail() == 4) {
            wingsImage.setVisibility(View.GONE);
            userAvatar.setImageResource(R.drawable.img_king);
            textContainer.setText(LPApplication.getInstance().getString(R.string.str_feed_premium_access, user.getPremiumExpireDate()));
            btnRefuse.setVisibility(View.GONE);
            btnAgree.setVisibility(View.GONE);
        } else if (getDetail() == 5) {
            wingsImage.setVisibility(View.VISIBLE);
            ImageLoaderHelper.getInstance().setCircleAvatar(otherUser, userAvatar, true, 40, 40, null, true, 300, null,null);
            textContainer.setText(LPApplication.getInstance().getString(R.string.str_feed_wants_to_meet, otherUser.name));
            btnRefuse.setVisibility(View.VISIBLE);
            btnAgree.setVisibility(View.VISIBLE);
        }

        btnRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refuse button only logs, and only on page 4.
                if (pageNumber == 4) {
                    {
                        Log.d("CLICK", "onClick 4 btnRefuse");
                    }
                }
            }
        });

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    if (getDetail() == 1) {
                        getTrial();
                        Log.d(TAG, "feed trial");
                    } else if (getDetail() == 2) {
                        raiseProfile();
                        Log.d(TAG, "feed raiseProfile");
                    } else if (getDetail() == 3) {
                        if (isAllowItemClick()) {

                            CurrentChatFragment fragment = new CurrentChatFragment();
                            fragment.setOtherUser(otherUser);
                            UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.CurrentChatFragment", false);
                            // Disallowing clicks right after adding the chat fragment keeps a
                            // second tap from adding another one.
                            setAllowItemClick(false);
                            LPApplication.sendFireBaseEvent("profile_message", null );
                        }


                    } else if (getDetail() == 4) {

                    } else if (getDetail() == 5) {

                    }
                }
            }
        });


        return view;

    }


    private void raiseProfile() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("origin", "organic_up"));
        // The current view is passed with the product "meeting_up" and origin "organic_up"; the
        // analytics event and the "paysource" notification follow the request.
        LPApplication.getInstance().getAccountService().makePaymentServiceRequest(view, "meeting_up", params);
        LPApplication.sendFireBaseEvent("upprofile_show", null);

        LPApplication.getInstance().getAccountService().sendServerNotify("paysource", "14");


    }

    private void getTrial() {
        // Nothing happens unless the trial is enabled and the user is not already a star.
        if (user.isTrialSubscribeEnabled && !user.isStar) {
            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("origin", "promotrial"));
            params.add(new BasicNameValuePair("event", "purchase"));

            // A Handler made here binds to the calling thread's looper, which for this click is
            // the main thread. The payment request runs after the click handling returns, so both
            // analytics events below are sent before it.
            Handler handler = new Handler();
            handler.post(new Runnable(){

                @Override
                public void run() {
                    LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite_trial", params);
                }
            });

            LPApplication.sendGoogleAnalyticsEvent("event", "promo", "elite", null);
            LPApplication.sendFireBaseEvent("trial_premium_promo", null);
        }
    }

    /**
     * Must be called before the view is created, since onCreateView reads both values.
     */
    public void setDetail(Integer d, OtherUser ou) {
        this.otherUser = ou;
        this.detail = d;
    }

    public Integer getDetail() {
        return detail;
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is saved when the user has a database id, since onCreate reloads the user by that
        // id; the user is saved whole too, for one without a row or whose row is gone.
        if (otherUser != null && otherUser.getId() != null) {
            Log.d("TEST", "otherUser.getId() = " + otherUser.getId());
            outState.putLong("other_user_id", otherUser.getId());
        }
        if (otherUser != null) {
            outState.putSerializable("other_user", otherUser);
        }
        // detail is unboxed here, so it must be set by this point.
        outState.putInt("detail", detail);
    }

}
