package com.amazon.gamelift.managers;

import java.beans.ConstructorProperties;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager that handles game executable termination process.
 */
@Singleton
public class GameTerminationManager {
    private static final Logger log = LoggerFactory.getLogger(GameTerminationManager.class);

    private final HostProcessManager hostProcessManager;
    private final GameSessionManager gameSessionManager;
    private final PlayerSessionManager playerSessionManager;

    /**
     * Handles the process disconnect event, when SDK instance disconnected from Fleet API. The method terminates
     * all the player and game sessions in the process and then removes the host process. If the game session
     * cannot be terminated, the host process will not be removed.
     *
     * @param pid - process id.
     */
    public void handleProcessDisconnect(String pid) {
        log.info("Handling process disconnect event for PID: {}", pid);

        String gameSessionId = hostProcessManager.getGameSessionIdByPid(pid);
        // A null or empty ID means the process held no game session, so it is removed directly.
        if (StringUtils.isNotEmpty(gameSessionId)) {
            // Player sessions are terminated first, and they stay terminated even if the game
            // session termination below fails.
            playerSessionManager.terminatePlayerSessions(gameSessionId);
            if (!tryTerminateGameSession(gameSessionId)) {
                // Cannot fully terminate this game session so we don't remove the host process
                return;
            }
        }

        hostProcessManager.removeProcess(pid);
    }

    /**
     * Handles the game session termination, as well as all player sessions that belong to the game session.
     * After the game and player sessions are terminated, the host process reservation is removed as well.
     * In case the game session cannot be terminated, the reservation is kept.
     *
     * @param gameSessionId - game session id.
     */
    public void handleGameSessionTerminate(String gameSessionId) {
        log.info("Handling game session terminate event for game session: {}", gameSessionId);

        // This runs even when the game session does not exist. Termination then fails and the
        // reservation is kept.
        playerSessionManager.terminatePlayerSessions(gameSessionId);
        if (!tryTerminateGameSession(gameSessionId)) {
            // Cannot fully terminate this game session so we don't remove the reservation
            return;
        }

        hostProcessManager.removeReservation(gameSessionId);
    }

    private boolean tryTerminateGameSession(String gameSessionId) {
        try {
            // A NotFoundException from the game session manager is a RuntimeException, so it lands
            // here. That makes the caller skip its removal step.
            gameSessionManager.terminateGameSession(gameSessionId);
        } catch (RuntimeException e) {
            // Catch any runtime exception, including a game session that does not exist
            log.error("Failed to terminate game session.", e);
            return false;
        }

        return true;
    }

    @ConstructorProperties({"hostProcessManager", "gameSessionManager", "playerSessionManager"})
    @Inject
    public GameTerminationManager(HostProcessManager hostProcessManager,
                                  GameSessionManager gameSessionManager,
                                  PlayerSessionManager playerSessionManager) {
        this.hostProcessManager = hostProcessManager;
        this.gameSessionManager = gameSessionManager;
        this.playerSessionManager = playerSessionManager;
    }
}
