/*
 * Reports a single message as checked to the server in the background. launchService puts the
 * message ID into an Intent and enqueues it as JobIntentService work, and onHandleWork sends it
 * with the stored user through the flavour's APIClient. On success, the possibly refreshed session
 * user is saved and a CheckMessageEvent carrying the server response is posted on EventBus. On any
 * exception, the error goes to Crashlytics and no event is posted.
 */
package com.jalranex.android.boldapp.usecase.message.task;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalranex.android.boldapp.usecase.message.event.CheckMessageEvent;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.bean.User;

import org.greenrobot.eventbus.EventBus;

public class CheckMessageIntentService extends JobIntentService {

    /**
     * JobIntentService requires every enqueue for this class to use the same job ID.
     */
    public static final int JOB_ID = 28;
    private static final String ID_MESSAGE = "idMessage";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, CheckMessageIntentService.class, JOB_ID, work);
    }

    public static void launchService(Context context, int idMessage) {
        Intent intent = new Intent(context, CheckMessageIntentService.class);
        intent.putExtra(ID_MESSAGE, idMessage);
        CheckMessageIntentService.enqueueWork(context, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        int idMessage = intent.getIntExtra(ID_MESSAGE, 9999);
        User user = PrefsManager.loadUser(this);
        APIClient api = Flavors.getAPIClient(this);
        CheckMessageEvent event = new CheckMessageEvent();

        try {
            event.response = api.checkMessage(user, idMessage, true);
            PrefsManager.saveUserIfChangedSession(this, api.myUser);
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}
