package com.welralix.domain.model;

/**
 * File synchronization state.
 */
public enum FileState {
    /** Synchronized with remote */
    SYNCED,

    /** Modifications in progress */
    PENDING,

    /** Sync error */
    ERROR,

    /** Excluded file */
    IGNORED,

    /** Unknown state */
    UNKNOWN
}
