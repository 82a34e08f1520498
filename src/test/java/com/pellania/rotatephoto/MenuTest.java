/*
 * Drives the start menu through Robolectric. Each test taps menu buttons at the centre of their
 * layers, answers the permission request and the started pick through the shadow activity, and
 * checks which intent went out, with which request code, and what screen or toast follows. The
 * helpers share the Device field: press only works while the current screen is a MenuScreen,
 * nextPick gives null when nothing was started, and answerPick settles the device after delivering
 * a result so that the load can run. Photos are written to a temporary folder, and the Device left
 * in the field is paused after each test.
 */
package com.pellania.rotatephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceShadow.class)
public class MenuTest {
    /**
     * These are indexes into MenuScreen.buttons, used by press to pick which layer to tap.
     */
    static final int GALLERY = 0, CAMERA = 1, PHOTOS = 2, FILES = 3, SOUND = 4;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Device device;

    @After
    public void stop() {
        if (device != null) device.controller.pause();
    }

    MenuScreen menu() {
        return (MenuScreen) device.activity.getScreen();
    }

    /**
     * The tap goes through the device's touch path at the centre of the layer's destination
     * rectangle rather than calling the button directly, so layout and hit testing are exercised
     * too.
     */
    void press(int button) {
        PhotoLayer layer = menu().buttons[button];
        device.tap(layer.dstRect.centerX(), layer.dstRect.centerY());
    }

    ShadowActivity.IntentForResult nextPick() {
        return device.nextStarted();
    }

    /**
     * The result is matched to the started intent, then the device settles so that any load it
     * starts can run before the next assertion.
     */
    void answerPick(ShadowActivity.IntentForResult pick, int result, Intent data) {
        shadowOf(device.activity).receiveResult(pick.intent, result, data);
        device.settle();
    }

    /**
     * The photos in these tests are small, so the pixmap is expected at exactly the photo's size
     * with no sampling.
     */
    void assertEditorOpensWith(int width, int height) {
        device.waitFor(() -> device.activity.getScreen() instanceof RotatePhotoScreen);
        assertEquals(width, device.activity.currentPixmap.getWidth());
        assertEquals(height, device.activity.currentPixmap.getHeight());
    }

    @Test
    public void startShowsTheMenuWithThePrivacyPolicy() {
        device = new Device(Device.launcher());
        assertTrue(device.activity.getScreen() instanceof MenuScreen);
        View privacy = device.activity.findViewById(R.id.privacy_policy);
        assertEquals(View.VISIBLE, privacy.getVisibility());
        privacy.performClick();
        // The privacy view must start a plain VIEW intent whose data is the privacy_url string.
        Intent page = device.nextStarted().intent;
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(device.activity.getString(R.string.privacy_url), page.getDataString());
        // Back pressed on the menu finishes the activity instead of stepping to another screen.
        device.activity.onBackPressed();
        assertTrue(device.activity.isFinishing());
    }

    @Test
    public void galleryPickAsksToReadThenOpensThePhoto() throws Exception {
        device = new Device(Device.launcher());
        press(GALLERY);
        // The read request comes first, with code 5, and no pick starts until it is answered.
        assertEquals(5, shadowOf(device.activity).getLastRequestedPermission().requestCode);
        assertNull(nextPick());
        device.answerPermission(true);
        ShadowActivity.IntentForResult pick = nextPick();
        // Once the request is granted, the pick reuses code 5 and asks for any image type.
        assertEquals(5, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Text saved under a .jpg name fails to decode and has to end in the not-loaded toast.
        File broken = new File(folder.getRoot(), "broken.jpg");
        Files.write(broken.toPath(), "not a picture".getBytes());
        answerPick(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        device.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(device.activity.getString(R.string.imagenotloaded), ShadowToast.getTextOfLatestToast());
        // The next pick is a new load, with its own URL decoding and retry.
        press(GALLERY);
        pick = nextPick();
        // The space and plus in the name check that the file URI is decoded back to the real path;
        // a wrong decode would fail to find the file.
        File photo = Device.photo(folder.getRoot(), "my photo+1.jpg", 300, 200, 0);
        answerPick(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEditorOpensWith(300, 200);
        // A MediaStore item without a file of its own is read through the ContentResolver.
        device.activity.onBackPressed();
        // Back from the editor shows a dialog, and its positive button returns to the menu so that
        // the gallery can be pressed again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        press(GALLERY);
        Uri item = Uri.parse("content://media/external/images/media/7");
        byte[] stored = Files.readAllBytes(Device.photo(folder.getRoot(), "s.jpg", 310, 210, 0).toPath());
        // This content URI has no file behind it, so its bytes can only come from the stream
        // registered here.
        shadowOf(device.activity.getContentResolver()).registerInputStreamSupplier(item,
                () -> new ByteArrayInputStream(stored));
        answerPick(nextPick(), Activity.RESULT_OK, new Intent().setData(item));
        assertEditorOpensWith(310, 210);
    }

    @Test
    public void galleryFallsBackToTheDocumentPickerWhenNoAppPicks() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // With checkActivities on, Robolectric starts only intents that some activity resolves.
        // Only the document picker is registered here, so the gallery press has to fall back to
        // ACTION_OPEN_DOCUMENT, with code 8.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName documents = new ComponentName("com.android.documentsui", "Picker");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(documents);
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(documents, filter);
        device = new Device(Device.launcher());
        press(GALLERY);
        ShadowActivity.IntentForResult pick = nextPick();
        assertEquals(8, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
    }

    @Test
    public void cameraWritesThroughTheFileProviderIntoPictures() throws Exception {
        device = new Device(Device.launcher());
        press(CAMERA);
        // The camera asks for write rather than read permission, since the shot is saved into
        // pictures.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(device.activity).getLastRequestedPermission().requestedPermissions[0]);
        device.answerPermission(true);
        ShadowActivity.IntentForResult pick = nextPick();
        assertEquals(6, pick.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.intent.getAction());
        Uri output = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.pellania.rotatephoto.provider", output.getAuthority());
        // The file name under /pictures/ must start with RotatePhoto_; the rest of the name is not
        // checked.
        assertTrue(output.getPath().startsWith("/pictures/RotatePhoto_"));
        // The camera app writes its photo where the URI points.
        File shot = Device.photo(folder.getRoot(), "shot.jpg", 320, 240, 0);
        OutputStream out = device.activity.getContentResolver().openOutputStream(output);
        out.write(Files.readAllBytes(shot.toPath()));
        out.close();
        // The system may make the activity anew while the camera is in front.
        device.activity = device.controller.recreate().get();
        device.activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, null);
        assertEditorOpensWith(320, 240);
    }

    @Test
    public void googlePhotosStreamIsCopiedAndFilesPickerTakesTheFirstItem() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE);
        device = new Device(Device.launcher());
        press(PHOTOS);
        ShadowActivity.IntentForResult pick = nextPick();
        assertEquals(7, pick.requestCode);
        // The pick is aimed at the Photos app's package, with code 7, and the content URI it
        // returns is served by the stream registered below.
        assertEquals("com.google.android.apps.photos", pick.intent.getPackage());
        Uri remote = Uri.parse("content://com.google.android.apps.photos.contentprovider/0/1/p.png");
        File photo = Device.photo(folder.getRoot(), "p.png", 250, 350, 0);
        shadowOf(device.activity.getContentResolver()).registerInputStreamSupplier(remote,
                () -> {
                    try {
                        return new FileInputStream(photo);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
        answerPick(pick, Activity.RESULT_OK, new Intent().setData(remote));
        assertEditorOpensWith(250, 350);
        assertTrue(device.activity.currentPixmap.format.contains("png"));
        // The stream is copied to tempimg.png in the app's external files directory, keeping the
        // png type that the pixmap's format also reports.
        assertTrue(new File(device.activity.getExternalFilesDir(null), "tempimg.png").exists());

        device.activity.onBackPressed();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        press(FILES);
        pick = nextPick();
        assertEquals(8, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        File first = Device.photo(folder.getRoot(), "first.jpg", 200, 300, 0);
        File second = Device.photo(folder.getRoot(), "second.jpg", 300, 100, 0);
        Intent chosen = new Intent();
        // Two documents arrive as ClipData. The editor opening at 200x300 rather than 300x100
        // shows that the first item was used and the second ignored.
        chosen.setClipData(ClipData.newRawUri("", Uri.fromFile(first)));
        chosen.getClipData().addItem(new ClipData.Item(Uri.fromFile(second)));
        answerPick(pick, Activity.RESULT_OK, chosen);
        assertEditorOpensWith(200, 300);
    }

    @Test
    public void deniedPermissionAndCancelledPickLeaveTheMenuUsable() {
        device = new Device(Device.launcher());
        press(GALLERY);
        device.answerPermission(false);
        assertNull(nextPick());
        // A denied request must leave pickStarted false, or the next press would be ignored.
        assertFalse(menu().pickStarted);
        press(GALLERY);
        device.answerPermission(true);
        ShadowActivity.IntentForResult pick = nextPick();
        assertTrue(menu().pickStarted);
        // While a pick is outstanding, another button starts nothing.
        press(FILES);
        assertNull(nextPick());
        answerPick(pick, Activity.RESULT_CANCELED, null);
        assertFalse(menu().pickStarted);
        assertTrue(device.activity.getScreen() instanceof MenuScreen);
        // An empty answer to a pick is a cancel too.
        for (int picker : new int[] {GALLERY, PHOTOS}) {
            press(picker);
            answerPick(nextPick(), Activity.RESULT_CANCELED, new Intent());
            assertFalse(menu().pickStarted);
        }
        press(FILES);
        // After all the cancels, the Files button still starts the document picker with code 8.
        assertEquals(8, nextPick().requestCode);
    }

    @Test
    public void sharedPhotoAsksToReadFirstAndDeniedGoesToTheMenu() throws Exception {
        File photo = Device.photo(folder.getRoot(), "shared.jpg", 240, 160, 0);
        device = new Device(Device.share(photo));
        // A share asks to read with code 100 and stays on LoadingScreen until the request is
        // answered.
        assertEquals(100, shadowOf(device.activity).getLastRequestedPermission().requestCode);
        assertTrue(device.activity.getScreen() instanceof LoadingScreen);
        device.answerPermission(true);
        assertEditorOpensWith(240, 160);
        device.controller.pause();

        // Read permission is withdrawn, so the second share launch does not hold it. Denying the
        // request there must fall back to the menu.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE);
        device = new Device(Device.share(photo));
        device.answerPermission(false);
        assertTrue(device.activity.getScreen() instanceof MenuScreen);
    }

    @Test
    public void eachPressClicksWhileSoundIsOnAndTheSwitchIsKept() {
        device = new Device(Device.launcher());
        SoundEffect click = SharedBitmaps.clickSound;
        final int[] clicks = {0};
        // clickSound is static, so the counting override is put back in finally; otherwise it
        // would carry over into other tests.
        SharedBitmaps.clickSound = new SoundEffect(device.activity, "audio/click.mp3") {
            @Override
            public void play() {
                clicks[0]++;
            }
        };
        try {
            // Sound starts on, so this press clicks once, turns sound off and shows the cross; the
            // gallery press after it stays silent. A fresh launch keeps soundOn false. The press
            // that turns sound back on makes no click, and the next gallery press brings the count
            // to 2.
            press(SOUND);
            assertEquals(1, clicks[0]);
            assertFalse(device.activity.soundOn);
            assertTrue(menu().buttons[SOUND].showCross);
            press(GALLERY);
            assertEquals(1, clicks[0]);
            device.controller.pause();
            device = new Device(Device.launcher());
            assertFalse(device.activity.soundOn);
            press(SOUND);
            assertTrue(device.activity.soundOn);
            press(GALLERY);
            assertEquals(2, clicks[0]);
        } finally {
            SharedBitmaps.clickSound = click;
        }
    }
}
