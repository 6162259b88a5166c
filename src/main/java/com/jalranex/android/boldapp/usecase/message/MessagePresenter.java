/*
 * Formats one Message for display. It gives the type, title and user name with the first character
 * capitalized, Joda-Time date strings, the viewed flag as a boolean, and an icon and tint chosen
 * from the type. It holds only the message and a PrettyString helper, so each instance serves
 * exactly one message.
 */
package com.jalranex.android.boldapp.usecase.message;

import android.graphics.Color;
import android.widget.ImageView;

import com.fewlaps.prettystrings.PrettyString;
import com.jalranex.android.boldapp.R;
import com.jalranex.boldapp.api.bean.message.Message;

import org.joda.time.DateTime;

public class MessagePresenter {

    private PrettyString prettyString;
    private Message message;

    public MessagePresenter(Message message) {
        prettyString = new PrettyString();
        this.message = message;
    }

    public String getType() {
        return prettyString.capitalizeFirstChar(message.getType());
    }

    public String getTitle() {
        return prettyString.capitalizeFirstChar(message.getTitle());
    }

    /**
     * The pattern gives the day number and the full month name in the default locale.
     */
    public String getDate() {
        return new DateTime(message.getCreated()).toString("d MMMM");
    }

    /**
     * Five M letters still produce the full month name. The year and a 24-hour time follow after a
     * dash.
     */
    public String getDateHour() {
        return new DateTime(message.getCreated()).toString("d MMMMM yyyy - HH:mm");
    }

    public String getUserName() {
        return prettyString.capitalizeFirstChar(message.getUserName());
    }

    public String getTextMessage() {
        return message.getText();
    }

    /**
     * Only the value 1 counts as viewed; any other value reads as unread.
     */
    public boolean isViewed() {
        return (message.getViewed() == 1);
    }

    /**
     * Matching is case-insensitive because the type is upper-cased first, so "calendar" matches
     * CALENDAR. A null type skips everything and the view keeps its current image and tint.
     */
    public void paintIcon(ImageView icon) {
        if( message.getType() != null) {
            switch (message.getType().toUpperCase()) {
                case "CALENDAR":
                    icon.setImageResource(R.drawable.ic_nav_calendar);
                    icon.setColorFilter(Color.rgb(53, 194, 24));
                    break;
                case "PERMISSION":
                    icon.setImageResource(R.drawable.ic_nav_permissions);
                    icon.setColorFilter(Color.rgb(235, 123, 4));
                    break;
                case "COUNTERS":
                    icon.setImageResource(R.drawable.ic_nav_permissions_counters);
                    icon.setColorFilter(Color.GRAY);
                    break;
                case "MARCAJES":
                    icon.setImageResource(R.drawable.ic_nav_marcajes);
                    icon.setColorFilter(Color.rgb(229, 42, 30));
                    break;
                // PROFILE, CONTRACT and the three MESSAGE types share the personal-information
                // icon and one tint. Unknown types get the info icon with that same tint.
                case "PROFILE":
                    icon.setImageResource(R.drawable.ic_nav_personal_information);
                    icon.setColorFilter(Color.rgb(5, 215, 236));
                    break;
                case "CONTRACT":
                    icon.setImageResource(R.drawable.ic_nav_personal_information);
                    icon.setColorFilter(Color.rgb(5, 215, 236));
                    break;
                case "MESSAGECARD24":
                    icon.setImageResource(R.drawable.ic_nav_personal_information);
                    icon.setColorFilter(Color.rgb(5, 215, 236));
                    break;
                case "MESSAGEEXCLAMATION":
                    icon.setImageResource(R.drawable.ic_nav_personal_information);
                    icon.setColorFilter(Color.rgb(5, 215, 236));
                    break;
                case "MESSAGEIMPORTANT":
                    icon.setImageResource(R.drawable.ic_nav_personal_information);
                    icon.setColorFilter(Color.rgb(5, 215, 236));
                    break;
                default:
                    icon.setImageResource(R.drawable.ic_action_info);
                    icon.setColorFilter(Color.rgb(5, 215, 236));
                    break;
            }
        }
    }
}
