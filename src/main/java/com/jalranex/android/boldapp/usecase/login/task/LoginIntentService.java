/*
 * Runs a nick/password login off the main thread as queued JobIntentService work and reports the
 * result on the default EventBus as a LoginEvent code. launchService puts the credentials into
 * intent extras and enqueues them under JOB_ID. onHandleWork reads the extras back and logs in
 * through the flavor's API client. On success it stores the user, with the typed password, in
 * preferences and posts code 0. On failure it maps the exception type to a code and posts it with
 * the exception attached.
 */
package com.jalranex.android.boldapp.usecase.login.task;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalranex.android.boldapp.usecase.login.event.LoginEvent;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.Logger;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.exception.DisabledUserException;
import com.jalranex.boldapp.api.exception.NoInternetException;
import com.jalranex.boldapp.api.exception.ServerDownException;
import com.jalranex.boldapp.api.exception.WrongCredentialsException;

import org.greenrobot.eventbus.EventBus;

public class LoginIntentService extends JobIntentService {

    private static final String EXTRA_NICK = "extraNick";
    private static final String EXTRA_PASSWORD = "extraPassword";

    /**
     * JobIntentService expects one job id per service class, so this differs from the 17 used by
     * the identifier-based login.
     */
    public static final int JOB_ID = 16;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, LoginIntentService.class, JOB_ID, work);
    }

    public static void launchService(Context context, String nick, String password) {

        Intent intent = new Intent(context, LoginIntentService.class);

        intent.putExtra(EXTRA_NICK, nick);
        intent.putExtra(EXTRA_PASSWORD, password);

        enqueueWork(context, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // The nick is trimmed but the password is not, so spaces around a password are kept. A
        // missing nick extra throws NullPointerException here, before the try, so no event is
        // posted.
        String nick = intent.getStringExtra(EXTRA_NICK).trim();
        String password = intent.getStringExtra(EXTRA_PASSWORD);
        User user;

        APIClient apiClient = Flavors.getAPIClient(this);

        /*
         * A partir de aquí todo lo que se haga tiene como fin realizar el login con las credenciales
         * proporcionadas. Si algo falla, se añade el error al evento correspondiente
         * */
        try {

            Logger.logTokenSendedToServer(apiClient.getCurrentToken());

            user = apiClient.login(nick, password);
            // The password is set on the returned user before saving, so the stored user carries
            // it.
            user.setPassword(password);
            PrefsManager.saveUser(this, user);


            // Code 0 means success and is posted only after the user has been saved.
            EventBus.getDefault().post(new LoginEvent(0));

        } catch (WrongCredentialsException e) {
            // Codes: 1 wrong credentials, 7 disabled user, 2 server down, 3 no internet (the only
            // case not sent to Crashlytics), 4 anything else. The generic Exception catch must
            // stay last or it would take the specific cases.
            postEvent(e, 1);
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch(DisabledUserException e){
            postEvent (e, 7);
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (ServerDownException e) {
            postEvent(e, 2);
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (NoInternetException e) {
            postEvent(e, 3);
        } catch (Exception e) {
            postEvent(e, 4);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }




    /**
     * Builds a failure event with the given code and attaches the exception so subscribers can
     * inspect it.
     */
    private void postEvent(Exception ex, int code) {
        LoginEvent event = new LoginEvent(code);
        event.exception = ex;
        EventBus.getDefault().post(event);
    }

}
