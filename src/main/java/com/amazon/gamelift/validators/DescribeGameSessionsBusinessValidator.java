/*
 * Rejects DescribeGameSessions features not offered locally (alias, limit, next token) with
 * UnsupportedOperationException, then requires exactly one of FleetId and GameSessionId.
 */
package com.amazon.gamelift.validators;

import com.amazon.gamelift.pojos.DescribeGameSessionsInput;
import com.amazonaws.services.gamelift.model.InvalidRequestException;

public class DescribeGameSessionsBusinessValidator implements BusinessValidator<DescribeGameSessionsInput> {
    @Override
    public void validate(DescribeGameSessionsInput describeGameSessionsInput) {
        if (null != describeGameSessionsInput.getAliasId()) {
            throw new UnsupportedOperationException("GameLift Local does not support Aliases. Please use FleetId instead.");
        }

        if (null != describeGameSessionsInput.getLimit()) {
            throw new UnsupportedOperationException("GameLift Local does not support Limits.");
        }

        if (null != describeGameSessionsInput.getNextToken()) {
            throw new UnsupportedOperationException("GameLift Local does not support next tokens.");
        }

        // && binds tighter than ||, so this throws when neither or both are set. Presence means
        // non-null, so an empty string counts as set, and FleetId alone or GameSessionId alone
        // passes.
        if (null == describeGameSessionsInput.getFleetId() && null == describeGameSessionsInput.getGameSessionId()
                || null != describeGameSessionsInput.getGameSessionId() && null != describeGameSessionsInput.getFleetId()) {
            throw new InvalidRequestException("Request must contain either GameSessionId or FleetId, but not both.");
        }
    }
}
