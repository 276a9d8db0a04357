/*
 * Checks the rules every game-server event answer follows: which ack form a process gets by SDK
 * version, what an unparsable message returns, the order in which the two matchmaking requests are
 * validated, and that a failed termination leaves the process and its reservation in place. Each
 * test builds its own fixture and closes it afterwards.
 */
package com.amazon.gamelift.managers;

import static com.amazon.gamelift.managers.ProcessFixture.send;
import static com.amazon.gamelift.managers.SdkEventsTest.ARN;
import static com.amazon.gamelift.managers.SdkEventsTest.customerError;
import static com.amazon.gamelift.managers.SdkEventsTest.response;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.gamelift.SDKListenerImpl;
import com.amazon.whitewater.auxproxy.pbuffer.Sdk;
import com.corundumstudio.socketio.SocketIOClient;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The rules that the game-server side rests on.
 */
class SdkRulesTest {
    private final ProcessFixture fixture = new ProcessFixture();
    private final SDKListenerImpl listener = fixture.listener;

    @AfterEach
    void close() {
        fixture.close();
    }

    @Test
    void ackIsABareBooleanForSdkVersionsWithoutModeledAcksAndModeledOtherwise() throws Exception {
        // Versions 3.2.2 and null get bare booleans while 4.0.0 gets GameLiftResponse JSON, so the
        // cut-off lies above 3.2.2 and an unknown version is treated as old.
        SocketIOClient old = fixture.readyProcess("1", "3.2.2", 7777);
        SocketIOClient unknown = fixture.readyProcess("2", null, 7778);
        SocketIOClient current = fixture.readyProcess("3", "4.0.0", 7779);
        Sdk.ReportHealth health = Sdk.ReportHealth.newBuilder().setHealthStatus(true).build();
        Sdk.GameSessionActivate activate = Sdk.GameSessionActivate.newBuilder().setGameSessionId("nope").build();
        byte[] garbage = {(byte) 0xff};

        assertEquals(List.of(true), send(listener::onReportHealth, old, health).data);
        assertEquals(List.of(true), send(listener::onReportHealth, unknown, health).data);
        // With a bare-boolean ack, a failed request shows only as false, with no message.
        assertEquals(List.of(false), send(listener::onGameSessionActivate, old, activate).data);
        assertEquals(Sdk.GameLiftResponse.Status.OK, response(send(listener::onReportHealth, current, health)).getStatus());
        assertEquals("GameSession with id nope does not exist.", customerError(send(listener::onGameSessionActivate, current, activate)));

        // send needs a protobuf message, so the unparsable bytes go to onProcessReady directly
        // with a fresh Ack.
        ProcessFixture.Ack ack = new ProcessFixture.Ack();
        listener.onProcessReady(current, garbage, ack);
        // Input that fails to parse is a server error, ERROR_500, with a fixed generic message,
        // not a customer error.
        assertEquals(Sdk.GameLiftResponse.Status.ERROR_500, response(ack).getStatus());
        assertEquals("GameLift failed to process the request", response(ack).getErrorMessage());
    }

    @Test
    void backfillChecksGameSessionThenConfigurationThenItsArnThenPlayers() throws Exception {
        SocketIOClient process = fixture.readyProcess("1", "5.0.0", 7777);
        Sdk.BackfillMatchmakingRequest.Builder request = Sdk.BackfillMatchmakingRequest.newBuilder();
        // Each step sets the field the previous message named, so every check is reached only
        // after all earlier ones pass.
        String prefix = "Failed to BackfillMatchmakingRequest. ";
        assertEquals(prefix + "GameSessionId is empty and it is required.",
                customerError(send(listener::onBackfillMatchmakingRequest, process, request.build())));
        // The message names GameSessionId, while the field that satisfies it is GameSessionArn.
        request.setGameSessionArn("gs");
        assertEquals(prefix + "MatchmakingConfigurationArn is empty and it is required.",
                customerError(send(listener::onBackfillMatchmakingRequest, process, request.build())));
        request.setMatchmakingConfigurationArn("cfg");
        // A plain name is refused, so the ARN form is checked, not just presence.
        assertEquals(prefix + "MatchmakingConfigurationArn is not a valid arn.",
                customerError(send(listener::onBackfillMatchmakingRequest, process, request.build())));
        request.setMatchmakingConfigurationArn(ARN);
        // The player list is the last field checked.
        assertEquals(prefix + "PlayerList is null or empty and it is required.",
                customerError(send(listener::onBackfillMatchmakingRequest, process, request.build())));
    }

    @Test
    void stopChecksTicketThenGameSessionThenConfigurationThenItsArn() throws Exception {
        SocketIOClient process = fixture.readyProcess("1", "5.0.0", 7777);
        // The configuration cfg is invalid from the start, yet the first error is about the
        // ticket, which shows the ticket is checked first.
        Sdk.StopMatchmakingRequest.Builder request = Sdk.StopMatchmakingRequest.newBuilder()
                .setGameSessionArn("gs").setMatchmakingConfigurationArn("cfg");
        String prefix = "Failed to StopMatchmakingRequest. ";
        assertEquals(prefix + "TicketId is empty and it is required.",
                customerError(send(listener::onStopMatchmakingRequest, process, request.build())));
        request.setTicketId("ticket-1").clearGameSessionArn();
        assertEquals(prefix + "GameSessionId is empty and it is required.",
                customerError(send(listener::onStopMatchmakingRequest, process, request.build())));
        request.setGameSessionArn("gs").setMatchmakingConfigurationArn("");
        assertEquals(prefix + "MatchmakingConfigurationArn is empty and it is required.",
                customerError(send(listener::onStopMatchmakingRequest, process, request.build())));
        // A well-formed ARN whose resource type is not a matchmaking configuration is still
        // refused.
        request.setMatchmakingConfigurationArn("arn:aws:gamelift:us-west-2::widget/cfg");
        assertEquals(prefix + "MatchmakingConfigurationArn is not a valid arn.",
                customerError(send(listener::onStopMatchmakingRequest, process, request.build())));
    }

    @Test
    void aFailedTerminationKeepsTheProcessAndItsReservation() {
        HostProcessManager hostProcessManager = fixture.injector.getInstance(HostProcessManager.class);
        GameTerminationManager gameTerminationManager = fixture.injector.getInstance(GameTerminationManager.class);
        fixture.readyProcess("1", "5.0.0", 7777);
        // Process 1 is reserved for a game session the game session manager never created.
        hostProcessManager.reserveHostProcess("unknown-game-session");

        // Terminating that unknown session throws nothing out of the manager, but the reservation
        // stays.
        gameTerminationManager.handleGameSessionTerminate("unknown-game-session");
        assertEquals("unknown-game-session", hostProcessManager.getGameSessionIdByPid("1"));
        // Likewise, a disconnect for the process fails to end its session, and the process stays
        // registered.
        gameTerminationManager.handleProcessDisconnect("1");
        assertTrue(hostProcessManager.getHostProcesses().containsKey("1"));
    }
}
