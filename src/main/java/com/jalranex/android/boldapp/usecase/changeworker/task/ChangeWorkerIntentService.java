package com.jalranex.android.boldapp.usecase.changeworker.task;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalranex.android.boldapp.usecase.changeworker.event.ChangeWorkerEvent;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.exception.NoInternetException;
import com.jalranex.boldapp.api.exception.ServerDownException;
import com.jalranex.boldapp.api.exception.WrongCredentialsException;

import org.greenrobot.eventbus.EventBus;

/**
 * An {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ChangeWorkerIntentService extends JobIntentService {

	/**
	 * The same ID must be used on every enqueue for this service class.
	 */
	public static final int JOB_ID = 29;
	private static final String EXTRA_WORKER_ID = "extraWorkerId";

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, ChangeWorkerIntentService.class, JOB_ID, work);
	}

	public static void launchService(Context context, int workerId) {
		Intent intent = new Intent(context, ChangeWorkerIntentService.class);
		intent.putExtra(EXTRA_WORKER_ID, workerId);
		enqueueWork(context, intent);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same JobIntentService, but it will not hold up anything else.
	 * When all requests have been handled, the JobIntentService will stop itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent Indicates the call parameters to send the request
	 */
	@Override
	protected void onHandleWork(Intent intent) {
		User user = PrefsManager.loadUser(this);
		// Without a stored user, no request is made and no event is posted, so subscribers hear
		// nothing.
		if (user == null) return;
		try {
			// A missing worker extra is sent as -1.
			User updatedUser = Flavors.getAPIClient(this).requestChangeWorkerId(user,intent.getIntExtra(EXTRA_WORKER_ID, -1));
			// Saved before the event is posted, so subscribers reading preferences see the updated
			// user.
			PrefsManager.saveUser(this, updatedUser);
			// Result codes: 0 success, 1 wrong credentials, 2 server down, 3 no internet, 4 any
			// other failure.
			EventBus.getDefault().post(new ChangeWorkerEvent(0));
		} catch (WrongCredentialsException loginException) {
			postEvent(loginException, 1);
			FirebaseCrashlytics.getInstance().recordException(loginException);
		} catch (ServerDownException serverDownException) {
			postEvent(serverDownException, 2);
			FirebaseCrashlytics.getInstance().recordException(serverDownException);
		} catch (NoInternetException noInternetException) {
			// Connectivity failures are reported to subscribers but not recorded in Crashlytics.
			postEvent(noInternetException, 3);
		} catch (Exception exception) {
			postEvent(exception, 4);
			FirebaseCrashlytics.getInstance().recordException(exception);
		}
	}

	private void postEvent(Exception error, int result) {
		ChangeWorkerEvent event = new ChangeWorkerEvent(result);
		event.exception = error;
		EventBus.getDefault().post(event);
	}
}
