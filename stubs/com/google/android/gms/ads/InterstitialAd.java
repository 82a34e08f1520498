/*
 * Stand-in for the ad service's interstitial, with the members that MainActivity calls: isLoaded
 * tells whether an ad is loaded, show shows it. No ad ever loads here: loaded turns true only when
 * a test sets it, and the shown ad closes only when a test calls the listener's onAdClosed, as a
 * user closing it would.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public boolean loaded = false;
    public AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
    }
}
