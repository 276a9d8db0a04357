/*
 * Read from JSON both in game session input and by the invoker.
 */
package com.amazon.gamelift.pojos;

import lombok.Getter;
import lombok.Setter;

/**
 * One of a game session's properties, a key and its value.
 */
@Getter
@Setter
public class GameProperty {
    private String key;
    private String value;
}
