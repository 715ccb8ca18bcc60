/*
 * Presents a full-screen list of four toggle rows, each drawn as a hexagon that is filled when on,
 * and flips and stores a boolean preference when a touch lands near one. The constructor fixes
 * every position from the screen size and reads starting states from the preference store. update
 * drains touch events, changes toggleStates and raises needsRedraw. render repaints only while
 * that flag is set or effects are running. show schedules a staggered slide-in whose effects move
 * TogglePoint x values, which render draws instead of the resting positions while moving is true.
 */
package com.torderen.memegenerator.screens;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.Screen;
import com.torderen.memegenerator.AppPreferences;
import com.torderen.memegenerator.DrawResources;
import com.torderen.memegenerator.GDialog;
import com.torderen.tool.AnimationClock;
import com.torderen.tool.BitmapLoader;
import com.torderen.tool.DrawTools;
import com.torderen.tool.EffectLayer;
import com.torderen.tool.GestureState;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.Vector2;

import java.util.ArrayList;

/**
 * Full screen dialog containing all the settings.
 */
public class SettingsScreen extends Screen {

    private final GameHost game;
    private final AppPreferences settingsStore;
    private final DrawResources styles;
    /**
     * Set by update, by show and by running effects, and cleared once render repaints; render
     * skips all drawing while it is false.
     */
    private volatile boolean needsRedraw;
    private final float scale;
    final EffectLayer animations;
    private final AnimationClock scheduler;
    private Paint linePaint;
    private Paint dimLinePaint;
    private final Paint titlePaint;
    private float titleBaseline;
    private final Paint labelPaint;
    private float labelBaseline;
    private final Paint descPaint;
    private float descBaseline;
    private final Paint valuePaint;
    private float valueDescent;
    private final Paint smallCenterPaint;
    private float smallBaseline;
    private Paint toggleFillPaint;
    private Paint toggleStrokePaint;
    private float toggleRadius;
    private float rowHeight;
    private float firstRowY;
    private int innerRadius;
    /**
     * Shows the on or off text of the last flipped toggle, centred one bubble text height above
     * the first row.
     */
    private final GestureState messageBubble;
    /* Current toggle states. */
    private final boolean[] toggleStates;
    private Vector2 titlePosition;
    private Canvas canvas;
    private float[] rowYs;
    private final String[] titles;
    private final String[] descriptions;
    private final String[] prefKeys;
    private final String[] onTexts;
    private final String[] offTexts;
    private final boolean[] defaultValues;
    private final int itemCount = 3;

    private float columnOffset;
    /**
     * Resting toggle centres; update hit-tests against these, never against the animated points.
     */
    final Vector2[] togglePositions;
    /**
     * Animated toggle centres, used by render only while their moving flag is set.
     */
    final TogglePoint[] toggleAnimPoints;

    private boolean touchHeld = false;
    private volatile boolean loaded = false;
    private Paint bgPaint;

    public SettingsScreen(GameHost game) {
        super();
        {
            // titles, descriptions, prefKeys, defaultValues, onTexts and offTexts are parallel
            // arrays indexed by row; the length check below rejects any mismatch.
            titles = new String[]{
                    "Sound",
                    "Music",
                    "Only Selected Color",
                    "Sign In"
            };
            descriptions = new String[]{
                    "Sound on/off.",
                    "Music is off.",
                    "Show main menu icons in same color.",
                    "Save progress. Unlock main_menu_list_images."
            };
            prefKeys = new String[]{
                    "prefSettingsSoundEnabled",
                    null,
                    "prefSettingsMainMenuSameColor",
                    null
            };
            defaultValues = new boolean[]{
                    true,
                    false,
                    false,
                    false
            };
            onTexts = new String[]{
                    "Sound ON",
                    "Music Track ",
                    "Showing only selected color.",
                    "Signing in ..."
            };
            offTexts = new String[]{
                    "Sound OFF",
                    "Music OFF",
                    "Showing multiple colors.",
                    "Signed out."
            };
        }
        this.game = game;
        this.settingsStore = game.getApp();
        this.styles = DrawResources.getInstance();
        this.needsRedraw = false;
        scale = ScreenTools.getScale(ScreenTools.ScreenType.ADS_NEVER_SHOWN);
        animations = new EffectLayer();
        scheduler = new AnimationClock();

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(0xB3000000);
        linePaint.setStrokeWidth(0.5f * DrawResources.getInstance().scaleWidth);
        dimLinePaint = new Paint(linePaint);
        dimLinePaint.setColor(0x4D000000);
        {
            titlePaint = BitmapLoader.createTextPaint(
                    24f, styles.scaleWidth, Paint.Align.CENTER,
                    0xB3000000, styles.semiLightTypeface);
            // ascent() is negative, so this positive offset moves the baseline down a third of the
            // ascent, roughly centring the text on its y.
            titleBaseline = -titlePaint.ascent() / 3f;
        }
        {
            labelPaint = BitmapLoader.createTextPaint(
                    16f, styles.scaleWidth, Paint.Align.LEFT,
                    0x8A000000, styles.semiLightTypeface);
            labelBaseline = -labelPaint.ascent() / 3f;
        }
        {
            descPaint = BitmapLoader.createTextPaint(
                    12f, styles.scaleWidth, Paint.Align.LEFT,
                    0xB3000000, styles.semiLightTypeface);
            descBaseline = -descPaint.ascent() / 3f;
        }
        valuePaint = BitmapLoader.createTextPaint(
                16f, styles.scaleWidth, Paint.Align.CENTER,
                0xFFFFFFFF, styles.captionTypeface);
        valueDescent = valuePaint.descent();
        smallCenterPaint = BitmapLoader.createTextPaint(
                12f, styles.scaleWidth, Paint.Align.CENTER,
                0xB3000000, styles.semiLightTypeface);
        smallBaseline = -smallCenterPaint.ascent() / 3f;
        toggleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        toggleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        toggleStrokePaint.setStyle(Paint.Style.STROKE);
        toggleStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        toggleStrokePaint.setStrokeJoin(Paint.Join.ROUND);

        // Checked before any array is indexed by row, so a mismatched edit fails at construction
        // rather than on a later frame.
        if (titles.length != onTexts.length || titles.length != offTexts.length ||
                titles.length != descriptions.length || titles.length != prefKeys.length ||
                titles.length != defaultValues.length) {
            throw new IllegalStateException("Array lenghts are inconsistant.");
        }

        // positions of things
        toggleRadius = 26f * scale;
        // Rows are four toggle radii tall; with scale 1 the radius is 26, giving 104-unit rows.
        rowHeight = toggleRadius * 4f;
        // Centres the block vertically; with four rows of 104 the first row starts 208 above the
        // screen's midpoint.
        firstRowY = ScreenTools.screenHeight / 2 - titles.length / 2f * rowHeight;
        innerRadius = Math.round(0.7f * toggleRadius);
        toggleStrokePaint.setStrokeWidth(1.5f * styles.scaleWidth);
        Paint bubblePaint = BitmapLoader.createTextPaint(
                14f, styles.scaleWidth, Paint.Align.CENTER,
                0xFF000000, styles.semiLightTypeface);
        messageBubble = new GestureState(
                animations,
                bubblePaint,
                new Vector2(
                        ScreenTools.screenWidth / 2,
                        firstRowY - bubblePaint.getTextSize()
                ),
                20f * scale);

        // values from preferences
        toggleStates = new boolean[titles.length];
        // Index 1 keeps the false it got from array creation, since the music row has no
        // preference key.
        for (int i = 0; i < toggleStates.length; i++) {
            if (i != 1) { // the music toggle is not read from preferences
                toggleStates[i] = settingsStore.getPreferences().getBoolean(prefKeys[i], defaultValues[i]);
            }
        }
        // The title sits 1.5 title text sizes above the message bubble's line.
        titlePosition = new Vector2(
                ScreenTools.screenWidth / 2,
                firstRowY - bubblePaint.getTextSize() - titlePaint.getTextSize() * 1.5f);
        rowYs = new float[titles.length];
        for (int i = 0; i < rowYs.length; i++) {
            // Each entry is the bottom edge of row i, where render draws a divider; for i = 0 with
            // 104-unit rows that is firstRowY + 104.
            rowYs[i] = firstRowY + (i + 1) * rowHeight;
        }

        // toggle points
        columnOffset = ScreenTools.screenWidth * 0.33f;
        togglePositions = new Vector2[titles.length];
        toggleAnimPoints = new TogglePoint[titles.length];
        for (int i = 0; i < togglePositions.length; i++) {
            // Each centre is halfway down its row, for example firstRowY + 52 for row 0 with
            // 104-unit rows.
            togglePositions[i] = new Vector2(
                    ScreenTools.screenWidth / 2 + columnOffset,
                    firstRowY + i * rowHeight + rowHeight / 2f);
            // Starts at the resting centre; animateTogglesIn moves it off-screen before each
            // slide.
            toggleAnimPoints[i] = new TogglePoint(
                    togglePositions[i].x, togglePositions[i].y);
        }
        bgPaint = new Paint();
        bgPaint.setColor(0xFFDEDEDE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(double time) {
        // Draining empties the host's touch queue so each touch is handled once; key events are
        // discarded because this screen acts on none of them.
        ArrayList<GRendererView.EventsHandler.TouchEvent> touchEvents = game.getEvents().drainTouchEvents();
        game.getEvents().clearKeyEvents();
        if (touchEvents.size() > 0) {
            for (GRendererView.EventsHandler.TouchEvent event : touchEvents) {
                if (event.type == GRendererView.EventsHandler.TouchType.DOWN) {
                    for (int toggleIndex = 0; toggleIndex < togglePositions.length; toggleIndex++) {
                        float diffX = togglePositions[toggleIndex].x - event.x;
                        float diffY = togglePositions[toggleIndex].y - event.y;
                        // The hit area is a circle of radius toggleRadius times the square root of
                        // 2, about 1.41 radii (36.8 for radius 26); with rows 4 radii apart, one
                        // touch flips at most one toggle.
                        if ((diffX * diffX) + (diffY * diffY)
                                < toggleRadius * toggleRadius * 2f) {
                            toggleStates[toggleIndex] = !toggleStates[toggleIndex];
                            // The new state is written to the store at once, so a newly built
                            // SettingsScreen reads it in its constructor.
                            settingsStore.getPreferences().put(
                                    prefKeys[toggleIndex],
                                    Boolean.valueOf(toggleStates[toggleIndex]));
                            messageBubble.showMessage(toggleStates[toggleIndex]
                                    ? onTexts[toggleIndex]
                                    : offTexts[toggleIndex]);
                        }
                    }
                } else if (event.type == GRendererView.EventsHandler.TouchType.MOVE) {
                } else if (event.type == GRendererView.EventsHandler.TouchType.UP) {
                    touchHeld = false;
                }
                // Every event, even a MOVE or a touch that hits nothing, requests one repaint.
                needsRedraw = true;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean render(double time, Bitmap frameBuffer) {
        // True only when this call actually drew into the frame buffer.
        boolean changed = false;
        if (canvas == null) {
            // The canvas is bound to the first bitmap passed in and reused on later frames.
            canvas = new Canvas(frameBuffer);
        }

        // Ticking the clock first lets callbacks that fall due add their effects before the count
        // check, so a slide-in repaints on the very frame it starts.
        scheduler.update(time);
        // While any effect runs, every frame repaints, since effects move toggles without touching
        // needsRedraw.
        if (animations.getEffectCount() > 0) {
            needsRedraw = true;
        }
        if (needsRedraw) {
            // The whole frame is cleared and redrawn in full; effects draw first, so lines,
            // toggles and texts lie on top of them.
            DrawTools.fillCanvas(canvas, styles.whitePaint);
            animations.draw(time, canvas);
            float lineFromX = ScreenTools.screenWidth * 0.08f;
            float lineToX = ScreenTools.screenWidth * 0.92f;
            canvas.drawLine(lineFromX, firstRowY, lineToX, firstRowY, linePaint);
            for (int i = 0; i < rowYs.length; i++) { // row lines
                if (i == 1 || i == 2) {
                    canvas.drawLine(lineFromX, rowYs[i], lineToX, rowYs[i], linePaint);
                } else {
                    canvas.drawLine(lineFromX, rowYs[i], lineToX, rowYs[i], dimLinePaint);
                }
            }
            for (int index = 0; index < togglePositions.length; index++) { // toggles
                float drawX, drawY;
                // A toggle mid-slide is drawn at its animated x; once its end action clears
                // moving, it is drawn at the resting centre.
                if (toggleAnimPoints[index].moving) {
                    drawX = toggleAnimPoints[index].x;
                    drawY = toggleAnimPoints[index].y;
                } else {
                    drawX = togglePositions[index].x;
                    drawY = togglePositions[index].y;
                }
                // An on toggle gets a filled hexagon at 0.7 of the radius, inside the outline that
                // every toggle gets.
                if (toggleStates[index]) {
                    Path innerHex = GDialog.getHexPath(drawX, drawY, innerRadius);
                    canvas.drawPath(innerHex, toggleFillPaint);
                }
                Path outerHex = GDialog.getHexPath(drawX, drawY, toggleRadius);
                canvas.drawPath(outerHex, toggleStrokePaint);
            }
            canvas.drawText("SETTINGS",
                    titlePosition.x, titlePosition.y + titleBaseline, titlePaint);
            // Label and description sit 0.6 label text sizes above and below the toggle centre, so
            // the pair straddles it.
            float descHalfDiff = 0.6f * labelPaint.getTextSize();
            for (int index = 0; index < titles.length; index++) { // texts
                float textX = ScreenTools.screenWidth / 2 - columnOffset - toggleRadius;
                // Uses the same centre formula as togglePositions, so text lines up with the
                // resting toggle, not the animated one.
                float togglePosY = firstRowY + index * rowHeight + rowHeight / 2f;
                if (descriptions[index] != null) {
                    canvas.drawText(titles[index], textX,
                            togglePosY - descHalfDiff + labelBaseline, labelPaint);
                    canvas.drawText(descriptions[index], textX,
                            togglePosY + descHalfDiff + descBaseline, descPaint);
                } else {
                    // A row without a description centres its single label on the toggle's y.
                    canvas.drawText(titles[index], textX,
                            togglePosY + labelBaseline, labelPaint);
                }
            }

            // Cleared after drawing, so a frame with no new events and no running effects draws
            // nothing.
            needsRedraw = false;
            changed = true;
        }
        return changed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void show() {
        // Effects and the clock are reset before scheduling, dropping any slide-in left over from
        // an earlier showing.
        needsRedraw = true;
        animations.clear();
        scheduler.reset();
        animateTogglesIn();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String name() {
        return "SettingsScreen";
    }

    /**
     * Puts every toggle four radii past the right edge and schedules one slide-in per toggle, each
     * due 100 clock units after the previous one: 50, 150, 250 and 350 for the four rows.
     */
    private void animateTogglesIn() {
        for (int index = 0; index < toggleAnimPoints.length; index++) {
            toggleAnimPoints[index].x = ScreenTools.screenWidth + toggleRadius * 4f;
            toggleAnimPoints[index].y = togglePositions[index].y;
            toggleAnimPoints[index].moving = true;
            final int fIndex = index;
            // deltaX is the full travel distance; at any point of the slide x equals the target
            // plus deltaX times (1 - dec).
            final float deltaX = toggleAnimPoints[fIndex].x - togglePositions[fIndex].x;
            scheduler.schedule(new AnimationClock.Callback() {
                @Override
                public void run() {
                    animations.add(new EffectLayer.Effect() {
                        private Interpolator interpolator = new OvershootInterpolator(1.4f);
                        private float duration = 0.7f;
                        private float remaining = duration;
                        private float progress = 0f;

                        @Override
                        public void step(double time, Canvas canvas) {
                            // time is subtracted from remaining, so it must be in the same unit as
                            // duration; progress then grows from 0 toward 1 and is clamped there.
                            remaining -= time;
                            progress = 1f - remaining / duration;
                            if (progress >= 1f) progress = 1f;
                            // The overshoot curve passes 1 before settling, so the toggle runs
                            // slightly left of its target and comes back; at progress 0 x is the
                            // start, and at 1 it is the target.
                            float dec = interpolator.getInterpolation(progress);
                            toggleAnimPoints[fIndex].x =
                                    togglePositions[fIndex].x * dec
                                            + (togglePositions[fIndex].x + deltaX) * (1f - dec);
                        }

                        @Override
                        public boolean isFinished() {
                            // Reports done only once progress has clamped at 1, so the last step
                            // has already placed x exactly at the target.
                            return progress >= 1f;
                        }

                        @Override
                        public GameHost.FrameCallback createEndAction() {
                            // Clearing moving hands drawing back to the resting centre.
                            return new GameHost.FrameCallback() {
                                @Override
                                public void run() {
                                    toggleAnimPoints[fIndex].moving = false;
                                }
                            };
                        }

                    });
                }
            }, fIndex * 100 + 50);
        }
    }

    /**
     * Mutable animated position of one toggle plus a moving flag; render reads x and y only while
     * moving is true, and animateTogglesIn sets and later clears it.
     */
    static class TogglePoint {
        public boolean moving = false;
        public float x;
        public float y;

        public TogglePoint(float x, float y) {
            this.x = x;
            this.y = y;
            this.moving = false;
        }
    }

}
