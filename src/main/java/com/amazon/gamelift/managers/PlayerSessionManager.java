/*
 * Creates and tracks player sessions in an in-memory map keyed by a generated id. Each session
 * moves from RESERVED to ACTIVE and then to COMPLETED. createPlayerSession copies connection
 * details from the game session held by GameSessionManager, marks the session RESERVED and
 * schedules its timeout task. activatePlayerSession cancels that task. completePlayerSession and
 * terminatePlayerSessions stamp a termination time. ensurePlayersCanJoin counts both RESERVED and
 * ACTIVE sessions against the game session's maximum, so it should run before creating sessions.
 */
package com.amazon.gamelift.managers;

import com.amazon.gamelift.pojos.GameSession;
import com.amazon.gamelift.pojos.PlayerSession;
import com.amazonaws.services.gamelift.model.GameSessionFullException;
import com.amazonaws.services.gamelift.model.InvalidGameSessionStatusException;
import com.amazonaws.services.gamelift.model.InvalidRequestException;
import com.amazonaws.services.gamelift.model.NotFoundException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.MoreExecutors;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PlayerSessionManager {

    private static final Logger log = LoggerFactory.getLogger(PlayerSessionManager.class);

    /**
     * Status values stored on PlayerSession; ACTIVE is also compared against the game session
     * status in ensurePlayersCanJoin.
     */
    public static final String RESERVED = "RESERVED";
    public static final String ACTIVE = "ACTIVE";
    public static final String COMPLETED = "COMPLETED";
    public static final String TIMEDOUT = "TIMEDOUT";

    /**
     * System property name whose value sets the scheduler's core thread count in the constructor.
     */
    static final String MAX_CONCURRENT_PLAYER_RESERVATIONS = "MaxConcurrentPlayerReservations";

    private static final String DEFAULT_THREAD_POOL_SIZE = "16";

    private final Map<String, PlayerSession> playerSessions;

    private GameSessionManager gameSessionManager;

    private ScheduledExecutorService scheduler;

    @Inject
    public PlayerSessionManager(GameSessionManager gameSessionManager) {
        this.playerSessions = new ConcurrentHashMap<>();
        this.gameSessionManager = gameSessionManager;

        // The property is parsed as an int, so a blank or absent value gives 16, and a non-numeric
        // one throws NumberFormatException when the manager is built.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
                Integer.parseInt(
                        StringUtils.defaultIfBlank(System.getProperty(MAX_CONCURRENT_PLAYER_RESERVATIONS), DEFAULT_THREAD_POOL_SIZE)));
        // Guava's exiting wrapper runs the pool on daemon threads, so pending timeout tasks do not
        // keep the JVM alive at shutdown.
        this.scheduler = MoreExecutors.getExitingScheduledExecutorService(executor);
    }

    public void createPlayerSession(PlayerSession playerSession, String gameSessionId) {
        GameSession gameSession = this.gameSessionManager.getGameSession(gameSessionId);
        log.info("Creating player session with id: {} for game session: {}", playerSession.getPlayerId(), gameSessionId);

        playerSession.setGameSessionId(gameSessionId);
        playerSession.setIpAddress(gameSession.getIpAddress());
        playerSession.setPort(gameSession.getPort());
        playerSession.setPlayerStatus(RESERVED);
        playerSession.setDnsName(gameSession.getDnsName());
        playerSession.setCreationTime(getAwsTimestamp());
        // Any id already on the passed object is overwritten with "psess-" plus a random UUID, so
        // putIfAbsent below effectively always inserts.
        playerSession.setPlayerSessionId(String.format("psess-%s", UUID.randomUUID().toString()));

        this.playerSessions.putIfAbsent(playerSession.getPlayerSessionId(), playerSession);

        // The session itself is wrapped as the Runnable, with result true; storing the task on the
        // session lets activatePlayerSession cancel it.
        playerSession.setPlayerSessionTimeoutTask(new FutureTask<>(playerSession, true));

        // Runs once, one minute after creation, unless cancelled first.
        this.scheduler.schedule(playerSession.getPlayerSessionTimeoutTask(), 1, TimeUnit.MINUTES);
    }

    public PlayerSession getPlayerSession(String playerSessionId) {
        PlayerSession playerSession = this.playerSessions.get(playerSessionId);
        if (playerSession == null) {
            String errorMessage = String.format("PlayerSession: %s, not found.", playerSessionId);
            log.error(errorMessage);
            throw new NotFoundException(errorMessage);
        }
        return playerSession;
    }

    /**
     * Works on a snapshot copy of the values; a null or empty statusFilter returns every session
     * of the game session.
     */
    public List<PlayerSession> getPlayerSessionsByGameSessionId(String gameSessionId, String statusFilter) {
        List<PlayerSession> playerSessionList = new ArrayList<>(this.playerSessions.values())
                .stream()
                .filter(playerSession -> playerSession.getGameSessionId().equals(gameSessionId))
                .collect(Collectors.toList());
        return filterByStatus(playerSessionList, statusFilter);
    }

    public List<PlayerSession> getPlayerSessionsByPlayerId(String playerId, String statusFilter) {
        List<PlayerSession> playerSessionList = new ArrayList<>(this.playerSessions.values())
                .stream()
                .filter(playerSession -> playerSession.getPlayerId().equals(playerId))
                .collect(Collectors.toList());
        return filterByStatus(playerSessionList, statusFilter);
    }

    public void activatePlayerSession(String playerSessionId) {
        PlayerSession playerSession = this.playerSessions.get(playerSessionId);
        if (playerSession == null) {
            throw new NotFoundException(String.format("PlayerSession wih id %s not found.", playerSessionId));
        }

        String playerSessionStatus = playerSession.getPlayerStatus();

        // Repeat activation is a no-op rather than an error.
        if (StringUtils.equals(playerSessionStatus, ACTIVE)) {
            // Player session already ACTIVE. Return.
            return;
        }

        if (StringUtils.equals(playerSessionStatus, RESERVED)) {
            // Cancel timeout task.
            if (playerSession.getPlayerSessionTimeoutTask() != null) {
                // cancel(true) also interrupts the task if it is already running; on a finished
                // task it has no effect.
                playerSession.getPlayerSessionTimeoutTask().cancel(true);
            }
            // Mark player session as active.
            playerSession.setPlayerStatus(ACTIVE);
            return;
        }

        // Reached for any status other than RESERVED or ACTIVE, for example COMPLETED, or any
        // value the timeout task may set.
        throw new InvalidRequestException(
                String.format("Player session status must be %s, but is currently: %s", RESERVED, playerSessionStatus));
    }

    public void completePlayerSession(String playerSessionId) {
        PlayerSession playerSession = this.playerSessions.get(playerSessionId);
        if (playerSession == null) {
            throw new NotFoundException(String.format("PlayerSession wih id %s not found.", playerSessionId));
        }

        String playerSessionStatus = playerSession.getPlayerStatus();

        // Repeat completion is a no-op rather than an error.
        if (StringUtils.equals(playerSessionStatus, COMPLETED)) {
            // Player session already COMPLETED. Return.
            return;
        }

        if (StringUtils.equals(playerSessionStatus, ACTIVE)) {
            // Set player session status to COMPLETED and set termination time.
            playerSession.setPlayerStatus(COMPLETED);
            playerSession.setTerminationTime(getAwsTimestamp());
            return;
        }

        // RESERVED sessions cannot be completed directly; they must be activated first.
        throw new InvalidRequestException(
                String.format("Player session status must be %s, but is currently: %s", ACTIVE, playerSessionStatus));
    }

    /**
     * Ensures that the provided game session has accommodation for the provided number of player session.
     *
     * Throws GameSessionFullException if there is no capacity.
     */
    public void ensurePlayersCanJoin(int numJoiningPlayers, String gameSessionId) {
        GameSession gameSession = this.gameSessionManager.getGameSession(gameSessionId);

        String gameSessionStatus = gameSession.getGameStatus();
        // The game session must itself be ACTIVE before capacity is checked at all.
        if (!StringUtils.equals(gameSessionStatus, ACTIVE)) {
            throw new InvalidGameSessionStatusException(
                    String
                            .format("GameSession: %s has status: %s. Players can only join ACTIVE game sessions.", gameSessionId, gameSessionStatus));
        }
        List<PlayerSession> activePlayerSessions = getPlayerSessionsByGameSessionId(gameSessionId, ACTIVE);
        List<PlayerSession> reservedPlayerSessions = getPlayerSessionsByGameSessionId(gameSessionId, RESERVED);
        // Reserved seats count as taken. Example: maximum 10, 6 active, 3 reserved: joining 1
        // gives 10 and passes, joining 2 gives 11 and throws.
        if (activePlayerSessions.size() + reservedPlayerSessions.size() + numJoiningPlayers
                > gameSession.getMaximumPlayerSessionCount()) {
            throw new GameSessionFullException(
                    String.format("GameSession: %s can not fit %d more players.", gameSessionId, numJoiningPlayers));
        }
    }

    /**
     * Only ACTIVE sessions are completed; RESERVED ones keep their status. All completed sessions
     * share one termination timestamp taken before the loop.
     */
    void terminatePlayerSessions(String gameSessionId) {
        Double terminateTime = getAwsTimestamp();
        this.getPlayerSessionsByGameSessionId(gameSessionId, ACTIVE)
                .forEach(playerSession -> {
                    log.info("Setting player session: {} to COMPLETED", playerSession.getPlayerSessionId());
                    playerSession.setPlayerStatus(COMPLETED);
                    playerSession.setTerminationTime(terminateTime);
                });
    }

    /**
     * Builds seconds with millisecond fraction as a Double: epochSecond 100 and toEpochMilli
     * 100045 give "100.045", parsed to 100.045; the %03d pads 5 ms to ".005".
     */
    private Double getAwsTimestamp() {
        Instant instant = Instant.now();
        return Double.parseDouble(
                String.format("%d.%03d", instant.getEpochSecond(), (instant.toEpochMilli() - TimeUnit.SECONDS.toMillis(instant.getEpochSecond()))));
    }

    @VisibleForTesting
    Map<String, PlayerSession> getPlayerSessions() {
        return this.playerSessions;
    }

    @VisibleForTesting
    ScheduledExecutorService getScheduler() {
        return this.scheduler;
    }

    /**
     * An empty or null filter returns the input list unchanged; otherwise statuses must match
     * exactly, case included.
     */
    private List<PlayerSession> filterByStatus(List<PlayerSession> playerSessionsList, String statusFilter) {
        if (StringUtils.isEmpty(statusFilter)) {
            return playerSessionsList;
        }
        return playerSessionsList
                .stream()
                .filter(playerSession -> playerSession.getPlayerStatus().equals(statusFilter))
                .collect(Collectors.toList());
    }

}
