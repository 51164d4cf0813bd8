package com.drasatia.indexer;

/**
 * Enum that determines the search direction
 */
public enum Direction {
    /**
     * Documents fetched going next are marked head; going previous, tail.
     */
    previous, next
}
