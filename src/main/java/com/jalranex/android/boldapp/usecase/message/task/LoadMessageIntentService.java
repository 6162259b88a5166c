/*
 * Fetches one range of the message list on the IntentService worker thread and reports the outcome
 * as a LoadMessageEvent on EventBus. The first attempt uses the stored user. If it fails for any
 * reason other than missing connectivity, the service logs in again with the saved credentials,
 * stores the new user and retries once. Each path ends by posting an event: code 0 with the list,
 * or an error code with the exception.
 */
package com.jalranex.android.boldapp.usecase.message.task;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.jalranex.android.boldapp.BuildConfig;
import com.jalranex.android.boldapp.usecase.message.event.LoadMessageEvent;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.message.MessageList;
import com.jalranex.boldapp.api.exception.DisabledUserException;
import com.jalranex.boldapp.api.exception.NoInternetException;
import com.jalranex.boldapp.api.exception.WrongCredentialsException;

import org.greenrobot.eventbus.EventBus;

public class LoadMessageIntentService extends IntentService {

    private static final String PAGE_INI = "pageIni";
    private static final String PAGE_END = "pageEnd";

    public LoadMessageIntentService() {
        super("LoadMessageIntentService");
    }

    public static void launchService(Context context, int pageIni, int pageEnd) {
        Intent intent = new Intent(context, LoadMessageIntentService.class);
        intent.putExtra(PAGE_INI, pageIni);
        intent.putExtra(PAGE_END, pageEnd);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        int pageIni = intent.getIntExtra(PAGE_INI, 0);
        // Without extras, the range defaults to 0 through 25.
        int pageEnd = intent.getIntExtra(PAGE_END, 25);

        User user = PrefsManager.loadUser(this);
        APIClient api = Flavors.getAPIClient(this);
        // Code 0 marks success; the same event object serves both the first attempt and the retry.
        LoadMessageEvent event = new LoadMessageEvent(0);

        try {
            MessageList messageList = api.getMessageList(user, pageIni, pageEnd, "", "", BuildConfig.VERSION_NAME);
            PrefsManager.saveUserIfChangedSession(this, api.myUser);
            event.messageList = messageList;
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            // Connectivity failures are not retried with a new login and map to code 3.
            if (e instanceof NoInternetException) {
                postEvent(e, 3);
            } else {
                try {
                    // The password is read before login and put back on the returned user, so the
                    // saved user still holds the credentials needed for the next re-login.
                    String password = user.getPassword();
                    user = api.login(user.getUser(), user.getPassword());
                    user.setPassword(password);
                    PrefsManager.saveUser(this, user);
                    MessageList messageList = api.getMessageList(user, pageIni, pageEnd, "", "", BuildConfig.VERSION_NAME);
                    PrefsManager.saveUserIfChangedSession(this, api.myUser);
                    event.messageList = messageList;
                    EventBus.getDefault().post(event);
                } catch (WrongCredentialsException wcex) {
                    postEvent(wcex, 1);
                } catch (DisabledUserException rcex) {
                    postEvent(rcex, 7);
                } catch (Exception retryEx) {
                    postEvent(retryEx, 4);
                }
            }
        }
    }

    private void postEvent(Exception e, int errorCode) {
        LoadMessageEvent event = new LoadMessageEvent(errorCode);
        event.exception = e;
        EventBus.getDefault().post(event);
    }

}
