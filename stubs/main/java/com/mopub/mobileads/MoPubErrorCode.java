/*
 * Stand-in for the MoPub SDK's error codes: only NO_FILL, the answer the MoPubInterstitial
 * stand-in gives.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
