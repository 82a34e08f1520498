package com.pellania.rotatephoto;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, run by the README's start command and left out of the tests: launches the app under
 * Robolectric as Android's launcher does or, given a photo (-Dphoto=FILE), as a share from another
 * app, answers the permission requests with yes, lets the screen settle and writes what it shows
 * to a PNG (-Dscreen=FILE, target/screen.png when not given).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceShadow.class)
public class Start {
    @Test
    public void start() throws Exception {
        String photo = System.getProperty("photo", "");
        Device device = new Device(photo.isEmpty() ? Device.launcher()
                : Device.share(new File(photo).getAbsoluteFile()));
        if (shadowOf(device.activity).getLastRequestedPermission() != null) {
            device.answerPermission(true);
        }
        device.waitFor(() -> !(device.activity.getScreen() instanceof LoadingScreen)
                || ShadowToast.shownToastCount() > 0);
        device.settle();
        File png = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        device.screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen (" + device.activity.getScreen().getClass().getSimpleName()
                + "): " + png);
        device.controller.pause();
    }
}
