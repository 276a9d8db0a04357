/*
 * Keeps an in-memory registry of game sessions keyed by session ID and moves each one through the
 * ACTIVATING, ACTIVE and TERMINATED status strings. Creating a session reserves a host process,
 * stamps the session with that process's port and loopback address, stores it, then asks the
 * process's SDK invoker to start it. If that start call throws, both the entry and the reservation
 * are rolled back. Lookups, filtering, activation and termination all work on the same concurrent
 * map, the only state shared between calls.
 */
package com.amazon.gamelift.managers;

import com.amazon.gamelift.pojos.GameSession;
import com.amazon.gamelift.pojos.HostProcess;
import com.amazonaws.services.gamelift.model.InternalServiceException;
import com.amazonaws.services.gamelift.model.InvalidRequestException;
import com.amazonaws.services.gamelift.model.NotFoundException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.annotations.VisibleForTesting;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Game session manager.
 */
@Singleton
public class GameSessionManager {

    private static final Logger log = LoggerFactory.getLogger(GameSessionManager.class);

    private final ObjectMapper jsonObjectMapper;
    private final HostProcessManager hostProcessManager;

    /**
     * In this class, entries are removed only when creation fails, so terminated sessions stay
     * here and still show up in lookups and listings.
     */
    private final Map<String, GameSession> gameSessions = new ConcurrentHashMap<>();

    @VisibleForTesting
    static final String ACTIVATING = "ACTIVATING";
    @VisibleForTesting
    static final String ACTIVE = "ACTIVE";
    @VisibleForTesting
    static final String TERMINATED = "TERMINATED";

    public void createGameSession(GameSession gameSession) {
        // The generated ARN is built before the blank checks run, even when it ends up unused.
        // Example: a token "abc" gives the ID "abc", while a null token and an empty ID fall
        // through to a new ARN.
        String gameSessionId = StringUtils.defaultIfBlank(
                gameSession.getIdempotencyToken(),
                StringUtils.defaultIfBlank(gameSession.getGameSessionId(), generateGameSessionArn(gameSession.getFleetId())));

        // The idempotency token takes precedence, then a supplied game session ID, then a generated ARN
        gameSession.setGameSessionId(gameSessionId);

        // The reservation is keyed by the chosen session ID, and the rollback below releases it by
        // that same ID.
        HostProcess hostProcess = hostProcessManager.reserveHostProcess(gameSessionId);
        updateGameSessionWithHostData(gameSession, hostProcess);
        gameSession.setGameStatus(ACTIVATING);
        // Map.put replaces any earlier session with the same ID, such as one created with a
        // repeated idempotency token.
        gameSessions.put(gameSession.getGameSessionId(), gameSession);

        // Game properties are sent as a JSON list, so null properties are sent as "[]".
        ObjectWriter gameSessionObjectWriter = jsonObjectMapper.writerFor(List.class);
        try {
            hostProcess.getSdkInvoker().startGameSessionRequest(gameSession.getGameSessionId(),
                    gameSession.getFleetId(),
                    gameSession.getGameSessionName(),
                    gameSession.getMaximumPlayerSessionCount(),
                    gameSessionObjectWriter.writeValueAsString(Optional.ofNullable(gameSession.getGameProperties()).orElse(Collections.emptyList())),
                    gameSession.getIpAddress(),
                    gameSession.getPort(),
                    gameSession.getGameSessionData(),
                    gameSession.getMatchmakerData(),
                    gameSession.getDnsName()
            );
        } catch (Exception e) {
            // Any failure removes the stored session and releases the reservation, so no session
            // points at a process that never started it. The original message is rethrown as an
            // InternalServiceException.
            log.error("An error occurred when calling SDK to create the game session: {}", e);
            gameSessions.remove(gameSession.getGameSessionId());
            hostProcessManager.removeReservation(gameSession.getGameSessionId());
            throw new InternalServiceException(e.getMessage());
        }
    }

    public GameSession getGameSession(String gameSessionId) {
        GameSession gameSession = gameSessions.get(gameSessionId);
        if (gameSession == null) {
            String errorMessage = String.format("GameSession: %s, not found!", gameSessionId);
            log.error(errorMessage);
            throw new NotFoundException(errorMessage);
        }

        return gameSession;
    }

    private void updateGameSessionWithHostData(GameSession gameSession, HostProcess hostProcess) {
        // Only the port differs between host processes, because the address and DNS name are fixed
        // to the local machine.
        gameSession.setIpAddress("127.0.0.1");
        gameSession.setPort(hostProcess.getPort());
        gameSession.setDnsName("localhost");
    }

    public boolean gameSessionExists(String gameSessionId) {
        // The null check comes first because ConcurrentHashMap.get throws NullPointerException on
        // a null key.
        return gameSessionId != null && gameSessions.get(gameSessionId) != null;
    }

    /*
     * Returns a list of GameSessions in the fleet which fulfill the filter. If no filter is provided,
     * this method returns all the GameSessions in the fleet
     */
    public List<GameSession> getFilteredGameSessions(String fleetId, String statusFilter) {
        // StringUtils.equals treats two nulls as equal, so a null fleetId matches only sessions
        // that have no fleet.
        List<GameSession> gameSessionList = new ArrayList<>(gameSessions.values());

        // Filter out all the sessions that belong to a different fleet.
        gameSessionList = gameSessionList.stream()
            .filter(gameSession -> StringUtils.equals(gameSession.getFleetId(), fleetId))
            .collect(Collectors.toList());

        // Only null skips status filtering. An empty string is a real filter that keeps only
        // sessions whose status is "".
        if (statusFilter == null) {
            return gameSessionList;
        }

        return gameSessionList
                .stream()
                .filter(gameSession -> StringUtils.equals(gameSession.getGameStatus(), statusFilter))
                .collect(Collectors.toList());
    }

    public void activateGameSession(String gameSessionId) {
        GameSession gameSession = gameSessions.get(gameSessionId);
        if (gameSession == null) {
            throw new NotFoundException(String.format("GameSession with id %s does not exist.", gameSessionId));
        }

        String gameSessionStatus = gameSession.getGameStatus();
        // Only ACTIVATING may become ACTIVE, so a second activation of the same session fails with
        // InvalidRequestException.
        if (StringUtils.equals(gameSessionStatus, ACTIVATING)) {
            gameSession.setGameStatus(ACTIVE);
        } else {
            throw new InvalidRequestException(String.format("GameSession current status is: %s, but must be: %s to activate.",
                    gameSessionStatus,
                    ACTIVATING));
        }
    }

    public void terminateGameSession(String gameSessionId) {
        GameSession gameSession = gameSessions.get(gameSessionId);
        if (gameSession == null) {
            throw new NotFoundException(String.format("GameSession with id %s does not exist.", gameSessionId));
        }

        // Termination works from any status and can be repeated, and the session stays in the map.
        gameSession.setGameStatus(TERMINATED);
    }

    /**
     * Creates a unique game session ARN.
     *
     * @param fleetId fleet the game session belongs to.
     * @return String unique game session ARN.
     */
    private String generateGameSessionArn(String fleetId) {
        // Example result: "arn:aws:gamelift:local::gamesession/fleet-1/gsess-" followed by a
        // random UUID. A null fleetId is formatted as "null".
        String gameSessionId = String.format("gsess-%s", UUID.randomUUID().toString());
        return String.format("arn:aws:gamelift:local::gamesession/%s/%s", fleetId, gameSessionId);
    }

    @VisibleForTesting
    Map<String, GameSession> getGameSessions() {
        // Returns the live map rather than a copy, so changes made through it affect this manager.
        return gameSessions;
    }

    @ConstructorProperties({"jsonObjectMapper", "hostProcessManager"})
    @Inject
    public GameSessionManager(ObjectMapper jsonObjectMapper, HostProcessManager hostProcessManager) {
        this.jsonObjectMapper = jsonObjectMapper;
        this.hostProcessManager = hostProcessManager;
    }
}
