/*
 * Drives the community topic screens end to end under Robolectric. Each test signs a player in,
 * pushes screens onto the shared controller stack, taps real views and waits for network results
 * with Host.waitFor. start brings up the activity and signs in, list pushes a topic list for one
 * category, and open taps a row and waits for the detail page to finish refreshing. publish and
 * reply seed data through the API without going through the screens. Tests read the stack top
 * through top() and the list's adapter through rows and topic, and tearDown finishes the host
 * after each test so the next one starts fresh.
 */
package com.elmetia.report.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.elmetia.Host;
import com.elmetia.account.login.AccountSelectController;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ui.LoadingDialog;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.login.LoginManager;
import com.elmetia.core.ListItem;
import com.elmetia.model.AccountState;
import com.elmetia.model.ReplyDataModel;
import com.elmetia.model.TopicDetailModel;
import com.elmetia.report.api.NetApi;
import com.elmetia.res.R;
import com.elmetia.widget.Controller;
import com.elmetia.widget.PullRefreshView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicScreensTest {
    /**
     * Set by start; used for string resources, the shadowed activity results and the cache
     * directory.
     */
    private Activity activity;

    @After
    public void tearDown() {
        Host.finish();
    }

    @Test
    public void publishesATopicWithAPickedImageInACategoryAndFindsItBySearch() throws Exception {
        start("13905000001");
        TopicListController list = list(2);
        // System.nanoTime makes the text unique, so topics left by earlier tests on the same
        // server do not satisfy the waits below.
        String text = "Boss guide " + System.nanoTime();

        list.getView().findViewById(R.id.ktuimp_discussion_category_btn).performClick();
        // Item 1 of the category button's dialog leads to the publish page; the assertions further
        // down expect the new topic in the list's category 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.idle();
        TopicPublishPage page = (TopicPublishPage) top();
        page.getView().findViewById(R.id.right_button).performClick();
        assertEquals(activity.getString(R.string.content_hint), ShadowToast.getTextOfLatestToast());

        ((EditText) page.getView().findViewById(R.id.topic_content_edit)).setText(text);
        // The counter counts down from 1000: with 'Boss guide ' (11 characters) and a 13-digit
        // time, the 24-character text leaves '976 left'.
        assertTrue(Host.shows(page.getView(), (1000 - text.length()) + " left"));
        // The dialog is captured before the tap so the wait can tell the new image-source dialog
        // from the category dialog, which is still reported as latest until then.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        page.getView().findViewById(R.id.topic_add_image).performClick();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != picker);
        // Item 1 is the album choice, as the ACTION_GET_CONTENT intent it starts confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        // The result hands back a file Uri of a 64×48 PNG, as an album would.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(64, 48))));
        ImageView preview = page.getView().findViewById(R.id.image_preview);
        Host.waitFor(() -> preview.getDrawable() != null);
        page.getView().findViewById(R.id.right_button).performClick();

        // Publishing pops back to the list, which reloads; the wait holds until row 0, the newest,
        // carries this text.
        Host.waitFor(() -> top() == list && rows(list) > 0 && topic(list, 0).content.equals(text));
        assertEquals(2, topic(list, 0).categoryId);
        assertEquals(1, topic(list, 0).imageUrls.size());

        EditText search = list.getView().findViewById(R.id.ktuimp_discussion_edittext);
        // substring(11) drops 'Boss guide ' and searches by the time digits alone, which only this
        // topic holds.
        search.setText(text.substring(11));
        // The button with the cancel id runs the search; the list must narrow to the single match.
        list.getView().findViewById(R.id.ktuimp_discussion_edittext_cancel).performClick();
        Host.waitFor(() -> rows(list) == 1 && Host.shows(list.getView(), text));
        // A query that nothing matches empties the list and raises the no-result toast.
        search.setText("no such words " + System.nanoTime());
        list.getView().findViewById(R.id.ktuimp_discussion_edittext_cancel).performClick();
        Host.waitFor(() -> rows(list) == 0);
        assertEquals(activity.getString(R.string.ktuimp_no_search_result), ShadowToast.getTextOfLatestToast());
        // Clearing the search restores the category list, with this topic again at row 0.
        list.getView().findViewById(R.id.ktuimp_search_clear).performClick();
        Host.idle();
        assertEquals(text, topic(list, 0).content);
    }

    @Test
    public void repliesLikesAndDeletesTheReplyAndTheTopicSeenInTheDetailAndTheList() throws Exception {
        start("13905000002");
        String text = "Raid tonight " + System.nanoTime();
        publish(text, 1);
        // The list is opened with category 0 yet must still show this topic seeded in category 1.
        TopicListController list = list(0);
        TopicDetailPage detail = open(list, text);
        assertTrue(Host.shows(detail.getView(), "0 likes · 0 replies"));

        detail.getView().findViewById(R.id.add_reply_button).performClick();
        ReplyPublishPage reply = (ReplyPublishPage) top();
        reply.getView().findViewById(R.id.right_button).performClick();
        assertEquals(activity.getString(R.string.content_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) reply.getView().findViewById(R.id.reply_content_edit)).setText("Count me in");
        // As with topics, the latest dialog is captured so the wait sees the new image-source
        // dialog; item 1 then picks from the album.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        reply.getView().findViewById(R.id.reply_add_image).performClick();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != picker);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(64, 48))));
        // Until the image's bytes are stored, the loading window takes the taps (a publish, a delete).
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        reply.getView().findViewById(R.id.right_button).performClick();
        Host.waitFor(() -> top() == detail && Host.shows(detail.getView(), "Count me in"));
        // The header's reply count follows the new reply without the page being reopened.
        assertTrue(Host.shows(detail.getView(), "0 likes · 1 replies"));

        detail.getView().findViewById(R.id.topic_header_like).performClick();
        Host.waitFor(() -> Host.shows(detail.getView(), "Like (1)"));
        // A second like is refused with a toast rather than counted again.
        detail.getView().findViewById(R.id.topic_header_like).performClick();
        Host.waitFor(() -> "You already like this".equals(ShadowToast.getTextOfLatestToast()));

        // Going back, the list row shows the like and reply counts changed in the detail.
        detail.getView().findViewById(R.id.left_button).performClick();
        Host.waitFor(() -> top() == list && Host.shows(list.getView(), "1 likes · 1 replies"));
        TopicDetailPage again = open(list, text);
        Host.waitFor(() -> Host.shows(again.getView(), "Count me in"));
        // get(1) takes the second view with the delete text, the reply's; the topic header's
        // delete has its own id, used at the end of the test.
        confirm(() -> Host.withText(again.getView(), activity.getString(R.string.topic_delete)).get(1).performClick());
        Host.waitFor(() -> !Host.shows(again.getView(), "Count me in"));
        again.getView().findViewById(R.id.left_button).performClick();
        Host.waitFor(() -> top() == list && Host.shows(list.getView(), "1 likes · 0 replies"));

        TopicDetailPage last = open(list, text);
        // Deleting the topic from the header closes the detail and removes the row from the list.
        confirm(() -> last.getView().findViewById(R.id.topic_header_delete).performClick());
        Host.waitFor(() -> top() == list && !Host.shows(list.getView(), text));
    }

    @Test
    public void reportsAnotherPlayersReplyAndShowsTheDoneScreen() throws Exception {
        start("13905000003");
        String text = "Trade offers " + System.nanoTime();
        // The first player seeds the topic and the reply, then a second player signs in, so the
        // report targets another player's reply.
        long topicId = publish(text, 3);
        reply(topicId, "Buying gems");
        Host.signIn("13905000004");
        TopicDetailPage detail = open(list(0), text);
        Host.waitFor(() -> Host.shows(detail.getView(), "Buying gems"));

        // Index 1 of the views with the report text is the reply's control, matching the 'reply'
        // the server log must name.
        Host.withText(detail.getView(), activity.getString(R.string.topic_report)).get(1).performClick();
        ReportController report = (ReportController) top();
        View submit = report.getView().findViewById(R.id.KTUI_ID_REPORT_SUBMIT);
        // Submit stays disabled until a reason is picked.
        assertFalse(submit.isEnabled());
        Host.waitFor(() -> Host.shows(report.getView(), "Cheating"));
        ((View) Host.withText(report.getView(), "Cheating").get(0).getParent()).performClick();
        // serverLog runs the click and gathers what the server logged until the done screen is on
        // top; the report must name a reply, quote its content in parentheses and carry the cheat
        // reason.
        String log = Host.serverLog(submit::performClick, () -> top() instanceof ReportDoneController);
        assertTrue(log, log.contains("reply") && log.contains("(Buying gems)") && log.contains("reason cheat"));
        // The report screen is destroyed, not just covered, so closing the done screen lands on
        // the detail.
        assertTrue(report.isDestroyed());

        top().getView().findViewById(R.id.right_button).performClick();
        Host.idle();
        assertEquals(detail, top());
    }

    @Test
    public void asksASignedOutPlayerToSignInBeforeReplyingAndSharesThroughThePlugin() throws Exception {
        start("13905000005");
        String text = "Screenshot of the week " + System.nanoTime();
        publish(text, 3);
        // Signing out after seeding lets the test reach the detail as a signed-out player.
        LoginManager.clearCurrentUser();
        TopicDetailPage detail = open(list(0), text);

        detail.getView().findViewById(R.id.right_button).performClick();
        // The share button opens a popup window, found through the application's shadow.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Clearing the log makes entry 0 under the plugin's tag the one this share wrote, which
        // must carry the topic text.
        ShadowLog.clear();
        Host.withText(popup.getContentView(), "Stand-in SNS").get(0).performClick();
        Host.waitFor(() -> activity.getString(R.string.share_done).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowLog.getLogsForTag("KTSNS").get(0).msg.contains(text));

        detail.getView().findViewById(R.id.add_reply_button).performClick();
        // A signed-out reply tap pushes the account select screen instead of the reply page.
        assertTrue(top() instanceof AccountSelectController);
    }

    @Test
    public void pagesTheListAndTheRepliesRefreshesAndFindsReplies() throws Exception {
        start("13905000006");
        String token = "pg" + System.nanoTime();
        // Fifteen fillers plus the paged topic make sixteen topics, one more than a first page of
        // fifteen, so a second page exists.
        for (int i = 0; i < 15; i++) {
            publish("Filler " + i + " " + token, 1);
        }
        long topicId = publish("Paged topic " + token, 1);
        for (int i = 0; i < 12; i++) {
            reply(topicId, "Reply " + i + " " + token);
        }
        TopicListController list = list(1);
        ListView rows = list.getView().findViewById(R.id.ktuimp_discussion_topiclist);
        Host.waitFor(() -> rows(list) == 15);
        // Selecting the last row scrolls to the end, which loads the next page and goes past
        // fifteen rows.
        rows.setSelection(rows.getCount() - 1);
        Host.waitFor(() -> rows(list) > 15);

        // After a new publish, a refresh goes back to the first page: fifteen rows with the fresh
        // topic on top.
        publish("Fresh topic " + token, 1);
        ((PullRefreshView) list.getView().findViewById(R.id.KTUI_ID_PULL_REFRESH_VIEW)).refresh();
        Host.waitFor(() -> rows(list) == 15 && topic(list, 0).content.equals("Fresh topic " + token));

        EditText search = list.getView().findViewById(R.id.ktuimp_discussion_edittext);
        search.setText("Reply 11 " + token);
        // A search for a reply's words finds the reply, shown against its topic's title.
        list.getView().findViewById(R.id.ktuimp_discussion_edittext_cancel).performClick();
        Host.waitFor(() -> Host.shows(list.getView(), "Reply to: Paged topic " + token));
        TopicDetailPage detail = open(list, "Reply 11 " + token);
        ListView replies = detail.getView().findViewById(R.id.list_view);
        // The detail first holds ten of the twelve replies; scrolling to the end loads the last
        // two, and row 0 is the oldest reply.
        assertEquals(10, ListAdapter.from(replies).getCount());
        replies.setSelection(replies.getCount() - 1);
        Host.waitFor(() -> ListAdapter.from(replies).getCount() == 12);
        assertEquals("Reply 0 " + token, ((ReplyDataModel) ((ListItem) ListAdapter.from(replies).getItem(0)).getData()).content);
    }

    @Test
    public void takesOverTheGamesPublishRequestWithAPhoto() throws Exception {
        start("13905000007");
        String text = "My high score " + System.nanoTime();
        // Initialising the stack with a description and the pick-image flag makes the next list
        // act as a publish request from a game: it offers the image-source dialog and fills in the
        // text.
        ControllerStack.init(ControllerStack.getInstance(), new Intent().putExtra("ui-description", text).putExtra("ui-pick-image", true));
        TopicListController list = list(1);
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item 0 is the camera, as its ACTION_IMAGE_CAPTURE intent confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idle();
        TopicPublishPage page = (TopicPublishPage) top();
        assertTrue(Host.shows(page.getView(), text));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to the EXTRA_OUTPUT Uri it was given, so a 40×40 PNG is registered
        // there and the result carries no data Intent.
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new FileInputStream(png(40, 40)));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Host.waitFor(() -> ((ImageView) page.getView().findViewById(R.id.image_preview)).getDrawable() != null);
        // The loading window shown while the photo was stored is still the latest dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        page.getView().findViewById(R.id.right_button).performClick();

        Host.waitFor(() -> top() == list && rows(list) > 0 && topic(list, 0).content.equals(text));
        assertEquals(1, topic(list, 0).imageUrls.size());
        // Over 400 ms of main-thread time no new dialog appears, so the game's pick-image request
        // is not offered a second time after publishing.
        AlertDialog offered = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(offered, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aReplyDeletedAsTheWindowClosesIsNotHeardByTheClosedPage() throws Exception {
        start("13905000008");
        String text = "Short-lived " + System.nanoTime();
        reply(publish(text, 1), "Gone soon");
        TopicDetailPage detail = open(list(0), text);
        Host.waitFor(() -> Host.shows(detail.getView(), "Gone soon"));
        confirm(() -> Host.withText(detail.getView(), activity.getString(R.string.topic_delete)).get(1).performClick());
        // The confirm comes as a message: the main thread runs just until the delete is sent.
        while (!(ShadowDialog.getLatestDialog() instanceof LoadingDialog)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Finishing the host closes the page while its delete request is still running.
        Host.finish();
        // The running map is a static field of the request class, read by reflection; an empty map
        // means every request, the delete included, has ended.
        Field field = KTNetRequest.class.getDeclaredField("running");
        field.setAccessible(true);
        Map<?, ?> running = (Map<?, ?>) field.get(null);
        // A request that the page did not record is heard when it ends, by the page that is gone.
        Host.waitFor(() -> {
            synchronized (running) {
                return running.isEmpty();
            }
        });
    }

    private void start(String phone) throws Exception {
        activity = Host.start().get();
        // Sign-in follows only once AccountState reports available.
        Host.waitFor(AccountState::isAvailable);
        Host.signIn(phone);
    }

    private TopicListController list(int categoryId) {
        // The category travels in the category_id extra.
        TopicListController list = new TopicListController(activity, new Intent().putExtra("category_id", categoryId), null);
        Host.push(list);
        // A visible search box marks the list as laid out and shown before the tests touch it.
        Host.waitFor(() -> list.getView().findViewById(R.id.ktuimp_discussion_edittext).isShown());
        return list;
    }

    private TopicDetailPage open(TopicListController list, String text) {
        Host.waitFor(() -> Host.shows(list.getView(), text));
        // The last match is used because the search box is a TextView too and can hold the same
        // words ahead of the row; the row itself is the text's parent.
        ArrayList<TextView> found = Host.withText(list.getView(), text);
        ((View) found.get(found.size() - 1).getParent()).performClick();
        TopicDetailPage detail = (TopicDetailPage) top();
        // The detail loads through a pull refresh; once it stops, the replies and counts are in
        // place.
        Host.waitFor(() -> !((PullRefreshView) detail.getView().findViewById(R.id.KTUI_ID_PULL_REFRESH_VIEW)).isRefreshing());
        return detail;
    }

    /**
     * Publishes a topic of the signed-in player through the API, as the test's setting.
     */
    private long publish(String text, int categoryId) {
        // A one-element array carries the result out of the listener, since a lambda can only
        // capture effectively final locals.
        Object[] result = new Object[1];
        NetApi.publishTopic(text, categoryId, new ArrayList<byte[]>(), (r, ok, data, error) -> result[0] = data);
        Host.waitFor(() -> result[0] != null);
        // optLong gives 0 if the response lacks topic_id.
        return ((JSONObject) result[0]).optLong("topic_id");
    }

    private void reply(long topicId, String text) {
        Object[] result = new Object[1];
        NetApi.publishReply(text, new ArrayList<byte[]>(), topicId, (r, ok, data, error) -> result[0] = data);
        Host.waitFor(() -> result[0] != null);
    }

    /**
     * Taps what opens a confirm dialog, and confirms.
     */
    private void confirm(Runnable tap) {
        // Capturing the dialog before the tap ensures the confirm checked is a new dialog, not one
        // left from an earlier step.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap.run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != before && dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Controller top() {
        return ControllerStack.getInstance().peek();
    }

    private static int rows(TopicListController list) {
        ListAdapter adapter = ListAdapter.from((ListView) list.getView().findViewById(R.id.ktuimp_discussion_topiclist));
        // A null adapter counts as zero rows.
        return adapter == null ? 0 : adapter.getCount();
    }

    private static TopicDetailModel topic(TopicListController list, int row) {
        ListView view = list.getView().findViewById(R.id.ktuimp_discussion_topiclist);
        // Each row's data is the TopicDetailModel held by its ListItem; in the tests above, row 0
        // is the newest topic.
        return (TopicDetailModel) ((ListItem) ListAdapter.from(view).getItem(row)).getData();
    }

    /**
     * A PNG file of one colour, as the album would hand it over.
     */
    private File png(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        // Every call writes the same cache file, so only the latest image is on disk.
        File file = new File(activity.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
