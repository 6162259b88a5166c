package com.jalranex.android.boldapp.usecase.permission.task;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.jalranex.android.boldapp.usecase.permission.event.RequestNewPermissionEvent;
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
 * Sends a new permission request (type, ISO start and end, note); the event carries the server's
 * reply.
 * <p>
 * Runs on an IntentService worker thread and posts a RequestNewPermissionEvent: code 0 on success, 3 without
 * connection, 1 for wrong credentials, 7 for a disabled user and 4 for any other failure.
 */
public class RequestNewPermissionIntentService extends IntentService {

    private static final String ID_INCIDENCE = "idIncidence";
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    private static final String COMMENTS = "comments";

    public RequestNewPermissionIntentService() {
        super("RequestNewPermissionIntentService");
    }

    public static void launchService(Context context, int idIncidence, String startDate, String endDate, String comments) {
        Intent intent = new Intent(context, RequestNewPermissionIntentService.class);
        intent.putExtra(ID_INCIDENCE, idIncidence);
        intent.putExtra(START_DATE, startDate);
        intent.putExtra(END_DATE, endDate);
        intent.putExtra(COMMENTS, comments);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int idIncidence = intent.getIntExtra(ID_INCIDENCE, 0);
        String startDate = intent.getStringExtra(START_DATE);
        String endDate = intent.getStringExtra(END_DATE);
        String comments = intent.getStringExtra(COMMENTS);

        User user = PrefsManager.loadUser(this);
        APIClient api = Flavors.getAPIClient(this);
        RequestNewPermissionEvent event = new RequestNewPermissionEvent(0);

        // The first attempt uses the stored session. Any failure other than having no connection
        // triggers one re-login and one retry.
        try {
            event.response = api.requestPermission(user, idIncidence, startDate, endDate, comments);
            PrefsManager.saveUserIfChangedSession(this, api.myUser);
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            if (e instanceof NoInternetException) {
                postEvent(e, 3);
            } else {
                try {
                    // The password is kept aside and restored on the user that login returns, so
                    // the stored user can log in again next time.
                    String password = user.getPassword();
                    Logger.logTokenSendedToServer(api.getCurrentToken());
                    user = api.login(user.getUser(), password);
                    user.setPassword(password);
                    PrefsManager.saveUser(this, user);
                    event.response = api.requestPermission(user, idIncidence, startDate, endDate, comments);
                    PrefsManager.saveUserIfChangedSession(this, api.myUser);
                    EventBus.getDefault().post(event);
                } catch (WrongCredentialsException wcex) {
                    postEvent(wcex, 1);
                } catch (DisabledUserException duex) {
                    postEvent(duex, 7);
                } catch (Exception retryEx) {
                    postEvent(e, 4);
                }
            }
        }
    }

    private void postEvent(Exception e, int errorCode) {
        RequestNewPermissionEvent event = new RequestNewPermissionEvent(errorCode);
        event.exception = e;
        // No reply came: an empty object, which the screen shows as a generic error.
        event.response = "{}";
        EventBus.getDefault().post(event);
    }

}
