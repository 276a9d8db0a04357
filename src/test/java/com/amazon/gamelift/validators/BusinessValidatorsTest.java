/*
 * Calls each request validator on its own and checks both which input it rejects and the order in
 * which its checks run, by setting one field after each rejection. rejection asserts the exception
 * type and returns its message so the text can be compared too. Several cases show whether a field
 * counts by presence or by content: some validators accept an empty string or empty list, and
 * others reject it.
 */
package com.amazon.gamelift.validators;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazon.gamelift.pojos.CreatePlayerSessionsInput;
import com.amazon.gamelift.pojos.DescribeGameSessionsInput;
import com.amazon.gamelift.pojos.DescribePlayerSessionsInput;
import com.amazon.gamelift.pojos.GameSession;
import com.amazon.gamelift.pojos.PlayerSession;
import com.amazonaws.services.gamelift.model.InvalidRequestException;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class BusinessValidatorsTest {

    /**
     * Fails the test if validate does not throw the given type; the input is left as it is.
     */
    private static <T> String rejection(Class<? extends RuntimeException> type, BusinessValidator<T> validator, T input) {
        return assertThrows(type, () -> validator.validate(input)).getMessage();
    }

    @Test
    void createGameSessionRejectsAliasThenIdWithTokenThenMissingFleetOrMaximum() {
        CreateGameSessionBusinessValidator validator = new CreateGameSessionBusinessValidator();
        GameSession gameSession = new GameSession();
        // An alias is refused before any other check, even with fleet and maximum still missing.
        gameSession.setAliasId("alias-1");
        rejection(UnsupportedOperationException.class, validator, gameSession);

        gameSession.setAliasId(null);
        gameSession.setIdempotencyToken("token");
        gameSession.setGameSessionId("id");
        // Giving both an idempotency token and a game session id is refused.
        assertEquals("Field GameSessionId is deprecated for field IdempotencyToken. You only need to specify "
                + "IdempotencyToken and leave GameSessionId empty.", rejection(InvalidRequestException.class, validator, gameSession));

        gameSession.setGameSessionId(null);
        assertEquals("FleetId is required for CreateGameSession. For GameLiftLocal any FleetId can be used.",
                rejection(InvalidRequestException.class, validator, gameSession));

        gameSession.setFleetId("fleet-1");
        assertEquals("MaximumPlayerSessionCount is required for CreateGameSession.",
                rejection(InvalidRequestException.class, validator, gameSession));

        // Zero passes, so the check is for presence, not for a positive count.
        gameSession.setMaximumPlayerSessionCount(0);
        assertDoesNotThrow(() -> validator.validate(gameSession));
    }

    @Test
    void describeGameSessionsRejectsPagingAndNeedsExactlyOneOfFleetAndGameSession() {
        DescribeGameSessionsBusinessValidator validator = new DescribeGameSessionsBusinessValidator();
        DescribeGameSessionsInput input = new DescribeGameSessionsInput();
        input.setFleetId("fleet-1");
        input.setLimit(1);
        assertEquals("GameLift Local does not support Limits.", rejection(UnsupportedOperationException.class, validator, input));
        input.setLimit(null);
        // An empty next token is still refused, because presence alone is enough.
        input.setNextToken("");
        assertEquals("GameLift Local does not support next tokens.", rejection(UnsupportedOperationException.class, validator, input));
        input.setNextToken(null);
        input.setAliasId("alias-1");
        rejection(UnsupportedOperationException.class, validator, input);
        input.setAliasId(null);

        // With the fleet id still set, even an empty game session id counts as a second identifier
        // and is refused.
        input.setGameSessionId("");
        rejection(InvalidRequestException.class, validator, input);
        input.setFleetId(null);
        // An empty game session id alone is accepted, so only presence is checked here.
        assertDoesNotThrow(() -> validator.validate(input));
        input.setGameSessionId(null);
        // Giving neither identifier is refused as well.
        rejection(InvalidRequestException.class, validator, input);
    }

    @Test
    void createPlayerSessionNeedsPlayerThenGameSession() {
        CreatePlayerSessionBusinessValidator validator = new CreatePlayerSessionBusinessValidator();
        PlayerSession playerSession = new PlayerSession();
        // An empty player session is refused for the player id first.
        assertEquals("PlayerId is required for CreatePlayerSession.", rejection(InvalidRequestException.class, validator, playerSession));
        playerSession.setPlayerId("p1");
        assertEquals("GameSessionId is required for CreatePlayerSession.", rejection(InvalidRequestException.class, validator, playerSession));
        playerSession.setGameSessionId("g1");
        assertDoesNotThrow(() -> validator.validate(playerSession));
    }

    @Test
    void createPlayerSessionsNeedsAListOfPlayersThenGameSession() {
        CreatePlayerSessionsBusinessValidator validator = new CreatePlayerSessionsBusinessValidator();
        CreatePlayerSessionsInput input = new CreatePlayerSessionsInput();
        input.setGameSessionId("g1");
        // A null list of player ids is refused, but an empty list passes.
        assertEquals("At least one PlayerId is required for CreatePlayerSessions.", rejection(InvalidRequestException.class, validator, input));
        input.setPlayerIds(Collections.emptyList());
        assertDoesNotThrow(() -> validator.validate(input));
        // Here an empty game session id counts as missing, unlike in DescribeGameSessions.
        input.setGameSessionId("");
        assertEquals("GameSessionId is required for CreatePlayerSessions.", rejection(InvalidRequestException.class, validator, input));
    }

    @Test
    void describePlayerSessionsRejectsPagingFirstAndNeedsExactlyOneId() {
        DescribePlayerSessionsBusinessValidator validator = new DescribePlayerSessionsBusinessValidator();
        DescribePlayerSessionsInput input = new DescribePlayerSessionsInput();
        // Paging is refused before the identifiers are looked at, since no identifier is set yet.
        input.setLimit(5);
        assertEquals("GameLift Local does not support Limits.", rejection(UnsupportedOperationException.class, validator, input));
        input.setLimit(null);
        input.setNextToken("t");
        assertEquals("GameLift Local does not support next tokens.", rejection(UnsupportedOperationException.class, validator, input));
        input.setNextToken(null);

        // Having no identifier at all is refused.
        rejection(InvalidRequestException.class, validator, input);
        input.setPlayerId("p1");
        assertDoesNotThrow(() -> validator.validate(input));
        input.setPlayerSessionId("ps1");
        // Any two of player id, player session id and game session id are refused, so exactly one
        // is required.
        rejection(InvalidRequestException.class, validator, input);
        input.setPlayerId(null);
        input.setGameSessionId("g1");
        rejection(InvalidRequestException.class, validator, input);
        input.setPlayerSessionId(null);
        input.setPlayerId("p1");
        rejection(InvalidRequestException.class, validator, input);
    }
}
