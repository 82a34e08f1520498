/*
 * Stand-in for the ad service's listener: onAdLoaded is told when an ad has loaded, onAdClosed
 * when an interstitial is closed.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
