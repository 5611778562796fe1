/*
 * Stand-in for the Appodeal SDK's skippable video callbacks: the events the Appodeal stand-in
 * reports for its skippable video type (it never reports onSkippableVideoFinished).
 */
package com.appodeal.ads;

public interface SkippableVideoCallbacks {
    void onSkippableVideoLoaded();

    void onSkippableVideoFailedToLoad();

    void onSkippableVideoShown();

    void onSkippableVideoFinished();

    void onSkippableVideoClosed(boolean finished);
}
