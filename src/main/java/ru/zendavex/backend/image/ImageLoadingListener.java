package ru.zendavex.backend.image;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Hears one load of ImageLoaderHelper; called on the main thread.
 */
public interface ImageLoadingListener {

    void onLoadingStarted(String imageUri, View view);

    /**
     * Called once every retry has failed.
     */
    void onLoadingFailed(String imageUri, View view);

    void onLoadingComplete(String imageUri, View view, Drawable loadedImage);
}
