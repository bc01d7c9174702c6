/*
 * Builds the full-screen photo viewer. The caller sets the user, album and starting index before
 * the view is created; onCreateView fills in the name, wires the close button to the activity's
 * back action and hands the album to a pager adapter. A page-change listener keeps
 * currentPosInAlbum and the "n / total" label in step with swipes. onResume hides the host
 * activity's menus, and cleanUp reverses the status-bar call.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.wonder.dating.R;

import ru.zendavex.adapter.PhotoViewPagerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.view.LPViewPager;

/**
 * Full-screen viewer of a user's album photos: swipe between them, zoom, tap to show or hide the
 * panels (name on top, "n / total" below, close button).
 */
public class ViewUserAlbumsPhotoFragment extends BaseFragment {

    private AbstractUser user;
    private Album userAlbum;
    /**
     * Zero-based index into the album, read when the view is built and updated on each swipe, so a
     * rebuilt view of this instance reopens on the last shown photo.
     */
    private int currentPosInAlbum;

    public void setUser(AbstractUser user) {
        this.user = user;
    }

    public void setUserAlbum(Album userAlbum) {
        this.userAlbum = userAlbum;
    }

    public void setCurrentPosInAlbum(int currentPosInAlbum) {
        this.currentPosInAlbum = currentPosInAlbum;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.fragment_view_user_albums_photo, container, false);
        UserHomeActivity.currentInflatedRoot = root;

        ((TextView) root.findViewById(R.id.view_user_albums_photo_name)).setText(user != null ? user.name : "");
        root.findViewById(R.id.view_user_albums_photo_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserHomeActivity.getInstance().onBackPressed();
            }
        });

        final LPViewPager pager = (LPViewPager) root.findViewById(R.id.view_user_albums_photo_pager);
        final PhotoViewPagerAdapter adapter = new PhotoViewPagerAdapter(getActivity(), root, this, pager,
                LPApplication.getInstance().getDefaultBigPhotoStubResId(user));
        adapter.setPhotoStubResId(LPApplication.getInstance().getDefaultBigPhotoStubResId(user));
        // Without an album no photos are given to the adapter, and the label still shows position
        // 1 over the adapter's count.
        if (userAlbum != null) {
            adapter.setPhotos(userAlbum, currentPosInAlbum);
        }
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosInAlbum = position;
                showPosition(adapter.getCount());
            }
        });
        pager.setCurrentItem(currentPosInAlbum);
        // Needed because setCurrentItem reports no page selection when the target is already the
        // current item, for example index 0.
        showPosition(adapter.getCount());
        return root;
    }

    /**
     * The label is one-based: index 2 in an album of 5 reads "3 / 5".
     */
    private void showPosition(int count) {
        ((TextView) root.findViewById(R.id.view_user_albums_photo_position)).setText((currentPosInAlbum + 1) + " / " + count);
    }

    /**
     * The viewer covers the whole screen: no toolbar, no bottom menu.
     */
    @Override
    public void onResume() {
        super.onResume();
        UserHomeActivity activity = UserHomeActivity.getInstance();
        LPApplication.getInstance().switchStatusBarVisibility(activity, true);
        // Zero padding lets the pager use the space kept for the hidden menus.
        activity.frame.setPadding(0, 0, 0, 0);
        activity.bottomMenuView.setVisibility(View.GONE);
        activity.crushesAndLightning.setVisibility(View.GONE);
    }

    @Override
    public void cleanUp() {
        // Only the status bar is switched back here; the padding and menus hidden in onResume are
        // left as they are.
        LPApplication.getInstance().switchStatusBarVisibility(getActivity(), false);
    }
}
