package com.sydalix.controller.exception;

/**
 * A request whose answer reports an error; the message says what went wrong.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }
}
