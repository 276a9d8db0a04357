/*
 * Handles CreateGameSession by passing the validated game session to the game session manager and
 * answering with that same object under the key GameSession.
 */
package com.amazon.gamelift.dispatchers;

import com.amazon.gamelift.managers.GameSessionManager;
import com.amazon.gamelift.pojos.GameSession;
import com.amazon.gamelift.validators.CreateGameSessionBusinessValidator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Inject;

public class CreateGameSessionDispatcher extends Dispatcher<GameSession> {
    private final GameSessionManager gameSessionManager;

    @Inject
    public CreateGameSessionDispatcher(ObjectMapper jsonObjectMapper, CreateGameSessionBusinessValidator validator,
            GameSessionManager gameSessionManager) {
        super(jsonObjectMapper, GameSession.class, validator);
        this.gameSessionManager = gameSessionManager;
    }

    @Override
    protected Map<String, Object> run(GameSession gameSession) {
        // The manager fills in the object it is given, so the status, port and address it sets
        // appear in the answer, as the tests check.
        gameSessionManager.createGameSession(gameSession);
        return ImmutableMap.of("GameSession", gameSession);
    }
}
