package com.elmetia.chat.item;

import android.view.View;

import com.elmetia.model.GameItem;
import com.elmetia.res.R;

/**
 * A game row of a list, shaded by its place in the list so that rows stand apart.
 */
public class ModelListItem extends ContentListItem {
    private final int index;

    public ModelListItem(GameItem model, int index) {
        super(model);
        this.index = index;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        View view = super.getView(convertView, isScrolling);
        // Set on every bind because a recycled view may come from a row of the other parity; index
        // 0 counts as even.
        view.setBackgroundResource(index % 2 == 0 ? R.color.kt_row_even : R.color.kt_row_odd);
        return view;
    }
}
