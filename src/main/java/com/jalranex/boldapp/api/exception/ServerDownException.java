/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.jalranex.boldapp.api.exception;

public class ServerDownException extends Exception {

    public ServerDownException(String message) {
        super(message);
    }
}
