/*
 * Builds one injector per fixture and drives the listener it supplies with Mockito mocks in place
 * of socket clients, so tests can connect processes, send them protobuf events and read back the
 * acks. The session helpers go straight to managers from that same injector, and the tests rely on
 * those managers sharing state with the listener. post instead reaches a running HTTP server over
 * a real socket.
 */
package com.amazon.gamelift.managers;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.amazon.gamelift.SDKListenerImpl;
import com.amazon.gamelift.guice.GameLiftHttpHandlerModule;
import com.amazon.gamelift.pojos.GameSession;
import com.amazon.gamelift.pojos.PlayerSession;
import com.amazon.whitewater.auxproxy.pbuffer.Sdk;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.inject.Guice;
import com.google.inject.Injector;

import com.google.protobuf.MessageLite;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;

/**
 * The server's classes as the injector joins them, and game server processes as mocked
 * connections that its listener handles. Closing it drops the pending player-session timeouts,
 * which would otherwise hold the JVM's exit for a minute.
 */
public class ProcessFixture implements AutoCloseable {
    public final Injector injector = Guice.createInjector(new GameLiftHttpHandlerModule());
    public final SDKListenerImpl listener = injector.getInstance(SDKListenerImpl.class);

    /**
     * Connects a process and makes it ready and healthy on the given port.
     */
    public SocketIOClient readyProcess(String pid, String sdkVersion, int port) {
        SocketIOClient client = connect(pid, sdkVersion);
        // A plain mocked AckRequest drops the listener's answer; use send with an Ack to inspect
        // it.
        listener.onProcessReady(client, Sdk.ProcessReady.newBuilder().setPort(port).build().toByteArray(),
                mock(AckRequest.class));
        return client;
    }

    public SocketIOClient connect(String pid, String sdkVersion) {
        HandshakeData handshake = mock(HandshakeData.class);
        // The listener reads the process id and SDK version from these handshake URL parameters,
        // and SdkRulesTest also passes a null version.
        when(handshake.getSingleUrlParam("pID")).thenReturn(pid);
        when(handshake.getSingleUrlParam("sdkVersion")).thenReturn(sdkVersion);
        // The mock also records sendEvent calls, which SdkEventsTest verifies to read the start
        // requests sent to a process.
        SocketIOClient client = mock(SocketIOClient.class);
        when(client.getHandshakeData()).thenReturn(handshake);
        listener.onConnect(client);
        return client;
    }

    /**
     * Sends the process's event to its listener method and returns the ack it answers.
     */
    public static Ack send(Event event, SocketIOClient client, MessageLite message) {
        Ack ack = new Ack();
        event.on(client, message.toByteArray(), ack);
        return ack;
    }

    /**
     * Has the shape of the listener's event methods, so method references such as
     * listener::onReportHealth can be passed to send.
     */
    public interface Event {
        void on(SocketIOClient client, byte[] data, AckRequest ackRequest);
    }

    /**
     * An ack that keeps what it was answered with.
     */
    public static class Ack extends AckRequest {
        public List<Object> data;

        Ack() {
            // The base class gets no client, and the two overrides below never call into it.
            super(null, null);
        }

        @Override
        public boolean isAckRequested() {
            // Always true, so the listener always sends its answer here.
            return true;
        }

        @Override
        public void sendAckData(Object... objs) {
            // Each call replaces the list, so only the last answer is kept. In the tests, index 0
            // is the success flag and index 1 the payload.
            data = Arrays.asList(objs);
        }
    }

    @Override
    public void close() {
        injector.getInstance(PlayerSessionManager.class).getScheduler().shutdownNow();
    }

    /**
     * Creates a game session in fleet-1, with game session data, on a free process.
     */
    public String createGameSession(int maximumPlayers) {
        GameSession gameSession = new GameSession();
        gameSession.setFleetId("fleet-1");
        gameSession.setMaximumPlayerSessionCount(maximumPlayers);
        gameSession.setGameSessionData("data");
        // The manager fills in the game session id on this object, which is read back below. With
        // no free healthy process it throws FleetCapacityExceededException.
        injector.getInstance(GameSessionManager.class).createGameSession(gameSession);
        return gameSession.getGameSessionId();
    }

    public PlayerSession createPlayerSession(String gameSessionId) {
        PlayerSession playerSession = new PlayerSession();
        playerSession.setPlayerId("p1");
        // The manager sets the id, status and timeout task on this object, which callers then
        // inspect.
        injector.getInstance(PlayerSessionManager.class).createPlayerSession(playerSession, gameSessionId);
        return playerSession;
    }

    public static HttpResponse<String> post(int port, String operation, String body) throws Exception {
        // The X-Amz-Target header names the operation, and the body is its JSON request.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/"))
                .header("X-Amz-Target", "GameLift." + operation)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }
}
