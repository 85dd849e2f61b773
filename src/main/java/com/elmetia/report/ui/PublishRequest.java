package com.elmetia.report.ui;

import android.text.TextUtils;

import com.elmetia.core.ui.ControllerStack;

/**
 * A topic that the game asks the player to publish when it opens the community: the start intent
 * carries its text ("ui-description") and an image file ("ui-path"), or asks for a photo
 * ("ui-pick-image"). While one is pending, the topic list offers the categories, and the publish
 * page takes it over; a cancelled picker or sign-in drops it.
 */
class PublishRequest {
    static boolean hasImagePath() {
        // An empty "ui-path" counts as none.
        return !TextUtils.isEmpty(ControllerStack.getCurrentIntent().getStringExtra("ui-path"));
    }

    static boolean needsImagePick() {
        return ControllerStack.getCurrentIntent().getBooleanExtra("ui-pick-image", false);
    }

    /**
     * Only the image extras are removed; "ui-description" stays on the intent.
     */
    static void clear() {
        ControllerStack.getCurrentIntent().removeExtra("ui-path");
        ControllerStack.getCurrentIntent().removeExtra("ui-pick-image");
    }
}
