/*
 * Plays episode 2, where one of six cards answers a question, and then calls its task builders
 * directly. Choice replaces MainActivity.rnd so the next pick of a task kind can be forced.
 * answer() and wrong() find cards by matching buff_zad_names[0], and rightAnswer() taps the right
 * card, closes the zoom and waits for the next screen. loaded() prepares an activity with language
 * 0 and data loaded, and DataTest uses it as well. The last tests check ReplaceDescr's masking and
 * the rules each E2_FillBuffer method keeps when it picks outsiders.
 */
package com.taldelix.taldelix;

import static com.taldelix.taldelix.MainActivity.GameModes.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import java.util.Arrays;
import java.util.Random;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Episode 2, questions, played through the running app, then the rules of its tasks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Episode2Test {
    /** Random numbers, but the next choice of a task kind is the one asked for. */
    static class Choice extends Random {
        /**
         * of is the bound of the nextInt call to steer, and kind is the value it returns, with -1
         * meaning no steering. volatile makes a write from the test visible to whichever thread
         * calls nextInt.
         */
        volatile int of = 0, kind = -1;

        @Override
        public int nextInt(int n) {
            // Only a call whose bound equals of is steered, and only once. kind goes back to -1,
            // so later calls are random again.
            if (n == of && kind >= 0) {
                int k = kind;
                kind = -1;
                return k;
            }
            return super.nextInt(n);
        }
    }

    @After
    public void stop() {
        Phone.stop();
    }

    static MainActivity.Bar answer() {
        for (int i = 0; i < MainActivity.col_bars; i++)
            if (MainActivity.bars[i].buf_elem.names == MainActivity.buff_zad_names[0]) return MainActivity.bars[i];
        throw new AssertionError("no answer on screen");
    }

    static MainActivity.Bar wrong() {
        for (int i = 0; i < MainActivity.col_bars; i++)
            if (MainActivity.bars[i].buf_elem.state > 0 && MainActivity.bars[i] != answer()) return MainActivity.bars[i];
        throw new AssertionError("no other card on screen");
    }

    /** Answers right, touches the zoom away, and waits for the next task or the win. */
    static void rightAnswer() {
        Phone.tap(answer());
        Phone.waitFor("zoom", () -> MainActivity.game_mode == ZOOM_FACE && MainActivity.game_phase > 11);
        Phone.tap(1, 1);
        // The last right answer of a level leads to LEVEL_WIN or MENU_LEVELS instead of a new
        // task, so each is accepted.
        Phone.waitFor("next", () -> MainActivity.game_mode == WAIT_ANSWER || MainActivity.game_mode == LEVEL_WIN || MainActivity.game_mode == MENU_LEVELS);
    }

    static String[] groupsOf(MainActivity.Names n) {
        String[] res = new String[n.groups.length];
        // Task texts show a multi-part group description with ", " where the data has "/", as
        // checked against zad_str below.
        for (int i = 0; i < res.length; i++) res[i] = MainActivity.groups[n.groups[i]].descr.replaceAll("/", ", ");
        return res;
    }

    @Test
    public void eachTaskKindComesWithSixCardsAndItsText() {
        SharedPreferences.Editor e = Phone.prefs().edit();
        // Saving 0 for levels 1 to 6 unlocks them, so the test can open level 6 (index 6) from the
        // menu.
        for (int i = 1; i <= 6; i++) e.putInt("e1l" + i, 0);
        e.commit();
        Phone.start(0);
        Choice choice = new Choice();
        MainActivity.rnd = choice;
        // Level 0 picks its kind with nextInt(2), and 0 there gives the one-group task whose text
        // is the group's description.
        choice.of = 2;
        choice.kind = 0;
        Phone.openLevel(1, 0);
        assertEquals(MainActivity.buff_zad_groups[0].descr.replaceAll("/", ", "), MainActivity.zad_str);
        Phone.back();
        Phone.waitFor("levels drawn", () -> MainActivity.game_mode == MENU_LEVELS && MainActivity.game_phase == 1);
        // Level 6 picks from nextInt(7). The values fed here, 0 and then 2, 5 and 6, give the
        // kinds 2, 3, 4 and 5 that the loop checks in that order.
        choice.of = 7;
        choice.kind = 0;
        Phone.tap(MainActivity.levels[1][6].x + 5, MainActivity.levels[1][6].y + 5);
        for (int kind : new int[] {2, 3, 4, 5}) {
            Phone.waitMode(WAIT_ANSWER);
            for (int i = 0; i < 6; i++) {
                // Every card of a fresh task sits on the first row, at y equal to bar_height, and
                // is in play with state 2.
                assertEquals(MainActivity.bar_height, MainActivity.bars[i].y);
                assertEquals(2, MainActivity.bars[i].buf_elem.state);
            }
            String text = MainActivity.zad_str;
            MainActivity.Names a = MainActivity.buff_zad_names[0];
            if (kind == 2) assertEquals(2, Arrays.stream(groupsOf(a)).filter(text::contains).count(), 2);
            if (kind == 3) assertEquals(Phone.app.ReplaceDescr(answer()), text);
            if (kind == 4) assertTrue(text, text.equals(Phone.app.ui_e2_zadanie4[0]) || text.equals(Phone.app.ui_e2_zadanie4[1]));
            if (kind == 5) assertTrue(text, text.startsWith(Phone.app.ui_e2_zadanie5[0]));
            choice.kind = kind == 2 ? 2 : kind == 3 ? 5 : 6;
            rightAnswer();
        }
    }

    @Test
    public void aRightAnswerZoomsAndTheNextTaskFollows() {
        Phone.play(1, 0);
        MainActivity.Bar bar = answer();
        Phone.tap(bar);
        Phone.waitFor("zoom", () -> MainActivity.game_mode == ZOOM_FACE && MainActivity.game_phase > 11);
        assertSame(bar, MainActivity.user_bar[0]);
        assertEquals(MainActivity.BarStates.SELECTED, bar.state);
        Phone.tap(1, 1);
        Phone.waitMode(WAIT_ANSWER);
        // The level starts with 12 tasks, and a right answer leaves 11.
        assertEquals(11, MainActivity.user_words);
    }

    @Test
    public void aWrongAnswerCostsAnErrorAndDropsTheCard() {
        Phone.play(1, 0);
        MainActivity.Bar bar = wrong();
        Phone.tap(bar);
        Phone.waitMode(WRONG_ANSWER);
        Phone.waitMode(WAIT_ANSWER);
        assertEquals(2, MainActivity.user_errors);
        // A wrong card leaves play (state 0) and falls below the top of the banner, at height -
        // banner_height or lower. The word count stays at 12.
        assertEquals(0, bar.buf_elem.state);
        assertTrue(bar.y >= MainActivity.height - Bomda.banner_height);
        assertEquals(12, MainActivity.user_words);
    }

    @Test
    public void answeringEveryTaskWinsTheLevel() {
        Phone.play(1, 0);
        for (int i = 0; i < 12; i++) rightAnswer();
        Phone.waitMode(MENU_LEVELS);
        // Twelve right answers with no errors save 3 stars for "e1l0" and unlock "e1l1" with 0.
        assertEquals(3, Phone.prefs().getInt("e1l0", -1));
        assertEquals(0, Phone.prefs().getInt("e1l1", -1));
    }

    @Test
    public void noErrorsLeftLosesTheLevel() {
        Phone.play(1, 0);
        for (int i = 0; i < 3; i++) {
            Phone.tap(wrong());
            // A lost level never returns to WAIT_ANSWER, so LEVEL_LOSE also ends the wait. touch_x
            // at -1 marks the touch as handled before the next tap.
            Phone.waitFor("wrong answer over", () -> MainActivity.game_mode == WAIT_ANSWER && MainActivity.touch_x == -1 || MainActivity.game_mode == LEVEL_LOSE);
        }
        Phone.waitMode(LEVEL_LOSE);
        Phone.waitMode(MENU_LEVELS);
        assertEquals(-1, Phone.prefs().getInt("e1l1", -1));
    }

    static MainActivity loaded() {
        // 9999001 is far above the current year times 1000, unlike the 1969001 that AdSettingsTest
        // uses to make its settings old.
        Phone.prefs().edit().putInt("language", 0).putInt("bomda_date", 9999001).commit();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.StartInit();
        app.SetLanguage(0);
        return app;
    }

    @Test
    public void replaceDescrMasksTheNameInTheComment() {
        MainActivity app = loaded();
        MainActivity.Bar bar = app.new Bar();
        bar.data = app.new BinData();
        bar.data.name = "Pablo Ox Einstein";
        bar.data.comment = "Pablo and Pablos met Ox Einsteins there";
        // Name words such as Pablo and Einstein, and longer words that start with them such as
        // Pablos, become five stars whatever their length. Ox stays in both forms here.
        assertEquals("***** and ***** met Ox ***** there", app.ReplaceDescr(bar));
        bar.data.name = "Pablo Einstein";
        bar.data.comment = "Young Einstein met Pablos";
        assertEquals("Young ***** met *****", app.ReplaceDescr(bar));
    }

    @Test
    public void tasksShowOneRightAnswerAmongOutsiders() {
        MainActivity app = loaded();
        for (int t = 0; t < 30; t++) {
            // A builder returns 6 when it filled all six cards. Only then are its outsiders
            // checked, and the boolean argument alternates between true and false.
            if (app.E2_FillBuffer_1(6, t % 2 == 0) == 6) {
                MainActivity.Group group = MainActivity.buff_zad_groups[0];
                for (int i = 1; i < 6; i++)
                    for (int x : MainActivity.buffer[i].names.groups) {
                        assertNotSame(group, MainActivity.groups[x]);
                        // Outsiders of a one-group task must belong neither to that group nor to
                        // any of its exceps.
                        if (group.exceps != null) for (int ex : group.exceps) assertNotEquals(ex, x);
                    }
            }
            if (app.E2_FillBuffer_2(6, t % 2 == 0) == 6) {
                String text = MainActivity.zad_str;
                for (int i = 1; i < 6; i++)
                    assertTrue(Arrays.stream(groupsOf(MainActivity.buffer[i].names)).filter(text::contains).count() < 2);
            }
            assertEquals(6, app.E2_FillBuffer_5(6));
            String country = MainActivity.zad_str.substring(app.ui_e2_zadanie5[0].length());
            for (int i = 1; i < 6; i++)
                for (int c : MainActivity.buffer[i].names.nc) assertNotEquals(country, app.nc_descrs[c][0]);
            if (app.E2_FillBuffer_4(6, false) == 6) {
                boolean earliest = MainActivity.zad_str.equals(app.ui_e2_zadanie4[0]);
                int a = MainActivity.buff_zad_names[0].b_yar;
                for (int i = 0; i < 6; i++) {
                    int b = MainActivity.buffer[i].names.b_yar;
                    assertTrue(earliest ? a <= b : a >= b);
                    // For an earliest or latest birth task, the answer's b_yar must be the
                    // smallest or largest of the six, and any two b_yar must differ by at least
                    // 150.
                    for (int j = 0; j < i; j++) assertTrue(Math.abs(b - MainActivity.buffer[j].names.b_yar) >= 150);
                }
            }
        }
        // A two-group task with too few outsiders is no task: GENERATE_ZAD tries another.
        Arrays.fill(MainActivity.buff_zad_names, null);
        MainActivity.Names[] all = app.names;
        int i = 0, filled;
        // buff_zad_names was cleared first, so the loop runs until some name gets picked as an
        // answer. With six copies of that one name, no outsider can be found.
        do {
            app.names = new MainActivity.Names[6];
            Arrays.fill(app.names, all[i++]);
            filled = app.E2_FillBuffer_2(6, true);
        } while (MainActivity.buff_zad_names[0] == null);
        // app.names is put back before the assertion, so the activity's real list is restored even
        // if the assertion fails.
        app.names = all;
        assertEquals(-1, filled);
    }
}
