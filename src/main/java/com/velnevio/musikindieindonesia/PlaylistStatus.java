/*
 * Lists the states a playlist passes through while it is loaded, expanded and saved, with the
 * outcome of each step.
 */
package com.velnevio.musikindieindonesia;

// Status of a playlist manager's work, persisted under the pref "STATUS" and sent in broadcasts by name.
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
