/*
 * Draws a modal band across the middle of the screen on top of a frozen snapshot of the previous
 * frame, animating the band open and closed and dimming the areas above and below it. show copies
 * the caller's bitmap into a back buffer, lays out one of two text dialogs and starts the
 * in-animation. draw runs every frame: it moves the state through HIDDEN, IN_ANIM, SHOW and
 * OUT_ANIM by the elapsed delta and renders. handleTouch consumes input while the dialog is
 * visible, and hide or dismiss end it and run the stored callback. Static helpers build rounded
 * hexagon paths and cache them by size.
 */
package com.torderen.memegenerator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.tool.BitmapLoader;
import com.torderen.tool.DrawTools;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.Vector2;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("FieldCanBeLocal")
public class GDialog implements GameHost.ScreenGuard {
	/**
	 * Created lazily by getInstance. Paints, sizes and the back buffer are built on the first
	 * show, from the screen size at that moment.
	 */
	private static GDialog instance;
	private boolean initialized = false;

	private GDialog() {}

	public static GDialog getInstance() {
		if (instance == null)
			instance = new GDialog();
		return instance;
	}

	public enum DialogID {
        MULTILINE_TEXT,
        MULTILINE_TEXT_AND_PICTURE
    }

	/**
	 * Paints are initialised before the visibility check. A visible dialog makes this return
	 * false. Otherwise the bitmap is drawn at the origin of the screen-sized back buffer, and only
	 * the first callback in the array is kept; a null or empty array leaves no callback.
	 */
	public synchronized boolean show(DialogID dialogId, final AppPreferences prefs, Bitmap bitmap,
			GameHost.FrameCallback[] callbacks) {
		if (!initialized)
			initPaints();
		if (isVisible())
			return false;
		this.prefs = prefs;
		Canvas canvas = new Canvas(backBuffer);
		canvas.drawBitmap(bitmap, 0f, 0f, null);

		this.dialogId = dialogId;
		if (callbacks == null || callbacks.length <= 0)
            this.callback = null;
        else
            this.callback = callbacks[0];

		switch (this.dialogId) {
            case MULTILINE_TEXT:
                // Max dim alpha 0x1f in the top byte.
                dimAlphaMax = 0x1f000000;
                lines = new String[]{
                        "Multi.",
                        "Line.",
                        "Text.",
                        "AA", "BB"
                };
                // Five lines plus two spare line heights. With a line height of 40 this is 280.
                dialogHeight = lineHeight * (lines.length + 2);
                textPadding = ScreenTools.screenWidth * 0.06f;
                contentTop = ScreenTools.screenWidth * 0.2f;
                okButtonX = ScreenTools.screenWidth * 0.87f;
                // The OK tab's path starts one stroke width above the center line. draw then moves
                // it down by half the band height, so the tab hangs from the band's bottom edge.
                okBaseY = center.y - strokeWidth;
                // Example with a screen width of 1000: padding 60 and content top 200 give
                // createHexPath a side of about 69.3, a stretch of about 30.7 on each side and a
                // corner radius of about 10.4.
                textPath = createHexPath(okButtonX, okBaseY,
                        textPadding, contentTop, true);
                // Reset because the path was just rebuilt unshifted. draw uses this field to track
                // how far it has already moved the path.
                textPathOffsetY = 0;
                pictureOutlinePath = null;
                break;

            case MULTILINE_TEXT_AND_PICTURE:
                dimAlphaMax = 0x1f000000;
                picture = DrawResources.getInstance().starsBitmap;

                lines = new String[]{
                        "Connect hexes, from lighter to darker colors.",
                        "Connect as many hexes as you can."
                };
                // Two text lines, 2.5 spare line heights and the picture's height. draw places the
                // text from the top edge and the picture one line height above the bottom edge.
                dialogHeight = lineHeight * (lines.length + 2.5f) + picture.getHeight();
                textPadding = ScreenTools.screenWidth * 0.06f;
                contentTop = ScreenTools.screenWidth * 0.2f;
                okButtonX = ScreenTools.screenWidth * 0.87f;
                okBaseY = center.y - strokeWidth;
                textPath = createHexPath(okButtonX, okBaseY,
                        textPadding, contentTop, true);
                textPathOffsetY = 0;
                pictureOutlinePath = null;
                break;

            default:
                // Any dialog id without a layout case throws here.
                throw new IllegalStateException();
        }

		// Restarts the in-animation clock. Visibility depends on state alone.
		state = DialogState.IN_ANIM;
		elapsed = 0;
		return true;
	}

	/**
	 * While the dialog is visible, pending key events are discarded and all touch events are
	 * drained, so the screen underneath receives none of them. Only an up touch above or below the
	 * band, made while the dialog is fully shown, closes it. Because the state is then SHOW, hide
	 * starts the out-animation instead of hiding at once.
	 */
	public synchronized void handleTouch(GRendererView.EventsHandler eventsHandler) {
		if (!isVisible())
			return;
		eventsHandler.clearKeyEvents();
		ArrayList<GRendererView.EventsHandler.TouchEvent> touchEvents = eventsHandler.drainTouchEvents();
		for (int i = 0; i < touchEvents.size(); i++) {
            GRendererView.EventsHandler.TouchEvent evt = touchEvents.get(i);
            switch (dialogId) {
                case MULTILINE_TEXT:
                case MULTILINE_TEXT_AND_PICTURE:
                    if (state == DialogState.SHOW && evt.type == GRendererView.EventsHandler.TouchType.UP)
                        if (evt.y < center.y - dialogHeight / 2
                                || evt.y > center.y + dialogHeight / 2)
                            hide(false, true);
                    break;
            }
        }
	}

	/**
	 * True while animating, and from the draw that ends the in-animation until the next draw. Also
	 * true once after the dialog becomes hidden; that call clears justHidden, so the next call
	 * after a hide returns false.
	 */
	public synchronized boolean isBusy() {
		boolean busy = state == DialogState.SHOW && showing /* just showed */
                || state == DialogState.IN_ANIM
                || state == DialogState.OUT_ANIM
                || (state == DialogState.HIDDEN && justHidden);
		if (busy && state == DialogState.HIDDEN)
			justHidden = false;
		return busy;
	}

    /**
     * Set when hide hides at once, and consumed by isBusy.
     */
    private boolean justHidden;
    /**
     * True from the draw that finishes the in-animation until the next draw call.
     */
    private boolean showing;

    /** Should eventually call 'hide' when done drawing. */
	public synchronized void draw(final AppPreferences prefs, double delta, Canvas canvas) {
		if (!isVisible())
			return;

		showing = false;
		if (state == DialogState.HIDDEN)
			return ;
		elapsed += delta;

		// The band's height this frame. It equals dialogHeight in SHOW and is scaled by an
		// interpolator during both animations.
		float dialogHeightPlace = dialogHeight;

		if (state == DialogState.IN_ANIM) {
			if (elapsed > animDuration) {
				elapsed = 0;
				state = DialogState.SHOW;
				showing = true;
				dimFraction = 1;
			} else
                dimFraction = elapsed / animDuration;
            // The overshoot interpolator can return values above 1 near the end, so the band
            // briefly grows past its full height before settling.
            dialogHeightPlace = inInterpolator.getInterpolation(dimFraction) * dialogHeight;
		}
		if (state == DialogState.OUT_ANIM) {
			if (elapsed > animDuration) {
				// The state is OUT_ANIM here, so hide clears it at once and runs the callback,
				// whatever doCallback was when the out-animation was requested. Nothing is drawn
				// on this frame.
				hide(false, true);
                dimFraction = 0;
				return;
			} else
                dimFraction = 1 - elapsed / animDuration;
            dialogHeightPlace = outInterpolator.getInterpolation(dimFraction) * dialogHeight;
		}

		canvas.drawBitmap(backBuffer, 0f, 0f, null);
		// Scaling the top-byte alpha as a float and masking keeps only an alpha byte over black.
		// Example: dimFraction 0.5 turns 0x1f000000 into 0x0f800000, which masks to 0x0f000000, an
		// alpha of 15.
		blackPaint.setColor((int) (dimAlphaMax * dimFraction) & 0xff000000);
        // Each dim rectangle reaches one pixel into the band, and the white fill drawn next covers
        // that pixel.
        canvas.drawRect(0, 0, ScreenTools.screenWidth, center.y - dialogHeightPlace / 2 + 1, blackPaint);
        canvas.drawRect(0, center.y + dialogHeightPlace / 2 - 1, ScreenTools.screenWidth, ScreenTools.screenHeight, blackPaint);

		float rectTop = center.y - dialogHeightPlace / 2;
		DrawTools.fillRect(canvas, 0, rectTop, screenWidth, dialogHeightPlace, whitePaint.getColor());
        canvas.drawLine(0, rectTop, screenWidth, rectTop, strokePaint);
        canvas.drawLine(0, dialogHeightPlace / 2 + center.y, screenWidth,
                dialogHeightPlace / 2 + center.y, strokePaint);

		// Content appears only once the fade passes halfway, and its alpha then ramps from 0 to 1.
		// At dimFraction 0.75, content is drawn at half its base alpha.
		if (dimFraction <= .5)
			return;
		applyAnimAlpha((dimFraction - .5f) / .5f);
		if (textPath != null) {
            // Moves the path by the difference between the new half height and the shift already
            // applied. This leaves it shifted by exactly the current half height from where it was
            // built.
            textPath.offset(0, -textPathOffsetY + dialogHeightPlace / 2);
            textPathOffsetY = dialogHeightPlace / 2;

            canvas.drawPath(textPath, whitePaint);
            canvas.drawPath(textPath, strokePaint);
		}
		if (pictureOutlinePath != null) {
            pictureOutlinePath.offset(0, -pictureOutlineOffsetY + dialogHeightPlace / 2);
            pictureOutlineOffsetY = dialogHeightPlace / 2;

            canvas.drawPath(pictureOutlinePath, whitePaint);
            canvas.drawPath(pictureOutlinePath, strokePaint);
		}
		switch (dialogId) {
            case MULTILINE_TEXT:
                for (int i = 0; i < lines.length; i++) {
                    // Lines are centered on the screen middle and do not follow the animated
                    // height. With five lines and a line height of 40 they sit at offsets -80,
                    // -40, 0, 40 and 80.
                    float start = -(lineHeight * (lines.length - 1)) / 2;
                    canvas.drawText(lines[i],
                            center.x, start + i * lineHeight + center.y + buttonBaseline, buttonPaint);
                }

                // OK follows the tab path: its shifted top, plus half the padding, plus the
                // baseline shift.
                canvas.drawText("OK",
                        okButtonX, okBaseY + textPathOffsetY + textPadding / 2 + buttonBaseline, buttonPaint);
                break;
            case MULTILINE_TEXT_AND_PICTURE:
                for (int i = 0; i < lines.length; i++) {
                    // The first line sits 1.5 line heights below the band's current top edge, so
                    // this text moves with the animation.
                    canvas.drawText(lines[i],
                            center.x, center.y - dialogHeightPlace / 2 + lineHeight * (1.5f + i)
                                    + buttonBaseline,
                            buttonPaint);
                }
                DrawTools.drawBitmapCentered(canvas, picture, center.x,
                        center.y + dialogHeightPlace / 2 - lineHeight - picture.getHeight() / 2, buttonPaint);
                canvas.drawText("OK",
                        okButtonX, okBaseY + textPathOffsetY + textPadding / 2 + buttonBaseline,
                        buttonPaint);
                break;
        }
		// Must pair with applyAnimAlpha. Without it the shared paints would stay faded on later
		// frames.
		restoreAlpha();
	}

    private int savedTitleAlpha;
    private int savedTextAlpha;
    private int savedSmallAlpha;
    private int savedButtonAlpha;
    private int savedSubAlpha;
    private int savedStrokeAlpha;

    private Paint whitePaint;
	/**
	 * Saves each of the six paints' current alpha, then scales it by animProgress, which runs from
	 * 0 to 1. whitePaint and blackPaint are not touched, so the band fill stays opaque.
	 */
	private void applyAnimAlpha(float animProgress) {
		savedTitleAlpha = titlePaint.getAlpha();
		titlePaint.setAlpha((int) (animProgress * savedTitleAlpha));
		savedTextAlpha = textPaint.getAlpha();
		textPaint.setAlpha((int) (animProgress * savedTextAlpha));
		savedSmallAlpha = smallPaint.getAlpha();
		smallPaint.setAlpha((int) (animProgress * savedSmallAlpha));
		savedButtonAlpha = buttonPaint.getAlpha();
		buttonPaint.setAlpha((int) (animProgress * savedButtonAlpha));
		savedSubAlpha = subPaint.getAlpha();
		subPaint.setAlpha((int) (animProgress * savedSubAlpha));
		savedStrokeAlpha = strokePaint.getAlpha();
		strokePaint.setAlpha((int) (animProgress * savedStrokeAlpha));
	}

	private void restoreAlpha() {
		titlePaint.setAlpha(savedTitleAlpha);
		textPaint.setAlpha(savedTextAlpha);
		smallPaint.setAlpha(savedSmallAlpha);
		buttonPaint.setAlpha(savedButtonAlpha);
		subPaint.setAlpha(savedSubAlpha);
		strokePaint.setAlpha(savedStrokeAlpha);
	}

	/**
	 * Draws only the frozen snapshot, without the dim or the band.
	 */
	public void drawBackground(Canvas canvas) {
		canvas.drawBitmap(backBuffer, 0f, 0f, null);
	}

	public synchronized boolean isVisible() {
		return state != DialogState.HIDDEN;
	}

	/**
	 * Returns false when already hidden. A cancel request, or any state other than SHOW, hides at
	 * once: it resets the timers, marks justHidden and runs the callback if doCallback is set.
	 * From SHOW without a cancel request, it only starts the out-animation, and draw finishes the
	 * hide.
	 */
	public synchronized boolean hide(boolean requestCancel, boolean doCallback) {
		if (!isVisible())
			return false;
		if (requestCancel || state != DialogState.SHOW) {
			state = DialogState.HIDDEN;
			elapsed = 0;
			showing = false;
			justHidden = true;

			if (callback != null && doCallback)
				callback.run();
			return true;
		}
		state = DialogState.OUT_ANIM;
		elapsed = 0;
		return true;
	}

	@Override
    public synchronized boolean dismiss(boolean requestCancel, boolean doCallback) {
		return hide(requestCancel, doCallback);
	}

    @Override
    public boolean cancel() {
        return dismiss(true, true);
    }

	/**
	 * When pointedToLeftOrRight is set, builds an open path from the right point, through two
	 * rounded lower corners, to the left point: the lower half of a hexagon stretched sideways to
	 * span cornerSide. Otherwise it returns a cached closed hexagon of width 2 * slope and height
	 * cornerSide.
	 */
	public static Path createHexPath(float centerX, float centerY, float slope,
			float cornerSide, boolean pointedToLeftOrRight) {
		// With a flat top and bottom, slope is the distance from the center to a flat side.
		// distance is the extra horizontal stretch on each side, so the total width 2 * side + 2 *
		// distance equals cornerSide.
		float hexSideLength = slope / cosThirty;
		float distance = (cornerSide - 2 * hexSideLength) / 2;
		if (arcBounds == null)
			arcBounds = new RectF();
		// Corners are rounded with a radius of 15% of the side, and the side is shortened by that
		// radius before the arcs are placed.
		float radius = 0.15f * hexSideLength;
		hexSideLength = hexSideLength - radius;
		final float sixty = 60;
		Path hexPath = new Path();
		float startAngle, sweepAngle;
		if (pointedToLeftOrRight) {
			hexPath.moveTo(centerX + distance + hexSideLength + radius, centerY);
			startAngle = 30;
			sweepAngle = sixty;
			arcBounds.set(centerX + distance + hexSideLength / 2 - radius, cosThirty * hexSideLength + centerY
					- radius, centerX + distance + hexSideLength / 2 + radius, cosThirty * hexSideLength + centerY + radius);
			hexPath.arcTo(arcBounds, startAngle, sweepAngle);

			arcBounds.set(centerX - distance - hexSideLength / 2 - radius, cosThirty * hexSideLength + centerY
					- radius, centerX - distance - hexSideLength / 2 + radius, cosThirty * hexSideLength + centerY + radius);
			hexPath.arcTo(arcBounds, startAngle + sixty, sixty);

			hexPath.lineTo(centerX - distance - hexSideLength - radius, centerY);
		} else {
			hexPath = getHexPathSized(centerX, centerY, 2 * slope, cornerSide);
		}
		return hexPath;
	}

	/**
	 * Shared by both cached getters. For non-negative sizes, getHexPath uses keys of at least 1
	 * and getHexPathSized uses keys of 0 or below, so the two kinds never collide. Entries stay at
	 * the origin.
	 */
	private static HashMap<Integer, Path> pathCache;
	public static synchronized Path getHexPath(float centerX, float centerY, float slope) {
		if (pathCache == null)
			pathCache = new HashMap<>();

		// Slope is rounded to tenths: 3.46 gives key 35 and a path built with slope 3.5. Keys
		// below 1 are raised to 1, so the smallest slope built is 0.1.
		int key = (int) (slope * 10 + 0.5);
		if (key == 0)
			key = 1;
		Path path = null;
		if (pathCache.containsKey(key)) {
			path = pathCache.get(key);
		} else {
			// Corner radius is 15% of the rounded slope, with no horizontal stretch.
			path = buildHexPath(0, 0, key / 10f, (key / 10f) * 0.15f, 0);
			pathCache.put(key, path);
		}

		// Copied before offsetting so the cached path stays at the origin.
		Path toRet = new Path(path);
		toRet.offset(centerX, centerY);
		return toRet;
	}

	public static synchronized Path getHexPathSized(float centerX, float centerY,
			float width, float height) {
		if (pathCache == null)
			pathCache = new HashMap<>();

		int width10 = (int) (width * 10 + 0.5);
		int height10 = (int) (height * 10 + 0.5);
		// Width and height in tenths are packed into one key: width 12.3 and height 45.6 give 123
		// * 10000 + 456 = 1230456, stored as -1230456.
		Integer key = width10 * 10000 + height10;
		key = -key;
		Path path = null;
		if (pathCache.containsKey(key)) {
			path = pathCache.get(key);
		} else {
			// Gives the same side length as the pointed branch of createHexPath, which passes
			// twice its slope as the width.
			float hexSideLength = width / cosThirty / 2;
			float distance = (height - 2 * hexSideLength) / 2;
			path = buildHexPath(0, 0, hexSideLength, hexSideLength * 0.15f, distance);
			pathCache.put(key, path);
		}

		Path toRet = new Path(path);
		toRet.offset(centerX, centerY);
		return toRet;
	}

	private static RectF cornerBounds;
	/**
	 * Builds a closed hexagon with a flat top and bottom, traced clockwise on screen from the
	 * top-right corner by six 60-degree arcs; arcTo joins each arc to the previous point with a
	 * straight line. distance moves the right-hand corners right and the left-hand corners left,
	 * widening the top and bottom edges.
	 */
	private static synchronized Path buildHexPath(float centerX, float centerY,
			float slope, float radius, float distance) {
		// The radius must not exceed slope, because the corner positions use slope minus radius.
		if (radius > slope)
			throw new IllegalStateException();

		if (cornerBounds == null)
			cornerBounds = new RectF();
		final float sixty = 60;
		float sideLength = slope - radius;
		Path hexPath = new Path();
		float startAngle = -90, sweepAngle = sixty;
		hexPath.moveTo(sideLength / 2 + centerX, centerY - sideLength
				* cosThirty - radius);
		cornerBounds.set(sideLength / 2 + centerX + distance - radius, centerY - sideLength
				* cosThirty - radius, sideLength / 2 + centerX + distance + radius, centerY
				- sideLength * cosThirty + radius);
		hexPath.arcTo(cornerBounds, startAngle, sweepAngle);

		startAngle += sweepAngle;
		cornerBounds.set(centerX + sideLength + distance - radius, centerY - radius, centerX
				+ sideLength + distance + radius, centerY + radius);
		hexPath.arcTo(cornerBounds, startAngle, sweepAngle);

		startAngle += sweepAngle;
		cornerBounds.set(sideLength / 2 + centerX + distance - radius, sideLength * cosThirty
				+ centerY - radius, sideLength / 2 + centerX + distance + radius, sideLength
				* cosThirty + centerY + radius);
		hexPath.arcTo(cornerBounds, startAngle, sweepAngle);

		startAngle += sweepAngle;
		cornerBounds.set(centerX - sideLength / 2 - distance - radius, sideLength * cosThirty
				+ centerY - radius, centerX - sideLength / 2 - distance + radius, sideLength
				* cosThirty + centerY + radius);
		hexPath.arcTo(cornerBounds, startAngle, sweepAngle);

		startAngle += sweepAngle;
		cornerBounds.set(centerX - sideLength - distance - radius, centerY - radius, centerX
				- sideLength - distance + radius, centerY + radius);
		hexPath.arcTo(cornerBounds, startAngle, sweepAngle);

		// Five 60-degree steps from -90 reach 210, the same angle as -150, which places the
		// top-left corner.
		startAngle = -150;
		cornerBounds.set(centerX - sideLength / 2 - distance - radius, centerY - sideLength
				* cosThirty - radius, centerX - sideLength / 2 - distance + radius, centerY
				- sideLength * cosThirty + radius);
		hexPath.arcTo(cornerBounds, startAngle, sweepAngle);

		hexPath.close();
		return hexPath;
	}

	private DialogID dialogId;
	/**
	 * Shared across calls of createHexPath and reset for each arc.
	 */
	private static RectF arcBounds;
	private static final float cosThirty = 0.8660254f;

	private GameHost.FrameCallback callback;
	/**
	 * Null until the first show, when initPaints sets it to HIDDEN. It is written only inside
	 * synchronized methods.
	 */
	private volatile DialogState state;
	private AppPreferences prefs;
	private Bitmap backBuffer;

	private Interpolator inInterpolator;
	private Interpolator outInterpolator;

	/**
	 * Length of each open and close animation, in the units of draw's delta.
	 */
	private final float animDuration = 0.5f;
	private float elapsed = 0;

	private Vector2 center;
	private float screenWidth;
	private float dialogHeight;
	/**
	 * Alpha of the full dim, held in the top byte of a float.
	 */
	private float dimAlphaMax;
	/**
	 * Progress of the dim and band from 0 to 1, also reused to fade the content in during its
	 * second half.
	 */
	private float dimFraction;
	private Paint titlePaint;
	private Paint textPaint;
	private Paint smallPaint;
	private Paint buttonPaint;
	private Paint subPaint;
	private Paint blackPaint;
	private float titleDescent;
	private float textDescent;
	private float smallDescent;
	private Paint strokePaint;

	private void initPaints() {
		DrawResources drawRes = DrawResources.getInstance();
		if (state == null)
			state = DialogState.HIDDEN;
		screenWidth = ScreenTools.screenWidth;
		center = new Vector2(ScreenTools.screenWidth / 2, ScreenTools.screenHeight / 2);

		inInterpolator = new OvershootInterpolator(1.2f);
		outInterpolator = new DecelerateInterpolator(1.7f);
		titlePaint = BitmapLoader.createTextPaint(18, drawRes.scaleWidth, Paint.Align.CENTER,
				0xb3000000, drawRes.captionTypeface);
		titleDescent = titlePaint.descent();
		textPaint = BitmapLoader.createTextPaint(15, drawRes.scaleWidth, Paint.Align.CENTER,
				0xb3000000, drawRes.captionTypeface);
		textDescent = textPaint.descent();
		smallPaint = BitmapLoader.createTextPaint(13, drawRes.scaleWidth, Paint.Align.CENTER,
				0xb3000000, drawRes.captionTypeface);
		smallDescent = smallPaint.descent();
		buttonPaint = BitmapLoader.createTextPaint(15, drawRes.scaleWidth, Paint.Align.CENTER,
				0xde000000, drawRes.semiLightTypeface);
		// Ascent is negative, so this positive value moves text drawn at a given y down by a third
		// of the ascent. Example: ascent -30 and descent 8 give a shift of 10 and a line height of
		// 38.
		buttonBaseline = -buttonPaint.ascent() / 3;
		lineHeight = buttonPaint.descent() - buttonPaint.ascent();
		subPaint = BitmapLoader.createTextPaint(12, drawRes.scaleWidth, Paint.Align.CENTER,
				0xde000000, drawRes.semiLightTypeface);
		subBaseline = -subPaint.ascent() / 3;

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(0x8a000000);
		strokeWidth = drawRes.scaleWidth * 0.5f;
		strokePaint.setStrokeWidth(strokeWidth);

		whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		whitePaint.setColor(0xffffffff);
		blackPaint = new Paint();
		blackPaint.setColor(0xff000000);
		blackPaint.setStyle(Paint.Style.FILL);
		// Screen-sized snapshot that show draws into and that draw repaints first on every frame.
		backBuffer = Bitmap.createBitmap(ScreenTools.screenWidth, ScreenTools.screenHeight, Bitmap.Config.ARGB_8888);
		showing = true;
		initialized = true;
	}

	private float lineHeight;
	private float buttonBaseline;
	private float subBaseline;
	private float textPadding;
	private float contentTop;
	private float okButtonX;
	private float okBaseY;
	private Path textPath;
	private float textPathOffsetY;
	private Path pictureOutlinePath;
	private float pictureOutlineOffsetY;
	private String[] lines;
	private Bitmap picture;
	private float strokeWidth;


	/**
	 * HIDDEN, then IN_ANIM after show, SHOW when that animation ends, OUT_ANIM after a non-cancel
	 * hide, then HIDDEN again.
	 */
	private enum DialogState {HIDDEN, IN_ANIM, SHOW, OUT_ANIM}
}
