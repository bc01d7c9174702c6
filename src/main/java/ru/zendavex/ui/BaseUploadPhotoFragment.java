package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.wonder.dating.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.utill.HttpUtil;
import ru.zendavex.utill.LPAsyncTask;

/**
 * A screen that takes a photo with the camera or picks one from the gallery and uploads it into
 * preSelectedAlbumToUpload (set by the subclass before openCamera()/openGallery()). The upload is
 * a multipart POST to "a-addfoto/" with the photo under "addfoto" and the album id under "sys" (a
 * main or system album) or "num"; the answer carries the stored photo under "photo".
 */
public class BaseUploadPhotoFragment extends BaseFragment {

    private static final String TAG = BaseUploadPhotoFragment.class.getSimpleName();
    private static final int REQUEST_CAMERA = 7001;
    private static final int REQUEST_GALLERY = 7002;

    protected FragmentActivity context;
    /** the screen whose click guard covers this one's menus */
    protected BaseFragment parentFragment = this;
    /** album the next picked photo goes to */
    protected Album preSelectedAlbumToUpload;
    /** album of the running upload, null when none runs */
    protected Album albumToUpload;
    /** the last upload started; it stays set after it ended */
    protected LPAsyncTask<Void, Void, LPResponse> currentUploadingTask;
    public boolean inUploadingState = false;
    protected int onDrawSkipFrameCountdown = 0;

    public void openCamera() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public void openGallery() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
    }

    /**
     * The camera hands back its picture as the "data" bitmap extra, the gallery as a content URI.
     * Either is written to a JPEG file in the cache directory and uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) || resultCode != Activity.RESULT_OK
                || data == null || getActivity() == null) {
            return;
        }
        File file = new File(getActivity().getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            if (requestCode == REQUEST_CAMERA) {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
            }
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "photo not copied", e);
            LPApplication.getInstance().showToast(R.string.err_unknown);
            return;
        }
        uploadPhoto(file, preSelectedAlbumToUpload);
    }

    private void uploadPhoto(final File file, final Album album) {
        albumToUpload = album;
        inUploadingState = true;
        onPhotoUploadStarted();
        currentUploadingTask = new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... params) {
                Object[] nameValuePairs = {"name", file.getName(), album.isMain ? "sys" : "num", String.valueOf(album.id), "file", file};
                return LPApplication.getInstance().getAccountService().getHttpUtil()
                        .sendMultiPart(LPApplication.BASE_SERVER_API_URL + "a-addfoto/", nameValuePairs, HttpUtil.ADD_FOTO);
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);
                uploadEnded();
                if (result.ok) {
                    onPhotoUploadFinished(new Photo(result.jsResponse.optJSONObject("photo")));
                } else {
                    LPApplication.getInstance().showToast(String.valueOf(result.strErr), Toast.LENGTH_LONG);
                    onPhotoUploadFailed();
                }
            }

            @Override
            protected void onCancelled(LPResponse result) {
                super.onCancelled(result);
                uploadEnded();
            }
        };
        currentUploadingTask.executeInThreadPool();
    }

    private void uploadEnded() {
        albumToUpload = null;
        inUploadingState = false;
    }

    public void onPhotoUploadStarted() {
    }

    /**
     * @param uploaded the photo as stored by the server
     */
    public void onPhotoUploadFinished(Photo uploaded) {
    }

    public void onPhotoUploadFailed() {
    }
}
