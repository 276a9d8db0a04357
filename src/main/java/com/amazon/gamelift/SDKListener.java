/*
 * Declares the callbacks needed to answer a game server SDK over a Socket.IO connection. Two
 * callbacks cover the connection lifecycle and twelve cover SDK messages. Each message callback
 * receives the client, the raw payload bytes and an acknowledgement handle, and the reply goes
 * back through that handle.
 */
package com.amazon.gamelift;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;

public interface SDKListener {
    // ControlEvents
    void onConnect(SocketIOClient client);

    void onDisconnect(SocketIOClient client);

    /**
     * In the implementation shown, data holds a serialized protobuf message, and ackRequest is the
     * only channel for replying.
     */
    void onProcessReady(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onProcessEnding(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onGameSessionActivate(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onGameSessionTerminate(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onUpdatePlayerSessionCreationPolicy(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onAcceptPlayerSession(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onRemovePlayerSession(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onReportHealth(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onDescribePlayerSessionsRequest(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onBackfillMatchmakingRequest(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onStopMatchmakingRequest(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onGetInstanceCertificate(SocketIOClient client, byte[] data, AckRequest ackRequest);
}
