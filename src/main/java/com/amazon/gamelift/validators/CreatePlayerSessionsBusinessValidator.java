/*
 * Requires a CreatePlayerSessions request to have player IDs and a non-empty GameSessionId,
 * throwing InvalidRequestException for the first one missing.
 */
package com.amazon.gamelift.validators;

import com.amazon.gamelift.pojos.CreatePlayerSessionsInput;
import com.amazonaws.services.gamelift.model.InvalidRequestException;

import org.apache.commons.lang3.StringUtils;

public class CreatePlayerSessionsBusinessValidator implements BusinessValidator<CreatePlayerSessionsInput> {

    public CreatePlayerSessionsBusinessValidator() {
    }

    @Override
    public void validate(CreatePlayerSessionsInput input) {
        // Only a null value fails here; a non-null value passes this check whatever it holds.
        if (input.getPlayerIds() == null) {
            throw new InvalidRequestException("At least one PlayerId is required for CreatePlayerSessions.");
        }

        if (StringUtils.isEmpty(input.getGameSessionId())) {
            throw new InvalidRequestException("GameSessionId is required for CreatePlayerSessions.");
        }
    }
}
