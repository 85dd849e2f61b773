/*
 * Builds a list of the categories held in AccountState, optionally headed by an "All" entry, finds
 * which row to pre-check, and hands the list to ErrorHandler's picker. A chosen row comes back to
 * the Listener as its id and label, and cancelling does nothing.
 */
package com.elmetia.tools;

import android.app.Activity;
import android.view.View;

import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.model.AccountState;
import com.elmetia.res.R;

import java.util.ArrayList;

/**
 * Offers the topic categories of the game's settings.
 */
public class CategoryPicker {
    public interface Listener {
        void onCategorySelected(int id, String name);
    }

    /**
     * @param withAll whether "All" (id 0, every category) comes first
     * @param checkSelected whether the category of selectedId is checked
     */
    public static void show(Activity activity, View anchor, boolean withAll, boolean checkSelected, int selectedId,
                            final Listener listener) {
        ArrayList<AccountState.CategoryItem> categories = new ArrayList<AccountState.CategoryItem>();
        if (withAll) {
            AccountState.CategoryItem all = new AccountState.CategoryItem();
            all.label = activity.getString(R.string.ktuimp_category_all);
            categories.add(all);
        }
        categories.addAll(AccountState.categories);
        // -1 leaves no row checked. It stays so when checkSelected is false or no id matches.
        int selected = -1;
        for (int i = 0; checkSelected && i < categories.size(); i++) {
            // Indexes count the "All" row when present, so with withAll the first real category
            // sits at 1. If ids repeat, the last match wins.
            if (categories.get(i).id == selectedId) {
                selected = i;
            }
        }
        ErrorHandler.showPicker(activity, activity.getString(R.string.ktuimp_select_category), categories, selected, anchor,
                new ErrorHandler.PickerListener() {
                    @Override
                    public void onItemSelected(int position, Object item) {
                        AccountState.CategoryItem category = (AccountState.CategoryItem) item;
                        listener.onCategorySelected(category.id, category.label);
                    }

                    @Override
                    public String getItemTitle(Object item) {
                        // Rows are titled by label, so the "All" row shows the ktuimp_category_all
                        // string.
                        return ((AccountState.CategoryItem) item).label;
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }
}
