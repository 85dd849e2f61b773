package com.elmetia.core;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.PrefUtil;
import com.elmetia.core.api.ApiRequests;
import com.elmetia.model.MessageItem;
import com.elmetia.notice.NoticeManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

/**
 * Learns of new messages and notices. It asks the server what came since the newest message it
 * heard of (kept in the preferences), when the start has the game's settings and after each
 * sign-in; the message box asks through it too. Unread new messages light the messages' red dot
 * (SettingsStore flag 1); the newest new notice shows.
 */
public class MessageNotifier implements Observer {
    static final String LAST_MSG_ID = "kt_query_last_msgid";
    private static final MessageNotifier instance = new MessageNotifier();

    public static MessageNotifier getInstance() {
        return instance;
    }

    /**
     * Asks now, and again after every sign-in.
     */
    public void start() {
        // Each finished sign-in or registration reaches update, which queries again.
        NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
        query();
    }

    @Override
    public void update(Observable observable, Object notification) {
        query();
    }

    private void query() {
        // "0" when nothing was stored yet.
        String lastMsgId = PrefUtil.getPreferences(AppContext.getContext()).getString(LAST_MSG_ID, "0");
        ApiRequests.queryNewMessages(lastMsgId, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                handleQueryResult(success, result, error);
            }
        });
    }

    /**
     * Takes the server's answer to ApiRequests.queryNewMessages.
     */
    public void handleQueryResult(boolean success, Object result, Object error) {
        if (!success) {
            return;
        }
        // A successful result must be a JSONObject.
        JSONObject reply = (JSONObject) result;
        // Stored first so the next query asks only for newer messages; a missing last_id sets it
        // back to "0".
        PrefUtil.commitEditor(PrefUtil.getEditor(AppContext.getContext()).putString(LAST_MSG_ID, reply.optString("last_id", "0")));
        // Only a positive count lights the dot; zero leaves the flag as it was and never clears
        // it.
        if (reply.optInt("count") > 0) {
            SettingsStore.setFlag(1, true);
        }
        JSONArray notices = reply.optJSONArray("notices");
        MessageItem notice = null;
        // A missing notices array adds nothing; every notice joins RewardManager.notices, but only
        // the last one parsed is shown.
        for (int i = 0; notices != null && i < notices.length(); i++) {
            notice = new MessageItem();
            notice.parse(notices.optJSONObject(i));
            RewardManager.notices.add(notice);
        }
        if (notice != null) {
            NoticeManager.showNotice(notice);
        }
    }
}
