package com.drasatia.common.io;

import java.io.IOException;

/**
 * Stand-in for the maker's utility library, which cannot be had: an IOException with a cause.
 */
public class ChainableIOException extends IOException {

    public ChainableIOException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
