/*
 * Handles push messaging: a new token is logged and saved to preferences, and each incoming
 * message is shown as a notification built from a custom layout with the message's title and body.
 * The message's "type" data value picks the screen that opens on tap, through
 * getIntentByNotificationType, which MainActivity also calls when its launch intent carries a type
 * extra.
 */
package com.jalranex.android.boldapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalranex.android.boldapp.base.util.Tracker;
import com.jalranex.android.boldapp.usecase.exchanges.ExchangesActivity;
import com.jalranex.android.boldapp.usecase.message.MessageActivity;
import com.jalranex.android.boldapp.usecase.permission.PermissionActivity;
import com.jalranex.android.boldapp.utils.Logger;
import com.jalranex.android.boldapp.utils.PrefsManager;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Key of the data value, and of MainActivity's intent extra, that holds the notification type
     * as a digit string.
     */
    public static final String KEY_TYPE = "type";
    public static final int TYPE_EXCHANGES = 3;
    public static final int TYPE_MESSAGES = 1;
    public static final int TYPE_PERMISSION = 2;
    /**
     * Only plain digits pass, so "-1", " 2" or an empty string open the main screen.
     */
    public static final String VALID_INT_REGEX_PATTERN = "^\\d+$";

    public void onNewToken(String token) {
        Logger.logRefreshToken(token);
        PrefsManager.savePushNotificationsToken(this, token);
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Logger.logNewPushMessage(remoteMessage.getMessageId());
        new Tracker().trackNewPushNotificationReceived(this);
        Intent intent = getIntentByNotificationType(this, remoteMessage.getData().get(KEY_TYPE));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // nextInt(1001) gives an id from 0 to 1000 inclusive; it serves as both the notification
        // id and the PendingIntent request code.
        int notificationId = new Random().nextInt(1001);
        // The notification id is the request code, so each shown notification has its own
        // PendingIntent. FLAG_ONE_SHOT, so it can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_push);
        remoteViews.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
        remoteViews.setTextViewText(R.id.title, remoteMessage.getNotification().getTitle());
        remoteViews.setTextViewText(R.id.text, remoteMessage.getNotification().getBody());
        // The channel id "Default" must match the channel created below; on older releases it is
        // ignored.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Default").setSmallIcon(R.drawable.bold_workplanner_logo_outline).setAutoCancel(true).setContentIntent(pendingIntent).setContent(remoteViews);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before notify on API 26+.
            notificationManager.createNotificationChannel(new NotificationChannel("Default", "Default channel", NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Leading zeros are accepted, so "02" matches and parses to 2, opening PermissionActivity; any
     * other number, such as "7", opens the main screen.
     */
    public static Intent getIntentByNotificationType(Context context, String stringType) {
        // Missing or non-numeric types open the main screen
        if (stringType == null || !stringType.matches(VALID_INT_REGEX_PATTERN)) {
            return new Intent(context, MainActivity.class);
        }
        if (Integer.parseInt(stringType) == TYPE_MESSAGES) {
            return new Intent(context, MessageActivity.class);
        } else if (Integer.parseInt(stringType) == TYPE_PERMISSION) {
            return new Intent(context, PermissionActivity.class);
        } else if (Integer.parseInt(stringType) == TYPE_EXCHANGES) {
            return new Intent(context, ExchangesActivity.class);
        } else {
            return new Intent(context, MainActivity.class);
        }
    }
}
