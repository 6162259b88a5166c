/*
 * Checks in the background whether the clockings and exchanges menu options are enabled for the
 * stored user, and posts the answer as an IsMenuOptionsEvent on the default EventBus. onHandleWork
 * does nothing unless preferences say an update is due. It then runs fillEventInfoFromAPI, which
 * chooses a config call or an older clockings call from the server version. A first failure other
 * than wrong credentials or no internet leads to one plain retry, then to a fresh login with the
 * stored credentials and a third query. Failures are posted through postEvent with a numeric code
 * and the exception.
 */
package com.jalranex.android.boldapp.usecase.clocking.task;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalranex.android.boldapp.usecase.clocking.event.IsMenuOptionsEvent;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.Logger;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.android.boldapp.utils.VersionChecker;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.exception.DisabledUserException;
import com.jalranex.boldapp.api.exception.NoInternetException;
import com.jalranex.boldapp.api.exception.ServerDownException;
import com.jalranex.boldapp.api.exception.UnknownErrorException;
import com.jalranex.boldapp.api.exception.WrongCredentialsException;
import com.jalranex.boldapp.api.util.GetConfigUtil;
import com.jalranex.boldapp.api.util.ServerConstants;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

// Service que consulta si las opciones de menú (fichajes e intercambios) están habilitadas.
public class IsMenuOptionsEnabledIntentService extends JobIntentService {

    /**
     * Job id handed to JobIntentService; each service in this package uses its own id, from 2 to
     * 6.
     */
    public static final int JOB_ID = 3;


    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, IsMenuOptionsEnabledIntentService.class, JOB_ID, work);
    }

    /**
     * Enqueues an intent with no extras, since onHandleWork reads nothing from it.
     */
    static public void launchService(Context context) {
        Intent intent = new Intent(context, IsMenuOptionsEnabledIntentService.class);
        enqueueWork(context, intent);
    }

    // Actualiza el evento con el resultado de las consultas a la API según la versión de la misma.
    private IsMenuOptionsEvent fillEventInfoFromAPI (IsMenuOptionsEvent event, APIClient apiClient, User user) throws NoInternetException, WrongCredentialsException, ServerDownException, JsonProcessingException {

        // With no user the event comes back unchanged, so its flags keep whatever they already
        // held.
        if (user == null)
            return event;

        // The version is compared part by part as numbers: "1.9", "1.10" and "2.0" take this
        // branch, "1.8" does not.
        if (user.getShowVersion() != null && VersionChecker.compare(user.getShowVersion(), ServerConstants.MIN_VERSION_TO_SHOW_EXCHANGES_AND_CLOCKINGS_NAV) >= 0){     // Versión 1.9 o superior: configuración obtenida del servidor.
            // Reached only with a non-null version, since a null version falls to the older-server
            // branch; here one config call supplies both flags.
            GetConfigUtil getConfigUtil = apiClient.isGetConfig(user);
            event.isEnabledClockings = getConfigUtil.isMobileClockingEnabled();
            event.isEnabledExchanges = getConfigUtil.isShowAppInterchange();
        }
        else{ // Versiones anteriores a la 1.9
            // Older servers get a call that answers for clockings alone.
            event.isEnabledClockings = apiClient.isClockingsEnabled(user);
            event.isEnabledExchanges = true;       // Habilitado por defecto para estas versiones.
        }
        return event;
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // When no update is due the job ends without posting, so subscribers receive no event at
        // all.
        if (PrefsManager.mustUpdateMenuOptionsEnabled(this)) {
            APIClient apiClient = Flavors.getAPIClient(this);
            // Starts as a success event with both flags false. The retries below reuse this
            // object, and each fillEventInfoFromAPI call that returns normally overwrites both
            // flags.
            IsMenuOptionsEvent event = new IsMenuOptionsEvent(0);
            try {
                User user = PrefsManager.loadUser(this);

                if (user == null)
                    return; // No hacemos nada si no hay user

                event = fillEventInfoFromAPI (event, apiClient, user);
                // Hands the client's current user to PrefsManager, so a session changed during the
                // calls can be kept, before the event is posted.
                PrefsManager.saveUserIfChangedSession(this, apiClient.myUser);
                EventBus.getDefault().post(event);

            } catch (WrongCredentialsException e) {
                // Wrong credentials on the first query post code 1 at once, with no retry and no
                // new login.
                postEvent(e, 1);
            } catch (Exception e) {
                // NoInternetException lands in the generic handler and is sorted out here: code 3,
                // no retry.
                if (e instanceof NoInternetException) {
                    postEvent(e, 3);
                } else {
                    // The user is read again; if it is now null, the job ends without posting
                    // anything.
                    User user = PrefsManager.loadUser(this);
                    if (user != null) {
                        try {
                            event = fillEventInfoFromAPI(event, apiClient, user);
                            PrefsManager.saveUserIfChangedSession(this, apiClient.myUser);
                            EventBus.getDefault().post(event);
                        } catch (Exception e2) {
                            try {
                                // Si falla intentamos renovar el token
                                String password = user.getPassword();
                                Logger.logTokenSendedToServer(apiClient.getCurrentToken());
                                user = apiClient.login(user.getUser(), user.getPassword());
                                // The password read before login is set back on the returned user,
                                // so the saved copy can serve the next re-login from preferences.
                                user.setPassword(password);
                                PrefsManager.saveUser(this, user);
                            }
                            catch (WrongCredentialsException e3) {
                                // Each login failure posts its own code and returns, so the query
                                // after the login runs only when the login succeeded.
                                postEvent(e3, 1);
                                return;
                            }catch (DisabledUserException e3) {
                                postEvent(e3, 7);
                                return;
                            } catch (ServerDownException e3) {
                                postEvent(e3, 2);
                                return;
                            } catch (NoInternetException e3) {
                                postEvent(e3, 3);
                                return;
                            } catch (IOException | UnknownErrorException e3) {
                                postEvent(e3, 4);
                                return;
                            }
                            // Runs only when the re-login succeeded. A failure here is always
                            // reported as code 4.
                            try {
                                event = fillEventInfoFromAPI(event, apiClient, user);
                                PrefsManager.saveUserIfChangedSession(this, apiClient.myUser);
                                EventBus.getDefault().post(event);
                            } catch (Exception e_http) {
                                postEvent(e_http, 4);
                            }

                        }
                    }
                }
            }
        }
    }


    /**
     * Builds a failure event with the given code and exception; the two flags keep their default
     * false.
     */
    private void postEvent(Exception e, int codeError) {
        IsMenuOptionsEvent isMenuOptionsEvent = new IsMenuOptionsEvent(codeError);
        isMenuOptionsEvent.exception = e;
        EventBus.getDefault().post(isMenuOptionsEvent);
    }
}
