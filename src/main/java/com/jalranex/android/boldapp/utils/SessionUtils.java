package com.jalranex.android.boldapp.utils;

import android.content.Context;
import android.content.Intent;

import com.jalranex.android.boldapp.usecase.login.LoginActivity;
import com.jalranex.boldapp.api.bean.User;

public class SessionUtils {

    /**
     * Removes the saved user and shows the login screen, prefilled with the user name, on a new
     * task so that no screen of the closed session stays reachable.
     */
    public static void logout(Context context) {
        User user = PrefsManager.loadUser(context);
        PrefsManager.removeUser(context);
        Intent intent = new Intent(context, LoginActivity.class);
        if (user != null && user.getUser() != null) {
            intent.putExtra("user", user.getUser());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
