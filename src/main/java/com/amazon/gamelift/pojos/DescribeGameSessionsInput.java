/*
 * Fields left out of the request stay null, and the dispatcher treats a null id as not given.
 */
package com.amazon.gamelift.pojos;

import lombok.Getter;
import lombok.Setter;

/**
 * DescribeGameSessions' input.
 */
@Getter
@Setter
public class DescribeGameSessionsInput {
    private String gameSessionId;
    private String fleetId;
    private String aliasId;
    private String statusFilter;
    private Integer limit;
    private String nextToken;
}
