package com.jalranex.android.boldapp.usecase.permission.task;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.jalranex.android.boldapp.usecase.permission.event.CancelFormEvent;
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
 * Cancels a pending permission form on the server; the event carries the server's reply.
 * <p>
 * Runs on an IntentService worker thread and posts a CancelFormEvent: code 0 on success, 3 without
 * connection, 1 for wrong credentials, 7 for a disabled user and 4 for any other failure.
 */
public class CancelFormIntentService extends IntentService {

    private static final String ID_FORM = "idForm";

    public CancelFormIntentService() {
        super("CancelFormIntentService");
    }

    public static void launchService(Context context, int idForm) {
        Intent intent = new Intent(context, CancelFormIntentService.class);
        intent.putExtra(ID_FORM, idForm);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int idForm = intent.getIntExtra(ID_FORM, 0);

        User user = PrefsManager.loadUser(this);
        APIClient api = Flavors.getAPIClient(this);
        CancelFormEvent event = new CancelFormEvent(0);

        // The first attempt uses the stored session. Any failure other than having no connection
        // triggers one re-login and one retry.
        try {
            event.response = api.cancelForm(user, idForm);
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
                    event.response = api.cancelForm(user, idForm);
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
        CancelFormEvent event = new CancelFormEvent(errorCode);
        event.exception = e;
        // No reply came: an empty object, which the screen shows as a generic error.
        event.response = "{}";
        EventBus.getDefault().post(event);
    }

}
