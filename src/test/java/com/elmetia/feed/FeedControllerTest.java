/*
 * Checks a feed screen against the test server. The first load is expected to list 15 games with
 * icons and one footer. Scrolling to the end fetches the rest and drops the footer, and a refresh
 * starts over from the first page. The second test points the server property at a local port
 * where nothing is expected to answer, so the list should show the load-failed text.
 */
package com.elmetia.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.elmetia.Host;
import com.elmetia.core.ListAdapter;
import com.elmetia.res.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedControllerTest {
    @After
    public void tearDown() {
        Host.finish();
    }

    @Test
    public void listsTheStoreGamesWithTheirIconsPagesAndRefreshes() throws Exception {
        Activity activity = Host.start().get();
        FeedController feed = new FeedController(activity, null);
        Host.push(feed);
        final ListView list = feed.getView().findViewById(R.id.kt_feed_list);
        // The wait allows for the list having no adapter yet, so from can return null until data
        // arrives.
        Host.waitFor(() -> ListAdapter.from(list) != null && ListAdapter.from(list).getCount() == 15);
        assertTrue(Host.shows(list, "Star Racer"));
        Host.waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.kt_game_icon)).getDrawable() instanceof BitmapDrawable);
        assertEquals(1, list.getFooterViewsCount());

        // Selecting the last row asks for the next page; 15 rows plus 3 more make 18, and with
        // nothing left to load the footer goes.
        list.setSelection(list.getCount() - 1);
        Host.waitFor(() -> ListAdapter.from(list).getCount() == 18);
        assertEquals(0, list.getFooterViewsCount());

        // A refresh reloads from the first page, bringing the count back to 15.
        feed.onRefresh();
        Host.waitFor(() -> ListAdapter.from(list).getCount() == 15);
    }

    @Test
    public void showsTheFailedFooterWithoutTheServer() throws Exception {
        Activity activity = Host.start().get();
        // Set before the controller is built so that its requests go to this address.
        System.setProperty("elmetia.server", "http://localhost:1/");
        FeedController feed = new FeedController(activity, null);
        Host.push(feed);
        final ListView list = feed.getView().findViewById(R.id.kt_feed_list);
        String failed = activity.getString(R.string.elmetia_load_data_failed);
        Host.waitFor(() -> Host.shows(list, failed));
    }
}
