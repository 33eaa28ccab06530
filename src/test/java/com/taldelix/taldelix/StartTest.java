package com.taldelix.taldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.SurfaceHolder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: the app as the phone runs it, up to the main menu, whose screen goes to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @After
    public void stop() {
        // Ends the draw thread so it does not keep running into the next test.
        Phone.stop();
    }

    @Test
    public void startsToTheMainMenu() throws Exception {
        Phone.start(0);
        // Waits past entering the menu until phase 5 is passed.
        Phone.waitFor("the wall of faces", () -> MainActivity.game_phase > 5);
        assertEquals("Episode 1", MainActivity.str_episode[0]);
        assertNotNull(MainActivity.menu_bmps[0]);
        Phone.screenshot("screen.png");
    }

    @Test
    public void leavingWhileTheLogoIsUpEndsTheDrawThread() {
        // Set here because this test skips Phone.start, which would set it.
        Phone.prefs().edit().putInt("bomda_date", 9999001).commit();
        MainActivity.sounds = null; // StartInit has not made the sound pool yet
        MainActivity.delay = 10000; // and the logo stays up
        Robolectric.buildActivity(MainActivity.class).setup();
        SurfaceHolder holder = MainActivity.MSV.getHolder();
        // Called on MSV directly rather than through the fake holder's callbacks.
        MainActivity.MSV.surfaceCreated(holder);
        MainActivity.MSV.surfaceDestroyed(holder);
        // Put back at once so the static value does not outlive this test.
        MainActivity.delay = 0;
        assertEquals(MainActivity.GameModes.LOGO, MainActivity.game_mode);
        assertNull(MainActivity.sounds);
    }
}
