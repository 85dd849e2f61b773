package com.elmetia.tools;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.res.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Gets an image from the camera app or the album (the system's picker) for a screen. The image
 * comes back as an Activity result, which the start hands to onActivityResult; the callback then
 * hears the image's URI and, unless only the URI is wanted, the image itself.
 */
public class ImagePicker {
    public interface Callback {
        void onImagePicked(byte fromType, Bitmap bitmap, Uri uri);
    }

    public static final byte FROM_CAMERA = 0;
    public static final byte FROM_ALBUM = 1;
    /**
     * These codes mark the results this class takes. onActivityResult passes over any other code,
     * so other requests of the activity must use different ones.
     */
    static final int REQUEST_CAMERA = 0x4e01;
    static final int REQUEST_ALBUM = 0x4e02;
    /**
     * The largest side of a decoded image.
     */
    static final int MAX_SIZE = 1024;

    /**
     * Static, so only one pick is pending at a time. Starting another before the result replaces
     * the callback and pathOnly, and the result goes to the latest.
     */
    private static Callback pending;
    private static boolean pendingPathOnly;
    private static Uri photoUri;

    /**
     * Takes a photo with the camera app; it is stored in the media store.
     * @param pathOnly whether the callback gets the URI only, no decoded image
     */
    public static void pickImage(Activity activity, boolean pathOnly, Callback callback) {
        // An empty media-store entry is made before the camera starts, so the photo is written
        // into it. Its URI is kept for the result, which is read from photoUri and not from the
        // result data.
        photoUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        start(activity, intent, REQUEST_CAMERA, pathOnly, callback);
    }

    /**
     * Offers the camera and the album, or goes to the album without the camera.
     */
    public static void showPicker(final Activity activity, View anchor, boolean withCamera, final boolean pathOnly,
                                  final Callback callback) {
        if (!withCamera) {
            pickFromAlbum(activity, pathOnly, callback);
            return;
        }
        ArrayList<String> choices = new ArrayList<String>();
        choices.add(activity.getString(R.string.image_from_camera));
        choices.add(activity.getString(R.string.image_from_album));
        ErrorHandler.showPicker(activity, activity.getString(R.string.image_picker_title), choices, -1, anchor,
                new ErrorHandler.PickerListener() {
                    @Override
                    public void onItemSelected(int position, Object item) {
                        // Position 0 is the camera, in the order the choices were added above.
                        if (position == 0) {
                            pickImage(activity, pathOnly, callback);
                        } else {
                            pickFromAlbum(activity, pathOnly, callback);
                        }
                    }

                    @Override
                    public String getItemTitle(Object item) {
                        return null;
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private static void pickFromAlbum(Activity activity, boolean pathOnly, Callback callback) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        start(activity, intent, REQUEST_ALBUM, pathOnly, callback);
    }

    private static void start(Activity activity, Intent intent, int requestCode, boolean pathOnly, Callback callback) {
        pending = callback;
        pendingPathOnly = pathOnly;
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Takes the result of the camera app or the album, if it is one.
     * @return whether it was
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM) {
            return false;
        }
        // The callback is cleared before any check, so it is heard at most once. A cancelled pick
        // clears it too.
        Callback callback = pending;
        pending = null;
        // For the camera this is the entry made in pickImage. For the album it is the result's
        // data, or null when there is none.
        Uri uri = requestCode == REQUEST_CAMERA ? photoUri : data == null ? null : data.getData();
        // A cancel, a missing callback or a null URI ends silently. The result still counts as
        // taken, since the code was ours.
        if (resultCode == Activity.RESULT_OK && callback != null && uri != null) {
            Bitmap bitmap = pendingPathOnly ? null : decode(activity, uri);
            // With pathOnly the callback comes without decoding. Otherwise a failed decode shows a
            // toast, and the callback is not called.
            if (pendingPathOnly || bitmap != null) {
                callback.onImagePicked(requestCode == REQUEST_CAMERA ? FROM_CAMERA : FROM_ALBUM, bitmap, uri);
            } else {
                ToastUtil.show(R.string.image_unreadable);
            }
        }
        return true;
    }

    private static Bitmap decode(Activity activity, Uri uri) {
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // The whole file is read into memory first, then decoded with its largest side held to
            // MAX_SIZE.
            return BitmapUtil.optimizeBitmap(bytes.toByteArray(), MAX_SIZE, MAX_SIZE);
        } catch (Exception e) {
            return null;
        }
    }
}
