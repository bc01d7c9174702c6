/*
 * Edits the user's interest names, which are shown as removable tags. A name is added either by
 * picking a suggestion from the delayed auto-complete field or by confirming free text from the
 * keyboard, and a tag is removed through its delete control. Each change is sent to the account
 * service on a background task, and the tags are redrawn only when the response reports ok. The
 * tag list comes from setInterestNameList before the view is built. The click flag from the base
 * class lets only one add or remove start until clicks are allowed again.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.adapter.InterestAutoCompleteAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Interest.Interest;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.view.DelayAutoCompleteTextView;
import ru.zendavex.view.TagGroup;

public class UserInterestsFragment extends BaseFragment {

    private DelayAutoCompleteTextView interestAutoCompleteView;
    private Interest interest;
    private View interestContainer;
    private View mainContainer;
    private List<Interest> interestList = new ArrayList<>();
    /**
     * Names shown as tags. Tag ids are used as indexes into this list, so its order must match the
     * tags and the user's interest list.
     */
    private List<String> myInterestTagList = new ArrayList<>();
    private TagGroup mTagGroup;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        root = inflater.inflate(R.layout.fragment_user_interests, null);
        mainContainer = root.findViewById(R.id.interest_main_container);
        interestContainer = root.findViewById(R.id.interest_container);
        mTagGroup = root.findViewById(R.id.tag_group);
        interestAutoCompleteView = root.findViewById(R.id.interest_auto_complete);

        // An empty list hides the tag area until a successful add makes it visible.
        if (myInterestTagList.size() > 0 && !myInterestTagList.isEmpty()) {
            mTagGroup.setItemHeight(LPApplication.getInstance().getResources().getDimension(R.dimen.tag_group_item_height));
            mTagGroup.setTags(myInterestTagList);
        } else {
            interestContainer.setVisibility(View.GONE);
        }

        mTagGroup.setOnDeleteClickListener(new TagGroup.OnDeleteClickListener() {

            @Override
            public void delete(TagGroup.TagView tag) {

                // A delete is ignored while the click flag is off; otherwise the removal starts
                // and further clicks are blocked.
                if (!isAllowItemClick()) {
                    return;
                }

                removeInterest(tag);
                setAllowItemClick(false);

            }
        });

        // ADJUST_PAN moves the window instead of resizing it when the keyboard opens, which keeps
        // the input field in view.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // An empty listener still makes the container clickable, so taps on it are handled here
        // instead of reaching views beneath it.
        mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        interestAutoCompleteView.setAdapter(new InterestAutoCompleteAdapter(getActivity()));
        interestAutoCompleteView.setLoadingIndicator((ProgressBar) root.findViewById(R.id.progress_bar));
        interestAutoCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The picked suggestion is an Interest supplied by the adapter, and it is logged
                // before the click flag is checked.
                interest = (Interest) parent.getItemAtPosition(position);
                Log.d(BaseFragment.class.getSimpleName(),
                        "interest from list= " + interest.toString() + " / " + interest.getId());

                if (!isAllowItemClick()) {
                    return;
                }

                addInterest(interest);
                // After the add starts, the field runs its completion, the keyboard is hidden and
                // focus moves to the root view, away from the field.
                interestAutoCompleteView.performCompletion();
                LPApplication.getInstance().hideSoftKeyboard(getActivity(), 0);
                root.requestFocus();
                setAllowItemClick(false);
            }
        });

        interestAutoCompleteView
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView textView, int actionId,
                                                  KeyEvent keyEvent) {
                        // Empty text and blocked clicks are ignored. Returning false in every case
                        // leaves the action to the editor's default handling.
                        if (!isAllowItemClick() || textView.length() == 0) {
                            return false;
                        }

                        Log.d(BaseFragment.class.getSimpleName(), "interest new = " + textView.getText());
                        // A typed name becomes a new Interest with only its name set.
                        interest = new Interest();
                        interest.setName(textView.getText().toString());
                        addInterest(interest);
                        setAllowItemClick(false);
                        return false;
                    }
                });

        return root;
    }

    /**
     * The tag id is used as an index into both myInterestTagList and user.interestList, so both
     * must list interests in the same order. The service is called only if the tag's name is found
     * among the user's interests; otherwise the screen is closed with a back press.
     */
    public void removeInterest(TagGroup.TagView tag) {

        User user = LPApplication.getInstance().getAccountService()
                .getUser();

        boolean containsInObj = false;
        String interest = myInterestTagList.get(tag.getId());

        for (Interest i : user.interestList) {
            if (i.getName().equals(interest)) {
                containsInObj = true;
            }
        }

        if (containsInObj) {
            int interestId = user.interestList.get(tag.getId()).getId();
            Log.d("TEST", "tag.getId() = " + tag.getId() + " / interestId = " + interestId);
            new LPAsyncTask<Void, Void, LPResponse>(null) {

                @Override
                protected LPResponse doInBackground(Void... voids) {
                    return LPApplication.getInstance().getAccountService()
                            .removeUserInterest(0, interestId);
                }

                @Override
                protected void onPostExecute(LPResponse lpResponse) {
                    super.onPostExecute(lpResponse);
                    if (lpResponse.ok) {
                        mTagGroup.deleteTag(tag);
                        Log.d(BaseFragment.class.getSimpleName(),
                                "myInterestTagList = " + String.valueOf(myInterestTagList));
                        // tag.getId() is an int, so this removes by index rather than by value.
                        // All tags are then redrawn, and an emptied list hides the tag area.
                        myInterestTagList.remove(tag.getId());
                        mTagGroup.setTags(myInterestTagList);
                        mTagGroup.setItemHeight(LPApplication.getInstance().getResources()
                                .getDimension(R.dimen.tag_group_item_height));
                        if (myInterestTagList.size() > 0 && !myInterestTagList.isEmpty()) {

                        } else {
                            interestContainer.setVisibility(View.GONE);
                        }

                    }
                }
            }.executeInThreadPool();
        }else {
            UserHomeActivity.getInstance().onBackPressed();
        }
    }

    /**
     * Sends the interest to the service. On an ok response the trimmed name is appended only if it
     * is not already present, so adding " Chess " after "Chess" creates no second tag. The field
     * is cleared and the tag area shown on every ok response, and nothing changes otherwise.
     */
    public void addInterest(final Interest interest) {
        new LPAsyncTask<Void, Void, LPResponse>(null) {

            @Override
            protected LPResponse doInBackground(Void... voids) {
                return LPApplication.getInstance().getAccountService()
                        .addUserInterest(interest);
            }

            @Override
            protected void onPostExecute(LPResponse lpResponse) {
                super.onPostExecute(lpResponse);
                if (lpResponse.ok) {
                    if (!myInterestTagList.contains(interest.name.trim())) {
                        myInterestTagList.add(interest.name.trim());
                        mTagGroup.setItemHeight(LPApplication.getInstance().getResources()
                                .getDimension(R.dimen.tag_group_item_height));
                        mTagGroup.setTags(myInterestTagList);
                    }
                    interestAutoCompleteView.getText().clear();
                    interestContainer.setVisibility(View.VISIBLE);
                }

            }
        }.executeInThreadPool();
    }

    /**
     * Copies the given items into this fragment's own list, so later changes to the caller's list
     * do not reach it.
     */
    public void setInterestList(List<Interest> mInterestList) {
        interestList.clear();
        interestList.addAll(mInterestList);
    }

    /**
     * Keeps the caller's list itself, not a copy, so adds and removes made here also change it. It
     * must be set before onCreateView for the tags to show.
     */
    public void setInterestNameList(List<String> mInterestNameList) {
        this.myInterestTagList = mInterestNameList;
    }

    @Override
    public void onBackEvent() {
        super.onBackEvent();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String getActionBarTitle() {
        if (getActivity() != null) {
            return getString(R.string.str_topics_for_conversation);
        }
        return null;
    }

    @Override
    public void cleanUp() {

    }
}
