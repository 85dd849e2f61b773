package com.elmetia.tools;

/**
 * How many photos a pick takes: 1 one photo (the chat's camera), more for a choice of several.
 */
public class PhotoPickerConfig {
    /**
     * Static, so a mode set by one screen holds for every later pick until it is set again.
     */
    public static int selectMode = 1;

    public static void setSelectMode(int mode) {
        selectMode = mode;
    }
}
