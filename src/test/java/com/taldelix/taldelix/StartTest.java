package com.taldelix.taldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: the app as the phone runs it, up to the main menu, whose screen goes to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startsToTheMainMenu() throws Exception {
        Phone.start(0);
        Phone.waitFor("the wall of faces", () -> MainActivity.game_phase > 5);
        assertEquals("Episode 1", MainActivity.str_episode[0]);
        assertNotNull(MainActivity.menu_bmps[0]);
        Phone.screenshot("screen.png");
    }
}
