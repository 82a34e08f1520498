/*
 * Lets the user turn a photo about its center and drag a crop rectangle over it, then saves or
 * shares the cropped, rotated result. Input from activity.input reaches update, which routes each
 * event to handleCropEvent or handleRotateEvent; these change angle and renderer.boundsRect, and
 * releases go to onTouchEnd on the UI thread. The crop lives in two forms that must agree:
 * boundsRect in view pixels, and topLeftCorner/bottomRightCorner in bitmap pixels. updateCorners
 * converts view to bitmap and applyCorners converts back, each by rotating through angle and
 * scaling by scale. Seven buttons map to runButtonAction cases 0–6, and saving writes a PNG or
 * JPEG under the public Pictures folder and registers it with MediaStore.
 */
package com.pellania.rotatephoto;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;

import com.pellania.framework.impl.AndroidFastRenderView;
import com.pellania.framework.impl.ImageOverlay;
import com.pellania.framework.screen.Screen;
import com.pellania.framework.screen.Shapes;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Handles cropping or rotating the photo
 * It manages all user events
 */

public class RotatePhotoScreen extends Screen {
    /**
     * Half-width in view pixels of the square hit area around each crop handle, used by hitHandle;
     * the constructor replaces the default with a value scaled from the display's ydpi.
     */
    public int handleSize = 20;
    /**
     * Path of the last file written by saveBitmap; openSavedPhoto shares this file and saves again
     * first when it is null.
     */
    String savedPath;
    /**
     * update processes touch events only while this is Ready; releaseResources switches it to
     * Leaving so later ticks ignore input.
     */
    State state = State.Ready;
    ImageOverlay renderer;
    AndroidFastRenderView view;
    /**
     * Reused for every release; when it runs it reads pendingX and pendingY, so it sees whatever
     * values were written last.
     */
    private Runnable touchEndRunnable;
    /**
     * Last release position, written by the event handlers on the game loop and read by
     * touchEndRunnable on the UI thread.
     */
    private int pendingX;
    private int pendingY;
    boolean initialized = false;
    boolean needsRefresh = true; //set to true to update bitmaps after a change has been made
    /**
     * System.nanoTime at onTouchDown; onTouchEnd compares the gesture length against 0.33 s to
     * decide whether a release is a button tap.
     */
    long touchDownTime = 0;
    /**
     * Drag origin in view pixels; move events measure deltaX and deltaY from here, and a handle
     * that crosses the opposite edge moves the origin to the current touch.
     */
    int downX = 0;
    int downY = 0;
    int deltaX = 0;
    int deltaY = 0;
    /**
     * Which crop edge is held: 0 none, 1 left, 2 top, 3 right, 4 bottom, as returned by hitHandle;
     * handleCropEvent, updateLimits, updateClampRegion and clampCropRect all branch on it.
     */
    int dragHandle = 0;
    int tapSlop = 5;
    /**
     * Set when pressButtonAt runs a button action, so onTouchUp skips the zoom animation for that
     * touch; onTouchDown clears it.
     */
    boolean touchConsumed = false;

    /**
     * False while the crop follows the default rectangle from resetCropRect; grabbing a handle
     * sets it, and the reset button (case 6) clears it. setAngle and draw check it to choose
     * between the default rectangle and fitting the user's crop.
     */
    boolean cropDefined = false;
    /**
     * Indexed by button id, so buttons[i].id == i and runButtonAction can address a button by its
     * case number.
     */
    PhotoLayer[] buttons = new PhotoLayer[7];
    //used for bounds checking;
    //this shape is like a rectangle inside another which are the outer bounds,
    //with the crop region on the inner shape

    RectF cropBackup = new RectF();
    /**
     * Crop rectangle as it was when the gesture began; move events add the total offset from
     * downX/downY to this rectangle rather than to the current one.
     */
    RectF rectAtDown = new RectF();
    /**
     * Candidate default crops computed by resetCropRect, all centered on the image; clampRegion is
     * the band that updateClampRegion builds to bound the crop's other edges during a handle drag.
     */
    public Rect outerBounds = new Rect();
    public Rect innerBounds = new Rect();
    public Rect innerSquare = new Rect();
    public Rect clampRegion = new Rect();

    /**
     * The dragged edge is accepted only strictly between these two values: y coordinates for the
     * top and bottom handles, x coordinates for left and right, set by updateLimits from the
     * turned image's corners.
     */
    int minLimit;
    int maxLimit;
    /**
     * Bitmap pixels per view pixel, srcRect height over destRect height; it is recomputed before
     * use because destRect changes when the view zooms.
     */
    float scale;

    boolean moved = false;
    /**
     * True only after saveBitmap succeeds; every edit sets it back to false and makes the save
     * button (index 4) opaque again.
     */
    boolean saved = false;
    boolean rotating = false;
    /**
     * keepFormat held while the permission request with code 100 is open, so onPermissionResult
     * can repeat the same save.
     */
    private boolean pendingSave;
    /**
     * True only when the bitmap is strictly taller than wide; a square image counts as landscape,
     * and resetCropRect swaps its width and height for landscape.
     */
    boolean portrait = false;


    /**
     * Canvas rotation in radians, positive counterclockwise, normalized by rotateBy and
     * handleRotateEvent into roughly -π to π and snapped to a half degree by setAngle.
     */
    double angle = 0;
    /**
     * Offset between the finger's angle around the focus point and the current angle at grab time,
     * so rotation continues from the current angle instead of jumping to the finger.
     */
    double startAngle = 0;
    /*
     * The corners of the image keep fixed: in other words,
     * the user makes the crop area be smaller or larger by dragging.
     * However, when the angle of the image canvas is changed,
     * the crop corners need to keep rotating. This is done via a cheap
     * trigonometric calculation.
    **/
    PointF topLeftCorner;
    /**
     * Crop corners in bitmap pixel coordinates; they start at the bitmap's two outer corners,
     * covering the whole image.
     */
    PointF bottomRightCorner;
    /**
     * Set by endDrag when a release did not move a handle; the next update runs applyCorners once
     * to rebuild boundsRect from the stored corners before handling new events.
     */
    boolean pendingSync = false;
    /**
     * draw paints the renderer overlay only once this is true; checkRotateTap sets it when the
     * rotate dot is first grabbed.
     */
    public boolean overlayVisible = false;
    //lifecycle properties
    boolean suspended = false;
    /**
     * Kept so dispose can remove the same callback object from activity.input.callbacks.
     */
    LifecycleWatcher.LifecycleCallback lifecycleCallback;

    /**
     * Expects activity.currentPixmap, renderView and imageOverlay to be set already, since the
     * constructor reads all three. Order matters: initButtons must run before updateFrame because
     * computeViewRect reads buttons[0].dstRect.
     */
    public RotatePhotoScreen(MainActivity activity) {
        super(activity);

        outerBounds.setEmpty();
        innerBounds.setEmpty();
        innerSquare.setEmpty();
        clampRegion.setEmpty();

        topLeftCorner = new PointF(0, 0);
        bottomRightCorner = new PointF(activity.currentPixmap.getWidth(),
                activity.currentPixmap.getHeight());

        view = activity.renderView;
        renderer = activity.imageOverlay;
        view.showBitmap = true;

        // Decided once from the bitmap here; resetCropRect relies on it to pick which side of
        // destRect plays the width.
        portrait = (activity.currentPixmap.getHeight() > activity.currentPixmap.getWidth());

        //focus marker
        renderer.focusX = view.getWidth() / 2;
        renderer.focusY = view.getHeight() / 2;
        // The rotate dot moves on a circle of a third of the view width around the view center;
        // setAngle places it on this circle at the current angle.
        renderer.focusRadius = view.getWidth() / 3;
        //positioning the moving dot at right from center
        renderer.centerX = renderer.focusX + renderer.focusRadius;
        // At angle 0 the dot sits straight to the right of the focus point, matching atan2
        // measuring from the positive x axis.
        renderer.centerY = renderer.focusY;
        renderer.showHandles = true;

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float ydpi = metrics.ydpi;
        // Scales a 32 px handle area linearly with vertical density relative to 230 dpi; at 460
        // ydpi, 32 * (460 / 230) = 64 px.
        handleSize = Math.round(32 * (ydpi / 230));
        // Smaller moves still count as a tap in onTouchEnd.
        tapSlop = (int) DensityUtil.dpToPx(activity, 8);

        initButtons();
        updateFrame();

        // One runnable is reused for every release, so both event handlers can forward the last
        // position to onTouchEnd on the UI thread.
        touchEndRunnable = new Runnable() {
                @Override
                public void run() {
                    onTouchEnd(pendingX, pendingY);
                }
            };

        // Gives lastAdTime a nonzero value lying in the past relative to System.nanoTime when it
        // has never been set.
        if (activity.lastAdTime == 0) {
            activity.lastAdTime = System.nanoTime() - 660000000000L;
        }

        // Hides the privacy policy view of the root layout while this screen is shown.
        activity.rootLayout.findViewById(R.id.privacy_policy).setVisibility(View.GONE);

        // The callback is kept in lifecycleCallback so dispose can unregister it. Resuming calls
        // refreshIfIdle, which restarts rendering only if a drag, rotation or fade is still
        // active.
        activity.input.addCallback(lifecycleCallback = new LifecycleWatcher.LifecycleCallback() {
                @Override
                public void onPaused() {
                    suspended = true;
                }

                @Override
                public void onResumed() {
                    suspended = false;
                    refreshIfIdle();
                }
            });

        // Text size and stroke width are given in dp and converted so the overlay looks the same
        // on different densities.
        renderer.textSize = DensityUtil.dpToPx(activity, 16);
        renderer.strokeWidth = DensityUtil.dpToPx(activity, 1);

        activity.initAds();
    }

    /**
     * Each tick first applies any deferred corner sync from endDrag, so boundsRect is rebuilt from
     * the bitmap-space corners before new events read it. Events are handled only while state is
     * Ready.
     */
    @Override
    public void update(float deltaTime) {
        List<Shapes.Bounds> events = activity.input.getEvents();

        if (pendingSync) {
            pendingSync = false;
            applyCorners();
        }
        if (state == State.Ready) {
            //we control user interaction here
            for (Shapes.Bounds event : events) {
                handleCropEvent(event);
            }
        }

    }

    /**
     * While no rotation or handle drag is active, each frame rebuilds boundsRect: the default
     * rectangle is computed when no crop is defined, then applyCorners sets the rectangle from the
     * stored bitmap-space corners. During a gesture the live boundsRect is drawn as it is. Buttons
     * are drawn over the overlay, and the focus dial last, on top.
     */
    @Override
    public void draw(Canvas canvas, float deltaTime) {

        if (!rotating && dragHandle == 0) {
            if (!cropDefined) {
                resetCropRect();
            }
            applyCorners();
        }

        if (overlayVisible) {
			// The clip rectangle is created once, on the first overlay draw, with the canvas size
			// at that moment.
			if (renderer.clipRect == null) {
				renderer.clipRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
			}
			renderer.drawOverlay(canvas, deltaTime);
		}
		
        buttons[0].draw(canvas);
        buttons[1].draw(canvas);
        buttons[2].draw(canvas);
        buttons[3].draw(canvas);
        buttons[4].draw(canvas);
        buttons[5].draw(canvas);
        buttons[6].draw(canvas);

        if (renderer.showHandles) {
            // view.rotation is in degrees, already snapped to a half degree by setAngle.
            renderer.drawFocus(canvas, view.rotation);
        }
    }

    /**
     * Runs after update, so any number of move events in one tick that set needsRefresh cause only
     * one redraw of the renderer bitmap.
     */
    @Override
    public void lateUpdate(float deltaTime) {
        if (needsRefresh) {
            resetRenderer();
            needsRefresh = false;
        }
    }

    /**
     * Lays out six 50 dp buttons centered in a bottom row with 2 dp gaps, and a seventh centered
     * at the top. Icons come from buttonSheet treated as a grid of square cells half the sheet's
     * width wide, two columns across and at least four rows down. Example at 3 px per dp in a 1080
     * px view: size 150, gap 6, total row 6*150 + 5*6 = 930, so the row starts at (1080 - 930) / 2
     * = 75.
     */
    private void initButtons() {
        // Assets are loaded into shared statics only if no earlier screen has loaded them.
        if (SharedBitmaps.buttonSheet == null) {
            loadAssets(activity);
        }

        Bitmap buttonSheet = SharedBitmaps.buttonSheet.getBitmap();
        int offset = buttonSheet.getWidth() / 2; //button image arrangement is fixed

        // offsetStep is static, so this value applies to every PhotoLayer.
        PhotoLayer.offsetStep = (int) DensityUtil.dpToPx(activity, 3);
        int gap = (int) DensityUtil.dpToPx(activity, 2);
        int buttonSize = (int) DensityUtil.dpToPx(activity, 50);
        // The bottom margin is one and a half gaps, truncated: a 6 px gap gives 9 px.
        int viewBottomMargin = (int) (gap * 1.5f);
        int totalButtonWidth = buttonSize * 6 + 5 * gap;
        int buttonTop = view.getHeight() - (buttonSize + viewBottomMargin);
        int startLeft = (view.getWidth() - totalButtonWidth) / 2;
        int endLeft = startLeft;
        Rect buttonScreenRect = new Rect();//set as dstRect
        Rect iconSourceRect = new Rect();//set as srcRect

        buttonScreenRect.set(endLeft, buttonTop, endLeft + buttonSize, buttonTop + buttonSize);
        iconSourceRect.set(0, offset * 2, offset, offset * 2 + offset);
        // runButtonAction switches on btn.id, and its cases 0–6 match these indices.
        buttons[0] = new PhotoLayer(buttonSheet, buttonScreenRect, iconSourceRect, 0);
        // The cross starts shown because renderer.showHandles starts true; case 0 toggles both
        // together.
        buttons[0].showCross = true;
        endLeft += buttonSize + gap;
        buttonScreenRect.set(endLeft, buttonTop, endLeft + buttonSize, buttonTop + buttonSize);
        iconSourceRect.set(0, 0, offset, offset);
        buttons[1] = new PhotoLayer(buttonSheet, buttonScreenRect, iconSourceRect, 1);
        endLeft += buttonSize + gap;
        buttonScreenRect.set(endLeft, buttonTop, endLeft + buttonSize, buttonTop + buttonSize);
        iconSourceRect.set(offset, 0, offset + offset, offset);
        buttons[2] = new PhotoLayer(buttonSheet, buttonScreenRect, iconSourceRect, 2);
        endLeft += buttonSize + gap;
        buttonScreenRect.set(endLeft, buttonTop, endLeft + buttonSize, buttonTop + buttonSize);
        iconSourceRect.set(offset, offset, offset + offset, offset + offset);
        buttons[3] = new PhotoLayer(buttonSheet, buttonScreenRect, iconSourceRect, 3);
        endLeft += buttonSize + gap;
        buttonScreenRect.set(endLeft, buttonTop, endLeft + buttonSize, buttonTop + buttonSize);
        iconSourceRect.set(offset, offset * 2, offset + offset, offset * 2 + offset);
        buttons[4] = new PhotoLayer(buttonSheet, buttonScreenRect, iconSourceRect, 4);
        endLeft += buttonSize + gap;
        buttonScreenRect.set(endLeft, buttonTop, endLeft + buttonSize, buttonTop + buttonSize);
        iconSourceRect.set(0, offset, offset, offset + offset);
        buttons[5] = new PhotoLayer(buttonSheet, buttonScreenRect, iconSourceRect, 5);
        // The reset button is centered on its own rather than placed in the bottom row.
        endLeft = (view.getWidth() - buttonSize) / 2;
        //button for reset, not root aligned
        buttonScreenRect.set(endLeft,
                gap / 2,
                endLeft + buttonSize,
                gap / 2 + buttonSize);
        iconSourceRect.set(offset, offset * 3, offset + offset, offset * 3 + offset);
        buttons[6] = new PhotoLayer(buttonSheet, buttonScreenRect, iconSourceRect, 6);
        // isTap makes it opaque once a handle is grabbed, and case 6 makes it translucent again
        // after resetting the crop.
        buttons[6].setTranslucent();//set up invisible
    }

    /**
     * Unless a button already handled this touch, stops the render thread and animates the view
     * either back to its fitted rectangle or into a zoom; the animation's end restarts drawing
     * through refreshIfIdle.
     */
    @Override
    public void onTouchUp(int view_x, int view_y) {
        if (touchConsumed) {
            return;
        }
        view.stopThread();
        animateReturn(view_x, view_y);
    }

    /**
     * Key code 5 matches the value openSavedPhoto passes to showInterstitial; when a file is
     * waiting, it is shared and shareFile is cleared so the same key does nothing until another
     * file is set. Exceptions are printed and not passed on.
     */
    @Override
    public void handleKey(int keyCode) {
        try {
            if (keyCode == 5) {
                if (activity.shareFile != null) {
                    activity.shareImage();
                    activity.shareFile = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A fling ends a drag like a release but skips onTouchEnd's button-tap check and button reset.
     */
    @Override
    public void onFling(int view_x, int view_y) {
        endDrag(view_x, view_y);
    }

    /**
     * Decides whether a touch is a plain tap or grabs the rotate dot or a crop handle. The rotate
     * dot is tested first, and handles are tested only when it missed, so the dot wins where they
     * overlap. Returns true only when neither was grabbed; then drawing is switched off, otherwise
     * drawing is switched on and one frame is drawn at once so the change shows.
     */
    @Override
    public boolean isTap(int view_x, int view_y) {
        scale = view.srcRect.height() / view.destRect.height();
        // Snapshot taken here so a handle drag that starts with this touch measures its offsets
        // from the current rectangle.
        rectAtDown.set(renderer.boundsRect);

        //check if touched over the crop controls
        if (renderer.showHandles) {
            checkRotateTap(view_x, view_y);
        }

        if (!rotating) {
            //the user may touch over a handle
            dragHandle = hitHandle(view_x, view_y);
            if (dragHandle != 0) {
                // updateLimits reads dragHandle, so it must run after hitHandle has set it.
                updateLimits();
                cropDefined = true;
                //because changes will be made now
                buttons[6].setOpaque();
                // Phase restarts only when alpha is at 255, so a fade still in progress carries on
                // from where it is; fadingIn stays false while a handle or the dial is held, and
                // resetInteraction sets it again on release.
                if (renderer.alpha == 255) {
                    renderer.phase = 0f;
                }
                renderer.fadingIn = false;
            }
        } else {
            if (renderer.alpha == 255) {
                renderer.phase = 0f;
            }
            renderer.fadingIn = false;
        }

        boolean tapped = !rotating && dragHandle == 0;
        if (tapped) {
            //disable rendering until processing
            view.setDrawingEnabled(false);
        } else if (!view.willNotDraw()) {
            //changed values might affect rendering
            view.setDrawingEnabled(true);
            view.drawFrame();
        }

        return tapped;
    }

    /**
     * Returns the pressed button's id, or -1 when nothing fired. A button fires only if it is
     * fully visible and was shifted by onTouchDown, so a release over a button the touch did not
     * start on does nothing.
     */
    private int pressButtonAt(int view_x, int view_y) {
        PhotoLayer b = buttonAt(view_x, view_y);
        if (b == null || !b.isFullyVisible() || !b.isShifted()) {
            return -1;
        }
        if (activity.soundOn) {
            SharedBitmaps.clickSound.play();
        }
        onButtonPressed(b);
        touchConsumed = true;
        return b.id;
    }

    /**
     * Records where and when the touch began and clears touchConsumed. A fully visible button
     * under the finger is shifted as pressed feedback, and the view is invalidated either way so
     * the change is drawn.
     */
    @Override
    public void onTouchDown(int view_x, int view_y) {
        scale = view.srcRect.height() / view.destRect.height();

        PhotoLayer button = buttonAt(view_x, view_y);
        if (button != null) {
            if (button.isFullyVisible()) {
                button.shift();
            }
            activity.renderView.invalidate();
        }

        downX = view_x;
        downY = view_y;
        touchConsumed = false;
        touchDownTime = System.nanoTime();
    }

    @Override
    public void onTouchEnd(int view_x, int view_y) {
        // Runs when a gesture ends, via ACTION_UP events. A release within 0.33 s that moved less
        // than tapSlop on both axes counts as a button tap; for example, a 6 px move with a
        // tapSlop of 16 px still taps.
        long elapsed = System.nanoTime() - touchDownTime;
        float gestureSeconds = elapsed / 1000000000f;
        // Uses the larger of the two axis distances, so moving tapSlop pixels along either axis
        // alone cancels the tap.
        boolean movedFar = Math.max(Math.abs(view_x - downX), Math.abs(view_y - downY)) >= tapSlop;
        if (gestureSeconds < 0.33f && !movedFar) {
            pressButtonAt(view_x, view_y);
        }

        //reset button positions for next frame
        for (PhotoLayer button : buttons) {
            button.unshift();
        }

        // refreshIfIdle runs before endDrag clears rotating and dragHandle, so a release right
        // after a drag or rotation still counts as movement and restarts the render thread;
        // otherwise one redraw is requested.
        if (!refreshIfIdle()) {
            activity.renderView.invalidate();
        }

        endDrag(view_x, view_y);
    }

    /**
     * Commits the finished gesture. After a rotation or handle drag, the live boundsRect is
     * converted into bitmap-space corners; after a touch that moved no handle, the next update
     * rebuilds boundsRect from the stored corners instead. Both paths end in resetInteraction,
     * which clears rotating and dragHandle.
     */
    private void endDrag(int view_x, int view_y) {
        if (rotating) {
            updateCorners();
            resetInteraction();
            return;
        }
        moved = false;
        if (dragHandle != 0) {
            updateCorners();
        } else {
            pendingSync = true;
        }
        resetInteraction();
    }

    /**
     * Repeats initButtons' geometry but only moves the existing buttons' screen rectangles;
     * refreshLayout calls it when the view size changes, so both methods must keep the same
     * numbers.
     */
    private void layoutButtons() {
        PhotoLayer.offsetStep = (int) DensityUtil.dpToPx(activity, 3);
        int gap = (int) DensityUtil.dpToPx(activity, 2);
        int buttonSize = (int) DensityUtil.dpToPx(activity, 50);
        int buttonTop = view.getHeight() - (buttonSize + (int) (gap * 1.5f));
        int startLeft = (view.getWidth() - (buttonSize * 6 + 5 * gap)) / 2;
        int endLeft = startLeft;

        buttons[0].dstRect.set(endLeft, buttonTop, endLeft + buttonSize, buttonTop + buttonSize);
        endLeft += buttonSize + gap;
        buttons[1].dstRect.set(endLeft, buttonTop, endLeft + buttonSize, buttonTop + buttonSize);
        endLeft += buttonSize + gap;
        buttons[2].dstRect.set(endLeft, buttonTop, endLeft + buttonSize, buttonTop + buttonSize);
        endLeft += buttonSize + gap;
        buttons[3].dstRect.set(endLeft, buttonTop, endLeft + buttonSize, buttonTop + buttonSize);
        endLeft += buttonSize + gap;
        buttons[4].dstRect.set(endLeft, buttonTop, endLeft + buttonSize, buttonTop + buttonSize);
        endLeft += buttonSize + gap;
        buttons[5].dstRect.set(endLeft, buttonTop, endLeft + buttonSize, buttonTop + buttonSize);

        endLeft = (view.getWidth() - buttonSize) / 2;
        buttons[6].dstRect.set(endLeft,
                gap / 2,
                endLeft + buttonSize,
                gap / 2 + buttonSize);
    }

    /**
     * Returns the first button in index order that is not animating and contains the point, or
     * null.
     */
    private PhotoLayer buttonAt(int view_x, int view_y) {
        PhotoLayer candidate = null;
        for (PhotoLayer button : buttons) {
            if (!button.animating
                    && button.dstRect.contains(view_x, view_y)) {
                candidate = button;
                break;
            }
        }
        return candidate;
    }

    private void onButtonPressed(PhotoLayer btn) {
        runButtonAction(btn);
    }

    /**
     * Case 0 toggles the handles and dial, 1 and 2 turn by a quarter in either direction, 3
     * returns to angle 0, 4 saves, 5 shares, and 6 resets the crop. Every editing case marks the
     * photo unsaved, shows the save button opaque and starts a fade-in.
     */
    private void runButtonAction(PhotoLayer btn) {
        switch (btn.id) {
            case 0:
                if (renderer.showHandles) {
                    renderer.showHandles = false;
                    buttons[0].showCross = false;
                } else {
                    renderer.showHandles = true;
                    buttons[0].showCross = true;
                }
                break;
            case 1:
                rotateBy(Math.PI / 2);
                // After a quarter turn setAngle has refit boundsRect, so the bitmap-space corners
                // are recomputed from it before draw reads them.
                updateCorners();
                saved = false;
                buttons[4].setOpaque();
                if (renderer.alpha == 255) {
                    renderer.phase = 0f;
                }
                renderer.fadingIn = true;
                break;
            case 2:
                rotateBy(-Math.PI / 2);
                updateCorners();
                saved = false;
                buttons[4].setOpaque();
                if (renderer.alpha == 255) {
                    renderer.phase = 0f;
                }
                renderer.fadingIn = true;
                break;
            case 3:
                angle = 0;
                // setAngle also snaps, moves the dial dot back to the right of center and refits
                // the crop.
                setAngle(angle);
                updateCorners();
                saved = false;
                buttons[4].setOpaque();
                if (renderer.alpha == 255) {
                    renderer.phase = 0f;
                }
                renderer.fadingIn = true;
                break;
            case 4:
                requestSave(false);
                // The renderer bitmap is redrawn from currentPixmap after saving.
                resetRenderer();
                break;
            case 5:
                requestSaveStorage();
                break;
            case 6:
                // The crop is recomputed first and stored as corners; cropDefined is cleared
                // afterwards so later rotations keep using the default rectangle.
                resetCropRect();
                updateCorners();
                cropDefined = false;
                saved = false;
                buttons[4].setOpaque();
                btn.setTranslucent();
                if (renderer.alpha == 255) {
                    renderer.phase = 0f;
                }
                renderer.fadingIn = true;
                break;
        }
    }

    /**
     * Ends any gesture: when a handle or the dial was held, the fade-in restarts from phase 0;
     * then both gesture flags are cleared.
     */
    private void resetInteraction() {
        //restore default color
        renderer.strokeColor = 0xff222222;

        if (dragHandle != 0 || rotating) {
            renderer.fadingIn = true;
            renderer.phase = 0f;
        }
        dragHandle = 0;
        rotating = false;
        //reset crosshair alpha
        renderer.crosshairAlpha = 100;
    }

    /**
     * destRect becomes the fitted on-screen rectangle and srcRect the whole bitmap, so scale is
     * bitmap height over displayed height.
     */
    private void updateFrame() {
        RectF rect = computeViewRect();
        view.destRect.set(rect);
        view.srcRect.set(0, 0, view.bitmap.getWidth(), view.bitmap.getHeight());
    }

    /**
     * Handles one input event while no rotation is in progress. Release positions are forwarded to
     * onTouchEnd on the UI thread; moves resize the crop along the held edge; a down event
     * snapshots the rectangle. Every move requests a renderer redraw, even when no handle is held.
     */
    private void handleCropEvent(Shapes.Bounds event) {
        //user is rotating the canvas
        if (rotating) {
            handleRotateEvent(event);
            return;
        }
        if (event.type == MotionEvent.ACTION_UP) {
            pendingX = event.x;
            pendingY = event.y;
            activity.runOnUiThread(touchEndRunnable);
        } else if (event.type == MotionEvent.ACTION_MOVE) {

            // These are totals from the drag origin, not per-event steps, which is why they are
            // applied to rectAtDown rather than to the current rectangle.
            deltaX = event.x - downX;
            deltaY = event.y - downY;

            //user drags the cropping handle
            if (dragHandle != 0) {
                //determine which edges are held by the current drag and adjust the rectangle size

                cropBackup.set(renderer.boundsRect);
                switch (dragHandle) {
                    case 1:
                        float dx1 = rectAtDown.left;
                        dx1 += deltaX;

                        //cannot resize in the opposite direction
                        if (dx1 > renderer.boundsRect.right) {
                            // When the left edge is dragged past the right edge, the drag switches
                            // to the right edge: rectAtDown collapses to zero width at the right
                            // edge, the origin moves to this touch and dragHandle becomes 3.
                            // Example: left 100, right 300, deltaX 250 gives 350, which is clamped
                            // to 300. Cases 2–4 do the same for the other edges.
                            dx1 = renderer.boundsRect.right;
                            rectAtDown.set(dx1, rectAtDown.top, dx1, rectAtDown.bottom);
                            downX = event.x;
                            downY = event.y;
                            dragHandle = 3;
                        }

                        // A new edge position is taken only strictly inside the limits; outside
                        // them the rectangle keeps its last accepted position, so the edge stops
                        // short of the limit instead of landing exactly on it.
                        if (dx1 > minLimit && dx1 < maxLimit) {
                            renderer.boundsRect.set(dx1,
                                            rectAtDown.top,
                                            rectAtDown.right,
                                            rectAtDown.bottom);
                        }
                        break;
                    case 2:
                        float dy1 = rectAtDown.top;
                        dy1 += deltaY;

                        //cannot resize in the opposite direction
                        if (dy1 > renderer.boundsRect.bottom) {
                            dy1 = renderer.boundsRect.bottom;
                            rectAtDown.set(rectAtDown.left, dy1, rectAtDown.right, dy1);
                            downX = event.x;
                            downY = event.y;
                            dragHandle = 4;
                        }

                        if (dy1 > minLimit && dy1 < maxLimit) {
                            renderer.boundsRect.set(rectAtDown.left,
                                            dy1,
                                            rectAtDown.right,
                                            rectAtDown.bottom);
                        }
                        break;
                    case 3:
                        float dx2 = rectAtDown.right;
                        dx2 += deltaX;

                        //cannot resize in the opposite direction
                        if (dx2 < renderer.boundsRect.left) {
                            dx2 = renderer.boundsRect.left;
                            rectAtDown.set(dx2, rectAtDown.top, dx2, rectAtDown.bottom);
                            downX = event.x;
                            downY = event.y;
                            dragHandle = 1;
                        }

                        if (dx2 > minLimit && dx2 < maxLimit) {
                            renderer.boundsRect.set(rectAtDown.left,
                                            rectAtDown.top,
                                            dx2,
                                            rectAtDown.bottom);
                        }
                        break;
                    case 4:
                        float dy2 = rectAtDown.bottom;
                        dy2 += deltaY;

                        //cannot resize in the opposite direction
                        if (dy2 < renderer.boundsRect.top) {
                            dy2 = renderer.boundsRect.top;
                            rectAtDown.set(rectAtDown.left, dy2, rectAtDown.right, dy2);
                            downX = event.x;
                            downY = event.y;
                            dragHandle = 2;
                        }
                        
                        if (dy2 > minLimit && dy2 < maxLimit) {
                            renderer.boundsRect.set(rectAtDown.left,
                                            rectAtDown.top,
                                            rectAtDown.right,
                                            dy2);
                        }
                        break;
                }
                // Runs for every move with a held handle, bounding the other two edges so the crop
                // stays on the turned image.
                updateClampRegion();

                if (renderer.boundsRect.width() < 0 || renderer.boundsRect.height() < 0) {
                    renderer.boundsRect.set(cropBackup);
                }
            }
            needsRefresh = true;

        } else if (event.type == MotionEvent.ACTION_DOWN) {
            // ACTION_DOWN starts a gesture: snapshot the rectangle that drag deltas are applied
            // to. The 1f forces float division.
            scale = view.srcRect.height() / (1f * view.destRect.height());
            rectAtDown.set(renderer.boundsRect);
        }
    }

    /**
     * Converts boundsRect's corners from view to bitmap pixels: offset from destRect's center with
     * y pointing up, rotate by -angle to undo the canvas turn, multiply by scale, then move to the
     * bitmap's center with y pointing down. Example at angle 0, scale 2, a 2000x1000 bitmap and
     * destRect center (540, 800): left 440 and top 750 give (-100, 50), then (-200, 100), then
     * (800, 400).
     */
    private void updateCorners() {
        //crop points are obtained through trigonometric rotation
        double xTL = renderer.boundsRect.left - view.destRect.centerX();
        double yTL = view.destRect.centerY() - renderer.boundsRect.top;

        double touchAngle = Math.atan2(yTL, xTL);
        touchAngle -= angle;
        double length = Math.hypot(xTL, yTL);
        yTL = Math.sin(touchAngle)*length;
        xTL = Math.cos(touchAngle)*length;

        xTL *= scale;
        yTL *= scale;

        xTL = activity.currentPixmap.getWidth()/2f+(float)xTL;
        yTL = activity.currentPixmap.getHeight()/2f-(float)yTL;

        topLeftCorner.set((float)xTL, (float)yTL);

        double xBR = renderer.boundsRect.right - view.destRect.centerX();
        double yBR = view.destRect.centerY() - renderer.boundsRect.bottom;

        touchAngle = Math.atan2(yBR, xBR);
        touchAngle -= angle;
        length =  Math.hypot(xBR,yBR);
        yBR = Math.sin(touchAngle)*length;
        xBR = Math.cos(touchAngle)*length;

        xBR *= scale;
        yBR *= scale;

        xBR = activity.currentPixmap.getWidth()/2f+(float)xBR;
        yBR = (float)(activity.currentPixmap.getHeight()/2)-(float)yBR;

        bottomRightCorner.set((float)xBR, (float)yBR);
    }

    /**
     * Reverse corresponding corner calculations to re-draw the crop rectangle
     */
    private void applyCorners() {
        scale = view.srcRect.height() / (1f * view.destRect.height());

        double xTL = topLeftCorner.x - activity.currentPixmap.getWidth()/2f;
        double yTL = activity.currentPixmap.getHeight()/2f - topLeftCorner.y;

        double touchAngle = Math.atan2(yTL, xTL);
        touchAngle += angle;
        double length = Math.hypot(xTL, yTL);
        yTL = Math.sin(touchAngle)*length;
        xTL = Math.cos(touchAngle)*length;

        xTL /= scale;
        yTL /= scale;

        xTL = view.destRect.centerX() + (float)xTL;
        yTL = view.destRect.centerY() - (float)yTL;

        double xBR = bottomRightCorner.x - activity.currentPixmap.getWidth()/2f;
        double yBR = activity.currentPixmap.getHeight()/2 - bottomRightCorner.y;

        touchAngle = Math.atan2(yBR, xBR);
        touchAngle += angle;
        length =  Math.hypot(xBR,yBR);
        yBR = Math.sin(touchAngle)*length;
        xBR = Math.cos(touchAngle)*length;

        xBR /= scale;
        yBR /= scale;

        xBR = view.destRect.centerX() + (float)xBR;
        yBR = view.destRect.centerY() - (float)yBR;

        renderer.boundsRect.set((float)xTL, (float)yTL, (float)xBR, (float)yBR);
    }

    /**
     * Handles sit at the midpoints of the four edges and are tested in the order left, top, right,
     * bottom; the first within handleSize on both axes wins. Example with handleSize 20, left edge
     * 100 and vertical center 500: a touch at (115, 490) is 15 and 10 away and returns 1. The
     * highlight stroke color is set up front and put back on a miss.
     */
    private int hitHandle(int view_x, int view_y) {
        int offsetLimit = handleSize;
        //set highlight color
        renderer.strokeColor = 0xff666666;
        int hit = 0;
        int dx, dy;
        dx = (int)Math.abs(view_x - renderer.boundsRect.left);
        dy = (int)Math.abs(view_y - renderer.boundsRect.centerY());

        if (dx <= offsetLimit
                && dy <= offsetLimit) {
            //holding left side
            hit = 1;
        } else {
            dx = (int)Math.abs(view_x - renderer.boundsRect.centerX());
            dy = (int)Math.abs(view_y - renderer.boundsRect.top);

            if (dx <= offsetLimit
                    && dy <= offsetLimit) {
                //holding top side
                hit = 2;
            } else {
                dx = (int)Math.abs(view_x - renderer.boundsRect.right);
                dy = (int)Math.abs(view_y - renderer.boundsRect.centerY());

                if (dx <= offsetLimit
                        && dy <= offsetLimit) {
                    //holding right side
                    hit = 3;
                } else {
                    dx = (int)Math.abs(view_x - renderer.boundsRect.centerX());
                    dy = (int)Math.abs(view_y - renderer.boundsRect.bottom);

                    if (dx <= offsetLimit
                            && dy <= offsetLimit) {
                        //holding bottom side
                        hit = 4;
                    }
                }
            }
        }
        if (hit == 0) {
            renderer.strokeColor = 0xff222222;//restore color
        }

        return hit;
    }

    /**
     * Check if the user touches the "rotate canvas" tab
     */
    private void checkRotateTap(int view_x, int view_y) {
        // The dot's hit area is a fixed 32 px square half-size in view pixels, not scaled by
        // density.
        int dx = Math.abs(view_x- renderer.centerX);
        int dy = Math.abs(view_y- renderer.centerY);

        if (dx <= 32
                && dy <= 32) {//prevent the user from missing too much
            // Screen y grows downward, so focusY minus the touch y makes angles grow
            // counterclockwise like angle does; subtracting angle stores only the finger's offset,
            // so the first move leaves the rotation unchanged.
            startAngle = Math.atan2(renderer.focusY- view_y, view_x- renderer.focusX) - angle;
            renderer.crosshairAlpha = 255;
            rotating = true;
            overlayVisible = true;
            saved = false;
            buttons[4].setOpaque();
        }
    }

    /**
     * Adds a turn and folds the result back near -π to π. Example: -π/2 becomes 3π/2, plus π/2 is
     * 2π, and the remainder gives 0. From π/2, adding π/2 gives π, which is kept as is.
     */
    private void rotateBy(double addAngle) {
        //move the remaining portion of the angle around the circle
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        angle += addAngle;
        angle %= (2 * Math.PI);
        if (angle > Math.PI) {
            angle -= 2 * Math.PI;
        }
        if (angle > 2 * Math.PI) {
            angle -= 2 * Math.PI;
        }
        setAngle(angle);
    }

    private void handleRotateEvent(Shapes.Bounds event) {
        // ACTION_UP ends the gesture. The position goes to onTouchEnd on the UI thread through the
        // shared pendingX and pendingY fields. If two such events arrive before the runnable runs,
        // only the later position is used.
        if (event.type == MotionEvent.ACTION_UP) {
            pendingX = event.x;
            pendingY = event.y;
            activity.runOnUiThread(touchEndRunnable);
        } else if (event.type == MotionEvent.ACTION_MOVE) {
            //user is rotating the canvas
            angle = Math.atan2(renderer.focusY - event.y, event.x - renderer.focusX);
            angle -= startAngle;

            if (angle > Math.PI) {
                angle -= 2 * Math.PI;
            } else if (angle < -Math.PI) {
                angle += 2 * Math.PI;
            }
            setAngle(angle);
            needsRefresh = true;
        }
    }

    /**
     * Rounds the rotation up to the next half degree with ceil: 10.2° becomes 10.5° and -10.2°
     * becomes -10°. The snapped value is written back to the angle field, while the parameter,
     * which hides the field, still holds the unrounded value used to place the dial dot. The crop
     * is then reset to the default or fitted to the turned image.
     */
    private void setAngle(double angle) {
        float rotation = (float) Math.toDegrees(angle);
        view.rotation = (float) (Math.ceil(rotation * 2) / 2);//round up to a half degree
        this.angle = Math.toRadians(view.rotation);

        renderer.centerX = renderer.focusX + (int) (renderer.focusRadius * Math.cos(angle));
        renderer.centerY = renderer.focusY - (int)(renderer.focusRadius * Math.sin(angle));

        if (!cropDefined) {
            resetCropRect();
        } else {
            fitCropRect();
        }
    }

    /**
     * Keeps a user-defined crop on the turned image. Each of the four corners is rotated into the
     * image's own frame with -angle, clamped to the image's half-width and half-height, and
     * rotated back. Conditional swaps then exchange the TL point with another point, ordering
     * toward increasing x and decreasing y. The result is the axis-aligned box inside the four
     * points.
     */
    private void fitCropRect() {
        double xTL = renderer.boundsRect.left - view.destRect.centerX();
        double yTL = view.destRect.centerY() - renderer.boundsRect.top;

        double touchAngle = Math.atan2(yTL, xTL);
        touchAngle -= angle;
        double length = Math.hypot(xTL, yTL);
        yTL = Math.sin(touchAngle)*length;
        xTL = Math.cos(touchAngle)*length;

        double xTR = renderer.boundsRect.right - view.destRect.centerX();
        double yTR = view.destRect.centerY() - renderer.boundsRect.top;

        touchAngle = Math.atan2(yTR, xTR);
        touchAngle -= angle;
        length =  Math.hypot(xTR,yTR);
        yTR = Math.sin(touchAngle)*length;
        xTR = Math.cos(touchAngle)*length;

        double xBR = renderer.boundsRect.right - view.destRect.centerX();
        double yBR = view.destRect.centerY() - renderer.boundsRect.bottom;

        touchAngle = Math.atan2(yBR, xBR);
        touchAngle -= angle;
        length =  Math.hypot(xBR,yBR);
        yBR = Math.sin(touchAngle)*length;
        xBR = Math.cos(touchAngle)*length;

        double xBL = renderer.boundsRect.left - view.destRect.centerX();
        double yBL = view.destRect.centerY() - renderer.boundsRect.bottom;

        touchAngle = Math.atan2(yBL, xBL);
        touchAngle -= angle;
        length =  Math.hypot(xBL,yBL);
        yBL = Math.sin(touchAngle)*length;
        xBL = Math.cos(touchAngle)*length;

        // destRect is the image's unrotated on-screen frame, so clamping to these half-sizes in
        // the rotated frame puts each corner on the image.
        float w2 = view.destRect.width() / 2;
        float h2 = view.destRect.height() / 2;

        //apply limits to image edges

        if (xTL < -w2) {
            xTL = -w2;
        } else if (xTL > w2) {
            xTL = w2;
        }

        if (yTL > h2) {
            yTL = h2;
        } else if (yTL < -h2) {
            yTL = -h2;
        }

        if (xTR < -w2) {
            xTR = -w2;
        } else if (xTR > w2) {
            xTR = w2;
        }

        if (yTR > h2) {
            yTR = h2;
        } else if (yTR < -h2) {
            yTR = -h2;
        }

        if (xBR < -w2) {
            xBR = -w2;
        } else if (xBR > w2) {
            xBR = w2;
        }

        if (yBR > h2) {
            yBR = h2;
        } else if (yBR < -h2) {
            yBR = -h2;
        }

        if (xBL < -w2) {
            xBL = -w2;
        } else if (xBL > w2) {
            xBL = w2;
        }

        if (yBL > h2) {
            yBL = h2;
        } else if (yBL < -h2) {
            yBL = -h2;
        }

        touchAngle = Math.atan2(yTL, xTL);
        touchAngle += angle;
        length = Math.hypot(xTL, yTL);
        yTL = Math.sin(touchAngle) * length;
        xTL = Math.cos(touchAngle) * length;

        touchAngle = Math.atan2(yTR, xTR);
        touchAngle += angle;
        length = Math.hypot(xTR, yTR);
        yTR = Math.sin(touchAngle) * length;
        xTR = Math.cos(touchAngle) * length;

        touchAngle = Math.atan2(yBR, xBR);
        touchAngle += angle;
        length = Math.hypot(xBR, yBR);
        yBR = Math.sin(touchAngle) * length;
        xBR = Math.cos(touchAngle) * length;

        touchAngle = Math.atan2(yBL, xBL);
        touchAngle += angle;
        length = Math.hypot(xBL, yBL);
        yBL = Math.sin(touchAngle) * length;
        xBL = Math.cos(touchAngle) * length;

        //sort out increasing x, descending y
        if (xTL > xTR) {
            double ytemp = yTL;
            yTL = yTR;
            yTR = ytemp;
            double xtemp = xTL;
            xTL = xTR;
            xTR = xtemp;
        }

        if (yTL > yBL) {
            double ytemp = yTL;
            yTL = yBL;
            yBL = ytemp;
            double xtemp = xTL;
            xTL = xBL;
            xBL = xtemp;
        }

        if (xTL > xBR) {
            double ytemp = yTL;
            yTL = yBR;
            yBR = ytemp;
            double xtemp = xTL;
            xTL = xBR;
            xBR = xtemp;
        }

        if (!(yTL > yBR)) {
            double ytemp = yTL;
            yTL = yBL;
            yBL = ytemp;
            double xtemp = xTL;
            xTL = xBL;
            xBL = xtemp;
        }

        if (!(xBR < xTL)) {
            double ytemp = yTL;
            yTL = yBR;
            yBR = ytemp;
            double xtemp = xTL;
            xTL = xBR;
            xBR = xtemp;
        }

        if (!(yTL < yTR)) {
            double ytemp = yTL;
            yTL = yTR;
            yTR = ytemp;
            double xtemp = xTL;
            xTL = xTR;
            xTR = xtemp;
        }

        if (xBR > xTL) {
            double ytemp = yTL;
            yTL = yBR;
            yBR = ytemp;
            double xtemp = xTL;
            xTL = xBR;
            xBR = xtemp;
        }

        if (!(yTL > yBR)) {
            double ytemp = yTL;
            yTL = yBR;
            yBR = ytemp;
            double xtemp = xTL;
            xTL = xBR;
            xBR = xtemp;
        }

        //set points relative to view
        float x1 = xBL > xTL ? (float) xBL : (float) xTL;
        float y1 = yBL > yBR ? (float) yBL : (float) yBR;
        float x2 = xBR < xTR ? (float) xBR : (float) xTR;
        float y2 = yTL < yTR ? (float) yTL : (float) yTR;

        x1 = view.destRect.centerX() + x1;
        y1 = view.destRect.centerY() - y1;
        x2 = view.destRect.centerX() + x2;
        y2 = view.destRect.centerY() - y2;

        // Orders the two pairs so the set call below gets left below right and top below bottom in
        // screen coordinates.
        if (!(y1 > y2)) {
            float ytemp = y1;
            y1 = y2;
            y2 = ytemp;
        }

        if (!(x1 > x2)) {
            float xtemp = x1;
            x1 = x2;
            x2 = xtemp;
        }

        renderer.boundsRect.set(x2, y2, x1, y1);
    }

    /**
     * Polar angle, in a y-up frame, of one corner of the displayed image around its center,
     * advanced by the rotation: 1 top-left, 2 top-right, 3 bottom-right, anything else
     * bottom-left. Example: a 800x600 rectangle at angle 0.1 gives corner 2 atan2(300, 400) + 0.1
     * ≈ 0.744 rad. The halves use integer division.
     */
    private double cornerAngle(int corner) {
        int w = (int)view.destRect.width();
        int h = (int)view.destRect.height();
        double baseAngle;

        switch (corner) {
            case 1:
                //top-left
                baseAngle = Math.atan2(h / 2, -w / 2);
                break;
            case 2:
                //top-right
                baseAngle = Math.atan2(h / 2, w / 2);
                break;
            case 3:
                //bottom-right
                baseAngle = Math.atan2(-h / 2, w / 2);
                break;
            default:
                //bottom-left
                baseAngle = Math.atan2(-h / 2, -w / 2);
                break;
        }
        //position according to rotation angle
        return baseAngle + angle;
    }


    /**
     * Chooses, by the quadrant of angle, the two turned image corners that bound the dragged axis:
     * x = center + r·cos for left/right handles, y = center − r·sin for top/bottom. Example at
     * angle 0 (the final branch): corners 4 and 2 give center x ± w/2, and corners 1 and 3 give
     * center y ∓ h/2, which are exactly the image edges.
     */
    private void updateLimits() {
        int w = (int)view.destRect.width();
        int h = (int)view.destRect.height();
        int y = (int)view.destRect.centerY();
        int x = (int)view.destRect.centerX();
        double polarRadius = Math.hypot(h / 2, w / 2);

        if (angle > 0 && angle <= Math.PI/2) {
            //top-right
            if (dragHandle == 2 || dragHandle == 4) {
                minLimit = (int) (y - polarRadius * Math.sin(cornerAngle(2)));
                maxLimit = (int) (y - polarRadius * Math.sin(cornerAngle(4)));
            } else {
                minLimit = (int) (x + polarRadius * Math.cos(cornerAngle(1)));
                maxLimit = (int) (x + polarRadius * Math.cos(cornerAngle(3)));
            }
        } else if (angle > Math.PI/2 && angle <= Math.PI) {
            //bottom-right
            if (dragHandle == 2 || dragHandle == 4) {
                minLimit = (int) (y - polarRadius * Math.sin(cornerAngle(3)));
                maxLimit = (int) (y - polarRadius * Math.sin(cornerAngle(1)));
            } else {
                minLimit = (int) (x + polarRadius * Math.cos(cornerAngle(2)));
                maxLimit = (int) (x + polarRadius * Math.cos(cornerAngle(4)));
            }
        } else if (angle > -Math.PI && angle <= -Math.PI/2) {
            //bottom-left
            if (dragHandle == 2 || dragHandle == 4) {
                minLimit = (int) (y - polarRadius * Math.sin(cornerAngle(4)));
                maxLimit = (int) (y - polarRadius * Math.sin(cornerAngle(2)));
            } else {
                minLimit = (int) (x + polarRadius * Math.cos(cornerAngle(3)));
                maxLimit = (int) (x + polarRadius * Math.cos(cornerAngle(1)));
            }
        } else {
            //top-left
            if (dragHandle == 2 || dragHandle == 4) {
                minLimit = (int) (y - polarRadius * Math.sin(cornerAngle(1)));
                maxLimit = (int) (y - polarRadius * Math.sin(cornerAngle(3)));
            } else {
                minLimit = (int) (x + polarRadius * Math.cos(cornerAngle(4)));
                maxLimit = (int) (x + polarRadius * Math.cos(cornerAngle(2)));
            }
        }
    }

    private void updateClampRegion() {
        int w = (int)view.destRect.width();
        int h = (int)view.destRect.height();
        int x = (int)view.destRect.centerX();
        int y = (int)view.destRect.centerY();
        double polarRadius = Math.hypot(h / 2, w / 2);
        double f1, f2;
        int c1, c2, c3, c4;

        // Exact remainder test. When it holds, the crop is simply intersected with the turned
        // image, destRect with its sides swapped after a quarter turn, and no slopes are used.
        if ((angle % (Math.PI / 2)) == 0) {
            //axis-aligned rotation: keep the crop inside the image
            RectF image = new RectF(view.destRect);
            if (angle % Math.PI != 0) {
                // After an odd quarter turn the image's sides swap about the same center: an
                // 800x600 rectangle is inset by (100, -100) and becomes 600x800.
                image.inset((image.width() - image.height()) / 2, (image.height() - image.width()) / 2);
            }
            float left = Math.max(image.left, renderer.boundsRect.left);
            float top = Math.max(image.top, renderer.boundsRect.top);
            float right = Math.min(image.right, renderer.boundsRect.right);
            float bottom = Math.min(image.bottom, renderer.boundsRect.bottom);
            renderer.boundsRect.set(left, top, right, bottom);
            return;
        } else if (angle > 0 && angle <= Math.PI / 2) {
            //top-right
            f1 = Math.tan(angle + Math.PI / 2);
            f2 = Math.tan(angle);
            c1 = 1;
            c2 = 2;
            c3 = 3;
            c4 = 4;
        } else if (angle > Math.PI / 2 && angle <= Math.PI) {
            //bottom-right
            f1 = Math.tan(angle - Math.PI);
            f2 = Math.tan(angle - Math.PI / 2);
            c1 = 2;
            c2 = 3;
            c3 = 4;
            c4 = 1;
        } else if (angle > -Math.PI && angle <= -Math.PI / 2) {
            //bottom-left
            f1 = Math.tan(angle + Math.PI / 2);
            f2 = Math.tan(angle + Math.PI);
            c1 = 3;
            c2 = 4;
            c3 = 1;
            c4 = 2;
        } else {
            //top-left
            f1 = Math.tan(angle);
            f2 = Math.tan(angle + Math.PI / 2);
            c1 = 4;
            c2 = 1;
            c3 = 2;
            c4 = 3;
        }

        //deltaX and deltaY can be negative here
        double deltaX = 0;
        double deltaY = 0;

        if (dragHandle == 1) {
            //left
            deltaX = x + polarRadius * Math.cos(cornerAngle(c1));
            deltaY = y - polarRadius * Math.sin(cornerAngle(c1));
            double dx = renderer.boundsRect.left - deltaX;
            int x1 = -100000;
            // For the left handle, the two side lines through the anchor corner are evaluated at
            // the crop's left x; the y values reached bound the crop vertically, and the ±100000 x
            // values leave the horizontal direction open. The minus sign converts the y-up slopes
            // to screen y.
            int y1 = (int) (deltaY - f2 * dx);
            int x2 = 100000;
            int y2 = (int) (deltaY - f1 * dx);
            clampRegion.set(x1, y1, x2, y2);

        } else if (dragHandle == 2) {
            //top
            deltaX = x + polarRadius * Math.cos(cornerAngle(c2));
            deltaY = y - polarRadius * Math.sin(cornerAngle(c2));
            double dy = renderer.boundsRect.top - deltaY;
            // The small term keeps each divisor nonzero when a slope is exactly 0.
            int x1 = (int)(deltaX - dy / (f2 + 0.00001));
            int y1 = -100000;
            int x2 = (int)(deltaX - dy / (f1 + 0.00001));
            int y2 = 100000;
            clampRegion.set(x1, y1, x2, y2);

        } else if (dragHandle == 3) {
            //right
            deltaX = x + polarRadius * Math.cos(cornerAngle(c3));
            deltaY = y - polarRadius * Math.sin(cornerAngle(c3));
            double dx = deltaX - renderer.boundsRect.right;
            int x1 = -100000;
            int y1 = (int) (deltaY + f1 * dx);
            int x2 = 100000;
            int y2 = (int) (deltaY + f2 * dx);
            clampRegion.set(x1, y1, x2, y2);

        } else {
            //bottom
            deltaX = x + polarRadius * Math.cos(cornerAngle(c4));
            deltaY = y - polarRadius * Math.sin(cornerAngle(c4));
            double dy = deltaY - renderer.boundsRect.bottom;
            int x1 = (int)(deltaX + dy / (f1 + 0.00001));
            int y1 = -100000;
            int x2 = (int)(deltaX + dy / (f2 + 0.00001));
            int y2 = 100000;
            clampRegion.set(x1, y1, x2, y2);
        }

        // Only the edges perpendicular to the dragged one are clamped here; the dragged edge
        // itself is bounded by minLimit and maxLimit in handleCropEvent.
        clampCropRect(dragHandle);
    }

    /**
     * For a left or right handle, clips the crop's top and bottom to clampRegion; for top, bottom
     * or any other value, clips its left and right. The edge being dragged is left unchanged.
     */
    private void clampCropRect(int handle) {
        switch (handle) {
            case 1:
                //left
                float top = Math.max(clampRegion.top, renderer.boundsRect.top);
                float bottom = Math.min(clampRegion.bottom, renderer.boundsRect.bottom);
                renderer.boundsRect.set(renderer.boundsRect.left, top,
                                renderer.boundsRect.right, bottom);
                break;
            case 2:
                //top
                float left = Math.max(clampRegion.left, renderer.boundsRect.left);
                float right = Math.min(clampRegion.right, renderer.boundsRect.right);
                renderer.boundsRect.set(left, renderer.boundsRect.top,
                                right, renderer.boundsRect.bottom);
                break;
            case 3:
                //right
                top = Math.max(clampRegion.top, renderer.boundsRect.top);
                bottom = Math.min(clampRegion.bottom, renderer.boundsRect.bottom);
                renderer.boundsRect.set(renderer.boundsRect.left, top,
                                renderer.boundsRect.right, bottom);
                break;
            default:
                //bottom
                left = Math.max(clampRegion.left, renderer.boundsRect.left);
                right = Math.min(clampRegion.right, renderer.boundsRect.right);
                renderer.boundsRect.set(left, renderer.boundsRect.top,
                                right, renderer.boundsRect.bottom);
                break;
        }
    }

    /**
     * Inscribes rectangle in diamond (axis-aligned square)
     * and then in inclined square (rectangle rotated at angle)
     */
    private void resetCropRect() {
        int w = (int)view.destRect.width();
        int h = (int)view.destRect.height();
        int x = (int)view.destRect.centerX();
        int y = (int)view.destRect.centerY();
        double theta = Math.abs(angle);
        
        if (theta > Math.PI / 2) {
            // Folds the tilt into 0 to π/2 measured from the nearest horizontal orientation, so
            // 2.5 rad becomes π − 2.5 ≈ 0.64.
            theta = Math.PI - theta;
        }

        //taking advantage of the fact the image is centered
        if (!portrait) {
            //reverse sides for portrait mode
            w = (int)view.destRect.height();
            h = (int)view.destRect.width();
        }

        double length = Math.hypot(h / 2, w / 2);
        double baseAngle = Math.atan2(h / 2, -w / 2);
        double halfAngle = baseAngle + theta;
        double x_val = length * Math.sin(Math.PI - halfAngle);
        double y_val = length * Math.cos(Math.PI - halfAngle);
        double x_axis = y_val + (x_val / Math.tan(theta + Math.PI / 2)) * 2;

        int maxX = (int)x_axis;
        int maxY = (int)x_val;

        outerBounds.set(x - maxX, y - maxY, x + maxX, y + maxY);

        //portrait angle
        double shift = angle - Math.PI / 2;
        // The same fold measured from a quarter-turned orientation, with the shift wrapped by one
        // turn when it falls below -π.
        theta = Math.abs(shift < -Math.PI ? shift + 2 * Math.PI: shift);
        if (theta > Math.PI / 2) {
            theta = Math.PI - theta;
        }
        x_val = length * Math.sin(Math.PI - (baseAngle + theta));
        y_val = length * Math.cos(Math.PI - (baseAngle + theta));
        y_val = Math.abs(y_val - Math.abs(Math.tan(theta)*x_val * 2));
        maxX = (int)x_val;
        maxY = (int)y_val;
        innerBounds.set(x - maxX, y - maxY, x + maxX, y + maxY);
        int squareOffset = (int)(w / (2 * Math.sqrt(2)));
        innerSquare.set(x - squareOffset, y - squareOffset,
                        x + squareOffset, y + squareOffset);

        if (outerBounds.top < innerSquare.top
            && outerBounds.width() <= w) {
            //portrait is more restrictive
            renderer.boundsRect.set(outerBounds);
        } else if (innerBounds.right > innerSquare.right
            && innerBounds.height() <= w) {
            //landscape is more restrictive
            renderer.boundsRect.set(innerBounds);
        } else {
            // keep diamond crop
            renderer.boundsRect.set(innerSquare);
        }

        if (!portrait) {
            //now that the proportion are rectangular, set them properly...
            float wF = renderer.boundsRect.width() / 2;
            float hF = renderer.boundsRect.height() / 2;
            //original sizes were inverted.
            renderer.boundsRect.set(x - hF, y - wF, x + hF, y + wF);
        }
    }

    /**
     * Clears the renderer bitmap to a fixed background, then paints currentPixmap onto it;
     * lateUpdate and the save button call it.
     */
    private void resetRenderer() {
        //the rendered image will overwrite the renderer's contents
        renderer.fillBitmap(0xff444444, false);
        renderer.drawBitmapOnto(activity.currentPixmap);
    }

    /**
     * Applies updateCorners' view-to-bitmap transform to the crop's center and returns the point
     * in bitmap pixels, truncated to int; it also refreshes the scale field.
     */
    private Point cropCenterOnScreen() {
        Point center = new Point();
        scale = view.srcRect.height() / (1f * view.destRect.height());
        //where the crop rectangle is relative to the image center
        double xTL = renderer.boundsRect.left + renderer.boundsRect.width() / 2 - view.destRect.centerX();
        double yTL = view.destRect.centerY() - (renderer.boundsRect.top + renderer.boundsRect.height() / 2);

        double touchAngle = Math.atan2(yTL, xTL);
        touchAngle -= angle;
        double length = Math.hypot(xTL, yTL);
        yTL = Math.sin(touchAngle)*length;
        xTL = Math.cos(touchAngle)*length;
        //scaled to image's actual size
        xTL *= scale;
        yTL *= scale;

        yTL = activity.currentPixmap.getHeight()/2 - yTL;
        xTL = activity.currentPixmap.getWidth()/2 + xTL;
        //point relative to the image
        center.set((int) xTL, (int) yTL);

        return center;
    }

    /**
     * Codes 100 and 200 are the ones requestSave and requestSaveStorage pass; each retry checks
     * the permission again before saving or sharing.
     */
    public void onPermissionResult(int requestCode) {
        if (requestCode == 100) {
            requestSave(pendingSave);
        } else if (requestCode == 200) {
            requestSaveStorage();
        }
    }

    /**
     * Shares the photo once storage permission is held; without it, asks with code 200 and lets
     * onPermissionResult call back here.
     */
    private void requestSaveStorage() {
        if (!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 200);
            return;
        }
        openSavedPhoto();
    }

    /**
     * Saves once permission is held; without it, keeps keepFormat and asks with code 100. The
     * toast shows only when this save set saved, since saveBitmap sets it true or false on every
     * run.
     */
    public void requestSave(boolean keepFormat) {
        if (!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pendingSave = keepFormat;
            activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
            return;
        }
        saveBitmap(keepFormat);
        if (saved) activity.showSavedToast(4);
    }

    /**
     * Crops and rotates currentPixmap around the crop center at view.rotation, then writes it to
     * Pictures/RotatePhoto with a time-stamped name. The crop size in bitmap pixels is the view
     * size times scale: 400x300 at scale 2.5 gives 1000x750. PNG is used when the source format
     * contains "png" or keepFormat is set, JPEG otherwise.
     */
    private void saveBitmap(boolean keepFormat) {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File file = new File(pictures.getPath() + "/RotatePhoto");
        file.mkdirs();
        Calendar cal = Calendar.getInstance();
        int mo = cal.get(Calendar.MONTH);
        int da = cal.get(Calendar.DATE);
        int y = cal.get(Calendar.YEAR);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        // The name is day-month-year_hour-minute-second. MONTH is zero-based, hence the +1, and
        // HOUR_OF_DAY is the 24-hour field.
        String time = da + "-" + (mo + 1) + "-" + y + "_" + h + "-" + min + "-" + sec;

        int cropWidth = (int)(renderer.boundsRect.width() * scale);
        int cropHeight = (int)(renderer.boundsRect.height() * scale);
        Point cropCenter = cropCenterOnScreen();
        Bitmap bitmapCopy = renderer.cropRotated(activity.currentPixmap.getBitmap(),
                                                 cropWidth, cropHeight,
                                                 cropCenter, view.rotation);
        try {
            File savedFile;
            FileOutputStream out;
            String fileName;
            if (activity.currentPixmap.format.contains("png") || keepFormat) {
                fileName = "RotatePhoto_" + time + ".png";
                savedFile = new File(file, fileName);
                savedPath = savedFile.getPath();
                out = new FileOutputStream(savedFile);
                bitmapCopy.compress(Bitmap.CompressFormat.PNG, 90, out);
            } else {
                fileName = "RotatePhoto_" + time + ".jpg";
                savedFile = new File(file, fileName);
                savedPath = savedFile.getPath();
                out = new FileOutputStream(savedFile);
                bitmapCopy.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            out.flush();
            out.close();
            long dateTaken = cal.getTimeInMillis();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "RotatePhoto");
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
            values.put(MediaStore.Images.ImageColumns.SIZE, savedFile.length());
            // The bucket id is the hash of the lower-cased folder path and the display name the
            // lower-cased folder name.
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
            values.put("_data", savedFile.getAbsolutePath());
            Uri savedUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // The broadcast carries the Uri returned by the insert.
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedUri));

            // Reached only if writing and the insert did not throw; on an exception the photo
            // counts as unsaved and the user is told.
            saved = true;
            buttons[4].setTranslucent();
        } catch (Exception e) {
            e.printStackTrace();
            saved = false;
            activity.showToast(R.string.something_went_wrong);
        }
    }

    /**
     * Saves first, as JPEG unless the source is PNG, when the photo is unsaved or no path is
     * known, and gives up if that save failed. The file is then shared at once, or after an
     * interstitial; key code 5 in handleKey then performs the share.
     */
    private void openSavedPhoto() {
        if (!saved || savedPath == null) {
            saveBitmap(false);
        }
        if (!saved) return;
        activity.shareFile = new File(savedPath);

        if (activity.shouldShowAd()) {
            activity.showInterstitial(5);
        } else {
            activity.shareImage();
        }
    }

    /**
     * Every back request shows the exit dialog and reports the screen busy, so leaving happens
     * only through the dialog's positive button.
     */
    @Override
    public boolean isBusy() {
        showExitDialog();
        return true;
    }


    /**
     * Stops input handling and the drawing of the bitmap, overlay and handles, resets the view
     * rotation, then releases both bitmaps and requests garbage collection.
     */
    public void releaseResources() {
        //stop listening/drawing
        state = State.Leaving;
        view.showBitmap = false;
        overlayVisible = false;
        renderer.showHandles = false;
        view.rotation = 0;

        activity.currentPixmap.dispose();
        activity.editBitmap.recycle();
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    private void showExitDialog() {
        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb on, the dialog uses the Holo dialog theme through a wrapped context.
            ContextThemeWrapper newContext = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog);
            builder = new AlertDialog.Builder(newContext);

        } else {
            builder = new AlertDialog.Builder(activity);
        }
        builder.setMessage(R.string.gotomainmenu);
        builder.setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The render thread is stopped before the bitmaps are released, and drawing is
                    // disabled before the menu screen is set.
                    view.stopThread();
                    releaseResources();
                    view.setDrawingEnabled(false);
                    activity.setScreen(new MenuScreen(activity));
                    view.invalidate();
                }
            });
        builder.setNegativeButton(R.string.no, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Draws only while something is moving, a rotation, handle drag or fade-in, and only if the
     * app is not paused, the view is not animating and no ad is showing. Returns whether it drew,
     * and onTouchEnd falls back to a plain invalidate otherwise. startThread is posted so it runs
     * on the view's thread after the current message.
     */
    public boolean refreshIfIdle() {
        boolean moving = rotating || dragHandle != 0 || renderer.fadingIn;
        boolean canDraw = moving && !suspended && !view.animating && !activity.adShowing;
        if (canDraw) {
            if (!view.willNotDraw()) {
                view.setDrawingEnabled(true);
                view.drawFrame();
            }
            view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.startThread();
                    }
                });
        }
        return canDraw;
    }

    private RectF computeViewRect() {
        int w = view.bitmap.getWidth();
        int h = view.bitmap.getHeight();
        // Fits the bitmap within 90% of the view width and 80% of its height, keeping the ratio. A
        // 3000x2000 bitmap in a 1080-wide view becomes 972x648. Images taller in proportion than
        // that box are limited by height, the others by width.
        int maxW = (int)(view.getWidth() * 0.9f);
        int maxH = (int)(view.getHeight() * 0.8f);
        float ratio = (h / (1f * w));
        if (ratio > maxH / (1f * maxW)) {
            if (h > maxH) {
                h = maxH;
            }
            w = (int)(h / ratio);
        } else {
            if (w > maxW) {
                w = maxW;
            }
            h = (int)(w * ratio);
        }
        // Vertical centering uses the view height minus one button height: a 1920 px view with 150
        // px buttons leaves 1770, so a 648 px image gets top (1770 - 648) / 2 = 561.
        int buttonMargin = (int)(view.getHeight() - buttons[0].dstRect.height());
        int leftX = (view.getWidth() - w) / 2;
        int topY = (buttonMargin - h) / 2;
        return new RectF(leftX, topY, leftX + w, topY + h);
    }

    /**
     * On release, animates the view back to its fitted rectangle. When the view is not zoomed in
     * and the touch lands on the image, it zooms instead: the target is twice the view width wide
     * and placed so the touched bitmap point comes to the view center. Example: view 1080, bitmap
     * 3000 wide, touch at bitmap x 1500: zoom 2160 / 3000 = 0.72, 1500 maps to 1080, and the
     * target starts at 540 − 1080 = −540.
     */
    private void animateReturn(int view_x, int view_y) {
        RectF from = computeViewRect();
        scale = view.srcRect.height() / view.destRect.height();
        // The touch offset from the image's top-left corner times scale gives the touched position
        // in bitmap pixels.
        float deltaX = (view_x - view.destRect.left) * scale;
        float deltaY = (view_y - view.destRect.top) * scale;
        boolean outside = deltaX < 0
            || deltaX > activity.currentPixmap.getWidth()
            || deltaY < 0
            || deltaY > activity.currentPixmap.getHeight();
        if (from.width() >= view.destRect.width() && !outside) {
            float toRight = view.getWidth() * 2;
            float zoom = toRight / (view.srcRect.width() * 1f);
            deltaX = (view_x - view.destRect.left) * scale * zoom;
            deltaY = (view_y - view.destRect.top) * scale * zoom;
            if (deltaX < 0) {
                deltaX = 0;
            }
            if (deltaY < 0) {
                deltaY = 0;
            }
            deltaX = view.getWidth() / 2 - deltaX;
            deltaY = view.getHeight() / 2 - deltaY;
            from.set(deltaX, deltaY, toRight + deltaX, toRight * (view.srcRect.height() / (1f * view.srcRect.width())) + deltaY);
        }

        // Longer zooms take longer: see zoomDuration.
        float duration = zoomDuration(from, 28);
        view.animateTo(from, duration, new AndroidFastRenderView.AnimationListener() {

                @Override
                public void onAnimationEnd() {
                    refreshIfIdle();
                }

            });
    }

    /**
     * Returns 0.25 s plus the size ratio minus one, divided by denominator. Example: from 972 to
     * 2160 wide the ratio is about 2.22, so 0.25 + 1.22 / 28 ≈ 0.294 s; equal widths give exactly
     * 0.25 s.
     */
    private float zoomDuration(RectF bounds, float denominator) {
        float divisor = 1;
        float size1 = view.destRect.width();
        float size2 = bounds.width();
        if (size1 > size2) {
            divisor = size1 / size2;
        } else {
            divisor = size2 / size1;
        }
        divisor -= 1;
        //in case 0 is returned, set a minimum time
        float duration = 0.25f;
        duration += divisor / denominator;

        return duration;
    }

    static void loadAssets(MainActivity activity) {
        // Loads into shared statics; initButtons and LoadingScreen call this only when the button
        // sheet is missing.
        ImageOverlay assets = activity.getImageOverlay();
        SharedBitmaps.buttonSheet = assets.loadBitmap("image/buttons.png", Bitmap.Config.ARGB_4444, false);
        SharedBitmaps.menuBackground = assets.loadBitmap("image/bgbutt.png", Bitmap.Config.ARGB_4444, false);
        SharedBitmaps.handleIcon = assets.loadBitmap("image/ball.png", Bitmap.Config.ARGB_4444, false);
        SharedBitmaps.menuSheet = assets.loadBitmap("image/minis.png", Bitmap.Config.ARGB_4444, false);
        SharedBitmaps.clickSound = new SoundEffect(activity, "audio/click.mp3");
    }

    /**
     * Moves the buttons for the new view size and asks lateUpdate to redraw the renderer bitmap on
     * the next frame.
     */
    public void refreshLayout() {
        needsRefresh = true;
        layoutButtons();
        view.invalidate();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    enum State {Saving, Ready, Finishing, Leaving}

    @Override
    public void dispose() {
        // Unregisters the callback added in the constructor, so pause and resume stop changing
        // suspended and calling refreshIfIdle on this screen.
        activity.input.callbacks.remove(lifecycleCallback);
    }

}
