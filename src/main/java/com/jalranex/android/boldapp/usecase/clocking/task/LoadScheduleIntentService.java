/*
 * Fetches the user's next schedule information and posts a LoadScheduleEvent with it and code 0.
 * This happens only when preferences say an update is due or ScheduleCache holds no schedule;
 * otherwise code 9 is posted at once, with no schedule and no exception. Wrong credentials (1), no
 * internet (3) and server down (2) are posted straight away. Any other error leads to a fresh
 * login from the stored credentials and a second fetch. A missing user on that path opens the
 * login screen and posts nothing.
 */
package com.jalranex.android.boldapp.usecase.clocking.task;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.jalranex.android.boldapp.usecase.clocking.ScheduleCache;
import com.jalranex.android.boldapp.usecase.clocking.event.LoadScheduleEvent;
import com.jalranex.android.boldapp.usecase.login.LoginActivity;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.Logger;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.clockings.Schedule;
import com.jalranex.boldapp.api.exception.DisabledUserException;
import com.jalranex.boldapp.api.exception.NoInternetException;
import com.jalranex.boldapp.api.exception.ServerDownException;
import com.jalranex.boldapp.api.exception.UnknownErrorException;
import com.jalranex.boldapp.api.exception.WrongCredentialsException;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class LoadScheduleIntentService extends JobIntentService {

    public static final int JOB_ID = 2;


    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, LoadScheduleIntentService.class, JOB_ID, work);
    }


    static public void launchService(Context context) {
        Intent intent = new Intent(context, LoadScheduleIntentService.class);
        enqueueWork(context, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // The fetch runs if either condition holds, so an empty cache forces it even when
        // preferences report that no update is due.
        if (PrefsManager.mustUpdateScheduleInfo(this) || ScheduleCache.loadSchedule() == null) {
            APIClient apiClient = Flavors.getAPIClient(this);
            LoadScheduleEvent event = new LoadScheduleEvent(0);
            try {
                User user = PrefsManager.loadUser(this);
                // The user is not null-checked here; a missing user is dealt with only in the
                // re-login branch.
                Schedule schedule = apiClient.getNextScheduleInfo(user);
                PrefsManager.saveUserIfChangedSession(this, apiClient.myUser);
                event.schedule = schedule;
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
                        // Reloaded from preferences rather than reusing the first value.
                        User user = PrefsManager.loadUser(this);
                        if (user == null) {
                            Intent loginIntent = new Intent(this, LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(loginIntent);
                        } else {
                            // The current token is logged before login. The password is kept aside
                            // and put back on the returned user, which is then saved for later
                            // re-logins.
                            Logger.logTokenSendedToServer(apiClient.getCurrentToken());
                            String password = user.getPassword();
                            user = apiClient.login(user.getUser(), user.getPassword());
                            user.setPassword(password);
                            PrefsManager.saveUser(this, user);
                            // Second fetch, made with the user returned by login.
                            Schedule schedule = apiClient.getNextScheduleInfo(user);
                            PrefsManager.saveUserIfChangedSession(this, apiClient.myUser);
                            event.schedule = schedule;
                            EventBus.getDefault().post(event);
                        }
                    } catch (WrongCredentialsException e2) {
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
        } else {
            // Code 9 tells subscribers that no fetch was made; the event carries no schedule.
            EventBus.getDefault().post(new LoadScheduleEvent(9));
        }
    }


    /**
     * Builds a failure event with the code and exception; its schedule stays unset.
     */
    private void postEvent(Exception e, int codeError) {
        LoadScheduleEvent loadScheduleEvent = new LoadScheduleEvent(codeError);
        loadScheduleEvent.exception = e;
        EventBus.getDefault().post(loadScheduleEvent);
    }
}
