/*
 * Shows a plain message screen with a title bar that has a back button and the given content text
 * in its body. The constructor keeps both strings. The title bar is built from the title when the
 * base controller asks for it, and the content is set into the text view once the view exists.
 */
package com.elmetia.core.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elmetia.controller.BaseController;
import com.elmetia.res.R;

public class MessageController extends BaseController {
    private String title;
    private String content;
    /**
     * Content comes before title in the arguments; the base controller receives no extras Intent.
     */
    public MessageController(Context context, String content, String title) {
        super(context,null);
        this.content = content;
        this.title = title;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kryptanium_view_message;
    }

    @Override
    protected View createTitlebar(final Context context) {
        TitleBarFactory.TitleBarOptions opts = new TitleBarFactory.TitleBarOptions();
        opts.title = title;
        opts.showBack = true;
        return TitleBarFactory.createTitleBar(context,this,opts);
    }

    @Override
    protected void onViewCreated(Context context, View v) {
        super.onViewCreated(context, v);
        TextView tv = (TextView) v.findViewById(R.id.tv_content);
        tv.setText(content);
    }


    @Override
    public void onDestroy(Context context) {
        this.content = null;
        super.onDestroy(context);
    }

    @Override
    public int[] viewsHasClickEvent() {
        return null;
    }

    @Override
    public void onClick(View v) {
    }
}
