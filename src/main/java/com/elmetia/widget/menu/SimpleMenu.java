/*
 * Keeps menu items in one list in the order they were added, so getItem(i) and size() follow
 * insertion whatever order value was passed. Items are found by id with a linear scan that returns
 * the first match, and group calls scan every item for the group id. String and drawable resources
 * are resolved through the activity given at construction. Every sub-menu request throws, while
 * shortcut, checkable-group, intent-option and action-view calls are accepted and have no effect.
 */
package com.elmetia.widget.menu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

/**
 * A plain menu that a MenuInflater fills and a PopupMenuDialog shows: items with an id and a
 * title that can be hidden or taken out. It has no sub-menus, shortcuts, action views or item
 * listeners.
 */
public class SimpleMenu implements Menu {
    private final Activity activity;
    /**
     * Insertion order; an id may occur more than once, and lookups by id see only the first.
     */
    private final ArrayList<MenuItem> items = new ArrayList<MenuItem>();

    public SimpleMenu(Activity activity) {
        this.activity = activity;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // Group, id and order all default to NONE, so such items share one id and findItem(NONE)
        // returns the first of them.
        return add(NONE, NONE, NONE, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(NONE, NONE, NONE, titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        // The title resource becomes text at once, so the item keeps the string, not the resource
        // id.
        return add(groupId, itemId, order, activity.getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        // The order value is only stored for getOrder; the list is never sorted by it.
        Item item = new Item(groupId, itemId, order, title);
        items.add(item);
        return item;
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        // Every addSubMenu overload ends here, so any sub-menu request fails with this exception.
        throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return addSubMenu(null);
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return addSubMenu(title);
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return addSubMenu(null);
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
                                Intent intent, int flags, MenuItem[] outSpecificItems) {
        // Adds no items and reports zero added.
        return 0;
    }

    @Override
    public void removeItem(int id) {
        // Removes only the first item with that id; when none has it, findItem gives null and
        // remove(null) leaves the list unchanged.
        items.remove(findItem(id));
    }

    @Override
    public void removeGroup(int groupId) {
        // Walks backwards so a removal does not shift items still to be checked: going forward
        // over groups [1, 1] would remove index 0, then stop at index 1, leaving one item behind.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getGroupId() == groupId) {
                items.remove(i);
            }
        }
    }

    @Override
    public void clear() {
        items.clear();
    }

    /**
     * Accepted but ignored; each item keeps its own checkable flag.
     */
    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (MenuItem item : items) {
            if (item.getGroupId() == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (MenuItem item : items) {
            if (item.getGroupId() == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        // An empty menu, or one whose items are all hidden, reports false.
        for (MenuItem item : items) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MenuItem findItem(int id) {
        for (MenuItem item : items) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        // No item has the id; removeItem relies on this null leaving the list as it is.
        return null;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // The index counts hidden items too; an index out of range throws
        // IndexOutOfBoundsException.
        return items.get(index);
    }

    @Override
    public void close() {
    }

    /**
     * Shortcuts are never matched, so key presses are left to other handlers.
     */
    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return false;
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }

    /**
     * An inner class so that title and icon resources can be resolved through the menu's activity.
     */
    private class Item implements MenuItem {
        private final int groupId, itemId, order;
        private CharSequence title, titleCondensed;
        private Drawable icon;
        private Intent intent;
        /**
         * Items start visible and enabled, unchecked and not checkable.
         */
        private boolean checkable, checked, visible = true, enabled = true;

        Item(int groupId, int itemId, int order, CharSequence title) {
            this.groupId = groupId;
            this.itemId = itemId;
            this.order = order;
            this.title = title;
        }

        @Override public int getItemId() { return itemId; }
        @Override public int getGroupId() { return groupId; }
        @Override public int getOrder() { return order; }
        @Override public MenuItem setTitle(CharSequence title) { this.title = title; return this; }
        @Override public MenuItem setTitle(int title) { return setTitle(activity.getString(title)); }
        @Override public CharSequence getTitle() { return title; }
        @Override public MenuItem setTitleCondensed(CharSequence title) { titleCondensed = title; return this; }
        /**
         * Falls back to the full title when no condensed one was set.
         */
        @Override public CharSequence getTitleCondensed() { return titleCondensed != null ? titleCondensed : title; }
        @Override public MenuItem setIcon(Drawable icon) { this.icon = icon; return this; }
        /**
         * A resource id of 0 clears the icon instead of being looked up.
         */
        @Override public MenuItem setIcon(int iconRes) { return setIcon(iconRes == 0 ? null : activity.getDrawable(iconRes)); }
        @Override public Drawable getIcon() { return icon; }
        @Override public MenuItem setIntent(Intent intent) { this.intent = intent; return this; }
        @Override public Intent getIntent() { return intent; }
        /**
         * Shortcuts are dropped, and both getters report 0.
         */
        @Override public MenuItem setShortcut(char numericChar, char alphaChar) { return this; }
        @Override public MenuItem setNumericShortcut(char numericChar) { return this; }
        @Override public char getNumericShortcut() { return 0; }
        @Override public MenuItem setAlphabeticShortcut(char alphaChar) { return this; }
        @Override public char getAlphabeticShortcut() { return 0; }
        @Override public MenuItem setCheckable(boolean checkable) { this.checkable = checkable; return this; }
        @Override public boolean isCheckable() { return checkable; }
        @Override public MenuItem setChecked(boolean checked) { this.checked = checked; return this; }
        @Override public boolean isChecked() { return checked; }
        @Override public MenuItem setVisible(boolean visible) { this.visible = visible; return this; }
        @Override public boolean isVisible() { return visible; }
        @Override public MenuItem setEnabled(boolean enabled) { this.enabled = enabled; return this; }
        @Override public boolean isEnabled() { return enabled; }
        @Override public boolean hasSubMenu() { return false; }
        @Override public SubMenu getSubMenu() { return null; }
        /**
         * The listener is neither stored nor called; clicks reach callers through the dialog's
         * listener instead.
         */
        @Override public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) { return this; }
        @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
        /**
         * Action-bar placement and action views are ignored: getters report none, and expand or
         * collapse requests report false.
         */
        @Override public void setShowAsAction(int actionEnum) { }
        @Override public MenuItem setShowAsActionFlags(int actionEnum) { return this; }
        @Override public MenuItem setActionView(View view) { return this; }
        @Override public MenuItem setActionView(int resId) { return this; }
        @Override public View getActionView() { return null; }
        @Override public MenuItem setActionProvider(ActionProvider actionProvider) { return this; }
        @Override public ActionProvider getActionProvider() { return null; }
        @Override public boolean expandActionView() { return false; }
        @Override public boolean collapseActionView() { return false; }
        @Override public boolean isActionViewExpanded() { return false; }
        @Override public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return this; }
    }
}
