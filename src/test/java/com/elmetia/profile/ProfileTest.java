/*
 * Builds a small social graph through the API and then checks the me tab's profile. The author
 * publishes a topic; the fan likes it and asks for friendship; the author accepts. The profile
 * must show fan and topic counts, the like red dot and one game. It must lead to the topic detail
 * and to the likes list, and from the user list to the fan's profile, where removing the friend
 * and asking again ends in a sent request.
 */
package com.elmetia.profile;

import static com.elmetia.profile.Me.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.elmetia.Host;
import com.elmetia.core.SettingsStore;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.model.UserProfile;
import com.elmetia.report.api.NetApi;
import com.elmetia.report.ui.TopicDetailPage;
import com.elmetia.res.R;
import com.elmetia.widget.HorizontalListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @After
    public void tearDown() {
        Host.finish();
    }

    /**
     * The first row of the list once it shows.
     */
    static View firstRow(int listId) {
        ListView list = (ListView) find(listId);
        // Waits for the list to fill before taking its first row.
        Host.waitFor(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    @Test
    public void theProfileShowsCountsAndGamesAndItsListsLeadToAFriendWhoIsRemovedAndAskedAgain() throws Exception {
        start();
        UserProfile author = Host.signIn("13955560001");
        JSONObject topic = (JSONObject) call(l -> NetApi.publishTopic("Tips for the first level", 1, null, l));
        // Host.signIn switches to the fan for the like and the request. Only the later Me.signIn
        // finishes a sign-in the way the screens do before the tab opens.
        UserProfile fan = Host.signIn("13955560002");
        call(l -> NetApi.likeTopic(topic.optString("topic_id"), l));
        call(l -> FriendApi.requestFriendship(author.userId, l));
        signIn("13955560001");
        call(l -> FriendApi.acceptFriendRequest(fan.userId, l));
        // Flag 16 is set so the like red dot shows; opening the likes list clears it, as checked
        // after going back.
        SettingsStore.setFlag(16, true);
        tapTab();

        waitFor(UserProfileController.class);
        // A fan count of "(1)" shows the profile data has loaded before the other fields are read.
        Host.waitFor(() -> "(1)".equals(text(R.id.kt_profile_fans_count)));
        assertEquals(author.nickname, text(R.id.kt_profile_name));
        assertEquals("(1)", text(R.id.kt_profile_topic_count));
        assertEquals(View.VISIBLE, find(R.id.kt_user_like_redot).getVisibility());
        assertEquals(View.GONE, find(R.id.kt_user_redot).getVisibility());
        HorizontalListView games = (HorizontalListView) find(R.id.kt_moregame_horizontallistview);
        Host.waitFor(() -> games.getAdapter() != null && games.getAdapter().getCount() == 1);

        click(R.id.kt_topic_entry);
        assertTrue(top() instanceof UserTopicsController);
        firstRow(R.id.kt_feed_list).performClick();
        Host.idle();
        assertTrue(top() instanceof TopicDetailPage);
        back();
        // Two backs: one out of the topic detail and one out of the topic list.
        back();
        click(R.id.kt_like_entry);
        View like = firstRow(R.id.kt_collection_list);
        assertTrue(Host.shows(like, fan.nickname));
        // The fan's like row is marked new while flag 16 is still set.
        assertEquals(View.VISIBLE, like.findViewById(R.id.user_item_new).getVisibility());
        back();
        assertFalse(SettingsStore.hasNewMessage(16));
        assertEquals(View.GONE, find(R.id.kt_user_like_redot).getVisibility());

        // Opens a user list whose first row is the fan.
        click(R.id.kt_profile_header_far);
        firstRow(R.id.user_list_view).performClick();
        Host.idle();
        UserProfileController other = (UserProfileController) top();
        // The button reads the friend label once the friendship has loaded; clicking it asks to
        // confirm removal, naming the fan.
        Host.waitFor(() -> activity.getString(R.string.kt_friend).equals(text(R.id.kt_add_friend)));
        assertEquals(fan.nickname, text(R.id.kt_profile_name));
        assertEquals(View.VISIBLE, find(R.id.kt_profile_header_far).getVisibility());
        click(R.id.kt_add_friend);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains(fan.nickname));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> activity.getString(R.string.kt_add_friend).equals(text(R.id.kt_add_friend)));
        click(R.id.kt_add_friend);
        Host.waitFor(() -> activity.getString(R.string.kt_request_sent).equals(text(R.id.kt_add_friend)));
        // After the new request, the server reports status 2 for the author and the fan.
        assertEquals(2, ((com.elmetia.model.FriendshipStatus) call(l -> FriendApi.showFriendship(author.userId, fan.userId, l))).status);
        // The fan's profile screen stays on top through the remove and the new request.
        assertTrue(other == top());
    }
}
