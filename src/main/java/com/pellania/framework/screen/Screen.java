/*
 * Base class for a screen, holding the activity and declaring per-frame update, lateUpdate and
 * draw plus pause/resume/dispose, touch, key and fling handlers. The render view's loop calls
 * update, lateUpdate, then draw each pass, while its onDraw path skips update.
 */
package com.pellania.framework.screen;

import android.graphics.Canvas;

import com.pellania.rotatephoto.MainActivity;

public abstract class Screen {
    protected final MainActivity activity;

    public Screen(MainActivity activity) {
        this.activity = activity;
    }

    public abstract void update(float deltaTime);

    public abstract void lateUpdate(float deltaTime);

    public abstract void draw(Canvas canvas, float deltaTime);

    public abstract void pause();

    public abstract void resume();

    public abstract void dispose();

    public abstract boolean isBusy();

    public abstract boolean isTap(int x, int y);

    public abstract void onTouchDown(int x, int y);

    public abstract void onTouchEnd(int x, int y);

    public abstract void onTouchUp(int x, int y);

    public abstract void handleKey(int keyCode);

    public abstract void onFling(int deltaX, int deltaY);

}
