/*
 * Submits an exchange between the stored user and a second employee on a worker thread and posts
 * the server's reply on EventBus. launchService packs the seven request values into intent extras,
 * and onHandleIntent unpacks them, loads the user from preferences and calls requestNewExchange.
 * On a failure other than lost connection, it logs the current token, logs in again with the
 * stored password, saves the refreshed user and sends the request once more. Every failure goes
 * through postEvent, which sets the reply to an empty JSON object.
 */
package com.jalranex.android.boldapp.usecase.exchanges.task;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.jalranex.android.boldapp.usecase.exchanges.event.RequestNewExchangeEvent;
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
 * Sends a new exchange request with another worker; the event carries the server's reply.
 * <p>
 * Runs on an IntentService worker thread and posts a RequestNewExchangeEvent: code 0 on success, 3 without
 * connection, 1 for wrong credentials, 7 for a disabled user and 4 for any other failure.
 */
public class RequestNewExchangeIntentService extends IntentService {

    private static final String ID_SECOND_EMPLOYEE = "idSecondEmployee";
    private static final String WITH_RETURN = "withReturn";
    private static final String INI_DIRECT = "iniDirect";
    private static final String END_DIRECT = "endDirect";
    private static final String INI_INVERS = "iniInvers";
    private static final String END_INVERS = "endInvers";
    private static final String OBSERVATIONS = "observations";

    public RequestNewExchangeIntentService() {
        super("RequestNewExchangeIntentService");
    }

    /**
     * The four time strings and the observations are passed to the API exactly as given; no format
     * is checked here.
     */
    public static void launchService(Context context, int idSecondEmployee, int withReturn, String iniDirect, String endDirect, String iniInvers, String endInvers, String observations) {
        Intent intent = new Intent(context, RequestNewExchangeIntentService.class);
        intent.putExtra(ID_SECOND_EMPLOYEE, idSecondEmployee);
        intent.putExtra(WITH_RETURN, withReturn);
        intent.putExtra(INI_DIRECT, iniDirect);
        intent.putExtra(END_DIRECT, endDirect);
        intent.putExtra(INI_INVERS, iniInvers);
        intent.putExtra(END_INVERS, endInvers);
        intent.putExtra(OBSERVATIONS, observations);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing employee id or withReturn reads as 0, and a missing string extra reads as null
        // and is passed on as null.
        int idSecondEmployee = intent.getIntExtra(ID_SECOND_EMPLOYEE, 0);
        int withReturn = intent.getIntExtra(WITH_RETURN, 0);
        String iniDirect = intent.getStringExtra(INI_DIRECT);
        String endDirect = intent.getStringExtra(END_DIRECT);
        String iniInvers = intent.getStringExtra(INI_INVERS);
        String endInvers = intent.getStringExtra(END_INVERS);
        String observations = intent.getStringExtra(OBSERVATIONS);

        User user = PrefsManager.loadUser(this);
        APIClient api = Flavors.getAPIClient(this);
        // Created with code 0 and filled by whichever attempt succeeds, so the first call and the
        // retry both post the same success event.
        RequestNewExchangeEvent event = new RequestNewExchangeEvent(0);

        try {
            event.response = api.requestNewExchange(user, idSecondEmployee, withReturn, iniDirect, endDirect, iniInvers, endInvers, observations);
            // Runs after the reply arrives and before the post, so the user is stored before the
            // event goes out.
            PrefsManager.saveUserIfChangedSession(this, api.myUser);
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            if (e instanceof NoInternetException) {
                // With the connection down, no re-login is tried; the listener gets code 3 and the
                // "{}" reply from postEvent.
                postEvent(e, 3);
            } else {
                try {
                    // The password is kept aside and restored on the user that login returns, so
                    // the stored user can log in again next time.
                    String password = user.getPassword();
                    // The token in use before the re-login is logged, since the login replaces the
                    // session.
                    Logger.logTokenSendedToServer(api.getCurrentToken());
                    user = api.login(user.getUser(), password);
                    user.setPassword(password);
                    PrefsManager.saveUser(this, user);
                    event.response = api.requestNewExchange(user, idSecondEmployee, withReturn, iniDirect, endDirect, iniInvers, endInvers, observations);
                    PrefsManager.saveUserIfChangedSession(this, api.myUser);
                    EventBus.getDefault().post(event);
                } catch (WrongCredentialsException wcex) {
                    // Code 1 or 7 comes from the login or from the retried request; the first
                    // call's credential errors only start the retry.
                    postEvent(wcex, 1);
                } catch (DisabledUserException duex) {
                    postEvent(duex, 7);
                } catch (Exception retryEx) {
                    // The first call's exception e is posted, not retryEx, so the event reports
                    // the original failure with code 4.
                    postEvent(e, 4);
                }
            }
        }
    }

    private void postEvent(Exception e, int errorCode) {
        // Each error path posts a fresh event carrying the error code and the exception passed in.
        RequestNewExchangeEvent event = new RequestNewExchangeEvent(errorCode);
        event.exception = e;
        // No reply came: an empty object, which the screen shows as a generic error.
        event.response = "{}";
        EventBus.getDefault().post(event);
    }

}
