/*
 * Shows a user's profile photos as ViewPager pages, one inflated view per photo, and opens the
 * full album viewer when a page is tapped. The pager calls instantiateItem for each page it needs.
 * That method builds the image URL from the photo's mUrl and the user given to setUser, starts
 * loading through ImageLoaderHelper, and returns the page view itself as the page key, which
 * isViewFromObject and destroyItem rely on. setUser must be called before any page is built,
 * because the URL uses user.uid.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wonder.dating.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.backend.image.ImageLoadingListener;
import ru.zendavex.data.Album;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserAlbumsPhotoFragment;
import ru.zendavex.view.LPViewPager;

/**
 * адаптер, который реализаует показ небольших фоток из профиля
 *
 */
public class ProfilePhotoViewPagerAdapter extends PagerAdapter {
    private List<Photo> mPhotos = new ArrayList<Photo>();
    private final LayoutInflater mInflater;
    private Activity mContext;
    private int photoStubResId;                         // ниагра, которая можетбыть выставлена  вот место пока не загрузилась картинка
    private AbstractUser user;                          // пользователь, фотки которого показываются

    /**
     * Held weakly so the adapter does not keep the pager alive.
     */
    public WeakReference<LPViewPager> parentPager;		// связанная страница
    private WeakReference<BaseFragment> parentFragment; // связанный фрагмент

    /**
     * Opening mode; when it is 6, a tap on a page does not open the album viewer.
     */
    private int mode;                                   // режим открытия


    public ProfilePhotoViewPagerAdapter(Activity context, BaseFragment parentFragment, LPViewPager parentPager, int stubResId, int mode) {
        mInflater = context.getLayoutInflater();
        mContext = context;
        this.parentFragment = new WeakReference<>(parentFragment);
        this.parentPager = new WeakReference(parentPager);
        photoStubResId = stubResId;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return mPhotos != null ? mPhotos.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    /**
     * Casts the container to ViewPager, so this adapter only works inside a ViewPager.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * задать фотки
     * @param photos         фотки
     */
    public void setPhotos(List<Photo> photos){
        // Refills the same list object, so a list obtained earlier from getItems sees the new
        // photos; the pager still needs notifyDataSetChanged to show them.
        mPhotos.clear();
        mPhotos.addAll(photos);

        Log.d("TEST", "OtherUser Photos - setPhotos = " + photos.size());
    }

    /**
     * очистить фотки
     */
    public void clearPhotos() {
        if (mPhotos != null)
            mPhotos.clear();
    }

    /**
     * добавить фотки
     */
    public void addPhotos(List<Photo> photos) {
        mPhotos.addAll(photos);
    }

    /**
     * получить фотку
     */
    public Photo getItem(int position){
        return position >= getCount() ? null : mPhotos.get(position);
    }

    /**
     * меттод по возврату всех фоток
     */
    public List<Photo> getItems(){
        // Returns the live list, not a copy, so changes made through it change the pages.
        return mPhotos;
    }

    private void turnOffLoadingMessage(View loadingView, boolean loadingFailed) {
        if (loadingView != null) {
            View progress = loadingView.findViewById(R.id.image_loader_progress);
            if (progress != null)
                progress.setVisibility(View.GONE);
            if (!loadingFailed) {
                // ниагру стоит убрать, только в том случае если загрузка прошла корректно
                ImageView stub = (ImageView) loadingView.findViewById(R.id.loading_stub);
                if (stub != null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {

        // Out-of-range positions give a null page key instead of throwing.
        if (mPhotos == null || position >= getCount()) return null;

        Log.d("TEST", "OtherUser Photos - instantiateItem = " + getCount());

        // создадим View на основе нашей разметки
        final View view = mInflater.inflate(R.layout.view_profile_user_photo, null);

        final ImageView icon = view.findViewById(R.id.view_profile_user_photo);

        // получим адрес фотки для данной страницы
        final String url = LPApplication.replaceFromEnd(mPhotos.get(position).mUrl, "@", ImageLoaderHelper.getUrl(user.uid, OtherUserProfileFragment.avatarSize + "" + OtherUserProfileFragment.avatarSize + ""));

        ImageLoadingListener listener = new ImageLoadingListener() {
            // Counted down with post-decrement on each failure, so starting from 3 a retry runs
            // while it reads 3, 2 and 1: three retries, four attempts in all. Each retry passes
            // this same listener, so one counter is shared by all attempts for the page.
            int tryCount = 3;                               // выставим максимальное количество попыток загрузки самой большой фотки

            @Override
            public void onLoadingStarted(String imageUri, View loadedView) {
                // так же требуется показать правильную ниагру
                ImageView stub = view.findViewById(R.id.loading_stub);
                // An opaque white color filter tints the stub image before it is shown.
                stub.setColorFilter(Color.argb(255, 255, 255, 255));
                stub.setVisibility(View.VISIBLE);
                stub.setImageResource(photoStubResId);

            }

            @Override
            public void onLoadingFailed(String imageUri, View loadedView) {
                if (tryCount-- > 0){
                    // повторим попытку загрузки
                    ImageLoaderHelper.getInstance().loadAndDisplayImage(url, icon,0,true,300, null, this, 5,
                            OtherUserProfileFragment.avatarSize, OtherUserProfileFragment.avatarSize);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View loadedView, Drawable loadedImage) {
                // Only a successful load hides the progress view and the stub.
                turnOffLoadingMessage(view, false);
            }
        };
        // если фотка уже закеширована,то она установится мгновенно, если нет, то загрузится с сервера
        ImageLoaderHelper.getInstance().loadAndDisplayImage(url,icon,0,true,300, null, listener, 5,
                OtherUserProfileFragment.avatarSize, OtherUserProfileFragment.avatarSize);

        // On a tap, unless mode is 6, a new album is filled with the photo list as it is at tap
        // time, and the full-screen viewer opens on the tapped position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // в режиме 6 экран просмотра альбома не открывается
                if (mode != 6) {
                    ViewUserAlbumsPhotoFragment currentFragment = new ViewUserAlbumsPhotoFragment();
                    currentFragment.setUser(user);
                    Album album = new Album();
                    album.photos.addAll(getItems());
                    currentFragment.setUserAlbum(album);
                    currentFragment.setCurrentPosInAlbum(position);

                    UserHomeActivity.addFragment(currentFragment, "ru.zendavex.ui.ViewUserAlbumsPhotoFragment", false);
                }
            }
        });

        container.addView(view);
        return view;
    }

    public void setPhotoStubResId(int photoStubResId) {
        this.photoStubResId = photoStubResId;
    }

    public void setUser(AbstractUser user) {
        this.user = user;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every existing page as stale, so after each notifyDataSetChanged the
        // pager runs destroyItem and instantiateItem again for all of them.
        return POSITION_NONE; //Пусть каждый раз все перериросовывается
    }
}
