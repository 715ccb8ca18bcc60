/*
 * Opens SettingsScreen from the main menu and taps toggles at the points held in its private
 * togglePositions field. After each tap it checks the GamePrefs shared preferences and the text of
 * the message bubble. Row 0 flips prefSettingsSoundEnabled and row 2 sets
 * prefSettingsMainMenuSameColor. Rows 1 and 3 change toggleStates without adding any stored key.
 * Back then returns to the main menu and its image grid. app is assigned inside the test, so close
 * relies on the test having launched it.
 */
package com.torderen.memegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.torderen.memegenerator.screens.SettingsScreen;
import com.torderen.tool.Vector2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/** The settings screen, opened from the launched app's main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    private AppDriver app;

    @After
    public void close() {
        app.close();
    }

    private void tapToggle(SettingsScreen settings, int row) {
        Vector2[] toggles = AppDriver.field(settings, "togglePositions");
        app.tap(toggles[row].x, toggles[row].y);
        // Lets the toggle animation and the bubble update finish before the caller reads them.
        app.run(300);
    }

    private String bubble(SettingsScreen settings) {
        // Reads the private chain messageBubble, then current, then text.
        return AppDriver.field(AppDriver.field(AppDriver.field(settings, "messageBubble"), "current"), "text");
    }

    @Test
    public void togglesSlideInFlipStoreAndBackReturnsToTheMenu() throws Exception {
        app = AppDriver.launchToMainMenu();
        app.activity.openScreen("SettingsScreen");
        app.runUntil(() -> app.isOn("SettingsScreen"), 5000);
        SettingsScreen settings = (SettingsScreen) app.activity.getActiveScreen();
        // Lets the toggles slide in before the screenshot and the taps.
        app.run(1500);
        AppDriver.writePng(app.screen(), "settings-screen.png");
        // The image grid is removed while settings are showing.
        assertTrue(app.activity.findViewById(R.id.list_images_root) == null);

        SharedPreferences stored = app.activity.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);
        tapToggle(settings, 0);
        assertFalse(stored.getBoolean("prefSettingsSoundEnabled", true));
        assertEquals("Sound OFF", bubble(settings));
        tapToggle(settings, 0);
        assertTrue(stored.getBoolean("prefSettingsSoundEnabled", false));
        assertEquals("Sound ON", bubble(settings));
        tapToggle(settings, 2);
        assertTrue(stored.getBoolean("prefSettingsMainMenuSameColor", false));

        // The key count before rows 1 and 3 shows that those toggles store nothing new.
        int keys = stored.getAll().size();
        tapToggle(settings, 1);
        tapToggle(settings, 3);
        boolean[] states = AppDriver.field(settings, "toggleStates");
        assertTrue(states[1] && states[3]);
        // After row 3, the bubble reads Signing in ... rather than an on or off message.
        assertEquals("Signing in ...", bubble(settings));
        assertEquals(keys, stored.getAll().size());

        app.run(600);
        app.activity.onBackPressed();
        app.runUntil(() -> app.isOn("MainMenuScreen"), 5000);
        app.runUntil(() -> app.activity.findViewById(R.id.list_images_root) != null, 5000);
    }
}
