/*
 * Rejects limits and next tokens with UnsupportedOperationException, then requires a
 * DescribePlayerSessions request to name exactly one of PlayerSessionId, PlayerId and
 * GameSessionId.
 */
package com.amazon.gamelift.validators;

import com.amazon.gamelift.pojos.DescribePlayerSessionsInput;
import com.amazonaws.services.gamelift.model.InvalidRequestException;

public class DescribePlayerSessionsBusinessValidator implements BusinessValidator<DescribePlayerSessionsInput> {
    @Override
    public void validate(DescribePlayerSessionsInput describePlayerSessionsInput) {
        if (null != describePlayerSessionsInput.getLimit()) {
            throw new UnsupportedOperationException("GameLift Local does not support Limits.");
        }

        if (null != describePlayerSessionsInput.getNextToken()) {
            throw new UnsupportedOperationException("GameLift Local does not support next tokens.");
        }

        // The first clause catches the case where none is set, and the three pairwise clauses
        // catch any two set; all three set trips the first pair. Only null counts as missing, so
        // an empty string is a value. Example: PlayerId plus PlayerSessionId fails the last
        // clause.
        if (null == describePlayerSessionsInput.getPlayerSessionId() && null == describePlayerSessionsInput.getGameSessionId() && null == describePlayerSessionsInput.getPlayerId()
                || null != describePlayerSessionsInput.getGameSessionId() && null != describePlayerSessionsInput.getPlayerId()
                || null != describePlayerSessionsInput.getGameSessionId() && null != describePlayerSessionsInput.getPlayerSessionId()
                || null != describePlayerSessionsInput.getPlayerId() && null != describePlayerSessionsInput.getPlayerSessionId()) {
            throw new InvalidRequestException("Request must contain one and only one of PlayerSessionId, PlayerId or GameSessionId.");
        }
    }
}
