/*
 * Blocks the user on a screen while the configuration for the stored user identifier downloads on
 * a background thread, under a spinner dialog that cannot be cancelled. The worker tries the
 * primary source and then the alternative one. It saves only a valid result and then dismisses the
 * dialog. The dismiss listener then checks for a valid configuration: if one exists the screen
 * finishes, and if not it reveals a message with logout and retry buttons. Retry repeats the same
 * dialog-and-download path, and the back button is ignored.
 */
package com.jalranex.android.boldapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalranex.android.boldapp.base.util.Tracker;
import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.android.boldapp.usecase.login.LoginActivity;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.android.boldapp.utils.SessionUtils;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.bean.configuration.Configuration;

public class UpdateConfigurationActivity extends AppCompatActivity {

    /**
     * Shared by the UI thread and the worker thread; dismissing it is what triggers the outcome
     * check in the dismiss listener.
     */
    ProgressDialog progressDialog;

    private TextView tvMessage;
    private Button butLogout;
    private Button butRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_update_configuration);
        super.onCreate(savedInstanceState);
        new Tracker().trackForceUpdateConfiguration(this);
        progressDialog = new ProgressDialog(this);
        tvMessage = findViewById(R.id.tv_message);
        butLogout = findViewById(R.id.but_logout);
        butRetry = findViewById(R.id.but_retry);

        // Kept hidden until an attempt fails; INVISIBLE keeps their layout space, so revealing
        // them does not shift the screen.
        tvMessage.setVisibility(View.INVISIBLE);
        butLogout.setVisibility(View.INVISIBLE);
        butRetry.setVisibility(View.INVISIBLE);

        butLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionUtils.logout(UpdateConfigurationActivity.this);
            }
        });

        butRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialogAndUpdateConfiguration();
            }
        });

        // Registered once but runs after every dismiss, so each retry ends in the same
        // success-or-options decision.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // If configuration downloaded correctly close this screen
                        if (ConfigurationProvider.isValidConfigurationAvailable(UpdateConfigurationActivity.this)) {
                            finish();
                        }
                        // If not we show a message with the options to logout or retry downloading
                        else {
                            tvMessage.setVisibility(View.VISIBLE);
                            butLogout.setVisibility(View.VISIBLE);
                            butRetry.setVisibility(View.VISIBLE);
                        }
                    }

                }
        );

        // The first attempt starts right away, with no user action needed.
        openDialogAndUpdateConfiguration();
    }

    private void openDialogAndUpdateConfiguration() {
        progressDialog.setTitle(R.string.downloading_missing_configuration);
        progressDialog.setMessage(getString(R.string.downloading));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String userIdentifier = PrefsManager.getIdentifier(UpdateConfigurationActivity.this);
                // For the test identifier nothing is downloaded, but the dialog is still
                // dismissed, so the outcome rests on whatever configuration is already saved.
                if (!userIdentifier.equals(LoginActivity.TEST)) {
                    APIClient apiClient = Flavors.getAPIClientOnlyForFTP();
                    Configuration configuration = null;
                    try {
                        // Any exception from the primary source falls through to the alternative;
                        // if both throw, configuration stays null and nothing is saved.
                        configuration = apiClient.getConfiguration(userIdentifier);
                    } catch (Exception getConfException) {
                        try {
                            // Fall back to the alternative source
                            configuration = apiClient.getConfigurationAlternative(userIdentifier);
                        } catch (Exception getAlternrConfException) {
                            // Error happen we do nothing
                        }
                    }
                    // An invalid or missing result leaves stored data untouched, so the dismiss
                    // listener finds no valid configuration and shows the retry options.
                    if (configuration != null && configuration.isValid()) {
                        ConfigurationProvider.saveConfiguration(UpdateConfigurationActivity.this, userIdentifier, configuration);
                        ConfigurationProvider.setConfigurationUpdated(UpdateConfigurationActivity.this);
                    }
                }
                // Reached on every path, including failures and the test identifier, so the
                // dismiss listener always gets to decide what happens next.
                progressDialog.dismiss();
            }
        }).start();
    }

    /**
     * Leaving the method empty keeps the user here until the configuration arrives or they log
     * out.
     */
    @Override
    public void onBackPressed() {
        // DO NOTHING
    }

}
