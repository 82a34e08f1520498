package com.pellania.rotatephoto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part around the app: starts MainActivity as the launcher or a share does, touches the
 * render view, answers permission requests, and runs the main looper while the app works.
 */
public class Device {
    public final ActivityController<MainActivity> controller;
    public MainActivity activity;
    long downTime;

    /**
     * The external storage, with the public Pictures folder in it as on a device (Robolectric puts
     * them apart), kept for the whole run as FileProvider keeps its roots.
     */
    static File storage;

    public Device(Intent intent) {
        try {
            if (storage == null) storage = Files.createTempDirectory("storage").toFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    /** Opens a photo shared from another app, with the storage permission already given. */
    public static Device editor(File photo) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Device device = new Device(share(photo));
        device.waitFor(() -> device.activity.getScreen() instanceof RotatePhotoScreen);
        device.settle();
        return device;
    }

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    public static Intent share(File photo) {
        return new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
    }

    /**
     * A photo on disk: red on the left half, blue on the right, with a green band along the top;
     * orientation, when not 0, is written as its EXIF orientation.
     */
    public static File photo(File dir, String name, int width, int height, int orientation)
            throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawColor(Color.RED);
        paint.setColor(Color.BLUE);
        canvas.drawRect(width / 2, 0, width, height, paint);
        paint.setColor(Color.GREEN);
        canvas.drawRect(0, 0, width, height / 8, paint);
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /**
     * Runs the main looper for half a second, drawing a frame of the window every 20 ms as a
     * device's display does (Robolectric draws none). The app times its animations with the real
     * clock, Android's clock moves on with each round.
     */
    public void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper and draws frames until the condition holds. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            frame();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public Bitmap frame() {
        Bitmap shot = Bitmap.createBitmap(activity.rootLayout.getWidth(),
                activity.rootLayout.getHeight(), Bitmap.Config.ARGB_8888);
        activity.rootLayout.draw(new Canvas(shot));
        return shot;
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        activity.renderView.dispatchTouchEvent(event);
        event.recycle();
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** A slow drag in steps of 50 ms: no fling. */
    public void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    /** The next activity that the app started, past the permission requests. */
    public ShadowActivity.IntentForResult nextStarted() {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()));
        return started;
    }

    /** Answers the last permission request as a user would. */
    public void answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED
                : PackageManager.PERMISSION_DENIED);
        controller.pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume().postResume();
        settle();
    }

    /** What the screen shows, drawn by the UI thread once the render thread has stopped. */
    public Bitmap screenshot() {
        activity.renderView.setDrawingEnabled(false);
        return frame();
    }
}
