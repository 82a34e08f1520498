/*
 * Stand-in for the ad service's banner view, with the members that MainActivity calls: resume,
 * pause, and loadAd, which asks for a banner. It shows nothing and no banner ever loads, so its
 * listener is never called.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
    }
}
