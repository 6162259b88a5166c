package com.jalranex.android.boldapp.usecase.clocking;

import com.jalranex.boldapp.api.bean.clockings.Schedule;

/**
 * In-memory copy of the last schedule loaded, shared across the process. It is null until the
 * first schedule is saved and is lost when the process ends.
 */
public class ScheduleCache {

    private static Schedule schedule = null;

    public static void saveSchedule(Schedule newSchedule) {
        schedule = newSchedule;
    }

    public static Schedule loadSchedule() {
        return schedule;
    }
}
