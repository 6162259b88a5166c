package com.jalranex.android.boldapp.usecase.message.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;

public class CheckMessageEvent extends IntentServiceEvent {

    /**
     * The server's raw reply to marking the message as checked.
     */
    public String response;

}
