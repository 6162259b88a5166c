package com.jalranex.android.boldapp.utils;

import android.content.Context;

import com.jalranex.android.boldapp.BuildConfig;
import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.util.ServerConstants;

/**
 * What differs between the app's flavors. A single-URL flavor names its client's case type and
 * client in BuildConfig and talks to BuildConfig.API_URL_BASE; a multi-URL flavor leaves them empty
 * and takes the server, case type and client from the configuration of the chosen identifier.
 */
public class Flavors {

    public static boolean isMultiURLEnabled() {
        return BuildConfig.CASETYPE.isEmpty() && BuildConfig.CASECLIENTNAME.isEmpty();
    }

    /**
     * Client of the app's server: the saved configuration's server in multi-URL flavors,
     * BuildConfig.API_URL_BASE otherwise (and while no configuration is saved).
     */
    public static APIClient getAPIClient(Context context) {
        String token = PrefsManager.getPushNotificationsToken(context);
        if (isMultiURLEnabled() && ConfigurationProvider.getSavedConfiguration(context) != null) {
            return new APIClient(ConfigurationProvider.getBaseUrl(context),
                    ConfigurationProvider.getCaseType(context),
                    ConfigurationProvider.getCaseClientName(context),
                    BuildConfig.VERSION_NAME, token);
        }
        return new APIClient(BuildConfig.API_URL_BASE, BuildConfig.CASETYPE, BuildConfig.CASECLIENTNAME,
                BuildConfig.VERSION_NAME, token);
    }

    /**
     * Client for the configuration server only (getConfiguration and getConfigurationAlternative).
     */
    public static APIClient getAPIClientOnlyForFTP() {
        return new APIClient(ServerConstants.PATH_CONFIGURATION, "", "", BuildConfig.VERSION_NAME, "");
    }
}
