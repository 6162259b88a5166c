/*
 * Sends one clocking to the server as background work and reports the result as a
 * SendNewClockingEvent on the EventBus. launchService packs the arguments into Intent extras and
 * enqueues them under JOB_ID, and onHandleWork reads them back and calls the API client with the
 * stored user. The JSON reply becomes a code: 0 for an ok reply, 3 for no connection or server
 * down, and 4 otherwise. A successful clocking sent with the offline flag is removed from the
 * stored offline clockings by its date. A clocking that fails for lack of connection is stored
 * offline when the user's server version allows it.
 */
package com.jalranex.android.boldapp.usecase.clocking.task;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalranex.android.boldapp.base.bean.OfflineClocking;
import com.jalranex.android.boldapp.usecase.clocking.event.SendNewClockingEvent;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.android.boldapp.utils.VersionChecker;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.exception.NoInternetException;
import com.jalranex.boldapp.api.exception.ServerDownException;
import com.jalranex.boldapp.api.util.ServerConstants;

import org.greenrobot.eventbus.EventBus;

public class SendNewClockingIntentService extends JobIntentService {

    /**
     * JobIntentService uses this id to identify the work enqueued for this service class.
     */
    public final static int JOB_ID = 7;

    /**
     * Extra keys are written by launchService and read by onHandleWork, so both sides must use the
     * same constant.
     */
    private final static String ID_TERM = "idTerm";
    private final static String LATITUDE = "latitude";
    private final static String LONGITUDE = "longitude";
    private final static String ACCURACY = "accuracy";
    private final static String NOTES = "notes";
    private final static String ID_TYPE = "idType";
    private final static String OFFLINE = "offline";
    private final static String DATE = "date";


    public static void enqueueWork(Context ctxt, Intent intent) {
        enqueueWork(ctxt, SendNewClockingIntentService.class, JOB_ID, intent);
    }

    public static void launchService(Context context, String idTerm, double latitude,
                                     double longitude, float accuracy, String notes,
                                     int idType, boolean offline, String date) {
        Intent intent = new Intent(context, SendNewClockingIntentService.class);
        intent.putExtra(ID_TERM, idTerm);
        intent.putExtra(LATITUDE, latitude);
        intent.putExtra(LONGITUDE, longitude);
        intent.putExtra(ACCURACY, accuracy);
        intent.putExtra(NOTES, notes);
        intent.putExtra(ID_TYPE, idType);
        intent.putExtra(OFFLINE, offline);
        intent.putExtra(DATE, date);
        enqueueWork(context, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        String idTerm = intent.getStringExtra(ID_TERM);
        // Missing numeric extras fall back to 0 and a missing offline flag to false, while missing
        // string extras come back null.
        double latitude = intent.getDoubleExtra(LATITUDE, 0);
        double longitude = intent.getDoubleExtra(LONGITUDE, 0);
        float accuracy = intent.getFloatExtra(ACCURACY, 0);
        String notes = intent.getStringExtra(NOTES);
        int idType = intent.getIntExtra(ID_TYPE, 0);
        boolean offline = intent.getBooleanExtra(OFFLINE, false);
        String date = intent.getStringExtra(DATE);

        User myUser = PrefsManager.loadUser(this);

        APIClient apiClient = Flavors.getAPIClient(this);

        SendNewClockingEvent event = new SendNewClockingEvent();
        try {
            event.response = apiClient.sendNewClocking(myUser, idTerm, latitude, longitude, accuracy,
                    notes, idType, offline, date);
            // The reply must parse as a JSON object; an unparsable or non-object reply throws into
            // the generic catch and gives code 4.
            JsonObject jsonObject = new JsonParser().parse(event.response).getAsJsonObject();
            // Success needs the ok key to be present and true, so a reply such as {"ok":false}, or
            // one without the key, gives code 4.
            if(jsonObject.has(ServerConstants.JSON_KEY_OK) && jsonObject.get(ServerConstants.JSON_KEY_OK).getAsBoolean()) {
                event.code = 0;
                if(offline) {
                    // The date is the key for removing the stored offline clocking, so a resend
                    // must carry the same date it was saved with.
                    PrefsManager.removeOfflineClocking(this, date);
                }
            } else {
                event.code = 4;
            }
            // Persists the user held by the API client after the call, through
            // saveUserIfChangedSession.
            PrefsManager.saveUserIfChangedSession(SendNewClockingIntentService.this,
                    apiClient.myUser);
        } catch (NoInternetException  | ServerDownException e) {
            event.code = 3;
            String serverVersion = myUser.getShowVersion();
            // A null show version, or one below the minimum, skips saving, so the clocking is only
            // reported with code 3 and not kept to send later.
            if(serverVersion == null|| VersionChecker.compare(serverVersion, ServerConstants.MIN_VERSION_FOR_OFFLINECLOCKING_AND_PDFREPORT) < 0) {
                //No soportamos fichajes en versiones inferiores
            } else {
                PrefsManager.saveOfflineClocking(SendNewClockingIntentService.this,
                        new OfflineClocking(idTerm, latitude, longitude, accuracy, notes, idType, date));
            }
        } catch (Exception e) {
            event.code = 4;
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // Posting in finally means every job, success or failure, produces exactly one event
            // for listeners.
            EventBus.getDefault().post(event);
        }
    }
}
