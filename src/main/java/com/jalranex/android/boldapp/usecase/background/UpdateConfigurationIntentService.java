/*
 * Fetches the configuration for the stored identifier in the background and keeps it only if it is
 * valid, trying an alternative source when the first request throws. A valid result is saved under
 * the identifier and flagged as updated; when the identifier equals LoginActivity.TEST, the job
 * returns at once without fetching.
 */
package com.jalranex.android.boldapp.usecase.background;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.android.boldapp.usecase.login.LoginActivity;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.bean.configuration.Configuration;

public class UpdateConfigurationIntentService extends JobIntentService {

    /**
     * JobIntentService requires every piece of work for this class to be enqueued under the same
     * job id.
     */
    public static final int JOB_ID = 15;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, UpdateConfigurationIntentService.class, JOB_ID, work);
    }

    /**
     * The intent carries no extras; onHandleWork reads everything it needs from preferences.
     */
    public static void launchService(Context context) {
        final Intent intent = new Intent(context, UpdateConfigurationIntentService.class);
        enqueueWork(context, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String identifier = PrefsManager.getIdentifier(this);
        if (identifier.equals(LoginActivity.TEST)) {
            return;
        }

        APIClient apiClient = Flavors.getAPIClientOnlyForFTP();
        Configuration configuration = null;
        try {
            configuration = apiClient.getConfiguration(identifier);
        } catch (Exception e) {
            // Failures from both sources are swallowed, so the configuration stays null and
            // nothing is saved.
            try {
                configuration = apiClient.getConfigurationAlternative(identifier);
            } catch (Exception ignored) {
            }
        }

        // An invalid or missing configuration is dropped without a call to saveConfiguration, so
        // whatever was saved before stays in place.
        if (configuration != null && configuration.isValid()) {
            ConfigurationProvider.saveConfiguration(this, identifier, configuration);
            ConfigurationProvider.setConfigurationUpdated(this);
        }
    }

}
