/*
 * Exercises saving, sharing and the rating prompt through the main menu's drawn buttons. MediaHost
 * is installed before launch so gallery writes are recorded in MediaHost.inserted and can be read
 * back as bitmaps. Each save or share requests WRITE_EXTERNAL_STORAGE under code 10117.
 * answerPermission plays the host's reply by granting or not and calling
 * onRequestPermissionsResult. The tests then check toasts, AppState counters, Analytics log lines
 * and started intents. Private menu fields such as buttons and save-box bounds are read through
 * AppDriver.field, and taps go to their screen coordinates.
 */
package com.torderen.memegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.GridLayout;

import com.torderen.memegenerator.b.AppState;
import com.torderen.memegenerator.b.CircleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Saving, sharing and the rating prompt, run through the launched app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareRateTest {
    private AppDriver app;

    @Before
    public void launch() {
        MediaHost.install();
        app = AppDriver.launchToMainMenu();
    }

    @After
    public void close() {
        app.close();
    }

    private void tapButton(String name) {
        CircleButton button = AppDriver.field(app.menu(), name);
        app.tap(button.x, button.y);
        app.run(200);
    }

    /** The host answers the pending storage request, granted or refused. */
    private void answerPermission(boolean grant) {
        // The most recent request must be for storage under code 10117, the same code passed back
        // below.
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(10117, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (grant) {
            // Granting in the shadow as well as reporting GRANTED means later permission checks by
            // the app also pass.
            shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Robolectric does not answer a permission request itself, so the result callback is
        // invoked directly.
        app.activity.onRequestPermissionsResult(10117, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        app.run(200);
    }

    private int count(String key) {
        return AppState.getInstance().getInt(key, 0);
    }

    @Test
    public void saveAsksForStorageThenPutsTheMemeInTheGallery() {
        app.pickSample(0);
        tapButton("saveButton");
        answerPermission(true);

        // Sample 0 produces exactly one gallery insert of 600 by 600.
        assertEquals(1, MediaHost.inserted.size());
        Bitmap saved = MediaHost.image(MediaHost.inserted.get(0));
        assertEquals(600, saved.getWidth());
        assertEquals(600, saved.getHeight());
        assertEquals("Image was saved to gallery", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("prefNumMemeCreated"));
        assertEquals(1, count("prefNumMemeSaved"));
        assertEquals(1, count("prefNumGeneralMemeText"));
        assertEquals(1, count("prefNumGeneralMemeImage"));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("Meme(v1)text-")));
    }

    @Test
    public void refusedPermissionSavesNothingButCountsTheTry() {
        app.pickSample(0);
        // The SAVE box bounds are read while showSaveButton is still false, before any text is
        // chosen.
        float left = AppDriver.field(app.menu(), "saveLeft"), right = AppDriver.field(app.menu(), "saveRight");
        float top = AppDriver.field(app.menu(), "saveTop"), bottom = AppDriver.field(app.menu(), "saveBottom");
        assertFalse(AppDriver.field(app.menu(), "showSaveButton"));
        // The SAVE box shows once a text was chosen.
        ((GridLayout) app.activity.findViewById(R.id.texts_gridlayout)).getChildAt(0).performClick();
        // Tapping the box centre leads to the same storage request that answerPermission checks.
        app.tap((left + right) / 2, (top + bottom) / 2);
        answerPermission(false);

        assertTrue(MediaHost.inserted.isEmpty());
        assertEquals("Denied permission needed to save image!", ShadowToast.getTextOfLatestToast());
        // Both counters rise although nothing was written, so they count the attempt, not a
        // finished save.
        assertEquals(1, count("prefNumMemeCreated"));
        assertEquals(1, count("prefNumMemeSaved"));
    }

    @Test
    public void shareSavesTheMemeAndOpensTheChooserWithItsUri() {
        app.pickSample(1);
        tapButton("shareButton");
        answerPermission(true);

        // Sharing saves first, then wraps an ACTION_SEND with the newly inserted Uri as its stream
        // in a chooser titled Share Image.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Image", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(MediaHost.inserted.get(0), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, count("prefNumMemeShared"));
    }

    /** Saves a gallery image of the given size, with the storage permission already granted. */
    private Bitmap saveGalleryImage(int width, int height) throws Exception {
        // Offers a bitmap with normal EXIF orientation as the picked image. It is delivered as
        // request code 6543 with RESULT_OK, the way the menu receives a gallery pick.
        Uri picked = MediaHost.offer(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888),
                android.media.ExifInterface.ORIENTATION_NORMAL);
        // Granted in advance so the save runs without a permission request to answer.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.menu().handleActivityResult(6543, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        // Waits until the text list shows, then advances one more frame before saving.
        app.runUntil(() -> app.activity.findViewById(R.id.list_texts_root) != null, 10000);
        app.nextFrame();
        // The insert count before saving locates the new image by index, since earlier saves in
        // the same test remain in the list.
        int before = MediaHost.inserted.size();
        tapButton("saveButton");
        app.runUntil(() -> MediaHost.inserted.size() > before, 5000);
        Bitmap saved = MediaHost.image(MediaHost.inserted.get(before));
        backToMenu();
        return saved;
    }

    @Test
    public void exportSizeFollowsTheCropWithin600And1200() throws Exception {
        // An 800 by 1000 pick exports 800 wide. A 1600 by 1400 pick exports 1200 high, the upper
        // bound of 600 to 1200 named in the test.
        assertEquals(800, saveGalleryImage(800, 1000).getWidth());
        assertEquals(1200, saveGalleryImage(1600, 1400).getHeight());
    }

    /** Back to the image grid: each time the main menu shows again. */
    private void backToMenu() {
        // Waiting for list_images_root means the main menu has shown again; each such show counts
        // toward the rate prompt.
        app.activity.onBackPressed();
        app.runUntil(() -> app.activity.findViewById(R.id.list_images_root) != null, 5000);
    }

    @Test
    public void thirdMenuShowAfterASaveOpensTheRateDialogOnce() {
        // One save followed by three returns to the menu: no dialog after the second return, the
        // rate dialog after the third.
        app.pickSample(0);
        tapButton("saveButton");
        answerPermission(true);
        backToMenu();
        app.pickSample(1);
        backToMenu();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        app.pickSample(2);
        backToMenu();

        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // The dialog's content is a plain TextView rather than a star layout.
        assertTrue(shadowOf(rate).getView() instanceof android.widget.TextView);
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(rate.isShowing());
        Intent store = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.torderen.memegenerator"), store.getData());
        // The flag keyed by meme count 1 is set, recording that this count has already been asked.
        assertTrue(AppState.getInstance().getBoolean("prefAlreadyAskedForNumMemeCreated_1", false));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.contains("Rate-meme-R dialog - clicked PositiveButton")));
    }
}
