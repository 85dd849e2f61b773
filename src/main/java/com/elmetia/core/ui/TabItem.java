/*
 * One tab button. Its view is inflated when the item is built, and a click on it asks the owning
 * container to select this tab. The selection state lives in the view's selected flag, and
 * setSelectedState keeps the router in step, resuming it when the tab is selected and pausing it
 * otherwise. release unhooks the view, pauses and drops the router, and drops the owner.
 */
package com.elmetia.core.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.AppContext;
import com.elmetia.res.R;

public class TabItem implements View.OnClickListener {
    private View itemView;
    private int imageRes;
    private int tag;
    TabBarContainer owner;
    boolean selected;
    private ControllerLifecycle router;

    public TabItem(int imageRes,ControllerLifecycle router){
        this.imageRes = imageRes;
        this.router = router;
        createView();
    }

    public void activate(){
        if (router!=null) {
            this.router.startRoute();
        }
    }

    View createView(){
        if (itemView == null) {
            // AppContext.getContext must return an Activity here.
            Activity activity = (Activity) AppContext.getContext();
            itemView = activity.getLayoutInflater().inflate(R.layout.kryptanium_tabbar_item, null);
            // An imageRes of 0 leaves the layout's default icon in place.
            if (imageRes != 0) {
                ImageView iconView = (ImageView) itemView.findViewById(R.id.tab_icon);
                iconView.setImageResource(imageRes);
            }
            itemView.setOnClickListener(this);
        }
        return itemView;
    }

    public void setHasNewMessage(boolean hasNewMessage){
        selected = hasNewMessage;
        if (itemView!=null) {
            itemView.findViewById(R.id.icon_new_message).setVisibility(hasNewMessage ? View.VISIBLE : View.GONE);
        }
    }

    View getView(){
        return itemView;
    }

    public ImageView getIconView(){
        return itemView!=null ? (ImageView) itemView.findViewById(R.id.tab_icon) : null;
    }

    public void release(){
        if (itemView!=null) {
            itemView.setOnClickListener(null);
            itemView = null;
        }
        if (router!=null) {
            // Paused, the router of a released tab routes no more (sign-in and sign-out included).
            router.pause();
            router = null;
        }
        owner = null;
    }

    @Override
    public void onClick(View v) {
        if (v==itemView) {
            // A tap on the tab that is already selected, or on a tab with no owner, does nothing.
            if (isSelected()==false && owner!=null) {
                owner.selectItem(this);
            }
        }
    }

    void setSelectedState(boolean isSelected) {
        // onSelected fires only on a change to selected, or whenever the view is gone.
        if ((isSelected && (itemView==null || itemView.isSelected()==false))) {
            onSelected();
        }
        if (itemView!=null) {
            itemView.setSelected(isSelected);
        }
        if (router!=null) {
            if (isSelected) {
                router.resume();
            }else{
                router.pause();
            }
        }
    }

    protected void onSelected(){}

    public boolean isSelected(){
        // This reads the view's flag, so it needs the view and cannot be used after release.
        return itemView.isSelected();
    }

    public void setTag(int tag) {
        this.tag = tag;
        if (itemView!=null) {
            // The tag also serves as the view's id.
            itemView.setId(this.tag);
        }
    }

    public int getTag() {
        return this.tag;
    }
}
