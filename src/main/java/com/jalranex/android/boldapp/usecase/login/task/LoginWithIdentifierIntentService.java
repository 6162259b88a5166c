/*
 * Resolves a company identifier to a server Configuration and, when nick and password are also
 * given, logs in against that configuration's server. Every outcome is posted as a
 * LoginWithIdentifierEvent code on the default EventBus. An intent that carries only the
 * identifier just validates it, posting 8 with the recovery-password URL, or 2. An intent with
 * credentials builds a second APIClient from the configuration's server URL and the push token,
 * then logs in, saves the user and posts 0. getConfiguration tries two remote calls and saves any
 * valid result per identifier; otherwise it falls back to the copy saved earlier, so a cached
 * configuration lets login go on without a fresh fetch.
 */
package com.jalranex.android.boldapp.usecase.login.task;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalranex.android.boldapp.BuildConfig;
import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.android.boldapp.usecase.login.event.LoginWithIdentifierEvent;
import com.jalranex.android.boldapp.utils.Logger;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.configuration.Configuration;
import com.jalranex.boldapp.api.exception.DisabledUserException;
import com.jalranex.boldapp.api.exception.NoInternetException;
import com.jalranex.boldapp.api.exception.ServerDownException;
import com.jalranex.boldapp.api.exception.WrongCredentialsException;
import com.jalranex.boldapp.api.exception.WrongIdentifierException;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class LoginWithIdentifierIntentService extends JobIntentService {

    // url base para todas las fotos en caché
    public static final String PHOTO_ROUTE = "/mobile/ws/cachedPhoto/";

    private static final String EXTRA_NICK = "extraNick";
    private static final String EXTRA_PASSWORD = "extraPassword";
    private static final String EXTRA_IDENTIFIER = "extraIdentifier";

    /**
     * Kept different from LoginIntentService's 16, since each JobIntentService class needs its own
     * job id.
     */
    public static final int JOB_ID = 17;


    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, LoginWithIdentifierIntentService.class, JOB_ID, work);
    }

    public static void launchService(Context context, String nick, String password, String identifier) {
        Intent intent = new Intent(context, LoginWithIdentifierIntentService.class);

        intent.putExtra(EXTRA_NICK, nick);
        intent.putExtra(EXTRA_PASSWORD, password);
        intent.putExtra(EXTRA_IDENTIFIER, identifier);

        enqueueWork(context, intent);
    }

    /**
     * This overload leaves EXTRA_NICK unset, which onHandleWork takes as a request to only
     * validate the identifier.
     */
    public static void launchService(Context context, String identifier) {
        Intent intent = new Intent(context, LoginWithIdentifierIntentService.class);
        intent.putExtra(EXTRA_IDENTIFIER, identifier);

        enqueueWork(context, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // This bootstrap client is used only to fetch the configuration. The login path replaces
        // it with one built from the configuration's server URL.
        APIClient apiClient = new APIClient("http://server.example/node", "", "", BuildConfig.VERSION_NAME, "");

        // A missing identifier extra throws NullPointerException here, outside any try. The
        // trimmed value is also the key under which configurations are saved and looked up.
        String identifier = intent.getStringExtra(EXTRA_IDENTIFIER).trim();

        // La intención viene sin nick y contraseña, por lo tanto es para comprobar la validéz del identificador
        if (intent.getStringExtra(EXTRA_NICK) == null) {

            try {
                Configuration configuration = getConfiguration(apiClient,identifier);

                // Null means neither remote call nor the cache produced a configuration. Any error
                // event for that case comes from getConfiguration, so nothing is posted here.
                if (configuration != null && configuration.isValid()) {
                    // Code 8 marks a valid identifier checked without logging in and carries the
                    // recovery-password URL.
                    EventBus.getDefault().post(new LoginWithIdentifierEvent(8, configuration.getRecoveryPasswordURL()));
                } else if (configuration != null) {
                    // A configuration that exists but is not valid is reported with code 2, the
                    // same code used for server down.
                    EventBus.getDefault().post(new LoginWithIdentifierEvent(2));
                }
            } catch (Exception e) {
                // Exceptions escaping getConfiguration land here as code 6, the same code
                // getConfiguration posts for a wrong identifier.
                postEvent(e, 6);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // La intención viene con nick y contraseña, por lo que es para realizar el login
        } else {

            String nick = intent.getStringExtra(EXTRA_NICK).trim();
            String password = intent.getStringExtra(EXTRA_PASSWORD);
            User user;

            try {
                // The push token is read first because it goes both into the rebuilt client and
                // into the log line.
                String token = PrefsManager.getPushNotificationsToken(this);

                Configuration configuration = getConfiguration(apiClient,identifier);

                if (configuration != null && configuration.isValid()) {

                    // From here on, calls go to the server named by the configuration, not the
                    // bootstrap address.
                    apiClient = new APIClient(configuration.getServerURL(), "", "", BuildConfig.VERSION_NAME, token);

                    Logger.logTokenSendedToServer(token);
                    // The configuration's casetype and client are sent along with the credentials.
                    user = apiClient.login(nick, password, configuration.getCasetype(), configuration.getClient());
                    user.setPassword(password);

                    PrefsManager.saveUser(this, user);

                    // The success event also carries the recovery-password URL, unlike the plain
                    // login's code 0.
                    EventBus.getDefault().post(new LoginWithIdentifierEvent(0, configuration.getRecoveryPasswordURL()));

                } else if (configuration != null) {
                    EventBus.getDefault().post(new LoginWithIdentifierEvent(2));
                }
            } catch (WrongCredentialsException e) {
                // Same mapping as the plain login: 1 wrong credentials, 7 disabled, 2 server down,
                // 3 no internet without a Crashlytics report, 4 anything else. Unchecked
                // exceptions thrown while fetching the configuration also end up here.
                postEvent(e, 1);
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch(DisabledUserException e){
                postEvent (e, 7);
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (ServerDownException e) {
                postEvent(e, 2);
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (NoInternetException e) {
                postEvent(e, 3);
            } catch (Exception e) {
                postEvent(e, 4);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Example: the first call fails, the alternative throws NoInternetException, and a
     * configuration was saved earlier for this identifier. No event is posted and the saved one is
     * returned. With nothing saved, code 3 is posted and null is returned.
     */
    private Configuration getConfiguration(APIClient apiClient, String identifier) {

        Configuration configuration = null;

        try{
            configuration = apiClient.getConfiguration(identifier);
        }catch (Exception exception) {
            // A configuration saved earlier for this identifier takes over in finally, so the
            // error is posted only when there is none.
            boolean saved = ConfigurationProvider.getSavedConfiguration(this, identifier) != null;
            try {
                // Runs only when the first call throws; its result goes through the same check in
                // finally.
                configuration = apiClient.getConfigurationAlternative(identifier);
            } catch (IOException | NoInternetException ex) {
                if (!saved) postEvent(ex, 3);
            } catch (ServerDownException ex) {
                if (!saved) postEvent(ex, 2);
            } catch (WrongIdentifierException ex) {
                if (!saved) postEvent(ex, 6);
            }
        } finally {
            // Runs on every path. A valid result overwrites the saved copy for this identifier; a
            // null or invalid one is replaced by the saved copy, which may itself be null or
            // invalid.
            if (configuration != null && configuration.isValid()) {
                ConfigurationProvider.saveConfiguration(this, identifier, configuration);
            } else {
                configuration = ConfigurationProvider.getSavedConfiguration(this, identifier);
            }

        }

        return configuration;
    }




    /**
     * Builds the failure event with its code and attaches the exception for subscribers.
     */
    private void postEvent(Exception ex, int code) {
        LoginWithIdentifierEvent event = new LoginWithIdentifierEvent(code);
        event.exception = ex;
        EventBus.getDefault().post(event);
    }
}
