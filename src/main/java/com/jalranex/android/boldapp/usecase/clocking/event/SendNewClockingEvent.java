package com.jalranex.android.boldapp.usecase.clocking.event;

public class SendNewClockingEvent {

    /**
     * The server's raw reply to the clocking.
     */
    public String response;
    /**
     * 0 on success, 3 when the server can't be reached, 4 on any other failure.
     */
    public int code;

}
