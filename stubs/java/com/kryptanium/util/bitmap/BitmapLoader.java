// Stand-in for the Kryptanium SDK's bitmap loader (outside code that no registry serves): reads an
// image from a URL (http or https) or a file path off the main thread, scaled down to fit a size,
// and reports on the main thread. With a cache, a cached image is reported at once and a loaded
// one is kept under its source; with a processor, a loaded image is processed before that.
package com.kryptanium.util.bitmap;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.kryptanium.util.KTLog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapLoader {
    public interface BitmapProcessor {
        Bitmap process(String source, Bitmap bitmap);
    }

    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private BitmapCache cache;
    private BitmapProcessor processor;

    public void setCache(BitmapCache cache) {
        this.cache = cache;
    }

    public void setProcessor(BitmapProcessor processor) {
        this.processor = processor;
    }

    public void load(String source, BitmapLoadListener listener) {
        load(source, 0, 0, listener);
    }

    /**
     * Loads the image within maxWidth by maxHeight (0 for its own size).
     */
    public void load(final String source, final int maxWidth, final int maxHeight, final BitmapLoadListener listener) {
        Bitmap cached = cache == null ? null : cache.get(source);
        if (cached != null) {
            listener.onLoaded(cached);
            return;
        }
        listener.onStart();
        final BitmapProcessor processing = processor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = source.startsWith("http://") || source.startsWith("https://")
                        ? new URL(source).openStream() : new FileInputStream(source)) {
                    bitmap = BitmapUtil.optimizeBitmap(in.readAllBytes(), maxWidth, maxHeight);
                    if (bitmap != null && processing != null) {
                        bitmap = processing.process(source, bitmap);
                    }
                } catch (Exception e) {
                    KTLog.w("BitmapLoader", source + ": " + e);
                }
                final Bitmap loaded = bitmap;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded == null) {
                            listener.onFailed();
                            return;
                        }
                        if (cache != null) {
                            cache.put(source, loaded);
                        }
                        listener.onLoaded(loaded);
                    }
                });
            }
        });
    }
}
