package com.elmetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.elmetia.res.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the player pick a photo or take one, crops it to a centred square when the extra
 * "need_crop" asks, and hands it to PhotoResultHolder.callback (a null bitmap when the player gives
 * up); then it closes. Extras: "Photograph" goes straight to the camera, which writes to the Uri
 * "path" when given; "path_only" hands on the photo's Uri without decoding it.
 */
public class GetPhotoActivity extends Activity {
    /**
     * The request code of the picker; there is only one.
     */
    private static final int REQUEST_PHOTO = 1;
    /**
     * The largest side of a cropped photo, in pixels. Smaller photos keep their size.
     */
    private static final int CROP_SIZE = 256;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the picker is already open and its answer still comes here, so it is
        // started only on the first creation.
        if (savedInstanceState == null) {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (getIntent().hasExtra("path")) {
                camera.putExtra(MediaStore.EXTRA_OUTPUT, (Uri) getIntent().getParcelableExtra("path"));
            }
            Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                    getString(R.string.photo_choose));
            // The camera is offered beside the gallery apps in the chooser.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            startActivityForResult(getIntent().getBooleanExtra("Photograph", false) ? camera : chooser, REQUEST_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap = null;
        Uri uri = null;
        if (resultCode == RESULT_OK) {
            // A camera that wrote to "path" may answer without data.
            uri = data != null && data.getData() != null ? data.getData() : (Uri) getIntent().getParcelableExtra("path");
        }
        // With "path_only" no bitmap is made, even on success.
        if (resultCode == RESULT_OK && !getIntent().getBooleanExtra("path_only", false)) {
            // A camera without a file to write to answers with a small bitmap under "data".
            bitmap = uri != null ? decode(uri) : data == null ? null : (Bitmap) data.getParcelableExtra("data");
            if (bitmap != null && getIntent().getBooleanExtra("need_crop", false)) {
                bitmap = crop(bitmap);
            }
        }
        // PhotoResultHolder.callback must be set before this activity starts. It is cleared before
        // the call, so it serves one result only.
        PhotoCallback callback = PhotoResultHolder.callback;
        PhotoResultHolder.callback = null;
        callback.onPhotoResult(bitmap, uri);
        finish();
    }

    private Bitmap decode(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // A stream that is not an image gives null, which the callback gets as if the player
            // gave up.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // An unopenable Uri also ends here, as a null bitmap.
            return null;
        }
    }

    private static Bitmap crop(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // A 400x300 photo keeps its middle 300x300, from x 50, y 0.
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        // It is never scaled up: a 200x200 square stays 200, while a 1000x1000 one becomes 256.
        int size = Math.min(side, CROP_SIZE);
        return Bitmap.createScaledBitmap(square, size, size, true);
    }
}
