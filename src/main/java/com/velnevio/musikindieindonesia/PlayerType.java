/*
 * Has a single constant, so a field of this type holds either STREAM or null.
 */
package com.velnevio.musikindieindonesia;

// The kind of player the audio screens use; the app plays every track by streaming it through AudioService.
public enum PlayerType {
    STREAM
}
