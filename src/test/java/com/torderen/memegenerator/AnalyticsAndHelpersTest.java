/*
 * Launches the app to the main menu before each test and closes it afterwards. The tests check the
 * analytics hits the tracker logged, two library helpers, the AppState preference cache, and
 * EffectLayer's removal of finished effects. Hits are read back from the log tag the tracker
 * writes to.
 */
package com.torderen.memegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.util.e;
import com.google.android.gms.common.util.g;
import com.torderen.GameHost;
import com.torderen.memegenerator.b.AppState;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.EffectLayer;
import com.torderen.tool.MiscTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Analytics hits of the launched app, the library helpers, and the preference cache and effects. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsAndHelpersTest {
    private AppDriver app;

    @Before
    public void launch() {
        app = AppDriver.launchToMainMenu();
    }

    @After
    public void close() {
        app.close();
    }

    private List<String> hits() {
        // Each log message is one hit written as a parameter string, such as one containing
        // &t=screenview.
        return ShadowLog.getLogsForTag(Tracker.LOG_TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void launchScreensAndExceptionsReachTheTracker() {
        // The regex keeps only the value after &cd=, the screen name.
        List<String> screens = hits().stream().filter(hit -> hit.contains("&t=screenview"))
                .map(hit -> hit.replaceAll(".*&cd=(\\w+).*", "$1")).collect(Collectors.toList());
        // Exactly these two screen views, in this order, are expected from a launch to the menu.
        assertEquals(List.of("LoadingScreen", "MainMenuScreen"), screens);
        // The first hit carries the app version and name.
        assertTrue(hits().get(0).contains("&av=1.0(1)"));
        assertTrue(hits().get(0).contains("&an=Meme Generator"));

        // The true flag marks the report fatal, which shows as &exf=1. The description names the
        // exception type, its message and the class it came from.
        AnalyticsTools.reportException(app.activity, new IllegalStateException("broken"), true);
        // The report is the last hit logged.
        String report = hits().get(hits().size() - 1);
        assertTrue(report, report.contains("&exd=v1 Fatal IllegalStateException(broken) in: my.AnalyticsAndHelpersTest"));
        assertTrue(report.contains("&exf=1"));
    }

    @Test
    public void libraryHelpersWork() {
        PackageInfo stopped = new PackageInfo();
        stopped.packageName = "org.example.stopped";
        stopped.applicationInfo = new ApplicationInfo();
        stopped.applicationInfo.packageName = stopped.packageName;
        stopped.applicationInfo.flags = 0x200000 | ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.activity.getPackageManager()).installPackage(stopped);
        assertTrue(e.a(app.activity, "org.example.stopped"));
        assertFalse(e.a(app.activity, app.activity.getPackageName()));
        assertFalse(e.a(app.activity, "org.example.unknown"));

        IllegalArgumentException unequal = assertThrows(IllegalArgumentException.class,
                () -> g.a(new String[]{"a", "b", "c"}, new Integer[]{1, 2}));
        assertEquals("Key and values array lengths not equal: 3 != 2", unequal.getMessage());
        Map<String, Integer> map = g.a(new String[]{"a", "b", "a"}, new Integer[]{1, 2, 3});
        assertEquals(Map.of("a", 3, "b", 2), map);
        assertThrows(UnsupportedOperationException.class, () -> map.put("c", 4));
        Set<String> set = g.a("x", "y", "x", "z", "w");
        assertEquals(Set.of("x", "y", "z", "w"), set);
        assertThrows(UnsupportedOperationException.class, () -> set.add("v"));

        // Compared with a whole-day count computed by java.time at assert time.
        assertEquals(ChronoUnit.DAYS.between(LocalDate.of(2000, 1, 1), LocalDate.now()), MiscTools.daysSince2000());
    }

    @Test
    public void preferenceCacheKeepsTheFirstReadAndNullRemoves() {
        AppState prefs = AppState.getInstance();
        // The first read caches the default 5, so the read with default 7 still gets 5.
        assertEquals(5, prefs.getInt("cached", 5));
        assertEquals(5, prefs.getInt("cached", 7));
        prefs.setInt("cached", 9);
        // setInt writes through to the GamePrefs shared preferences as well as to the cache.
        assertEquals(9, app.activity.getSharedPreferences("GamePrefs", 0).getInt("cached", 0));
        // A null value removes the key from both, so the next read falls back to its own default.
        prefs.setInt("cached", null);
        assertFalse(prefs.contains("cached"));
        assertEquals(7, prefs.getInt("cached", 7));
        // A null key must not throw; the other puts are read back by value type, Boolean and Long.
        prefs.put(null, true);
        prefs.put("flag", true);
        prefs.put("time", 3L);
        assertTrue(prefs.getBoolean("flag", false));
        assertEquals(3L, prefs.getLong("time", 0));
    }

    @Test
    public void finishedEffectsLeaveTheLayerAndRunTheirEndAction() {
        EffectLayer layer = new EffectLayer();
        int[] ended = new int[1];
        // Two effects lasting 0.1 s and 0.3 s, each adding one to ended when its end action runs.
        for (double length : new double[]{0.1, 0.3}) {
            layer.add(new EffectLayer.Effect() {
                double left = length;

                @Override
                public void step(double time, Canvas canvas) {
                    left -= time;
                }

                @Override
                public boolean isFinished() {
                    return left <= 0;
                }

                @Override
                public GameHost.FrameCallback createEndAction() {
                    return () -> ended[0]++;
                }
            });
        }
        Canvas canvas = new Canvas();
        // After 0.2 s the first effect has -0.1 left and is removed; the second has 0.1 left and
        // stays.
        layer.draw(0.2, canvas);
        assertEquals(1, layer.getEffectCount());
        assertEquals(1, ended[0]);
        // Another 0.2 s takes the second effect to -0.1, so the layer is empty and both end
        // actions have run.
        layer.draw(0.2, canvas);
        assertEquals(0, layer.getEffectCount());
        assertEquals(2, ended[0]);
    }
}
