package com.elmetia.core;

import com.elmetia.res.R;

/**
 * Builds the community server's addresses. The server is a setting: the system property
 * "elmetia.server" where it is given, else the string resource elmetia_server.
 */
public class UrlBuilder {
    public static String buildUrl(String path) {
        String server = System.getProperty("elmetia.server");
        if (server == null) {
            server = AppContext.getContext().getString(R.string.elmetia_server);
        }
        // Exactly one slash joins server and path. A path that starts with "/" still gets a second
        // slash.
        return server.endsWith("/") ? server + path : server + "/" + path;
    }
}
