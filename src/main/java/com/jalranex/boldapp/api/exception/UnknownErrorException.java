/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.jalranex.boldapp.api.exception;

public class UnknownErrorException extends Exception {

    public UnknownErrorException(String message) {
        super(message);
    }
}
