/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.jalranex.boldapp.api.exception;

public class NoInternetException extends Exception {

    public NoInternetException(String message) {
        super(message);
    }
}
