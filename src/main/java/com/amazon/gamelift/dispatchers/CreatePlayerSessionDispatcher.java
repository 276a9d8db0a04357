/*
 * Handles CreatePlayerSession for one player: room is checked, then the session is created and
 * answered under PlayerSession.
 */
package com.amazon.gamelift.dispatchers;

import com.amazon.gamelift.managers.PlayerSessionManager;
import com.amazon.gamelift.pojos.PlayerSession;
import com.amazon.gamelift.validators.CreatePlayerSessionBusinessValidator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Inject;

public class CreatePlayerSessionDispatcher extends Dispatcher<PlayerSession> {
    private final PlayerSessionManager playerSessionManager;

    @Inject
    public CreatePlayerSessionDispatcher(ObjectMapper jsonObjectMapper, CreatePlayerSessionBusinessValidator validator,
            PlayerSessionManager playerSessionManager) {
        super(jsonObjectMapper, PlayerSession.class, validator);
        this.playerSessionManager = playerSessionManager;
    }

    @Override
    protected Map<String, Object> run(PlayerSession playerSession) {
        // The check throws when the game session has no room for one more player, for example when
        // its one place is already taken by a RESERVED session, so nothing is created then.
        playerSessionManager.ensurePlayersCanJoin(1, playerSession.getGameSessionId());
        // The manager fills in the passed object, which then becomes the answer.
        playerSessionManager.createPlayerSession(playerSession, playerSession.getGameSessionId());
        return ImmutableMap.of("PlayerSession", playerSession);
    }
}
