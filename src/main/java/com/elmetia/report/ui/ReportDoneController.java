/*
 * Confirmation screen shown after a successful report. It has a title bar whose right button
 * closes it, no clickable content views, and it overrides onBackPressed with an empty body, so the
 * system back key leaves it open and only that button closes it.
 */
package com.elmetia.report.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.controller.BaseController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.res.R;

public class ReportDoneController extends BaseController {

    public ReportDoneController(Context context, Intent intent) {
        // Always asks for a title bar; the intent is not stored.
        super(context, true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.KTUI_LAYOUT_REPORT_DONE;
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        initViews(rootView);
    }

    public void initViews(View rootView) {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public int[] viewsHasClickEvent() {
        // An empty array, so no content view is wired to onClick.
        return new int[0];
    }

    @Override
    protected View createTitlebar(Context context) {
        TitleBarOptions options = new TitleBarOptions();
        options.title = context.getString(R.string.KTUI_STRING_REPORT_DONE_TITLE);
        options.rightBgStyle = 2;
        options.rightText = getContext().getString(R.string.KTUI_STRING_REPORT_DONE_RIGHT_BUTTON);
        options.rightClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backInHorizontal(getContext());
            }
        };
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    @Override
    public void onBackPressed(Context context) {

    }
}
