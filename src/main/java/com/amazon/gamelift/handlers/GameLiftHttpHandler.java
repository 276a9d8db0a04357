/*
 * Routes each HTTP request to a dispatcher by the X-Amz-Target value, and writes either the answer
 * or an error body as the response. handle reads the whole body as UTF-8, looks the target up in a
 * map fixed at construction, picks the status from the outcome and always sends the x-amz-json-1.1
 * content type. No mutable state is shared between requests.
 */
package com.amazon.gamelift.handlers;

import com.amazon.gamelift.dispatchers.CreateGameSessionDispatcher;
import com.amazon.gamelift.dispatchers.CreatePlayerSessionDispatcher;
import com.amazon.gamelift.dispatchers.CreatePlayerSessionsDispatcher;
import com.amazon.gamelift.dispatchers.DescribeGameSessionsDispatcher;
import com.amazon.gamelift.dispatchers.DescribePlayerSessionsDispatcher;
import com.amazon.gamelift.dispatchers.Dispatcher;
import com.amazonaws.services.gamelift.model.InternalServiceException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client API: a POST whose X-Amz-Target header names the operation, with its JSON input as
 * the body. The operation's dispatcher answers 200 with its JSON output. What a dispatcher throws
 * is answered as {"__type": the exception's simple name, "message": its message}: 500 for an
 * internal error, 400 for the rest, an unknown operation included.
 */
public class GameLiftHttpHandler implements HttpHandler {
    private static final Logger log = LoggerFactory.getLogger(GameLiftHttpHandler.class);

    private static final String TARGET_HEADER = "X-Amz-Target";
    private static final String CONTENT_TYPE = "application/x-amz-json-1.1";

    private final ObjectMapper jsonObjectMapper;
    /**
     * Keys are full target values such as GameLift.CreateGameSession; any other value, or a
     * missing header, finds no dispatcher.
     */
    private final Map<String, Dispatcher<?>> dispatchers;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst(TARGET_HEADER);
        // The body is read before routing, so it is logged even for an unknown operation.
        String input = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log.info("Received {}: {}", target, input);

        Dispatcher<?> dispatcher = dispatchers.get(target);
        int status = 200;
        String output;
        if (dispatcher == null) {
            status = 400;
            // For example, target GameLift.DeleteFleet is answered with 400 and the message
            // Unknown operation: GameLift.DeleteFleet; a missing header gives Unknown operation:
            // null.
            output = error("UnknownOperationException", String.format("Unknown operation: %s", target));
        } else {
            try {
                output = dispatcher.enact(input);
            } catch (InternalServiceException e) {
                status = 500;
                output = error(e);
            } catch (IOException | RuntimeException e) {
                status = 400;
                output = error(e);
            }
        }
        log.info("Answering {} with {}: {}", target, status, output);

        // The length is taken from the encoded bytes, since a non-ASCII character takes more than
        // one byte in UTF-8.
        byte[] body = output.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPE);
        // Headers must be set before this call, which also fixes the body length.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream responseBody = exchange.getResponseBody()) {
            responseBody.write(body);
        }
    }

    private String error(Exception e) throws IOException {
        return error(e.getClass().getSimpleName(), e.getMessage());
    }

    /**
     * A null message becomes an empty string, since ImmutableMap.of rejects null values and the
     * answer always carries a message.
     */
    private String error(String type, String message) throws IOException {
        return jsonObjectMapper.writeValueAsString(
                ImmutableMap.of("__type", type, "message", StringUtils.defaultString(message)));
    }

    @Inject
    public GameLiftHttpHandler(ObjectMapper jsonObjectMapper,
            CreateGameSessionDispatcher createGameSessionDispatcher,
            DescribeGameSessionsDispatcher describeGameSessionsDispatcher,
            CreatePlayerSessionDispatcher createPlayerSessionDispatcher,
            CreatePlayerSessionsDispatcher createPlayerSessionsDispatcher,
            DescribePlayerSessionsDispatcher describePlayerSessionsDispatcher) {
        this.jsonObjectMapper = jsonObjectMapper;
        this.dispatchers = ImmutableMap.of(
                "GameLift.CreateGameSession", createGameSessionDispatcher,
                "GameLift.DescribeGameSessions", describeGameSessionsDispatcher,
                "GameLift.CreatePlayerSession", createPlayerSessionDispatcher,
                "GameLift.CreatePlayerSessions", createPlayerSessionsDispatcher,
                "GameLift.DescribePlayerSessions", describePlayerSessionsDispatcher);
    }
}
