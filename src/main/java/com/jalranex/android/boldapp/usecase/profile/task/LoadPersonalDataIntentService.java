package com.jalranex.android.boldapp.usecase.profile.task;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.jalranex.android.boldapp.usecase.profile.event.LoadPersonalDataEvent;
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
 * Loads the user's personal data.
 * <p>
 * Runs on an IntentService worker thread and posts a LoadPersonalDataEvent: code 0 on success, 3 without
 * connection, 1 for wrong credentials, 7 for a disabled user and 4 for any other failure.
 */
public class LoadPersonalDataIntentService extends IntentService {

    public LoadPersonalDataIntentService() {
        super("LoadPersonalDataIntentService");
    }

    public static void launchService(Context context) {
        Intent intent = new Intent(context, LoadPersonalDataIntentService.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        User user = PrefsManager.loadUser(this);
        APIClient api = Flavors.getAPIClient(this);
        LoadPersonalDataEvent event = new LoadPersonalDataEvent(0);

        // The first attempt uses the stored session. Any failure other than having no connection
        // triggers one re-login and one retry.
        try {
            event.personalData = api.getPersonalData(user);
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
                    event.personalData = api.getPersonalData(user);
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
        LoadPersonalDataEvent event = new LoadPersonalDataEvent(errorCode);
        event.exception = e;
        EventBus.getDefault().post(event);
    }

}
