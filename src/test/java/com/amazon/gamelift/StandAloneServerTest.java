/*
 * Starts the stand-alone server twice from command-line arguments. The first run passes a
 * non-numeric port and checks that the usage text is printed and nothing listens. The second run
 * passes a free port and checks that both the HTTP endpoint and the listener on 5757 come up.
 */
package com.amazon.gamelift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.gamelift.managers.ProcessFixture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class StandAloneServerTest {

    @Test
    void badArgumentPrintsUsageAndStartsNothingWhileGoodOneStartsBothServers() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Output is captured so the usage message can be checked, and the finally block restores
        // the real stream even if doMain throws.
        System.setOut(new PrintStream(printed));
        try {
            new StandAloneServer().doMain(new String[] {"-p", "abc"});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("\"abc\" is not a valid value for \"-p\""));
        assertTrue(printed.toString().contains("Port on which the http server will listen."));
        // The result depends on nothing else on the machine already listening on 5757.
        assertFalse(listening(5757));

        int port;
        // Binding port 0 lets the OS pick a free port, and the socket is closed before doMain so
        // the server can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        new StandAloneServer().doMain(new String[] {"-p", String.valueOf(port)});
        assertTrue(listening(5757));
        // An empty body names neither a fleet nor a game session, so a 400 answer shows the HTTP
        // server is up on the chosen port and validating requests.
        assertEquals(400, ProcessFixture.post(port, "DescribeGameSessions", "{}").statusCode());
    }

    /**
     * Any IOException, a refused connection included, counts as not listening.
     */
    private static boolean listening(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
