/*
 * Turns a start-game-session call into a protobuf ActivateGameSession request for one game server
 * process and sends it as a Socket.IO event on that process's connection. The game properties
 * arrive as JSON text and are read into protobuf properties. Each optional field is then set only
 * when the version resolver says this client's SDK supports it. The request is printed as protobuf
 * JSON, logged and sent. The client is fixed at construction, so an invoker only ever talks to one
 * process.
 */
package com.amazon.gamelift;

import com.amazon.gamelift.pojos.GameProperty;
import com.amazon.gamelift.util.SDKVersionResolver;
import com.amazon.whitewater.auxproxy.pbuffer.Sdk;
import com.corundumstudio.socketio.SocketIOClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.util.JsonFormat;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends requests to one game server process over its Socket.IO connection. What the process's SDK
 * version does not support is left out of a request.
 */
public class SDKInvokerImpl {
    private static final Logger log = LoggerFactory.getLogger(SDKInvokerImpl.class);
    private static final JsonFormat.Printer JSON_PRINTER = JsonFormat.printer();

    static final String ACTIVATE_GAME_SESSION = "com.amazon.whitewater.auxproxy.pbuffer.ActivateGameSession";

    private final SocketIOClient client;
    private final ObjectMapper jsonObjectMapper;
    private final SDKVersionResolver sdkVersionResolver;

    /**
     * Asks the process to start the game session. gameProperties is the JSON array of its
     * properties.
     */
    public void startGameSessionRequest(String gameSessionId, String fleetId, String name, Integer maxPlayers,
            String gameProperties, String ipAddress, Integer port, String gameSessionData, String matchmakerData,
            String dnsName) throws IOException {
        // gameSessionId, fleetId and maxPlayers are required: generated protobuf setters throw on
        // a null string, and a null Integer fails when it is unboxed.
        Sdk.GameSession.Builder gameSession = Sdk.GameSession.newBuilder()
                .setGameSessionId(gameSessionId)
                .setFleetId(fleetId)
                .setMaxPlayers(maxPlayers);
        if (name != null) {
            gameSession.setName(name);
        }
        // gameProperties must be a JSON array of key and value objects; "[]" adds no properties.
        for (GameProperty property : jsonObjectMapper.readValue(gameProperties, new TypeReference<List<GameProperty>>() { })) {
            gameSession.addGameProperties(Sdk.GameProperty.newBuilder()
                    .setKey(property.getKey())
                    .setValue(property.getValue()));
        }
        // Address and port are set together, and only for SDKs that support them, so both must be
        // non-null in that case.
        if (sdkVersionResolver.isIpPortSupported(client)) {
            gameSession.setIpAddress(ipAddress).setPort(port);
        }
        // A null value, or an SDK without the feature, leaves the field unset; the same holds for
        // matchmaker data below.
        if (gameSessionData != null && sdkVersionResolver.isDataSupported(client)) {
            gameSession.setGameSessionData(gameSessionData);
        }
        if (matchmakerData != null && sdkVersionResolver.isFlexMatchBackfillSupported(client)) {
            gameSession.setMatchmakerData(matchmakerData);
        }
        if (sdkVersionResolver.isTLSConnectionSupported(client)) {
            gameSession.setDnsName(dnsName);
        }

        // Protobuf's JSON printer leaves out fields that were never set, so the process receives
        // only the fields set above.
        String request = JSON_PRINTER.print(Sdk.ActivateGameSession.newBuilder().setGameSession(gameSession));
        log.info("Sending ActivateGameSession to {}: {}", client.getRemoteAddress(), request);
        client.sendEvent(ACTIVATE_GAME_SESSION, request);
    }

    @ConstructorProperties({"client", "jsonObjectMapper", "sdkVersionResolver"})
    public SDKInvokerImpl(SocketIOClient client, ObjectMapper jsonObjectMapper, SDKVersionResolver sdkVersionResolver) {
        this.client = client;
        this.jsonObjectMapper = jsonObjectMapper;
        this.sdkVersionResolver = sdkVersionResolver;
    }
}
