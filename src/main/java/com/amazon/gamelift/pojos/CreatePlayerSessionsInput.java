/*
 * Bound from the JSON keys GameSessionId and PlayerIds; Lombok generates the accessors.
 */
package com.amazon.gamelift.pojos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * CreatePlayerSessions' input: one player session for each player id.
 */
@Getter
@Setter
public class CreatePlayerSessionsInput {
    private String gameSessionId;
    private List<String> playerIds;
}
