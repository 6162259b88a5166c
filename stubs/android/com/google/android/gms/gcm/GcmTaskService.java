// Stand-in for the GCM network manager's task service (Google's services can't run here): when started by its host it runs onRunTask on a worker thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * The task's tag is read from the start intent's "tag" extra. No scheduler exists here, so a
 * RESULT_RESCHEDULE is only logged: the host runs the task again by starting the service.
 */
public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams taskParams);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final TaskParams params = new TaskParams(intent != null ? intent.getStringExtra("tag") : null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = onRunTask(params);
                    Log.i("GcmTaskService", getClass().getSimpleName() + " task " + params.getTag() + " finished with result " + result);
                } finally {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf(startId);
                        }
                    });
                }
            }
        }, "GcmTaskService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
