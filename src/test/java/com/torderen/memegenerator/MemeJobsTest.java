/*
 * Runs whole user flows through the launched app: picking a sample or gallery image, choosing a
 * text category and preview, typing your own text, dragging, pinching and rotating the crop, and
 * going back. Each test installs MediaHost before launch so that picks and saves go through it.
 * The tests then read MainMenuScreen's private fields by reflection and check pixels of the last
 * posted frame. The helpers compare the square's centre pixel with a sample drawable's centre and
 * check whether a top/bottom pair belongs to any of the given categories.
 */
package com.torderen.memegenerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.Spinner;

import com.torderen.memegenerator.b.CircleButton;
import com.torderen.memegenerator.screens.MainMenuScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The meme-making jobs, each run through the launched app as a user runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemeJobsTest {
    private AppDriver app;

    @Before
    public void launch() {
        // Must come before the launch so the provider is registered before the app queries the
        // media store.
        MediaHost.install();
        app = AppDriver.launchToMainMenu();
    }

    @After
    public void close() {
        app.close();
    }

    private Rect square() {
        // Read again on each call, because the square's screen rectangle is a field of the live
        // screen.
        return AppDriver.field(app.menu(), "imageRect");
    }

    private int centrePixel() {
        Bitmap frame = app.display.getLastFrame();
        return frame.getPixel(square().centerX(), square().centerY());
    }

    private static int centreOf(Activity activity, int drawable) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), drawable);
        // The centre of the whole decoded drawable; the tests expect it to match the square's
        // centre pixel while the crop is centred.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static boolean isTextOf(int[] categories, String top, String bottom) {
        for (int category : categories) {
            // Each text entry holds the top line at [0] and the bottom line at [1]; MemeRulesTest
            // shows a weight at [2].
            for (String[] text : AppPreferences.categoryTexts[category]) {
                if (text[0].equals(top) && text[1].equals(bottom)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void sampleImageBecomesTheMemeWithAFittingText() {
        int[] ids = DrawResources.getInstance().memeDrawableIds;
        app.pickSample(0);

        // Picking a sample removes the image list and shows the category spinner.
        assertNull(app.activity.findViewById(R.id.list_images_root));
        assertNotNull(app.activity.findViewById(R.id.categories_spinner));
        assertEquals(centreOf(app.activity, ids[0]), centrePixel());
        Bitmap source = AppDriver.field(app.menu(), "sourceBitmap");
        // The first crop side is the source's smaller side; for example, 600×400 gives 400.
        assertEquals(Math.min(source.getWidth(), source.getHeight()), (int) AppDriver.field(app.menu(), "imageSize"));
        String top = AppDriver.field(app.menu(), "topTextUpper");
        String bottom = AppDriver.field(app.menu(), "bottomTextUpper");
        // The random text comes from one of the categories listed for sample 0.
        assertTrue(top + " / " + bottom, isTextOf(AppPreferences.imageCategories[0], top, bottom));
        // The recorded drawn text joins top and bottom with one space.
        assertEquals(top + " " + bottom, app.drawnMemeText().text());

        app.activity.onBackPressed();
        // Back with an image returns to the image list; the test waits up to 5 s for it.
        app.runUntil(() -> app.activity.findViewById(R.id.list_images_root) != null, 5000);
        app.pickSample(1);
        assertEquals(centreOf(app.activity, ids[1]), centrePixel());
        assertNotEquals(centreOf(app.activity, ids[0]), centrePixel());
    }

    @Test
    public void galleryImageWithExifRotationArrivesTurned() throws Exception {
        // 300 wide by 200 high, so a quarter turn is visible as swapped sides.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Uri picked = MediaHost.offer(picture, ExifInterface.ORIENTATION_ROTATE_90);
        // A pick that can't be opened leaves the square ready for another pick.
        app.tap(square().centerX(), square().centerY());
        // The first pick returns id 99, which has no file in MediaHost, so opening it fails.
        ShadowActivity.IntentForResult failed = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(failed.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/99")));
        // After the failed load, loadingImage goes back to false, so the square accepts another
        // tap.
        app.runUntil(() -> !(boolean) AppDriver.field(app.menu(), "loadingImage"), 5000);

        app.tap(square().centerX(), square().centerY());
        ShadowActivity.IntentForResult pick = shadowOf(app.activity).getNextStartedActivityForResult();
        // Tapping the square starts a pick intent for a result.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        app.runUntil(() -> app.activity.findViewById(R.id.list_texts_root) != null, 10000);

        Bitmap source = AppDriver.field(app.menu(), "sourceBitmap");
        // ORIENTATION_ROTATE_90 swaps the sides: 300×200 arrives as 200 wide by 300 high.
        assertEquals(200, source.getWidth());
        assertEquals(300, source.getHeight());
        // An image from the gallery marks the meme as a custom image.
        assertTrue(AppDriver.field(app.menu(), "customImage"));
    }

    @Test
    public void categoryFillsThePreviewsAndAPreviewSetsItsText() {
        app.pickSample(2);
        // Adding 5 modulo 14 always gives a different index among the 14 categories, because 5 is
        // not a multiple of 14.
        int category = ((int) AppDriver.field(app.menu(), "categoryIndex") + 5) % 14;
        Spinner spinner = app.activity.findViewById(R.id.categories_spinner);
        spinner.setSelection(category);
        app.run(200);

        String[][] texts = AppPreferences.categoryTexts[category];
        GridLayout previews = app.activity.findViewById(R.id.texts_gridlayout);
        // There is one preview per text in the chosen category.
        assertEquals(texts.length, previews.getChildCount());
        // Choosing a category also picks a random text from it.
        assertTrue(isTextOf(new int[]{category}, AppDriver.field(app.menu(), "topTextUpper"),
                AppDriver.field(app.menu(), "bottomTextUpper")));
        previews.getChildAt(1).performClick();
        // Clicking preview 1 sets that text as the meme's top and bottom.
        assertEquals(texts[1][0] + " " + texts[1][1], app.drawnMemeText().text());
    }

    private AlertDialog openYourTextDialog() {
        float top = AppDriver.field(app.menu(), "spinnerTop");
        float width = AppDriver.field(app.menu(), "spinnerWidth");
        float height = AppDriver.field(app.menu(), "spinnerHeight");
        // A DOWN/UP pair at the middle of the spinner row, 2 px in from the left, opens the
        // your-text dialog rather than the spinner.
        app.touch(MotionEvent.ACTION_DOWN, 2 + width / 2, top + height / 2);
        app.touch(MotionEvent.ACTION_UP, 2 + width / 2, top + height / 2);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void yourTextIsTrimmedUpperCasedAndAnEmptyLineIsNotDrawn() {
        app.pickSample(3);
        app.run(2200);
        AlertDialog dialog = openYourTextDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.top_text)).setText("  top ");
        ((EditText) dialog.findViewById(R.id.bottom_text)).setText("bottom");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.run(100);
        // The typed text is trimmed and upper-cased before it is drawn.
        assertEquals(Arrays.asList("TOP", "BOTTOM"), app.drawnMemeText().lines);

        dialog = openYourTextDialog();
        // The field is pre-filled with the trimmed text, still in its typed lower case.
        assertEquals("top", ((EditText) dialog.findViewById(R.id.top_text)).getText().toString());
        ((EditText) dialog.findViewById(R.id.bottom_text)).setText("   ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.run(100);
        // A bottom line of only spaces trims to empty, and no line is drawn for it.
        assertEquals(Arrays.asList("TOP"), app.drawnMemeText().lines);
    }

    @Test
    public void dragPinchAndRotateAdjustTheCrop() {
        app.pickSample(0);
        MainMenuScreen menu = app.menu();
        Bitmap source = AppDriver.field(menu, "sourceBitmap");
        int size = AppDriver.field(menu, "imageSize");
        int drawSize = AppDriver.field(menu, "imageDrawSize");
        int startX = AppDriver.field(menu, "imageOffsetX");
        float cx = square().centerX(), cy = square().centerY();

        // One finger 100 px to the left moves the crop right by 100 screen px in source pixels.
        app.touch(MotionEvent.ACTION_DOWN, cx, cy);
        app.touch(MotionEvent.ACTION_MOVE, cx - 100, cy);
        app.touch(MotionEvent.ACTION_UP, cx - 100, cy);
        // The screen drag is scaled to source pixels by size/drawSize; for example, with size 400,
        // drawSize 800 and startX 0, the offset becomes 100×400/800 + 0 = 50.
        assertEquals((int) (100f * size / drawSize + startX), (int) AppDriver.field(menu, "imageOffsetX"));

        // Two fingers spread from 100 to 300 px apart: the crop side is divided by 3.
        app.touch(MotionEvent.ACTION_DOWN, new float[]{cx - 50, cy});
        // The pointer index 1 is packed into the action bits, so this is the second finger going
        // down.
        app.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[]{cx - 50, cy}, new float[]{cx + 50, cy});
        app.touch(MotionEvent.ACTION_MOVE, new float[]{cx - 150, cy}, new float[]{cx + 150, cy});
        int zoomed = AppDriver.field(menu, "imageSize");
        // The spread from 100 px to 300 px is a factor of 3, so the side shrinks to a third; for
        // example, 400 becomes 133, with a tolerance of 1.
        assertEquals(size / 3, zoomed, 1);
        int x = AppDriver.field(menu, "imageOffsetX"), y = AppDriver.field(menu, "imageOffsetY");
        // After zooming, the crop lies wholly inside the source.
        assertTrue(x >= 0 && y >= 0 && x + zoomed <= source.getWidth() && y + zoomed <= source.getHeight());
        app.touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[]{cx - 150, cy}, new float[]{cx + 150, cy});
        app.touch(MotionEvent.ACTION_UP, cx - 150, cy);

        // Left turns the image a quarter and keeps the crop inside it; Right turns it back.
        CircleButton left = AppDriver.field(menu, "rotateLeftButton");
        app.tap(left.x, left.y);
        Bitmap turned = AppDriver.field(menu, "sourceBitmap");
        // The turned bitmap has its width and height swapped.
        assertArrayEquals(new int[]{source.getHeight(), source.getWidth()}, new int[]{turned.getWidth(), turned.getHeight()});
        assertEquals(y, (int) AppDriver.field(menu, "imageOffsetX"));
        // A left turn maps x to the old y and y to width − x − size; for example, with width 600,
        // x 100 and size 133, the new y is 367.
        assertEquals(source.getWidth() - x - zoomed, (int) AppDriver.field(menu, "imageOffsetY"));
        CircleButton right = AppDriver.field(menu, "rotateRightButton");
        app.tap(right.x, right.y);
        // A right turn restores the exact offsets from before the left turn.
        assertEquals(x, (int) AppDriver.field(menu, "imageOffsetX"));
        assertEquals(y, (int) AppDriver.field(menu, "imageOffsetY"));
    }

    @Test
    public void backClearsTheImageThenClosesTheActivity() {
        app.pickSample(4);
        CircleButton back = AppDriver.field(app.menu(), "backButton");
        app.tap(back.x, back.y);
        app.runUntil(() -> app.activity.findViewById(R.id.list_images_root) != null, 5000);
        // The back button clears the source image and the text list as well as returning to the
        // image list.
        assertNull(AppDriver.field(app.menu(), "sourceBitmap"));
        assertNull(app.activity.findViewById(R.id.list_texts_root));

        app.pickSample(5);
        // The system Back key, with an image set, clears the image first instead of closing the
        // activity.
        app.activity.onBackPressed();
        app.run(100);
        assertNull(AppDriver.field(app.menu(), "sourceBitmap"));
        assertFalse(app.activity.isFinishing());
        app.run(600);
        app.activity.onBackPressed();
        app.run(100);
        // A second Back with no image closes the activity.
        assertTrue(app.activity.isFinishing());
    }
}
