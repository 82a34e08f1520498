/*
 * Robolectric tests of the photo editor, run end to end through Device. open writes a generated
 * photo to a temporary folder, shares it to MainActivity with read access granted, and keeps the
 * editor screen, its overlay and the render view. Plain taps are handled on the UI thread, while
 * other gestures reach the render loop as queued events. So the helpers wait on screen state and
 * settle before asserting on the turn, the crop rectangle and the image's place, or on files,
 * toasts and started intents.
 */
package com.pellania.rotatephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;
import com.pellania.framework.impl.AndroidFastRenderView;
import com.pellania.framework.impl.ImageOverlay;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceShadow.class)
public class EditorTest {
    /**
     * A fresh folder per test for the photos; the external storage that saves go to is kept in
     * Device for the whole run.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Device device;
    RotatePhotoScreen screen;
    ImageOverlay overlay;
    AndroidFastRenderView view;

    void open(String name) throws Exception {
        open(name, 600, 400);
    }

    void open(String name, int width, int height) throws Exception {
        // Waits until the shared photo is on RotatePhotoScreen; orientation 0 writes no EXIF tag.
        device = Device.editor(Device.photo(folder.getRoot(), name, width, height, 0));
        screen = (RotatePhotoScreen) device.activity.getScreen();
        overlay = device.activity.imageOverlay;
        view = device.activity.renderView;
    }

    @After
    public void stop() {
        // Pausing stops the render thread, as the pause test shows, so none outlives a test.
        if (device != null) device.controller.pause();
    }

    void press(int button) {
        // Taps a button's center by index; the tests show 0 switching the handles, 1 and 2 turning
        // by +90 and -90, 3 resetting the turn, 4 saving, 5 sharing and 6 resetting the crop.
        device.tap(screen.buttons[button].dstRect.centerX(), screen.buttons[button].dstRect.centerY());
    }

    /** Drags a crop handle; the render loop reads the gesture, the release ends it. */
    void dragHandle(float x0, float y0, float x1, float y1) {
        device.drag(x0, y0, x1, y1);
        // Drag only queues events for the render loop, so this waits until no handle is held and
        // no turn runs.
        device.waitFor(() -> screen.dragHandle == 0 && !screen.rotating);
        device.settle();
    }

    /** Turns the ball to the given angle in degrees and returns the angle the finger made. */
    double turnBall(double degrees) {
        int fx = overlay.focusX, fy = overlay.focusY, r = overlay.focusRadius;
        double before = screen.angle;
        int x0 = overlay.centerX, y0 = overlay.centerY;
        // The end point lies on the focus circle at the given angle, counted counterclockwise with
        // y up, hence the minus before the sine.
        int x = fx + (int) Math.round(r * Math.cos(Math.toRadians(degrees)));
        int y = fy - (int) Math.round(r * Math.sin(Math.toRadians(degrees)));
        dragHandle(x0, y0, x, y);
        // The end angle less the start's offset from the old angle: a drag that starts at the
        // angle the ball already has returns just degrees.
        return Math.toDegrees(Math.atan2(fy - y, x - fx) - (Math.atan2(fy - y0, x0 - fx) - before));
    }

    /**
     * Each corner of the crop, turned back into the image's axes, lies on the image, give or take
     * the few pixels that the refit after a turn rounds off.
     */
    void assertCropOnImage() {
        RectF crop = overlay.boundsRect;
        RectF image = view.destRect;
        double a = Math.toRadians(view.rotation);
        float[] corners = {crop.left, crop.top, crop.right, crop.top, crop.right, crop.bottom,
                crop.left, crop.bottom};
        for (int i = 0; i < 8; i += 2) {
            // Each corner's offset from the image center, with y flipped to point up, is turned by
            // the rotation into the image's own axes and must fit in half the image plus 4 px; at
            // rotation 0 the crop simply lies inside destRect.
            double dx = corners[i] - image.centerX(), dy = image.centerY() - corners[i + 1];
            double x = dx * Math.cos(a) + dy * Math.sin(a);
            double y = -dx * Math.sin(a) + dy * Math.cos(a);
            assertTrue("corner off the image: " + crop, Math.abs(x) <= image.width() / 2 + 4);
            assertTrue("corner off the image: " + crop, Math.abs(y) <= image.height() / 2 + 4);
        }
    }

    @Test
    public void ballTurnsInHalfDegreeStepsAndTheCropFollows() throws Exception {
        open("photo.jpg");
        RectF crop = new RectF(overlay.boundsRect);
        // The view keeps ceil(2 × finger) / 2 degrees: 20.2 gives ceil(40.4) / 2 = 20.5, and
        // screen.angle holds the same in radians.
        double finger = turnBall(20.2);
        assertEquals(Math.ceil(finger * 2) / 2, view.rotation, 0);
        assertEquals(Math.toRadians(view.rotation), screen.angle, 1e-9);
        assertFalse(crop.equals(overlay.boundsRect));
        assertCropOnImage();
        // Rounding goes up, so a negative angle rounds toward zero.
        finger = turnBall(-10.2);
        assertTrue(finger < 0);
        assertEquals(Math.ceil(finger * 2) / 2, view.rotation, 0);
        assertCropOnImage();
    }

    @Test
    public void quarterTurnButtonsWrapAndResetTheAngle() throws Exception {
        open("photo.jpg");
        press(2);
        assertEquals(-90, view.rotation, 0);
        press(1);
        press(1);
        assertEquals(90, view.rotation, 0);
        assertCropOnImage();
        // A handle moves its own edge only, within the turned image.
        RectF crop = new RectF(overlay.boundsRect);
        dragHandle(crop.centerX(), crop.bottom, crop.centerX(), crop.bottom - 40);
        assertEquals(crop.top, overlay.boundsRect.top, 1);
        assertEquals(crop.bottom - 40, overlay.boundsRect.bottom, 1);
        // From 90, two more quarter turns make 270, which the view keeps as -90.
        press(1);
        press(1);
        assertEquals(-90, view.rotation, 0);
        press(3);
        assertEquals(0, view.rotation, 0);
        assertEquals(0, screen.angle, 0);
    }

    @Test
    public void cropHandlesMoveTheirEdgeOnTheImage() throws Exception {
        open("photo.jpg");
        RectF crop = new RectF(overlay.boundsRect);
        RectF image = new RectF(view.destRect);
        // Moving the left handle 40 px right moves only the left edge, leaves the image where it
        // was and shows button 6.
        dragHandle(crop.left, crop.centerY(), crop.left + 40, crop.centerY());
        assertEquals(crop.left + 40, overlay.boundsRect.left, 1);
        assertEquals(crop.right, overlay.boundsRect.right, 1);
        assertEquals(image, view.destRect);
        assertTrue(screen.cropDefined);
        assertTrue(screen.buttons[6].isFullyVisible());
        // Past the image the edge stays at its last place on it.
        dragHandle(overlay.boundsRect.left, crop.centerY(), 1, crop.centerY());
        assertTrue(overlay.boundsRect.left >= image.left);
        assertTrue(overlay.boundsRect.left < image.left + 10);
        press(6);
        assertEquals(crop.left, overlay.boundsRect.left, 1);
        assertEquals(crop.bottom, overlay.boundsRect.bottom, 1);
        assertFalse(screen.cropDefined);
        // Button 0 hides the handles without putting a cross on its own icon.
        press(0);
        assertFalse(overlay.showHandles);
        assertFalse(screen.buttons[0].showCross);
        press(0);
        assertTrue(overlay.showHandles);
    }

    @Test
    public void cropStaysOnTheTurnedImageAndRefitsAfterATurn() throws Exception {
        open("photo.jpg");
        turnBall(25);
        RectF crop = new RectF(overlay.boundsRect);
        // After a 25-degree turn, the top edge dragged to y = 2 and the left edge to x = 2 stop on
        // the turned image.
        dragHandle(crop.centerX(), crop.top, crop.centerX(), 2);
        assertTrue(overlay.boundsRect.top < crop.top);
        assertCropOnImage();
        dragHandle(overlay.boundsRect.left, overlay.boundsRect.centerY(), 2,
                overlay.boundsRect.centerY());
        assertCropOnImage();
        press(1);
        // 90 plus the half-degree-rounded 25 is about 115; the 1-degree slack covers the rounding.
        assertEquals(115, view.rotation, 1);
        assertCropOnImage();
    }

    @Test
    public void tapZoomsAroundThePointAndBackButNotOnAButton() throws Exception {
        open("photo.jpg");
        RectF fit = new RectF(view.destRect);
        float x = fit.left + fit.width() / 4, y = fit.top + fit.height() / 4;
        // A tap zooms the image to twice the view's width around the tapped point, which moves to
        // the view's center: with fit.left 0 and fit.width the view width w, a tap at x = w/4
        // gives zoom 2 and left = w/2 − w/4 × 2 = 0.
        device.tap(x, y);
        float zoom = 2f * view.getWidth() / fit.width();
        assertEquals(2 * view.getWidth(), view.destRect.width(), 1);
        assertEquals(view.getWidth() / 2f - (x - fit.left) * zoom, view.destRect.left, 1);
        assertEquals(view.getHeight() / 2f - (y - fit.top) * zoom, view.destRect.top, 1);
        RectF zoomed = new RectF(view.destRect);
        // A tap on a button hides the handles and leaves the zoom as it was.
        press(0);
        assertFalse(overlay.showHandles);
        assertEquals(zoomed, view.destRect);
        device.tap(x, y);
        assertEquals(fit.left, view.destRect.left, 1);
        assertEquals(fit.width(), view.destRect.width(), 1);
        // A square photo on a landscape screen fits the height too.
        device.controller.pause();
        RuntimeEnvironment.setQualifiers("+land");
        open("square.jpg", 500, 500);
        assertTrue(view.destRect.top >= 0);
        assertTrue(view.destRect.height() <= view.getHeight() * 0.8f);
    }

    @Test
    public void flingThrowsTheImageUntilLittleIsLeftOnScreen() throws Exception {
        open("photo.jpg");
        RectF fit = new RectF(view.destRect);
        float cropShift = overlay.boundsRect.left - fit.left;
        // Three 30 px steps, 10 ms apart on the clock that stamps the MotionEvents, make a fling
        // of about 3000 px/s to the right.
        device.touch(MotionEvent.ACTION_DOWN, 100, 200);
        for (int i = 1; i <= 3; i++) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(10));
            device.touch(i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 100 + 30 * i, 200);
        }
        assertFalse(view.scroller.isFinished());
        device.waitFor(() -> view.scroller.isFinished());
        device.settle();
        // The throw moved the image over 50 px right but left at least 64 px of it on screen,
        // moved it only sideways, and the crop kept its offset.
        assertTrue(view.destRect.left > fit.left + 50);
        assertTrue(view.destRect.left <= view.getWidth() - 64);
        assertEquals(fit.top, view.destRect.top, 1);
        assertEquals(view.destRect.left + cropShift, overlay.boundsRect.left, 1);
    }

    @Test
    public void eventsOfAGestureThatTheRenderLoopDidNotReadDoNotReachTheNext() throws Exception {
        open("photo.jpg");
        RectF crop = new RectF(overlay.boundsRect);
        // A down on the crop's left edge is queued and starts the render thread, which is stopped
        // at once so nothing reads the queue.
        device.touch(MotionEvent.ACTION_DOWN, crop.left, crop.centerY());
        view.stopThread();
        device.touch(MotionEvent.ACTION_MOVE, crop.left + 30, crop.centerY());
        // The next down drops the unread DOWN and MOVE; the list is empty only if they went and
        // this touch queued nothing.
        device.touch(MotionEvent.ACTION_DOWN, crop.centerX(), crop.centerY());
        assertTrue(device.activity.input.getEvents().isEmpty());
    }

    @Test
    public void saveAsksForStorageThenWritesTheTurnedCropAsPng() throws Exception {
        open("photo.png");
        press(1);
        RectF crop = new RectF(overlay.boundsRect);
        dragHandle(crop.centerX(), crop.top, crop.centerX(), crop.top + 40);
        press(4);
        // Saving asks for storage with code 100; a denial writes nothing.
        assertEquals(100, shadowOf(device.activity).getLastRequestedPermission().requestCode);
        device.answerPermission(false);
        assertNull(screen.savedPath);
        // Only a save that was written is told.
        assertEquals(0, ShadowToast.shownToastCount());
        device.answerPermission(true);
        assertEquals(device.activity.getString(R.string.imgsaved), ShadowToast.getTextOfLatestToast());
        File saved = new File(screen.savedPath);
        assertTrue(saved.getPath().endsWith(".png"));
        assertEquals("RotatePhoto", saved.getParentFile().getName());
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // The crop's screen size times screen.scale, cut to whole pixels by the int casts.
        assertEquals((int) (overlay.boundsRect.width() * screen.scale), picture.getWidth());
        assertEquals((int) (overlay.boundsRect.height() * screen.scale), picture.getHeight());
        // Turned a quarter to the left: the right half (blue) is on top, the left (red) below.
        assertEquals(Color.BLUE, picture.getPixel(picture.getWidth() / 2, 2));
        assertEquals(Color.RED, picture.getPixel(picture.getWidth() / 2, picture.getHeight() - 3));
        // The editor shows the photo again, not the crop drawn for the file.
        assertTrue(device.activity.editBitmap.sameAs(device.activity.currentPixmap.getBitmap()));
        ShadowContentResolver.InsertStatement insert =
                shadowOf(device.activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        // The file also goes into MediaStore with its absolute path in _data.
        assertEquals(saved.getAbsolutePath(), insert.getContentValues().getAsString("_data"));
    }

    Intent sharedStream() {
        // Null when nothing was started past the permission requests; otherwise it must be a
        // chooser, whose wrapped intent is returned.
        ShadowActivity.IntentForResult chooser = device.nextStarted();
        if (chooser == null) return null;
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareAsksForStorageSavesAndOffersTheFileThroughTheProvider() throws Exception {
        open("photo.jpg");
        press(5);
        // Sharing asks with code 200; a denial starts nothing and saves nothing.
        assertEquals(200, shadowOf(device.activity).getLastRequestedPermission().requestCode);
        device.answerPermission(false);
        assertNull(sharedStream());
        assertNull(screen.savedPath);
        device.answerPermission(true);
        assertTrue(screen.savedPath.endsWith(".jpg"));
        Intent send = sharedStream();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.pellania.rotatephoto.provider/pictures/RotatePhoto/"
                + new File(screen.savedPath).getName(), stream.toString());
        // A turned photo that can't be written is not shared, and the user is told.
        File album = new File(screen.savedPath).getParentFile(), aside = new File(album + ".aside");
        // A plain file at the album's place keeps the save from using the folder.
        assertTrue(album.renameTo(aside) && album.createNewFile());
        try {
            press(1);
            press(5);
            assertNull(sharedStream());
            assertEquals(device.activity.getString(R.string.something_went_wrong),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            // Put back because the storage folder is shared by every later test.
            assertTrue(album.delete() && aside.renameTo(album));
        }
    }

    @Test
    public void interstitialShownBeforeAShareReplaysItWhenClosed() throws Exception {
        open("photo.jpg");
        shadowOf(device.activity.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The ad is private and reached by reflection; marked loaded, with the last ad 13 × 60 ×
        // 10^9 ns (780 s) back on the nanoTime clock, it shows before the share.
        Field field = MainActivity.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        InterstitialAd ad = (InterstitialAd) field.get(device.activity);
        ad.loaded = true;
        device.activity.lastAdTime = System.nanoTime() - 13 * 60 * 1000000000L;
        press(5);
        assertTrue(device.activity.adShowing);
        assertNull(sharedStream());
        // Closing the ad runs the share that it held back.
        ad.adListener.onAdClosed();
        assertEquals(Intent.ACTION_SEND, sharedStream().getAction());
    }

    @Test
    public void backAsksFirstThenReleasesTheEditorForTheMenu() throws Exception {
        open("photo.jpg");
        Bitmap photo = device.activity.currentPixmap.getBitmap();
        View privacy = device.activity.findViewById(R.id.privacy_policy);
        assertEquals(View.GONE, privacy.getVisibility());
        device.activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(device.activity.getScreen() == screen);
        assertFalse(device.activity.isFinishing());
        device.activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        assertTrue(device.activity.getScreen() instanceof MenuScreen);
        // Leaving recycles the photo's bitmap, hides it in the view and brings back the privacy
        // link.
        assertTrue(photo.isRecycled());
        assertFalse(view.showBitmap);
        assertEquals(View.VISIBLE, privacy.getVisibility());
        // The left editor no longer hears pause and resume.
        device.controller.pause();
        device.controller.resume();
        device.settle();
        assertTrue(device.activity.getScreen() instanceof MenuScreen);
        device.activity.onBackPressed();
        assertTrue(device.activity.isFinishing());
    }

    @Test
    public void pauseStopsTheRenderThreadAndResumeLetsItRun() throws Exception {
        open("photo.jpg");
        // running is private, so reflection reads it; a quarter turn starts the thread first.
        Field running = AndroidFastRenderView.class.getDeclaredField("running");
        running.setAccessible(true);
        press(1);
        assertTrue((Boolean) running.get(view));
        device.controller.pause();
        assertFalse((Boolean) running.get(view));
        assertTrue(screen.suspended);
        assertFalse(screen.refreshIfIdle());
        device.controller.resume();
        assertFalse(screen.suspended);
        device.settle();
        assertTrue((Boolean) running.get(view));
    }
}
