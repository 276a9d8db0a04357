/*
 * Rejects a CreateGameSession request that uses an alias, sets both IdempotencyToken and
 * GameSessionId, or lacks FleetId or MaximumPlayerSessionCount. The checks run in that order, and
 * the first failure is thrown.
 */
package com.amazon.gamelift.validators;

import com.amazon.gamelift.pojos.GameSession;
import com.amazonaws.services.gamelift.model.InvalidRequestException;

import org.apache.commons.lang3.StringUtils;

public class CreateGameSessionBusinessValidator implements BusinessValidator<GameSession> {
    @Override
    public void validate(GameSession gameSession) {
        // Any non-empty alias, even whitespace, is rejected; FleetId below is likewise checked
        // only for emptiness.
        if (StringUtils.isNotEmpty(gameSession.getAliasId())) {
            throw new UnsupportedOperationException("GameLift Local does not support Aliases. Please use FleetId instead.");
        }

        // Throws only when both values are non-blank; either one alone, or neither, passes.
        if (StringUtils.isNoneBlank(gameSession.getIdempotencyToken(), gameSession.getGameSessionId())) {
            throw new InvalidRequestException("Field GameSessionId is deprecated for field IdempotencyToken. You only need to specify IdempotencyToken and leave GameSessionId empty.");
        }

        if (StringUtils.isEmpty(gameSession.getFleetId())) {
            throw new InvalidRequestException("FleetId is required for CreateGameSession. For GameLiftLocal any FleetId can be used.");
        }

        if (gameSession.getMaximumPlayerSessionCount() == null) {
            throw new InvalidRequestException("MaximumPlayerSessionCount is required for CreateGameSession.");
        }
    }
}
