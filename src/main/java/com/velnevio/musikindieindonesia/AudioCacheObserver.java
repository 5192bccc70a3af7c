package com.velnevio.musikindieindonesia;

// Marks the download cache service; the screens hold their bound cache service under this type.
public interface AudioCacheObserver {
}
