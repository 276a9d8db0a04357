// Stand-in: the client API's error types come from their maker's SDK, which is not used here.
package com.amazonaws.services.gamelift.model;

public class NotFoundException extends GameLiftServiceException {

    /**
     * Message only; the SDK's service exceptions also hold a status code, error code and request
     * ID.
     */
    public NotFoundException(String message) {
        super(message);
    }
}
