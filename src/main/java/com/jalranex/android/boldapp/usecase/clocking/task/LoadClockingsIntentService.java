/*
 * Loads the clockings of one day and posts a LoadClockingsEvent with the list and code 0. The date
 * is turned into a date-time string before it goes into the intent. The user is read from
 * preferences once, before the first request. That same value drives the re-login that follows any
 * failure other than wrong credentials (1), no internet (3) or server down (2). If the user is
 * null, the login screen opens and nothing is posted; failures on the re-login path post codes 1,
 * 7, 2, 3 or 4.
 */
package com.jalranex.android.boldapp.usecase.clocking.task;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.jalranex.android.boldapp.usecase.clocking.event.LoadClockingsEvent;
import com.jalranex.android.boldapp.usecase.login.LoginActivity;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.Logger;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.clockings.ClockingList;
import com.jalranex.boldapp.api.exception.DisabledUserException;
import com.jalranex.boldapp.api.exception.NoInternetException;
import com.jalranex.boldapp.api.exception.ServerDownException;
import com.jalranex.boldapp.api.exception.UnknownErrorException;
import com.jalranex.boldapp.api.exception.WrongCredentialsException;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class LoadClockingsIntentService extends JobIntentService {

    public static final int JOB_ID = 5;

    private static final String DATE = "date";


    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, LoadClockingsIntentService.class, JOB_ID, work);
    }


    static public void launchService(Context context, DateTime date) {
        Intent intent = new Intent(context, LoadClockingsIntentService.class);
        // The Joda pattern gives date and time to the second with a literal T, and no zone or
        // milliseconds; the string reaches the API as it stands.
        intent.putExtra(DATE, date.toString("yyyy-MM-dd'T'HH:mm:ss"));
        enqueueWork(context, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        String date = intent.getStringExtra(DATE);
        // Read once, outside the try; the re-login branch uses this same value instead of
        // reloading it.
        User user = PrefsManager.loadUser(this);
        APIClient apiClient = Flavors.getAPIClient(this);
        LoadClockingsEvent event = new LoadClockingsEvent(0);
        try {
            ClockingList clockingList = apiClient.getClockingsForDay(user, date);
            PrefsManager.saveUserIfChangedSession(this, apiClient.myUser);
            user = apiClient.myUser;
            event.clockingList = clockingList;
            EventBus.getDefault().post(event);
        } catch (WrongCredentialsException e) {
            postEvent(e, 1);
        } catch (Exception e) {
            if (e instanceof NoInternetException) {
                postEvent(e, 3);
            } else if (e instanceof ServerDownException) {
                postEvent(e, 2);
            } else {
                try {
                    // A null user opens the login screen on top of a cleared task and posts no
                    // event.
                    if (user == null) {
                        Intent loginIntent = new Intent(this, LoginActivity.class);
                        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(loginIntent);
                    } else {

                        // The password is kept aside and set back on the user returned by login,
                        // and the second fetch then uses that user.
                        String password = user.getPassword();
                        Logger.logTokenSendedToServer(apiClient.getCurrentToken());
                        user = apiClient.login(user.getUser(), user.getPassword());
                        user.setPassword(password);
                        ClockingList clockingList = apiClient.getClockingsForDay(user, date);
                        // As on the first path, the client's current user goes to PrefsManager
                        // before the event is posted.
                        PrefsManager.saveUserIfChangedSession(this, apiClient.myUser);
                        event.clockingList = clockingList;
                        EventBus.getDefault().post(event);
                    }
                } catch (WrongCredentialsException e2) {
                    // Re-login codes: 1 wrong credentials, 7 disabled user, 2 server down, 3 no
                    // internet, 4 input/output or unknown errors.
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
        LoadClockingsEvent loadClockingsEvent = new LoadClockingsEvent(codeError);
        loadClockingsEvent.exception = e;
        EventBus.getDefault().post(loadClockingsEvent);
    }
}
