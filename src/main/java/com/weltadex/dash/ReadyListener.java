package com.weltadex.dash;

/**
 * Told when an answer the listener waits for has arrived.
 */
public interface ReadyListener {
    /**
     * FeatureLicenseManager calls it on the main thread, after storing the licence.
     */
    void readyNotify();
}
