/*
 * Checks a list adapter under Robolectric. The tests expect the adapter to be found again from its
 * ListView even with a footer, to read the very list it was given, and to keep each row's position
 * in step as rows are inserted or removed by id. Row is a minimal item that serves as its own data
 * source, so its id is the record id the adapter looks up.
 */
package com.elmetia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest {
    static class Row extends ListItem implements ItemDataSource {
        final String id;

        Row(String id) {
            this.id = id;
        }

        @Override
        public View getView(View convertView, boolean isScrolling) {
            return new TextView(AppContext.getContext());
        }

        @Override
        public ItemDataSource getDataSource() {
            return this;
        }

        @Override
        public String getItemId() {
            return id;
        }

        /**
         * Exposes the position the adapter assigned; -1 marks a row no longer in the list.
         */
        int position() {
            return getPosition();
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void isFoundBehindAListViewsFooterAndKeepsTheGivenList() {
        ListView list = new ListView(activity);
        // A footer makes ListView wrap the adapter, so from has to look past that wrapper to
        // return the same instance.
        list.addFooterView(new View(activity));
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        ListAdapter adapter = new ListAdapter(activity, list, items);
        list.setAdapter(adapter);
        assertSame(adapter, ListAdapter.from(list));
        assertNull(ListAdapter.from(new ListView(activity)));

        // Added after construction; a count of 1 shows the adapter reads the given list rather
        // than a snapshot of it.
        items.add(new Row("x"));
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void findsInsertsAndRemovesRowsByTheirIds() {
        Row a = new Row("a"), b = new Row("b"), c = new Row("c");
        // No ListView is passed, so the adapter is checked on its list alone.
        ListAdapter adapter = new ListAdapter(activity, null, new ArrayList<ListItem>(Arrays.asList(a, c)));
        // Inserting b at index 1 gives [a, b, c], which moves c to index 2.
        adapter.insertItems(new ArrayList<ListItem>(Arrays.asList(b)), 1);
        assertEquals(1, b.position());
        assertEquals(2, adapter.indexOfRecordId("c"));
        assertSame(c, adapter.findItemByRecordId("c"));

        // Removing b shifts c back to 1 and leaves b marked -1.
        adapter.removeItemByRecordId("b");
        assertEquals(-1, b.position());
        assertEquals(1, c.position());
        assertEquals(-1, adapter.indexOfRecordId("b"));
    }
}
