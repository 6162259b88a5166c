package com.jalranex.android.boldapp.usecase.exchanges.task;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.jalranex.android.boldapp.usecase.exchanges.event.LoadCandidatesEvent;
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
 * Loads the workers that may take an exchange on a date, filtered by name.
 * <p>
 * Runs on an IntentService worker thread and posts a LoadCandidatesEvent: code 0 on success, 3 without
 * connection, 1 for wrong credentials, 7 for a disabled user and 4 for any other failure.
 */
public class LoadCandidatesIntentService extends IntentService {

    private static final String FILTER = "filter";
    private static final String DATE = "date";

    public LoadCandidatesIntentService() {
        super("LoadCandidatesIntentService");
    }

    public static void launchService(Context context, String filter, String date) {
        Intent intent = new Intent(context, LoadCandidatesIntentService.class);
        intent.putExtra(FILTER, filter);
        intent.putExtra(DATE, date);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filter = intent.getStringExtra(FILTER);
        String date = intent.getStringExtra(DATE);

        User user = PrefsManager.loadUser(this);
        APIClient api = Flavors.getAPIClient(this);
        LoadCandidatesEvent event = new LoadCandidatesEvent(0);

        // The first attempt uses the stored session. Any failure other than having no connection
        // triggers one re-login and one retry.
        try {
            event.candidates = api.getCandidatesList(user, filter, date);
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
                    event.candidates = api.getCandidatesList(user, filter, date);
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
        LoadCandidatesEvent event = new LoadCandidatesEvent(errorCode);
        event.exception = e;
        EventBus.getDefault().post(event);
    }

}
