package com.elmetia.tools;

import com.elmetia.core.AppContext;
import com.elmetia.open.KTError;
import com.elmetia.res.R;

/**
 * Errors that the public calls report without asking the server.
 */
public class ErrorUtils {
    /**
     * The community is not available: its settings have not arrived.
     */
    public static KTError unavailableError() {
        // Code 0, with the message taken from the application's resources in the device's
        // language.
        return new KTError(0, AppContext.getContext().getString(R.string.community_unavailable));
    }
}
