// Stand-in for the Kryptanium SDK's preference helpers (outside code that no registry serves):
// one shared preferences file.
package com.kryptanium.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtil {
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("kryptanium", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static void commitEditor(SharedPreferences.Editor editor) {
        editor.commit();
    }
}
