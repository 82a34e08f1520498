/*
 * Checks ImageLoader under Robolectric with the SurfaceShadow surface. The tests cover the sample
 * size chosen for the display size, the matrix built from the EXIF orientation, a full load of a
 * large turned photo into the editor, and the retry-then-toast path for a file that does not
 * decode. Each test builds its own Device, either the launcher or a photo launch, from photos
 * written into the temporary folder, which the rule deletes afterwards. The After method pauses
 * whatever Device the test left in the field.
 */
package com.pellania.rotatephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.Display;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceShadow.class)
public class ImageLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Device device;

    @After
    public void stop() {
        // The field is still null when a test fails before it has made a Device, so the check
        // keeps stop from throwing over that failure.
        if (device != null) device.controller.pause();
    }

    @Test
    public void bigPhotoIsTurnedByItsExifAndSampledDown() throws Exception {
        // 2400 px on a display under 800 px aims at 1000: sample 3, which a device's decoder
        // takes as 2 and Robolectric's as 3.
        device = Device.editor(Device.photo(folder.getRoot(), "big.jpg", 2400, 1600,
                ExifInterface.ORIENTATION_ROTATE_90));
        // Turned by 90 degrees, the 2400x1600 photo stands as 1600x2400. Sample 2 gives 800x1200
        // and sample 3 gives 533x800, so the height is 1200 or 800 and the width is two thirds of
        // it: 1200*2/3 = 800, or 800*2/3 = 533 with integer division.
        int width = device.activity.currentPixmap.getWidth();
        int height = device.activity.currentPixmap.getHeight();
        assertTrue(height == 800 || height == 1200);
        assertEquals(height * 2 / 3, width);
        // Turned right: the left half (red) is on top, the band along the top (green) on the right.
        int top = device.activity.currentPixmap.getBitmap().getPixel(width / 3, height / 12);
        int right = device.activity.currentPixmap.getBitmap().getPixel(width - 10, height / 2);
        assertTrue(Color.red(top) > 200 && Color.green(top) < 60);
        assertTrue(Color.green(right) > 200 && Color.red(right) < 60);
    }

    @Test
    public void sampleSizeFollowsTheDisplay() {
        device = new Device(Device.launcher());
        ImageLoader loader = new ImageLoader(device.activity);
        Display display = device.activity.getWindowManager().getDefaultDisplay();
        // Each expected sample is 4000 divided by the aimed side and rounded up: 4000/2000 = 2,
        // 4000/1500 ≈ 2.67 gives 3, 4000/1000 = 4, and 4000/1280 ≈ 3.1 gives 4.
        int[][] cases = {
                // display width, height, then the sample for 4000x3000 and the side it aims at
                {1080, 1920, 2}, // above 1600: 2000
                {480, 1000, 3},  // 800 to 1023: 1500
                {320, 470, 4},   // under 800: 1000
                {1200, 1280, 4}, // 1024 to 1600: the display's own 1280
        };
        for (int[] c : cases) {
            shadowOf(display).setWidth(c[0]);
            shadowOf(display).setHeight(c[1]);
            assertEquals(c[2], loader.calculateSampleSize(3000, 4000));
        }
        // A photo already smaller than any aimed side keeps every pixel, so the sample is 1.
        assertEquals(1, loader.calculateSampleSize(400, 300));
    }

    @Test
    public void exifOrientationGivesTheMatrixThatStandsThePhotoUp() throws Exception {
        device = new Device(Device.launcher());
        ImageLoader loader = new ImageLoader(device.activity);
        // Where the points (1, 0) and (0, 1) go for each orientation.
        float[][] cases = {
                {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, -1, 0, 0, 1},
                {ExifInterface.ORIENTATION_ROTATE_180, -1, 0, 0, -1},
                {ExifInterface.ORIENTATION_FLIP_VERTICAL, 1, 0, 0, -1},
                {ExifInterface.ORIENTATION_TRANSPOSE, 0, 1, 1, 0},
                {ExifInterface.ORIENTATION_ROTATE_90, 0, 1, -1, 0},
                {ExifInterface.ORIENTATION_TRANSVERSE, 0, -1, -1, 0},
                {ExifInterface.ORIENTATION_ROTATE_270, 0, -1, 1, 0},
        };
        for (float[] c : cases) {
            File photo = Device.photo(folder.getRoot(), "o" + (int) c[0] + ".jpg", 4, 2, (int) c[0]);
            Matrix matrix = loader.getOrientationMatrix(photo.getPath());
            float[] points = {1, 0, 0, 1};
            // mapVectors leaves out translation, so only the turn or flip is compared and not
            // where the matrix moves the origin.
            matrix.mapVectors(points);
            for (int i = 0; i < 4; i++) {
                // The tolerance absorbs the float error that rotation leaves in values that should
                // be exactly 0 or ±1.
                assertEquals("orientation " + (int) c[0], c[i + 1], points[i], 1e-6);
            }
        }
        // Null is expected both for a photo whose orientation tag is 0 and for a path with no file
        // behind it.
        assertNull(loader.getOrientationMatrix(
                Device.photo(folder.getRoot(), "plain.jpg", 4, 2, 0).getPath()));
        assertNull(loader.getOrientationMatrix(new File(folder.getRoot(), "none.jpg").getPath()));
    }

    @Test
    public void failedDecodeIsTriedOnceMoreThenToldInAToast() throws Exception {
        File broken = new File(folder.getRoot(), "broken.jpg");
        FileWriter writer = new FileWriter(broken);
        writer.write("not a picture");
        writer.close();
        // The permission is granted before launch, so the share goes straight to loading without a
        // permission request to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE);
        device = new Device(Device.share(broken));
        device.waitFor(() -> ShadowToast.shownToastCount() > 0);
        device.settle();
        // retriedLoad shows that a second attempt was made. Only one toast may follow, and the
        // screen stays on LoadingScreen rather than opening the editor.
        assertTrue(device.activity.retriedLoad);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(device.activity.getString(R.string.imagenotloaded), ShadowToast.getTextOfLatestToast());
        assertTrue(device.activity.getScreen() instanceof LoadingScreen);
    }
}
