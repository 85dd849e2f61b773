/*
 * Builds a title-less dialog holding a vertical column of text rows, one per visible menu item in
 * menu order, each enabled or disabled as its item is. A row click dismisses the dialog first and
 * then hands the item to the listener. A cancel, by back or by a touch outside the dialog, goes to
 * the listener's onCancel. The menu is read once in the constructor, so later changes to it do not
 * show.
 */
package com.elmetia.widget.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kryptanium.util.SysUtils;
import com.elmetia.widget.ItemTouchListener;

/**
 * Shows the visible items of a menu as a list of choices; a tap on one closes the dialog and tells
 * the listener, as does cancelling it.
 */
public class PopupMenuDialog extends Dialog {
    public interface OnMenuItemClickListener {
        void onMenuItemClick(PopupMenuDialog dialog, MenuItem item);

        void onCancel(PopupMenuDialog dialog);
    }

    public PopupMenuDialog(Activity activity, Menu menu, final OnMenuItemClickListener listener) {
        super(activity);
        // The no-title feature has to be requested before setContentView below, or the window
        // rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // 14dp in pixels: the vertical padding of each row, doubled at the sides.
        int padding = SysUtils.dip2px(activity, 14);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Hidden items are skipped, but the index still counts them, since getItem walks every
            // item.
            if (!item.isVisible()) {
                continue;
            }
            TextView row = new TextView(activity);
            row.setText(item.getTitle());
            row.setTextSize(16);
            row.setPadding(padding * 2, padding, padding * 2, padding);
            row.setEnabled(item.isEnabled());
            row.setOnTouchListener(new ItemTouchListener());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing is not cancelling, so for a tapped row the listener hears only
                    // onMenuItemClick, never onCancel.
                    dismiss();
                    listener.onMenuItemClick(PopupMenuDialog.this, item);
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(list);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel(PopupMenuDialog.this);
            }
        });
    }
}
