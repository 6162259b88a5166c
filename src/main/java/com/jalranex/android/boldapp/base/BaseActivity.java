/*
 * Shared base for the app's screens that runs session, configuration and toolbar checks at each
 * lifecycle step. On create, it sends a logged-in user who has multi URL on but no valid saved
 * configuration to the update configuration screen. It then sets up the toolbar and, on the main
 * screen only, stores the push token. On resume, it logs out after more than five minutes since
 * the last saved session time, unless stay-logged is on. It also saves the session time again
 * (this is saved on pause too), starts a background refresh when the configuration is outdated,
 * and resends each queued offline clocking.
 */
package com.jalranex.android.boldapp.base;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jalranex.android.boldapp.MainActivity;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.UpdateConfigurationActivity;
import com.jalranex.android.boldapp.base.bean.OfflineClocking;
import com.jalranex.android.boldapp.base.util.Tracker;
import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.android.boldapp.usecase.background.UpdateConfigurationIntentService;
import com.jalranex.android.boldapp.usecase.clocking.ClockingActivity;
import com.jalranex.android.boldapp.usecase.clocking.task.SendNewClockingIntentService;
import com.jalranex.android.boldapp.usecase.login.LoginActivity;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.Logger;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.android.boldapp.utils.SessionUtils;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.configuration.Configuration;
import com.jalranex.boldapp.api.util.ServerConstants;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * 1000 ms × 60 × 5 = 300000 ms; the check uses a strict greater-than, so a gap of exactly
     * 300000 ms keeps the session and 300001 ms ends it.
     */
    private static final long MILISECONDS_TO_LOGOUT = 1000 * 60 * 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With multi URL enabled, a logged-in user without a valid saved configuration
        // is sent to the update configuration screen.
        if (PrefsManager.loadUser(this) != null && Flavors.isMultiURLEnabled() && !(this instanceof LoginActivity)) {
            // LoginActivity is excluded so the login flow itself is never redirected.
            Log.i("BASEACTIVITY", "Checking saved configuration");
            Configuration configuration = ConfigurationProvider.getSavedConfiguration(this);
            // A missing and an invalid configuration are treated alike; this activity is not
            // finished, so it stays beneath the update screen and is shown again once that screen
            // finishes.
            if (configuration == null || !configuration.isValid()) {
                Log.i("BASEACTIVITY", "Opening Update configuration screen");
                Intent intent = new Intent(this, UpdateConfigurationActivity.class);
                startActivity(intent);
            }
        }

        // Toolbar setup runs here and again in onResume, so colors read from the configuration are
        // reapplied after a refresh.
        setupToolbar();
        getFirebaseToken();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupToolbar();
        if (!PrefsManager.isStayLoggedEnabled(this)) {
            long timeSinceLastSession = PrefsManager.getTimeSinceLastSession(this);
            if (timeSinceLastSession > MILISECONDS_TO_LOGOUT) {
                SessionUtils.logout(this);
                // The logout is tracked after SessionUtils.logout has run.
                new Tracker().trackLogout(this, "Auto logout");
            }
        }
        // This is saved after the check, so the check measures the time since the previous resume
        // or pause. Saving it first would always give a gap near zero.
        PrefsManager.saveCurrentSessionTime(this);
        // With multi URL enabled, refresh the configuration in the background when it is outdated
        if (Flavors.isMultiURLEnabled() && ConfigurationProvider.isConfigurationOutdated(this)) {
            UpdateConfigurationIntentService.launchService(this);
        }

        // Runs on every resume of any subclass, so queued clockings are retried whenever the user
        // returns to any screen.
        sendOfflineClockings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving a screen is the last moment of use, so time spent working on it is not counted
        // as time away.
        PrefsManager.saveCurrentSessionTime(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow is routed to the normal back behavior instead of a parent screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The token is requested only from the main screen; on failure the exception is logged and
     * nothing is saved.
     */
    private void getFirebaseToken() {
        if (isMainScreen()) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Logger.logGetInstanceIdFailed(task.getException());
                                return;
                            }
                            // Get new Instance ID token
                            String token = task.getResult() != null ? task.getResult().getToken() : "";
                            // A null result yields an empty token, which is still logged and
                            // saved.
                            Logger.logNewInstanceIdToken(token);
                            PrefsManager.savePushNotificationsToken(BaseActivity.this, token);
                        }
                    });
        }
    }

    /**
     * Without multi URL, only MainActivity counts as main. With it, the configured ID picks
     * ClockingActivity for SCREEN_CLOCKINGS or MainActivity for SCREEN_CALENDAR; any other ID
     * leaves no screen as main.
     */
    public boolean isMainScreen() {
        if (!Flavors.isMultiURLEnabled()) {
            return (this instanceof MainActivity);
        } else {
            int mainScreen = ConfigurationProvider.getMainScreenID(this);
            return (mainScreen == ServerConstants.SCREEN_CLOCKINGS && this instanceof ClockingActivity) ||
                    (mainScreen == ServerConstants.SCREEN_CALENDAR && this instanceof MainActivity);
        }
    }

    /**
     * Does nothing without an action bar. For ClockingActivity the title becomes the clockings
     * string, followed by " - " and the worker name when the user has a non-empty alternative
     * workers list. Other screens keep their title.
     */
    public void setToolbarTitle() {
        if (getSupportActionBar() != null) {
            if (this instanceof ClockingActivity) {
                String title = getResources().getString(R.string.clockings);
                User user = PrefsManager.loadUser(this);
                if (user != null && user.getAlternativeWorkersList() != null &&
                        !user.getAlternativeWorkersList().isEmpty()) {
                    title += " - " + user.getWorkerName();
                }
                getSupportActionBar().setTitle(title);
            } else if (this instanceof MainActivity) {
                getSupportActionBar().setTitle(R.string.calendar);
            }
        }
    }

    private void setupToolbar() {
        // With multi URL enabled the toolbar is painted with the secondary color.
        // Every screen other than the main one gets the toolbar with the back button.
        if (Flavors.isMultiURLEnabled()) {
            updateToolbarBackgroundColor();
            // Only SCREEN_CLOCKINGS makes ClockingActivity the main screen here; any other ID, not
            // just SCREEN_CALENDAR, treats MainActivity as main, unlike isMainScreen.
            if (ConfigurationProvider.getMainScreenID(this) == ServerConstants.SCREEN_CLOCKINGS) {
                if (!(this instanceof ClockingActivity)) {
                    setDisplayHomeUsEnabled();
                }
            } else if (!(this instanceof MainActivity)) {
                setDisplayHomeUsEnabled();
            }
        } else {
            if (!(this instanceof MainActivity)) {
                setDisplayHomeUsEnabled();
            }
        }
    }

    /**
     * The toolbar is colored only when the layout contains R.id.toolbar; the status bar is colored
     * only on API 21 and above, where setStatusBarColor exists.
     */
    private void updateToolbarBackgroundColor() {
        View toolbarView = findViewById(R.id.toolbar);
        if (toolbarView != null) {
            toolbarView.setBackgroundColor(ConfigurationProvider.getSecondaryColor(this));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ConfigurationProvider.getSecondaryColor(this));
        }
    }

    /**
     * Installs the layout's toolbar as the action bar before enabling the up arrow; the null check
     * skips that step when no action bar results.
     */
    private void setDisplayHomeUsEnabled() {
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Each stored clocking starts its own service with the flag set to true; the stored list is
     * not cleared here.
     */
    private void sendOfflineClockings() {
        List<OfflineClocking> offlineClockingList = PrefsManager.getOfflineClockingList(this);
        if (!offlineClockingList.isEmpty()) {
            for (OfflineClocking clocking : offlineClockingList) {
                SendNewClockingIntentService.launchService(this,
                        clocking.getIdTerm(),
                        clocking.getLat(),
                        clocking.getLon(),
                        clocking.getAcc(),
                        clocking.getNotes(),
                        clocking.getIdType(),
                        true,
                        clocking.getDate());
            }
        }
    }
}
