package com.elmetia.model;

import com.elmetia.core.CoreConfig;
import com.elmetia.core.Environment;
import com.elmetia.open.KryptaniumFeatureManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The game's community settings, which the start fetches once: the game, its topic categories and
 * report reasons, the entries that are on. They set CoreConfig, the feature bits and the region.
 */
public class AccountState {
    public static class CategoryItem {
        public int id;
        public String label;
    }

    public static class ReportType {
        public String value;
        public String label;
    }

    /**
     * The game's id and name.
     */
    public static String gameId;
    public static String gameName;
    public static int accountType;
    public static ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
    public static ArrayList<ReportType> reportTypes = new ArrayList<ReportType>();
    private static boolean available;
    private static JSONArray moreGamePages = new JSONArray();

    /**
     * Each list gets a new object rather than being cleared, so lists handed out before keep their
     * old contents. A missing array gives an empty list.
     */
    public static void apply(JSONObject settings) {
        gameId = settings.optString("game_id");
        gameName = settings.optString("game_name");
        accountType = settings.optInt("account_type");
        categories = new ArrayList<CategoryItem>();
        JSONArray array = settings.optJSONArray("categories");
        for (int i = 0; array != null && i < array.length(); i++) {
            CategoryItem item = new CategoryItem();
            item.id = array.optJSONObject(i).optInt("id");
            item.label = array.optJSONObject(i).optString("label");
            categories.add(item);
        }
        reportTypes = new ArrayList<ReportType>();
        array = settings.optJSONArray("report_types");
        for (int i = 0; array != null && i < array.length(); i++) {
            ReportType type = new ReportType();
            type.value = array.optJSONObject(i).optString("value");
            type.label = array.optJSONObject(i).optString("label");
            reportTypes.add(type);
        }
        // A missing array turns the more-games entry off on every page.
        moreGamePages = settings.optJSONArray("more_game_pages") != null ? settings.optJSONArray("more_game_pages") : new JSONArray();
        CoreConfig.apply(settings);
        // Missing features give 0, every bit off.
        KryptaniumFeatureManager.features = settings.optLong("features");
        // A missing region gives 1.
        Environment.region = settings.optInt("region", 1);
        // Set last, so isAvailable() turns true only after every field above has been applied.
        available = true;
    }

    /**
     * Whether the game's community settings have arrived.
     */
    public static boolean isAvailable() {
        return available;
    }

    /**
     * Whether the more-games entry is on for a page: 0 home, 1 topics, 2 friends, 3 profile.
     */
    public static boolean isEnabled(int page) {
        for (int i = 0; i < moreGamePages.length(); i++) {
            // An entry that is not a number reads as -1 and matches no page.
            if (moreGamePages.optInt(i, -1) == page) {
                return true;
            }
        }
        return false;
    }
}
