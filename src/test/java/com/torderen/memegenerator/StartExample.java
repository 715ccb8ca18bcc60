/*
 * Launches the app until the main menu shows and writes the screen as start-screen.png through
 * AppDriver.writePng. It then prints the file's absolute path and closes the app. Beyond reaching
 * the menu, it makes no assertions of its own.
 */
package com.torderen.memegenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: launches the app under Robolectric until the main menu shows, then writes the screen
 * to target/start-screen.png. Run with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        AppDriver app = AppDriver.launchToMainMenu();
        File png = AppDriver.writePng(app.screen(), "start-screen.png");
        System.out.println("Main menu reached; screen written to " + png.getAbsolutePath());
        app.close();
    }
}
