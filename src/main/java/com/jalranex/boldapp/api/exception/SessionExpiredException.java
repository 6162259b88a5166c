/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.jalranex.boldapp.api.exception;

public class SessionExpiredException extends Exception {

    public SessionExpiredException(String message) {
        super(message);
    }
}
