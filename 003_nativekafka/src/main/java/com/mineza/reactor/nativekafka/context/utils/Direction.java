/*
 * Enum whose two constants name the downstream and upstream directions.
 */
package com.mineza.reactor.nativekafka.context.utils;

public enum Direction {
    downstream,
    upstream,
}
