// Stand-in for the maker's application-server start failure: an error code and the cause.
// ERROR_ALREADY_RUNNING means the server's ports are taken by another running server.
package com.adventnet.mfw;

public class ServerFailureException extends Exception {

    public static final int ERROR_START_FAILED = 10000;
    public static final int ERROR_ALREADY_RUNNING = 10001;

    private final int errorCode;

    public ServerFailureException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
