/*
 * Starts two local listeners. A Socket.IO server on a fixed port accepts game server SDK
 * connections handled by SDKListenerImpl, and an HTTP server on a configurable port routes every
 * request path to one GameLift client handler. Both take their collaborators from a single Guice
 * injector. Command-line parsing must succeed before either server starts.
 */
package com.amazon.gamelift;

import com.amazon.gamelift.guice.GameLiftHttpHandlerModule;
import com.amazon.gamelift.handlers.GameLiftHttpHandler;
import com.corundumstudio.socketio.AckMode;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ExceptionListenerAdapter;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpServer;

import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandAloneServer {
    private static final Logger log = LoggerFactory.getLogger(StandAloneServer.class);

    public static final String LOCALHOST = "localhost";
    /**
     * Fixed Socket.IO port for SDK connections; unlike the HTTP port it cannot be changed from the
     * command line.
     */
    private static final int PORT = 5757;
    private static final int HTTP_DEFAULT_PORT = 8080;

    /**
     * args4j writes -p into this field during parseLaunchParameters; without the flag the field
     * stays 8080.
     */
    @Option(name = "-p", usage = "Port on which the http server will listen.")
    private int httpServerPort = HTTP_DEFAULT_PORT;

    public static void main(String[] args) throws IOException {
        new StandAloneServer().doMain(args);
    }

    public void doMain(String[] args) throws IOException {
        // Parsing must come first, because it sets httpServerPort, which is read when the HTTP
        // server binds.
        if (!parseLaunchParameters(args)) {
            return;
        }

        Injector injector = Guice.createInjector(new GameLiftHttpHandlerModule());
        // The configuration comes from the injector, and its host, port and ack mode are
        // overwritten here before the server is built from it.
        Configuration configuration = injector.getInstance(Configuration.class);
        configuration.setHostname(LOCALHOST);
        configuration.setPort(PORT);
        // With manual ack mode the library does not ack events by itself, so the listener's
        // handlers must reply through AckRequest.
        configuration.setAckMode(AckMode.MANUAL);
        // Every exception on a socket channel gets the same warning, whatever its cause; returning
        // true tells the library it has been handled.
        configuration.setExceptionListener(new ExceptionListenerAdapter() {
            @Override
            public boolean exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
                log.warn("A process has disconnected abruptly. Is it possible a process was killed or crashed?");
                return true;
            }
        });
        SocketIOServer socketServer = new SocketIOServer(configuration);
        // The listener instance comes from the injector, so its managers are the ones bound in the
        // Guice module.
        SDKConnection connection = new SDKConnection(socketServer,
                injector.getInstance(SDKListenerImpl.class));
        connection.startSocketServer();
        // Binds the wildcard address on the chosen port. A backlog of 0 uses the system default.
        // If that fails, the socket server is stopped so its threads do not keep the process alive.
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(httpServerPort), 0);
        } catch (IOException e) {
            socketServer.stop();
            throw e;
        }
        // The root context matches every request path, so this one handler receives all client API
        // calls.
        server.createContext("/", injector.getInstance(GameLiftHttpHandler.class));
        server.setExecutor(null); // creates a default executor
        server.start();
        log.info("GameLift Client server (listens for GameLift client APIs) has started on http://localhost:{}", httpServerPort);
    }

    private boolean parseLaunchParameters(String[] args) {
        // Parses the arguments into this instance's @Option fields.
        final CmdLineParser parser = new CmdLineParser(this);
        try {
            parser.parseArgument(args);
            return true;
        } catch (CmdLineException e) {
            // handling of wrong arguments
            System.out.println(e.getMessage());
            // On a bad argument the error and usage go to standard output, and returning false
            // makes doMain stop before any server starts.
            parser.printUsage(System.out);
            System.out.println();
        }

        return false;
    }
}
