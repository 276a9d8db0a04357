/*
 * One object serves as both input and answer: the client's fields are parsed into it, the manager
 * sets the rest, and it is written back.
 */
package com.amazon.gamelift.pojos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A game session as the client API reads and answers it: CreateGameSession's input, and the
 * game session that CreateGameSession and DescribeGameSessions answer.
 */
@Getter
@Setter
public class GameSession {
    private String gameSessionId;
    private String fleetId;
    private String aliasId;
    private String idempotencyToken;
    /**
     * Without this, the naming rule would give the key GameSessionName.
     */
    @JsonProperty("Name")
    private String gameSessionName;
    private Integer maximumPlayerSessionCount;
    private List<GameProperty> gameProperties;
    private String gameSessionData;
    private String matchmakerData;
    private String ipAddress;
    private Integer port;
    private String dnsName;
    /**
     * The key is Status, not GameStatus.
     */
    @JsonProperty("Status")
    private String gameStatus;
}
