/*
 * Fetches the clocking options available for a date string passed as an intent extra, caches them
 * in preferences, and posts a LoadAvailableClockingOptionsEvent that carries the list with code 0.
 * Wrong credentials give code 1, no internet 3 and server down 2, all straight away. Any other
 * failure triggers a fresh login with the stored username and password, after which the options
 * are fetched and cached again. Failures on that second attempt are posted with codes 1, 7, 2, 3
 * or 4, each with its exception attached by postEvent.
 */
package com.jalranex.android.boldapp.usecase.clocking.task;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.jalranex.android.boldapp.usecase.clocking.event.LoadAvailableClockingOptionsEvent;
import com.jalranex.android.boldapp.usecase.login.LoginActivity;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.Logger;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.clockings.ClockingOptionList;
import com.jalranex.boldapp.api.exception.DisabledUserException;
import com.jalranex.boldapp.api.exception.NoInternetException;
import com.jalranex.boldapp.api.exception.ServerDownException;
import com.jalranex.boldapp.api.exception.UnknownErrorException;
import com.jalranex.boldapp.api.exception.WrongCredentialsException;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class LoadAvailableClockingOptionsIntentService extends JobIntentService {

    public static final int JOB_ID = 4;

    /**
     * Extra key for the date string, written by launchService and read by onHandleWork.
     */
    private static final String DATE = "date";


    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, LoadAvailableClockingOptionsIntentService.class, JOB_ID, work);
    }


    /**
     * The date string goes into the intent unchanged, so the caller chooses its format.
     */
    static public void launchService(Context context, String date) {
        Intent intent = new Intent(context, LoadAvailableClockingOptionsIntentService.class);
        intent.putExtra(DATE, date);
        enqueueWork(context, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // getStringExtra gives null if the extra is absent; the value is passed on to the API as
        // it is.
        String date = intent.getStringExtra(DATE);

        APIClient apiClient = Flavors.getAPIClient(this);
        LoadAvailableClockingOptionsEvent event = new LoadAvailableClockingOptionsEvent(0);

        try {
            // Loaded without a null check; a missing user is handled only in the re-login branch
            // below.
            User user = PrefsManager.loadUser(this);
            ClockingOptionList clockingOptionList = apiClient.getAvailablesClockOptions(user, date);
            // Stored before posting, so the cached options are already current when subscribers
            // receive the event.
            PrefsManager.saveClockingOptions(this, clockingOptionList);
            PrefsManager.saveUserIfChangedSession(this, apiClient.myUser);
            event.clockingOptionList = clockingOptionList;
            EventBus.getDefault().post(event);
        } catch (WrongCredentialsException e) {
            // Wrong credentials on the first try post code 1, with no re-login.
            postEvent(e, 1);
        } catch (Exception e) {
            // No internet (3) and server down (2) reach the generic handler and are sorted here;
            // neither one triggers a re-login.
            if (e instanceof NoInternetException) {
                postEvent(e, 3);
            } else if (e instanceof ServerDownException) {
                postEvent(e, 2);
            } else {
                try {
                    User user = PrefsManager.loadUser(this);
                    // With no stored user, the login screen opens on top of a cleared task and
                    // no event is posted.
                    if (user == null) {
                        Intent loginIntent = new Intent(this, LoginActivity.class);
                        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(loginIntent);
                        return;
                    }
                    // The stored password is kept aside and set back on the user returned by login
                    // before that user is saved, so the saved copy still holds it for the next
                    // re-login.
                    String password = user.getPassword();
                    Logger.logTokenSendedToServer(apiClient.getCurrentToken());
                    user = apiClient.login(user.getUser(), user.getPassword());
                    user.setPassword(password);
                    PrefsManager.saveUser(this, user);
                    // Second fetch, made with the freshly logged-in user.
                    ClockingOptionList clockingOptionList = apiClient.getAvailablesClockOptions(user, date);
                    // The options are cached in preferences, for clockings made offline.
                    PrefsManager.saveClockingOptions(this, clockingOptionList);
                    PrefsManager.saveUserIfChangedSession(this, apiClient.myUser);
                    event.clockingOptionList = clockingOptionList;
                    EventBus.getDefault().post(event);
                } catch (WrongCredentialsException e2) {
                    // Re-login path codes: 1 wrong credentials, 7 disabled user, 2 server down, 3
                    // no internet, 4 input/output or unknown errors.
                    postEvent(e2, 1);
                } catch (DisabledUserException e2) {
                    postEvent(e2, 7);
                } catch (ServerDownException e2) {
                    postEvent(e2, 2);
                } catch (NoInternetException e2) {
                    postEvent(e2, 3);
                } catch (IOException | UnknownErrorException e2) {
                    postEvent(e2, 4);
                }

            }
        }
    }


    private void postEvent(Exception e, int codeError) {
        LoadAvailableClockingOptionsEvent loadAvailableClockingOptionsEvent = new LoadAvailableClockingOptionsEvent(codeError);
        loadAvailableClockingOptionsEvent.exception = e;
        EventBus.getDefault().post(loadAvailableClockingOptionsEvent);
    }
}
