/*
 * Fetches one range of exchanges for the user stored in preferences and posts the result on
 * EventBus. launchService packs the range into intent extras, and onHandleIntent reads them back
 * and calls getExchangesList. On a failure other than lost connection, it logs the current token,
 * logs in again with the stored password, saves the refreshed user and retries the call once.
 * After each successful call, api.myUser is passed back to PrefsManager before the event is
 * posted.
 */
package com.jalranex.android.boldapp.usecase.exchanges.task;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.jalranex.android.boldapp.usecase.exchanges.event.LoadExchangesEvent;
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
 * Loads one range of the user's exchanges, rows pageIni to pageEnd.
 * <p>
 * Runs on an IntentService worker thread and posts a LoadExchangesEvent: code 0 on success, 3 without
 * connection, 1 for wrong credentials, 7 for a disabled user and 4 for any other failure.
 */
public class LoadExchangesIntentService extends IntentService {

    private static final String PAGE_INI = "pageIni";
    private static final String PAGE_END = "pageEnd";

    public LoadExchangesIntentService() {
        super("LoadExchangesIntentService");
    }

    public static void launchService(Context context, int pageIni, int pageEnd) {
        Intent intent = new Intent(context, LoadExchangesIntentService.class);
        intent.putExtra(PAGE_INI, pageIni);
        intent.putExtra(PAGE_END, pageEnd);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra falls back to rows 0 to 10; launchService always sets both extras.
        int pageIni = intent.getIntExtra(PAGE_INI, 0);
        int pageEnd = intent.getIntExtra(PAGE_END, 10);

        User user = PrefsManager.loadUser(this);
        APIClient api = Flavors.getAPIClient(this);
        // Created with code 0 and filled by whichever attempt succeeds, so the first call and the
        // retry both post the same success event.
        LoadExchangesEvent event = new LoadExchangesEvent(0);

        try {
            event.exchangeList = api.getExchangesList(user, pageIni, pageEnd);
            PrefsManager.saveUserIfChangedSession(this, api.myUser);
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            if (e instanceof NoInternetException) {
                // A lost connection skips the re-login and retry entirely.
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
                    event.exchangeList = api.getExchangesList(user, pageIni, pageEnd);
                    PrefsManager.saveUserIfChangedSession(this, api.myUser);
                    EventBus.getDefault().post(event);
                } catch (WrongCredentialsException wcex) {
                    // A WrongCredentialsException or DisabledUserException thrown by the login or
                    // by the retried call maps to code 1 or 7 here.
                    postEvent(wcex, 1);
                } catch (DisabledUserException duex) {
                    postEvent(duex, 7);
                } catch (Exception retryEx) {
                    // The first call's exception e is posted, not retryEx, so the listener sees
                    // why the original request failed.
                    postEvent(e, 4);
                }
            }
        }
    }

    /**
     * Each error path posts a fresh event with the error code and the given exception, and no
     * exchange list.
     */
    private void postEvent(Exception e, int errorCode) {
        LoadExchangesEvent event = new LoadExchangesEvent(errorCode);
        event.exception = e;
        EventBus.getDefault().post(event);
    }

}
