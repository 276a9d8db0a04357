/*
 * Handles DescribeGameSessions, always answering with a list under GameSessions, even for a lookup
 * by one id.
 */
package com.amazon.gamelift.dispatchers;

import com.amazon.gamelift.managers.GameSessionManager;
import com.amazon.gamelift.pojos.DescribeGameSessionsInput;
import com.amazon.gamelift.validators.DescribeGameSessionsBusinessValidator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Inject;

public class DescribeGameSessionsDispatcher extends Dispatcher<DescribeGameSessionsInput> {
    private final GameSessionManager gameSessionManager;

    @Inject
    public DescribeGameSessionsDispatcher(ObjectMapper jsonObjectMapper, DescribeGameSessionsBusinessValidator validator,
            GameSessionManager gameSessionManager) {
        super(jsonObjectMapper, DescribeGameSessionsInput.class, validator);
        this.gameSessionManager = gameSessionManager;
    }

    /**
     * One game session by its id, or those of the fleet, filtered by status when a filter is given.
     */
    @Override
    protected Map<String, Object> run(DescribeGameSessionsInput input) {
        // The game session id wins over the fleet id. ImmutableList.of rejects null, so the single
        // lookup must return a session or throw. The tests show an unknown id answered with
        // NotFoundException, while an unknown fleet gives an empty list.
        return ImmutableMap.of("GameSessions", input.getGameSessionId() != null
                ? ImmutableList.of(gameSessionManager.getGameSession(input.getGameSessionId()))
                : gameSessionManager.getFilteredGameSessions(input.getFleetId(), input.getStatusFilter()));
    }
}
