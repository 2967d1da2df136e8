package com.pelnemex.recordmodule.model;

/**
 * States of the recording controller. The service reports its state across the process boundary
 * as the ordinal of one of these constants, so both sides must use this one enum.
 */
public enum RecordState {
    /**
     * Append new states only: the state crosses the process boundary as an ordinal, so reordering
     * changes what the other side reads.
     */
    IDLE,
    PREPARED,
    RECORDING,
    PAUSED,
    SCREENSAVER,
    CASTING,
    STOPED,
    END,
    ERROR
}
