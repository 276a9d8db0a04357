/*
 * Exercises the managers directly rather than through events. It covers which process a new game
 * session may reserve, how seats in a game session are counted, and how the
 * reserved-player-session timeout behaves. Timeout tasks are run by hand, so no test waits for the
 * scheduler.
 */
package com.amazon.gamelift.managers;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.gamelift.pojos.HostProcess;
import com.amazon.gamelift.pojos.PlayerSession;
import com.amazonaws.services.gamelift.model.FleetCapacityExceededException;
import com.amazonaws.services.gamelift.model.GameSessionFullException;
import com.amazonaws.services.gamelift.model.InvalidGameSessionStatusException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The rules that creating game and player sessions rests on.
 */
class SessionRulesTest {
    private final ProcessFixture fixture = new ProcessFixture();
    private final HostProcessManager hostProcessManager = fixture.injector.getInstance(HostProcessManager.class);
    private final GameSessionManager gameSessionManager = fixture.injector.getInstance(GameSessionManager.class);
    private final PlayerSessionManager playerSessionManager = fixture.injector.getInstance(PlayerSessionManager.class);

    @AfterEach
    void close() {
        fixture.close();
    }

    @Test
    void reserveHostProcessPicksOnlyAHealthyReadyFreeProcess() {
        // Three candidates: one connected but never ready, one ready but reporting unhealthy, and
        // one ready and healthy.
        fixture.connect("connected-only", "5.0.0");
        fixture.readyProcess("unhealthy", "5.0.0", 1);
        hostProcessManager.onReportHealth("unhealthy", false);
        fixture.readyProcess("ready", "5.0.0", 2);

        HostProcess reserved = hostProcessManager.reserveHostProcess("gs-1");
        assertSame(hostProcessManager.getHostProcesses().get("ready"), reserved);
        assertEquals("gs-1", hostProcessManager.getGameSessionIdByPid("ready"));
        // With the only eligible process taken, a second reservation fails.
        assertThrows(FleetCapacityExceededException.class, () -> hostProcessManager.reserveHostProcess("gs-2"));

        // Removing the reservation by game session id frees the same process for the next game
        // session.
        hostProcessManager.removeReservation("gs-1");
        assertSame(reserved, hostProcessManager.reserveHostProcess("gs-2"));
    }

    @Test
    void ensurePlayersCanJoinCountsReservedAndActiveSeatsOfAnActiveGameSession() {
        fixture.readyProcess("1", "5.0.0", 7777);
        String gameSessionId = fixture.createGameSession(3);
        // Players cannot join while the new session is still ACTIVATING.
        assertThrows(InvalidGameSessionStatusException.class, () -> playerSessionManager.ensurePlayersCanJoin(1, gameSessionId));

        gameSessionManager.activateGameSession(gameSessionId);
        playerSessionManager.activatePlayerSession(fixture.createPlayerSession(gameSessionId).getPlayerSessionId());
        fixture.createPlayerSession(gameSessionId);
        PlayerSession timedOut = fixture.createPlayerSession(gameSessionId);
        // Running the timeout directly marks this third session timed out without waiting.
        timedOut.getPlayerSessionTimeoutTask().run();

        // One ACTIVE and one RESERVED session fill two of three seats and the timed-out one does
        // not count, so 1 more fits and 2 do not.
        assertDoesNotThrow(() -> playerSessionManager.ensurePlayersCanJoin(1, gameSessionId));
        assertThrows(GameSessionFullException.class, () -> playerSessionManager.ensurePlayersCanJoin(2, gameSessionId));
    }

    @Test
    void aReservedPlayerSessionTimesOutUnlessAccepted() {
        fixture.readyProcess("1", "5.0.0", 7777);
        // A maximum of 2 leaves room for both player sessions created below.
        String gameSessionId = fixture.createGameSession(2);
        gameSessionManager.activateGameSession(gameSessionId);

        PlayerSession reserved = fixture.createPlayerSession(gameSessionId);
        // The task runs directly in place of the scheduler's delay.
        reserved.getPlayerSessionTimeoutTask().run();
        assertEquals(PlayerSessionManager.TIMEDOUT, reserved.getPlayerStatus());

        PlayerSession accepted = fixture.createPlayerSession(gameSessionId);
        playerSessionManager.activatePlayerSession(accepted.getPlayerSessionId());
        // Accepting cancels the timeout, and running the cancelled task afterwards leaves the
        // status ACTIVE.
        assertTrue(accepted.getPlayerSessionTimeoutTask().isCancelled());
        accepted.getPlayerSessionTimeoutTask().run();
        assertEquals(PlayerSessionManager.ACTIVE, accepted.getPlayerStatus());
    }
}
