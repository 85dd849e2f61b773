package com.elmetia.tools;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

import com.kryptanium.util.DensityUtils;
import com.elmetia.widget.menu.PopupMenuDialog;
import com.elmetia.widget.menu.SimpleMenu;

/**
 * Offers a menu's choices over a screen (the action sheet of a row or a title button).
 */
public class PopupMenuHelper {
    /**
     * @param anchor a view of the screen, whose soft keyboard goes away
     */
    public static void show(Activity activity, View anchor, Menu menu, PopupMenuDialog.OnMenuItemClickListener listener) {
        // The keyboard is hidden before the dialog opens; the anchor is used for nothing else.
        DensityUtils.hideSoftInput(anchor);
        new PopupMenuDialog(activity, menu, listener).show();
    }

    /**
     * Offers the choices of a menu resource.
     */
    public static void showMenu(Activity activity, View anchor, int menuRes, PopupMenuDialog.OnMenuItemClickListener listener) {
        SimpleMenu menu = new SimpleMenu(activity);
        // The items come in the resource's order.
        activity.getMenuInflater().inflate(menuRes, menu);
        show(activity, anchor, menu, listener);
    }
}
