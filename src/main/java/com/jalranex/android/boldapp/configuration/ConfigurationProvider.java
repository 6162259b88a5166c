/*
 * Exposes settings of the current configuration (the one stored under the identifier from
 * PrefsManager) through static getters, with defaults. The current configuration is cached in a
 * static field: the first getSavedConfiguration(context) call fills it from
 * ConfigurationDataStore, and saveConfiguration replaces it. Most feature getters return a default
 * when no configuration is stored, and the colour getters fall back when the value is empty or
 * cannot be parsed. It also records when the configuration was last updated and counts it as
 * outdated after 8 hours on Wi-Fi or 12 hours on other connections.
 */
package com.jalranex.android.boldapp.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalranex.android.boldapp.utils.ConnectionUtils;
import com.jalranex.android.boldapp.utils.Logger;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.configuration.Configuration;

public class ConfigurationProvider {

    //DEFAULT VALUES
    private static final String DEFAULT_IMAGE = "FFFFFF";
    private static final String DEFAULT_BACKGROUND_COLOR = "C8E6C9";
    private static final String DEFAULT_SECONDARY_COLOR = "4CAF50";
    private static final int DEFAULT_MAIN_SCREEN = 0;
    private static final boolean DEFAULT_SHOW_PERMISSIONS = true;
    private static final boolean DEFAULT_SHOW_INTERCHANGES = false;
    private static final boolean DEFAULT_YEAR_CALENDAR_REPORT_ENABLED = false;
    private static final boolean DEFAULT_MONTHLY_REPORT_ENABLED = false;
    private static final boolean DEFAULT_TEAM_CALENDAR_ENABLED = false;
    private static final boolean DEFAULT_IS_CONTRACT_LIST_ENABLED = false;
    private static final String DEFAULT_URL_PWD_RECOVERY = "";
    private static final boolean DEFAULT_IS_CONTRACT_SIGN_WITH_CAMERA_ENABLED = false;
    private static final boolean DEFAULT_SHOW_MESSAGES = false;

    //CHECKING IF CONFIG IS UPDATED
    private static final String KEY_CONFIGURATION_LAST_UPDATE = "configurationLastUpdate";
    /**
     * 8 h = 28,800,000 ms and 12 h = 43,200,000 ms. Both fit in int, so the int multiplication
     * does not overflow before widening to long.
     */
    private static final long WIFI_DELAY_MILLISECONDS = 8 * 60 * 60 * 1000;
    private static final long NETWORK_DELAY_MILLISECONDS = 12 * 60 * 60 * 1000;

    //LOG TAG
    private static final String TAG_CONFIGURATION = "CONFIGURATION";
    private static final String KEY_CONFIGURATION = "configuration_";

    //CACHE VARIABLES
    private static Configuration configurationCache;

    /**
     * Replaces the cache with the given configuration whatever the identifier is, then persists
     * it. Parameterless reads therefore return this object from now on, even if it was stored
     * under a different identifier than PrefsManager's.
     */
    public static void saveConfiguration(Context context, String identifier, Configuration configuration) {
        ConfigurationProvider.configurationCache = configuration;
        new ConfigurationDataStore(context).saveConfiguration(identifier, configuration);
    }

    /**
     * Reads straight from the data store on every call, without using or filling the cache.
     */
    public static Configuration getSavedConfiguration(Context context, String identifier) {
        return new ConfigurationDataStore(context).getConfiguration(identifier);
    }

    /**
     * When nothing is stored for the current identifier, the cache stays null, so the store is
     * read again on every later call until something is saved.
     */
    public static Configuration getSavedConfiguration(Context context) {
        if (configurationCache == null) {
            Logger.log(TAG_CONFIGURATION, "Loading cache");
            configurationCache = getSavedConfiguration(context, PrefsManager.getIdentifier(context));
            Logger.log(TAG_CONFIGURATION, "Cache loaded: " + new Gson().toJson(configurationCache));
        }
        return configurationCache;
    }

    public static String getBaseUrl(Context context) {
        return getSavedConfiguration(context).getServerURL();
    }

    public static int getMainScreenID(Context context) {
        return getSavedConfiguration(context) != null ? getSavedConfiguration(context).getMainScreen() : DEFAULT_MAIN_SCREEN;
    }

    /**
     * An empty or null bgColor uses the default. A null configuration (NullPointerException) or an
     * unparsable value (IllegalArgumentException from parseColor) is caught and also yields the
     * default. Example: "1976D2" is parsed as "#1976D2".
     */
    public static int getBackgroundColor(Context context) {
        try {
            return Color.parseColor("#" + getSavedValueOrDefault(getSavedConfiguration(context).getBgColor(), DEFAULT_BACKGROUND_COLOR));
        } catch (Exception e) {
            return Color.parseColor("#" + DEFAULT_BACKGROUND_COLOR);
        }
    }

    public static int getSecondaryColor(Context context) {
        try {
            return Color.parseColor("#" + getSavedValueOrDefault(getSavedConfiguration(context).getNavColor(), DEFAULT_SECONDARY_COLOR));
        } catch (Exception e) {
            return Color.parseColor("#" + DEFAULT_SECONDARY_COLOR);
        }
    }

    /**
     * Never returns null: with no configuration or an empty image value, the result is the empty
     * string. The two getters that follow behave the same way.
     */
    public static String getLoginImage(Context context) {
        return getSavedConfiguration(context) != null
                && !TextUtils.isEmpty(getSavedConfiguration(context).getLoginImage()) ?
                getSavedConfiguration(context).getLoginImage() : "";
    }

    public static String getMenuImage(Context context) {
        return getSavedConfiguration(context) != null
                && !TextUtils.isEmpty(getSavedConfiguration(context).getMenuImage()) ?
                getSavedConfiguration(context).getMenuImage() : "";
    }

    public static String getMenuDownImage(Context context) {
        return getSavedConfiguration(context) != null
                && !TextUtils.isEmpty(getSavedConfiguration(context).getMenuImageDown()) ?
                getSavedConfiguration(context).getMenuImageDown() : "";
    }

    public static String getCaseType(Context context) {
        return getSavedConfiguration(context).getCasetype();
    }

    public static String getCaseClientName(Context context) {
        return getSavedConfiguration(context).getClient();
    }

    /**
     * Unlike the other feature flags, this one defaults to true when no configuration is stored.
     */
    public static boolean isShowPermissionsEnabled(Context context) {
        return getSavedConfiguration(context) != null ? getSavedConfiguration(context).isShowPermissions() : DEFAULT_SHOW_PERMISSIONS;
    }

    public static boolean isShowInterchangesEnabled(Context context) {
        return getSavedConfiguration(context) != null ? getSavedConfiguration(context).isShowInterchanges() : DEFAULT_SHOW_INTERCHANGES;
    }

    public static boolean isYearCalendarReportEnabled(Context context) {
        return getSavedConfiguration(context) != null ? getSavedConfiguration(context).isYearCalendarReportEnabled() : DEFAULT_YEAR_CALENDAR_REPORT_ENABLED;
    }

    public static boolean isMonthlyReportEnabled(Context context) {
        return getSavedConfiguration(context) != null ? getSavedConfiguration(context).isMonthlyReportEnabled() : DEFAULT_MONTHLY_REPORT_ENABLED;

    }

    public static boolean isTeamCalendarEnabled(Context context) {
        return getSavedConfiguration(context) != null ? getSavedConfiguration(context).isTeamCalendarEnabled() : DEFAULT_TEAM_CALENDAR_ENABLED;
    }

    /**
     * Logs which branch was taken, the stored flag or the default, before returning it.
     */
    public static boolean isContractListEnabled(Context context) {
        if (getSavedConfiguration(context) != null) {
            Logger.log(TAG_CONFIGURATION, "Contract list enabled: " + getSavedConfiguration(context).isContractListEnabled());
            return getSavedConfiguration(context).isContractListEnabled();
        } else {
            Logger.log(TAG_CONFIGURATION, "Contract list enabled: DEFAULT VALUE");
            return DEFAULT_IS_CONTRACT_LIST_ENABLED;
        }

    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either one selects the default.
     */
    private static String getSavedValueOrDefault(String value, String defaultValue) {
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * Stores the current wall-clock time. isConfigurationOutdated compares against it.
     */
    public static void setConfigurationUpdated(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(KEY_CONFIGURATION_LAST_UPDATE, System.currentTimeMillis());
        editor.apply();
    }

    public static boolean isConfigurationOutdated(Context context) {

        // A missing timestamp reads as 0, so the elapsed time equals the current epoch millis and
        // always exceeds both thresholds. A configuration that was never marked as updated
        // therefore counts as outdated.
        long configLastUpdates = PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_CONFIGURATION_LAST_UPDATE, 0);
        long timeSinceLastUpdate = System.currentTimeMillis() - configLastUpdates;
        boolean isConfigOutdated = false;
        // The comparison is strict. Example: an update 9 h ago gives 32,400,000 ms, which is
        // outdated on Wi-Fi (> 28,800,000) but not on another connection (≤ 43,200,000).
        if (ConnectionUtils.isConnectedToWifi(context)) {
            if (timeSinceLastUpdate > WIFI_DELAY_MILLISECONDS) {
                isConfigOutdated = true;
            }
        } else {
            if (timeSinceLastUpdate > NETWORK_DELAY_MILLISECONDS) {
                isConfigOutdated = true;
            }
        }
        return isConfigOutdated;
    }

    public static boolean isValidConfigurationAvailable(Context context) {
        Configuration configuration = getSavedConfiguration(context);

        // A configuration counts only if one is stored for the current identifier and its own
        // isValid() check passes.
        return configuration != null && configuration.isValid();
    }

    public static boolean isContractSignWithCameraEnabled(Context context) {
        if (getSavedConfiguration(context) != null) {
            Logger.log("Prueba", "Contract list enabled: " + getSavedConfiguration(context).isContractSignWithCameraEnabled());
            return getSavedConfiguration(context).isContractSignWithCameraEnabled();
        } else {
            return DEFAULT_IS_CONTRACT_SIGN_WITH_CAMERA_ENABLED;
        }
    }

    /**
     * Returns the stored URL as is when a configuration exists, and "" only when none is stored.
     */
    public static String getRecoveryPassURL(Context context) {
        if (getSavedConfiguration(context) != null) {
            return getSavedConfiguration(context).getRecoveryPasswordURL();
        } else {
            return DEFAULT_URL_PWD_RECOVERY;
        }
    }

    public static boolean isShowMessagesEnabled(Context context) {
        return getSavedConfiguration(context) != null ? getSavedConfiguration(context).isShowMessages() : DEFAULT_SHOW_MESSAGES;
    }
}
