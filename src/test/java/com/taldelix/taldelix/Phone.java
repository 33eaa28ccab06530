package com.taldelix.taldelix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The phone's part: starts MainActivity, creates its surface, and sends touches and Back. */
class Phone {
    /**
     * Set by start and cleared by stop, so stop does nothing when no start has run.
     */
    static MainActivity app;

    /** Starts the app; on a first run answers the language dialog with lang (0 English, 1 Russian). */
    static MainActivity start(int lang) {
        // The ad settings stay fresh unless a test has set their date: Bomda fetches once a process.
        if (!prefs().contains("bomda_date")) prefs().edit().putInt("bomda_date", 9999001).commit();
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's fake surface never reports creation on its own, so each registered
        // callback is told by hand; without this nothing is drawn and every wait below times out.
        for (SurfaceHolder.Callback cb : shadowOf(MainActivity.MSV).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(MainActivity.MSV.getHolder());
        // Either can come first: the dialog shows only on a first run, and a saved language goes
        // straight to the menu.
        waitFor("language dialog or menu", () -> ShadowAlertDialog.getLatestAlertDialog() != null || inMenu());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed, and clicking its button again would pick the
        // language twice.
        if (dialog != null && dialog.isShowing())
            dialog.getButton(lang == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("main menu", Phone::inMenu);
        return app;
    }

    /** The activity's preferences, where the game saves its settings and progress. */
    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; "MainActivity" is the file Activity.getPreferences uses for this
        // activity.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
    }

    /** The surface goes away, as when the app is left: the draw thread ends. */
    static void stop() {
        if (app == null) return;
        for (SurfaceHolder.Callback cb : shadowOf(MainActivity.MSV).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceDestroyed(MainActivity.MSV.getHolder());
        // The dialog record is reset so the next start cannot take this run's dialog for its own.
        app = null;
        ShadowAlertDialog.reset();
    }

    static boolean inMenu() {
        // Phase 0 and phases of 1000 or more do not count as the menu being up.
        return MainActivity.game_mode == MainActivity.GameModes.MENU && MainActivity.game_phase > 0 && MainActivity.game_phase < 1000;
    }

    static void waitFor(String what, BooleanSupplier cond) {
        // Polls for up to 60 seconds, then fails with the mode and phase reached.
        long end = System.currentTimeMillis() + 60000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " in " + MainActivity.game_mode + " " + MainActivity.game_phase);
            // The main looper is run on each turn, since posted work such as the dialog only
            // happens here; the sleep leaves time to the draw thread.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the last step posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitMode(MainActivity.GameModes mode) {
        waitFor(mode.name(), () -> MainActivity.game_mode == mode);
    }

    /** Unlocks the levels of an episode up to level, starts the app and opens that level. */
    static void play(int episode, int level) {
        SharedPreferences.Editor e = prefs().edit();
        // Levels 1 to level of the episode are written, so level 3 writes three keys; they are
        // committed before start so the app finds them when it starts.
        for (int i = 1; i <= level; i++) e.putInt(MainActivity.lvl_pref[episode] + i, 0);
        e.commit();
        start(0);
        openLevel(episode, level);
    }

    /** A press, handed on once the draw thread has taken the one before. */
    static void touch(int action, int x, int y) {
        waitFor("touch taken", () -> MainActivity.touch_x == -1);
        // Dispatched without waiting for the earlier press to be taken, this would overwrite it.
        MainActivity.MSV.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The release is held back while game_mode is USER_ANSWER.
        waitFor("press taken", () -> MainActivity.touch_x == -1 && MainActivity.game_mode != MainActivity.GameModes.USER_ANSWER);
        touch(MotionEvent.ACTION_UP, x, y);
        waitFor("release taken", () -> MainActivity.touch_x == -1);
    }

    /** From the main menu, opens a level of an episode and waits for play. */
    static void openLevel(int episode, int level) {
        // The 5-pixel offset lands inside the bar instead of on its corner.
        tap(MainActivity.bar_episode_x1 + 5, MainActivity.bar_episode_y1[episode] + 5);
        waitFor("levels drawn", () -> MainActivity.game_mode == MainActivity.GameModes.MENU_LEVELS && MainActivity.game_phase == 1);
        tap(MainActivity.levels[episode][level].x + 5, MainActivity.levels[episode][level].y + 5);
        waitFor("play", () -> MainActivity.game_mode == MainActivity.GameModes.WAIT_ANSWER);
    }

    static void tap(MainActivity.Bar bar) {
        tap(bar.x + 5, bar.y + 5);
    }

    /** Two cards on screen that share a group (same) or not. */
    static MainActivity.Bar[] pair(boolean same) {
        // j starts past i, so no card pairs with itself and each pair is tried once; the first
        // match in bar order wins.
        for (int i = 0; i < MainActivity.col_bars; i++)
            for (int j = i + 1; j < MainActivity.col_bars; j++) {
                MainActivity.Bar a = MainActivity.bars[i], b = MainActivity.bars[j];
                // Cards whose state is 0 or less are passed over.
                if (a.buf_elem.state > 0 && b.buf_elem.state > 0 && (a.buf_elem.group == b.buf_elem.group) == same)
                    return new MainActivity.Bar[] {a, b};
            }
        throw new AssertionError("no pair on screen");
    }

    /** Episode 1: answers a pair right, touches the shown answer away, and waits for play. */
    static void rightPair() {
        MainActivity.Bar[] p = pair(true);
        tap(p[0]);
        tap(p[1]);
        waitFor("right answer", () -> MainActivity.game_mode == MainActivity.GameModes.RIGHT_ANSWER && MainActivity.game_phase >= 11);
        // Any touch takes the shown answer away.
        tap(1, 1);
        // LEVEL_WIN is accepted as well, since the last pair can end the level.
        waitFor("play", () -> MainActivity.game_mode == MainActivity.GameModes.WAIT_ANSWER || MainActivity.game_mode == MainActivity.GameModes.LEVEL_WIN);
    }

    static boolean back() {
        // Gives onKeyDown's result, true where the app took the key.
        return app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static void screenshot(String name) throws Exception {
        // The target folder must exist, or FileOutputStream throws; PNG ignores the quality value.
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            MainActivity.buf_screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
