package com.elmetia.tools;

import android.icu.text.Transliterator;

/**
 * Pinyin of Chinese text, for sorting names: the system's Han-Latin transliteration where the
 * device has it, else the text itself.
 */
public class PinyinUtil {
    private static Transliterator transliterator;

    /**
     * @return the text with its Chinese characters in toneless pinyin; null for null
     */
    public static String toPinyin(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Built on first use and kept. The "Latin-ASCII" step strips the tone marks that
            // Han-Latin leaves.
            if (transliterator == null) {
                transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
            }
            return transliterator.transliterate(text);
        } catch (RuntimeException | LinkageError e) {
            return text;
        }
    }
}
