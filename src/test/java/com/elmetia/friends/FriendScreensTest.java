package com.elmetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.elmetia.Host;
import com.elmetia.account.login.PhoneLoginController;
import com.elmetia.activity.CommunityActivity;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AccountState;
import com.elmetia.model.FriendshipStatus;
import com.elmetia.model.UserModel2;
import com.elmetia.res.R;
import com.elmetia.widget.Controller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendScreensTest {
    private CommunityActivity activity;

    @After
    public void tearDown() {
        Host.finish();
    }

    private void start() throws Exception {
        activity = Host.start().get();
        Host.waitFor(AccountState::isAvailable);
    }

    private static Controller top() {
        return ControllerStack.getInstance().peek();
    }

    /**
     * The rows of a screen's list, once it has them.
     */
    static ListAdapter rows(BaseController screen, int listId) {
        ListView list = screen.getView().findViewById(listId);
        Host.waitFor(() -> ListAdapter.from(list) != null);
        return ListAdapter.from(list);
    }

    /**
     * The view of the row whose user has this id, as the list shows it, or null.
     */
    static View row(ListAdapter rows, String userId) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (userId.equals(((UserModel2) ((ListItem) rows.getItem(i)).getData()).userId)) {
                return rows.getView(i, null, null);
            }
        }
        return null;
    }

    /**
     * What the server says of the friendship of two users.
     */
    static int status(String source, String target) {
        final FriendshipStatus[] status = new FriendshipStatus[1];
        FriendApi.showFriendship(source, target, (r, ok, result, error) -> status[0] = (FriendshipStatus) result);
        Host.waitFor(() -> status[0] != null);
        return status[0].status;
    }

    @Test
    public void recommendedPlayersArePickedAndSentRequestsOrSkipped() throws Exception {
        start();
        UserModel2 c = Host.signIn("13908000003");
        UserModel2 b = Host.signIn("13908000002");
        String a = Host.signIn("13908000001").userId;
        RecommendFriendsFragment page = new RecommendFriendsFragment(activity, null);
        Host.push(page);
        ListAdapter rows = rows(page, R.id.recommend_list);
        View send = page.getView().findViewById(R.id.send_requests_button);
        assertTrue(send.isEnabled());
        for (int i = 0; i < rows.getCount(); i++) {
            ((CheckBox) rows.getView(i, null, null).findViewById(R.id.user_item_check)).setChecked(false);
        }
        assertFalse(send.isEnabled());
        ((CheckBox) row(rows, b.userId).findViewById(R.id.user_item_check)).setChecked(true);
        send.performClick();
        Host.waitFor(() -> top() != page);
        assertEquals(2, status(a, b.userId));
        assertEquals(0, status(a, c.userId));

        RecommendFriendsFragment again = new RecommendFriendsFragment(activity, null);
        Host.push(again);
        assertTrue(row(rows(again, R.id.recommend_list), b.userId) == null);
        again.getView().getRootView().findViewById(R.id.right_button).performClick();
        Host.idle();
        assertTrue(top() != again);
        assertEquals(0, status(a, c.userId));
    }

    private NearbyFriendController nearby(ShadowLocationManager device, double longitude, double latitude) {
        NearbyFriendController page = new NearbyFriendController(activity, null);
        Host.push(page);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(longitude);
        here.setLatitude(latitude);
        device.simulateLocation(here);
        rows(page, R.id.kt_nearby_list);
        return page;
    }

    @Test
    public void playersNearbyAreFoundWhereTheDeviceIsOnceThePlayerAgrees() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager device = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        UserModel2 b = Host.signIn("13908000012");
        nearby(device, 116.40, 39.90).backInHorizontal(activity);
        String a = Host.signIn("13908000011").userId;
        NearbyFriendController page = nearby(device, 116.41, 39.90);
        ListAdapter rows = ListAdapter.from(page.getView().findViewById(R.id.kt_nearby_list));
        View send = page.getView().findViewById(R.id.kt_send_request_button);
        assertFalse(send.isEnabled());
        ((CheckBox) row(rows, b.userId).findViewById(R.id.user_item_check)).setChecked(true);
        send.performClick();
        Host.waitFor(() -> activity.getString(R.string.friend_request_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, row(rows, b.userId).findViewById(R.id.user_item_sent).getVisibility());
        assertFalse(send.isEnabled());
        assertEquals(2, status(a, b.userId));

        // The player agreed once: the next search asks no more.
        page.backInHorizontal(activity);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        Host.push(new NearbyFriendController(activity, null));
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theLoginPromptSaysWhatSigningInGivesAndOpensTheSignIn() throws Exception {
        start();
        LoginManager.clearCurrentUser();
        String[] tips = {activity.getString(R.string.kryptanium_login_prompt_friends), activity.getString(R.string.kryptanium_login_prompt_chat)};
        for (int style = 0; style < 2; style++) {
            LoginPromptController prompt = new LoginPromptController(activity, new Intent().putExtra("style", style));
            Host.push(prompt);
            assertTrue(Host.shows(prompt.getView(), tips[style]));
        }
        top().getView().findViewById(R.id.kryptanium_btnLogin).performClick();
        Host.idle();
        assertTrue(top() instanceof PhoneLoginController);
    }
}
