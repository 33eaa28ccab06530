package com.taldelix.taldelix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The phone's part: starts MainActivity, creates its surface, and sends touches and Back. */
class Phone {
    static MainActivity app;

    /** Starts the app; on a first run answers the language dialog with lang (0 English, 1 Russian). */
    static MainActivity start(int lang) {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (SurfaceHolder.Callback cb : shadowOf(MainActivity.MSV).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(MainActivity.MSV.getHolder());
        waitFor("language dialog or menu", () -> ShadowAlertDialog.getLatestAlertDialog() != null || inMenu());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            dialog.getButton(lang == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("main menu", Phone::inMenu);
        return app;
    }

    static boolean inMenu() {
        return MainActivity.game_mode == MainActivity.GameModes.MENU && MainActivity.game_phase > 0 && MainActivity.game_phase < 1000;
    }

    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 60000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " in " + MainActivity.game_mode + " " + MainActivity.game_phase);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A press, handed on once the draw thread has taken the one before. */
    static void touch(int action, int x, int y) {
        waitFor("touch taken", () -> MainActivity.touch_x == -1);
        MainActivity.MSV.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    static boolean back() {
        return app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static void screenshot(String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            MainActivity.buf_screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
