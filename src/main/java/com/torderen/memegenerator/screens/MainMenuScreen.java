/*
 * Runs the meme-maker screen. The user picks a bundled or gallery image, crops a square from it by
 * dragging and pinching, puts top and bottom captions on it (drawn from a category list or typed
 * in), and then saves or shares the result. show() adds either the image grid or the caption grid
 * layout. A chosen image is decoded on an AsyncTask and passed to setSourceImage, which sets the
 * starting crop and, through showMenuUi on the UI thread, swaps to the caption grid. Each frame,
 * update() drains the host's touch events into buttons, tap areas or pan/zoom state, and render()
 * repaints the host bitmap only when needsRedraw or a pending dialog asks for it. The render loop,
 * the UI thread and background loaders share the bitmap and crop fields, so most methods
 * synchronize on the screen and several flags are volatile.
 */
package com.torderen.memegenerator.screens;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.Screen;
import com.torderen.memegenerator.AppPreferences;
import com.torderen.memegenerator.DrawResources;
import com.torderen.memegenerator.GDialog;
import com.torderen.memegenerator.R;
import com.torderen.memegenerator.b.AppState;
import com.torderen.memegenerator.b.CircleButton;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.AnimationClock;
import com.torderen.tool.BitmapLoader;
import com.torderen.tool.DrawTools;
import com.torderen.tool.EffectLayer;
import com.torderen.tool.GestureState;
import com.torderen.tool.MiscTools;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.Vector2;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainMenuScreen extends Screen {
    /**
     * Index into AppPreferences.categoryTexts and the spinner entries. It is set at random in
     * 0..13, from the spinner, or from AppPreferences.imageCategories for a bundled image.
     */
    private volatile int categoryIndex;
    private volatile int textStyle;
    private final GameHost game;
    private final AppPreferences memeData;
    private final DrawResources resources;
    /**
     * Any thread sets this to ask render() for a full repaint on its next call. render() clears it
     * once the frame is drawn.
     */
    private volatile boolean needsRedraw;

    private final float imageScale;

    /**
     * Content scale that multiplies every text size, stroke width and small UI offset on this
     * screen.
     */
    private final float uiScale;

    private final EffectLayer effectsLayerFront;
    private final EffectLayer effectsLayerBack;

    private final AnimationClock clock;
    private final GDialog dialogs;
    /**
     * wasDialogShown lets render() repaint the background once after a GDialog hides.
     * pendingDialog, dialogId and dialogCallbacks make render() show that dialog right after a
     * full repaint.
     */
    private boolean wasDialogShown;
    private boolean pendingDialog;
    private GDialog.DialogID dialogId;
    private GameHost.FrameCallback[] dialogCallbacks;

    /**
     * A pending transition is promoted to active by drawTransition. While the active one runs,
     * update() sends events to it instead of the screen.
     */
    private Screen.Transition pendingTransition;
    private Screen.Transition activeTransition;

    private final Paint titlePaint;
    private float titleDescent;
    private final Paint captionPaint;
    /**
     * Each baseline is a third of its paint's ascent. Adding it to a y value places that line of
     * text roughly centered on y.
     */
    private float captionBaseline;
    private final Paint bodyPaint;
    private float bodyBaseline;
    private final Paint labelPaint;
    private float labelBaseline;
    private final GestureState gesture;

    /**
     * Crop rectangle in source-bitmap pixels. render() rebuilds it on every full repaint, and
     * saveOrShareMeme reuses the last value.
     */
    private final Rect srcRect;
    /**
     * On-screen square the crop is drawn into. The constructor keeps its width and height equal.
     */
    private final Rect imageRect;
    private int imageDrawSize;
    private final float rateUsX;
    private final float rateUsY;

    /**
     * Length of the corner brackets: 10% of 90% of the screen width. On a 1080 px wide screen that
     * is 97.2 px.
     */
    private final float borderWidth;
    private final Paint borderPaint;
    private final Paint shadowPaint;
    private final float strokeBase;

    /**
     * Black rounded stroke used for the caption outline. memeTextFill is a white fill copy of it,
     * measurePaint is fixed at size 32 for comparing line widths, and fitPaint is resized during
     * font fitting.
     */
    private final Paint memeTextPaint;
    private final Paint memeTextFill;
    private final Paint measurePaint;
    private final Paint fitPaint;

    /**
     * Downscaled copy of the current crop, used as the background of every caption option in the
     * text grid.
     */
    private volatile Bitmap textThumb;

    private final float buttonY;
    /**
     * These only choose which counters and analytics labels saveOrShareMeme records.
     */
    private boolean customImage;
    private boolean customText;
    /**
     * Turns on the SAVE box below the image. It is set once a caption is chosen and cleared when
     * the image grid is shown.
     */
    boolean showSaveButton;
    final float saveLeft;
    final float saveRight;
    final float saveTop;
    final float saveBottom;
    /**
     * Null means the screen is in image-picking mode. update(), render() and show() all branch on
     * it.
     */
    private volatile Bitmap sourceBitmap;
    /**
     * Side of the square crop in source pixels, with imageOffsetX/Y as its top-left corner. The
     * code keeps offset >= 0 and offset + size within the bitmap, through setSourceImage, the
     * touch clamps and rotateImage.
     */
    private int imageSize;
    private int imageOffsetX;
    private int imageOffsetY;
    /**
     * Gesture anchors: the crop offsets, crop size and finger positions captured when a pointer
     * goes down. Moves are measured from these values.
     */
    private int startOffsetX;
    private int startOffsetY;
    private int startImageSize;
    private int firstTouchX;
    private int firstTouchY;
    private int touchCenterX;
    private int touchCenterY;
    private int secondTouchX;
    private int secondTouchY;
    /**
     * Squared distance between the two fingers when the pinch started. It is compared with the
     * current squared distance, so a square root turns the ratio into a scale factor.
     */
    private float pinchStartDistance;
    private volatile boolean paused;

    /**
     * Window position and size of the category spinner, recorded at the last full repaint. A zero
     * value means it is not laid out yet, and update() then ignores the Your Text area.
     */
    private float spinnerTop;
    private float spinnerLeft;
    private float spinnerWidth;
    private float spinnerHeight;
    private float yourTextX;

    private final CircleButton backButton;
    private final CircleButton rotateLeftButton;
    private final CircleButton rotateRightButton;
    private final CircleButton shareButton;
    private final CircleButton saveButton;

    /**
     * -1 for a gallery image, otherwise the index of the bundled drawable and of its
     * AppPreferences.imageCategories row.
     */
    private int imageIndex;
    /**
     * handleActivityResult matches this code to recognise the gallery pick started by
     * pickImageFromGallery.
     */
    private final int pickRequestCode = 6543;
    private final float borderRatio = 0.05f;
    /**
     * True from the moment an image load starts until showMenuUi runs or the load fails. While it
     * is set, taps on the empty square are ignored and "Loading..." is drawn.
     */
    private boolean loadingImage = false;

    /**
     * topText and bottomText keep what was typed in the custom text dialog. The Upper versions are
     * what gets drawn and saved.
     */
    private String topText = "";
    private String bottomText = "";
    private String topTextUpper = "";
    private String bottomTextUpper = "";

    private boolean showRateUs = false;

    /**
     * Pointer ids of the first and second finger on the image, or -1 when that slot is free.
     */
    private int touchId1 = -1;
    private int touchId2 = -1;
    private double zoomBase = 0.0D;
    private Spinner categorySpinner;
    /**
     * Created once, on the first render() call, from the host bitmap. drawFrame draws on it, so
     * drawFrame needs render() to have run at least once.
     */
    private Canvas canvas;

    /**
     * Candidate caption sizes in ascending order. fitFontIndex scans them upward and returns the
     * last one that fits.
     */
    final int[] fontSizes = new int[] {
            4, 5, 6, 7, 8, 9, 10,
            11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 32, 36, 40, 48, 58, 60, 72, 82, 92,
            100, 110, 120, 130, 140, 160, 180, 200, 220, 240, 260, 280, 320,
            360, 400, 480, 580, 600, 720, 820, 920, 1000
    };

    public MainMenuScreen(GameHost host) {
        game = host;
        memeData = host.getApp();
        resources = DrawResources.getInstance();

        needsRedraw = false;

        imageScale = DrawResources.getInstance().contentScale /
                        DrawResources.getInstance().scaleWidth *
                        ScreenTools.getScreenHeight(ScreenTools.ScreenType.ADS_NEVER_SHOWN);
        uiScale = DrawResources.getInstance().contentScale;

        effectsLayerBack = new EffectLayer();
        effectsLayerFront = new EffectLayer();

        clock = new AnimationClock();

        dialogs = GDialog.getInstance();

        titlePaint = BitmapLoader.createTextPaint(18.0f, uiScale, Paint.Align.CENTER,
                Color.WHITE, DrawResources.getInstance().captionTypeface);
        titleDescent = titlePaint.descent();

        captionPaint = BitmapLoader.createTextPaint(18.0f, uiScale, Paint.Align.CENTER,
                0xFFDEDEDE, DrawResources.getInstance().semiLightTypeface);
        captionBaseline = -captionPaint.ascent() / 3.0f;

        bodyPaint = BitmapLoader.createTextPaint(16.0f, uiScale, Paint.Align.CENTER,
                0xFFDEDEDE, DrawResources.getInstance().semiLightTypeface);
        bodyBaseline = -bodyPaint.ascent() / 3.0f;

        labelPaint = BitmapLoader.createTextPaint(14.0f, uiScale, Paint.Align.CENTER,
                0xFFDEDEDE, DrawResources.getInstance().semiLightTypeface);
        labelBaseline = -labelPaint.ascent() / 3.0f;

        gesture = null;

        // Margin as a fraction of screen width: 0.375 times the rotate icon's width. A 96 px icon
        // on a 1080 px screen gives 36/1080 ≈ 0.033. Anything above 0.5 would make left exceed
        // right, so it falls back to 0.1.
        float insetRatio = (float)DrawResources.getInstance().rotateLeftIcon.getWidth() *0.25f*1.5f / (float)ScreenTools.screenWidth;
        if (insetRatio > 0.5f) {
            insetRatio = 0.1f;
        }

        srcRect = new Rect();

        // The square starts at (inset, inset), so top equals left and bottom equals right. The 96
        // px example gives a square from 36 to 1044.
        imageRect = new Rect();
        imageRect.left = (int)(ScreenTools.screenWidth * insetRatio);
        imageRect.top = imageRect.left;
        imageRect.right = (int)(ScreenTools.screenWidth * (1.0f - insetRatio));
        imageRect.bottom = imageRect.right;
        // If the square would leave less than 2.6 × memeWidth below it, its bottom is pulled up to
        // that limit. The overshoot comes off the bottom and half of it off each side, so the area
        // stays square and horizontally centered. For example, with height 1920, memeWidth 400 and
        // bottom 1044, the limit is 880, diff is 164, and the square becomes left 118, right 962,
        // top 36, bottom 880.
        if (imageRect.bottom > ScreenTools.screenHeight - (int)(DrawResources.getInstance().memeWidth * 2.6f)) {
            int toKeep = ScreenTools.screenHeight - (int)(DrawResources.getInstance().memeWidth * 2.6f);
            int diff = imageRect.bottom - toKeep;
            // Rounding diff up to an even number makes diff/2 exact, so the width shrinks by
            // exactly as much as the height.
            if (diff % 2 == 1) {
                diff += 1;
            }
            imageRect.set(imageRect.left + diff/2, imageRect.top,
                    imageRect.right - diff/2, imageRect.bottom - diff);
        }
        imageDrawSize = imageRect.right - imageRect.left;
        // A square this small cannot hold the buttons or text, so the case is reported and half
        // the screen width is used instead.
        if (imageDrawSize < 20) {
            AnalyticsTools.reportException(host.getActivity(), new RuntimeException("imgDrawRectSize < 20, for: " + imageRect.right + " " + imageRect.left + " " + ScreenTools.screenWidth + " " + ScreenTools.screenHeight + " " + insetRatio + " " + DrawResources.getInstance().rotateLeftIcon.getWidth()), true);
            imageDrawSize = (int) (0.5f * ScreenTools.screenWidth);
        }
        // Places the rate icon past the square's bottom-right corner, offset by 70% and 30% of the
        // side margin.
        rateUsX = imageRect.right - DrawResources.getInstance().rateNotificationIcon.getWidth()/2 + insetRatio * ScreenTools.screenWidth * 0.7f;
        rateUsY = imageRect.bottom + DrawResources.getInstance().rateNotificationIcon.getHeight()/2 + insetRatio * ScreenTools.screenWidth * 0.3f;

        borderWidth = ScreenTools.screenWidth * (1.0f - 2 * borderRatio) * 0.1f;
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(0xFFDEDEDE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1.0f * uiScale);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0xFF1F1F1F);

        // Outline width at display scale. drawMemeText rescales it for saved output.
        strokeBase = 4.0f * uiScale;
        memeTextPaint = BitmapLoader.createTextPaint(55.0f, uiScale,
                Paint.Align.CENTER, Color.BLACK,
                DrawResources.getInstance().impactTypeface);
        memeTextPaint.setStyle(Paint.Style.STROKE);
        memeTextPaint.setStrokeWidth(strokeBase);
        memeTextPaint.setStrokeCap(Paint.Cap.ROUND);
        memeTextPaint.setStrokeJoin(Paint.Join.ROUND);
        memeTextFill = new Paint(memeTextPaint);
        memeTextFill.setStrokeWidth(0);
        memeTextFill.setStyle(Paint.Style.FILL);
        memeTextFill.setColor(Color.WHITE);

        // A fixed size makes the line-split costs in splitLines independent of the display size.
        measurePaint = new Paint(memeTextPaint);
        measurePaint.setTextSize(32.0f);
        fitPaint = new Paint(memeTextPaint);

        // Vertical position of the "or select image below" hint, 2.2 × memeWidth above the bottom
        // of the screen.
        buttonY = ScreenTools.screenHeight - DrawResources.getInstance().memeWidth * 2.2f;

        loadingImage = false;
        showSaveButton = false;

        // The SAVE box spans the middle 24% of the image width and hangs 8.5% of that width below
        // the square. For an 844 px square starting at 118, it runs from x ≈ 438.7 to ≈ 641.3 and
        // is about 71.7 px tall.
        saveLeft = imageRect.left + imageDrawSize * 0.38f;
        saveRight = imageRect.left + imageDrawSize * 0.62f;
        saveTop = imageRect.bottom;
        saveBottom = imageRect.bottom + imageDrawSize * 0.085f;

        // Chooses a starting category so that pickRandomText has a valid row to read.
        categoryIndex = (int)(Math.random() * 14.0);
        pickRandomText();

        float backButtonRadius = 0.06f * imageDrawSize;
        if (backButtonRadius < 1.0f) {
            AnalyticsTools.reportException(host.getActivity(), new RuntimeException("backButtonRadius<1, for: " + imageRect.right + " " + imageRect.left + " " + ScreenTools.screenWidth + " " + insetRatio + " " + DrawResources.getInstance().rotateLeftIcon.getWidth()), true);
            backButtonRadius = 30.0f;
        }

        // The back button sits near the top-left corner and returns to the image grid through
        // clearImage.
        backButton = new CircleButton(
                new Vector2(
                        DrawResources.getInstance().navigateBeforeIcon.getWidth()*0.4f,
                        DrawResources.getInstance().navigateBeforeIcon.getWidth()*0.4f),
                backButtonRadius,
                new GameHost.FrameCallback() {
                    @Override
                    public void run() {
                        clearImage();
                    }
                }, null, 0, DrawResources.getInstance().navigateBeforeIcon, 0x82000000);

        // The four side buttons are centered on the square's right edge and stacked at −1.5, −0.5,
        // +0.5 and +1.5 button steps around its vertical center. Each step is 13% of the square's
        // width, and each radius is 6%.
        final float buttonSize = 0.13f * imageDrawSize;
        float radius = 0.06f * imageDrawSize;
        final float centerY = imageRect.centerY();
        final float sideX = imageRect.right;
        rotateLeftButton = new CircleButton(
                new Vector2(sideX, centerY - 1.5f*buttonSize),
                radius,
                new GameHost.FrameCallback() {
                    @Override
                    public void run() {
                        rotateImage(true);
                    }
                }, null, 0, DrawResources.getInstance().rotateLeftIcon, 0xB3000000);
        rotateRightButton = new CircleButton(
                new Vector2(sideX, centerY - 0.5f*buttonSize),
                radius,
                new GameHost.FrameCallback() {
                    @Override
                    public void run() {
                        rotateImage(false);
                    }
                }, null, 0, DrawResources.getInstance().rotateRightIcon, 0xB3000000);
        shareButton = new CircleButton(
                new Vector2(sideX, centerY + 0.5f*buttonSize),
                radius,
                new GameHost.FrameCallback() {
                    @Override
                    public void run() {
                        saveOrShareMeme(true);
                    }
                }, null, 0, DrawResources.getInstance().shareIcon, 0xB3000000);
        saveButton = new CircleButton(
                new Vector2(sideX, centerY + 1.5f*buttonSize),
                radius,
                new GameHost.FrameCallback() {
                    @Override
                    public void run() {
                        saveOrShareMeme(false);
                    }
                }, null, 0, DrawResources.getInstance().saveIcon, 0xB3000000);
    }

    /**
     * Rotates the source by 90 degrees and maps the crop so that it covers the same content. For a
     * right turn on an 800×600 bitmap with crop x=100, y=50, size 400, the new 600×800 bitmap gets
     * x = 600−50−400 = 150 and y = 100. A left turn (270) mirrors this on the y axis.
     */
    private synchronized void rotateImage(boolean isLeft) {
        if (sourceBitmap != null) {
            sourceBitmap = rotateBitmap(sourceBitmap, isLeft ? 270 : 90);
            int temp = imageOffsetY;
            imageOffsetY = imageOffsetX;
            imageOffsetX = temp;
            if (isLeft) {
                // Uses the height of the rotated bitmap, which equals the old width.
                imageOffsetY = sourceBitmap.getHeight() - imageOffsetY - imageSize;
            }
            else {
                imageOffsetX = sourceBitmap.getWidth() - imageOffsetX - imageSize;
            }

            // Rebuilding the caption grid touches Android views, so it is posted to the UI thread.
            // The thumbnails are rebuilt from the new crop.
            ScreenTools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rebuildTextGrid(false);
                }
            });
        }
    }

    /**
     * Updates the usage counters, renders the crop with captions and watermark into a new square
     * bitmap, and then saves it to the gallery or hands it to a share chooser. The gallery step
     * runs on the UI thread, after a storage permission request when one is needed.
     */
    private void saveOrShareMeme(final boolean saveToShare) {
        int memeCount = game.getApp().getPreferences().getInt("prefNumMemeCreated", 0);
        game.getApp().getPreferences().setInt("prefNumMemeCreated", memeCount + 1);

        AnalyticsTools.sendGeneralEvent("Meme(v1)" +
                (customText ? "text-custom" : "text-" + categoryIndex + textStyle+ "-" + textStyle) +
                (customImage ? " image-custom" : " image-" + imageIndex));
        if (saveToShare) {
            int shareCount = game.getApp().getPreferences().getInt("prefNumMemeShared", 0);
            game.getApp().getPreferences().setInt("prefNumMemeShared", shareCount + 1);
        }
        else {
            int saveCount = game.getApp().getPreferences().getInt("prefNumMemeSaved", 0);
            game.getApp().getPreferences().setInt("prefNumMemeSaved", saveCount + 1);
        }
        if (customText) {
            int customTextCount = game.getApp().getPreferences().getInt("prefNumCustomMemeText", 0);
            game.getApp().getPreferences().setInt("prefNumCustomMemeText", customTextCount + 1);
            AnalyticsTools.sendEvent("Custom texts", topTextUpper + "  |  " + bottomTextUpper);
        }
        else {
            int generalTextCount = game.getApp().getPreferences().getInt("prefNumGeneralMemeText", 0);
            game.getApp().getPreferences().setInt("prefNumGeneralMemeText", generalTextCount + 1);
        }
        if (customImage) {
            int customImageCount = game.getApp().getPreferences().getInt("prefNumCustomMemeImage", 0);
            game.getApp().getPreferences().setInt("prefNumCustomMemeImage", customImageCount + 1);
        }
        else {
            int generalImageCount = game.getApp().getPreferences().getInt("prefNumGeneralMemeImage", 0);
            game.getApp().getPreferences().setInt("prefNumGeneralMemeImage", generalImageCount + 1);
        }
        // Output side is the crop size bounded to 600..1200. A 400 px crop gives 600, a 900 px
        // crop gives 900, and a 3000 px crop gives 1200.
        int size = 600;
        if (this.imageSize > size) {
            size = this.imageSize;
        }
        if (size > 1200) {
            size = 1200;
        }

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(output);
        Rect outputRect = new Rect();
        outputRect.set(0, 0, c.getWidth(), c.getHeight());

        // Uses srcRect as last set by render(), so the saved picture matches the crop on screen.
        c.drawBitmap(this.sourceBitmap, this.srcRect, outputRect, null);
        // Passing true rescales the caption outline to the output width.
        drawMemeText(topTextUpper, bottomTextUpper, c, 0, 0, c.getWidth(), true);
        Bitmap watermark = DrawResources.getInstance().watermarkBitmap;
        // Scales the watermark by output/2400, so a 1200 px output gets it at half size. It is
        // then drawn in the bottom-right corner.
        watermark = Bitmap.createScaledBitmap(watermark,
                (int)(output.getWidth() / 2400.0 * watermark.getWidth()),
                (int)(output.getHeight() / 2400.0 * watermark.getHeight()), true);
        c.drawBitmap(watermark, output.getWidth() - watermark.getWidth(),
                output.getHeight() - watermark.getHeight(), null);
        // createScaledBitmap can return the shared source bitmap, so only a distinct copy is
        // recycled.
        if (watermark != DrawResources.getInstance().watermarkBitmap) {
            watermark.recycle();
        }

        ScreenTools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The month-day-time stamp and the app website string make up the title and
                // description of the gallery entry.
                final String localTime = new SimpleDateFormat("MMdd-hhmmss").format(new Date());
                final String appName = game.getActivity().getString(R.string.app_website);
                final GameHost.FrameCallback saveToGallery = new GameHost.FrameCallback() {
                    @Override
                    public void run() {
                        // The permission is checked again here because this callback also runs
                        // after the permission request, where the user may have refused.
                        if (ContextCompat.checkSelfPermission(game.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ScreenTools.showToast(game.getActivity(), "Denied permission needed to save image!", true);
                        } else {
                            ensureSaveFolder();

                            String url = MediaStore.Images.Media.insertImage(game.getActivity().getContentResolver(), output,
                                    "Meme by " + appName + " " + localTime, "Generated by " + appName);
                            // A null result from insertImage is retried once before it counts as a
                            // failure.
                            if (url == null) {
                                url = MediaStore.Images.Media.insertImage(game.getActivity().getContentResolver(), output,
                                        "Meme by " + appName + " " + localTime, "Generated by " + appName);
                            }
                            if (null == url || url.length() == 0) {
                                if (saveToShare) {
                                    ScreenTools.showToast(game.getActivity(), "FAILED!");
                                } else {
                                    ScreenTools.showToast(game.getActivity(), "Saving FAILED!");
                                }
                                AnalyticsTools.sendGeneralEvent("Failed saving meme, size=" + sourceBitmap.getWidth());
                            } else {
                                if (!saveToShare) {
                                    ScreenTools.showToast(game.getActivity(), Html.fromHtml("<big><b>Image was saved to gallery</b></big>"), true);
                                }
                            }

                            // Sharing sends the MediaStore URI returned by the insert as the
                            // stream of an image/jpeg send intent.
                            if (saveToShare) {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("image/jpeg");
                                try {
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
                                    game.getActivity().startActivity(Intent.createChooser(shareIntent, "Share Image"));
                                } catch (Exception e) {
                                    AnalyticsTools.reportException(game.getActivity(), e, false);
                                    ScreenTools.showToast(game.getActivity(), "FAILED!");
                                }
                            }
                        }
                    }
                };
                // Without the permission, the request carries saveToGallery as its callback. With
                // it, saving runs at once.
                if (ContextCompat.checkSelfPermission(game.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    game.requestPermissions(
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            10117,
                            saveToGallery);
                }
                else {
                    saveToGallery.run();
                }
            }
        });
    }

    /**
     * Makes sure DCIM/Camera exists under external storage before insertImage is called.
     */
    private void ensureSaveFolder() {
        File myFolder = Environment.getExternalStorageDirectory();
        if (myFolder != null) {
            File cameraPath = new File(myFolder, "DCIM/Camera");
            if (!cameraPath.exists()) {
                cameraPath.mkdirs();
            }
        }
    }

    /**
     * Routes input for one frame. Dialogs get the events first. A running transition then takes
     * them all. Otherwise the queued touches are handled one by one in the order: rate icon, image
     * tap, buttons, SAVE box, Your Text box, then pan and zoom.
     */
    @Override
    public void update(double deltaTime) {
        if (dialogs.isVisible()) {
            dialogs.handleTouch(game.getEvents());
        }
        if (activeTransition != null && activeTransition.isRunning()) {
            activeTransition.handleEvents(game.getEvents());
            activeTransition.update(deltaTime);
        }
        else {
            ArrayList<GRendererView.EventsHandler.TouchEvent> events = game.getEvents().drainTouchEvents();

            if (events.size() > 0) {
                for (GRendererView.EventsHandler.TouchEvent event : events) {
                    // With no image loaded, only the rate icon and taps on the square matter.
                    if (sourceBitmap == null) {
                        if (showRateUs && !loadingImage) {
                            float clickRadius = DrawResources.getInstance().rateNotificationIcon.getWidth();
                            // The hit radius is one full icon width around the icon center.
                            if (Vector2.distanceSquared(rateUsX, rateUsY, event.x, event.y) < clickRadius * clickRadius) {
                                AppState.getInstance().setBoolean("prefShowingRateUsNotification", false);
                                showRateUs = false;
                                MiscTools.showMemeRateDialog(game);
                                needsRedraw = true;
                                // Returning here drops any remaining events in this batch, because
                                // the rate dialog takes over.
                                return;
                            }
                        }
                        // The tap area reaches 20 × scaleWidth above and below the square, but not
                        // beyond its sides.
                        if (!loadingImage && event.type == GRendererView.EventsHandler.TouchType.DOWN &&
                                event.x > imageRect.left && event.x < imageRect.right &&
                                event.y + 20.0f*DrawResources.getInstance().scaleWidth > imageRect.top &&
                                event.y - 20.0f*DrawResources.getInstance().scaleWidth < imageRect.bottom) {
                            pickImageFromGallery(); // Image area is clicked.
                        }
                    }
                    else if (backButton.onTouch(event, 3.0f) ||
                            rotateLeftButton.onTouch(event, 1.4f) ||
                            rotateRightButton.onTouch(event, 1.4f) ||
                            shareButton.onTouch(event, 1.4f) ||
                            saveButton.onTouch(event, 1.4f)) {
                        needsRedraw = true;
                    }
                    else if (showSaveButton && event.type == GRendererView.EventsHandler.TouchType.DOWN &&
                            event.x > saveLeft && event.x < saveRight &&
                            event.y > saveTop && event.y < saveBottom) {
                        saveOrShareMeme(false);
                    }
                    else {
                        // The Your Text box has the spinner's size but sits at yourTextX. It is
                        // only checked once render() has recorded a laid-out spinner position.
                        if (event.type == GRendererView.EventsHandler.TouchType.DOWN &&
                                categorySpinner != null &&
                                spinnerLeft != 0.0f &&
                                spinnerTop != 0.0f) {
                            if (event.x > yourTextX &&
                                    event.x < yourTextX + spinnerWidth &&
                                    event.y > spinnerTop &&
                                    event.y < spinnerTop + spinnerHeight) {
                                showCustomTextDialog();
                            }
                        }
                        if (event.type == GRendererView.EventsHandler.TouchType.DOWN) {
                            if (event.x > imageRect.left && event.x < imageRect.right &&
                                    event.y > imageRect.top && event.y < imageRect.bottom) {
                                // The first finger stores the anchors a pan is measured from.
                                if (touchId1 == -1) {
                                    touchId1 = event.pointerId;
                                    startOffsetX = imageOffsetX;
                                    startOffsetY = imageOffsetY;
                                    firstTouchX = event.x;
                                    firstTouchY = event.y;
                                    touchCenterX = event.x;
                                    touchCenterY = event.y;
                                }
                                else if (touchId2 == -1 && touchId1 != -1 && touchId1 != event.pointerId) {
                                    touchId2 = event.pointerId;
                                    startOffsetX = imageOffsetX;
                                    startOffsetY = imageOffsetY;
                                    secondTouchX = event.x;
                                    secondTouchY = event.y;
                                    pinchStartDistance = (event.x - firstTouchX) * (event.x - firstTouchX) +
                                            (event.y - firstTouchY) * (event.y - firstTouchY);
                                    startImageSize = imageSize;
                                    touchCenterX = (event.x + firstTouchX) / 2;
                                    touchCenterY = (event.y + firstTouchY) / 2;
                                }
                            }
                        }
                        else if (event.type == GRendererView.EventsHandler.TouchType.MOVE) {
                            if (touchId1 == event.pointerId) {
                                firstTouchX = event.x;
                                firstTouchY = event.y;
                            } else if (touchId2 == event.pointerId) {
                                secondTouchX = event.x;
                                secondTouchY = event.y;
                            }
                            float centerX = firstTouchX;
                            float centerY = firstTouchY;
                            if (touchId1 != -1 && touchId2 != -1) {
                                centerX = (secondTouchX + firstTouchX) / 2;
                                centerY = (secondTouchY + firstTouchY) / 2;
                            }
                            if (touchId2 != -1) {
                                float currentDistance = (secondTouchX - firstTouchX) * (secondTouchX - firstTouchX) +
                                        (secondTouchY - firstTouchY) * (secondTouchY - firstTouchY);
                                // Crop size is the start size divided by the finger-distance
                                // ratio. Spreading the fingers from 200 to 400 px gives a zoom of
                                // 2, so an 800 px crop becomes 400 px, which zooms in on screen.
                                float zoomLevel = (float) Math.sqrt(currentDistance / pinchStartDistance);
                                imageSize = (int) (startImageSize / zoomLevel);
                                // The crop is kept between 10 px and the bitmap's shorter side.
                                if (imageSize > sourceBitmap.getWidth()) {
                                    imageSize = sourceBitmap.getWidth();
                                }
                                if (imageSize > sourceBitmap.getHeight()) {
                                    imageSize = sourceBitmap.getHeight();
                                }
                                if (imageSize < 10) {
                                    imageSize = 10;
                                }
                            }
                            if (touchId1 != -1) {
                                // Finger movement is converted to source pixels by
                                // imageSize/imageDrawSize and applied against the crop offset, so
                                // the picture follows the finger. With scale 1, dragging 50 px
                                // right lowers the offset by 50.
                                float scale = (float) imageSize / imageDrawSize;
                                imageOffsetX = (int) ((touchCenterX - centerX) * scale + startOffsetX);
                                imageOffsetY = (int) ((touchCenterY - centerY) * scale + startOffsetY);
                                // While pinching, half of the size change is taken back from the
                                // offset so that the crop stays centered. Shrinking from 800 to
                                // 400 moves the offset by +200.
                                if (touchId2 != -1) {
                                    imageOffsetX -= ((imageSize - startImageSize) / 2);
                                    imageOffsetY -= ((imageSize - startImageSize) / 2);
                                }
                                // Lower bounds are clamped first, then upper bounds. Since
                                // imageSize never exceeds either side, both bounds can hold at
                                // once.
                                if (imageOffsetX < 0) {
                                    imageOffsetX = 0;
                                }
                                if (imageOffsetY < 0) {
                                    imageOffsetY = 0;
                                }
                                if (sourceBitmap.getWidth() - imageOffsetX < imageSize) {
                                    imageOffsetX = sourceBitmap.getWidth() - imageSize;
                                }
                                if (sourceBitmap.getHeight() - imageOffsetY < imageSize) {
                                    imageOffsetY = sourceBitmap.getHeight() - imageSize;
                                }
                                needsRedraw = true;
                            }
                        }
                        else if (event.type == GRendererView.EventsHandler.TouchType.UP) {
                            // When the first finger lifts during a pinch, the second finger
                            // becomes the first and the pan is re-anchored on it. In every case
                            // the current offset becomes the new start, so the crop does not jump.
                            if (touchId1 == event.pointerId) {
                                if (touchId2 != -1) {
                                    touchId1 = touchId2;
                                    touchId2 = -1;
                                    firstTouchX = secondTouchX;
                                    firstTouchY = secondTouchY;
                                    touchCenterX = firstTouchX;
                                    touchCenterY = firstTouchY;
                                } else {
                                    touchId1 = -1;
                                }
                                startOffsetX = imageOffsetX;
                                startOffsetY = imageOffsetY;
                            }
                            if (touchId2 == event.pointerId) {
                                touchId2 = -1;
                                startOffsetX = imageOffsetX;
                                startOffsetY = imageOffsetY;
                                touchCenterX = firstTouchX;
                                touchCenterY = firstTouchY;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens a dialog on the UI thread that edits the top and bottom captions. OK stores the
     * trimmed text, whose upper-case form is drawn, and shows the SAVE box. Cancel leaves
     * everything unchanged.
     */
    private void showCustomTextDialog() {
        ScreenTools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(game.getActivity());
                final View dialogView = View.inflate(game.getActivity(), R.layout.custom_text_dialog, null);
                alertDialog.setTitle("Your Meme");
                alertDialog.setView(dialogView);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EditText top = (EditText) dialogView.findViewById(R.id.top_text);
                        EditText bottom = (EditText) dialogView.findViewById(R.id.bottom_text);
                        topText = top.getText().toString().trim();
                        topTextUpper = topText.toUpperCase();
                        bottomText = bottom.getText().toString().trim();
                        bottomTextUpper = bottomText.toUpperCase();
                        customText = true;
                        showSaveButton = true;
                        needsRedraw = true;
                    }
                });
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = alertDialog.create();

                game.showDialog(dialog);

                // Looks up the platform's alertTitle view by name to center it. A lookup failure
                // is ignored and the title stays as it was.
                try {
                    int alertTitleId = game.getActivity().getResources().getIdentifier("alertTitle", "id", "android");
                    TextView alertTitle = (TextView) dialog.findViewById(alertTitleId);
                    if (null != alertTitle) {
                        alertTitle.setGravity(Gravity.CENTER);
                    }
                }
                catch (Exception ex) {
                }
                // The fields are filled after showDialog, from the dialog's own views, with the
                // last typed captions.
                EditText top = (EditText) dialog.findViewById(R.id.top_text);
                top.setText(topText);
                EditText bottom = (EditText) dialog.findViewById(R.id.bottom_text);
                bottom.setText(bottomText);
            }
        });
    }

    /**
     * Opens the system image picker. The result comes back with pickRequestCode, which
     * handleActivityResult matches.
     */
    private void pickImageFromGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        game.getActivity().startActivityForResult(photoPickerIntent, pickRequestCode);
    }

    public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // loadingImage is cleared later by showMenuUi once the image is set, or when it fails to
        // load.
        if (requestCode == pickRequestCode && resultCode == Activity.RESULT_OK) {
            loadingImage = true;
            // Decoding and rotating run off the UI thread. setSourceImage then posts the menu
            // switch back to it.
            new AsyncTask<Void, Void, Void>() {
                protected Void loadImage(Void... params) {
                    try {
                        // Reads the EXIF orientation before decoding, so the picture can be turned
                        // upright by rotateBitmap.
                        int degreesRotated = MainMenuScreen.this.readExifRotation(data);
                        Bitmap bitmap;
                        try (InputStream stream = game.getActivity().getContentResolver().openInputStream(data.getData())) {
                            bitmap = BitmapFactory.decodeStream(stream);
                        }
                        final Bitmap rotatedBitmap = rotateBitmap(bitmap, degreesRotated);
                        imageIndex = -1;
                        setSourceImage(rotatedBitmap, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The image failed to open or decode, so the square takes taps again.
                        loadingImage = false;
                        needsRedraw = true;
                    }
                    return null;
                }

                @Override
                protected Void doInBackground(Void... params) {
                    return loadImage(params);
                }
            }.execute();
        }
        else {
            loadingImage = false;
        }
    }

    /**
     * Returns a copy rotated clockwise by the given degrees and recycles the input when a new
     * bitmap was made, so callers must only use the returned bitmap. A rotation of 0 returns the
     * input untouched. An Error, such as running out of memory, returns the input unrotated.
     */
    private synchronized Bitmap rotateBitmap(Bitmap image, final int rotation) {
        if (rotation != 0) {
            try {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                Bitmap newImage = Bitmap.createBitmap(
                        image,
                        0, 0, image.getWidth(), image.getHeight(),
                        matrix, true);
                Bitmap original = image;
                image = newImage;
                if (newImage != original) {
                    original.recycle();
                }
            } catch (Error ex) {
                // Probably not enough memory.
                System.gc();
            }
        }
        return image;
    }

    /**
     * Resolves the picked URI to a file path through the MediaStore DATA column and reads its EXIF
     * orientation. Only the 90, 180 and 270 rotations are reported, and flips count as 0. Any
     * exception, such as a missing row or path, also gives 0.
     */
    private int readExifRotation(Intent data) {
        int degreesRotated = 0;
        // Get actual path of the picture to read EXIF fields using ExifInterface.
        try {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = game.getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            String picturePath;
            try {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }
            File f = new File(picturePath);

            ExifInterface exif = new ExifInterface(f.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degreesRotated = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degreesRotated = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degreesRotated = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                case ExifInterface.ORIENTATION_UNDEFINED:
                default:
                    degreesRotated = 0;
                    break;
            }
        } catch (Exception ex) {
        }
        return degreesRotated;
    }

    /**
     * Decodes the bundled drawable at the given index on a background thread and installs it as a
     * non-custom image.
     */
    private void loadSampleImage(final int chosen) {
        loadingImage = true;
        new AsyncTask<Void, Void, Void>() {
            protected Void loadImage(Void... params) {
                Bitmap bitmap = BitmapFactory.decodeResource(game.getActivity().getResources(),
                        DrawResources.getInstance().memeDrawableIds[chosen]);
                imageIndex = chosen;
                setSourceImage(bitmap, false);
                return null;
            }

            @Override
            protected Void doInBackground(Void... params) {
                return loadImage(params);
            }
        }.execute();
    }

    /**
     * Installs a new source and starts with the largest square crop. A landscape 800×600 image
     * gives size 600, x = 100, y = 0. A portrait 600×1000 image gives size 600, x = 0, y = 400/2/2
     * = 100, which is a quarter of the spare height.
     */
    private synchronized void setSourceImage(Bitmap selected, boolean isCustomImage) {
        sourceBitmap = selected;
        customImage = isCustomImage;

        if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
            this.imageSize = sourceBitmap.getHeight();
            this.imageOffsetX = (sourceBitmap.getWidth() - this.imageSize) / 2;
            this.imageOffsetY = 0;
        }
        else {
            this.imageSize = sourceBitmap.getWidth();
            this.imageOffsetX = 0;
            this.imageOffsetY = (sourceBitmap.getHeight() - this.imageSize) / 2 / 2;
        }
        needsRedraw = true;
        // Switches to the caption grid once the bitmap and crop are ready.
        showMenuUi();
    }

    /** Navigate from image menu to text menu */
    private void showMenuUi() {
        ScreenTools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes the image grid if it is present, because the caption grid replaces it.
                if (game.getActivity().findViewById(R.id.list_images_root) != null) {
                    ScreenTools.removeLayout(game.getActivity(), R.id.list_images_root);
                }

                loadingImage = false;
                needsRedraw = true;
                // A gallery image gets any of the 14 categories. A bundled image gets a random
                // category from its own list in imageCategories.
                if (imageIndex == -1) {
                    categoryIndex = (int) (14 * Math.random());
                }
                else {
                    categoryIndex = AppPreferences.imageCategories[imageIndex][
                            (int) (AppPreferences.imageCategories[imageIndex].length * Math.random())];
                }
                pickRandomText();
                showTextMenu();
            }
        });
    }

    @Override
    public synchronized boolean render(double deltaTime, Bitmap image) {
        if (canvas == null) {
            canvas = new Canvas(image);
        }
        if (dialogs.isVisible()) {
            wasDialogShown = true;
            // A visible but idle dialog needs no new frame, so false is returned.
            if (dialogs.isBusy()) {
                dialogs.draw(game.getApp(), deltaTime, canvas);
                return true;
            }
            return false;
        }
        else if (wasDialogShown) {
            wasDialogShown = false;
            // Reset dark tint.
            dialogs.drawBackground(canvas);
            needsRedraw = true;
            return true;
        }

        clock.update(deltaTime);
        if (effectsLayerBack.getEffectCount() > 0 || effectsLayerFront.getEffectCount() > 0) {
            needsRedraw = true;
        }

        if (categorySpinner != null) {
            int[] loc = new int[2];
            categorySpinner.getLocationInWindow(loc);
            // A moved spinner forces a repaint so that its frame and labels follow the layout.
            if (spinnerTop != loc[1] || spinnerLeft != loc[0]) {
                needsRedraw = true;
            }
        }
        else {
            // With no spinner, the zero geometry switches off the Your Text hit test in update().
            spinnerWidth = 0.0f;
            spinnerHeight = 0.0f;
            spinnerLeft = 0.0f;
            spinnerTop = 0.0f;
        }
        yourTextX = 1.0f * uiScale;

        if (needsRedraw || pendingDialog) {
            DrawTools.fillBackground(canvas, resources.background);
            effectsLayerBack.draw(deltaTime, canvas);
    
            // The crop is scaled from source pixels into the on-screen square.
            if (sourceBitmap != null) {
                srcRect.left = imageOffsetX;
                srcRect.top = imageOffsetY;
                srcRect.right = imageOffsetX + imageSize;
                srcRect.bottom = imageOffsetY + imageSize;
                canvas.drawBitmap(sourceBitmap, srcRect, imageRect, null);
            }

            drawFrame(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom,
                    borderWidth, false, false);

            if (sourceBitmap != null) {
                drawMemeText(topTextUpper, bottomTextUpper, canvas, imageRect.left, imageRect.top,
                        imageDrawSize, false);
                backButton.draw(canvas);
                rotateLeftButton.draw(canvas);
                rotateRightButton.draw(canvas);
                shareButton.draw(canvas);
                saveButton.draw(canvas);
                if (showSaveButton) {
                    drawFrame(saveLeft, saveTop, saveRight, saveBottom,
                            0.33f * (saveBottom - saveTop), true, false);
                    canvas.drawText("SAVE", ScreenTools.screenWidth / 2, (saveTop + saveBottom) / 2.0f + bodyBaseline, bodyPaint);
                }
            }
            else if (!loadingImage) {
                DrawTools.drawTextLines(canvas, new String[]{"TAP to select", "image from gallery"}, imageRect.centerX(),
                        imageRect.centerY() - captionPaint.getTextSize(), captionPaint, 1.1f);
                DrawTools.drawTextLines(canvas, new String[]{"or select image below"}, imageRect.centerX(),
                        buttonY - bodyPaint.getTextSize()*1.0f, bodyPaint, 1.0f);
                if (showRateUs) {
                    // Add rate US icon.
                    Bitmap rateUs = DrawResources.getInstance().rateNotificationIcon;
                    DrawTools.drawBitmapCentered(canvas, rateUs, rateUsX, rateUsY, null);
                }
            }
            else {
                DrawTools.drawTextLines(canvas, new String[]{"Loading..."}, imageRect.centerX(),
                    imageRect.centerY() - 0.5f*captionPaint.getTextSize(), captionPaint, 1.0f);
            }

            if (categorySpinner != null) {
                int[] loc = new int[2];
                categorySpinner.getLocationInWindow(loc);
                spinnerTop = loc[1];
                spinnerLeft = loc[0];
                spinnerWidth = categorySpinner.getWidth();
                spinnerHeight = categorySpinner.getHeight();
                // The spinner frame is only drawn once the spinner has a nonzero position and
                // size, and its bottom clears the screen edge by 10 × scaleWidth.
                if (spinnerTop != 0 && spinnerLeft != 0 && spinnerHeight != 0 && spinnerWidth !=0 &&
                        spinnerTop + spinnerHeight + 10*DrawResources.getInstance().scaleWidth < ScreenTools.screenHeight) {
                    drawFrame(spinnerLeft, spinnerTop, spinnerLeft + spinnerWidth - uiScale * 1.0f,
                            spinnerTop + spinnerHeight - uiScale * 1.0f, 0.33f * spinnerHeight, true, false);
                    canvas.drawText("Category:", spinnerLeft + spinnerWidth/2.0f, spinnerTop - labelPaint.getTextSize() + labelBaseline, labelPaint);

                    // The Your Text box copies the spinner's size at the left edge. The "- or -"
                    // label is centered between the two boxes.
                    drawFrame(yourTextX, spinnerTop,
                            yourTextX + spinnerWidth - uiScale * 1.0f,
                            spinnerTop + spinnerHeight - uiScale * 1.0f,
                            0.33f * spinnerHeight, true, false);
                    canvas.drawText("- or -", ScreenTools.screenWidth / 2, spinnerTop+spinnerHeight/2 + captionBaseline, captionPaint);
                    canvas.drawText("Your Text", yourTextX + spinnerWidth / 2.0f, spinnerTop + spinnerHeight / 2.0f + labelBaseline, labelPaint);
                }
            }

            effectsLayerFront.draw(deltaTime, canvas);
            dialogs.draw(memeData, deltaTime, canvas);
    
            drawTransition(deltaTime, image, true);
            needsRedraw = false;
            // A queued dialog is shown only after the frame beneath it is complete.
            if (pendingDialog) {
                pendingDialog = false;
                dialogs.show(dialogId, game.getApp(), image, dialogCallbacks);
            }
            return true;
        }
        else {
            // With nothing to repaint, only a running transition can change the frame.
            return drawTransition(deltaTime, image, false);
        }
    }

    /**
     * Draws corner brackets of length height at each corner, filling the rectangle with the shadow
     * first if asked. slicedOpen leaves out the top corners.
     */
    private synchronized void drawFrame(float left, float top, float right, float bottom, float height,
                                        boolean fill, boolean slicedOpen) {
        if (fill) {
            canvas.drawRect(left, top, right, bottom, shadowPaint);
        }
        // Bottom brackets are always drawn. The top ones are left out when slicedOpen is set.
        if (!slicedOpen) {
            canvas.drawLine(left, top, left, top + height, borderPaint);
            canvas.drawLine(left, top, left + height, top, borderPaint);
            canvas.drawLine(right - height, top, right, top, borderPaint);
            canvas.drawLine(right, top + height, right, top, borderPaint);
        }

        canvas.drawLine(left, bottom, left, bottom - height, borderPaint);
        canvas.drawLine(left, bottom, left + height, bottom, borderPaint);
        canvas.drawLine(right - height, bottom, right, bottom, borderPaint);
        canvas.drawLine(right, bottom - height, right, bottom, borderPaint);
    }

    /** Must be called AFTER game render. */
    private synchronized boolean drawTransition(double deltaTime, Bitmap bitmap, boolean forceNew) {
        // A newly queued transition gets a copy of the frame just drawn as its start image and is
        // then started.
        if (pendingTransition != null) {
            activeTransition = pendingTransition;
            pendingTransition = null;
            Bitmap previous = Bitmap.createBitmap(ScreenTools.screenWidth, ScreenTools.screenHeight, Bitmap.Config.ARGB_8888);
            Canvas previousCanvas = new Canvas(previous);
            previousCanvas.drawBitmap(bitmap, 0, 0, null);
            activeTransition.setStartFrame(previous);
            activeTransition.start();
        }

        boolean drewSomething;
        if (activeTransition != null && activeTransition.isRunning()) {
            drewSomething = activeTransition.draw(deltaTime, bitmap, forceNew);
        }
        else if (activeTransition != null) {
            drewSomething = false;
            activeTransition = null;
            needsRedraw = true;
        }
        else {
            drewSomething = false;
        }
        return drewSomething;
    }

    /**
     * Draws the top caption downward from the top edge and the bottom caption upward from the
     * bottom edge of a width×width area at (left, top). Each caption gets its own fitted size. The
     * shared paints are resized here, and the method is synchronized, so the UI-thread grid and
     * the render thread cannot mix sizes.
     */
    private synchronized void drawMemeText(final String topT, final String bottomT, Canvas c,
            final int left, final int top, final int width, final boolean scaleStrokeToMatchWidth) {
        // Keeps the outline in proportion for saved output: strokeBase × width / imageDrawSize.
        // With strokeBase 12, a draw size of 844 and an output of 1200, that is about 17.06. It is
        // reset to strokeBase at the end.
        if (scaleStrokeToMatchWidth) {
            // Attempt to have the stroke width scale with bitmap size so that it looks same.
            memeTextPaint.setStrokeWidth(strokeBase / (float) imageDrawSize * width);
        }
        if (topT.length() > 0) {
            String[] topWords = splitLines(topT);
            int fontSizeIndex = fitFontIndex(topWords, width);
            if (fontSizeIndex != -1) {
                memeTextPaint.setTextSize(fontSizes[fontSizeIndex]);
                memeTextFill.setTextSize(fontSizes[fontSizeIndex]);
                // The first baseline is 4% of the width below the top, plus ascent minus descent
                // (the /2 and *2 cancel).
                float startY = top + width * 0.04f + (-memeTextPaint.ascent() - memeTextPaint.descent()) / 2.0f * 2.0f;
                drawLines(topWords, c, width / 2.0f + left, startY, memeTextPaint, memeTextFill, true);
            }
            else {
                AnalyticsTools.reportException(game.getActivity(), new RuntimeException("fontSizeIndex==-1 for width=" + width + ", text=" + topT), true);
            }
        }
        if (bottomT.length() > 0) {
            String[] bottomWords = splitLines(bottomT);
            int fontSizeIndex = fitFontIndex(bottomWords, width);
            if (fontSizeIndex != -1) {
                memeTextPaint.setTextSize(fontSizes[fontSizeIndex]);
                memeTextFill.setTextSize(fontSizes[fontSizeIndex]);
                // The last bottom line sits on the baseline at 96% of the width. drawLines stacks
                // the earlier lines above it.
                float startY = top + width * 0.96f;
                drawLines(bottomWords, c, left + width / 2.0f, startY, memeTextPaint, memeTextFill, false);
            }
            else {
                AnalyticsTools.reportException(game.getActivity(), new RuntimeException("fontSizeIndex==-1 for width=" + width + ", bottom=" + bottomT), true);
            }
        }
        if (scaleStrokeToMatchWidth) {
            memeTextPaint.setStrokeWidth(strokeBase);
        }
    }

    /**
     * Breaks a caption into lines. Up to 24 characters gives one line. Otherwise it tries two
     * lines at a space, each at most 36 characters, then three lines at most 48 each, and last a
     * greedy wrap. Each split is scored by how unbalanced the measured line widths are.
     */
    private synchronized String[] splitLines(String text) {
        String[] texts;
        if (text.length() <= 24) {
            texts = new String[] {text};
        } else {
            float methodError = 10.0f;
            int bestSplit = -1;
            int low = 1;
            for (int split = low; split < text.length() - 1; split++) {
                if (split > 36 || text.length() - split - 1 > 36) {
                    // Pass.
                }
                else if (text.charAt(split) == ' ') {
                    float left = measurePaint.measureText(text, 0, split);
                    float right = measurePaint.measureText(text, split + 1, text.length());
                    // Cost of a two-line split. When the second line is shorter, the cost is (1 −
                    // ratio)/2.7, otherwise ratio − 1. Widths 300 and 200 cost 0.123, while 200
                    // and 300 cost 0.5, so a shorter second line is preferred.
                    float diff = right/left;
                    // Right longer or right shorter.
                    if (diff <= 1.0f) {
                        diff = (1.0f - diff)/2.7f;
                    }
                    else {
                        diff = diff - 1.0f;
                    }
                    // methodError starts at 10, so any split with a cost under 10 can win. Ties
                    // keep the earlier space.
                    if (diff < methodError) {
                        methodError = diff;
                        bestSplit = split;
                    }
                }
            }
            if (bestSplit != -1) {
                texts = new String[] {text.substring(0, bestSplit), text.substring(bestSplit + 1, text.length())};
            }
            else {
                int index1 = -1;
                int index2 = -1;
                methodError = 10.0f;
                for (int split1 = low; split1 < text.length() - 1; split1++) {
                    if (split1 > 48) {
                        // Pass.
                    }
                    else if (text.charAt(split1) == ' ') {
                        // Use split1 with at least a single space gap to avoid index1 and index2 being the same.
                        for (int split2 = split1 + 2; split2 < text.length() - 1; split2++) {
                            if (split2 - (split1 + 1) > 48 || text.length() - split2 - 1 > 48) {
                                // Pass.
                            }
                            else if (text.charAt(split2) == ' ') {
                                float left = measurePaint.measureText(text, 0, split1);
                                float middle = measurePaint.measureText(text, split1 + 1, split2);
                                float right = measurePaint.measureText(text, split2 + 1, text.length());
                                // A three-line cost adds the same asymmetric penalty for middle
                                // against top and for bottom against middle.
                                float diffError = 0.0f;
                                float middleToLeft = middle/left;
                                float rightToMiddle = right/middle;
                                if (middleToLeft <= 1.0f) {
                                    diffError += (1.0f - middleToLeft) / 2.7f;
                                }
                                else {
                                    diffError += middleToLeft - 1.0f;
                                }
                                if (rightToMiddle <= 1.0f) {
                                    diffError += (1.0f - rightToMiddle) / 2.7f;
                                }
                                else {
                                    diffError += rightToMiddle - 1.0f;
                                }
                                if (diffError < methodError) {
                                    methodError = diffError;
                                    index1 = split1;
                                    index2 = split2;
                                }
                            }
                        }
                    }
                }
                if (index1 != -1) {
                    texts = new String[3];
                    texts[0] = text.substring(0, index1);
                    texts[1] = text.substring(index1 + 1, index2);
                    texts[2] = text.substring(index2 + 1, text.length());
                }
                else {
                    ArrayList<String> words = new ArrayList<String>();
                    String workText = text;
                    while (workText.length() > 0) {
                        // Greedy wrap: break at the last space within the first 48 characters, or
                        // cut 48 characters hard when there is none. The text before a space break
                        // is therefore at most 47 characters.
                        int maxLength = Math.min(48 - 1, workText.length() - 1);// Used in the above code.
                        int firstSplit = maxLength;
                        while (firstSplit >= 0) {
                            if (workText.charAt(firstSplit) == ' ') {
                                words.add(workText.substring(0, firstSplit));
                                workText = workText.substring(firstSplit + 1);
                                break;
                            }
                            firstSplit--;
                        }
                        if (firstSplit == -1) {
                            words.add(workText.substring(0, maxLength + 1));
                            workText = workText.substring(maxLength + 1);
                        }
                    }
                    texts =  words.toArray(new String[0]);
                }
            }
        }
        return texts;
    }

    /**
     * Returns the index of the largest font size that fits the given width.
     * Returning -1 means the font size index is NOT found.
     */
    private synchronized int fitFontIndex(String[] words, float width) {
        // Find the longest word.
        int longestWord = -1;
        // Picks the widest line by measured width, not by character count. An empty line throws
        // IllegalArgumentException.
        float maxWordWidth = -1;
        for (int i = 0; i < words.length; i++) {
            if (words[i].length() == 0) {
                throw new IllegalArgumentException();
            }
            float wordWidth = measurePaint.measureText(words[i]);
            if (wordWidth > maxWordWidth) {
                maxWordWidth = wordWidth;
                longestWord = i;
            }
        }
        // Scanning from index 1 means the result is at least 0. If even size 5 is too wide, size 4
        // is returned. If no size up to 1000 passes 88% of the width, the result is -1.
        for (int fontSizeIndex = 1; fontSizeIndex < fontSizes.length; fontSizeIndex++) {
            fitPaint.setTextSize(fontSizes[fontSizeIndex]);
            float length = fitPaint.measureText(words[longestWord]);
            // Special adjustment for short text to avoid huge differences in font size.
            if (words.length == 1 && words[0].length() <= 10) {
                // A single line of 10 characters or fewer is measured as wider than it is. Five
                // characters divide by 0.5^0.75 ≈ 0.595, which makes the length about 1.68× and
                // gives a smaller size.
                length /= (float)Math.pow(words[longestWord].length() / 10.0, 0.75);
            }
            // Special adjustment for multiline text. Avoids small lines causing overlap.
            if (words.length > 1 && words[longestWord].length() < 18) {
                // Multi-line text whose widest line is under 18 characters is scaled by 18/n. Nine
                // characters count double.
                length /= (words[longestWord].length() / 18.0f);
            }
            // For an 844 px area, the limit is about 742.7 px.
            if (length > 0.88f * width) {
                return fontSizeIndex - 1;
            }
        }
        return -1;
    }

    /**
     * Draws each line twice at the same point, first with the first paint and then with the
     * second. drawMemeText passes the black outline first and the white fill second, so the fill
     * covers the inner half of the outline. Going up, the lines are taken from last to first, so
     * the last line sits at y.
     */
    private synchronized void drawLines(String[] words, Canvas c, float x, float y,
                           Paint fillPaint, Paint strokePaint, boolean goDown) {
        final float LINE_HEIGHT_RATIO = 1.0f;
        for (int i = 0; i < words.length; i++) {
            String word;
            if (goDown) {
                word = words[i];
            }
            else {
                word = words[words.length - 1 - i];
            }
            if (fillPaint.getTextSize() > 256.0f
                    && (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                        || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH)) {
                // Large text is drawn as a path on API 19 and 20.
                Path path = new Path();
                fillPaint.getTextPath(word, 0, word.length(), x, y, path);
                c.drawPath(path, fillPaint);
            }
            else {
                c.drawText(word, x, y, fillPaint);
            }
            c.drawText(word, x, y, strokePaint);
            if (goDown) {
                // The line step is the second paint's full height, descent minus ascent.
                y += (strokePaint.descent() - strokePaint.ascent()) * LINE_HEIGHT_RATIO;
            } else {
                y -= (strokePaint.descent() - strokePaint.ascent()) * LINE_HEIGHT_RATIO;
            }
        }
    }

    @Override
    public synchronized void show() {
        // isVisibleTo compares against this time to keep the screen up for 500 ms after it is
        // shown.
        lastResumeTime = System.currentTimeMillis();

        effectsLayerBack.clear();
        effectsLayerFront.clear();

        clock.reset();

        dialogs.hide(true, false);
        this.pendingDialog = false;

        paused = false;
        touchId1 = -1;
        touchId2 = -1;

        customText = false;
        // Cleared here. showTextMenu sets it again only when it adds the text layout.
        categorySpinner = null;
        if (!loadingImage) {
            if (sourceBitmap == null) {
                showImageMenu();
            }
            else {
                showTextMenu();
            }
        }

        onHide();
        onShow();

        needsRedraw = true;

        // The rate prompt is offered once at least one meme has been created.
        if (game.getApp().getPreferences().getInt("prefNumMemeCreated", 0) >= 1) {
            MiscTools.showRateDialog(game, MiscTools.RateStyle.MEME_STYLE);
        }
        showRateUs = AppState.getInstance().getBoolean("prefShowingRateUsNotification", false);
    }

    private synchronized void onHide() {
    }

    private synchronized void onShow() {
    }

    private long lastResumeTime = 0;

    /**
     * Fills a two-row grid with the bundled thumbnails. Row is index % 2 and column is index / 2,
     * so index 5 lands in row 1, column 2. Tapping a thumbnail loads that image in full.
     */
    private synchronized void showImageMenu() {
        if (game.getActivity().findViewById(R.id.list_images_root) == null) {
            ScreenTools.addLayout(game.getActivity(), R.layout.main_menu_list_images);
            showSaveButton = false;

            GridLayout gridLayout = (GridLayout) game.getActivity().findViewById(R.id.list_images_gridlayout);
            for (int imageIndex = 0; imageIndex < resources.memeBitmaps.length; imageIndex++) {
                ImageView imageView = new ImageView(game.getActivity());
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(imageIndex % 2),
                        GridLayout.spec(imageIndex / 2));
                imageView.setLayoutParams(params);
                int padding = (int) (resources.memeWidth * borderRatio);
                imageView.setPadding(padding, padding, padding, padding);
                final int finalI = imageIndex;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadSampleImage(finalI);
                    }
                });
                Bitmap resized = resources.memeBitmaps[imageIndex];
                imageView.setImageBitmap(resized);
                imageView.setMaxHeight(resized.getHeight());
                imageView.setMinimumHeight(resized.getHeight());
                imageView.setMaxWidth(resized.getWidth());
                imageView.setMinimumWidth(resized.getWidth());
                gridLayout.addView(imageView);
            }
        }
    }

    /**
     * Adds the category spinner and caption grid if they are absent. It needs sourceBitmap to be
     * set, because rebuildTextGrid crops from it.
     */
    private synchronized void showTextMenu() {
        if (game.getActivity().findViewById(R.id.list_texts_root) == null) {
            ScreenTools.addLayout(game.getActivity(), R.layout.main_menu_texts);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(game.getActivity(),
                    R.layout.spinner_category, AppPreferences.categoryNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner = (Spinner)game.getActivity().findViewById(R.id.categories_spinner);
            categorySpinner.setAdapter(adapter);
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (ignoreSpinnerSelect) {
                        ignoreSpinnerSelect = false;
                        return;
                    }
                    categoryIndex = position;
                    rebuildTextGrid(true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Swallows the next onItemSelected call, which the programmatic selection below
            // triggers, so the caption chosen by showMenuUi is not re-randomized.
            ignoreSpinnerSelect = true;
            // Out-of-range indexes are shown as the last of the 14 entries.
            categorySpinner.setSelection((categoryIndex < 14) ? categoryIndex : 13);
            rebuildTextGrid(false);
            // Asks for one more full repaint 2 s later.
            ScreenTools.runDelayed(new Runnable() {
                @Override
                public void run() {
                    requestRedraw();
                }
            }, 2000, true, game);
        }
    }

    /**
     * Redraws the caption grid over a thumbnail of the current crop, first choosing a new random
     * caption when asked. It must run on the UI thread with sourceBitmap set.
     */
    private synchronized void rebuildTextGrid(boolean isRandomTextBeingChanged) {
        if (isRandomTextBeingChanged) {
            pickRandomText();
        }

        final Bitmap selectedBitmap = Bitmap.createBitmap(sourceBitmap, imageOffsetX, imageOffsetY, imageSize, imageSize);
        // The old thumbnail and the temporary crop are recycled only when they are distinct from
        // the bitmaps still in use.
        if (textThumb != null && !textThumb.isRecycled() && textThumb != sourceBitmap) {
            textThumb.recycle();
        }
        textThumb = DrawTools.scaleBitmap(selectedBitmap, (int) (resources.memeWidth * 1.5f));
        if (selectedBitmap != sourceBitmap && selectedBitmap != textThumb) {
            selectedBitmap.recycle();
        }

        final String[][] memeTexts = AppPreferences.categoryTexts[categoryIndex];

        GridLayout gridLayout = (GridLayout) game.getActivity().findViewById(R.id.texts_gridlayout);
        if (gridLayout != null) {
            gridLayout.removeAllViews();
            for (int imageIndex = 0; imageIndex < memeTexts.length; imageIndex++) {
                final String top = memeTexts[imageIndex][0];
                final String bottom = memeTexts[imageIndex][1];
                ImageView imageView = new ImageView(game.getActivity());
                // One column, with one row per caption of the current category.
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(0),
                        GridLayout.spec(imageIndex));
                imageView.setLayoutParams(params);
                int padding = (int) (resources.memeWidth * borderRatio);
                imageView.setPadding(0, padding, padding*2, padding);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tapped option sets only the drawn upper-case captions. The typed
                        // topText and bottomText stay as they were for the custom dialog.
                        customText = false;
                        showSaveButton = true;
                        topTextUpper = top;
                        bottomTextUpper = bottom;
                        needsRedraw = true;

                        ScreenTools.runDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestRedraw();
                            }
                        }, 2000, true, game);
                    }
                });
                // Each option draws its captions on its own copy of the shared thumbnail.
                Bitmap resized = DrawTools.copyBitmap(textThumb);
                Canvas c = new Canvas(resized);
                drawMemeText(top, bottom, c, 0, 0, resized.getWidth(), false);
                imageView.setImageBitmap(resized);
                imageView.setMaxHeight(resized.getHeight());
                imageView.setMinimumHeight(resized.getHeight());
                imageView.setMaxWidth(resized.getWidth());
                imageView.setMinimumWidth(resized.getWidth());
                gridLayout.addView(imageView);
            }

            needsRedraw = true;
        }
    }

    /**
     * Picks a caption from the current category by weight. The optional third entry is the weight,
     * and the default is 1. With weights 1, 3 and none, the total is 5. A draw of 2.5 drops to 1.5
     * after the first entry and to −1.5 after the second, so index 1 is chosen.
     */
    private synchronized void pickRandomText() {
        String[][] memeTexts = AppPreferences.categoryTexts[categoryIndex];

        float propTotal = 0.0f;
        for (int i = 0; i < memeTexts.length; i++) {
            if (memeTexts[i].length > 2 && memeTexts[i][2].length() != 0) {
                propTotal = (float) (propTotal + Double.parseDouble(memeTexts[i][2]));
            }
            else {
                propTotal += 1.0;
            }
        }
        float propChoice = (float) (propTotal * Math.random());
        // Stays at 0 if float rounding never takes propChoice below zero.
        int chosenIndex = 0;
        for (int i = 0; i < memeTexts.length; i++) {
            if (memeTexts[i].length > 2 && memeTexts[i][2].length() != 0) {
                propChoice -= Double.parseDouble(memeTexts[i][2]);
            } else {
                propChoice -= 1.0;
            }
            if (propChoice < 0.0) {
                chosenIndex = i;
                break;
            }
        }
        customText = false;
        topTextUpper = memeTexts[chosenIndex][0];
        bottomTextUpper = memeTexts[chosenIndex][1];
    }

    private boolean ignoreSpinnerSelect = false;

    @Override
    public synchronized void onVisibilityChanged(boolean visible) {
        int[] layouts = {R.id.list_images_root, R.id.list_texts_root};

        for (int i = 0; i < layouts.length; i ++) {
            if (game.getActivity().findViewById(layouts[i]) != null) {
                ScreenTools.removeLayout(game.getActivity(), layouts[i]);
            }
        }

        categorySpinner = null;
    }

    public synchronized void requestRedraw() {
        needsRedraw = true;
    }

    @Override
    public boolean isVisibleTo(GameHost host) {
        boolean result;
        if (!super.isVisibleTo(host)) {
            if (sourceBitmap != null) {
                clearImage();
                result = true;
            }
            else if (activeTransition == null || !activeTransition.isRunning() || !activeTransition.isBlocking()) {
                if (System.currentTimeMillis() - lastResumeTime < 500) {
                    result = true;
                }
                else {
                    result = false;
                }
            }
            else {
                result = true;
            }
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * On the UI thread, this recycles the image, removes the layouts and calls show(). With
     * sourceBitmap null and loadingImage false, show() rebuilds the image grid.
     */
    private synchronized void clearImage() {
        ScreenTools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sourceBitmap != null) {
                    sourceBitmap.recycle();
                }
                sourceBitmap = null;
                loadingImage = false;
                onVisibilityChanged(false);
                show();
                needsRedraw = true;
            }
        });
    }

    @Override
    public String name() {
        return "MainMenuScreen";
    }
}
