// Stand-in for the Kryptanium SDK's bitmap helpers (outside code that no registry serves): decoding
// scaled down to fit a size, JPEG encoding and round avatars.
package com.kryptanium.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class BitmapUtil {
    /**
     * Decodes a file, halved until it fits maxWidth by maxHeight (0 for its own size); null if it
     * is no image.
     */
    public static Bitmap optimizeBitmap(String path, int maxWidth, int maxHeight) {
        try {
            return optimizeBitmap(Files.readAllBytes(Paths.get(path)), maxWidth, maxHeight);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap optimizeBitmap(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        fit(options, maxWidth, maxHeight);
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static void fit(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        options.inSampleSize = 1;
        while (maxWidth > 0 && maxHeight > 0
                && (options.outWidth / options.inSampleSize > maxWidth || options.outHeight / options.inSampleSize > maxHeight)) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
    }

    public static byte[] bitmapToJpeg(Bitmap bitmap) {
        return bitmapToJpeg(bitmap, 90);
    }

    public static byte[] bitmapToJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    public static Bitmap createCircleBitmap(Bitmap bitmap) {
        return createCircleBitmapWithBorder(bitmap, 0, 0);
    }

    /**
     * The middle square of the bitmap cut to a circle, with a ring of the given width and colour.
     */
    public static Bitmap createCircleBitmapWithBorder(Bitmap bitmap, int borderWidth, int borderColor) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix middle = new Matrix();
        middle.setTranslate((size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f);
        shader.setLocalMatrix(middle);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        Canvas canvas = new Canvas(circle);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        if (borderWidth > 0) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(borderWidth);
            ring.setColor(borderColor);
            canvas.drawCircle(size / 2f, size / 2f, (size - borderWidth) / 2f, ring);
        }
        return circle;
    }
}
