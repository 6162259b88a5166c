package com.jalranex.android.boldapp.base.customview;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.jalranex.android.boldapp.R;

/**
 * Shows an error as a Snackbar on the given view. Kinds: 0 no internet, 1 generic error, 3 wrong
 * credentials, 4 disabled user; any other kind shows the generic error.
 */
public class ErrorMessage {

    public static final int NO_INTERNET = 0;
    public static final int ERROR = 1;
    public static final int WRONG_CREDENTIALS = 3;
    public static final int DISABLED_USER = 4;

    public static void show(Activity activity, View view, int kind) {
        int message;
        switch (kind) {
            case NO_INTERNET:
                message = R.string.error_no_internet;
                break;
            case WRONG_CREDENTIALS:
                message = R.string.error_wrong_login;
                break;
            case DISABLED_USER:
                message = R.string.error_disabled_login;
                break;
            default:
                message = R.string.error_generic;
                break;
        }
        View parent = view != null ? view : activity.findViewById(android.R.id.content);
        Snackbar.make(parent, activity.getString(message), Snackbar.LENGTH_LONG).show();
    }
}
