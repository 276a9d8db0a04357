/*
 * The timeout task that wraps this object is kept on it, but is never written to JSON.
 */
package com.amazon.gamelift.pojos;

import com.amazon.gamelift.managers.PlayerSessionManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.FutureTask;

import lombok.Getter;
import lombok.Setter;

/**
 * A player session as the client API reads and answers it. It is also the Runnable of its own
 * timeout task: run while still RESERVED, it times out.
 */
@Getter
@Setter
public class PlayerSession implements Runnable {
    private String playerSessionId;
    private String playerId;
    private String gameSessionId;
    private String ipAddress;
    private Integer port;
    private String dnsName;
    @JsonProperty("Status")
    private String playerStatus;
    private Double creationTime;
    private Double terminationTime;
    @JsonIgnore
    private FutureTask<Boolean> playerSessionTimeoutTask;

    @Override
    public void run() {
        // Only a RESERVED session times out; one that has moved on, for example to ACTIVE, is left
        // as it is, so a late timeout does nothing. The constant comes first, so a null status
        // simply does not match.
        if (PlayerSessionManager.RESERVED.equals(playerStatus)) {
            playerStatus = PlayerSessionManager.TIMEDOUT;
        }
    }
}
