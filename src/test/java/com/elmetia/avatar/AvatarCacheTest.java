/*
 * Checks the circular avatar cache against an image served by the test server. Nothing is cached
 * before loading, and the loaded bitmap has a transparent corner and an opaque centre. Afterwards
 * the cache returns that same bitmap object. Asking with the fallback flag for an uncached URL
 * gives the same default avatar as a null URL.
 */
package com.elmetia.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.elmetia.Host;
import com.kryptanium.util.bitmap.BitmapLoadListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarCacheTest {
    @After
    public void tearDown() {
        Host.finish();
    }

    @Test
    public void loadsAvatarsAsCirclesKeepsThemAndFallsBackToTheDefault() throws Exception {
        Activity activity = Host.start().get();
        // a game icon of the stand-in: 96 by 96
        String url = "http://localhost:" + Host.server.getPort() + "/images/game/g2.png";
        // With the flag false, an uncached URL gives null instead of a fallback.
        assertNull(AvatarCache.getCircleAvatar(activity, url, false));

        final Bitmap[] loaded = new Bitmap[1];
        AvatarCache.loadCircleAvatar(activity, url, new BitmapLoadListener() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                loaded[0] = bitmap;
            }
        });
        Host.waitFor(() -> loaded[0] != null);
        // On the 96-pixel image, pixel (0,0) lies outside the inscribed circle, while (48,48) is
        // its centre.
        assertEquals(Color.TRANSPARENT, loaded[0].getPixel(0, 0));
        assertEquals(255, Color.alpha(loaded[0].getPixel(48, 48)));
        assertSame(loaded[0], AvatarCache.getCircleAvatar(activity, url, false));

        // The query string makes a URL that was never loaded, so the flag true yields the default
        // avatar.
        Bitmap fallback = AvatarCache.getCircleAvatar(activity, url + "?other", true);
        assertSame(AvatarCache.getCircleAvatar(activity, null, false), fallback);
        assertEquals(Color.TRANSPARENT, fallback.getPixel(0, 0));
    }
}
