/*
 * Receives Socket.IO events from game server processes, decodes each protobuf payload and forwards
 * it to the host-process, game-session, player-session or termination manager. The process ID
 * comes from the "pID" handshake URL parameter on every event, so connect, ready, health, ending
 * and disconnect all refer to the same key. A payload that fails to parse yields an
 * internal-service error. A not-found or invalid-request error from a manager yields a customer
 * error carrying the exception message, and success yields either a plain success ack or a JSON
 * body. Backfill and stop-matchmaking requests are validated and acknowledged here without any
 * manager call.
 */
package com.amazon.gamelift;

import com.amazon.gamelift.dispatchers.DescribePlayerSessionsDispatcher;
import com.amazon.gamelift.managers.CertificateManager;
import com.amazon.gamelift.managers.GameSessionManager;
import com.amazon.gamelift.managers.GameTerminationManager;
import com.amazon.gamelift.managers.HostProcessManager;
import com.amazon.gamelift.managers.PlayerSessionManager;
import com.amazon.gamelift.pojos.TLSCredentialsPaths;
import com.amazon.gamelift.util.AckResponseSender;
import com.amazon.gamelift.util.SDKVersionResolver;
import com.amazon.whitewater.auxproxy.pbuffer.Sdk;
import com.amazonaws.gamescale.arn.ArnParser;
import com.amazonaws.services.gamelift.model.InvalidRequestException;
import com.amazonaws.services.gamelift.model.NotFoundException;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.annotation.OnConnect;
import com.corundumstudio.socketio.annotation.OnDisconnect;
import com.corundumstudio.socketio.annotation.OnEvent;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.beans.ConstructorProperties;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class SDKListenerImpl implements SDKListener {
    private static final Logger log = LoggerFactory.getLogger(SDKListenerImpl.class);

    /**
     * Shared protobuf-to-JSON printer that turns the certificate response into the ack body.
     */
    private static final JsonFormat.Printer JSON_PRINTER = JsonFormat.printer();

    /**
     * Only handed to each new SDKInvokerImpl in onConnect; no handler here uses it directly.
     */
    private final ObjectMapper jsonObjectMapper;
    private final HostProcessManager hostProcessManager;
    private final GameSessionManager gameSessionManager;
    private final PlayerSessionManager playerSessionManager;
    private final GameTerminationManager gameTerminationManager;
    /**
     * Like the mapper, it is only passed into the per-connection SDKInvokerImpl.
     */
    private final SDKVersionResolver sdkVersionResolver;
    private final CertificateManager certificateManager;
    private final DescribePlayerSessionsDispatcher describePlayerSessionsDispatcher;
    /**
     * Checks the form of the matchmaking configuration ARN in the backfill and stop handlers.
     */
    private final ArnParser arnParser;
    /**
     * Sends success, customer-error and internal-service-error acks. The describe and certificate
     * handlers bypass it when they return a JSON body.
     */
    private final AckResponseSender ackResponseSender;

    @Override
    @OnConnect
    public void onConnect(SocketIOClient client) {
        log.info("SDK connected: {}", client.getRemoteAddress());

        // sdkVersion and sdkLanguage are read only for logging and do not change how the
        // connection is handled.
        String sdkVersion = client.getHandshakeData().getSingleUrlParam("sdkVersion");
        String sdkLanguage = client.getHandshakeData().getSingleUrlParam("sdkLanguage");
        String pid = parseProcessId(client);
        log.info("SDK pid is {}, sdkVersion is {} and sdkLanguage is {}", pid, sdkVersion, sdkLanguage);
        log.info("NOTE: Only SDK versions 3.1.5 and above are supported in GameLiftLocal!");

        // Registers the process under its pID with an invoker bound to this client, built from the
        // shared mapper and version resolver.
        hostProcessManager.onClientConnect(pid, new SDKInvokerImpl(client, jsonObjectMapper, sdkVersionResolver));
    }

    @Override
    @OnDisconnect
    public void onDisconnect(SocketIOClient client) {
        log.info("SDK disconnected: {}", client.getRemoteAddress());
        // Uses the same pID key as onConnect, so disconnect cleanup targets the process that
        // registered; onProcessEnding takes the same termination path.
        String pid = parseProcessId(client);
        gameTerminationManager.handleProcessDisconnect(pid);
    }

    @Override
    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.ProcessReady")
    public void onProcessReady
            (SocketIOClient client, byte[] data, AckRequest ackRequest) {
        log.info("onProcessReady received from: {} and ackRequest requested? {}",
                client.getRemoteAddress(), ackRequest.isAckRequested());
        try {
            // Parsing comes first, so malformed bytes change no manager state and the client gets
            // an internal-service error.
            Sdk.ProcessReady processReady = Sdk.ProcessReady.parseFrom(data);
            log.info("onProcessReady data: {}", processReady);

            // Records the port the game server reports, keyed by its pID.
            hostProcessManager.onProcessReady(parseProcessId(client), processReady.getPort());

            ackResponseSender.sendSuccess(ackRequest, client);
        } catch (InvalidProtocolBufferException e) {
            log.error("onProcessReady: Could not parse data.", e);
            ackResponseSender.sendInternalServiceError(ackRequest, client);
        }
    }

    @Override
    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.ProcessEnding")
    public void onProcessEnding(SocketIOClient client, byte[] data, AckRequest ackRequest) {
        log.info("onProcessEnding received from: {} and ackRequest requested? {}",
                client.getRemoteAddress(), ackRequest.isAckRequested());

        // The payload is not parsed; ending is treated like a disconnect for this pID and then
        // acknowledged as success.
        gameTerminationManager.handleProcessDisconnect(parseProcessId(client));

        ackResponseSender.sendSuccess(ackRequest, client);
    }

    @Override
    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.GameSessionActivate")
    public void onGameSessionActivate(SocketIOClient client, byte[] data, AckRequest ackRequest) {
        log.info("onGameSessionActivate received from: {} and ackRequest requested? {}",
                client.getRemoteAddress(), ackRequest.isAckRequested());
        try {
            Sdk.GameSessionActivate activateGameSession = Sdk.GameSessionActivate.parseFrom(data);
            // The manager is called before the data is logged, so a NotFound or InvalidRequest
            // error skips the data log and goes straight to a customer error.
            gameSessionManager.activateGameSession(activateGameSession.getGameSessionId());

            log.info("onGameSessionActivate data: {}", activateGameSession);

            ackResponseSender.sendSuccess(ackRequest, client);
        } catch (NotFoundException | InvalidRequestException e) {
            log.error("onGameSessionActivate: Unable to activate game session.", e);
            // The exception's own error message becomes the customer error text sent back to the
            // SDK.
            ackResponseSender.sendCustomerError(ackRequest, client, e.getErrorMessage());
        } catch (InvalidProtocolBufferException e) {
            log.error("onGameSessionActivate: Could not parse data.", e);
            ackResponseSender.sendInternalServiceError(ackRequest, client);
        }
    }

    @Override
    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.GameSessionTerminate")
    public void onGameSessionTerminate(SocketIOClient client, byte[] data, AckRequest ackRequest) {
        log.info("onGameSessionTerminate received from: {} and ackRequest requested? {}",
                client.getRemoteAddress(), ackRequest.isAckRequested());
        try {
            Sdk.GameSessionTerminate terminateGameSession = Sdk.GameSessionTerminate.parseFrom(data);
            // Termination goes through the termination manager, not the game session manager,
            // keyed here by game session ID rather than pID.
            gameTerminationManager.handleGameSessionTerminate(terminateGameSession.getGameSessionId());

            log.info("onGameSessionTerminate data: {}", terminateGameSession);

            ackResponseSender.sendSuccess(ackRequest, client);
        } catch (NotFoundException | InvalidRequestException e) {
            log.error("onGameSessionTerminate: Unable to terminate game session.", e);
            ackResponseSender.sendCustomerError(ackRequest, client, e.getErrorMessage());
        } catch (InvalidProtocolBufferException e) {
            log.error("onGameSessionTerminate: Could not parse data.", e);
            ackResponseSender.sendInternalServiceError(ackRequest, client);
        }
    }

    @Override
    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.UpdatePlayerSessionCreationPolicy")
    public void onUpdatePlayerSessionCreationPolicy(SocketIOClient client, byte[] data, AckRequest ackRequest) {
        log.info("onUpdatePlayerSessionPolicy received from: {} and ackRequest requested? {}",
                client.getRemoteAddress(), ackRequest.isAckRequested());
        try {
            Sdk.UpdatePlayerSessionCreationPolicy updatePlayerSessionPolicy =
                    Sdk.UpdatePlayerSessionCreationPolicy.parseFrom(data);

            log.info("onUpdatePlayerSessionPolicy data: {}", updatePlayerSessionPolicy);
            // Success is acknowledged as soon as the payload parses; the parsed policy is only
            // logged and is passed to no manager.
            ackResponseSender.sendSuccess(ackRequest, client);
        } catch (InvalidProtocolBufferException e) {
            log.error("onUpdatePlayerSessionPolicy: Could not parse data.", e);
            ackResponseSender.sendInternalServiceError(ackRequest, client);
        }
    }

    @Override
    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.AcceptPlayerSession")
    public void onAcceptPlayerSession(SocketIOClient client, byte[] data, AckRequest ackRequest) {
        log.info("onAcceptPlayerSession received from: {} and ackRequest requested? {}",
                client.getRemoteAddress(), ackRequest.isAckRequested());

        try {
            Sdk.AcceptPlayerSession acceptPlayerSession = Sdk.AcceptPlayerSession.parseFrom(data);
            // Marks the player session active by its ID; an unknown or invalid ID surfaces as a
            // customer error below.
            playerSessionManager.activatePlayerSession(acceptPlayerSession.getPlayerSessionId());

            log.info("onAcceptPlayerSession data: {}", acceptPlayerSession);

            ackResponseSender.sendSuccess(ackRequest, client);
        } catch (NotFoundException | InvalidRequestException e) {
            log.error("onAcceptPlayerSession: Unable to accept player session.", e);
            ackResponseSender.sendCustomerError(ackRequest, client, e.getErrorMessage());
        } catch (InvalidProtocolBufferException e) {
            log.error("onAcceptPlayerSession: Could not parse data.", e);
            ackResponseSender.sendInternalServiceError(ackRequest, client);
        }
    }

    @Override
    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.RemovePlayerSession")
    public void onRemovePlayerSession(SocketIOClient client, byte[] data, AckRequest ackRequest) {
        log.info("onRemovePlayerSession received from: {} and ackRequest requested? {}",
                client.getRemoteAddress(), ackRequest.isAckRequested());
        try {
            Sdk.RemovePlayerSession removePlayerSession = Sdk.RemovePlayerSession.parseFrom(data);
            // Removal is handled as completing the player session in the player session manager.
            playerSessionManager.completePlayerSession(removePlayerSession.getPlayerSessionId());

            log.info("onRemovePlayerSession data: {}", removePlayerSession);

            ackResponseSender.sendSuccess(ackRequest, client);
        } catch (NotFoundException | InvalidRequestException e) {
            log.error("onRemovePlayerSession: Unable to remove player session.", e);
            ackResponseSender.sendCustomerError(ackRequest, client, e.getErrorMessage());
        } catch (InvalidProtocolBufferException e) {
            log.error("onRemovePlayerSession: Could not parse data.", e);
            ackResponseSender.sendInternalServiceError(ackRequest, client);
        }
    }

    @Override
    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.DescribePlayerSessionsRequest")
    public void onDescribePlayerSessionsRequest(SocketIOClient client, byte[] data, AckRequest ackRequest) {
        log.info("onDescribePlayerSessionsRequest received from: {} and ackRequest requested? {}",
                client.getRemoteAddress(), ackRequest.isAckRequested());
        try {
            Sdk.DescribePlayerSessionsRequest describePlayerSessionsRequest = Sdk.DescribePlayerSessionsRequest
                    .parseFrom(data);

            log.info("onDescribePlayerSessionsRequest data: {}", describePlayerSessionsRequest);

            // Send DescribePlayerSessions with SDK JSON Input enacted successfully.
            String json = describePlayerSessionsDispatcher.enactWithSdkInput(describePlayerSessionsRequest);
            log.info("Sending json: {}", json);

            // The dispatcher already returns a JSON string, which is sent as the ack body with a
            // true flag instead of through ackResponseSender.
            ackRequest.sendAckData(true, json);
        } catch (InvalidProtocolBufferException e) {
            log.error("onDescribePlayerSessionsRequest: Could not parse data.", e);
            ackResponseSender.sendInternalServiceError(ackRequest, client);
        } catch (NotFoundException e) {
            log.error("onDescribePlayerSessionsRequest: Could not find player sessions.", e);
            ackResponseSender.sendCustomerError(ackRequest, client, e.getErrorMessage());
        }
    }

    @Override
    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.ReportHealth")
    public void onReportHealth
            (SocketIOClient client, byte[] data, AckRequest ackRequest) {
        // Unlike the other handlers, nothing is logged before parsing, so a malformed health
        // report appears only as the parse error.
        try {
            Sdk.ReportHealth reportHealth = Sdk.ReportHealth.parseFrom(data);
            // The status is a boolean. A report carrying false logs "unhealthy", and that false is
            // still forwarded for this pID.
            log.info("onReportHealth received from {} with health status: {}",
                    client.getRemoteAddress(),
                    reportHealth.getHealthStatus() ? "healthy" : "unhealthy");

            hostProcessManager.onReportHealth(parseProcessId(client), reportHealth.getHealthStatus());

            ackResponseSender.sendSuccess(ackRequest, client);
        } catch (InvalidProtocolBufferException e) {
            log.error("onReportHealth: Could not parse data.", e);
            ackResponseSender.sendInternalServiceError(ackRequest, client);
        }
    }

    /**
     * Returns whatever the client put in the pID handshake URL parameter; every handler keys its
     * process by this value.
     */
    private String parseProcessId(SocketIOClient client) {
        return client.getHandshakeData().getSingleUrlParam("pID");
    }

    @Override
    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.GetInstanceCertificate")
    public void onGetInstanceCertificate(SocketIOClient client, byte[] data, AckRequest ackRequest) {
        log.info("onGetInstanceCertificate received from {}", client.getRemoteAddress());

        // An empty Optional means no TLS credentials are available, and the client then gets a
        // bare false ack with no error text.
        Optional<TLSCredentialsPaths> credentials = certificateManager.getTLSCredentials();
        if (credentials.isPresent()) {
            Sdk.GetInstanceCertificateResponse.Builder response = Sdk.GetInstanceCertificateResponse.newBuilder();
            response.setCertificatePath(credentials.get().getCertificatePath());
            response.setCertificateChainPath(credentials.get().getCertificateChainPath());
            response.setPrivateKeyPath(credentials.get().getPrivateKeyPath());
            // The hostname is fixed to localhost whatever the client sent.
            response.setHostname("localhost");

            try {
                // The builder is printed directly. A print failure becomes an internal-service
                // error even though credentials were found.
                String json = JSON_PRINTER.print(response);
                log.info("Found valid credentials files{}", json);
                ackRequest.sendAckData(true, json);
            } catch (InvalidProtocolBufferException e) {
                log.error("onGetInstanceCertificate: Could not serialize response object.", e);
                ackResponseSender.sendInternalServiceError(ackRequest, client);
            }
        } else {
            ackRequest.sendAckData(false);
        }
    }

    @Override
    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.BackfillMatchmakingRequest")
    public void onBackfillMatchmakingRequest(SocketIOClient client, byte[] data, AckRequest ackRequest) {

        log.info("BackfillMatchmakingRequest received from: {} and ackRequest requested? {}",
                client.getRemoteAddress(), ackRequest.isAckRequested());

        // Declared outside the try so that parse failures return early and the validation below
        // runs outside the exception handler.
        Sdk.BackfillMatchmakingRequest backfillMatchmakingRequest;
        try {
            backfillMatchmakingRequest = Sdk.BackfillMatchmakingRequest.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            ackResponseSender.sendInternalServiceError(ackRequest, client);
            return;
        }

        log.info("BackfillMatchmakingRequest data: {}", backfillMatchmakingRequest);

        // Validation runs in a fixed order and stops at the first failure, sending one customer
        // error. The order is: session ARN present, configuration ARN present, configuration ARN
        // well-formed, then a non-empty player list.
        if (StringUtils.isEmpty(backfillMatchmakingRequest.getGameSessionArn())) {
            ackResponseSender.sendCustomerError(ackRequest, client,
                    "Failed to BackfillMatchmakingRequest. GameSessionId is empty and it is required.");
            return;
        }

        if (StringUtils.isEmpty(backfillMatchmakingRequest.getMatchmakingConfigurationArn())) {
            ackResponseSender.sendCustomerError(ackRequest, client,
                    "Failed to BackfillMatchmakingRequest. MatchmakingConfigurationArn is empty and it is required.");
            return;
        }

        // Only the configuration ARN is checked for ARN form; the game session ARN only needs to
        // be non-empty.
        if (!arnParser.isGameLiftArn(backfillMatchmakingRequest.getMatchmakingConfigurationArn())) {
            ackResponseSender.sendCustomerError(ackRequest, client,
                    "Failed to BackfillMatchmakingRequest. MatchmakingConfigurationArn is not a valid arn.");
            return;
        }

        if (CollectionUtils.isEmpty(backfillMatchmakingRequest.getPlayersList())) {
            ackResponseSender.sendCustomerError(ackRequest, client,
                    "Failed to BackfillMatchmakingRequest. PlayerList is null or empty and it is required.");
            return;
        }

        // A caller-supplied ticket ID is echoed back. An empty one is replaced by a random UUID,
        // so an empty ticketId returns a 36-character string such as 8-4-4-4-12 hex groups.
        String ticketId = StringUtils.isEmpty(backfillMatchmakingRequest.getTicketId()) ?
                UUID.randomUUID().toString() : backfillMatchmakingRequest.getTicketId();

        log.info("BackfillMatchmakingRequest calling BackfillMatchmaking for GameSession: {}",
                backfillMatchmakingRequest.getGameSessionArn());

        // The ticket ID itself is the ack payload, not a JSON object.
        ackRequest.sendAckData(true, ticketId);
    }

    @Override
    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.StopMatchmakingRequest")
    public void onStopMatchmakingRequest(SocketIOClient client, byte[] data, AckRequest ackRequest) {

        log.info("StopMatchmakingRequest received from: {} and ackRequest requested? {}",
                client.getRemoteAddress(), ackRequest.isAckRequested());

        Sdk.StopMatchmakingRequest stopMatchmakingRequest;
        try {
            stopMatchmakingRequest = Sdk.StopMatchmakingRequest.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            ackResponseSender.sendInternalServiceError(ackRequest, client);
            return;
        }

        log.info("StopMatchmakingRequest data: {}", stopMatchmakingRequest);

        // Uses the same first-failure order as backfill, but the ticket ID is required here and
        // checked first, and there is no player list check.
        if (StringUtils.isEmpty(stopMatchmakingRequest.getTicketId())) {
            ackResponseSender.sendCustomerError(ackRequest, client,
                    "Failed to StopMatchmakingRequest. TicketId is empty and it is required.");
            return;
        }

        if (StringUtils.isEmpty(stopMatchmakingRequest.getGameSessionArn())) {
            ackResponseSender.sendCustomerError(ackRequest, client,
                    "Failed to StopMatchmakingRequest. GameSessionId is empty and it is required.");
            return;
        }

        if (StringUtils.isEmpty(stopMatchmakingRequest.getMatchmakingConfigurationArn())) {
            ackResponseSender.sendCustomerError(ackRequest, client,
                    "Failed to StopMatchmakingRequest. MatchmakingConfigurationArn is empty and it is required.");
            return;
        }

        if (!arnParser.isGameLiftArn(stopMatchmakingRequest.getMatchmakingConfigurationArn())) {
            ackResponseSender.sendCustomerError(ackRequest, client,
                    "Failed to StopMatchmakingRequest. MatchmakingConfigurationArn is not a valid arn.");
            return;
        }

        log.info("StopMatchmakingRequest calling StopMatchmaking for GameSession: {}",
                stopMatchmakingRequest.getGameSessionArn());

        // Reaching this line means every required field was present and the configuration ARN
        // passed the check.
        ackResponseSender.sendSuccess(ackRequest, client);
    }

    @ConstructorProperties({"jsonObjectMapper", "hostProcessManager", "gameSessionManager", "playerSessionManager",
            "gameTerminationManager", "sdkVersionResolver", "certificateManager", "describePlayerSessionsDispatcher",
            "arnParser", "ackResponseSender"})
    @Inject
    public SDKListenerImpl(ObjectMapper jsonObjectMapper, HostProcessManager hostProcessManager,
            GameSessionManager gameSessionManager, PlayerSessionManager playerSessionManager,
            GameTerminationManager gameTerminationManager, SDKVersionResolver sdkVersionResolver,
            CertificateManager certificateManager, DescribePlayerSessionsDispatcher describePlayerSessionsDispatcher,
            ArnParser arnParser, AckResponseSender ackResponseSender) {
        this.jsonObjectMapper = jsonObjectMapper;
        this.hostProcessManager = hostProcessManager;
        this.gameSessionManager = gameSessionManager;
        this.playerSessionManager = playerSessionManager;
        this.gameTerminationManager = gameTerminationManager;
        this.sdkVersionResolver = sdkVersionResolver;
        this.certificateManager = certificateManager;
        this.describePlayerSessionsDispatcher = describePlayerSessionsDispatcher;
        this.arnParser = arnParser;
        this.ackResponseSender = ackResponseSender;
    }
}
