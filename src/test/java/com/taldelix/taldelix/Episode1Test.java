/*
 * Plays episode 1, matching pairs of cards, through the running app on 800x480 using Phone's taps
 * and waits. The tests cover selecting and unselecting a card and clearing a right pair so the
 * cards above fall. They also cover the cost of a wrong pair, zooming a held card, the first
 * level's hints, winning stars, losing when no errors are left, and the hidden surnames of level
 * 12. The last two tests call the date and text helpers directly on a built but not set-up
 * activity.
 */
package com.taldelix.taldelix;

import static com.taldelix.taldelix.MainActivity.GameModes.*;
import static org.junit.Assert.*;

import android.graphics.Paint;
import android.view.MotionEvent;
import org.robolectric.Robolectric;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Episode 1, pairs, played through the running app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Episode1Test {
    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void aTapSelectsACardAndASecondTapUnselectsIt() {
        Phone.play(0, 0);
        MainActivity.Bar bar = MainActivity.bars[3];
        Phone.tap(bar);
        assertEquals(MainActivity.BarStates.SELECTED, bar.state);
        Phone.tap(bar);
        assertEquals(MainActivity.BarStates.NORMAL, bar.state);
    }

    @Test
    public void aRightPairIsShownClearedAndTheCardsAboveFall() {
        // Level index 9 starts with 28 words, and each right pair removes two cards.
        Phone.play(0, 9);
        assertEquals(28, MainActivity.user_words);
        MainActivity.Bar[] p = Phone.pair(true);
        MainActivity.Group group = p[0].buf_elem.group;
        Phone.tap(p[0]);
        Phone.tap(p[1]);
        // The wait needs phase 290 or higher, not just RIGHT_ANSWER, so the group's name text is
        // complete before ra_str is compared.
        Phone.waitFor("name typed", () -> MainActivity.game_mode == RIGHT_ANSWER && MainActivity.game_phase >= 290);
        assertArrayEquals(Phone.app.GroupToStrings(group), MainActivity.ra_str);
        assertEquals(0, p[0].buf_elem.state);
        Phone.tap(1, 1);
        Phone.waitMode(WAIT_ANSWER);
        assertEquals(26, MainActivity.user_words);
        // Every card still shown must have finished falling, with y equal to its cell row times
        // bar_height. In each column a filled cell must have a filled cell below it, so no gap is
        // left under a card.
        int shown = 0;
        boolean[][] cells = new boolean[MainActivity.col_bar_x][MainActivity.col_bar_y];
        for (int i = 0; i < MainActivity.col_bars; i++) {
            MainActivity.Bar b = MainActivity.bars[i];
            if (b.buf_elem.state == 0) continue;
            shown++;
            assertEquals(b.y_cell * MainActivity.bar_height, b.y);
            cells[b.x_cell][b.y_cell] = true;
        }
        assertEquals(26, shown);
        for (boolean[] column : cells)
            for (int y = 0; y + 1 < column.length; y++) assertTrue(!column[y] || column[y + 1]);
    }

    @Test
    public void aWrongPairCostsAnError() {
        Phone.play(0, 0);
        MainActivity.Bar[] p = Phone.pair(false);
        Phone.tap(p[0]);
        Phone.tap(p[1]);
        Phone.waitMode(WRONG_ANSWER);
        Phone.waitMode(WAIT_ANSWER);
        // One wrong pair leaves user_errors at 2, and three wrong pairs lose the level, so this
        // counter counts down the errors left. The word count stays 12 and both cards go back to
        // NORMAL.
        assertEquals(2, MainActivity.user_errors);
        assertEquals(12, MainActivity.user_words);
        assertEquals(MainActivity.BarStates.NORMAL, p[0].state);
        assertEquals(MainActivity.BarStates.NORMAL, p[1].state);
    }

    @Test
    public void holdingASelectedCardZoomsIt() {
        Phone.play(0, 6);
        MainActivity.Bar bar = MainActivity.bars[0];
        Phone.touch(MotionEvent.ACTION_DOWN, bar.x + 5, bar.y + 5);
        Phone.waitMode(ZOOM_FACE);
        assertSame(bar, MainActivity.user_bar[0]);
        String[] lines = bar.GetStrings2();
        String first = lines[0];
        // In the zoomed view, the first text line of a face starts with a birth date, a death date
        // or "fictional".
        assertTrue(first, first.startsWith("Born: ") || first.startsWith("fictional") || first.startsWith("Death: "));
        Phone.tap(1, 1);
        Phone.waitMode(WAIT_ANSWER);
        assertEquals(MainActivity.BarStates.NORMAL, bar.state);
    }

    @Test
    public void theFirstLevelGivesHints() {
        Phone.play(0, 0);
        for (int i = 0; i < 3; i++) {
            // The hint only counts once both hinted cards are still on the board (state > 0). That
            // state is set again after each pair is cleared.
            Phone.waitFor("a pair hinted", () -> MainActivity.help_msg == MainActivity.msg1[0] && MainActivity.help_bars[0] != null
                    && MainActivity.help_bars[0].buf_elem.state > 0);
            MainActivity.Bar a = MainActivity.help_bars[0], b = MainActivity.help_bars[1];
            assertSame(a.buf_elem.group, b.buf_elem.group);
            Phone.tap(a);
            Phone.tap(b);
            Phone.waitFor("right answer", () -> MainActivity.game_mode == RIGHT_ANSWER && MainActivity.game_phase >= 11);
            Phone.tap(1, 1);
            Phone.waitMode(WAIT_ANSWER);
        }
        // After three hinted pairs, the hints move on to holding a card (msg2). Closing the zoom
        // brings msg3.
        Phone.waitFor("a card to hold", () -> MainActivity.help_msg == MainActivity.msg2[0]);
        MainActivity.Bar bar = MainActivity.help_bars[0];
        Phone.touch(MotionEvent.ACTION_DOWN, bar.x + 5, bar.y + 5);
        Phone.waitMode(ZOOM_FACE);
        Phone.tap(1, 1);
        Phone.waitFor("go on alone", () -> MainActivity.help_msg == MainActivity.msg3[0]);
    }

    @Test
    public void clearingEveryPairWinsStarsAndTheNextLevel() {
        // Level 0 starts with one saved star. Clearing it with one wrong pair earns 2 stars, which
        // replace the 1, and unlocks level 1 by saving 0 under "l1". A key never saved reads as
        // the default -1.
        Phone.prefs().edit().putInt("l0", 1).commit();
        Phone.play(0, 0);
        MainActivity.Bar[] p = Phone.pair(false);
        Phone.tap(p[0]);
        Phone.tap(p[1]);
        Phone.waitMode(WAIT_ANSWER);
        for (int i = 0; i < 6; i++) Phone.rightPair();
        Phone.waitMode(LEVEL_WIN);
        Phone.waitMode(MENU_LEVELS);
        assertEquals(2, MainActivity.tek_stars);
        assertEquals(2, Phone.prefs().getInt("l0", -1));
        assertEquals(0, Phone.prefs().getInt("l1", -1));
        assertEquals(0, MainActivity.levels[0][1].state);
    }

    @Test
    public void noErrorsLeftLosesTheLevel() {
        Phone.play(0, 6);
        for (int i = 0; i < 3; i++) {
            MainActivity.Bar[] p = Phone.pair(false);
            Phone.tap(p[0]);
            Phone.tap(p[1]);
            // The last wrong pair ends in LEVEL_LOSE instead of WAIT_ANSWER, so the wait accepts
            // either mode.
            Phone.waitFor("wrong answer over", () -> MainActivity.game_mode == WAIT_ANSWER || MainActivity.game_mode == LEVEL_LOSE);
        }
        Phone.waitMode(LEVEL_LOSE);
        Phone.waitFor("FAIL", () -> MainActivity.game_phase == 2);
        Phone.waitMode(MENU_LEVELS);
        // A lost level keeps its 0 and does not unlock the next, so "l7" stays unsaved.
        assertEquals(0, Phone.prefs().getInt("l6", -1));
        assertEquals(-1, Phone.prefs().getInt("l7", -1));
    }

    @Test
    public void nightmareHidesTheSecondPartOfNamesUntilAnswered() {
        Phone.play(0, 12);
        MainActivity.Bar[] p = null;
        // Looks for a card whose name has a space and for another card of the same group. Every
        // card checked along the way must still have no second text part.
        for (int i = 0; i < MainActivity.col_bars && p == null; i++) {
            MainActivity.Bar a = MainActivity.bars[i];
            assertNull(a.str[1]);
            if (a.data.name.indexOf(' ') < 0) continue;
            for (int j = 0; j < MainActivity.col_bars; j++)
                if (j != i && MainActivity.bars[j].buf_elem.group == a.buf_elem.group) p = new MainActivity.Bar[] {a, MainActivity.bars[j]};
        }
        Phone.tap(p[0]);
        Phone.tap(p[1]);
        Phone.waitFor("right answer", () -> MainActivity.game_mode == RIGHT_ANSWER && MainActivity.game_phase >= 11);
        // Once answered, the second part is the name after its first space: "Ox Einstein" for
        // "Pablo Ox Einstein".
        assertEquals(p[0].data.name.substring(p[0].data.name.indexOf(' ') + 1), p[0].str[1]);
    }

    @Test
    public void datesAndAges() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).get();
        MainActivity.language = 0;
        // The expectations read the number as day, two-digit month and year, with the sign on the
        // year: 2031879 gives 2, 03, 1879, and -20070356 gives day 20, month 7, year -356. A value
        // under 10000 has day and month 0.
        assertArrayEquals(new int[] {2, 3, 1879}, app.ParseDate(2031879));
        assertArrayEquals(new int[] {20, 7, -356}, app.ParseDate(-20070356));
        assertArrayEquals(new int[] {0, 0, 1450}, app.ParseDate(1450));
        assertEquals("02 Mar 1879", app.IntToStrDate(new int[] {2, 3, 1879}));
        assertEquals("356 BC", app.IntToStrDate(new int[] {0, 0, -356}));
        // A missing day leaves an empty spot before the month, and years up to 800 carry an era
        // suffix in these cases.
        assertEquals(" May 800 AD", app.IntToStrDate(new int[] {0, 5, 800}));
        // 10 May 1900 to 1 March 1950 gives 49, because the May birthday has not come yet. With
        // day and month unknown, the years alone give 50. A 150-year span gives no age at all.
        assertEquals(" (49)", app.StrDiffDates(new int[] {10, 5, 1900}, new int[] {1, 3, 1950}));
        assertEquals(" (50)", app.StrDiffDates(new int[] {0, 0, 1900}, new int[] {1, 3, 1950}));
        assertEquals("", app.StrDiffDates(new int[] {1, 1, 1800}, new int[] {1, 1, 1950}));
        assertEquals("356-323 BC (32)", app.TwoDatesToString(new int[] {20, 7, -356}, new int[] {10, 6, -323}, false));
        assertEquals(MainActivity.ui_text_info_bar[2] + "120 AD", app.TwoDatesToString(null, new int[] {0, 0, 120}, false));
        assertEquals("02 Mar 1879", app.TwoDatesToString(new int[] {2, 3, 1879}, null, true));
        assertNull(app.TwoDatesToString(null, null, false));
        MainActivity.language = 1;
        assertEquals("02 \u043c\u0430\u0440\u0442 1879", app.IntToStrDate(new int[] {2, 3, 1879}));
    }

    @Test
    public void textSplitting() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).get();
        Paint paint = new Paint();
        paint.setTextSize(20);
        String text = "one two three four five six seven";
        assertArrayEquals(new String[] {text}, app.DivString(paint, text, 10000));
        // A word wider than the limit still stays whole on its own line.
        assertArrayEquals(new String[] {"oneword"}, app.DivString(paint, "oneword", 5));
        // A limit just wider than "three four" must split the text into more than two lines.
        // Joined with spaces, the lines give back the text, and none is wider than the limit.
        String[] lines = app.DivString(paint, text, (int) app.GetTextWidth(paint, "three four") + 1);
        assertTrue(lines.length > 2);
        assertEquals(text, String.join(" ", lines));
        for (String line : lines) assertTrue(line, app.GetTextWidth(paint, line) <= app.GetTextWidth(paint, "three four") + 1);
        // The expected values match equal gaps. With two lines, 100 minus 2×20 leaves 60, three
        // gaps of 20, so the lines fall at 40 and 80. With one line, 80 is left in two gaps of 40,
        // so the line falls at 60.
        assertArrayEquals(new int[] {40, 80}, app.CalcHeights(100, 2, 20));
        assertArrayEquals(new int[] {60}, app.CalcHeights(100, 1, 20));
    }
}
