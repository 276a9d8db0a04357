/*
 * Starts the Socket.IO server that game server processes connect to, with the listener that
 * handles their events; both are fixed at construction, and startSocketServer only wires them
 * together and starts them.
 */
package com.amazon.gamelift;

import com.corundumstudio.socketio.SocketIOServer;

import java.beans.ConstructorProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Socket.IO server that game server processes connect to, with the listener that handles
 * their events.
 */
public class SDKConnection {
    private static final Logger log = LoggerFactory.getLogger(SDKConnection.class);

    private final SocketIOServer server;
    private final SDKListener listener;

    /**
     * Registers the listener's annotated methods, then starts the server.
     */
    public void startSocketServer() {
        server.addListeners(listener);
        // The server starts only after addListeners, so the listener's handlers are in place
        // before any process can connect.
        server.start();
        log.info("GameLift SDK server (listens for GameLift server processes) has started on {}:{}",
                server.getConfiguration().getHostname(), server.getConfiguration().getPort());
    }

    @ConstructorProperties({"server", "listener"})
    public SDKConnection(SocketIOServer server, SDKListener listener) {
        this.server = server;
        this.listener = listener;
    }
}
