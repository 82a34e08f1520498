/*
 * Paints each frame of the activity's current screen over a dark gray fill, optionally under a
 * bitmap drawn rotated into destRect, either from a background loop (run, started by startThread)
 * or through the normal view onDraw path. init must run before any other call, because it creates
 * the holder, paint, rectangles and scroller that the other methods use. onDraw stops the loop if
 * it is running and skips that frame, so only one of the two paths draws at a time. destRect is
 * shared state: a fling in computeScroll moves it, and an animation started by animateTo and
 * advanced in onDraw resizes it. Touch calls are forwarded to the activity's screen.
 */
package com.pellania.framework.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.OverScroller;

import com.pellania.framework.screen.Screen;
import com.pellania.rotatephoto.MainActivity;

@SuppressLint("ViewConstructor")
public class AndroidFastRenderView extends SurfaceView implements Runnable {
    SurfaceHolder holder;
    Thread thread = null;
    /**
     * Written from the UI thread by startThread and stopThread and read by the loop thread in run;
     * volatile, so the loop sees the false value and exits.
     */
    volatile boolean running = false;
    MainActivity activity;
    /**
     * Time from System.nanoTime() of the last animation step; onDraw measures the frame delta from
     * it.
     */
    public long lastTime;
    Paint paint;
    /**
     * Fling source: computeScroll copies its current position into the top-left of destRect.
     */
    public OverScroller scroller;

    /**
     * Decides whether onDraw and run call drawRotated; drawFrame draws the bitmap regardless of
     * it.
     */
    public boolean showBitmap = false;
    public Bitmap bitmap;
    /**
     * srcRect picks the part of the bitmap to draw; destRect is where that part lands in view
     * pixels, and its centre is the pivot of the rotation.
     */
    public Rect srcRect, clipRect;
    public RectF destRect;
    /**
     * In degrees; negated when drawn, so a positive value turns the image opposite to
     * Canvas.rotate.
     */
    public float rotation = 0;
    public int offsetX = 0, offsetY = 0;

    public boolean animating;
    private float startX, startY;
    private float endX, endY;
    private float startWidth, endWidth;
    private float elapsed;
    /**
     * Animation length in seconds; animateTo overwrites it.
     */
    private float duration = 0.25f;
    AnimationListener listener = null;
    public interface AnimationListener {
        public void onAnimationEnd();
    }

    public AndroidFastRenderView(Context context) {
        super(context);
    }

    public AndroidFastRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AndroidFastRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run before drawing or touch handling. Passing false to setDrawingEnabled stops any loop
     * thread and clears the will-not-draw flag, so onDraw gets called.
     */
    public void init(MainActivity activity) {
        this.activity = activity;
        this.holder = getHolder();
        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        srcRect = new Rect();
        destRect = new RectF();
        clipRect = new Rect();
        scroller=new OverScroller(activity);
        this.setDrawingEnabled(false);
    }

    /**
     * Draws one frame on the calling thread straight through the holder, with a zero delta. It
     * uses getScreen() rather than currentScreen.
     */
    public void drawFrame() {
        // Skip the frame while the surface is invalid, or when it goes away before the lock.
        if (!holder.getSurface().isValid()) {
            return;
        }
        Screen screen = activity.getScreen();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) return;
        canvas.drawColor(Color.DKGRAY);
        drawRotated(canvas);
        screen.draw(canvas, 0);
        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * The view calls this while drawing. During a fling, destRect keeps its size and takes the
     * scroller position as its top-left. Each step that moves invalidates and posts another
     * animation frame, so the method keeps running until the fling ends.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller != null) {
            boolean needsInvalidate = false;
            if (scroller.computeScrollOffset()) {
                final int newX = scroller.getCurrX();
                final int newY = scroller.getCurrY();
                final int newRight = newX + (int) destRect.width();
                final int newBottom = newY + (int) destRect.height();
                // Stop the fling once less than 64 px of the image would stay on screen
                if (newX > getWidth() - 64 ||
                        newY > getHeight() - 64 ||
                        newRight < 64 ||
                        newBottom < 64) {
                    // Worked example: with a 1080 px wide view, newX = 1020 is past 1016, so the
                    // fling stops and destRect stays at the last accepted position.
                    scroller.forceFinished(true);
                } else {
                    destRect.offsetTo(newX, newY);
                }
                // Set even when the fling was just stopped, so the final position still gets
                // drawn.
                needsInvalidate = true;
            }
            if (needsInvalidate) {
                invalidate();
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }

    /**
     * Invalidating while animating asks for another onDraw; the chain of frames ends when
     * advanceAnimation clears animating. This path calls lateUpdate but not update.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (running) {
            stopThread();
            return;
        }

        if (animating) {
            // Nanoseconds converted to seconds; for example, a 16,000,000 ns gap gives 0.016.
            float deltaTime = (System.nanoTime() - lastTime) / 1000000000.0f;
            lastTime = System.nanoTime();
            advanceAnimation(deltaTime);
            invalidate();
        }
        activity.currentScreen.lateUpdate(0);
        canvas.drawColor(Color.DKGRAY);
        if(showBitmap) drawRotated(canvas);
        activity.currentScreen.draw(canvas, 0);
    }

    /**
     * Each pass calls update, then lateUpdate, then draw on the current screen. The delta is the
     * time since the previous pass. Passes spent waiting for a valid surface do not reset
     * startTime, so that waiting time is folded into the next delta.
     */
    @Override
    public void run() {
        long startTime = System.nanoTime();
        while (running) {
            if (!holder.getSurface().isValid())
                continue;
            float deltaTime = (System.nanoTime() - startTime) / 1000000000.0f;
            startTime = System.nanoTime();
            activity.currentScreen.update(deltaTime);
            activity.currentScreen.lateUpdate(deltaTime);
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.DKGRAY);
                if(showBitmap) drawRotated(canvas);
                activity.currentScreen.draw(canvas, deltaTime);
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Needs bitmap to be set. The rotation pivots on the centre of destRect. save and restore keep
     * the rotation off the screen drawing that follows.
     */
    public void drawRotated(Canvas canvas) {
        canvas.drawColor(Color.DKGRAY);
        canvas.save();
        canvas.rotate(-rotation, destRect.left + destRect.width() / 2, destRect.top + destRect.height() / 2);
        canvas.drawBitmap(bitmap, srcRect, destRect, paint);
        canvas.restore();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Each touch method forwards view coordinates unchanged to the screen's matching handler.
     */
    public void touchDown(int x, int y) {
        activity.getScreen().onTouchDown(x, y);
    }

    public void touchEnd(int x, int y) {
        activity.getScreen().onTouchEnd(x, y);
    }

    public void touchUp(int x, int y) {
        activity.getScreen().onTouchUp(x, y);
    }

    /**
     * Does nothing when the loop is already running, so repeated calls do not start a second
     * thread.
     */
    public void startThread() {
        if (running) return;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Clearing running ends the loop. A RUNNABLE or TERMINATED thread is joined on the caller; in
     * any other state, stopThread is posted to the view's message queue instead of joining.
     */
    public void stopThread() {
        if (!running) return;
        running = false;
        // Repeats only when join is interrupted; every other path breaks after one pass.
        while (true) {
            try {
                Thread.State state = thread.getState();

                if ((state == Thread.State.RUNNABLE) || (state == Thread.State.TERMINATED)) {
                    thread.join();
                } else {
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            stopThread();
                        }
                    };
                    post(runnable);
                }
                break;
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * The start comes from the current destRect and the end from newRect's left, top and width.
     * The height is not taken from newRect; each step recomputes it from the pixmap's aspect
     * ratio. No invalidate happens here, so the animation advances only once onDraw runs.
     */
    public void animateTo(RectF newRect, float duration, AnimationListener listener) {
        startX = destRect.left;
        startY = destRect.top;
        startWidth = destRect.width();

        endX = newRect.left;
        endY = newRect.top;
        endWidth = newRect.width();

        elapsed = 0;
        this.duration = duration;
        animating = true;
        lastTime = System.nanoTime();
        this.listener = listener;
    }

    /**
     * Once elapsed reaches duration, the fraction is clamped to 1, animating is cleared and the
     * listener is called. The listener runs before the final destRect.set, so it still sees the
     * previous step's rectangle.
     */
    private void advanceAnimation(float deltaTime) {
        elapsed += deltaTime;
        float alpha = elapsed / duration;
        if (alpha >= 1) {
            alpha = 1;
            animating = false;
            if(listener != null) listener.onAnimationEnd();
        }
        // Smoothstep easing
        alpha = alpha * alpha * (3 - 2 * alpha);
        // Worked example: raw fraction 0.25 eases to 0.0625 × 2.5 = 0.15625, while 0.5 stays 0.5.
        float left = startX + (endX - startX) * alpha;
        float top = startY + (endY - startY) * alpha;
        float width = startWidth + (endWidth - startWidth) * alpha;
        // The height keeps the pixmap's aspect ratio; for example, a 400×300 pixmap at width 800
        // gives height 600.
        float height = (1.0f * activity.currentPixmap.getHeight() / (activity.currentPixmap.getWidth() * 1.0f)) * width;
        destRect.set(left, top, left + width, top + height);
    }

    /**
     * false stops the loop thread. The value goes straight to setWillNotDraw, so true stops onDraw
     * calls and false allows them.
     */
    public void setDrawingEnabled(boolean value) {
        if (!value) {
            stopThread();
        }
        setWillNotDraw(value);
    }

    public boolean isDrawingDisabled() {
        return willNotDraw();
    }
}
