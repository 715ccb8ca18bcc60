/*
 * Builds, once per process, a shared set of drawing resources: screen-derived scale factors and
 * size flags, typefaces loaded from assets, meme thumbnails and icon bitmaps, and black Paints for
 * layered shadows and glows with matching pixel offsets. initialize must be called with the
 * activity before getInstance, which throws otherwise, and isInitialized lets callers check first.
 * The constructor fixes scaleWidth before anything else because bitmap loads, blur radii and
 * offsets all multiply by it. Every public field is final, so callers read values computed once,
 * though the Paint and Bitmap objects themselves are still mutable and shared.
 */
package com.torderen.memegenerator;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.torderen.AbGActivity;
import com.torderen.tool.BitmapLoader;
import com.torderen.tool.ScreenTools;

public class DrawResources {
    private final AssetManager assets;

    public final float scaleWidth;
    public final float scaleHeight;
    /**
     * True only when height/width lies strictly between 1.28 and 1.77917; 1920x1080 gives 1.778
     * and passes, while 2340x1080 gives 2.167 and fails.
     */
    public final boolean isStandardAspect;
    public final boolean isTablet;
    /**
     * Medium and large are pixel-count thresholds, so 1920x1080 (2,073,600 px) is medium but not
     * large, and 2560x1440 (3,686,400 px) is both.
     */
    public final boolean isMediumScreen;
    public final boolean isLargeScreen;
    public final int apiLevel;
    /**
     * Set from scaleWidth when the screen is taller than 1.66:1; otherwise capped by height/531.2,
     * so a 1600x1200 screen uses at most 1600/531.2 = 3.01.
     */
    public final float contentScale;
    public final float adsShownOffset;
    public final float adsNeverShownOffset;
    /**
     * Height relative to 800 px, e.g. 1920 gives 2.4.
     */
    public final float densityScale;

    public final Typeface lightTypeface;
    public final Typeface semiLightTypeface;
    public final Typeface regularTypeface;
    public final Typeface boldTypeface;
    public final Typeface captionTypeface;
    public final Typeface impactTypeface;
    /**
     * Holds 15 entries in limited mode and 55 otherwise, in a different order, so an index means a
     * different meme in each mode.
     */
    public final int[] memeDrawableIds;
    /**
     * Parallel to memeDrawableIds: memeBitmaps[i] is loaded from memeDrawableIds[i].
     */
    public final Bitmap[] memeBitmaps;
    public final Bitmap shineBitmap;
    /**
     * A quarter of the screen width with integer division, e.g. 1080 gives 270.
     */
    public final int memeWidth;
    public final Bitmap starsBitmap;
    public final Bitmap navigateBeforeIcon;
    public final Bitmap rotateLeftIcon;
    public final Bitmap rotateRightIcon;
    public final Bitmap shareIcon;
    public final Bitmap saveIcon;
    public final Bitmap rateNotificationIcon;
    public final Bitmap watermarkBitmap;
    /** The colour behind the main menu. */
    public final int background;
    public final Paint whitePaint;
    public final Paint blackPaint;
    /**
     * Fixed black at alpha 0x88 (136 of 255) with no blur, and setupPaints never touches it.
     */
    public final Paint shadowPaintBase;
    /**
     * The numbered shadow paints step from lighter and tighter to darker and wider as the index
     * rises; the Mid paints sit halfway between neighbouring entries of the tables below.
     */
    public final Paint shadowPaint1;
    public final Paint shadowPaint2;
    public final Paint shadowPaintMid12;
    public final Paint shadowPaint3;
    public final Paint shadowPaintMid23;
    public final Paint shadowPaint4;
    public final Paint shadowPaint5;
    /**
     * The glow paints are also coloured black by setupPaints; only their alpha and blur differ
     * from the shadow set.
     */
    public final Paint glowPaint1;
    public final Paint glowPaint2;
    public final Paint glowPaintMid12;
    public final Paint glowPaint3;
    public final Paint glowPaintMid23;
    public final Paint glowPaint4;
    public final Paint glowPaint5;
    /**
     * Pixel distances matching the shadow and glow paints, each rounded from a base distance times
     * scaleWidth.
     */
    public final int offset1;
    public final int offset2;
    public final int offset3;
    public final int offset4;
    public final int offset5;
    public final int offsetMid12;
    public final int offsetMid23;
    public final int glowOffset1;
    public final int glowOffset2;
    public final int glowOffset3;
    public final int glowOffset4;
    public final int glowOffset5;
    public final int glowOffsetMid12;
    public final int glowOffsetMid23;

    /**
     * Each table has five entries; entry i feeds paint, blur or offset number i+1, and the Mid
     * values average entries 1 and 2 (Mid12) or 2 and 3 (Mid23), counting from zero.
     */
    private static final float[] shadowAlphas = {0.12f, 0.16f, 0.19f, 0.25f, 0.30f};
    private static final int[] offsetDistances = {1, 3, 10, 14, 19};
    private static final float[] blurRadii = {1.5f, 3, 10, 14, 19};
    private static final float[] glowAlphas = {0.24f, 0.23f, 0.23f, 0.22f, 0.22f};
    private static final int[] glowOffsets = {1, 3, 6, 10, 15};
    private static final float[] glowBlurRadii = {1, 3, 3, 5, 6};

    /**
     * Private so that only initialize can create the single instance.
     */
    private DrawResources(AbGActivity activity) {
        // Set to the constant 29, not queried from the system.
        apiLevel = 29;
        System.gc();

        assets = activity.getAssets();
        Resources res = activity.getResources();

        scaleWidth = activity.getScale(true);
        scaleHeight = activity.getScale(false);
        // Height over width, so portrait screens give values above 1; the division runs in double
        // before narrowing to float.
        float aspect = (float) ((double) ScreenTools.screenHeight / (double) ScreenTools.screenWidth);
        isStandardAspect = aspect > 1.28d && aspect < 1.77917d;
        // width in density-independent units
        isTablet = ScreenTools.screenWidth / scaleHeight >= 600f;
        isMediumScreen = ScreenTools.screenWidth * ScreenTools.screenHeight > 1200000;
        isLargeScreen = ScreenTools.screenWidth * ScreenTools.screenHeight > 2500000;

        contentScale = aspect > 1.66f ? scaleWidth : Math.min(scaleWidth, ScreenTools.screenHeight / 531.2f);
        // Vertical offsets for layouts with and without ads, both taken from ScreenTools.
        adsShownOffset = ScreenTools.getOffset(ScreenTools.ScreenType.ADS_SHOWN);
        adsNeverShownOffset = ScreenTools.getOffset(ScreenTools.ScreenType.ADS_NEVER_SHOWN);
        densityScale = ScreenTools.screenHeight / 800f;

        // Each font file must exist in the app assets, since all six are loaded here during
        // construction.
        lightTypeface = Typeface.createFromAsset(assets, "segoeui_l.ttf");
        semiLightTypeface = Typeface.createFromAsset(assets, "segoeui_sl.ttf");
        regularTypeface = Typeface.createFromAsset(assets, "segoeui.ttf");
        boldTypeface = Typeface.createFromAsset(assets, "segoeui_b.ttf");
        captionTypeface = Typeface.createFromAsset(assets, "KOMTXT__.ttf");
        impactTypeface = Typeface.createFromAsset(assets, "impact.ttf");

        // The preference is read once here; changing limited mode later does not change the list
        // held by an existing instance.
        if (AppPreferences.isLimitedMode())
            memeDrawableIds = new int[]{
                    R.drawable.meme_success_kid,
                    R.drawable.meme_rediculously_good_looking_guy,
                    R.drawable.meme_doge,
                    R.drawable.meme_bad_luck_brian,
                    R.drawable.meme_facebook_girl,
                    R.drawable.meme_scumbag_steve,
                    R.drawable.meme_good_guy_greg,
                    R.drawable.meme_forever_alone,
                    R.drawable.meme_10_guy,
                    R.drawable.meme_overly_attached_girlfriend,
                    R.drawable.meme_side_eyeing_chloe,
                    R.drawable.meme_successful_black_man,
                    R.drawable.meme_wolf,
                    R.drawable.meme_y_u_no,
                    R.drawable.meme_dinasour};
        else
            memeDrawableIds = new int[]{
                    R.drawable.meme_condescending_wonka,
                    R.drawable.meme_what_if_i_told_you,
                    R.drawable.meme_grumpy_cat,
                    R.drawable.meme_success_kid,
                    R.drawable.meme_the_most_interesting_man,
                    R.drawable.meme_rediculously_good_looking_guy,
                    R.drawable.meme_doge,
                    R.drawable.meme_one_does_not_simply,
                    R.drawable.meme_conspiracy_keanu,
                    R.drawable.meme_facepalm,
                    R.drawable.meme_bad_luck_brian,
                    R.drawable.meme_yoda,
                    R.drawable.meme_facebook_girl,
                    R.drawable.meme_ancient_alians,
                    R.drawable.meme_good_guy_greg,
                    R.drawable.meme_forever_alone,
                    R.drawable.meme_10_guy,
                    R.drawable.meme_asian_father,
                    R.drawable.meme_scumbag_steve,
                    R.drawable.meme_overly_attached_girlfriend,
                    R.drawable.meme_side_eyeing_chloe,
                    R.drawable.meme_successful_black_man,
                    R.drawable.meme_the_dude,
                    R.drawable.meme_wolf,
                    R.drawable.meme_office_space,
                    R.drawable.meme_xzibit_happy,
                    R.drawable.meme_y_u_no,
                    R.drawable.meme_dinasour,
                    R.drawable.meme_yao_ming,
                    R.drawable.meme_futurama_fry,
                    R.drawable.meme_skeptical_3rd_world_kid,
                    R.drawable.meme_first_world_problems,
                    R.drawable.meme_disaster_girl,
                    R.drawable.meme_chuck_norris,
                    R.drawable.meme_butthurt_dweller,
                    R.drawable.meme_business_cat,
                    R.drawable.meme_thinking_blackguy,
                    R.drawable.meme_socially_awkward_penguin,
                    R.drawable.meme_puss_in_boots,
                    R.drawable.meme_jedi_knight,
                    R.drawable.meme_mafia_baby,
                    R.drawable.meme_chill_out_lemur,
                    R.drawable.meme_drunk_baby,
                    R.drawable.meme_all_the_things,
                    R.drawable.meme_koala_cant_believe_it,
                    R.drawable.meme_sudden_realization_ralph,
                    R.drawable.meme_dr_evil,
                    R.drawable.meme_sad_trooper,
                    R.drawable.meme_sweet_brown,
                    R.drawable.meme_college_freshman,
                    R.drawable.meme_lazy_college_senior,
                    R.drawable.meme_winter_is_coming,
                    R.drawable.meme_chemistry_cat,
                    R.drawable.meme_batman_slapping_robin,
                    R.drawable.meme_correction_guy
            };

        // The UI icons below are given scaleWidth, while the meme thumbnails get 1f with memeWidth
        // and the watermark gets 1f with 522, so those two are not tied to the screen scale
        // factor.
        shineBitmap = BitmapLoader.loadBitmap(res, R.drawable.shine, scaleWidth, 70, true);
        memeBitmaps = new Bitmap[memeDrawableIds.length];
        memeWidth = ScreenTools.screenWidth / 4;
        // Loads every thumbnail up front, so memory use grows with the list length chosen above.
        for (int i = 0; i < memeBitmaps.length; ++i)
            memeBitmaps[i] = BitmapLoader.loadBitmapWithOptions(res, memeDrawableIds[i], 1f, memeWidth, true, false, 1f, true);
        starsBitmap = BitmapLoader.loadBitmapWithOptions(res, R.drawable.stars5, scaleWidth, 150, true, true, 1f, true);
        navigateBeforeIcon = BitmapLoader.loadBitmap(res, R.drawable.icon_navigate_before, scaleWidth, 32, true);
        rotateLeftIcon = BitmapLoader.loadBitmap(res, R.drawable.icon_rotate_left, scaleWidth, 24, true);
        rotateRightIcon = BitmapLoader.loadBitmap(res, R.drawable.icon_rotate_right, scaleWidth, 24, true);
        shareIcon = BitmapLoader.loadBitmap(res, R.drawable.icon_share, scaleWidth, 24, true);
        saveIcon = BitmapLoader.loadBitmap(res, R.drawable.icon_save, scaleWidth, 24, true);
        rateNotificationIcon = BitmapLoader.loadBitmap(res, R.drawable.rate_notification_icon, scaleWidth, 28, true);
        watermarkBitmap = BitmapLoader.loadBitmap(res, R.drawable.watermark, 1f, 522, true);
        // Opaque dark grey used behind the main menu.
        background = 0xFF2B2B2B;

        // Plain opaque fill paints with antialiasing, for solid white and black shapes.
        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(0xFFFFFFFF);
        blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(0xFF000000);

        shadowPaintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaintBase.setColor(0x88000000);
        shadowPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaintMid12 = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaintMid23 = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint5 = new Paint(Paint.ANTI_ALIAS_FLAG);

        glowPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaintMid12 = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaintMid23 = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint5 = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Must run after the Paint fields above are assigned, since it configures those objects
        // and would fail on null fields.
        setupPaints();

        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values; with
        // scaleWidth 2.5, offset1 is 1*2.5+0.5 = 3.0, giving 3, and offset3 is 25.5, giving 25.
        offset1 = (int) (offsetDistances[0] * scaleWidth + 0.5);
        offset2 = (int) (offsetDistances[1] * scaleWidth + 0.5);
        offset3 = (int) (offsetDistances[2] * scaleWidth + 0.5);
        offset4 = (int) (offsetDistances[3] * scaleWidth + 0.5);
        offset5 = (int) (offsetDistances[4] * scaleWidth + 0.5);
        // The double cast stops integer division: (3+10)/2 is 6.5, not 6, and with scaleWidth 2.5
        // this gives 16.25+0.5, so 16.
        offsetMid12 = (int) ((offsetDistances[1] + (double)offsetDistances[2]) / 2 * scaleWidth + 0.5);
        offsetMid23 = (int) ((offsetDistances[2] + (double)offsetDistances[3]) / 2 * scaleWidth + 0.5);
        glowOffset1 = (int) (glowOffsets[0] * scaleWidth + 0.5);
        glowOffset2 = (int) (glowOffsets[1] * scaleWidth + 0.5);
        glowOffset3 = (int) (glowOffsets[2] * scaleWidth + 0.5);
        glowOffset4 = (int) (glowOffsets[3] * scaleWidth + 0.5);
        glowOffset5 = (int) (glowOffsets[4] * scaleWidth + 0.5);
        // With scaleWidth 2.5, glowOffsetMid12 is (3+6)/2*2.5 = 11.25, giving 11, and
        // glowOffsetMid23 is (6+10)/2*2.5 = 20.
        glowOffsetMid12 = (int) ((glowOffsets[1] + (double)glowOffsets[2]) / 2 * scaleWidth + 0.5);
        glowOffsetMid23 = (int) ((glowOffsets[2] + (double)glowOffsets[3]) / 2 * scaleWidth + 0.5);

        // A second collection request after all bitmaps and paints are built, matching the one at
        // the start of construction.
        System.gc();
    }

    /**
     * Turns each alpha fraction into a 0–255 alpha by rounding 255*fraction, e.g. 0.12 gives
     * 30.6+0.5, so 31, and 0.30 gives 77; red, green and blue stay 0 for every paint.
     */
    private void setupPaints() {
        shadowPaint1.setARGB((int) (0xFF * shadowAlphas[0] + 0.5), 0x00, 0x00, 0x00);
        shadowPaint2.setARGB((int) (0xFF * shadowAlphas[1] + 0.5), 0x00, 0x00, 0x00);
        shadowPaint3.setARGB((int) (0xFF * shadowAlphas[2] + 0.5), 0x00, 0x00, 0x00);
        shadowPaint4.setARGB((int) (0xFF * shadowAlphas[3] + 0.5), 0x00, 0x00, 0x00);
        shadowPaint5.setARGB((int) (0xFF * shadowAlphas[4] + 0.5), 0x00, 0x00, 0x00);
        // The Mid alpha averages two neighbouring fractions first: (0.16+0.19)/2 = 0.175, times
        // 255 is 44.6, rounded to 45.
        shadowPaintMid12.setARGB((int) ((shadowAlphas[1] + shadowAlphas[2]) / 2.0 * 0xFF + 0.5), 0x00, 0x00, 0x00);
        shadowPaintMid23.setARGB((int) ((shadowAlphas[2] + shadowAlphas[3]) / 2.0 * 0xFF + 0.5), 0x00, 0x00, 0x00);

        glowPaint1.setARGB((int) (0xFF * glowAlphas[0] + 0.5), 0x00, 0x00, 0x00);
        glowPaint2.setARGB((int) (0xFF * glowAlphas[1] + 0.5), 0x00, 0x00, 0x00);
        glowPaint3.setARGB((int) (0xFF * glowAlphas[2] + 0.5), 0x00, 0x00, 0x00);
        glowPaint4.setARGB((int) (0xFF * glowAlphas[3] + 0.5), 0x00, 0x00, 0x00);
        glowPaint5.setARGB((int) (0xFF * glowAlphas[4] + 0.5), 0x00, 0x00, 0x00);
        // Here 255 is multiplied before halving, which gives the same average: 255*0.46/2 = 58.65,
        // rounded to 59.
        glowPaintMid12.setARGB((int) (0xFF * (glowAlphas[1] + glowAlphas[2]) / 2 + 0.5), 0x00, 0x00, 0x00);
        glowPaintMid23.setARGB((int) (0xFF * (glowAlphas[2] + glowAlphas[3]) / 2 + 0.5), 0x00, 0x00, 0x00);

        // Blur radii scale with scaleWidth, so with scaleWidth 2 shadowPaint5 blurs 38 px and
        // shadowPaintMid12 blurs (3+10)/2*2 = 13 px.
        shadowPaint1.setMaskFilter(new BlurMaskFilter(blurRadii[0] * scaleWidth, BlurMaskFilter.Blur.NORMAL));
        shadowPaint2.setMaskFilter(new BlurMaskFilter(blurRadii[1] * scaleWidth, BlurMaskFilter.Blur.NORMAL));
        shadowPaint3.setMaskFilter(new BlurMaskFilter(blurRadii[2] * scaleWidth, BlurMaskFilter.Blur.NORMAL));
        shadowPaint4.setMaskFilter(new BlurMaskFilter(blurRadii[3] * scaleWidth, BlurMaskFilter.Blur.NORMAL));
        shadowPaint5.setMaskFilter(new BlurMaskFilter(blurRadii[4] * scaleWidth, BlurMaskFilter.Blur.NORMAL));
        shadowPaintMid12.setMaskFilter(new BlurMaskFilter((blurRadii[1] + blurRadii[2]) / 2 * scaleWidth, BlurMaskFilter.Blur.NORMAL));
        shadowPaintMid23.setMaskFilter(new BlurMaskFilter((blurRadii[2] + blurRadii[3]) / 2 * scaleWidth, BlurMaskFilter.Blur.NORMAL));

        // The glow radii stay small (at most 6 before scaling), so glows spread much less than the
        // larger shadows.
        glowPaint1.setMaskFilter(new BlurMaskFilter(glowBlurRadii[0] * scaleWidth, BlurMaskFilter.Blur.NORMAL));
        glowPaint2.setMaskFilter(new BlurMaskFilter(glowBlurRadii[1] * scaleWidth, BlurMaskFilter.Blur.NORMAL));
        glowPaint3.setMaskFilter(new BlurMaskFilter(glowBlurRadii[2] * scaleWidth, BlurMaskFilter.Blur.NORMAL));
        glowPaint4.setMaskFilter(new BlurMaskFilter(glowBlurRadii[3] * scaleWidth, BlurMaskFilter.Blur.NORMAL));
        glowPaint5.setMaskFilter(new BlurMaskFilter(glowBlurRadii[4] * scaleWidth, BlurMaskFilter.Blur.NORMAL));
        glowPaintMid12.setMaskFilter(new BlurMaskFilter((glowBlurRadii[1] + glowBlurRadii[2]) / 2 * scaleWidth, BlurMaskFilter.Blur.NORMAL));
        glowPaintMid23.setMaskFilter(new BlurMaskFilter((glowBlurRadii[2] + glowBlurRadii[3]) / 2 * scaleWidth, BlurMaskFilter.Blur.NORMAL));
    }

    /**
     * Only the first call builds the instance; later calls with another activity change nothing
     * and keep the values measured the first time.
     */
    public static void initialize(AbGActivity activity) {
        if (instance == null)
            instance = new DrawResources(activity);
    }

    /**
     * Fails fast with IllegalStateException when initialize has not run yet, so callers see a
     * clear error rather than a null.
     */
    public static DrawResources getInstance() {
        if (instance == null)
            throw new IllegalStateException("Singleton instance of resources wasn't initiated.");

        return instance;
    }

    /**
     * Lets callers check before calling getInstance, which would throw if initialize has not run.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Static, so one set of resources is shared by all callers for the life of the process once
     * initialize has run.
     */
    private static DrawResources instance = null;
}
