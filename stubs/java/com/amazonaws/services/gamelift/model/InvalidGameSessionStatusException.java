// Stand-in: the client API's error types come from their maker's SDK, which is not used here.
package com.amazonaws.services.gamelift.model;

public class InvalidGameSessionStatusException extends GameLiftServiceException {

    /**
     * Only the message is kept; the AWS SDK's service exceptions also keep a status code, error
     * code and request ID.
     */
    public InvalidGameSessionStatusException(String message) {
        super(message);
    }
}
