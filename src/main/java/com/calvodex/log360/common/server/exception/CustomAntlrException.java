package com.calvodex.log360.common.server.exception;

/**
 * Raised from a parse-tree listener, whose methods declare no checked exception, when a query
 * cannot be translated.
 */
public class CustomAntlrException extends RuntimeException {

    public CustomAntlrException(ErrorCode errorCode, Throwable cause) {
        super(errorCode.name() + ": " + errorCode.getMessage(), cause);
    }
}
