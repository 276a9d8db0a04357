// Stand-in: the client API's error types come from their maker's SDK, which is not used here.
package com.amazonaws.services.gamelift.model;

public class InvalidRequestException extends GameLiftServiceException {

    /**
     * Sets just the message; the SDK's service exceptions also carry a status code, error code and
     * request ID.
     */
    public InvalidRequestException(String message) {
        super(message);
    }
}
