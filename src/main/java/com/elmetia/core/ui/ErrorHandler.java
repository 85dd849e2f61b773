package com.elmetia.core.ui;

import android.content.Context;
import android.content.Intent;

import com.elmetia.core.AppContext;
import com.elmetia.open.KTError;
import com.elmetia.tools.ToastUtil;

import java.util.HashMap;

/**
 * What the screens share: the size of the content, and telling the player of a failure.
 */
public class ErrorHandler {
    public static int getContentWidth() {
        return AppContext.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getContentHeight() {
        return AppContext.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Shows a failure: a KTError's description, or a text.
     */
    public static void handleError(Object error) {
        if (error instanceof KTError) {
            ToastUtil.show(((KTError) error).description);
        } else if (error != null) {
            ToastUtil.show(error.toString());
        }
    }

    /**
     * Shows an image over the content, from its bytes, else a file, else a URL.
     */
    public static void showImage(byte[] data, String path, String url) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("image_data", data);
        Intent extras = new Intent();
        extras.putExtra("image_path", path);
        extras.putExtra("image_url", url);
        Context context = AppContext.getContext();
        ControllerStack.getInstance().push(context, new ScreenshotPreviewController(context, extras, map), null, null);
    }

    /**
     * Shows a text under a title bar with a back button, over the content.
     * @param context null for the community's window
     */
    public static void showMessage(Context context, String title, String content) {
        Context shown = context != null ? context : AppContext.getContext();
        ControllerStack.getInstance().push(shown, new MessageController(shown, content, title), null, null);
    }
}
