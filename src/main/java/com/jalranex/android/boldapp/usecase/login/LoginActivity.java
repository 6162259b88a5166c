/*
 * Runs the app's login screen, which switches between two layouts in one view tree: a client-code
 * screen where only an identifier is entered and tested, and a credentials screen with user,
 * password and a stay-logged checkbox. Buttons and the Enter key call login or testNewClientCode,
 * which launch one of two intent services, starting the loading icon when a request is sent.
 * Results come back as LoginEvent or LoginWithIdentifierEvent on the EventBus, on the main thread,
 * and only while the activity is between onResume and onPause. The handlers branch on the event
 * code to open MainActivity, switch screens, or show an error message.
 */
package com.jalranex.android.boldapp.usecase.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.jalranex.android.boldapp.BuildConfig;
import com.jalranex.android.boldapp.MainActivity;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.base.BaseActivity;
import com.jalranex.android.boldapp.base.util.Tracker;
import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.android.boldapp.usecase.login.event.LoginEvent;
import com.jalranex.android.boldapp.usecase.login.event.LoginWithIdentifierEvent;
import com.jalranex.android.boldapp.usecase.login.task.LoginIntentService;
import com.jalranex.android.boldapp.usecase.login.task.LoginWithIdentifierIntentService;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.LoadingIconUtil;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.android.boldapp.utils.SoftKeyboardUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Public visible Actvity for the App start
 */
public class LoginActivity extends BaseActivity {
    /**
     * When the trimmed user field equals this value and a LoginWithIdentifierEvent arrives with
     * code 3, the exception's own message is shown instead of the generic no-internet text.
     */
    public final static String USER_DEBUG_CONNECTION = "testconnection";

    /**
     * A stored identifier with this value sends setupMultiURL to the client-code screen and makes
     * loginScreen prefill both credential fields with this same value.
     */
    public static final String TEST = "test";
    /**
     * An identifier field holding this value makes onCreate prefill user and password with TEST.
     */
    public static final String TEST_IDENTIFIER = "0001";
    private EditText etUser;
    private TextInputLayout etPasswordEye;
    private EditText etPassword;
    private EditText etIdentifier;
    private TextView forgottenPwd;
    private TextView appVersion;
    private TextView wrongLoginMessage;
    private LinearLayout llChangeIdentifier;
    private TextView tvConnectedTo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        new Tracker().trackContentView(this, "Login");

        // Set version number to display in the login screen
        appVersion = findViewById(R.id.appVersion);
        appVersion.setText(BuildConfig.VERSION_NAME);

        // Find the view element
        etUser = findViewById(R.id.et_user);
        etPasswordEye = findViewById(R.id.et_passwordEye);
        etPassword = findViewById(R.id.et_password);
        etIdentifier = findViewById(R.id.et_identifier);
        wrongLoginMessage = findViewById(R.id.tv_error);
        CheckBox checkBoxStayLogged = findViewById(R.id.checkBoxStayLogged);
        llChangeIdentifier = findViewById(R.id.ll_identifier);
        tvConnectedTo = findViewById(R.id.tv_connected_to);
        // Fills the forgotten-password link from the stored configuration before any event
        // arrives; a later LoginWithIdentifierEvent replaces it with the URL that event carries.
        onUpdateClient(ConfigurationProvider.getRecoveryPassURL(this));

        setEnterKeyListeners();

        // This check runs before setupMultiURL, so the identifier field holds whatever the layout
        // gives it, not yet the stored identifier.
        if (etIdentifier.getText().toString().equals(TEST_IDENTIFIER)) {
            etUser.setText(TEST);
            etPassword.setText(TEST);
        }

        // Both views start hidden; setupMultiURL and the code-8 event branches can show them again
        // through loginScreen or testClientCodeScreen.
        findViewById(R.id.tv_change_identifier).setVisibility(View.GONE);
        findViewById(R.id.et_identifier).setVisibility(View.GONE);

        setupMultiURL();

        // Applied after setupMultiURL, whose loginScreen clears the user field.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("user") != null) {
            etUser.setText(extras.getString("user"));
            etPassword.setText("");
        }

        checkBoxStayLogged.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persists each toggle at once, so the choice is stored even if no login is
                // attempted.
                PrefsManager.setStatyLogged(LoginActivity.this, isChecked);
            }
        });
    }

    /**
     * Updates the forgotten password link
     *
     * @param urlForgottenPwd the password recovery url, hidden when empty
     */
    public void onUpdateClient(String urlForgottenPwd) {

        // Null becomes the empty string so that a single equals check decides visibility and the
        // format argument is never null.
        if (urlForgottenPwd == null) urlForgottenPwd = "";

        // The URL is inserted into the string resource, whose markup Html.fromHtml turns into
        // spans below; LinkMovementMethod is what makes those spans clickable.
        String text = getString(R.string.link_forgotten_pwd, urlForgottenPwd);


        forgottenPwd = findViewById(R.id.forgotten_pwd);

        // This can make the link visible again after testClientCodeScreen hid it, because the
        // identifier event handler calls this method on either screen.
        if (urlForgottenPwd.equals("")) {
            forgottenPwd.setVisibility(View.GONE);
        } else {
            forgottenPwd.setVisibility(View.VISIBLE);
        }

        forgottenPwd.setText(Html.fromHtml(text));
        forgottenPwd.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so events posted while the activity is paused are
        // not delivered to these handlers.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);

    }

    /**
     * Sets the enter key listeners to login the app
     */
    private void setEnterKeyListeners() {
        // Listener
        View.OnKeyListener listener = new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter or D-pad center acts, so one press fires once rather
                // than on both down and up.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // Enter in the user field moves to the password field, and Enter in the
                    // password field submits; returning true consumes the key, while false lets
                    // every other key type normally.
                    if (v.getId() == etUser.getId()) {
                        etPassword.requestFocus();
                        //show keyboard
                        SoftKeyboardUtil.showKeyboard(LoginActivity.this, etPassword);
                        return true;
                    } else if (v.getId() == etPassword.getId()) {
                        login();
                        return true;
                    }
                }
                return false;
            }
        };

        etUser.setOnKeyListener(listener);
        etPassword.setOnKeyListener(listener);

        findViewById(R.id.but_login).setOnClickListener(v -> login());

        findViewById(R.id.buttonPrivatePolicy).setOnClickListener(v -> {
            Uri uri = Uri.parse("http://app.example/app-legal-advice.html");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        });

        findViewById(R.id.but_test_client_code).setOnClickListener(v -> testNewClientCode());
        findViewById(R.id.tv_connected_to).setOnClickListener(v -> testClientCodeScreen());
        findViewById(R.id.tv_change_identifier).setOnClickListener(v -> testClientCodeScreen());
    }

    /**
     * Checks the credentials and trigger the login service
     */
    public void login() {
        // The user name is trimmed but the password is sent exactly as typed, so surrounding
        // spaces stay part of the password.
        String name = etUser.getText().toString().trim();
        String pass = etPassword.getText().toString();
        String identifier = "";

        // On the client-code screen the typed identifier is used and saved; otherwise the stored
        // one is sent, so a hidden field never overrides the preferences.
        if (etIdentifier.getVisibility() == View.VISIBLE) {
            identifier = etIdentifier.getText().toString();
            PrefsManager.saveIdentifier(this, identifier);
        } else {
            identifier = PrefsManager.getIdentifier(this);
        }

        //hide keyboard
        SoftKeyboardUtil.hideKeyboard(LoginActivity.this, etPassword);

        // Clears an earlier error so a retry starts without a stale message.
        if (wrongLoginMessage.getVisibility() == View.VISIBLE) {
            wrongLoginMessage.setVisibility(View.GONE);
        }

        // check the credentials
        if (name.equals("") || pass.equals("")) {
            // Either field empty, for example a user of "  " that trims to "", shows the
            // wrong-login error without calling a service or starting the loading icon.
            wrongLoginMessage.setVisibility(View.VISIBLE);
            wrongLoginMessage.setText(getText(R.string.error_wrong_login));
        } else {
            LoadingIconUtil.startLoading(LoginActivity.this);

            // The multi-URL flavor sends the identifier along; other flavors use the service that
            // takes only name and password.
            if (Flavors.isMultiURLEnabled()) {
                LoginWithIdentifierIntentService.launchService(this, name, pass, identifier);
            } else {
                LoginIntentService.launchService(this, name, pass);
            }
        }
    }

    /**
     * Sends only the identifier; the reply comes back as LoginWithIdentifierEvent, where code 8
     * switches to the credentials screen and code 6 shows the wrong-identifier error. The loading
     * icon is started only in the visible-field branch.
     */
    public void testNewClientCode() {
        if (etIdentifier.getVisibility() == View.VISIBLE) {
            LoginWithIdentifierIntentService.launchService(this, etIdentifier.getText().toString());
            LoadingIconUtil.startLoading(LoginActivity.this);
        } else {
            LoginWithIdentifierIntentService.launchService(this, PrefsManager.getIdentifier(LoginActivity.this));
        }

        // INVISIBLE, unlike the GONE used in login, keeps the error's space in the layout.
        if (wrongLoginMessage.getVisibility() == View.VISIBLE) {
            wrongLoginMessage.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginEvent event) {
        // Track the login
        Tracker tracker = new Tracker();

        // Code 0 opens MainActivity and code 8 switches to the credentials screen; every other
        // code is tracked as a failed login, and any code other than 1, 7 and 3 is shown as server
        // down, including 6.
        if (event.code == 0) {
            tracker.trackLogin(this, true);
            successLogin();
        } else {

            if (event.code == 8) {
                // Saved before loginScreen runs, because loginScreen shows the stored identifier
                // in tvConnectedTo.
                PrefsManager.saveIdentifier(this, etIdentifier.getText().toString());

                wrongLoginMessage.setVisibility(View.GONE);
                loginScreen();
            } else {
                tracker.trackLogin(this, false);

                if (event.code == 1) {
                    wrongLogin();
                } else if (event.code == 7) {
                    wrongLoginDisabledCredentials();
                } else if (event.code == 3) {
                    noInternetConnection();
                } else {
                    serverDown();
                }

            }
        }
    }

    /**
     * Subscibe the login with indentifier response
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginWithIdentifierEvent event) {
        Tracker tracker = new Tracker();

        // Runs before the branch so the recovery link follows this response whatever its code.
        onUpdateClient(event.urlPWDRecovery);

        if (event.code == 0) {
            tracker.trackLogin(this, true);
            successLogin();
        } else if (event.code == 8) {
            PrefsManager.saveIdentifier(this, etIdentifier.getText().toString());

            wrongLoginMessage.setVisibility(View.GONE);
            loginScreen();
        } else if (event.code == 1) {

            tracker.trackLogin(this, false);
            wrongLogin();
        } else if (event.code == 7) {

            tracker.trackLogin(this, false);
            wrongLoginDisabledCredentials();
        } else if (event.code == 3) {
            // Unlike codes 1 and 7, code 3 is not tracked as a failed login in this handler.
            if (etUser.getText().toString().trim().equals(USER_DEBUG_CONNECTION)) {
                showErrorMessage(event.exception.getMessage());
            } else {
                noInternetConnection();
            }
        } else if (event.code == 6) {
            // Only this handler gives code 6 its own message.
            wrongIdentifier();
        } else {
            serverDown();
        }

    }


    private void showErrorMessage(String message) {
        // Each error handler below ends here, so each one also stops the loading icon.
        LoadingIconUtil.stopLoading(this);

        wrongLoginMessage.setVisibility(View.VISIBLE);
        wrongLoginMessage.setText(message);
    }

    /**
     * Sets the screen when the identifier is wrong
     */
    private void wrongIdentifier() {
        showErrorMessage(getString(R.string.error_wrong_identifier));
    }

    /**
     * Sets the screen when there is no internet connection
     */
    private void noInternetConnection() {
        showErrorMessage(getString(R.string.error_no_internet));
    }

    private void successLogin() {
        Intent mainActivity = new Intent(LoginActivity.this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the task before MainActivity starts, and
        // finish removes this screen, so Back from MainActivity does not return to login.
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainActivity);
        finish();
    }

    private void wrongLogin() {
        showErrorMessage(getString(R.string.error_wrong_login));
    }

    private void wrongLoginDisabledCredentials() {
        showErrorMessage(getString(R.string.error_disabled_login));
    }

    private void serverDown() {
        showErrorMessage(getString(R.string.error_server_down));
    }

    /**
     * Switches to the credentials screen: identifier entry is hidden, the stored identifier is
     * shown with a change option, and the configured logo and colors are applied.
     */
    private void loginScreen() {
        LoadingIconUtil.stopLoading(this);

        findViewById(R.id.logoDefault).setVisibility(View.GONE);
        findViewById(R.id.logo).setVisibility(View.VISIBLE);
        findViewById(R.id.but_login).setVisibility(View.VISIBLE);
        findViewById(R.id.checkBoxStayLogged).setVisibility(View.VISIBLE);
        findViewById(R.id.but_test_client_code).setVisibility(View.GONE);
        findViewById(R.id.information_label).setVisibility(View.GONE);
        findViewById(R.id.tv_connected_to).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_change_identifier).setVisibility(View.VISIBLE);

        etIdentifier.setVisibility(View.GONE);
        llChangeIdentifier.setVisibility(View.VISIBLE);
        tvConnectedTo.setText(PrefsManager.getIdentifier(this));
        etUser.setVisibility(View.VISIBLE);
        etPassword.setVisibility(View.VISIBLE);
        etPasswordEye.setVisibility(View.VISIBLE);

        loadLoginImage();

        findViewById(R.id.relativeLayout).setBackgroundColor(ConfigurationProvider.getBackgroundColor(this));

        findViewById(R.id.but_login).setBackgroundColor(ConfigurationProvider.getSecondaryColor(this));

        // The TEST identifier prefills both fields; any other identifier empties them, overwriting
        // whatever was typed before.
        if (PrefsManager.getIdentifier(this).equals(TEST)) {
            etUser.setText(TEST);
            etPassword.setText(TEST);
        } else {
            etUser.setText("");
            etPassword.setText("");
        }
    }

    /**
     * Mirrors loginScreen in reverse, hiding the credentials and login button, showing the
     * identifier field filled from preferences, and taking colors from resources instead of the
     * configuration.
     */
    private void testClientCodeScreen() {
        findViewById(R.id.logo).setVisibility(View.GONE);
        findViewById(R.id.logoDefault).setVisibility(View.VISIBLE);
        findViewById(R.id.but_login).setVisibility(View.GONE);
        findViewById(R.id.checkBoxStayLogged).setVisibility(View.GONE);
        findViewById(R.id.but_test_client_code).setVisibility(View.VISIBLE);
        findViewById(R.id.information_label).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_change_identifier).setVisibility(View.VISIBLE);
        findViewById(R.id.forgotten_pwd).setVisibility(View.GONE);

        etPassword.setVisibility(View.GONE);
        etPasswordEye.setVisibility(View.GONE);

        etUser.setVisibility(View.GONE);
        etIdentifier.setVisibility(View.VISIBLE);
        llChangeIdentifier.setVisibility(View.GONE);
        etIdentifier.setText(PrefsManager.getIdentifier(this));

        //Read the color and replatce it by the global color.
        findViewById(R.id.relativeLayout).setBackgroundColor(getResources().getColor(R.color.primary_light));
        findViewById(R.id.but_login).setBackgroundColor(getResources().getColor(R.color.primary));

        //Set the status bar backgound
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, hence the version check.
            getWindow().setStatusBarColor(getResources().getColor(R.color.primary_transparent));
        }
    }

    private void loadLoginImage() {
        ImageView image = findViewById(R.id.logo);
        String url = ConfigurationProvider.getLoginImage(this);
        // An empty configured URL uses the bundled logo; otherwise Glide loads the URL and falls
        // back to the same drawable if loading fails.
        if (url.isEmpty()) {
            image.setImageResource(R.drawable.bold_workplanner_logo_outline);
        } else {
            Glide.with(this).load(ConfigurationProvider.getLoginImage(this)).
                    error(R.drawable.bold_workplanner_logo_outline).into(image);
        }
    }

    /**
     * Only the multi-URL flavor chooses a screen here; other flavors keep the layout as onCreate
     * left it.
     */
    private void setupMultiURL() {
        if (Flavors.isMultiURLEnabled()) {
            //Get the identifier from Shared Prefernces
            if (PrefsManager.getIdentifier(this).equals(TEST)) {

                testClientCodeScreen();

                // Tapping the change row swaps it for the identifier field, refilled from
                // preferences.
                llChangeIdentifier.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        llChangeIdentifier.setVisibility(View.GONE);
                        etIdentifier.setVisibility(View.VISIBLE);
                        etIdentifier.setText(PrefsManager.getIdentifier(LoginActivity.this));
                    }
                });


            } else {
                loginScreen();
            }
        }
    }

}
