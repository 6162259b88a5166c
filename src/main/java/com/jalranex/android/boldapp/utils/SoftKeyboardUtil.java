/*
 * Shows or hides the soft keyboard for a given view through the system input method service, and
 * does nothing when that service is unavailable.
 */
package com.jalranex.android.boldapp.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardUtil {

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT marks this as an implicit request rather than one the user asked for
            // explicitly.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding works on the view's window token rather than the view itself, and flags of 0
            // put no condition on closing.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
