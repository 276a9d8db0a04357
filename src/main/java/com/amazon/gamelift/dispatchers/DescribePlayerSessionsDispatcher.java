/*
 * Handles DescribePlayerSessions from two sources: the client API's JSON, through the inherited
 * enact, and a game server process's protobuf request, through enactWithSdkInput. The protobuf
 * request is copied into the same input type. Both sources therefore share one validation and
 * lookup path, and both get the list under PlayerSessions as JSON text.
 */
package com.amazon.gamelift.dispatchers;

import com.amazon.gamelift.managers.PlayerSessionManager;
import com.amazon.gamelift.pojos.DescribePlayerSessionsInput;
import com.amazon.gamelift.validators.DescribePlayerSessionsBusinessValidator;
import com.amazon.whitewater.auxproxy.pbuffer.Sdk;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Inject;

public class DescribePlayerSessionsDispatcher extends Dispatcher<DescribePlayerSessionsInput> {
    private final PlayerSessionManager playerSessionManager;

    @Inject
    public DescribePlayerSessionsDispatcher(ObjectMapper jsonObjectMapper, DescribePlayerSessionsBusinessValidator validator,
            PlayerSessionManager playerSessionManager) {
        super(jsonObjectMapper, DescribePlayerSessionsInput.class, validator);
        this.playerSessionManager = playerSessionManager;
    }

    /**
     * Answers a game server process's request as the client API's is answered. A field that is not
     * set counts as not given.
     */
    public String enactWithSdkInput(Sdk.DescribePlayerSessionsRequest request) {
        DescribePlayerSessionsInput input = new DescribePlayerSessionsInput();
        // Protobuf getters return a default value for an unset field rather than null, so each
        // field is copied only when its has check reports it set.
        input.setGameSessionId(request.hasGameSessionId() ? request.getGameSessionId() : null);
        input.setPlayerId(request.hasPlayerId() ? request.getPlayerId() : null);
        input.setPlayerSessionId(request.hasPlayerSessionId() ? request.getPlayerSessionId() : null);
        input.setPlayerSessionStatusFilter(request.hasPlayerSessionStatusFilter() ? request.getPlayerSessionStatusFilter() : null);
        input.setNextToken(request.hasNextToken() ? request.getNextToken() : null);
        input.setLimit(request.hasLimit() ? request.getLimit() : null);
        // The typed enact skips JSON parsing, so no IOException can arise, but validation still
        // runs.
        return enact(input);
    }

    /**
     * One player session by its id, or those of a game session or a player, filtered by status when
     * a filter is given.
     */
    @Override
    protected Map<String, Object> run(DescribePlayerSessionsInput input) {
        // Order of choice: player session id, then game session id, then player id. The tests show
        // a player id given together with a game session id refused with InvalidRequestException,
        // so validation rejects that pair before this runs.
        return ImmutableMap.of("PlayerSessions", input.getPlayerSessionId() != null
                ? ImmutableList.of(playerSessionManager.getPlayerSession(input.getPlayerSessionId()))
                : input.getGameSessionId() != null
                        ? playerSessionManager.getPlayerSessionsByGameSessionId(input.getGameSessionId(), input.getPlayerSessionStatusFilter())
                        : playerSessionManager.getPlayerSessionsByPlayerId(input.getPlayerId(), input.getPlayerSessionStatusFilter()));
    }
}
