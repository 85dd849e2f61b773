/*
 * Drives the chat tab's screens through their views. It covers signing in from the tab, choosing
 * friends, a conversation with text and images, the session list, resending and blocking, and rows
 * the list cannot show. Helpers start the community and open the tab, switch the signed-in user
 * and wait for the chat to follow, and make users friends through the friend API. Further helpers
 * find, tap and read views. top is the controller at the stack's top, root is the activity's decor
 * view, and menus are reached through the latest dialog.
 */
package com.elmetia.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.elmetia.Host;
import com.elmetia.account.api.AccountApi;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatMedia;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatUser;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.UrlBuilder;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.ScreenshotPreviewController;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserProfile;
import com.elmetia.profile.UserProfileController;
import com.elmetia.res.R;
import com.elmetia.widget.Controller;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.bitmap.BitmapUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The chat tab as a player uses it; two players take turns on the one device, as the community
 * signs one user in at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    /**
     * Set from start by each test and read by the instance helpers that look at the screen.
     */
    private Activity activity;

    @After
    public void tearDown() {
        LoginManager.clearCurrentUser();
        Host.finish();
    }

    @Test
    public void theTabAsksToSignInThenWaitsForTheChatAndOffersAFirstChat() throws Exception {
        LoginManager.clearCurrentUser();
        activity = start();
        assertTrue(top() instanceof KTChatLoginController);
        // The sign-in button opens one of the account login screens, which is checked only by its
        // package.
        tap(root(), activity.getString(R.string.chat_login_button));
        assertTrue(top().getClass().getName().startsWith("com.elmetia.account.login."));

        Host.signIn("13930000001");
        // With the server unreachable, completing the login leaves the chat on its issue screen.
        // Once Host.server() is called, the chat signs in and its splash screen offers a first
        // chat.
        System.setProperty("elmetia.server", "http://localhost:1/");
        LoginManager.completeLogin(activity, null, null);
        Host.waitFor(() -> top() instanceof KTChatIssueController);
        Host.server();
        Host.waitFor(() -> top() instanceof KTChatSplashscreenController && shows(R.string.chat_start));
        tap(root(), activity.getString(R.string.chat_start));
        assertTrue(top() instanceof KTChatSelectFriendController);
    }

    @Test
    public void friendsWhoChatAreListedByNameAndFoundBySearch() throws Exception {
        activity = start();
        UserProfile a = as("13930000011");
        LoginManager.clearCurrentUser();
        // idle also becomes the friend of the first user, yet the list must not show it.
        UserProfile idle = Host.signIn("13930000014");
        await(l -> FriendApi.requestFriendship(a.userId, l));
        // friends leaves the first phone signed in, so named renames the user of the second call
        // Zoe and the user of the third call Anna.
        friends("13930000012", "13930000011");
        named("Zoe");
        friends("13930000013", "13930000011");
        named("Anna");
        as("13930000011");
        await(l -> FriendApi.acceptFriendRequest(idle.userId, l));

        tap(root(), activity.getString(R.string.chat_start));
        Host.waitFor(() -> shows("Zoe"));
        String list = Host.dump(top().getView().findViewById(R.id.friend_list));
        // Anna comes before Zoe in the list dump, although Zoe's friendship was made first.
        assertTrue(list.indexOf("Anna") < list.indexOf("Zoe"));
        assertFalse(shows(idle.nickname));

        ((EditText) top().getView().findViewById(R.id.search_input)).setText("Zo");
        tap(root(), activity.getString(R.string.search));
        assertFalse(shows("Anna"));
        ((EditText) top().getView().findViewById(R.id.search_input)).setText("");
        Host.idle();
        assertTrue(shows("Anna"));

        tap(root(), "Zoe");
        assertTrue(top() instanceof KTChatController);
        assertTrue(shows("Zoe"));
        // Back from the conversation leads to the splash screen, not to the friend list.
        top().onBackPressed(activity);
        Host.idle();
        assertTrue(top() instanceof KTChatSplashscreenController);
    }

    @Test
    public void aConversationSendsTextAndImagesAndShowsWhatArrives() throws Exception {
        activity = start();
        UserProfile b = friends("13930000022", "13930000021");
        String bSession = LoginManager.getSession();
        as("13930000021");
        openFriend(b.nickname);

        // The photo button's intent is replayed into GetPhotoActivity. The activity that
        // GetPhotoActivity starts in turn is answered with a 40 by 30 JPEG file.
        tap(top().getView(), R.id.voice_button);
        tap(top().getView(), R.id.photo_button);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        File picture = new File(activity.getCacheDir(), "picked.jpg");
        Files.write(picture.toPath(), BitmapUtil.bitmapToJpeg(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        ShadowActivity photo = shadowOf(Robolectric.buildActivity(GetPhotoActivity.class, pick).setup().get());
        photo.receiveResult(photo.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // Waits until the sent image row shows and its container view is no longer visible.
        Host.waitFor(() -> find(R.id.kt_sent_image_layout) != null && find(R.id.kt_sent_image_container) == null);
        send("Hello B");

        // B's message shows on A's open conversation without any action on A's screen.
        sendFrom(bSession, LoginManager.getCurrentUserId(), "Hi A");
        Host.waitFor(() -> shows("Hi A"));

        // Long-pressing the text opens the message menu. Deleting removes the message from A's
        // screen only, since B still sees it later.
        Host.withText(root(), "Hello B").get(0).performLongClick();
        choose(R.string.chat_menu_delete);
        assertFalse(shows("Hello B"));

        as("13930000022");
        openSession("Hi A");
        assertTrue(shows("Hello B"));
        tap(top().getView(), R.id.kt_received_image);
        Host.waitFor(() -> top() instanceof ScreenshotPreviewController);
    }

    @Test
    public void theSessionListShowsUnreadMessagesAndDeletesASession() throws Exception {
        activity = start();
        UserProfile b = friends("13930000032", "13930000031");
        as("13930000031");
        KTChatUser toB = new KTChatUser();
        toB.userId = b.userId;
        KTChatMessage[] sent = new KTChatMessage[2];
        for (int i = 0; i < sent.length; i++) {
            sent[i] = new KTChatMessage();
            sent[i].sender = KTChat.currentLoginUser(null);
            sent[i].receiver = toB;
            sent[i].type = 3;
            sent[i].text = "Message " + i;
            KTChat.sendMessage(null, sent[i]);
            KTChatMessage message = sent[i];
            Host.waitFor(() -> message.status == 4);
        }
        String a = LoginManager.getCurrentUser().nickname;
        String aSession = LoginManager.getSession();

        as("13930000032");
        // The session row shows the last message and an unread count of 2; a third message from
        // A's saved session raises it to 3.
        Host.waitFor(() -> top() instanceof KTChatListController && shows("Message 1") && shows("2"));
        sendFrom(aSession, b.userId, "Message 2");
        Host.waitFor(() -> shows("Message 2") && shows("3"));
        View row = Host.withText(root(), a).get(0);
        // Climbs from the nickname label to the first ancestor that takes long clicks, which is
        // the row.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        choose(R.string.chat_menu_delete_session);
        Host.waitFor(() -> !shows(a));
        // With no sessions left, the right button opens friend selection.
        tap(top().getView(), R.id.right_button);
        assertTrue(top() instanceof KTChatSelectFriendController);
    }

    @Test
    public void aFailedMessageIsResentAndABlockRefusesTheNext() throws Exception {
        activity = start();
        UserProfile b = friends("13930000042", "13930000041");
        as("13930000041");
        String a = LoginManager.getCurrentUser().nickname;
        openFriend(b.nickname);
        // The send button is hidden while the input is empty.
        assertEquals(View.GONE, top().getView().findViewById(R.id.send_button).getVisibility());

        System.setProperty("elmetia.server", "http://localhost:1/");
        send("Are you there?");
        // A failed send leaves a visible resend mark on the row. After Host.server(), the resend
        // choice clears both the mark and the progress view.
        Host.waitFor(() -> find(R.id.kt_sent_resend) != null);
        Host.server();
        tap(top().getView(), R.id.kt_sent_resend);
        choose(R.string.chat_menu_resend);
        Host.waitFor(() -> find(R.id.kt_sent_resend) == null && find(R.id.kt_sent_progress) == null);

        as("13930000042");
        openSession("Are you there?");
        tap(top().getView(), R.id.right_button);
        // B opens A's profile from the right-button menu and goes back. B then blocks A through
        // the same menu and confirms the dialog, after which the screen shows the blocked title
        // with A's name.
        choose(R.string.chat_menu_profile);
        assertTrue(top() instanceof UserProfileController);
        top().onBackPressed(activity);
        Host.idle();
        tap(top().getView(), R.id.right_button);
        choose(R.string.chat_menu_block);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> shows(activity.getString(R.string.blocked_title_format, a)));

        as("13930000041");
        openSession("Are you there?");
        // A's next message is refused: its row gets a resend mark and the rejected-send toast
        // shows.
        send("Hello?");
        Host.waitFor(() -> find(R.id.kt_sent_resend) != null);
        assertEquals(activity.getString(R.string.kt_chat_send_rejected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsThatCannotBeShownShowTheFallbackInARecycledImageRow() throws Exception {
        activity = start();
        // The second as call leaves users[1] signed in, so every message below goes from users[1]
        // to users[0].
        KTChatUser[] users = {new KTChatUser(), new KTChatUser()};
        users[0].userId = as("13930000051").userId;
        users[1].userId = as("13930000052").userId;
        File picture = new File(activity.getCacheDir(), "row.jpg");
        Files.write(picture.toPath(), BitmapUtil.bitmapToJpeg(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        // An image, data that is no friendship notice, and a type of message that is unknown.
        for (int type : new int[]{2, 4, 9}) {
            KTChatMessage message = new KTChatMessage();
            message.sender = KTChat.currentLoginUser(null);
            message.receiver = users[0];
            message.type = type;
            // Each message carries the text "{}" and the same image file, whatever its type.
            message.text = "{}";
            message.media = new KTChatMedia();
            message.media.path = picture.getPath();
            KTChat.sendMessage(null, message);
            Host.waitFor(() -> message.status == 4);
        }
        // The sender's rows, then the receiver's, each bound to the view of the image row.
        for (int side = 0; side < 2; side++) {
            // On side 0 the signed-in users[1] opens users[0], which is the sender's view. On side
            // 1, as has signed in users[0], who opens users[1], which is the receiver's view.
            KTChatController chat = new KTChatController(activity, null, new HashMap<String, Object>(Map.of("target", users[side])));
            Host.push(chat);
            ListView list = chat.getView().findViewById(R.id.message_list);
            Host.waitFor(() -> ListAdapter.from(list) != null && ListAdapter.from(list).getCount() == 3);
            ListAdapter rows = ListAdapter.from(list);
            // Row 0 is the image. Each later row is bound into a view that getView has just
            // produced for row 0, so the fallback text must show while that side's image view is
            // hidden. The sender side checks row 1 only; the receiver side checks rows 1 and 2.
            View image = rows.getView(0, null, list);
            for (int i = 1; i <= 1 + side; i++) {
                View row = rows.getView(i, rows.getView(0, image, list), list);
                assertTrue(Host.shows(row, activity.getString(R.string.kt_chat_unsupported_message)));
                assertEquals(null, find(row, side == 0 ? R.id.kt_sent_image_layout : R.id.kt_received_image_container));
            }
            // Signs in the first account before the receiver's side is checked.
            as("13930000051");
        }
    }

    /**
     * Starts the community and opens its chat tab.
     */
    private static Activity start() throws Exception {
        Activity started = Host.start().get();
        View tabBar = started.findViewById(R.id.kt_main_tabbar);
        String chat = started.getString(R.string.chat_tab);
        // Waits for the chat tab's label before clicking its parent.
        Host.waitFor(() -> Host.shows(tabBar, chat));
        ((View) Host.withText(tabBar, chat).get(0).getParent()).performClick();
        return started;
    }

    /**
     * Opens the conversation with a friend through "Start chat" of a chat tab without sessions.
     */
    private void openFriend(String name) {
        Host.waitFor(() -> shows(R.string.chat_start));
        tap(root(), activity.getString(R.string.chat_start));
        Host.waitFor(() -> shows(name));
        tap(root(), name);
        assertTrue(top() instanceof KTChatController);
    }

    /**
     * Opens the conversation of the session whose row shows the text.
     */
    private void openSession(String text) {
        Host.waitFor(() -> top() instanceof KTChatListController && shows(text));
        tap(root(), text);
        assertTrue(top() instanceof KTChatController);
    }

    private void send(String text) {
        ((EditText) top().getView().findViewById(R.id.input_edit)).setText(text);
        tap(top().getView(), R.id.send_button);
        assertTrue(shows(text));
        Host.waitFor(() -> find(R.id.kt_sent_progress) == null);
    }

    /**
     * Sends a text as the user of the session, from another device.
     */
    private static void sendFrom(String session, String receiverId, String text) {
        // Posts to the send endpoint with the given session, so the signed-in user receives the
        // text without any screen being used.
        KTNetRequest request = new KTNetRequest(UrlBuilder.buildUrl("chat/message/send"), null);
        request.addParameter("session", session);
        request.addParameter("receiver_id", receiverId);
        request.addParameter("text", text);
        request.setHttpMethod(1);
        request.send();
    }

    /**
     * Makes the two users friends; the first is signed in then.
     */
    private static UserProfile friends(String phone, String otherPhone) {
        // otherPhone and phone are each signed in first. phone then requests the friendship,
        // otherPhone accepts it, and phone is signed in last.
        UserProfile other = as(otherPhone);
        UserProfile user = as(phone);
        await(l -> FriendApi.requestFriendship(other.userId, l));
        as(otherPhone);
        await(l -> FriendApi.acceptFriendRequest(user.userId, l));
        return as(phone);
    }

    private static void named(String nickname) {
        UserProfile user = LoginManager.getCurrentUser();
        user.nickname = nickname;
        // The changed nickname is saved to the server through the profile update, and the call
        // must report success.
        await(l -> AccountApi.updateProfile(user, null, null, l));
    }

    /**
     * Signs out, and in as the user of the phone number, as the sign-in screens end; the chat tab
     * then shows this user's chat.
     */
    private static UserProfile as(String phone) {
        LoginManager.clearCurrentUser();
        UserProfile user = Host.signIn(phone);
        LoginManager.completeLogin(AppContext.getContext(), null, null);
        // Also waits until the issue screen is no longer on top.
        Host.waitFor(() -> KTChat.loginStatus(null) == 1 && !(top() instanceof KTChatIssueController));
        return user;
    }

    private static void await(Function<KTNetRequestListener, Integer> call) {
        final Boolean[] done = new Boolean[1];
        // The listener stores the success flag. A null entry means no answer yet, and a false
        // answer fails the test.
        call.apply((request, success, result, error) -> done[0] = success);
        Host.waitFor(() -> done[0] != null);
        assertTrue(done[0]);
    }

    private static Controller top() {
        return ControllerStack.getInstance().peek();
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private boolean shows(String text) {
        return Host.shows(root(), text);
    }

    private boolean shows(int text) {
        return shows(activity.getString(text));
    }

    /**
     * Taps the view of the text, or the row around it that takes taps.
     */
    private static void tap(View root, String text) {
        View view = Host.withText(root, text).get(0);
        // Climbs to the nearest ancestor with a click listener; Host.idle then lets the screen
        // change that follows run.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Host.idle();
    }

    private static void tap(View root, int id) {
        find(root, id).performClick();
        Host.idle();
    }

    /**
     * Picks a choice of the menu on screen.
     */
    private void choose(int choice) {
        // Uses the latest dialog, so the menu must be the one opened last.
        Dialog menu = ShadowDialog.getLatestDialog();
        tap(menu.getWindow().getDecorView(), activity.getString(choice));
    }

    /**
     * The first shown view of the screen on top with the id, or null.
     */
    private static View find(int id) {
        return find(top().getView(), id);
    }

    private static View find(View view, int id) {
        // A hidden view ends its branch with null, even when its id matches, and its children are
        // not searched; a visible match is returned.
        if (view.getVisibility() != View.VISIBLE || view.getId() == id) {
            return view.getVisibility() == View.VISIBLE ? view : null;
        }
        // The search goes depth-first in child order, so the first visible match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
