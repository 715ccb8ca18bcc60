/*
 * Sets up the game activity. It hands out the shared GDialog as the screen guard, derives a
 * drawing scale from display density (and, in landscape, from the screen width), and passes
 * activity results to the main menu screen when that screen is active.
 */
package com.torderen.memegenerator;

import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;

import com.torderen.AbGActivity;
import com.torderen.GameHost;
import com.torderen.memegenerator.screens.MainMenuScreen;

public class GActivity extends AbGActivity {

	@Override
	public GameHost.ScreenGuard getScreenGuard() {
		return GDialog.getInstance();
	}

    @Override
    public float computeScale(boolean isLandscape, Resources resources, float screenWidth){
        float densityScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, resources.getDisplayMetrics());
        if (!isLandscape)
            return densityScale;

        // Screens wider than 320dp get a proportionally larger scale.
        float dp = screenWidth / densityScale;
        final float magicalConstant = 1.2f;

        float factor = 1;
        // Example: a density of 2 and a width of 1600 px give 800 dp, so factor = 1 + (480 / 480)
        // * 1.2 = 2.2 and the result is 4.4. At 320 dp or less the factor stays 1.
        if (dp > 320)
            factor = 1 + ((dp - 320) / 480) * magicalConstant;

        return factor * densityScale;

    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data){
        // The cast below is reached only when the active screen reports the name MainMenuScreen.
        if (getActiveScreen() != null && getActiveScreen().name().equals("MainMenuScreen"))
            ((MainMenuScreen) getActiveScreen()).handleActivityResult(requestCode, resultCode, data);
    }
}
