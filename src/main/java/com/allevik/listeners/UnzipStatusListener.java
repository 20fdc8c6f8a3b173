package com.allevik.listeners;

/**
 * Told whether the downloaded zip of all naats was extracted.
 */
public interface UnzipStatusListener {
    void onUnzipStatus(boolean status);
}
