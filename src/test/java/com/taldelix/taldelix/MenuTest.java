/*
 * Drives language choice, the main menu, the levels menu, Back and sound through the running app
 * on 800x480. Taps go 5 pixels inside the coordinates that MainActivity publishes for each button.
 * Results are read from statics, saved prefs and Robolectric shadows of the started activity, the
 * dialog and the SoundPool. goldPixels reads stars off buf_screen, and played() counts the sounds
 * SoundPool was asked to play.
 */
package com.taldelix.taldelix;

import static com.taldelix.taldelix.MainActivity.GameModes.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** Language, main menu, levels menu, Back and sound, through the running app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void firstRunAsksTheLanguageAndTheNextStartUsesIt() {
        // After start(1) the saved language is 1. The later start(0) shows no dialog and keeps 1,
        // so a saved language wins over that argument.
        Phone.start(1);
        assertEquals(1, Phone.prefs().getInt("language", -1));
        assertEquals(MainActivity.episode_string[1] + "1", MainActivity.str_episode[0]);
        String name = Phone.app.LoadBinData(new MainActivity.Names[] {Phone.app.names[0]}, 1)[0].name;
        assertTrue(name, name.matches(".*[\u0410-\u044f].*"));
        Phone.stop();

        Phone.start(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, MainActivity.language);
    }

    @Test
    public void mainMenuScrollsShowsProgressAndSwitches() {
        SharedPreferences.Editor e = Phone.prefs().edit();
        // Levels 0 to 8 get 1, 2, 3 stars in turn and level 10 gets 3, 21 stars in all, which must
        // show as 50% for episode 1. Episode 2 has none, so it shows no percentage.
        for (int i = 0; i < 9; i++) e.putInt("l" + i, 1 + i % 3);
        e.putInt("l10", 3).commit();
        Phone.start(0);
        assertEquals("Episode 1 (50%)", MainActivity.str_episode[0]);
        assertEquals("Episode 2", MainActivity.str_episode[1]);
        int scroll = MainActivity.menu_scroll_y;
        Phone.waitFor("scrolling", () -> MainActivity.menu_scroll_y > scroll + 2);
        int face = MainActivity.menu_bmps[0].getPixel(MainActivity.menu_bmp_w / 2, MainActivity.menu_bmp_h / 2);
        assertTrue(Math.abs(Color.red(face) - Color.blue(face)) < 16);

        // Sound, language and the site link share one row, so each tap uses the same y.
        int y = MainActivity.sound_y + 5;
        Phone.tap(MainActivity.sound_x + 5, y);
        Phone.waitFor("sound off saved", () -> Phone.prefs().getInt("snd", 1) == 0);

        String group = MainActivity.groups[0].descr;
        Phone.tap(MainActivity.lang_x + 5, y);
        Phone.waitFor("Russian saved", () -> Phone.prefs().getInt("language", -1) == 1);
        assertEquals(MainActivity.episode_string[1] + "1 (50%)", MainActivity.str_episode[0]);
        // Switching language reloads the group descriptions, so the first group's text changes
        // along with the episode titles.
        assertNotEquals(group, MainActivity.groups[0].descr);

        Phone.tap(MainActivity.site_x + 5, y);
        Phone.waitFor("browser", () -> shadowOf(Phone.app).peekNextStartedActivity() != null);
        Intent site = shadowOf(Phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.site.example", site.getDataString());

        Phone.tap(MainActivity.bar_episode_x1 + 5, MainActivity.bar_episode_y1[1] + 5);
        Phone.waitMode(MENU_LEVELS);
        assertEquals(1, MainActivity.tek_episode);
    }

    /**
     * Counts pixels that are strongly red and green but low in blue within one level button's box
     * of buf_screen. The levels test uses a non-zero count as the sign of drawn stars.
     */
    static int goldPixels(int x, int y) {
        int n = 0;
        for (int i = x; i < x + MainActivity.btn_level_w; i++)
            for (int j = y; j < y + MainActivity.btn_level_h; j++) {
                int c = MainActivity.buf_screen.getPixel(i, j);
                if (Color.red(c) > 200 && Color.green(c) > 150 && Color.blue(c) < 80) n++;
            }
        return n;
    }

    @Test
    public void levelsMenuShowsUnlockedLevelsWithStarsAndStartsThem() {
        Phone.prefs().edit().putInt("l0", 2).putInt("l1", 0).commit();
        Phone.start(0);
        Phone.tap(MainActivity.bar_episode_x1 + 5, MainActivity.bar_episode_y1[0] + 5);
        Phone.waitFor("levels drawn", () -> MainActivity.game_mode == MENU_LEVELS && MainActivity.game_phase == 1);
        MainActivity.BoxLevel[] levels = MainActivity.levels[0];
        // A locked level has state -1 and keeps x at 0. Its place is worked out below from the
        // spacing of the first two buttons.
        assertEquals(-1, levels[2].state);
        assertEquals(0, levels[2].x);
        assertTrue(goldPixels(levels[0].x, levels[0].y) > 0);
        assertEquals(0, goldPixels(levels[1].x, levels[1].y));

        // a harmless mistake: a locked level, then a spot beside every button
        int x2 = levels[1].x + 2 * (levels[1].x - levels[0].x);
        Phone.tap(x2 + 5, levels[1].y + 5);
        Phone.tap(2, 2);
        assertEquals(MENU_LEVELS, MainActivity.game_mode);
        assertEquals(1, MainActivity.game_phase);

        Phone.tap(levels[1].x + 5, levels[1].y + 5);
        Phone.waitMode(WAIT_ANSWER);
        assertEquals(1, MainActivity.tek_btn_level);
        // Episode-1 level index 1 deals 12 cards, all in play with state 2.
        assertEquals(12, MainActivity.col_bars);
        assertEquals(2, MainActivity.bars[0].buf_elem.state);

        Phone.back();
        Phone.waitMode(MENU_LEVELS);
        Phone.back();
        Phone.waitFor("main menu", Phone::inMenu);
        Phone.tap(MainActivity.bar_episode_x1 + 5, MainActivity.bar_episode_y1[1] + 5);
        Phone.waitFor("levels drawn", () -> MainActivity.game_mode == MENU_LEVELS && MainActivity.game_phase == 1);
        Phone.tap(MainActivity.levels[1][0].x + 5, MainActivity.levels[1][0].y + 5);
        // An episode-2 level passes through GENERATE_ZAD before it waits for an answer, and deals
        // 6 cards with a task text.
        Phone.waitMode(GENERATE_ZAD);
        Phone.waitMode(WAIT_ANSWER);
        assertEquals(6, MainActivity.col_bars);
        assertNotNull(MainActivity.zad_str);
    }

    @Test
    public void backLeavesEachScreenAsItShould() {
        Phone.start(0);
        Phone.back();
        // Back on the main menu leaves keyCode at -1.
        assertEquals(-1, MainActivity.keyCode);
        Phone.tap(MainActivity.bar_episode_x1 + 5, MainActivity.bar_episode_y1[0] + 5);
        Phone.waitFor("levels drawn", () -> MainActivity.game_mode == MENU_LEVELS && MainActivity.game_phase == 1);
        Phone.tap(MainActivity.levels[0][0].x + 5, MainActivity.levels[0][0].y + 5);
        Phone.waitMode(WAIT_ANSWER);
        MainActivity.Bar bar = MainActivity.bars[0];
        Phone.touch(android.view.MotionEvent.ACTION_DOWN, bar.x + 5, bar.y + 5);
        Phone.waitMode(ZOOM_FACE);
        // From a zoom, Back returns to play. From play it returns to the levels menu, and from
        // there to the main menu.
        Phone.back();
        Phone.waitMode(WAIT_ANSWER);
        Phone.back();
        Phone.waitMode(MENU_LEVELS);
        Phone.back();
        Phone.waitFor("main menu", Phone::inMenu);
    }

    static int played() {
        ShadowSoundPool pool = Shadow.extract(MainActivity.sounds);
        // ShadowSoundPool keeps its list of plays in the private field playedSounds, read here
        // through reflection.
        return ReflectionHelpers.<List<?>>getField(pool, "playedSounds").size();
    }

    @Test
    public void soundsPlayOnlyWithSoundOn() {
        Phone.start(0);
        int before = played();
        Phone.tap(MainActivity.bar_episode_x1 + 5, MainActivity.bar_episode_y1[0] + 5);
        Phone.waitMode(MENU_LEVELS);
        assertTrue(played() > before);
        Phone.back();
        Phone.waitFor("main menu", Phone::inMenu);
        Phone.tap(MainActivity.sound_x + 5, MainActivity.sound_y + 5);
        // The sound toggle is checked through MainActivity.sound reaching 0 before the count is
        // taken. With sound off, opening the levels menu and a level must add no plays.
        Phone.waitFor("sound off", () -> MainActivity.sound == 0);
        int off = played();
        Phone.tap(MainActivity.bar_episode_x1 + 5, MainActivity.bar_episode_y1[0] + 5);
        Phone.waitFor("levels drawn", () -> MainActivity.game_mode == MENU_LEVELS && MainActivity.game_phase == 1);
        Phone.tap(MainActivity.levels[0][0].x + 5, MainActivity.levels[0][0].y + 5);
        Phone.waitMode(WAIT_ANSWER);
        assertEquals(off, played());
    }
}
