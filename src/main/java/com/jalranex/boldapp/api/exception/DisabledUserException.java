/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.jalranex.boldapp.api.exception;

public class DisabledUserException extends Exception {

    public DisabledUserException(String message) {
        super(message);
    }
}
