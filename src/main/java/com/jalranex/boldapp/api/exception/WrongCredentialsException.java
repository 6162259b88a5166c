/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.jalranex.boldapp.api.exception;

public class WrongCredentialsException extends Exception {

    public WrongCredentialsException(String message) {
        super(message);
    }
}
