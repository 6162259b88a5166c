/*
 * Asks the server for the clock time and posts a LoadClockTimeEvent that holds it, with code 0. No
 * internet posts code 3 at once. Any other failure is followed by one more call, with no login,
 * and code 4 is posted if that call also fails.
 */
package com.jalranex.android.boldapp.usecase.clocking.task;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.jalranex.android.boldapp.usecase.clocking.event.LoadClockTimeEvent;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.exception.NoInternetException;

import org.greenrobot.eventbus.EventBus;

public class LoadClockTimeIntentService extends JobIntentService{

    public static final int JOB_ID = 6;


    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, LoadClockTimeIntentService.class, JOB_ID, work);
    }


    /**
     * No extras are needed, because the call takes neither a user nor a date.
     */
    static public void launchService(Context context) {
        Intent intent = new Intent(context, LoadClockTimeIntentService.class);
        enqueueWork(context, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        APIClient apiClient = Flavors.getAPIClient(this);
        // The retry reuses this event, so a success on either call posts the same object with code
        // 0.
        LoadClockTimeEvent event = new LoadClockTimeEvent(0);
        try {
            event.clockTime = apiClient.getClokTime();
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            if (e instanceof NoInternetException) {
                postEvent(e, 3);
            } else {
                try {
                    event.clockTime = apiClient.getClokTime();
                    EventBus.getDefault().post(event);
                } catch (Exception e1) {
                    postEvent(e, 4);
                }

            }
        }
    }

    private void postEvent(Exception e, int codeError) {
        LoadClockTimeEvent loadClockTimeEvent = new LoadClockTimeEvent(codeError);
        loadClockTimeEvent.exception = e;
        EventBus.getDefault().post(loadClockTimeEvent);
    }
}
