/*
 * Carries a result code and the counters list. The posting service sets the list only after a
 * successful call, so its error events leave the list null.
 */
package com.jalranex.android.boldapp.usecase.permission.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;
import com.jalranex.boldapp.api.bean.permission.PersonalCountesrList;

/**
 * Result of LoadPersonalCountersIntentService: the counters of the requested year.
 */
public class LoadPersonalCountersEvent extends IntentServiceEvent {

    public PersonalCountesrList personalCountesrList;

    public int code;

    public LoadPersonalCountersEvent(int resultCode) {
        this.code = resultCode;
    }

}
