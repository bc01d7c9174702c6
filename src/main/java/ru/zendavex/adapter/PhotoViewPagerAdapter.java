package ru.zendavex.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wonder.dating.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.backend.image.ImageLoadingListener;
import ru.zendavex.data.Album;
import ru.zendavex.data.Photo;
import ru.zendavex.ui.LPImageViewTouch;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.ViewUserAlbumsPhotoFragment;
import ru.zendavex.view.LPViewPager;

/**
 * адаптер, который реализует добавление imageView в ViewPager для полноэкранного
 * просмотра фоток
 */
public class PhotoViewPagerAdapter extends PagerAdapter {

    private List<Photo> mPhotos = new ArrayList<Photo>();
    private final LayoutInflater mInflater;
    private Activity mContext;							// владелец адптера - активити
    private View root;
    private WeakReference<LPViewPager> parentPager;     // связанная страница
    private WeakReference<Fragment> parentFragment;     // связанный фрагмент
    private int photoStubResId;                         // ниагра, которая можетбыть выставлена  вот место пока не загрузилась картинка
    private boolean isViewAlbumMode = false;            // признак того, что данный ViewPager используентся в режим просмотра альбома (полноэкранный режим)

    public PhotoViewPagerAdapter(Activity context, View root, Fragment parentFragment, LPViewPager parentPager, int stubResId) {

        // получим LayoutInflater этого объекта из переданного контекста
        mInflater = context.getLayoutInflater();
        mContext = context;
        this.root = root;                             // рутовая view
        this.parentFragment = new WeakReference<Fragment>(parentFragment);
        this.parentPager = new WeakReference(parentPager);
        photoStubResId = stubResId;

        if (parentFragment instanceof OtherUserProfileFragment) {
            if (((OtherUserProfileFragment) parentFragment).getMode() == 2) {
                isViewAlbumMode = true;
            }
        }
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {

        if (mPhotos == null || position >= mPhotos.size()) return null;

        // получим фотку, которой будет директь для данной страницы
        final Photo photo = mPhotos.get(position);

        // создадим View на основе нашей разметки
        final View view = mInflater.inflate(R.layout.view_user_photo, null);

        final LPImageViewTouch icon = view.findViewById(R.id.view_user_photo_img_view_touch_photo);
        icon.setMinScale(1f);
        icon.setMaxScale(12f);
        icon.setDoubleTapEnabled(false);
        icon.setDisplayType(ImageViewTouchBase.DisplayType.NONE);

        // передадим в ImageViewTouch объекты состояния view, чтобы в соответствии с ними показыать
        // скрывать кнопки управления просмотром и слайдер
        // для видения альбомов это не используется
        if (root != null && !isViewAlbumMode) {
            icon.setViews(null, root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper), root.findViewById(R.id.otheruser_photoalbum_fullscreen_rel_lay_bottom_panel), root.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel));
        }

        ImageLoadingListener listener = new ImageLoadingListener() {
            int tryCount = 3;                               // выставим максимальное количество попыток загрузки самой большой фотки

            @Override
            public void onLoadingStarted(String imageUri, View loadedView) {
                // отключим двойное нажатие
                icon.setDoubleTapEnabled(false);
                // показ крутилки
                final View progress = view.findViewById(R.id.image_loader_progress);
                progress.setVisibility(View.VISIBLE);

                // так же требуется показать правильную ниагру
                ImageView stub = view.findViewById(R.id.loading_stub);
                stub.setVisibility(View.VISIBLE);
                stub.setImageResource(photoStubResId);

            }

            @Override
            public void onLoadingFailed(String imageUri, View loadedView) {
                turnOffLoadingMessage(view, true);
                if (tryCount-- > 0){
                    // повторим попытку загрузки
                    ImageLoaderHelper.getInstance().loadAndDisplayImage(photo.getImage640x480(),icon,0,true,300, null, this, 5, 0, 0);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View loadedView, Drawable loadedImage) {
                // уберем крутилку
                turnOffLoadingMessage(view, false);
                // для полного просмотра фотоы включим подгонку изображения под размеры экрана
                icon.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                // начиная с полной загрузки фотки мы можем разрешить двойное нажатие
                icon.setDoubleTapEnabled(true);
            }
        };
        // если фотка уже закеширована,то она установится мгновенно, если нет, то загрузится с сервера
        ImageLoaderHelper.getInstance().loadAndDisplayImage(photo.getImage640x480(),icon,0,true,300, null, listener, 5, 0, 0);

        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return mPhotos != null ? mPhotos.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * задать фотки
     * @param album         альбом, из которого нам нужны фотки
     * @param photoPos    номер фотки из альбома, которая должна будет показана" первой"
     * @return            true, если набор фоток не изменился
     */
    public boolean setPhotos(Album album, int photoPos) {
        final List<Photo> result = new ArrayList<>(album.photos);
        Log.v("TEST", "parentFragment.get():" + String.valueOf(parentFragment.get()));

        if (! (parentFragment.get() instanceof ViewUserAlbumsPhotoFragment)) {
            if (photoPos > 0 && photoPos < result.size()) {
                Photo photo = result.get(photoPos);
                result.remove(photoPos);
                result.add(0, photo);
            }
        }

        boolean areEquals = false;
        if (mPhotos.size() == result.size()) {
            areEquals = true;
            for (int i = 0; i < mPhotos.size(); i++) {
                if (!mPhotos.get(i).mUrl.equals(result.get(i).mUrl)) {
                    areEquals = false;
                    break;
                }
            }
        }
        if (!areEquals) {
            mPhotos.clear();
            mPhotos.addAll(result);

        }
        return areEquals;
    }

    /**
     * функция очитки фоток
     */
    public void clearPhotos() {
        if (mPhotos != null)
            mPhotos.clear();
    }

    public void addPhotos(List<Photo> photos) {
        mPhotos.addAll(photos);
    }

    public Photo getItem(int position){
        return position >= getCount() ? null : mPhotos.get(position);
    }

    private void turnOffLoadingMessage(View loadingView, boolean loadingFailed) {
        if (loadingView != null) {
            View progress = loadingView.findViewById(R.id.image_loader_progress);
            if (progress != null)
                progress.setVisibility(View.GONE);
            if (!loadingFailed) {
                // ниагру стоит убрать, только в том случае если загрузка прошла корректно
                ImageView stub = loadingView.findViewById(R.id.loading_stub);
                if (stub != null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setPhotoStubResId(int photoStubResId) {
        this.photoStubResId = photoStubResId;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE; //Пусть каждый раз все перериросовывается
    }
}
