package com.elmetia.record;

import com.elmetia.core.AppContext;
import com.elmetia.model.MessageItem;
import com.elmetia.stats.StatsReporter;

import java.util.HashMap;

/**
 * Records the notices that the player followed (to a download page or a deep link).
 */
public class NoticeRecorder {
    private static final NoticeRecorder instance = new NoticeRecorder();

    public static NoticeRecorder getInstance() {
        return instance;
    }

    public void record(MessageItem notice) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("id", notice.id);
        values.put("type", notice.type);
        // One event per call: following the same notice twice reports it twice.
        StatsReporter.report(AppContext.getContext(), "elmetia_notice_followed", values);
    }
}
