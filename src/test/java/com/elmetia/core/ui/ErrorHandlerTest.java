/*
 * Drives an error handler's image preview and message screens on a running community activity with
 * native graphics. Each test starts with a plain base screen pushed, so once a preview closes the
 * top of the stack should be that base again, and tearDown finishes the host afterwards. The image
 * tests feed one JPEG as bytes, as a file path and as a URL, then check the shown bitmap's width
 * and that a tap pops the preview. Bad input of each kind is expected to toast the loading-failed
 * text and go back. Two more tests check the title bar items and a plain message screen.
 */
package com.elmetia.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.elmetia.Host;
import com.elmetia.activity.CommunityActivity;
import com.elmetia.res.R;
import com.elmetia.widget.YoMoveImage;
import com.kryptanium.util.bitmap.BitmapUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.Images;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ErrorHandlerTest {
    private CommunityActivity activity;
    private MessageController base;

    @Before
    public void setUp() throws Exception {
        activity = Host.start().get();
        base = new MessageController(activity, "Under the preview", "Base");
        Host.push(base);
    }

    @After
    public void tearDown() {
        Host.finish();
    }

    private YoMoveImage preview() {
        // The preview is whichever controller is on top now; its image view is looked up by id.
        return ControllerStack.getInstance().peek().getView().findViewById(R.id.elmetia_image);
    }

    /**
     * Waits for the preview to show its image in place of the spinner, then taps it.
     */
    private void showsAndTapsAway(int width) {
        final YoMoveImage image = preview();
        // The wait ends only when the animation is cleared and the drawable holds a bitmap, so the
        // width check never reads the spinner.
        Host.waitFor(() -> image.getAnimation() == null && image.getDrawable() instanceof BitmapDrawable);
        assertEquals(width, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // A down and an up at the same point, 20 ms apart, make a tap rather than a drag.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 5, 5, 0));
        // Lets queued main-thread work run so the pop has taken effect before the stack is
        // checked.
        Host.idle();
        assertSame(base, ControllerStack.getInstance().peek());
    }

    @Test
    public void previewsBytesAFileAndAUrlAndATapGoesBack() throws Exception {
        // A 40 by 30 bitmap, so each way of loading it must report a width of 40.
        byte[] jpeg = BitmapUtil.bitmapToJpeg(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        ErrorHandler.showImage(jpeg, null, null);
        showsAndTapsAway(40);

        File file = File.createTempFile("shot", ".jpg");
        Files.write(file.toPath(), jpeg);
        ErrorHandler.showImage(null, file.getPath(), null);
        showsAndTapsAway(40);

        // The same bytes, reached this time through a URL.
        ErrorHandler.showImage(null, null, Images.put("test/shot.jpg", jpeg));
        showsAndTapsAway(40);
    }

    @Test
    public void aFailedLoadToastsAndGoesBack() throws Exception {
        // No image is expected at this path, so the load fails.
        ErrorHandler.showImage(null, null, "http://localhost:" + Host.server.getPort() + "/images/none.jpg");
        Host.waitFor(() -> ControllerStack.getInstance().peek() == base);
        assertEquals(activity.getString(R.string.elmetia_loading_failed), ShadowToast.getTextOfLatestToast());

        // Clears the last toast so each check sees only the toast from its own case.
        ShadowToast.reset();
        // Three bytes do not decode as an image.
        ErrorHandler.showImage(new byte[] {1, 2, 3}, null, null);
        Host.waitFor(() -> ControllerStack.getInstance().peek() == base);
        assertEquals(activity.getString(R.string.elmetia_loading_failed), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        ErrorHandler.showImage(null, "/no/such/shot.jpg", null);
        Host.waitFor(() -> ControllerStack.getInstance().peek() == base);
        assertEquals(activity.getString(R.string.elmetia_loading_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTitleBarWithBackAndCloseLeavesOutTheRightItem() {
        TitleBarFactory.TitleBarOptions opts = new TitleBarFactory.TitleBarOptions();
        opts.showBack = true;
        opts.showClose = true;
        opts.rightText = "Right";
        // Back and close are both asked for, and the bar is expected to leave out the right-hand
        // text.
        View bar = TitleBarFactory.createTitleBar(activity, base, opts);
        assertTrue(Host.shows(bar, activity.getString(R.string.kt_back)) && Host.shows(bar, activity.getString(R.string.kt_close)));
        assertFalse(Host.shows(bar, "Right"));
    }

    @Test
    public void showMessageShowsTheText() {
        ErrorHandler.showMessage(null, null, "The whole reply");
        assertTrue(Host.shows(ControllerStack.getInstance().peek().getView(), "The whole reply"));
    }
}
