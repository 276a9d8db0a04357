// Stand-in: the client API's error types come from their maker's SDK, which is not used here.
package com.amazonaws.services.gamelift.model;

/**
 * Shared base of the client API's error stand-ins: a RuntimeException whose message is the error
 * message.
 */
public class GameLiftServiceException extends RuntimeException {

    public GameLiftServiceException(String message) {
        super(message);
    }

    /**
     * Here this is the same text as getMessage; in the AWS SDK, getMessage also appends the status
     * code, error code and request ID.
     */
    public String getErrorMessage() {
        return getMessage();
    }
}
