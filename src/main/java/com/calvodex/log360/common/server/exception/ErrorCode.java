package com.calvodex.log360.common.server.exception;

/**
 * Error codes raised while a parsed query is translated.
 */
public enum ErrorCode {

    A101("Unable to build the criteria object of the query");

    private final String message;

    ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
