package com.jalranex.android.boldapp.usecase.plancalendar.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;
import com.google.gson.JsonArray;

/**
 * Result of LoadAllowedPlanAreasIntentService.
 */
public class LoadAllowedPlanAreasEvent extends IntentServiceEvent {

    /**
     * Plan areas whose calendar the user may see, each an object with "ID" and "name".
     */
    public JsonArray planAreas;

    /**
     * 0 on success; any other value is an error code set by the posting service.
     */
    public int code;

    public LoadAllowedPlanAreasEvent(int resultCode) {
        this.code = resultCode;
    }

}
