package com.elmetia.core;

import java.util.Arrays;
import java.util.Locale;

/**
 * How the player's language is written.
 */
public class LanguageSettings {
    /**
     * Whether words are separated by spaces: not in Chinese, Japanese and Thai.
     */
    public static boolean isSpaceSeparated() {
        // Reads the default locale on every call, so it follows a language change at once.
        return !Arrays.asList("zh", "ja", "th").contains(Locale.getDefault().getLanguage());
    }
}
