/*
 * Tests the client API end to end. Each test starts a real HttpServer on a free local port with
 * the injector-built handler, registers one mocked game server process through ProcessFixture, and
 * posts requests as a client would. Fixture and server are rebuilt for each test, so no game or
 * player session carries over. Game sessions are activated by calling GameSessionManager directly,
 * since the mocked process sends nothing back.
 */
package com.amazon.gamelift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.verify;

import com.amazon.gamelift.handlers.GameLiftHttpHandler;
import com.amazon.gamelift.managers.GameSessionManager;
import com.amazon.gamelift.managers.ProcessFixture;
import com.corundumstudio.socketio.SocketIOClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The client API over HTTP, as StandAloneServer serves it, with one game server process ready.
 */
class ClientApiTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own fixture, injector and
     * managers.
     */
    private final ProcessFixture fixture = new ProcessFixture();
    /**
     * A default mapper is enough, since answers are only read as trees by their PascalCase keys.
     */
    private final ObjectMapper json = new ObjectMapper();
    private HttpServer server;
    /**
     * The ready process's mocked client, used to verify what was sent to it and to make sending
     * fail.
     */
    private SocketIOClient process;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which call reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", fixture.injector.getInstance(GameLiftHttpHandler.class));
        server.start();
        // 7777 is the port that the game session and player session answers are expected to carry.
        process = fixture.readyProcess("100", "5.0.0", 7777);
    }

    @AfterEach
    void stop() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
        fixture.close();
    }

    /**
     * Every answer, error or not, must have the expected status and the x-amz-json-1.1 content
     * type; the body is returned parsed.
     */
    private JsonNode call(String operation, String body, int status) throws Exception {
        HttpResponse<String> response = ProcessFixture.post(server.getAddress().getPort(), operation, body);
        // The body is the failure message, so a wrong status shows the error answer.
        assertEquals(status, response.statusCode(), response.body());
        assertEquals("application/x-amz-json-1.1", response.headers().firstValue("Content-Type").orElse(""));
        return json.readTree(response.body());
    }

    private String createActiveGameSession(int maximumPlayers) throws Exception {
        // Creation leaves the game session ACTIVATING; activating it through the manager is what
        // lets player sessions be created in it.
        String id = call("CreateGameSession",
                "{\"FleetId\":\"fleet-1\",\"MaximumPlayerSessionCount\":" + maximumPlayers + "}", 200)
                .at("/GameSession/GameSessionId").asText();
        fixture.injector.getInstance(GameSessionManager.class).activateGameSession(id);
        return id;
    }

    @Test
    void createGameSessionReservesTheReadyProcessAndSendsItTheStartRequest() throws Exception {
        // The answer already carries the process's port, address and DNS name while ACTIVATING,
        // and the process was sent the start request holding the new id.
        JsonNode gameSession = call("CreateGameSession", "{\"FleetId\":\"fleet-1\",\"Name\":\"g\","
                + "\"MaximumPlayerSessionCount\":4,\"GameProperties\":[{\"Key\":\"mode\",\"Value\":\"ffa\"}]}", 200)
                .get("GameSession");
        assertEquals("ACTIVATING", gameSession.get("Status").asText());
        assertEquals(7777, gameSession.get("Port").asInt());
        assertEquals("127.0.0.1", gameSession.get("IpAddress").asText());
        assertEquals("localhost", gameSession.get("DnsName").asText());
        assertEquals("g", gameSession.get("Name").asText());
        assertEquals("mode", gameSession.at("/GameProperties/0/Key").asText());
        verify(process).sendEvent(eq(SDKInvokerImpl.ACTIVATE_GAME_SESSION),
                contains(gameSession.get("GameSessionId").asText()));

        // The only process is now reserved, so a second game session finds no capacity; a request
        // without FleetId is answered with InvalidRequestException rather than a capacity error.
        assertEquals("FleetCapacityExceededException",
                call("CreateGameSession", "{\"FleetId\":\"fleet-1\",\"MaximumPlayerSessionCount\":4}", 400)
                        .get("__type").asText());
        assertEquals("InvalidRequestException",
                call("CreateGameSession", "{\"MaximumPlayerSessionCount\":4}", 400).get("__type").asText());
    }

    @Test
    void describeGameSessionsByIdOrByFleetAndStatus() throws Exception {
        String id = createActiveGameSession(4);
        // A lookup by id gives a one-item list. By fleet, the list is filtered by status, and an
        // unknown fleet gives an empty list while an unknown id is an error.
        assertEquals(id, call("DescribeGameSessions", "{\"GameSessionId\":\"" + id + "\"}", 200)
                .at("/GameSessions/0/GameSessionId").asText());
        assertEquals(1, call("DescribeGameSessions", "{\"FleetId\":\"fleet-1\",\"StatusFilter\":\"ACTIVE\"}", 200)
                .get("GameSessions").size());
        assertEquals(0, call("DescribeGameSessions", "{\"FleetId\":\"fleet-1\",\"StatusFilter\":\"TERMINATED\"}", 200)
                .get("GameSessions").size());
        assertEquals(0, call("DescribeGameSessions", "{\"FleetId\":\"fleet-2\"}", 200).get("GameSessions").size());
        assertEquals("NotFoundException",
                call("DescribeGameSessions", "{\"GameSessionId\":\"nope\"}", 400).get("__type").asText());
    }

    @Test
    void createPlayerSessionOnlyIntoAnActiveGameSession() throws Exception {
        // With only one place, the same body tests both the status rule and the full game session.
        String id = call("CreateGameSession", "{\"FleetId\":\"fleet-1\",\"MaximumPlayerSessionCount\":1}", 200)
                .at("/GameSession/GameSessionId").asText();
        String body = "{\"GameSessionId\":\"" + id + "\",\"PlayerId\":\"p1\"}";
        // The game session is still ACTIVATING, so the player session is refused.
        assertEquals("InvalidGameSessionStatusException", call("CreatePlayerSession", body, 400).get("__type").asText());

        fixture.injector.getInstance(GameSessionManager.class).activateGameSession(id);
        JsonNode playerSession = call("CreatePlayerSession", body, 200).get("PlayerSession");
        assertEquals("RESERVED", playerSession.get("Status").asText());
        assertEquals("p1", playerSession.get("PlayerId").asText());
        assertEquals(7777, playerSession.get("Port").asInt());
        assertTrue(playerSession.get("PlayerSessionId").asText().startsWith("psess-"));
        assertTrue(playerSession.get("CreationTime").isNumber());
        // The one place is now held by the RESERVED session, so the repeated request finds the
        // game session full.
        assertEquals("GameSessionFullException", call("CreatePlayerSession", body, 400).get("__type").asText());
    }

    @Test
    void createPlayerSessionsChecksRoomForAllPlayersAtOnce() throws Exception {
        String id = createActiveGameSession(2);
        // Three players into two places fails as a whole. The two-player request after it then
        // succeeds, which shows the failed request reserved nothing.
        assertEquals("GameSessionFullException", call("CreatePlayerSessions",
                "{\"GameSessionId\":\"" + id + "\",\"PlayerIds\":[\"a\",\"b\",\"c\"]}", 400).get("__type").asText());
        JsonNode playerSessions = call("CreatePlayerSessions",
                "{\"GameSessionId\":\"" + id + "\",\"PlayerIds\":[\"a\",\"b\"]}", 200).get("PlayerSessions");
        assertEquals(2, playerSessions.size());
        // Answers keep the order of PlayerIds.
        assertEquals("b", playerSessions.at("/1/PlayerId").asText());
        assertEquals("RESERVED", playerSessions.at("/1/Status").asText());
    }

    @Test
    void describePlayerSessionsByOneIdWithStatusFilter() throws Exception {
        String id = createActiveGameSession(4);
        String playerSessionId = call("CreatePlayerSessions",
                "{\"GameSessionId\":\"" + id + "\",\"PlayerIds\":[\"a\",\"b\"]}", 200).at("/PlayerSessions/0/PlayerSessionId").asText();

        assertEquals("a", call("DescribePlayerSessions", "{\"PlayerSessionId\":\"" + playerSessionId + "\"}", 200)
                .at("/PlayerSessions/0/PlayerId").asText());
        assertEquals(2, call("DescribePlayerSessions", "{\"GameSessionId\":\"" + id + "\"}", 200)
                .get("PlayerSessions").size());
        // Both sessions are still RESERVED, so an ACTIVE filter finds none.
        assertEquals(0, call("DescribePlayerSessions",
                "{\"GameSessionId\":\"" + id + "\",\"PlayerSessionStatusFilter\":\"ACTIVE\"}", 200).get("PlayerSessions").size());
        assertEquals(playerSessionId, call("DescribePlayerSessions", "{\"PlayerId\":\"a\"}", 200)
                .at("/PlayerSessions/0/PlayerSessionId").asText());
        // A player id given together with a game session id is refused, rather than resolved by
        // the order of choice.
        assertEquals("InvalidRequestException", call("DescribePlayerSessions",
                "{\"PlayerId\":\"a\",\"GameSessionId\":\"" + id + "\"}", 400).get("__type").asText());
    }

    @Test
    void failuresAreAnsweredWithTheirTypeAndStatus() throws Exception {
        // The target is checked before the body is parsed, so any body fits here.
        assertEquals("UnknownOperationException", call("DeleteFleet", "{}", 400).get("__type").asText());
        // Limit is a field of the input but is refused as unsupported, and answered with 400.
        assertEquals("UnsupportedOperationException",
                call("DescribeGameSessions", "{\"FleetId\":\"f\",\"Limit\":1}", 400).get("__type").asText());

        // A start request that cannot be sent is an internal error, and frees the process again.
        doThrow(new IllegalStateException("closed")).when(process).sendEvent(anyString(), any(Object[].class));
        // The IllegalStateException's message reaches the answer, while its type is reported as
        // InternalServiceException.
        JsonNode error = call("CreateGameSession", "{\"FleetId\":\"fleet-1\",\"MaximumPlayerSessionCount\":4}", 500);
        assertEquals("InternalServiceException", error.get("__type").asText());
        assertEquals("closed", error.get("message").asText());
        // The failed create leaves no game session in the fleet.
        assertEquals(0, call("DescribeGameSessions", "{\"FleetId\":\"fleet-1\"}", 200).get("GameSessions").size());
    }
}
