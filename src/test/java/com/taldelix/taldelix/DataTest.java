/*
 * Loads data.bin through the game's own loaders in both languages and checks that every level can
 * build its tasks. Both tests begin from Episode2Test.loaded(). The first test walks each
 * language's groups, country descriptions, names and face bitmaps. The second runs
 * GameMode_START_GAME for every level of both episodes on a canvas over buf_screen. For episode 2
 * it also generates 50 tasks per level.
 */
package com.taldelix.taldelix;

import static org.junit.Assert.*;

import android.graphics.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** data.bin as the game reads it, and the tasks every level makes from it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataTest {
    @Test
    public void dataLoadsInBothLanguagesWithEveryFace() {
        MainActivity app = Episode2Test.loaded();
        for (int lang = 0; lang < 2; lang++) {
            app.LoadData(lang);
            // Language 0 must contain at least one Latin letter and language 1 at least one
            // Cyrillic letter in the range U+0410 to U+044F.
            String letters = lang == 0 ? ".*[A-Za-z].*" : ".*[\u0410-\u044f].*";
            assertTrue(MainActivity.groups.length >= 40);
            for (MainActivity.Group g : MainActivity.groups) assertTrue(g.descr, g.descr.matches(letters));
            for (String[] c : app.nc_descrs) assertTrue(c[0] + c[1], c[0].matches(letters) && c[1].matches(letters));
            assertTrue(app.names.length >= 150);
            // LoadBinData returns one entry per element of names in the same order, so data[i]
            // lines up with app.names[i].
            MainActivity.BinData[] data = app.LoadBinData(app.names, lang);
            for (int i = 0; i < data.length; i++) {
                assertTrue(data[i].name, data[i].name.matches(letters) && data[i].comment.matches(letters));
                assertTrue(app.names[i].groups.length > 0);
                assertEquals(MainActivity.BMP_FACE_WIDTH, data[i].bmp.getWidth());
                assertEquals(MainActivity.BMP_FACE_HEIGHT, data[i].bmp.getHeight());
            }
        }
    }

    /**
     * The timeout is 600000 ms, ten minutes, because the test makes 2 episodes times COL_LEVELS
     * starts plus 50 tasks for each episode-2 level.
     */
    @Test(timeout = 600000)
    public void everyLevelMakesItsTasks() {
        MainActivity app = Episode2Test.loaded();
        Canvas canvas = new Canvas(MainActivity.buf_screen);
        for (int episode = 0; episode < 2; episode++)
            for (int level = 0; level < MainActivity.COL_LEVELS; level++) {
                // START_GAME reads the episode and the level from these statics, the same ones a
                // tap in the levels menu sets.
                MainActivity.tek_episode = episode;
                MainActivity.user_choice = level;
                app.GameMode_START_GAME(canvas);
                if (episode == 0) {
                    assertEquals(MainActivity.GameModes.WAIT_ANSWER, MainActivity.game_mode);
                    // Episode-1 word counts repeat every six levels, so level 7 expects the same
                    // as level 1.
                    assertEquals(MainActivity.levels_vals[level % 6], MainActivity.user_words);
                } else
                    for (int task = 0; task < 50; task++) {
                        // Phase 0 makes GENERATE_ZAD build a fresh task each time. Every task must
                        // fill six cards, and the sixth must have its face loaded.
                        MainActivity.game_phase = 0;
                        app.GameMode_GENERATE_ZAD(canvas);
                        assertEquals(6, MainActivity.buffer_size);
                        assertNotNull(MainActivity.bars[5].data.bmp);
                    }
            }
    }
}
