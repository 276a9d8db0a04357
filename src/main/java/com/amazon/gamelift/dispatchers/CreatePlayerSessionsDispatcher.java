/*
 * Handles CreatePlayerSessions: after one room check for the whole batch, a player session is
 * built for each player id, created through the manager and answered under PlayerSessions in the
 * order of the ids.
 */
package com.amazon.gamelift.dispatchers;

import com.amazon.gamelift.managers.PlayerSessionManager;
import com.amazon.gamelift.pojos.CreatePlayerSessionsInput;
import com.amazon.gamelift.pojos.PlayerSession;
import com.amazon.gamelift.validators.CreatePlayerSessionsBusinessValidator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class CreatePlayerSessionsDispatcher extends Dispatcher<CreatePlayerSessionsInput> {
    private final PlayerSessionManager playerSessionManager;

    @Inject
    public CreatePlayerSessionsDispatcher(ObjectMapper jsonObjectMapper, CreatePlayerSessionsBusinessValidator validator,
            PlayerSessionManager playerSessionManager) {
        super(jsonObjectMapper, CreatePlayerSessionsInput.class, validator);
        this.playerSessionManager = playerSessionManager;
    }

    /**
     * Room is checked for all the players at once, before any of their sessions is made.
     */
    @Override
    protected Map<String, Object> run(CreatePlayerSessionsInput input) {
        // Example: with 2 free places, ids a, b and c ask for 3, so this throws and no session is
        // made; ids a and b pass, and both sessions are made.
        playerSessionManager.ensurePlayersCanJoin(input.getPlayerIds().size(), input.getGameSessionId());
        List<PlayerSession> playerSessions = new ArrayList<>();
        for (String playerId : input.getPlayerIds()) {
            // Each session starts with only its player id; the manager sets the rest on the same
            // object, which the answer then holds.
            PlayerSession playerSession = new PlayerSession();
            playerSession.setPlayerId(playerId);
            playerSessionManager.createPlayerSession(playerSession, input.getGameSessionId());
            playerSessions.add(playerSession);
        }
        return ImmutableMap.of("PlayerSessions", playerSessions);
    }
}
