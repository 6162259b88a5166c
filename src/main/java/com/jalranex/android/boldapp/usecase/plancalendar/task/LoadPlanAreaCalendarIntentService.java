/*
 * Loads a plan area's calendar from a start date in the background and posts the result on the
 * default EventBus. For each intent, the stored user and an API client are fetched anew. The user
 * is saved after a successful call only if the API changed its session. Any failure that is not a
 * lost connection triggers one login with the kept password and a single repeat of the same call.
 * Errors that remain are converted into coded events.
 */
package com.jalranex.android.boldapp.usecase.plancalendar.task;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.jalranex.android.boldapp.usecase.plancalendar.event.LoadPlanAreaCalendarEvent;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.Logger;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.exception.DisabledUserException;
import com.jalranex.boldapp.api.exception.NoInternetException;
import com.jalranex.boldapp.api.exception.WrongCredentialsException;

import org.greenrobot.eventbus.EventBus;

/**
 * Loads the team calendar of a plan area from a date.
 * <p>
 * Runs on an IntentService worker thread and posts a LoadPlanAreaCalendarEvent: code 0 on success, 3 without
 * connection, 1 for wrong credentials, 7 for a disabled user and 4 for any other failure.
 */
public class LoadPlanAreaCalendarIntentService extends IntentService {

    private static final String DT_FROM = "dtFrom";
    private static final String ID_PLAN_AREA = "idPlanArea";

    public LoadPlanAreaCalendarIntentService() {
        super("LoadPlanAreaCalendarIntentService");
    }

    public static void launchService(Context context, String dtFrom, int idPlanArea) {
        Intent intent = new Intent(context, LoadPlanAreaCalendarIntentService.class);
        intent.putExtra(DT_FROM, dtFrom);
        intent.putExtra(ID_PLAN_AREA, idPlanArea);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getStringExtra yields null when the extra is absent, and idPlanArea falls back to 0;
        // launchService always sets both extras, so these only apply to intents built elsewhere.
        String dtFrom = intent.getStringExtra(DT_FROM);
        int idPlanArea = intent.getIntExtra(ID_PLAN_AREA, 0);

        User user = PrefsManager.loadUser(this);
        APIClient api = Flavors.getAPIClient(this);
        // Created with code 0 ahead of the first call; a successful retry posts this same object,
        // so it also reports 0.
        LoadPlanAreaCalendarEvent event = new LoadPlanAreaCalendarEvent(0);

        try {
            event.calendar = api.getPlanAreaCalendar(user, dtFrom, idPlanArea);
            PrefsManager.saveUserIfChangedSession(this, api.myUser);
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            if (e instanceof NoInternetException) {
                // A missing connection ends the attempt at once, with no login or retry.
                postEvent(e, 3);
            } else {
                try {
                    // The password is kept aside and restored on the user that login returns, so
                    // the stored user can log in again next time.
                    String password = user.getPassword();
                    // Records the token used by the failed call before login replaces the user.
                    Logger.logTokenSendedToServer(api.getCurrentToken());
                    user = api.login(user.getUser(), password);
                    user.setPassword(password);
                    // Persisted before the retry, so the new login survives even if the retried
                    // call throws.
                    PrefsManager.saveUser(this, user);
                    event.calendar = api.getPlanAreaCalendar(user, dtFrom, idPlanArea);
                    PrefsManager.saveUserIfChangedSession(this, api.myUser);
                    EventBus.getDefault().post(event);
                } catch (WrongCredentialsException wcex) {
                    postEvent(wcex, 1);
                } catch (DisabledUserException duex) {
                    postEvent(duex, 7);
                } catch (Exception retryEx) {
                    // Any other retry error posts the original exception e rather than retryEx.
                    postEvent(e, 4);
                }
            }
        }
    }

    /**
     * calendar is never set here, so error events reach subscribers with a null calendar.
     */
    private void postEvent(Exception e, int errorCode) {
        LoadPlanAreaCalendarEvent event = new LoadPlanAreaCalendarEvent(errorCode);
        event.exception = e;
        EventBus.getDefault().post(event);
    }

}
