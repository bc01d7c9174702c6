package ru.zendavex.data.attach;

/**
 * A photo sent in a message; photoId is the id of the uploaded photo (0 when unknown).
 */
public class ImageAttach extends AbstractAttach {
    private final String url;
    private final int photoId;

    public ImageAttach(String url, int photoId) {
        super(ATTACH_TYPE_IMAGE_NAME);
        this.url = url;
        this.photoId = photoId;
    }

    public ImageAttach(String url) {
        this(url, 0);
    }

    public int getUploadedPhotoId() {
        return photoId;
    }

    @Override
    public String getMediaURL() {
        return url;
    }
}
