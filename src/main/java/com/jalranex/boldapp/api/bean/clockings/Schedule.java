package com.jalranex.boldapp.api.bean.clockings;

/**
 * The worker's next schedule: title, texts and progress of the current shift (0-100).
 */
public class Schedule {
    private String message;
    private String scheduleText;
    private String scheduleDetailedInfo;
    private int progressBarPercent;

    public Schedule() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getScheduleText() {
        return scheduleText;
    }

    public void setScheduleText(String scheduleText) {
        this.scheduleText = scheduleText;
    }

    public String getScheduleDetailedInfo() {
        return scheduleDetailedInfo;
    }

    public void setScheduleDetailedInfo(String scheduleDetailedInfo) {
        this.scheduleDetailedInfo = scheduleDetailedInfo;
    }

    public int getProgressBarPercent() {
        return progressBarPercent;
    }

    public void setProgressBarPercent(int progressBarPercent) {
        this.progressBarPercent = progressBarPercent;
    }
}
