/*
 * Drives each game-server event through the listener and checks both the ack it returns and the
 * state left in the host-process, game-session and player-session managers. Every test starts with
 * process 100, SDK 5.0.0, ready on port 7777, so the first game session created lands on it.
 * Helpers parse acks as JSON-encoded GameLiftResponse messages and send activate, accept and
 * remove events from that process.
 */
package com.amazon.gamelift.managers;

import static com.amazon.gamelift.managers.ProcessFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;

import com.amazon.gamelift.SDKListenerImpl;
import com.amazon.gamelift.dispatchers.DescribePlayerSessionsDispatcher;
import com.amazon.gamelift.managers.ProcessFixture.Ack;
import com.amazon.gamelift.pojos.HostProcess;
import com.amazon.gamelift.pojos.PlayerSession;
import com.amazon.whitewater.auxproxy.pbuffer.Sdk;
import com.amazonaws.services.gamelift.model.FleetCapacityExceededException;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * Each event a game server process sends, through the listener as the injector builds it.
 */
class SdkEventsTest {
    /**
     * A well-formed matchmaking-configuration ARN; SdkRulesTest shows that a bare name or another
     * resource type is rejected.
     */
    static final String ARN = "arn:aws:gamelift:us-west-2::matchmakingconfiguration/cfg";

    /**
     * JUnit builds a new instance per test, so each test gets its own fixture and ready process.
     * Field order matters, since the later fields use fixture.
     */
    private final ProcessFixture fixture = new ProcessFixture();
    private final SDKListenerImpl listener = fixture.listener;
    private final HostProcessManager hostProcessManager = fixture.injector.getInstance(HostProcessManager.class);
    private final GameSessionManager gameSessionManager = fixture.injector.getInstance(GameSessionManager.class);
    private final SocketIOClient process = fixture.readyProcess("100", "5.0.0", 7777);

    @AfterEach
    void close() {
        fixture.close();
    }

    /**
     * An answered ack is true followed by JSON, which is merged into a GameLiftResponse builder.
     * An ack of any other form fails here.
     */
    static Sdk.GameLiftResponse response(Ack ack) throws InvalidProtocolBufferException {
        assertEquals(true, ack.data.get(0));
        Sdk.GameLiftResponse.Builder response = Sdk.GameLiftResponse.newBuilder();
        JsonFormat.parser().merge((String) ack.data.get(1), response);
        return response.build();
    }

    static void assertOk(Ack ack) throws InvalidProtocolBufferException {
        assertEquals(Sdk.GameLiftResponse.Status.OK, response(ack).getStatus());
    }

    /**
     * Customer errors come back with status ERROR_400 and the text in errorMessage.
     */
    static String customerError(Ack ack) throws InvalidProtocolBufferException {
        Sdk.GameLiftResponse response = response(ack);
        assertEquals(Sdk.GameLiftResponse.Status.ERROR_400, response.getStatus());
        return response.getErrorMessage();
    }

    private String createGameSession(boolean activate) throws InvalidProtocolBufferException {
        // Room for four players; the session stays ACTIVATING unless activate is true.
        String gameSessionId = fixture.createGameSession(4);
        if (activate) {
            assertOk(activate(gameSessionId));
        }
        return gameSessionId;
    }

    private Ack activate(String gameSessionId) {
        return send(listener::onGameSessionActivate, process,
                Sdk.GameSessionActivate.newBuilder().setGameSessionId(gameSessionId).build());
    }

    private Ack accept(String playerSessionId) {
        return send(listener::onAcceptPlayerSession, process,
                Sdk.AcceptPlayerSession.newBuilder().setPlayerSessionId(playerSessionId).build());
    }

    private Ack remove(String playerSessionId) {
        return send(listener::onRemovePlayerSession, process,
                Sdk.RemovePlayerSession.newBuilder().setPlayerSessionId(playerSessionId).build());
    }

    @Test
    void connectAndProcessReadyRegisterTheProcessFreeToHost() throws Exception {
        SocketIOClient client = fixture.connect("200", "5.0.0");
        HostProcess hostProcess = hostProcessManager.getHostProcesses().get("200");
        assertFalse(hostProcess.isProcessReadyInvoked());

        // ProcessReady goes through send so its ack can be checked, unlike readyProcess, which
        // discards it.
        assertOk(send(listener::onProcessReady, client, Sdk.ProcessReady.newBuilder().setPort(9000).build()));
        assertTrue(hostProcess.isProcessReadyInvoked());
        assertTrue(hostProcess.isHealthy());
        assertEquals(9000, hostProcess.getPort());
        // An empty string, not null, marks a process with no reserved game session.
        assertEquals("", hostProcess.getReservedGameSessionId());
    }

    @Test
    void reportHealthDecidesWhetherTheProcessIsPicked() throws Exception {
        // Process 100 is the only one, so once it reports unhealthy no process can host a new game
        // session.
        assertOk(send(listener::onReportHealth, process, Sdk.ReportHealth.newBuilder().setHealthStatus(false).build()));
        assertThrows(FleetCapacityExceededException.class, () -> createGameSession(false));

        assertOk(send(listener::onReportHealth, process, Sdk.ReportHealth.newBuilder().setHealthStatus(true).build()));
        createGameSession(false);
    }

    @Test
    void startRequestLeavesOutWhatTheProcessSdkVersionLacks() throws Exception {
        // The first session goes to process 100. Removing 100 forces the second onto process 300,
        // whose SDK version is 3.1.5.
        String gameSessionId = createGameSession(false);
        hostProcessManager.removeProcess("100");
        SocketIOClient oldProcess = fixture.readyProcess("300", "3.1.5", 8888);
        createGameSession(false);

        ArgumentCaptor<String> current = ArgumentCaptor.forClass(String.class);
        // The ActivateGameSession event is sent as JSON text, which is captured here and parsed
        // back.
        verify(process).sendEvent(eq("com.amazon.whitewater.auxproxy.pbuffer.ActivateGameSession"), current.capture());
        Sdk.ActivateGameSession.Builder request = Sdk.ActivateGameSession.newBuilder();
        JsonFormat.parser().merge(current.getValue(), request);
        assertEquals(gameSessionId, request.getGameSession().getGameSessionId());
        assertEquals(7777, request.getGameSession().getPort());
        assertEquals("127.0.0.1", request.getGameSession().getIpAddress());
        assertEquals("data", request.getGameSession().getGameSessionData());
        assertEquals("localhost", request.getGameSession().getDnsName());

        ArgumentCaptor<String> old = ArgumentCaptor.forClass(String.class);
        verify(oldProcess).sendEvent(eq("com.amazon.whitewater.auxproxy.pbuffer.ActivateGameSession"), old.capture());
        // Clearing reuses the builder so no field of the first request can leak into the check of
        // the second.
        request.clear();
        JsonFormat.parser().merge(old.getValue(), request);
        // The older process receives the game session with port, IP address, game session data and
        // DNS name not set at all.
        assertFalse(request.getGameSession().hasPort());
        assertFalse(request.getGameSession().hasIpAddress());
        assertFalse(request.getGameSession().hasGameSessionData());
        assertFalse(request.getGameSession().hasDnsName());
    }

    @Test
    void gameSessionActivateActivatesOnce() throws Exception {
        String gameSessionId = createGameSession(true);
        assertEquals("ACTIVE", gameSessionManager.getGameSession(gameSessionId).getGameStatus());
        // A second activation fails because the status is no longer ACTIVATING, and an unknown id
        // gets its own message.
        assertEquals("GameSession current status is: ACTIVE, but must be: ACTIVATING to activate.",
                customerError(activate(gameSessionId)));
        assertEquals("GameSession with id nope does not exist.", customerError(activate("nope")));
    }

    @Test
    void gameSessionTerminateEndsTheGameSessionAndItsActivePlayerSessions() throws Exception {
        String gameSessionId = createGameSession(true);
        PlayerSession active = fixture.createPlayerSession(gameSessionId);
        // The player session is accepted first so that termination meets an ACTIVE one.
        assertOk(accept(active.getPlayerSessionId()));

        assertOk(send(listener::onGameSessionTerminate, process,
                Sdk.GameSessionTerminate.newBuilder().setGameSessionId(gameSessionId).build()));
        assertEquals("TERMINATED", gameSessionManager.getGameSession(gameSessionId).getGameStatus());
        assertEquals("COMPLETED", active.getPlayerStatus());
        // Terminating also frees process 100, leaving its game session id empty.
        assertEquals("", hostProcessManager.getGameSessionIdByPid("100"));
    }

    @Test
    void acceptPlayerSessionActivatesAReservedOne() throws Exception {
        PlayerSession playerSession = fixture.createPlayerSession(createGameSession(true));
        assertOk(accept(playerSession.getPlayerSessionId()));
        assertEquals("ACTIVE", playerSession.getPlayerStatus());
        // Accepting cancels the timeout that would otherwise mark the reserved session timed out.
        assertTrue(playerSession.getPlayerSessionTimeoutTask().isCancelled());
        assertEquals("PlayerSession wih id nope not found.", customerError(accept("nope")));
    }

    @Test
    void removePlayerSessionCompletesAnActiveOne() throws Exception {
        PlayerSession playerSession = fixture.createPlayerSession(createGameSession(true));
        // Removal is refused while the session is still RESERVED; it has to be accepted first.
        assertEquals("Player session status must be ACTIVE, but is currently: RESERVED",
                customerError(remove(playerSession.getPlayerSessionId())));

        assertOk(accept(playerSession.getPlayerSessionId()));
        assertOk(remove(playerSession.getPlayerSessionId()));
        assertEquals("COMPLETED", playerSession.getPlayerStatus());
        // Completion also stamps a termination time.
        assertNotNull(playerSession.getTerminationTime());
    }

    @Test
    void describePlayerSessionsRequestAnswersAsTheClientApi() throws Exception {
        String gameSessionId = createGameSession(true);
        fixture.createPlayerSession(gameSessionId);
        Ack ack = send(listener::onDescribePlayerSessionsRequest, process,
                Sdk.DescribePlayerSessionsRequest.newBuilder().setGameSessionId(gameSessionId).build());
        // For this event the payload is the same string the HTTP DescribePlayerSessions dispatcher
        // returns for the equivalent JSON request, not a GameLiftResponse.
        assertEquals(true, ack.data.get(0));
        assertEquals(fixture.injector.getInstance(DescribePlayerSessionsDispatcher.class)
                .enact("{\"GameSessionId\":\"" + gameSessionId + "\"}"), ack.data.get(1));

        // An unknown player session id is a customer error in the usual GameLiftResponse form.
        assertEquals("PlayerSession: nope, not found.", customerError(send(listener::onDescribePlayerSessionsRequest,
                process, Sdk.DescribePlayerSessionsRequest.newBuilder().setPlayerSessionId("nope").build())));
    }

    @Test
    void updatePlayerSessionCreationPolicyIsAcknowledged() throws Exception {
        // The event is accepted even though no game session gs exists; only the ack status is
        // checked.
        assertOk(send(listener::onUpdatePlayerSessionCreationPolicy, process, Sdk.UpdatePlayerSessionCreationPolicy
                .newBuilder().setGameSessionId("gs").setNewPlayerSessionCreationPolicy("DENY_ALL").build()));
    }

    @Test
    void backfillMatchmakingAnswersTheGivenOrANewTicketId() {
        Sdk.BackfillMatchmakingRequest.Builder request = Sdk.BackfillMatchmakingRequest.newBuilder()
                .setGameSessionArn("gs").setMatchmakingConfigurationArn(ARN)
                .addPlayers(Sdk.Player.newBuilder().setPlayerId("p1"));
        // Without a ticket id, a new one of 36 characters is returned. The payload is the bare
        // ticket id, not GameLiftResponse JSON, and the call succeeds although game session gs was
        // never created.
        assertEquals(36, ((String) send(listener::onBackfillMatchmakingRequest, process, request.build()).data.get(1)).length());
        request.setTicketId("ticket-1");
        // A given ticket id is echoed back unchanged.
        assertEquals("ticket-1", send(listener::onBackfillMatchmakingRequest, process, request.build()).data.get(1));
    }

    @Test
    void stopMatchmakingIsAcknowledged() throws Exception {
        assertOk(send(listener::onStopMatchmakingRequest, process, Sdk.StopMatchmakingRequest.newBuilder()
                .setTicketId("ticket-1").setGameSessionArn("gs").setMatchmakingConfigurationArn(ARN).build()));
    }

    @Test
    void getInstanceCertificateMakesTheFilesOnceAndAnswersTheirPaths() throws Exception {
        // The files land in the working directory, so finally removes them whatever the outcome.
        try {
            Ack ack = send(listener::onGetInstanceCertificate, process, Sdk.GetInstanceCertificate.getDefaultInstance());
            assertEquals(true, ack.data.get(0));
            Sdk.GetInstanceCertificateResponse.Builder response = Sdk.GetInstanceCertificateResponse.newBuilder();
            JsonFormat.parser().merge((String) ack.data.get(1), response);
            // Paths are absolute and named after the files in the working directory, and the
            // hostname is localhost.
            assertEquals(new File("gameLiftLocalCertificate.pem").getAbsolutePath(), response.getCertificatePath());
            assertEquals(new File("gameLiftLocalCertificateChain.pem").getAbsolutePath(), response.getCertificateChainPath());
            assertEquals(new File("gameLiftLocalPrivateKey.pem").getAbsolutePath(), response.getPrivateKeyPath());
            assertEquals("localhost", response.getHostname());

            // The private key's modification time is taken before the second call. An equal time
            // afterwards and an identical ack show the files were reused rather than regenerated.
            long written = new File(response.getPrivateKeyPath()).lastModified();
            assertEquals(ack.data, send(listener::onGetInstanceCertificate, process,
                    Sdk.GetInstanceCertificate.getDefaultInstance()).data);
            assertEquals(written, new File(response.getPrivateKeyPath()).lastModified());
        } finally {
            CertificateRulesTest.deleteFiles();
        }
    }

    @Test
    void processEndingAndDisconnectEndTheProcessSessionsAndRemoveIt() throws Exception {
        String gameSessionId = createGameSession(true);
        PlayerSession playerSession = fixture.createPlayerSession(gameSessionId);
        assertOk(accept(playerSession.getPlayerSessionId()));
        // ProcessEnding from process 100 terminates its game session, completes its active player
        // session and unregisters the process.
        assertOk(send(listener::onProcessEnding, process, Sdk.ProcessEnding.getDefaultInstance()));
        assertEquals("TERMINATED", gameSessionManager.getGameSession(gameSessionId).getGameStatus());
        assertEquals("COMPLETED", playerSession.getPlayerStatus());
        assertFalse(hostProcessManager.getHostProcesses().containsKey("100"));

        // A second process is needed because 100 is gone, so the next game session lands on 400.
        SocketIOClient crashed = fixture.readyProcess("400", "5.0.0", 7778);
        String crashedGameSessionId = createGameSession(true);
        // A disconnect without ProcessEnding has the same effect on the process's game session and
        // registration.
        listener.onDisconnect(crashed);
        assertEquals("TERMINATED", gameSessionManager.getGameSession(crashedGameSessionId).getGameStatus());
        assertFalse(hostProcessManager.getHostProcesses().containsKey("400"));
    }
}
