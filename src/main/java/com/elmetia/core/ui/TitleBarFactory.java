/*
 * Builds title bars and tab bars from inflated layouts and wires up their clicks. createTitleBar
 * fills the bar's view stubs from a TitleBarOptions: back goes to the left stub, close to the
 * right stub, the extra right item to whichever stub is free, and a subtitle to its own stub.
 * createTabBar wraps each given view in an equal-width frame with one-pixel separators and keeps
 * one tab selected through a TabSelectListener. clearTabClickListeners removes the click listeners
 * from a built tab bar.
 */
package com.elmetia.core.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.util.KTLog;
import com.elmetia.controller.BaseController;
import com.elmetia.res.R;
import com.elmetia.widget.ItemTouchListener;

public class TitleBarFactory {
    /**
     * Unset fields stay false, null or 0. rightBgStyle picks the icon background: 0 gives the
     * default one and 1 gives the nine-patch frame.
     */
    public static class TitleBarOptions {
        public boolean showBack;
        public boolean showClose;
        public boolean hideTitle;

        public String title;
        public String rightText;
        public int rightIconRes;
        public int rightBgStyle;

        public String subtitle;

        public View.OnClickListener rightClickListener;
    }

    /**
     * Callbacks from createTabBar receive the tab index and the caller's own view for that tab,
     * not the wrapper around it.
     */
    public interface TabSelectListener {
        void onTabSelected(int index,View view);
        void onTabReselected(int index, View view);
        void onTabUnselected(int index, View view);
    }

    public static View createTitleBar(Context context, final BaseController controller, TitleBarOptions opts) {
        // Returns null unless context, controller and options are all given; the context must be
        // an Activity.
        if (context != null && controller != null && opts != null) {
            Activity activity = (Activity) context;
            View titlebar = activity.getLayoutInflater().inflate(R.layout.kryptanium_title, null);
            if (opts.hideTitle) {
                // Only the container is hidden; a title is still written into it below.
                titlebar.findViewById(R.id.view_title_container).setVisibility(View.GONE);
            }
            // A null or empty title keeps whatever the layout shows.
            if (TextUtils.isEmpty(opts.title) == false) {
                TextView titleView = (TextView) titlebar.findViewById(R.id.view_title);
                titleView.setText(opts.title);
            }
            if (opts.showBack) {
                // A ViewStub can be inflated only once, which is why each slot below holds a
                // single item.
                ViewStub backViewStub = (ViewStub) titlebar.findViewById(R.id.left_button);
                backViewStub.setLayoutResource(R.layout.kryptanium_title_back);
                View backView = backViewStub.inflate();
                // The inflated view takes the stub's id, so later lookups by that id find the
                // button.
                backView.setId(R.id.left_button);

                backView.setOnTouchListener(new ItemTouchListener());
                backView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back leaves through backInHorizontal, while close below leaves through
                        // backInVertical.
                        controller.backInHorizontal(context);
                    }
                });
            }
            if (opts.showClose) {
                ViewStub closeViewStub = (ViewStub) titlebar.findViewById(R.id.right_button);
                closeViewStub.setLayoutResource(R.layout.kryptanium_title_close);
                View closeView = closeViewStub.inflate();
                closeView.setId(R.id.right_button);

                closeView.setOnTouchListener(new ItemTouchListener());
                closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.backInVertical(context);
                    }
                });
            }
            if ((opts.rightText != null || opts.rightIconRes != 0) && !(opts.showBack && opts.showClose)) {
                int stubId;
                // With close occupying the right stub, the right item moves to the left stub;
                // with back and close both shown no stub is left, and the right item is left out.
                if (opts.showClose) {
                    stubId = R.id.left_button;
                } else {
                    stubId = R.id.right_button;
                }

                ViewStub stub = (ViewStub) titlebar.findViewById(stubId);
                View v = null;
                // When both an icon and text are set, the icon is used and the text is ignored.
                if (opts.rightIconRes != 0) {
                    stub.setLayoutResource(R.layout.kryptanium_gravatar_titlebar);
                    // The cast needs the layout's root to be an ImageView; the same holds for the
                    // TextView casts below.
                    ImageView iv = (ImageView) stub.inflate();
                    iv.setId(stubId);
                    iv.setImageResource(opts.rightIconRes);

                    int bgRes = 0;
                    // Styles other than 0 and 1 leave bgRes at 0, so no background is set.
                    switch (opts.rightBgStyle) {
                        case 0:
                            bgRes = R.drawable.kryptanium_titlebar_image_bg;
                            break;
                        case 1:
                            bgRes = R.drawable.gravatar_frame_ninepatch;
                            break;
                    }
                    if (bgRes != 0) {
                        iv.setBackgroundResource(bgRes);
                    }
                    v = iv;
                } else {
                    stub.setLayoutResource(R.layout.kryptanium_title_text);
                    TextView tv = (TextView) stub.inflate();
                    tv.setId(stubId);
                    tv.setText(opts.rightText);
                    v = tv;
                }
                // Without a listener, the right item is shown but has no click handler or touch
                // listener.
                if (opts.rightClickListener != null) {
                    v.setOnTouchListener(new ItemTouchListener());
                    v.setOnClickListener(opts.rightClickListener);
                }
            }

            if (TextUtils.isEmpty(opts.subtitle) == false) {
                ViewStub subtitleStub = (ViewStub) titlebar.findViewById(R.id.subtitle);
                subtitleStub.setLayoutResource(R.layout.kryptanium_title_subtitle);
                TextView subtitleView = (TextView) subtitleStub.inflate();
                subtitleView.setId(R.id.subtitle);
                subtitleView.setText(opts.subtitle);
                // The subtitle shares the right item's listener, so tapping either one runs the
                // same action.
                if (opts.rightClickListener != null) {
                    subtitleView.setOnTouchListener(new ItemTouchListener());
                    subtitleView.setOnClickListener(opts.rightClickListener);
                }
            }

            return titlebar;
        }
        return null;
    }

    /**
     * views must hold at least one view, since zero views would divide by zero. Each tab gets an
     * equal share of the width; for example, 1080 px over 3 views gives 360 px each, and the 1 px
     * separators between them come on top of that.
     */
    public static View createTabBar(Context context, final TabSelectListener tabSetListener, int selectedIndex, final View... views) {
        if (context!=null) {
            Activity activity = (Activity) context;
            View tabbbarView = activity.getLayoutInflater().inflate(R.layout.kryptanium_tab, null);
            ViewGroup container = (ViewGroup) tabbbarView.findViewById(R.id.tab_root_pager);
            final int w = ErrorHandler.getContentWidth();
            final int itemWidth = w / views.length;
            int index = 0;
            final View[] tabViews = new View[views.length];
            for (final View view : views) {
                FrameLayout fl = new FrameLayout(context);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                fl.setLayoutParams(params);
                // The frame is added to the container before the view goes into it, and each view
                // must not already have a parent.
                container.addView(fl);

                fl.addView(view);

                // tabViews holds the wrappers, while the caller's views stay in views at the same
                // index.
                tabViews[index++] = fl;

                // A separator follows every tab except the last.
                if (index < views.length) {
                    View sep = new View(context);
                    sep.setBackgroundColor(context.getResources().getColor(R.color.kryptanium_tabbar_separator));
                    sep.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
                    container.addView(sep);
                }
            }

            // With no listener, no tab is selected or clickable and selectedIndex is ignored.
            if (tabSetListener != null) {
                index = 0;
                for (final View tab : tabViews) {
                    final int i = index++;
                    KTLog.v("KTTabbarFactory","onTabSetListener;index="+i);
                    // An index outside the range, such as -1, leaves every tab unselected.
                    if (i==selectedIndex) {
                        tab.setSelected(true);
                        views[i].setSelected(true);
                        // The listener hears of the initial tab during construction, before the
                        // bar is returned.
                        tabSetListener.onTabSelected(i, views[i]);
                    }
                    tab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            KTLog.v("KTTabbarFactory","onTabViewClicked;index="+i);
                            // The wrapper's own selected flag decides between a select and a
                            // reselect.
                            if (view.isSelected()==false) {
                                int index = 0;
                                for (View v : tabViews) {
                                    // Every other tab gets onTabUnselected, whether it was
                                    // selected or not.
                                    if (index != i) {
                                        v.setSelected(false);
                                        views[index].setSelected(false);
                                        tabSetListener.onTabUnselected(index,views[index]);
                                    }
                                    ++index;
                                }
                                // The new tab is marked and reported only after the others are
                                // cleared.
                                view.setSelected(true);
                                views[i].setSelected(true);
                                tabSetListener.onTabSelected(i, views[i]);
                            } else {
                                tabSetListener.onTabReselected(i,views[i]);
                            }
                        }
                    });
                }
            }
            return tabbbarView;
        }

        return null;
    }

    public static void clearTabClickListeners(View tabbbarView){
        // Every child is cleared, separators included, and tabbbarView must not be null.
        ViewGroup container = (ViewGroup) tabbbarView.findViewById(R.id.tab_root_pager);
        if (container!=null){
            int count = container.getChildCount();
            for (int i=0; i<count; ++i){
                View view = container.getChildAt(i);
                view.setOnClickListener(null);
            }
        }
    }
}
