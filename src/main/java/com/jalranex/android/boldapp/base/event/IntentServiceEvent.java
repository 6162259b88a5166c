package com.jalranex.android.boldapp.base.event;

/**
 * Base of the events that the background tasks post: carries the exception behind a failure.
 */
public class IntentServiceEvent {

    public Exception exception;

}
