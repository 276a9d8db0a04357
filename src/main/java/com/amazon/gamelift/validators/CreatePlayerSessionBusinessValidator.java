/*
 * Requires a CreatePlayerSession request to carry a non-empty PlayerId and GameSessionId, checking
 * PlayerId first. A whitespace-only value passes because only emptiness is tested.
 */
package com.amazon.gamelift.validators;

import com.amazon.gamelift.pojos.PlayerSession;
import com.amazonaws.services.gamelift.model.InvalidRequestException;

import org.apache.commons.lang3.StringUtils;

public class CreatePlayerSessionBusinessValidator implements BusinessValidator<PlayerSession> {

    @Override
    public void validate(PlayerSession playerSession) {
        if (StringUtils.isEmpty(playerSession.getPlayerId())) {
            throw new InvalidRequestException("PlayerId is required for CreatePlayerSession.");
        }

        if (StringUtils.isEmpty(playerSession.getGameSessionId())) {
            throw new InvalidRequestException("GameSessionId is required for CreatePlayerSession.");
        }
    }
}
