/*
 * Pid and invoker are fixed at construction; port, health, readiness and reservation change later
 * through the Lombok setters.
 */
package com.amazon.gamelift.pojos;

import com.amazon.gamelift.SDKInvokerImpl;

import java.beans.ConstructorProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A game server process, reached through its invoker. reservedGameSessionId holds the id of the game
 * session it is reserved for, or "" while it is free.
 */
@Getter
@Setter
public class HostProcess {
    private final String pid;
    private final SDKInvokerImpl sdkInvoker;
    /**
     * port is 0 and both flags are false until they are set.
     */
    private int port;
    private boolean healthy;
    private boolean processReadyInvoked;
    private String reservedGameSessionId = "";

    @ConstructorProperties({"pid", "sdkInvoker"})
    public HostProcess(String pid, SDKInvokerImpl sdkInvoker) {
        this.pid = pid;
        this.sdkInvoker = sdkInvoker;
    }
}
