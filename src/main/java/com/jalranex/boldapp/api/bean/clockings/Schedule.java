package com.jalranex.boldapp.api.bean.clockings;

/**
 * The worker's next schedule: title, texts and progress of the current shift (0-100).
 */
public class Schedule {
    private String message;
    private String scheduleText;
    private String scheduleDetailedInfo;
    private int progressBarPercent;

    public String getMessage() {
        return message;
    }

    public String getScheduleText() {
        return scheduleText;
    }

    public String getScheduleDetailedInfo() {
        return scheduleDetailedInfo;
    }

    public int getProgressBarPercent() {
        return progressBarPercent;
    }
}
