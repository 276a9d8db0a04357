/*
 * Turns a request outcome into an acknowledgement for a socket.io client, in the shape that
 * client's SDK version understands. Each public send method builds a GameLiftResponse with a
 * status of OK, ERROR_400 or ERROR_500 and hands it to sendAckResponse. That method asks
 * SDKVersionResolver whether the client supports modeled acks, then sends either a bare boolean or
 * the response printed as JSON.
 */
package com.amazon.gamelift.util;

import com.amazon.whitewater.auxproxy.pbuffer.Sdk;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class AckResponseSender {
    private static final Logger log = LoggerFactory.getLogger(AckResponseSender.class);
    private static final JsonFormat.Printer JSON_PRINTER = JsonFormat.printer();

    @VisibleForTesting
    static final boolean SUCCESS = true;
    @VisibleForTesting
    static final boolean FAILURE = false;
    @VisibleForTesting
    static final String GAMELIFT_FAILURE_MESSAGE = "GameLift failed to process the request";

    private final SDKVersionResolver sdkVersionResolver;

    @Inject
    public AckResponseSender(SDKVersionResolver sdkVersionResolver) {
        this.sdkVersionResolver = sdkVersionResolver;
    }

    /**
     * Sends an OK response whose responseData is the empty string.
     */
    public void sendSuccess(AckRequest ackRequest, SocketIOClient client) {
        sendSuccess(ackRequest, client, "");
    }

    public void sendSuccess(AckRequest ackRequest, SocketIOClient client, String responseData) {
        Sdk.GameLiftResponse response =  Sdk.GameLiftResponse.newBuilder()
                .setStatus(Sdk.GameLiftResponse.Status.OK)
                .setResponseData(responseData)
                .build();
        sendAckResponse(ackRequest, client, response);
    }

    public void sendCustomerError(AckRequest ackRequest, SocketIOClient client, String errorMessage) {
        Sdk.GameLiftResponse response = Sdk.GameLiftResponse.newBuilder()
                .setStatus(Sdk.GameLiftResponse.Status.ERROR_400)
                .setErrorMessage(errorMessage)
                .build();

        sendAckResponse(ackRequest, client, response);
    }

    public void sendInternalServiceError(AckRequest ackRequest, SocketIOClient client) {
        Sdk.GameLiftResponse response = Sdk.GameLiftResponse.newBuilder()
                .setStatus(Sdk.GameLiftResponse.Status.ERROR_500)
                .setErrorMessage(GAMELIFT_FAILURE_MESSAGE)
                .build();
        sendAckResponse(ackRequest, client, response);
    }

    @VisibleForTesting
    void sendAckResponse(AckRequest ackRequest, SocketIOClient client, Sdk.GameLiftResponse response) {
        if (!sdkVersionResolver.isModeledAckSupported(client)) {
            Sdk.GameLiftResponse.Status status = response.getStatus();
            Boolean responseCode = status == Sdk.GameLiftResponse.Status.OK ? SUCCESS : FAILURE;
            ackRequest.sendAckData(responseCode);
        } else {
            try {
                ackRequest.sendAckData(SUCCESS, JSON_PRINTER.print(response));
            } catch (InvalidProtocolBufferException e) {
                log.error("Failed to parse response JSON");
            }
        }
    }
}
