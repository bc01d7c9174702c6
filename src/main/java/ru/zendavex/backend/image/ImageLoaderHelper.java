/*
 * Wraps Glide for the app's images. Each public loader builds RequestOptions through options(),
 * adds its placeholder and error images, tells the listener the load started, and hands off to
 * load(). load() attaches a RequestListener that, on failure, posts a new attempt to the main
 * thread with one retry fewer, and either draws into the view or only preloads. The round and
 * mosaic variants add a Circle transformation, which calls makeCircleBitmap. The class is used as
 * one lazily created instance whose main-thread Handler carries every retry.
 */
package ru.zendavex.backend.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.wonder.dating.R;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;

/**
 * Loads images from urls into views with Glide: plain, round (avatars) and round with a mosaic
 * (avatars hidden from strangers). A failed load is tried again up to the given number of times.
 */
public class ImageLoaderHelper {

    /**
     * Created on the first getInstance call; the method is synchronized, so concurrent first calls
     * still create only one instance.
     */
    private static ImageLoaderHelper instance;

    /**
     * Bound to the main looper, so retried loads, and the into(view) calls they make, run on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoaderHelper getInstance() {
        if (instance == null) {
            instance = new ImageLoaderHelper();
        }
        return instance;
    }

    /**
     * What replaces the "@" of a photo url for the copy of the photo sized {@code size} (width and
     * height written one after the other, e.g. "120120").
     */
    public static String getUrl(long uid, String size) {
        // For example, getUrl(42, "120120") gives "120120_42_".
        return size + "_" + uid + "_";
    }

    public Target<Drawable> loadAndDisplayImage(String url, ImageView view, int placeholder, boolean cacheOnDisk,
                                                int fadeMs, Drawable errorDrawable, ImageLoadingListener listener,
                                                int retries) {
        // Width and height of 0 make options() skip override, so Glide sizes the image to the
        // view.
        return loadAndDisplayImage(url, view, placeholder, cacheOnDisk, fadeMs, errorDrawable, listener, retries, 0, 0);
    }

    /**
     * @param view   null only loads the image into the caches
     * @param width  with height, the size to load at; 0 for the view's size
     */
    public Target<Drawable> loadAndDisplayImage(String url, ImageView view, int placeholder, boolean cacheOnDisk,
                                                int fadeMs, Drawable errorDrawable, ImageLoadingListener listener,
                                                int retries, int width, int height) {
        RequestOptions options = options(placeholder, cacheOnDisk, width, height);
        if (errorDrawable != null) {
            // onLoadFailed returns false, so Glide shows this image after every failed attempt,
            // including attempts that are then retried.
            options = options.error(errorDrawable);
        }
        if (listener != null) {
            // Called once here, before the first attempt, and not again for each retry.
            listener.onLoadingStarted(url, view);
        }
        return load(url, view, options, fadeMs, listener, retries);
    }

    public void loadCircleImage(String url, ImageView view, int placeholder, Drawable placeholderDrawable,
                                boolean cacheOnDisk, int width, int height, ImageLoadingListener listener, int fadeMs,
                                Drawable errorDrawable, int errorResId) {
        // A mosaicSize of 0 is not above 1, so Circle only crops round.
        RequestOptions options = options(placeholder, cacheOnDisk, width, height).transform(new Circle(0));
        if (placeholderDrawable != null) {
            // Set after options(), so it takes the place of the resource placeholder that
            // options() may have set.
            options = options.placeholder(placeholderDrawable);
        }
        if (errorDrawable != null) {
            // An error drawable takes precedence over errorResId, and an errorResId of 0 means no
            // error image.
            options = options.error(errorDrawable);
        } else if (errorResId != 0) {
            options = options.error(errorResId);
        }
        if (listener != null) {
            listener.onLoadingStarted(url, view);
        }
        // Round images get no retries: the first failure goes straight to onLoadingFailed.
        load(url, view, options, fadeMs, listener, 0);
    }

    /**
     * @param useSexStub show the male or female stub while loading and when there is no avatar
     * @param url        null for the user's avatar
     */
    public void setCircleAvatar(AbstractUser user, ImageView view, boolean cacheOnDisk, int width, int height,
                                ImageLoadingListener listener, boolean useSexStub, int fadeMs, String url,
                                Drawable errorDrawable) {
        // When useSexStub is false, stub is 0, so there is neither a placeholder nor an error
        // image unless errorDrawable is given.
        int stub = useSexStub ? sexStub(user) : 0;
        // The same stub serves as both placeholder and error image.
        loadCircleImage(url != null ? url : user.getAvatar(), view, stub, null, cacheOnDisk, width, height, listener,
                fadeMs, errorDrawable, stub);
    }

    /**
     * Like setCircleAvatar, the picture broken into squares of mosaicSize pixels.
     */
    public void setCircleMosaicAvatar(OtherUser user, ImageView view, boolean cacheOnDisk, int width, int height,
                                      ImageLoadingListener listener, boolean useSexStub, int fadeMs, int placeholder,
                                      int mosaicSize, String url, Drawable errorDrawable) {
        // Without the sex stub, the caller's placeholder also becomes the error fallback below.
        int stub = useSexStub ? sexStub(user) : placeholder;
        RequestOptions options = options(stub, cacheOnDisk, width, height).transform(new Circle(mosaicSize));
        if (errorDrawable != null) {
            options = options.error(errorDrawable);
        } else if (stub != 0) {
            options = options.error(stub);
        }
        if (listener != null) {
            listener.onLoadingStarted(url, view);
        }
        load(url != null ? url : user.getAvatar(), view, options, fadeMs, listener, 0);
    }

    /**
     * The centre of source cut round at width x height; mosaicSize > 1 first breaks it into squares of
     * that many pixels. No caller asks for a border: borderColor and borderWidth are not drawn.
     */
    public Bitmap makeCircleBitmap(Bitmap source, int mosaicSize, Integer borderColor, int width, int height,
                                   Float borderWidth, BitmapPool pool) {
        // Shrinking without filtering and scaling back up turns each small pixel into a block;
        // e.g. 300x200 with mosaicSize 10 becomes 30x20, then returns to 300x200 in 10x10 squares.
        // Math.max keeps the small size at least 1 when the source is smaller than mosaicSize.
        if (mosaicSize > 1) {
            Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / mosaicSize),
                    Math.max(1, source.getHeight() / mosaicSize), false);
            source = Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), false);
        }
        // circleCrop centre-crops to width x height and masks a circle, taking bitmaps from the
        // pool where it can.
        return TransformationUtils.circleCrop(pool, source, width, height);
    }

    private static int sexStub(AbstractUser user) {
        // Only a sexId of 1 gives the male stub; any other value, including 0, gives the female
        // one.
        return user.sexId == 1 ? R.drawable.stub_default_user_male : R.drawable.stub_default_user_female;
    }

    private static RequestOptions options(int placeholder, boolean cacheOnDisk, int width, int height) {
        // NONE keeps the image only in the memory cache; AUTOMATIC lets Glide decide what to write
        // to disk.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(cacheOnDisk ? DiskCacheStrategy.AUTOMATIC : DiskCacheStrategy.NONE);
        if (placeholder != 0) {
            options = options.placeholder(placeholder);
        }
        // Both sizes must be positive; if either is 0, Glide uses the target's own size.
        if (width > 0 && height > 0) {
            options = options.override(width, height);
        }
        return options;
    }

    private Target<Drawable> load(final String url, final ImageView view, final RequestOptions options, final int fadeMs,
                                  final ImageLoadingListener listener, final int retries) {
        // Requests are made with the application context, so they are not tied to an activity's
        // lifecycle.
        RequestBuilder<Drawable> request = Glide.with(LPApplication.getInstance()).load(url).apply(options)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                boolean isFirstResource) {
                        // A null or empty url would fail the same way each time, so it goes
                        // straight to onLoadingFailed.
                        if (retries > 0 && url != null && !url.isEmpty()) {
                            // a load may not be started from its own callback
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Each retry passes retries - 1, so for example 2 retries
                                    // allow up to 3 attempts, and the listener hears of failure
                                    // only after the third.
                                    load(url, view, options, fadeMs, listener, retries - 1);
                                }
                            });
                        } else if (listener != null) {
                            listener.onLoadingFailed(url, view);
                        }
                        // Returning false lets Glide continue with its own failure handling,
                        // showing the error image.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        if (listener != null) {
                            listener.onLoadingComplete(url, view, resource);
                        }
                        // Returning false lets Glide put the image into the target, with the
                        // cross-fade if one was set.
                        return false;
                    }
                });
        if (fadeMs > 0) {
            request = request.transition(DrawableTransitionOptions.withCrossFade(fadeMs));
        }
        // With no view, the image is only preloaded into the caches, and the returned target is
        // the preload target.
        return view != null ? request.into(view) : request.preload();
    }

    /**
     * Cuts a bitmap round (through makeCircleBitmap), with a mosaic when mosaicSize > 1.
     */
    private class Circle extends BitmapTransformation {
        private final int mosaicSize;

        Circle(int mosaicSize) {
            this.mosaicSize = mosaicSize;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            return makeCircleBitmap(toTransform, mosaicSize, null, outWidth, outHeight, null, pool);
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // The key includes mosaicSize, so cached results of a plain crop and of each mosaic
            // size are kept apart.
            messageDigest.update(("ru.zendavex.circle." + mosaicSize).getBytes(Charset.forName("UTF-8")));
        }

        @Override
        public boolean equals(Object o) {
            // Matches the cache key: two Circles count as equal only when their mosaic sizes
            // match, so Glide can reuse cached results only between them.
            return o instanceof Circle && ((Circle) o).mosaicSize == mosaicSize;
        }

        @Override
        public int hashCode() {
            // Uses the same field as equals, so equal Circles get equal hashes.
            return 31 * Circle.class.getName().hashCode() + mosaicSize;
        }
    }
}
