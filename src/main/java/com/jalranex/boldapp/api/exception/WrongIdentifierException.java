/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.jalranex.boldapp.api.exception;

public class WrongIdentifierException extends Exception {

    public WrongIdentifierException(String message) {
        super(message);
    }
}
