/*
 * Null means not given for every field, whether it was left out of the JSON or unset in the
 * protobuf request.
 */
package com.amazon.gamelift.pojos;

import lombok.Getter;
import lombok.Setter;

/**
 * DescribePlayerSessions' input, from the client API or from a game server process.
 */
@Getter
@Setter
public class DescribePlayerSessionsInput {
    private String playerSessionId;
    private String gameSessionId;
    private String playerId;
    private String playerSessionStatusFilter;
    private Integer limit;
    private String nextToken;
}
