/*
 * Runs a face-matching quiz game as one full-screen activity. A DrawThread loops over a state
 * machine keyed by the static game_mode and game_phase, calls one GameMode_ method per pass to
 * draw into the off-screen buf_screen bitmap, copies that bitmap to the SurfaceView, then sleeps
 * for the static delay while polling for input. The UI thread only records touches and the back
 * key in static fields, which the draw thread picks up during that sleep through OnTouch and
 * OnKey. People, groups and faces come from the data.bin asset: LoadData parses its header into
 * Names and Group arrays, and LoadBinData later reads individual person records. Episode 0 fills a
 * grid with pairs of people who share a group for the player to match, while episode 1 builds
 * six-person questions with the E2_FillBuffer_ generators, and level stars, sound and language are
 * kept in the activity's SharedPreferences.
 */
package com.taldelix.taldelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

/**
 * Most game fields are static and are used from both the UI thread and the draw thread; touch_x,
 * touch_y and touch_act are the ones exchanged under the MainActivity.class lock, while the rest
 * are read and changed in place.
 */
public class MainActivity extends Activity {
    /**
     * Episode 0 grid sizes: levels with fewer than MAX_COL_BARS people use MIN_COL_BAR_X by
     * MIN_COL_BAR_Y bars (12), larger ones MAX_COL_BAR_X by MAX_COL_BAR_Y (27); episode 1 uses one
     * row of MIN_COL_BAR_X.
     */
    public static final int MIN_COL_BAR_X = 6;
    public static final int MAX_COL_BAR_X = 9;
    public static final int MIN_COL_BAR_Y = 2;
    public static final int MAX_COL_BAR_Y = 3;
    /**
     * 27, the size of the bars pool and of the z_bars fall order.
     */
    public static final int MAX_COL_BARS = MAX_COL_BAR_X * MAX_COL_BAR_Y;
    /**
     * Levels per episode, drawn as three difficulty rows of six; a level's row is index / 6 and
     * its column index % 6.
     */
    public static final int COL_LEVELS = 3 * 6;
    /**
     * Faces per background strip in the main menu.
     */
    public static final int COL_MENU_BMP_X = 6;
    /**
     * Length of the recent-answer history in buff_zad_names and buff_zad_groups; the episode 1
     * generators skip anyone in it, so a person is not asked about again for a while.
     */
    public static final int COL_ZAD_BUFFER = 40;
    /**
     * Native face bitmap size in pixels; every face scale factor in this class is a target size
     * divided by one of these.
     */
    public static final int BMP_FACE_WIDTH = 160;
    public static final int BMP_FACE_HEIGHT = 180;
    /**
     * Render loop: each pass draws one frame for the current mode, shows it, then waits delay
     * milliseconds while watching for input.
     */
    class DrawThread extends Thread {
        private SurfaceHolder surfaceHolder;
        private boolean runFlag = false;

        /**
         * The resources argument is not kept; only the holder is stored.
         */
        public DrawThread(SurfaceHolder surfaceHolder, Resources resources) {
            this.surfaceHolder = surfaceHolder;
        }

        /**
         * Cleared by surfaceDestroyed so run() leaves its loop after the current pass and join()
         * can return.
         */
        public void setRunning(boolean run) {
            runFlag = run;
        }

        /**
         * Handles a back press stored by onKeyDown, running on the draw thread from the wait loop
         * in run(). In the zoomed card it jumps to phase 1000, which closes the card; in the pair
         * card it jumps to 300, which removes the pair; in the levels menu it returns to MENU at
         * phase -1, skipping the -2 build pass since the strips already exist; in any other mode
         * it abandons the level for the levels menu.
         */
        public void OnKey() {
            // keyCode goes back to -1 so the same press is not handled twice, and delay 0 lets the
            // next frame run at once.
            keyCode = -1;
            delay = 0;
            if (game_mode == GameModes.ZOOM_FACE) game_phase = 1000;
            else if (game_mode == GameModes.RIGHT_ANSWER) game_phase = 300;
            else if (game_mode == GameModes.MENU_LEVELS) {
                game_mode = GameModes.MENU;
                game_phase = -1;
            }
            else {
                game_mode = GameModes.MENU_LEVELS;
                game_phase = 0;
            }
        }

        /**
         * Consumes the touch recorded by onTouchEvent and reacts by mode and phase; it is called
         * on the draw thread from the wait loop in run(), so it may change the mode in the middle
         * of a wait.
         */
        public void OnTouch()
        {
            int x, y, act;
            // The UI thread writes the touch under the same lock, so its fields are taken as one.
            synchronized (MainActivity.class)
            {
                x = touch_x;
                touch_x = -1;
                y = touch_y;
                touch_y = -1;
                act = touch_act;
            }
            // From phase 11 on the pair card is on screen, and a touch skips the typing and
            // waiting phases straight to phase 300, which removes the pair. Likewise a zoomed card
            // past phase 6 moves to phase 1000 and closes; phases 7 to 10 are the last fly frames,
            // so a touch there ends the animation early.
            if (game_mode == GameModes.RIGHT_ANSWER && game_phase >= 11) {
                playSound(2, 0.4f, 0, 0.5f);
                game_phase = 300;
                delay = 0;
                pause = false;
            }
            else if (game_mode == GameModes.ZOOM_FACE && game_phase > 6) game_phase = 1000;
            else if (game_mode == GameModes.WAIT_ANSWER)
            {
                // A press records its time for the 300 ms long-press test in GameMode_WAIT_ANSWER
                // and hit-tests only bars whose element is in play (state above 0); the first bar
                // whose rectangle strictly contains the point becomes user_bar[0].
                if (act == MotionEvent.ACTION_DOWN)
                {
                    touch_time = System.nanoTime();
                    user_bar[0] = null;
                    for (int i = 0; i < col_bars; i++)
                    {
                        if (bars[i].buf_elem.state > 0 && x > bars[i].x && y > bars[i].y && x < bars[i].x + bar_width && y < bars[i].y + bar_height)
                        {
                            user_bar[0] = bars[i];
                            break;
                        }
                    }
                    // A hit hands over to USER_ANSWER on the next pass; a press on empty space
                    // leaves the mode as it is.
                    if (user_bar[0] != null)
                    {
                        game_mode = GameModes.USER_ANSWER;
                        game_phase = 0;
                        delay = 0;
                    }
                }
                else
                {
                    // A release cancels the long press by zeroing touch_time; delay 500 keeps the
                    // tutorial condition in run() true for the next wait.
                    touch_time = 0;
                    delay = 500;
                }
            }
            else if (game_mode == GameModes.MENU_LEVELS && game_phase == 1)
            {
                // Buttons are hit-tested only in phase 1, after phase 0 has drawn them and stored
                // their x and y; locked levels (state -1) are ignored.
                user_choice = -1;
                for (int i = 0; i < COL_LEVELS; i++)
                {
                    if (levels[tek_episode][i].state >= 0 && x > levels[tek_episode][i].x && y > levels[tek_episode][i].y && x < levels[tek_episode][i].x + btn_level_w && y < levels[tek_episode][i].y + btn_level_h)
                    {
                        user_choice = i;
                        break;
                    }
                }
                if (user_choice != -1)
                {
                    playSound(1, 1.0f, 0, 1.0f);
                    // Phase 2 flashes the chosen button and phase 3 starts the level from
                    // user_choice.
                    game_phase++;
                }
            }
            else if (game_mode == GameModes.MENU && game_phase >= 0)
            {
                // The bottom-right corner is the sound icon; the new setting is saved under "snd",
                // which StartInit reads back.
                if (x >= sound_x && y >= sound_y)
                {
                    if (sound == 1)	sound = 0;
                    else
                    {
                        sound = 1;
                        playSound(1, 1.0f, 0, 1.0f);
                    }
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("snd", sound);
                    editor.commit();
                }
                else if (x >= lang_x && x < sound_x && y >= sound_y)
                {
                    // The strip between lang_x and sound_x toggles between language 0 and 1;
                    // SetLanguage reloads the data.bin text and saves the choice.
                    if (language == 1) language = 0;
                    else language = 1;
                    playSound(1, 1.0f, 0, 1.0f);
                    SetLanguage(language);
                }
                else if (x < site_x + site_width && y >= sound_y)
                {
                    // A touch in the bottom row left of site_x + site_width opens the web page in
                    // a browser.
                    playSound(1, 1.0f, 0, 1.0f);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.site.example"));
                    startActivity(browserIntent);
                }
                else if (x >= bar_episode_x1 && x <= bar_episode_x2)
                {
                    // Inside the column of the episode buttons, a y within either button picks
                    // that episode; phase 1000 of GameMode_MENU then highlights it and opens its
                    // levels.
                    for (int i = 0; i < 2; i++)
                    {
                        if (y >= bar_episode_y1[i] && y <= bar_episode_y2[i])
                        {
                            playSound(0, 1.0f, 0, 1.0f);
                            game_phase = 1000;
                            delay = 0;
                            tek_episode = i;
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Order of a pass: one GameMode_ step, copy of buf_screen to the surface, then the wait.
         * The mode methods set game_mode, game_phase and delay for the next pass.
         */
        public void run() {
            Canvas canvas;
            Canvas buf_canv = new Canvas();
            // buf_screen keeps its pixels between frames, so each mode redraws only the parts that
            // change.
            buf_canv.setBitmap(buf_screen);
            while (runFlag) {
                switch (game_mode) {
                    case WAIT_ANSWER: GameMode_WAIT_ANSWER(buf_canv); break;
                    case LOGO: GameMode_LOGO(buf_canv); break;
                    case MENU: GameMode_MENU(buf_canv); break;
                    case MENU_LEVELS: GameMode_MENU_LEVELS(buf_canv); break;
                    case START_GAME: GameMode_START_GAME(buf_canv); break;
                    case GENERATE_ZAD: GameMode_GENERATE_ZAD(buf_canv); break;
                    case USER_ANSWER: GameMode_USER_ANSWER(buf_canv); break;
                    case FALLS: GameMode_FALLS(buf_canv); break;
                    case RIGHT_ANSWER: GameMode_RIGHT_ANSWER(buf_canv); break;
                    case WRONG_ANSWER: GameMode_WRONG_ANSWER(buf_canv); break;
                    case LEVEL_WIN: GameMode_LEVEL_WIN(buf_canv); break;
                    case LEVEL_LOSE: GameMode_LEVEL_LOSE(buf_canv); break;
                    case ZOOM_FACE: GameMode_ZOOM_FACE(buf_canv); break;
                }
                canvas = null;
                try
                {
                    // lockCanvas can return null once the surface is gone; the
                    // NullPointerException from drawing is caught and that frame is dropped.
                    canvas = surfaceHolder.lockCanvas(null);
                    synchronized (surfaceHolder)
                    {
                        canvas.drawBitmap(buf_screen, 0, 0, null);
                    }
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (canvas != null)
                    {
                        try
                        {
                            surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                        catch (NullPointerException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                try
                {
                    // The wait is cut into ten slices of delay / 10 ms, and after each slice a
                    // pending touch or key is handled and the rest of the wait dropped. Example:
                    // delay 500 sleeps 50 ms at a time, so a touch is answered within about 50 ms.
                    if (delay != 0)
                    {
                        do
                        {
                            delta_delay = delay / 10;
                            tmp_delay = 0;
                            do
                            {
                                sleep(delta_delay);
                                tmp_delay += delta_delay;
                                if (touch_x != -1 && touch_y != -1)
                                {
                                    OnTouch();
                                    break;
                                }
                                else
                                {
                                    if (keyCode != -1)
                                    {
                                        OnKey();
                                        break;
                                    }
                                }
                            }
                            while (tmp_delay < delay);
                            // On the first level of episode 0, each wait that ends with delay
                            // still 500 in WAIT_ANSWER is followed by one DoHelp step, which
                            // blinks the tutorial hint.
                            if (tek_episode == 0 && tek_btn_level == 0 && delay == 500 && game_mode == GameModes.WAIT_ANSWER)
                            {
                                DoHelp(buf_canv);
                                break;
                            }
                        }
                        while (pause);
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Hosts the game surface; the draw thread lives from surfaceCreated to surfaceDestroyed, so a
     * new DrawThread is started each time the surface is created again.
     */
    public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
        private DrawThread drawThread;

        public MySurfaceView(Context context) {
            super(context);
            getHolder().addCallback(this);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            // Keeps the display awake while the game surface exists.
            MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            drawThread = new DrawThread(getHolder(), getResources());
            drawThread.setRunning(true);
            drawThread.start();
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // The sound pool is made by StartInit, which the logo may not have reached yet.
            if (sounds != null) sounds.stop(play);
            // delay and pause are zeroed so a thread in the middle of a wait leaves it after its
            // current slice, since tmp_delay is no longer below delay; the old values are put back
            // after join so the next thread resumes with the same wait and pause.
            int old_delay = delay;
            boolean old_pause = pause;
            delay = 0;
            pause = false;
            tmp_delay = 0;
            boolean retry = true;
            drawThread.setRunning(false);
            // join() is retried until it completes without interruption, so the thread has stopped
            // before the saved values are restored.
            while (retry) {
                try {
                    drawThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
            delay = old_delay;
            pause = old_pause;
        }
        /**
         * Records one touch for the draw thread; every branch returns true, so the view consumes
         * all touch events.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            int ta = event.getAction();
            // While waiting for an answer both press and release are passed on, so OnTouch can
            // time a long press; in other modes only presses are.
            if (game_mode == GameModes.WAIT_ANSWER)
            {
                if (ta != MotionEvent.ACTION_DOWN && ta != MotionEvent.ACTION_UP) return true;
            }
            else
            {
                // Outside WAIT_ANSWER and USER_ANSWER any event cancels a pending long press.
                if (game_mode != GameModes.USER_ANSWER) touch_time = 0;
                if (ta != MotionEvent.ACTION_DOWN) return true;
            }

            // The three fields are written together under the same lock OnTouch reads them with.
            synchronized (MainActivity.class)
            {
                touch_act = ta;
                touch_x = (int) event.getX();
                touch_y = (int) event.getY();
            }

            return true;
        }
    }
    /**
     * One person as read from the data.bin header by LoadData. groups holds Group indexes, the
     * first col_based_groups being the base ones used on easy settings; d1 and d2 are packed
     * ddmmyyyy values (0 when absent) and b_yar is the year of d1; nc holds nc_descrs indexes, the
     * first col_nc1 described by column 0 and the rest by column 1; offset and size locate the
     * person's record for LoadBinData.
     */
    class Names
    {
        boolean is_men;
        boolean is_fict;
        int d1, d2;
        int[] groups;
        int col_based_groups;
        int size;
        int b_yar;
        int col_nc1;
        int[] nc;
        int offset;
    }

    class MenuBtn
    {
        String  str;
        int val;
        int x;
        int y;
        int diff;
        boolean enabled;
    }

    /**
     * A slot of the game buffer. state 1 means filled but not shown, 2 shown on a bar (set by
     * SetBuffElem), 0 removed or answered; group is the Group an episode 0 pair shares, compared
     * by reference in USER_ANSWER.
     */
    class BufferElem
    {
        Names names;
        Group group;
        int state;
    }

    /**
     * A level button: state -1 locked, 0 open without stars, 1 to 3 stars earned; x and y are its
     * screen position from the last time the levels menu was drawn.
     */
    class BoxLevel
    {
        int state;
        int x, y;
    }

    /**
     * A category from data.bin. descr may hold a '/' that splits it into two lines; exceps lists
     * groups that conflict with this one, of which FillBuffer uses the first col_based_exceps;
     * filter_date is a minimum birth year (0 for none); f_fict 0 means any, 1 real, 2 fictional;
     * f_men 0 means any, 1 men, 2 women; e2_enabled is false for groups barred from episode 1.
     */
    class Group
    {
        String descr;
        int[] exceps;
        int filter_date;
        int col_based_exceps;
        boolean hard;
        boolean e2_enabled = true;
        int f_fict;
        int f_men;
    }

    /**
     * What LoadBinData reads for one person: the face bitmap plus name and comment in the
     * requested language, both left null when that language is negative.
     */
    class BinData
    {
        Bitmap bmp;
        String name;
        String comment;
    }

    /**
     * NORMAL, SELECTED and WRONG pick the bar background in RedrawBmp; FALL marks a bar moving
     * down in FALLS or LEVEL_LOSE.
     */
    enum BarStates { NORMAL, SELECTED, WRONG, FALL }

    /**
     * An on-screen tile for one buffer element. x and y are pixels, x_cell and y_cell the grid
     * cell (y_cell -1 or -2 for a bar waiting above the grid), vel the falling speed; bmp is the
     * bar's own rendered image, made by RedrawBmp, and data holds its face and texts.
     */
    class Bar
    {
        BarStates state;
        int x;
        int y;
        int x_cell;
        int y_cell;
        int vel;
        BinData data;
        Bitmap bmp;
        protected BufferElem buf_elem;
        /**
         * str[0] is the first word of the name and str[1] the rest, or null.
         */
        String[] str = new String[2];

        /**
         * Binds an element to this bar and marks it shown; data must already hold that person's
         * BinData. The name splits at the first space, so "A B C" gives "A" and "B C", and the
         * second part is dropped when hide_str2 is set.
         */
        public void SetBuffElem(BufferElem be, boolean hide_str2)
        {
            buf_elem = be;
            buf_elem.state = 2;
            String ts = data.name;
            str[1] = null;
            int pos = ts.indexOf(' ');
            if (pos < 0) str[0] = ts;
            else
            {
                str[0] = ts.substring(0, pos);
                if (!hide_str2) str[1] = ts.substring(pos + 1, ts.length());
            }
        }

        /**
         * Short info lines for the pair card: an optional fictional tag, one date line from
         * TwoDatesToString, then one line of nc entries. With col_nc1 0 all entries use column 1
         * and no label; otherwise only the first col_nc1 are listed with column 0, labelled only
         * when col_nc1 is 1. Unused slots of the five-element result stay null, which
         * DrawStringsInRect skips.
         */
        public String[] GetStrings()
        {
            String[] res = new String[5];
            int c = 0;
            int[] dmy1 = null;
            if (buf_elem.names.d1 != 0) dmy1 = ParseDate(buf_elem.names.d1);

            int[] dmy2 = null;
            if (buf_elem.names.d2 != 0) dmy2 = ParseDate(buf_elem.names.d2);

            if (buf_elem.names.is_fict)
            {
                res[c] = ui_text_info_bar[language * 5 + 0];
                c++;
            }

            // This slot gets null when both dates are absent.
            res[c] = TwoDatesToString(dmy1, dmy2, buf_elem.names.is_fict);
            c++;

            if (buf_elem.names.nc.length > 0)
            {
                StringBuilder s = new StringBuilder(30);
                int t = 0;
                int to = buf_elem.names.col_nc1;
                if (to == 0)
                {
                    to = buf_elem.names.nc.length;
                    t = 1;
                }
                for (int i = 0; i < to; i++)
                   s.append(nc_descrs[buf_elem.names.nc[i]][t] + ", ");

                int l = s.length();
                if (l > 0)
                {
                    // Cuts the trailing ", " left by the loop.
                    s.delete(l - 2, l);
                    if (buf_elem.names.col_nc1 == 1) res[c] = ui_text_info_bar[language * 5 + 3] + s.toString();
                    else res[c] = s.toString();
                }

            }

            return res;
        }

        /**
         * Longer info lines for the single card in ZOOM_FACE: fictional tag, birth date, death
         * date and up to two lines of nc entries, with null slots left for missing items.
         */
        public String[] GetStrings2()
        {
            String[] res = new String[5];
            int c = 0;
            int[] dmy1 = null;
            if (buf_elem.names.d1 != 0) dmy1 = ParseDate(buf_elem.names.d1);

            int[] dmy2 = null;
            if (buf_elem.names.d2 != 0) dmy2 = ParseDate(buf_elem.names.d2);

            if (buf_elem.names.is_fict)
            {
                res[c] = ui_text_info_bar[language * 5 + 0];
                c++;
            }

            if (dmy1 != null)
            {
                res[c] = ui_text_info_bar[language * 5 + 1] + IntToStrDate(dmy1);
                // Age up to today is added only for a real person with no death date; StrDiffDates
                // gives an empty string outside 6 to 104 years.
                if (dmy2 == null && !buf_elem.names.is_fict) res[c] += StrDiffDates(dmy1, tek_dmy);
                c++;
            }

            if (dmy2 != null)
            {
                res[c] = ui_text_info_bar[language * 5 + 2] + IntToStrDate(dmy2);
                // With both dates present the death line also gets the lifespan in years.
                if (dmy1 != null) res[c] += StrDiffDates(dmy1, dmy2);
                c++;
            }

            if (buf_elem.names.nc.length > 0)
            {
                StringBuilder[] s = new StringBuilder[2];
                if (buf_elem.names.col_nc1 > 0) s[0] = new StringBuilder(30);
                if (buf_elem.names.col_nc1 < buf_elem.names.nc.length) s[1] = new StringBuilder(30);
                for (int i = 0; i < buf_elem.names.nc.length; i++)
                {
                    if (i < buf_elem.names.col_nc1) s[0].append(nc_descrs[buf_elem.names.nc[i]][0] + ", ");
                    else s[1].append(nc_descrs[buf_elem.names.nc[i]][1] + "-");
                }
                for (int i = 0; i < 2; i++)
                {
                    if (s[i] != null)
                    {
                        int l = s[i].length();
                        s[i].delete(l - 2 + i, l);
                        res[c + i] = ui_text_info_bar[language * 5 + 3 + i] + s[i].toString();
                    }
                }
            }

            return res;
        }

        /**
         * Renders this bar's bitmap: clear to transparent, state background, face, then the name
         * in one or two lines. Bars whose element is not on a bar (state other than 2) keep their
         * old pixels.
         */
        public void RedrawBmp()
        {
            if (buf_elem.state == 2)
            {
                tmp_canvas.setBitmap(bmp);
                // trans_paint uses SRC mode with colour 0, so this rectangle erases the bitmap to
                // transparent instead of painting over it.
                tmp_canvas.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), trans_paint);
                Bitmap tbmp;
                switch (state)
                {
                    case SELECTED:
                        tbmp = bar_img_s;
                        break;
                    case WRONG:
                        tbmp = bar_img_w;
                        break;
                    default:
                        tbmp = bar_img_n;
                        break;
                }
                tmp_canvas.drawBitmap(tbmp, bar_matrix, null);
                tmp_paint.setTextSize(1.0f * width / 22);
                // The face is placed at (face_x, face_x), so its top margin equals its side
                // margin.
                tmp_matrix.setScale(scal_face, scal_face);
                tmp_matrix.postTranslate(face_x, face_x);
                tmp_canvas.drawBitmap(data.bmp, tmp_matrix, null);
                // Bars narrower than 90 px use the default typeface.
                if (bar_width >= 90)
                    tmp_paint.setTypeface(font1);
                else
                    tmp_paint.setTypeface(Typeface.DEFAULT);

                if (str[1] == null)
                {
                    // A one-word name gets a fifth of the bar width as text size and the whole
                    // text area under the face.
                    tmp_paint.setTextSize(bar_width * 1.0f / 5);
                    DrawStringInRect(tmp_canvas, 0, face_text_y, bar_width, bar_height - face_m, str[0], Color.BLACK, Color.BLACK);
                }
                else
                {
                    // Two lines share the space under the face at a sixth of the bar width, at
                    // least 7 px, each half the height less a margin. Example: bar_height 200,
                    // face_text_y 150 and face_m 8 give h = (200 - 8 - 150) / 2 - 8 = 13.
                    float fs = bar_width * 1.0f / 6;
                    if (fs < 7) fs = 7;
                    tmp_paint.setTextSize(fs);
                    int h = (bar_height - face_m - face_text_y) / 2 - face_m;
                    DrawStringInRect(tmp_canvas, 0, face_text_y, bar_width, face_text_y + h, str[0], Color.BLACK, Color.BLACK);
                    DrawStringInRect(tmp_canvas, 0, face_text_y + h + face_m, bar_width, bar_height - face_m, str[1], Color.BLACK, Color.BLACK);
                }
            }
        }

        /**
         * Removes this bar after a right answer: bars above it in the same column are set to FALL,
         * and when more words remain than there are bars, an unshown buffer element is loaded into
         * this bar, which is parked above the grid to fall in; otherwise the bar is blanked.
         */
        public void Clear()
        {
            buf_elem.state = 0;
            str[0] = str[1] = null;
            for (int i = 0; i < col_bars; i++)
            {
                if (bars[i].buf_elem.state > 0 && bars[i].x_cell == x_cell && bars[i].y_cell < y_cell) bars[i].state = BarStates.FALL;
            }
            // user_words still counts this pair here, since RIGHT_ANSWER decrements it after each
            // Clear. Example: 28 words on 27 bars, the first Clear sees 28 > 27 and refills, the
            // second sees 27 and blanks its bar.
            if (user_words > col_bars)
            {
                // Collects the indexes of filled but unshown elements (state 1).
                int[] m = new int[buffer_size];
                int m_len = 0;
                for (int i = 0; i < buffer_size; i++)
                {
                    if (buffer[i].state == 1)
                    {
                        m[m_len] = i;
                        m_len++;
                    }
                }
                state = BarStates.FALL;
                int r = rnd.nextInt(m_len);
                // The old face bitmap is recycled before the new record replaces it.
                if (data != null && data.bmp != null) data.bmp.recycle();
                data = LoadBinData(new Names[]{buffer[m[r]].names}, language)[0];
                SetBuffElem(buffer[m[r]], tek_btn_level > 11);
                RedrawBmp();
                // The bar goes to row -1 above the grid, or -2 when another bar of the same column
                // already waits at -1, so the two come down stacked.
                y_cell = -1;
                for (int i = 0; i < col_bars; i++) if (bars[i].x_cell == x_cell && bars[i].y_cell == -1 && bars[i] != this) y_cell = -2;
                y = y_cell * bar_height;
            }
            else
            {
                // With nothing left to load, the bar image is filled black and the bar stays
                // NORMAL; its element state 0 keeps it out of drawing and hit tests.
                tmp_canvas.setBitmap(bmp);
                tmp_canvas.drawColor(Color.BLACK);
                state = BarStates.NORMAL;
                data = null;
            }
        }
    }

    /**
     * States of the main loop; each has one GameMode_ method, which uses game_phase as its step
     * counter.
     */
    enum GameModes { LOGO, MENU, MENU_LEVELS, START_GAME, GENERATE_ZAD, WAIT_ANSWER, USER_ANSWER, RIGHT_ANSWER, FALLS, WRONG_ANSWER, LEVEL_WIN, LEVEL_LOSE, ZOOM_FACE }
    /**
     * Scratch drawing objects shared by all the draw code; their settings (size, colour, typeface,
     * text scale) carry over between calls, so each user sets what it needs first.
     */
    public static Paint tmp_paint = new Paint();
    public static Paint trans_paint = new Paint();
    public static Matrix tmp_matrix = new Matrix();
    public static Canvas tmp_canvas = new Canvas();
    public static AssetManager assets;
    public static Display displ;
    public static Context context;

    public static int width, height;
    public static String help_msg;
    public static final String[] msg1 = {"PRESS IN TURN", "\u041D\u0410\u0416\u041C\u0418\u0422\u0415 \u041F\u041E \u041E\u0427\u0415\u0420\u0415\u0414\u0418"};
    public static final String[] msg2 = {"HOLD 2 SECONDS", "\u0423\u0414\u0415\u0420\u0416\u0418\u0412\u0410\u0419\u0422\u0415 2 \u0421\u0415\u041A"};
    public static final String[] msg3 = {"NEXT - YOURSELF", "\u0410 \u0414\u0410\u041B\u042C\u0428\u0415 - \u0421\u0410\u041C\u041E\u0421\u0422\u041E\u042F\u0422\u0415\u041B\u042C\u041D\u041E"};
    public static final String[] msg4 = {"touch anywhere...", "\u043D\u0430\u0436\u043c\u0438\u0442\u0435 \u0432 \u043b\u044e\u0431\u043e\u0435 \u043c\u0435\u0441\u0442\u043e..."};
    /**
     * Maps 800 x 480 design artwork to the screen; set in onCreate.
     */
    public static final Matrix fon_matrix = new Matrix();
    /**
     * Back key waiting for OnKey, or -1 when none.
     */
    public static int keyCode = -1;
    public static boolean enter_in_levels_from_main_menu;
    /**
     * While true, run() repeats its whole wait after each pass.
     */
    public static boolean pause	= false;
    public static int tek_btn_level;
    public static int tek_stars;

    public static int tek_episode = 0;

    public static Bitmap fon_img, bmp_star;
    public static Bitmap bmp_site;
    public static Bitmap[] bmp_sound = new Bitmap[2];
    public static Bitmap[] bmp_lang = new Bitmap[2];
    public static final Bitmap[] menu_levels_fon = new Bitmap[2];
    public static Bitmap bar_img_n, bar_img_w, bar_img_s, ra_box;
    public static Matrix bar_matrix = new Matrix();

    /**
     * nanoTime of the press in WAIT_ANSWER, or 0 when no long press is pending.
     */
    public static long touch_time;
    /**
     * Last touch for the draw thread; x and y are -1 when none is pending, and touch_act holds the
     * MotionEvent action.
     */
    public static int touch_x = -1, touch_y = -1, touch_act = 0;
    /**
     * Milliseconds run() waits after the current frame, 0 for none; tmp_delay and delta_delay are
     * the wait loop's counters.
     */
    public static int delay = 0, tmp_delay, delta_delay;
    /**
     * Milliseconds since LEVEL_LOSE last released a batch of falling bars.
     */
    public static int delay_fall;
    public static Random rnd;
    /**
     * Stream id of the last SoundPool.play, stopped before the next clip.
     */
    public static int play;

    /**
     * Off-screen frame every mode draws into; copied whole to the surface each pass.
     */
    public static Bitmap buf_screen;
    /**
     * 1 plays sounds, 0 mutes; also the index into bmp_sound.
     */
    public static int sound = 1;
    public static SharedPreferences settings;
    /**
     * Level index touched in the levels menu; START_GAME copies it into tek_btn_level.
     */
    public static int user_choice;
    public static Bomda bmd;

    protected static SoundPool sounds;
    public static int[] idSound;
    public static GameModes game_mode;
    public static int game_phase;
    /**
     * Level layout: col_bars is col_bar_x * col_bar_y bars in use; buffer_size is the number of
     * filled buffer elements; user_words counts people still to clear (episode 0) or tasks left
     * (episode 1); user_errors counts errors still allowed and start_errors its starting value;
     * old_bar_width and old_bar_height keep the last bar size so START_GAME can reuse bar bitmaps.
     */
    public static int col_bars, col_bar_x, col_bar_y, buffer_size, bar_width, bar_height, old_bar_width = 0, old_bar_height = 0, user_words, user_errors, start_errors;

    /**
     * Bars outlined by the tutorial in DoHelp; help_phase is its step and help_blink alternates
     * outlined and plain frames.
     */
    public static final Bar[] help_bars = new Bar[2];
    public static int help_phase;
    public static boolean help_blink = true;
    /**
     * user_bar[0] is the bar being answered; in episode 0 user_bar[1] is the earlier selected
     * partner.
     */
    public static Bar[] user_bar = new Bar[2];
    public static int col_z_bars;
    public static int col_menu_bmp_y;
    /**
     * Name indexes currently drawn in the menu strips, checked by FillLineBmp against repeats;
     * col_menu_noms_screen is its length.
     */
    public static int[] menu_noms_screen;
    public static int col_menu_noms_screen;

    public static final String[] win_str = {"WELL DONE", "\u041c\u041e\u041b\u041e\u0414\u0415\u0426"};
    /**
     * Preference key prefixes per episode; a level's stars are stored under prefix + level index.
     */
    public static final String[] lvl_pref = {"l", "e1l"};
    public static final String[] episode_string = {"Episode ", "\u042d\u043F\u0438\u0437\u043E\u0434 "};
    public static final String[] str_episode = new String[2];
    public static final String[] ui_str_difficultes = {"easy", "hard", "nightmare", "\u043D\u043E\u0432\u0438\u0447\u043E\u043A", "\u0432\u0435\u0442\u0435\u0440\u0430\u043D", "\u044D\u043A\u0441\u0442\u0440\u0430\u0441\u0435\u043D\u0441"};
    /**
     * Level buttons of both episodes, filled from preferences in StartInit.
     */
    public static final BoxLevel[][] levels = new BoxLevel[2][COL_LEVELS];
    /**
     * Vertical extents of the two episode buttons in the main menu; both span bar_episode_x1 to
     * bar_episode_x2.
     */
    public static final int[] bar_episode_y1 = new int[2];
    public static final int[] bar_episode_y2 = new int[2];
    public static int bar_episode_x1, bar_episode_x2;
    public static int menu_bmp_w;
    public static int menu_bmp_h;
    public static int info_bar_width;

    /**
     * Question text for episode 1, set by a generator or, when left null, by ReplaceDescr.
     */
    public static String zad_str;
    /**
     * Episode 0 buffer size per level column (tek_btn_level % 6); 28 and above use the 9 x 3 grid.
     */
    public static final int[] levels_vals = {12, 16, 20, 28, 34, 40};
    /**
     * Episode 1 task count per level column.
     */
    public static final int[] levels_vals2 = {12, 16,20, 24, 28, 32};
    public static float scal_face, scal_menu_bmp;
    public static int color_bar_info;
    public static int menu_scroll_y;
    public static int btn_level_h;
    public static int btn_level_w;
    /**
     * Face layout inside a bar, set by START_GAME: face_x is the left and top margin, face_m the
     * vertical spacing, face_text_y the top of the name area.
     */
    public static int face_m, face_x, face_text_y;
    /**
     * Drop-shadow offset in px, at least 1, set in StartInit.
     */
    int shadow;

    public static String toast_text;
    public static int lang_x, site_x;

    public static int site_width;
    public static int sound_x, sound_y, sound_m;
    public static Bitmap[] menu_bmps;

    public static int language;
    /**
     * nc description pairs from LoadData: [i][0] and [i][1] are two forms of entry i in the
     * current language.
     */
    public String[][] nc_descrs;
    public static String[] ra_str = new String[2];

    /**
     * Card and box layout shared by ZOOM_FACE, RIGHT_ANSWER, LEVEL_WIN and GENERATE_ZAD, each
     * setting what it uses in its first phase; ra_dx and ra_dy hold per-frame position steps and
     * ra_scal_delta the per-frame scale step.
     */
    public static int ra_w1, ra_h1, ra_h2, ra_margin_x, ra_margin_y, ra_face_y, ra_face_width, ra_face_margin, ra_face_height, ra_text_len;
    public static int[] ra_face_x = new int[3];
    public static float ra_box_scal_x, ra_box_scal_y, ra_face_scal, ra_scal_delta;
    public static float[] ra_dx = new float[2], ra_dy = new float[2];
    /**
     * Indexed language * 2 + r, where r 0 asks for the earliest birth and 1 for the latest.
     */
    public final String[] ui_e2_zadanie4 = {"One of them was born before the others?", "One of them was born later than others?",
            "\u041a\u0442\u043e \u0438\u0437 \u043d\u0438\u0445 \u0440\u043e\u0434\u0438\u043b\u0441\u044f \u0440\u0430\u043d\u044c\u0448\u0435 \u043e\u0441\u0442\u0430\u043b\u044c\u043d\u044b\u0445?",
            "\u041a\u0442\u043e \u0438\u0437 \u043d\u0438\u0445 \u0440\u043e\u0434\u0438\u043b\u0441\u044f \u043f\u043e\u0437\u0436\u0435 \u043e\u0441\u0442\u0430\u043b\u044c\u043d\u044b\u0445?"};
    public final String[] ui_e2_zadanie5 = {"Citizenship: ", "\u0413\u0440\u0430\u0436\u0434\u0430\u043d\u0441\u0442\u0432\u043e "};

    public static String[] fail_str = {"FAIL", "\u041d\u0415\u0423\u0414\u0410\u0427\u0410"};
    public static final String[] str_user_error = {"ERROR: ", "\u041e\u0428\u0418\u0411\u041e\u041a: "};
    public static final String[] str_user_words = {"MAN: ", "\u0427\u0415\u041b: "};
    public static final String[] str_title_game = {"THOUSAND PEOPLE", "\u0422\u042b\u0421\u042f\u0427\u0410 \u041b\u042e\u0414\u0415\u0419"};
    public static final String str_close_level = "?";

    /**
     * Groups in data.bin order; Names.groups and Group.exceps hold indexes into this array.
     */
    public static Group[] groups;
    public Names[] names;
    /**
     * Byte length of the data.bin header, summed by LoadData; the per-person records start right
     * after it.
     */
    public int begin_offset;
    /**
     * Recent answers, newest at index 0, pushed by AddZad; buff_zad_names[0] is the right answer
     * of the current episode 1 task.
     */
    public static Group[] buff_zad_groups = new Group[COL_ZAD_BUFFER];
    public static Names[] buff_zad_names = new Names[COL_ZAD_BUFFER];
    /**
     * Today's day, month and year, set in StartInit for age values.
     */
    public static final int[] tek_dmy = new int[3];
    /**
     * Five labels per language, taken as language * 5 + k: 0 the fictional tag, 1 birth, 2 death,
     * 3 and 4 the two nc lines.
     */
    public static final String[] ui_text_info_bar = {"fictional character", "Born: ", "Death: ", "Country: ", "Nat: ",
                                               "\u0432\u044b\u043c\u044b\u0448\u043b\u0435\u043d\u043d\u044b\u0439 \u043f\u0435\u0440\u0441\u043e\u043d\u0430\u0436",
                                               "\u0420\u043e\u0436\u0434: ", "\u0421\u043c\u0435\u0440\u0442\u044c: ",
                                               "\u0421\u0442\u0440\u0430\u043d\u0430: ", "\u041d\u0430\u0446: "};
    /**
     * Twelve month names per language, taken as language * 12 + month - 1.
     */
    public static final String[] ui_text_months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
            "\u044f\u043d\u0432", "\u0444\u0435\u0432", "\u043c\u0430\u0440\u0442", "\u0430\u043f\u0440",
            "\u043c\u0430\u044f", "\u0438\u044e\u043d\u044f", "\u0438\u044e\u043b\u044f", "\u0430\u0432\u0433",
            "\u0441\u0435\u043d\u0442", "\u043e\u043a\u0442", "\u043d\u043e\u044f\u0431", "\u0434\u0435\u043a"};
    public static final String[] ui_text_BC = {" BC", " \u0434\u043e \u043d.\u044d."};
    public static final String[] ui_text_AD = {" AD", " \u043d.\u044d."};
    /**
     * Lookup table for DecodeBinWord.
     */
    public static final char[] buks = {'\u0410', '\u0411', '\u0412', '\u0413', '\u0414', '\u0415', '\u0416', '\u0417', '\u0418',
            '\u0419', '\u041a', '\u041b', '\u041c', '\u041d', '\u041e', '\u041f', '\u0420', '\u0421', '\u0422',
            '\u0423', '\u0424', '\u0425', '\u0426', '\u0427', '\u0428', '\u0429', '\u042a', '\u042b', '\u042c',
            '\u042d', '\u042e', '\u042f'};
    /**
     * Pool of all bars, allocated in StartInit; a level uses the first col_bars. z_bars lists the
     * falling bars for FALLS.
     */
    public static final Bar[] bars = new Bar[MAX_COL_BARS];
    public static final int[] z_bars = new int[MAX_COL_BARS];

    /**
     * MAX_BUFFER_SIZE is its last entry, 40, which sizes the buffer array.
     */
    public static int[] level_vals = {12, 16, 20, 24, 28, 32, 36, 40};
    public static final int MAX_BUFFER_SIZE = level_vals[level_vals.length - 1];
    public static final BufferElem[] buffer = new BufferElem[MAX_BUFFER_SIZE];
    /**
     * How many bars LEVEL_LOSE drops per batch.
     */
    public static int cols_to_fall;
    /**
     * Speed gained per frame by falling bars, in px.
     */
    public static int acceleration;
    public static final Matrix[] icon_matrix = new Matrix[3];
    /**
     * Lets hide_action_bar run hideActionBar on the UI thread.
     */
    private final Runnable run_hide_action_bar = new Runnable() {
        @Override
        public void run() {
            hideActionBar();
        }
    };

    public static Typeface font1;
    public AlertDialog.Builder langDialog;
    /**
     * Sets up shared state and the view, then leaves the game to the draw thread in LOGO mode; the
     * heavy loading happens later in StartInit on that thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rnd = new Random();
        assets = getResources().getAssets();
        context = getApplicationContext();
        settings = getPreferences(MODE_PRIVATE);

        displ = getWindowManager().getDefaultDisplay();
        // From KitKat the real display size is used, which includes the system bars that
        // hideActionBar hides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Point size = new Point();
            displ.getRealSize(size);
            width = size.x;
            height = size.y;
        }
        else
        {
            width = displ.getWidth();
            height = displ.getHeight();
        }
        // The logo is loaded only on screens at least 400 px wide; without it GameMode_LOGO draws
        // text.
        if (width >= 400) fon_img = LoadImage("logo.png");
        MSV = new MySurfaceView(this);

        DisplayMetrics dm = new DisplayMetrics();
        displ.getMetrics(dm);
        // At 400 dp and wider the surface is wrapped in a RelativeLayout together with the view
        // bmd provides, if it has one.
        if (width / dm.density >= 400)
        {
            bmd = new Bomda(this, true, dm);
            rl = new RelativeLayout(this);
            rl.addView(MSV);
            if (bmd.adView != null)
                rl.addView(bmd.adView, bmd.adParams);
            setContentView(rl);
        }
        else
        {
            bmd = new Bomda(this, false, dm);
            setContentView(MSV);
        }

        // Scale from the 800 x 480 design size; 1280 x 720 gives 1.6 by 1.5.
        fon_matrix.setScale(width * 1.0f / 800, height * 1.0f / 480);
        // RGB_565 frame with no alpha, copied as is in run().
        buf_screen = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        game_mode = GameModes.LOGO;
        game_phase = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bmd.onDestroy();
        // Ends the process, so every static field starts from scratch on the next launch.
        System.exit(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bmd.onPause();
    }

    @Override
    protected void onResume() {
        // Re-applies immersive mode each time the activity comes back.
        hideActionBar();
        super.onResume();
        bmd.onResume();
    }

    public void hideActionBar()
    {
        // The immersive flags exist from KitKat; older systems keep their bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Variant for the draw thread; the view change itself runs on the UI thread.
     */
    public void hide_action_bar()
    {
        runOnUiThread(run_hide_action_bar);
    }

    /**
     * Back presses during play are passed to the draw thread through keyCode and consumed; in LOGO
     * and MENU the default handling applies.
     */
    @Override
    public boolean onKeyDown(int code, KeyEvent event)
    {
        boolean res;
        if (code == KeyEvent.KEYCODE_BACK && game_mode != GameModes.LOGO && game_mode != GameModes.MENU)
        {
            keyCode = code;
            res = true;
        }
        else res = super.onKeyDown(code, event);

        return res;
    }

    /**
     * Switches the text language: data.bin is parsed again in that language, names are reshuffled,
     * episode labels rebuilt and the choice saved under "language".
     */
    public void SetLanguage(int lang)
    {
        language = lang;
        // LoadData builds new groups, names and nc_descrs arrays, so objects held from the earlier
        // arrays are no longer the ones in them.
        LoadData(language);
        // 20 passes give 20 * names.length random swaps.
        RandomSwapNames(20);
        UpdateStrEpisodes();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("language", language);
        editor.commit();
    }

    public static MySurfaceView MSV;
    public static RelativeLayout rl;
    /**
     * Start-up over several passes: phase 0 shows the logo, phase 1 runs StartInit, phase 2 waits
     * for a language, phase 3 enters the menu.
     */
    public void GameMode_LOGO(Canvas canvas)
    {
        // Phase 0 only draws and returns, so the logo reaches the screen before the slow StartInit
        // of the next pass.
        if (game_phase == 0)
        {
            if (fon_img != null) canvas.drawBitmap(fon_img, fon_matrix, null);
            else
            {
                tmp_paint.setTextSize(1.0f * width / 7);
                DrawStringInRect(canvas, 0, 0, width, height, "LOADING", Color.DKGRAY, Color.WHITE);
            }
            game_phase++;
        }
        else
        {
            if (game_phase == 1)
            {
                StartInit();
                game_phase++;
            }
            if (game_phase == 2)
            {
                // language stays -1 until the dialog posted by StartInit sets it; this phase
                // repeats every 300 ms until then.
                if (language < 0)
                {
                    delay = 300;
                    return;
                }
                else
                {
                    SetLanguage(language);
                    game_phase++;
                }
            }

            if (game_phase == 3)
            {
                game_mode = GameModes.MENU;
                // Phase -2 makes GameMode_MENU build its strips first; the 1000 ms wait keeps the
                // logo up a little longer.
                game_phase = -2;
                delay = 1000;
            }
        }
    }

    /**
     * Fills menu strips with greyed random faces: lines holds consecutive strip indexes, and for
     * each of them COL_MENU_BMP_X people are picked and their faces drawn side by side, then
     * washed with translucent white.
     */
    public void FillLineBmp(int[] lines)
    {
        int len = lines.length;
        int nc = COL_MENU_BMP_X * len;
        int[] noms = new int[nc];
        for (int i = 0; i < noms.length; i++)
        {
            // Each pick starts at a random index and steps forward, wrapping at the end, until it
            // finds a person with base groups who is not already on screen.
            noms[i] = rnd.nextInt(names.length);
            boolean ok;
            do
            {
                ok = names[noms[i]].col_based_groups > 0;
                if (ok)
                {
                    for (int j = 0; j < col_menu_noms_screen; j++)
                    {
                        if (noms[i] == menu_noms_screen[j])
                        {
                            ok = false;
                            break;
                        }
                    }
                }

                if (!ok)
                {
                    noms[i]++;
                    if (noms[i] >= names.length) noms[i] = 0;
                }
            }
            while (!ok);

            // Records the pick at its on-screen slot; the slots of the given lines are contiguous
            // because the lines are consecutive.
            menu_noms_screen[lines[0] * COL_MENU_BMP_X + i] = noms[i];
        }

        Names[] nm = new Names[noms.length];
        for (int i = 0; i < noms.length; i++) nm[i] = names[noms[i]];
        // Language -1 makes LoadBinData skip the texts and decode only the faces.
        BinData[] tmp_bmps = LoadBinData(nm, -1);

        // Saturation 0 turns the faces grey, alpha 99 of 255 lightens them, and the white
        // rectangle over the strip lightens it further.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        for (int i = 0; i < len; i++)
        {
            int nom = lines[i];
            tmp_canvas.setBitmap(menu_bmps[nom]);
            tmp_canvas.drawColor(Color.WHITE);
            tmp_paint.setColorFilter(f);
            tmp_paint.setAlpha(99);
            for (int j = 0; j < COL_MENU_BMP_X; j++)
            {
                tmp_matrix.setScale(scal_menu_bmp, scal_menu_bmp);
                tmp_matrix.postTranslate(j * menu_bmp_w, 0);
                // Face j of line i sits at x = j * menu_bmp_w, scaled from the 160 px face width
                // to the strip cell.
                tmp_canvas.drawBitmap(tmp_bmps[i * COL_MENU_BMP_X + j].bmp, tmp_matrix, tmp_paint);
            }
            tmp_paint.setColor(Color.WHITE);
            tmp_paint.setAlpha(99);
            tmp_canvas.drawRect(0, 0, width, menu_bmp_h, tmp_paint);
        }

        // The source faces are recycled once drawn into the strips.
        for (int i = 0; i < tmp_bmps.length; i++) if (tmp_bmps[i] != null) tmp_bmps[i].bmp.recycle();
    }

    /**
     * Builds the two episode labels with a completion percentage counted over the leading levels
     * with stars, stopping at the first level without. Example: 9 of 18 gives " (50%)"; 0 gives no
     * suffix.
     */
    public void UpdateStrEpisodes()
    {
        for (int i = 0; i < 2; i++)
        {
            int proc = 0;
            for (int j = 0; j < levels[i].length; j++)
                if (levels[i][j].state >= 1) proc++;
            else break;
            proc = (int) (100.0f * proc / levels[i].length);
            str_episode[i] = episode_string[language] + String.valueOf(i + 1);
            if (proc > 0) str_episode[i] += " (" + String.valueOf(proc) + "%)";
        }
    }

    /**
     * Main menu. Phase -2 builds the scrolling face strips and the button layout, phase -1 resets
     * the scroll, phases 0 to 19 each draw one scrolled frame, and phase 1000 (set by OnTouch)
     * highlights the chosen episode and opens its levels.
     */
    public void GameMode_MENU(Canvas canvas)
    {
        if (game_phase == -2)
        {
            menu_bmp_w = width / COL_MENU_BMP_X;
            menu_bmp_h = menu_bmp_w * BMP_FACE_HEIGHT / BMP_FACE_WIDTH;
            scal_menu_bmp = 1.0f * menu_bmp_w / BMP_FACE_WIDTH;
            // Enough strips to cover the screen plus one spare to scroll in. Example: 800 x 480
            // gives cells of 133 x 149, ceil(480 / 149) = 4 visible strips and 5 bitmaps.
            col_menu_bmp_y = (int) Math.ceil(1.0f * height / menu_bmp_h);
            menu_bmps = new Bitmap[col_menu_bmp_y + 1];
            for (int i = 0; i < menu_bmps.length; i++)
                menu_bmps[i] = Bitmap.createBitmap(width, menu_bmp_h, Bitmap.Config.RGB_565);

            // All strips but the spare are filled now; the spare is filled just before it shows.
            int[] t = new int[menu_bmps.length - 1];
            for (int i = 0; i < t.length; i++) t[i] = i;
            col_menu_noms_screen = menu_bmps.length * COL_MENU_BMP_X;
            menu_noms_screen = new int[col_menu_noms_screen];
            FillLineBmp(t);

            int bar_episode_w = (int) (0.4f * width);
            bar_episode_x1 = (width - bar_episode_w) / 2;
            bar_episode_x2 = bar_episode_x1 + bar_episode_w;
            int me = (int) (0.05f * height);
            // fon_img here is the title image loaded by StartInit; its height is scaled from the
            // 480 px design height.
            int tmp_h_title = (int) (1.0f * height / 480 * fon_img.getHeight());
            // The two episode buttons split the height under the title, with three margins of 5 %
            // of the height.
            int bar_episode_h = (height - tmp_h_title - me * 3) / 2;
            bar_episode_y1[0] = tmp_h_title + me;
            bar_episode_y1[1] = tmp_h_title + bar_episode_h + me * 2;
            bar_episode_y2[0] = bar_episode_y1[0] + bar_episode_h;
            bar_episode_y2[1] = bar_episode_y1[1] + bar_episode_h;

            game_phase++;
        }

        if (game_phase == -1)
        {
            tmp_paint.setTypeface(font1);
            UpdateStrEpisodes();
            menu_scroll_y = 0;
            game_phase++;
            // This 100 ms wait stays in force for all scroll frames, since they do not change
            // delay.
            delay = 100;
        }

        if (game_phase >= 0 && game_phase < 1000)
        {
            int len = menu_bmps.length;
            // The top of the spare strip has reached the bottom edge, so it is filled just before
            // it scrolls into view.
            if ((len - 1) * menu_bmp_h - menu_scroll_y == height)
                FillLineBmp(new int[] {len - 1});

            // After a whole strip has scrolled off, the strips rotate up by one and the scroll
            // restarts; -1 becomes 0 with the increment at the end of this frame.
            if (menu_scroll_y >= menu_bmp_h)
            {
                Bitmap tb = menu_bmps[0];
                int l = menu_bmps.length - 1;
                for (int i = 0; i < l; i++) menu_bmps[i] = menu_bmps[i + 1];
                menu_bmps[l] = tb;
                menu_scroll_y = -1;
            }

            for (int i = 0; i < len; i++)
            {
                int tmp_y = menu_bmp_h * i - menu_scroll_y;
                if (tmp_y < height)  canvas.drawBitmap(menu_bmps[i], 0, tmp_y, null);
            }
            for (int i = 0; i < 2; i++)
            {
                tmp_paint.setColor(Color.DKGRAY);
                tmp_paint.setAlpha(99);
                tmp_paint.setTextSize(1.0f * width / 20);
                canvas.drawRect(bar_episode_x1, bar_episode_y1[i], bar_episode_x2, bar_episode_y2[i], tmp_paint);
                DrawStringInRect(canvas, bar_episode_x1, bar_episode_y1[i], bar_episode_x2, bar_episode_y2[i], str_episode[i], Color.BLACK, Color.WHITE);
            }

            canvas.drawBitmap(bmp_sound[sound], icon_matrix[1], null);
            canvas.drawBitmap(bmp_lang[language], icon_matrix[0], null);
            canvas.drawBitmap(bmp_site, icon_matrix[2], null);

            // The phase cycles through 0 to 19, keeping this branch active until a touch sets
            // 1000.
            game_phase++;
            if (game_phase >= 20) game_phase = 0;
            // The title is drawn last, over the strips.
            canvas.drawBitmap(fon_img, fon_matrix, null);
            menu_scroll_y++;
        }
        else if (game_phase == 1000)
        {
            // reset clears the colour filter and alpha left on tmp_paint by the strip code.
            tmp_paint.reset();
            tmp_paint.setTypeface(font1);
            tmp_paint.setColor(Color.BLUE);
            canvas.drawRect(bar_episode_x1, bar_episode_y1[tek_episode], bar_episode_x2, bar_episode_y2[tek_episode], tmp_paint);
            tmp_paint.setTextSize(1.0f * width / 20);
            DrawStringInRect(canvas, bar_episode_x1, bar_episode_y1[tek_episode], bar_episode_x2, bar_episode_y2[tek_episode], str_episode[tek_episode], Color.BLACK, Color.WHITE);
            tmp_paint.reset();
            enter_in_levels_from_main_menu = true;
            game_mode = GameModes.MENU_LEVELS;
            game_phase = 0;
            delay = 1000;
        }
    }

    /**
     * Level select. Phase 0 draws the grid, phase 1 idles on 1000 ms waits while OnTouch looks for
     * a button, phase 2 flashes the chosen one and phase 3 starts the level.
     */
    public void GameMode_MENU_LEVELS(Canvas canvas)
    {
        if (game_phase != 1)
        {
            if (game_phase == 0)
            {
                // bmd.showFullScreen runs when this menu is reached any other way than from the
                // main menu, such as after a level.
                if (!enter_in_levels_from_main_menu) bmd.showFullScreen();
                enter_in_levels_from_main_menu = false;
                canvas.drawBitmap(menu_levels_fon[tek_episode], fon_matrix, null);
                tmp_paint.setTypeface(font1);

                bmd.hideBanner();

                // Layout: 5 % margins, three rows of (height - 4 margins) / 3, and six buttons
                // with seven 1 % gaps. Example: height 480 gives margins of 24 and rows of 128.
                int menu_p	= (int) (0.05f * height);
                int menu_w	= width - menu_p * 2;
                int menu_h	= (height - menu_p * 4) / 3;
                int btn_m = (int) (0.01f * menu_w);
                btn_level_w = (menu_w - btn_m * 7) / 6;

                float ts1 = 0.2f * menu_h;
                tmp_paint.setTextSize(ts1);
                tmp_paint.setTextScaleX(2);
                // fs stands in for the caption height, 80 % of its text size; the buttons take the
                // rest of the row.
                int fs = (int) (0.8f * tmp_paint.getTextSize());
                btn_level_h = menu_h - btn_m * 3 - fs;
                float ts2 = 0.5f * btn_level_h;
                int btn_y = btn_m * 2 + fs;
                // Stars fit the height left under the number label; star_p spaces three stars
                // evenly across a button.
                int star_size = (int) (btn_level_h - 1.5f * ts2);
                float star_scal = 1.0f * star_size / bmp_star.getWidth();
                int star_p = (btn_level_w - star_size * 3) / 4;

                for (int i = 0; i < 3; i++)
                {
                    // A row is skipped when its first level is locked; the inner loop stops at the
                    // first locked level and no later row is drawn after that, which holds because
                    // LEVEL_WIN unlocks levels one after another.
                    if (levels[tek_episode][i * 6].state < 0) break;
                    int tmp_y = (i + 1) * menu_p + i * menu_h;
                    tmp_paint.setStyle(Paint.Style.STROKE);
                    tmp_paint.setColor(Color.WHITE);
                    tmp_paint.setAlpha(99);
                    canvas.drawRect(menu_p, tmp_y, width - menu_p, tmp_y + menu_h, tmp_paint);
                    tmp_paint.setTextSize(ts1);
                    tmp_paint.setTextScaleX(2);
                    tmp_paint.setColor(Color.BLACK);
                    // Caption drawn in black, then in white offset by shadow, giving a drop
                    // shadow.
                    canvas.drawText(ui_str_difficultes[language * 3 + i], menu_p + btn_m, tmp_y + btn_m + fs, tmp_paint);
                    tmp_paint.setColor(Color.WHITE);
                    canvas.drawText(ui_str_difficultes[language * 3 + i], menu_p + btn_m + shadow, tmp_y + btn_m + fs + shadow, tmp_paint);
                    tmp_paint.setStyle(Paint.Style.FILL_AND_STROKE);

                    tmp_y += btn_y;
                    int j;
                    for (j = 0; j < 6; j++)
                    {
                        int n = i * 6 + j;
                        if (levels[tek_episode][n].state >= 0)
                        {
                            int tmp_x	= menu_p + btn_m * (j + 1) + btn_level_w * j;
                            tmp_paint.setColor(Color.BLACK);
                            tmp_paint.setAlpha(99);
                            canvas.drawRect(tmp_x, tmp_y, tmp_x + btn_level_w, tmp_y + btn_level_h, tmp_paint);
                            tmp_paint.setColor(Color.WHITE);
                            tmp_paint.setAlpha(99);
                            canvas.drawRect(tmp_x + shadow, tmp_y + shadow, tmp_x + btn_level_w + shadow, tmp_y + btn_level_h + shadow, tmp_paint);
                            int idx = i * 6 + j;
                            // Button position kept for the hit test in OnTouch.
                            levels[tek_episode][idx].x = tmp_x;
                            levels[tek_episode][idx].y = tmp_y;
                            tmp_paint.setTextSize(ts2);
                            tmp_paint.setTextScaleX(2);
                            DrawStringInRect(canvas, tmp_x, tmp_y, tmp_x + btn_level_w, tmp_y + btn_level_h - star_size, String.valueOf(idx + 1), Color.BLACK, Color.WHITE);
                            // One star per star earned, spaced star_p apart along the bottom of
                            // the button.
                            for (int k = 1; k <= levels[tek_episode][idx].state; k++)
                            {
                                tmp_matrix.setScale(star_scal, star_scal);
                                tmp_matrix.postTranslate(tmp_x + k * star_p + (k - 1) * star_size, tmp_y + btn_level_h - star_size - btn_m);
                                canvas.drawBitmap(bmp_star, tmp_matrix, null);
                            }
                        }
                        else break;
                    }
                    if (j != 6) break;
                }
                game_phase++;
                // Phase 1 draws nothing; its 1000 ms waits only give OnTouch chances to run.
                delay = 1000;
            }

            if (game_phase == 2)
            {
                int x = levels[tek_episode][user_choice].x;
                int y = levels[tek_episode][user_choice].y;
                tmp_paint.setColor(Color.WHITE);
                canvas.drawRect(x, y, x + btn_level_w, y + btn_level_h, tmp_paint);
                // A 200 ms flash of the chosen button before the level starts.
                delay = 200;
                game_phase++;
            }
            else if (game_phase == 3)
            {
                game_mode = GameModes.START_GAME;
                game_phase = 0;
                delay = 0;
            }
        }
    }

    /**
     * Shuffles the first buffer_size elements, then loads faces and texts for the first col_bars
     * and binds them to the bars; the rest stay in state 1 for Clear to bring in later.
     */
    public void PrepareBufferAndBars()
    {
        // Each pass swaps a random element with element 0.
        for (int i = 0; i < buffer_size; i++)
        {
            int r = rnd.nextInt(buffer_size);
            BufferElem be = buffer[r];
            buffer[r] = buffer[0];
            buffer[0] = be;
        }

        Names[] noms = new Names[col_bars];
        for (int i = 0; i < col_bars; i++) noms[i] = buffer[i].names;
        // One LoadBinData call reads all needed records in a single forward pass over data.bin.
        BinData[] mass_data = LoadBinData(noms, language);
        for (int i = 0; i < col_bars; i++)
        {
            // The previous face bitmap of the bar is recycled before being replaced.
            if (bars[i].data != null && bars[i].data.bmp != null) bars[i].data.bmp.recycle();
            bars[i].data = mass_data[i];
            bars[i].SetBuffElem(buffer[i], tek_btn_level > 11);
            bars[i].RedrawBmp();
        }
    }

    /**
     * Sets up a level from user_choice: grid size, counts and bar geometry; episode 0 then fills
     * the buffer and draws the grid, while episode 1 passes on to GENERATE_ZAD.
     */
    public void GameMode_START_GAME(Canvas canvas)
    {
        hideActionBar();
        tek_btn_level = user_choice;
        bmd.loadFullScreen();

        if (tek_episode == 0)
        {
            canvas.drawColor(Color.BLACK);
            // Example: level column 3 gives a buffer of 28, not below 27, so the 9 x 3 grid of 27
            // bars is used with 28 people to clear and 28 / 4 = 7 errors allowed; column 0 gives
            // 12 on the 6 x 2 grid and 3 errors.
            buffer_size = levels_vals[tek_btn_level % 6];
            if (buffer_size < MAX_COL_BARS)
            {
                col_bar_x = MIN_COL_BAR_X;
                col_bar_y = MIN_COL_BAR_Y;
            }
            else
            {
                col_bar_x = MAX_COL_BAR_X;
                col_bar_y = MAX_COL_BAR_Y;
            }
            if (col_bar_y > MAX_COL_BAR_Y) col_bar_y = MAX_COL_BAR_Y;
            col_bars = col_bar_x * col_bar_y;
            bar_height = (height - bmd.banner_height - 2 / col_bar_y) / col_bar_y;
            user_words = buffer_size;
            user_errors = user_words / 4;
        }
        else
        {
            buffer_size = 6;
            col_bar_x = MIN_COL_BAR_X;
            col_bar_y = 1;
            col_bars = 6;
            // Episode 1 bars are half the playing height; the six sit in the second row, under the
            // question box.
            bar_height = (height - bmd.banner_height - 1) / 2;
            user_words = levels_vals2[tek_btn_level % 6];
            user_errors = user_words / 4;
        }
        start_errors = user_errors;
        bar_width = width / col_bar_x;
        // bar_matrix stretches the bar background images to the bar size for RedrawBmp.
        float scal_x = 1.0f * bar_width / bar_img_n.getWidth();
        float scal_y = 1.0f * bar_height / bar_img_n.getHeight();
        bar_matrix.setScale(scal_x, scal_y);

        if (acceleration < 1) acceleration = 1;

        for (int i = 0; i < col_bars; i++)
        {
            // Bar bitmaps are kept from the last level when the bar size has not changed.
            if (old_bar_width != bar_width || old_bar_height != bar_height || bars[i].bmp == null)
            {
                if (bars[i].bmp != null) bars[i].bmp.recycle();
                bars[i].bmp = Bitmap.createBitmap(bar_width, bar_height, Bitmap.Config.ARGB_8888);
            }
            if (tek_episode == 0)
            {
                bars[i].x_cell = i % col_bar_x;
                bars[i].y_cell = i / col_bar_x;
                bars[i].x = bars[i].x_cell * bar_width;
                bars[i].y = bars[i].y_cell * bar_height;
            }
            bars[i].state = BarStates.NORMAL;
        }

        // The used part of the buffer is reset before filling.
        for (int i = 0; i < buffer_size; i++) buffer[i].state = 0;
        // Faces take 80 % of the bar height, capped at 92 % of the bar width. Example: bar_height
        // 200 gives (int) 160 / 180 = 0.889 and a 142 px face, which on an 88 px wide bar is cut
        // to 0.92 * 88 / 160 = 0.506.
        scal_face = 1.0f * (int) (0.8f * bar_height) / BMP_FACE_HEIGHT;
        int face_width = (int) (scal_face * BMP_FACE_WIDTH);
        if (face_width > 0.92f * bar_width)
        {
            scal_face = 0.92f * bar_width / BMP_FACE_WIDTH;
            face_width = (int) (scal_face * BMP_FACE_WIDTH);
        }
        face_x = (bar_width - face_width) / 2;
        int face_height = (int) (scal_face * BMP_FACE_HEIGHT);
        // face_m is a sixth of the height the face leaves free; names start two margins below the
        // face.
        face_m = (bar_height - face_height) / 6;
        face_text_y = face_m * 2 + face_height;

        if (tek_episode == 0)
        {
            int tmp;
            do
            {
                // FillBuffer returns fewer than buffer_size when it runs out of pairs, so it is
                // retried until full; levels of the first row use the easy rules.
                tmp = FillBuffer(tek_btn_level < 6);
            }
            while (tmp != buffer_size);
            PrepareBufferAndBars();

            for (int i = 0; i < col_bars; i++) canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
            // Draws the three info bars under the play area.
            for (int i = 0; i < 3; i++) RedrawInfoBar(canvas, i, Color.TRANSPARENT, null);

            game_mode = GameModes.WAIT_ANSWER;
            delay = 500;
        }
        else
        {
            game_mode = GameModes.GENERATE_ZAD;
            delay = 0;
        }
        old_bar_width = bar_width;
        old_bar_height = bar_height;
        user_bar[0] = null;
        user_bar[1] = null;
        help_phase = 0;
        game_phase = 0;
        // bmd.showBanner is called here only for episode 0; GENERATE_ZAD calls it for episode 1
        // once its task is on screen.
        if (tek_episode == 0) bmd.showBanner();
        System.gc();
    }

    /**
     * Draws the question box across the top of the screen at height ra_h2, then the text inside
     * it. The local ra_margin_x and ra_margin_y hide the static fields of the same name.
     */
    public void E2_DrawTextZadanie(Canvas canvas, String text)
    {
        int ra_margin_x = 0;
        int ra_margin_y	= 2;
        float ra_box_scal_x = 1.0f * width / ra_box.getWidth();
        float ra_box_scal_y = 1.0f * ra_h2 / ra_box.getHeight();
        tmp_matrix.setScale(ra_box_scal_x, ra_box_scal_y);
        tmp_matrix.postTranslate(ra_margin_x, ra_margin_y);
        canvas.drawBitmap(ra_box, tmp_matrix, null);

        if (text != null)
        {
            // Text size is the screen width over a divisor picked from the text length: 5 for two
            // characters, such as a two-digit count, 7 up to 12, 14 above 12, 18 above 50.
            int l = 7;
            if (text.length() == 2) l = 5;
            if (text.length() > 12) l = 14;
            if (text.length() > 50) l = 18;
            tmp_paint.setTypeface(font1);
            tmp_paint.setTextSize(1.0f * width / l);
            ra_margin_x = (int) (0.01f * width);
            DrawTextInRect(tmp_paint, canvas, ra_margin_x, ra_margin_y, width - ra_margin_x, ra_margin_y + ra_h2, text);
        }
    }

    /**
     * Builds the question text from the answer's comment by replacing each word that starts with a
     * prefix of one of the answer's name words with *****, matching regardless of case.
     */
    public String ReplaceDescr(Bar bar)
    {
        String[] words = bar.data.name.split(" ");
        for (int i = 0; i < words.length; i++)
        {
            int l = words[i].length();
            int n = 0;
            // Name words are cut to a prefix, one character off when longer than 4 and two when 8
            // or longer, so comment words that only share that prefix are masked too. Example: a
            // 9-letter word is searched by its first 7 letters.
            if (l > 4)	n++;
            if (l >= 8) n++;
            words[i] = words[i].substring(0, l - n).toUpperCase();
        }

        String s = bar.data.comment;
        StringBuffer str = new StringBuffer(s.toUpperCase());
        StringBuffer str2= new StringBuffer(s);
        for (int i = 0; i < words.length; i++)
        {
            // Prefixes of three characters or fewer are not searched.
            if (words[i].length() > 3)
            {
                int ndx = -1;
                do
                {
                    ndx = str.indexOf(words[i], ndx + 1);
                    if (ndx != -1)
                    {
                        // The mask runs from the match to the next space, or to the end, covering
                        // the whole comment word.
                        int ndx2 = str.indexOf(" ", ndx + 1);
                        if (ndx2 < 0) ndx2 = str.length();
                        // str is masked along with str2, so ndx and ndx2 stay positions in both,
                        // whatever order the name's words come in.
                        str2.replace(ndx, ndx2, "*****");
                        str.replace(ndx, ndx2, "*****");
                    }
                }
                while (ndx != -1);
            }
        }
        return str2.toString();
    }

    /**
     * Episode 1 task set-up. Phase 0 picks a task type and fills six elements, the following
     * phases drop the bars in one after another and then show the question, and phase 1000 hands
     * over to WAIT_ANSWER.
     */
    public void GameMode_GENERATE_ZAD(Canvas canvas)
    {
        if (game_phase == 0)
        {
            user_bar[0] = null;
            user_bar[1] = null;
            // Old references are dropped before a generator refills the buffer.
            for (int i = 0; i < buffer.length; i++)
            {
                buffer[i].names = null;
                buffer[i].group = null;
            }
            do
            {
                RandomSwapNames(1);
                // First-row levels use types 1 and 3 at even odds; later levels use type 2 with
                // odds 2/7, type 3 3/7, type 4 1/7 and type 5 1/7. A failed generator returns -1,
                // below 6, and the loop draws again.
                if (tek_btn_level < 6)
                {
                    int r = rnd.nextInt(2);
                    if (r == 0) buffer_size = E2_FillBuffer_1(6, tek_btn_level > 2);
                    else buffer_size = E2_FillBuffer_3(6, tek_btn_level / 3);
                }
                else
                {
                    int r = rnd.nextInt(7);
                    if (r < 2) buffer_size = E2_FillBuffer_2(6, tek_btn_level > 8);
                    if (r >= 2 && r < 5) buffer_size = E2_FillBuffer_3(6, tek_btn_level / 3);
                    if (r == 5) buffer_size = E2_FillBuffer_4(6, tek_btn_level % 6 > 2);
                    if (r == 6) buffer_size = E2_FillBuffer_5(6);
                }
                col_bar_x = buffer_size;
                col_bars = buffer_size;
                // On first-row levels the task is also drawn again if any of its six people has no
                // base groups.
                if (tek_btn_level < 6 && buffer_size == 6)
                    for (int i = 0; i < buffer_size; i++)
                        if (buffer[i].names.col_based_groups == 0)
                        {
                            buffer_size = 0;
                            break;
                        }
            }
            while (buffer_size < 6);
            PrepareBufferAndBars();
            // Type 3 leaves zad_str null; the question is then the answer's masked comment.
            if (zad_str == null)
            {
                for (int i = 0; i < col_bars; i++)
                {
                    if (bars[i].buf_elem.names == buff_zad_names[0])
                    {
                        zad_str = ReplaceDescr(bars[i]);
                        break;
                    }
                }
            }

            ra_margin_x = 0;
            ra_margin_y	= 2;
            // Equal gaps between and around the bars: m = (width - 6 * bar_width) / 7.
            int m = (width - col_bar_x * bar_width) / (col_bar_x + 1);
            for (int i = 0; i < col_bars; i++)
            {
                bars[i].x = (i + 1) * m + bar_width * i;
                // Bars start just above the top and fall into the second row.
                bars[i].y = -ra_margin_y;
                bars[i].state = BarStates.NORMAL;
                bars[i].RedrawBmp();
            }

            canvas.drawColor(Color.BLACK);
            for (int i = 0; i < 3; i++) RedrawInfoBar(canvas, i, Color.TRANSPARENT, null);
            ra_h2 = bar_height - ra_margin_y * 2;
            // Fall step per frame, about a sixth of the distance; the last step snaps to
            // bar_height.
            ra_dy[0] = (bar_height - bars[0].y) / 6;
            game_phase++;
            delay = 20;
        }

        if (game_phase > 0 && game_phase < 100)
        {
            tmp_paint.setColor(Color.BLACK);
            // Only the two top bar rows are cleared each frame.
            canvas.drawRect(0, 0, width, bar_height * 2, tmp_paint);
            int arg = game_phase - 1;
            for (int i = 0; i < col_bars; i++)
            {
                // Bar i moves from frame 3i and lands on frame 3i + 6, starting three frames after
                // the bar before it. With six bars the last lands at frame 21 and the question
                // appears at frame 23, when arg + 1 reaches (6 + 2) * 3; a game_phase above 36
                // also ends the animation.
                if (arg >= i * 3 && arg <= (i + 2) * 3)
                {
                    if (arg == (i + 2) * 3)
                    {
                        bars[i].y = bar_height;
                        playSound(4, 0.1f, 0, 2f);
                    }
                    else bars[i].y += ra_dy[0];
                }
                if (arg >= i * 3)
                    canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
            }
            game_phase++;

            if (game_phase <= 36 && arg + 1 != (col_bars + 2) * 3) E2_DrawTextZadanie(canvas, null);
            else
            {
                E2_DrawTextZadanie(canvas, zad_str);
                game_phase = 1000;
            }
        }
        else if (game_phase == 1000)
        {
            // bmd.showBanner is called once the task is on screen.
            bmd.showBanner();
            game_mode = GameModes.WAIT_ANSWER;
            game_phase = 0;
            delay = 500;
        }
    }

    /**
     * Checks an episode 1 answer; the right person is buff_zad_names[0], recorded by the
     * generator. A right answer reveals the full name, takes the bar out of the task and opens its
     * card; a wrong one costs an error.
     */
    public void GameMode_E2_USER_ANSWER(Canvas canvas)
    {
        game_phase = 0;
        if (buff_zad_names[0] == user_bar[0].buf_elem.names)
        {
            user_bar[0].state = BarStates.SELECTED;
            user_bar[0].RedrawBmp();
            canvas.drawBitmap(user_bar[0].bmp, user_bar[0].x, user_bar[0].y, null);
            playSound(2, 1.0f, 0, 0.5f);
            // SetBuffElem with false restores a second name part hidden on harder levels and sets
            // state 2; the next line sets 0 so the bar is left out of later drawing and hit tests.
            user_bar[0].SetBuffElem(user_bar[0].buf_elem, false);
            user_bar[0].buf_elem.state = 0;
            game_mode = GameModes.ZOOM_FACE;
            delay = 200;
        }
        else
        {
            playSound(3, 1.0f, 0, 1.5f);
            game_mode = GameModes.WRONG_ANSWER;
            delay = 50;
            user_errors--;
        }
    }

    /**
     * Episode 0: touching a bar while no other is selected toggles its selection, and touching one
     * while another is selected compares their groups. FillBuffer gives both members of a pair the
     * same Group object, so the check is by reference.
     */
    public void GameMode_USER_ANSWER(Canvas canvas)
    {
        if (tek_episode == 1) GameMode_E2_USER_ANSWER(canvas);
        else
        {
            game_mode = GameModes.WAIT_ANSWER;
            game_phase = 0;
            delay = 500;
            boolean find = false;
            int i = 0;
            // When the touched bar is itself selected the search is skipped and the bar is
            // deselected below.
            if (user_bar[0].state != BarStates.SELECTED)
            {
                for (i = 0; i < col_bars; i++)
                {
                    if (bars[i].state == BarStates.SELECTED)
                    {
                        find = true;
                        break;
                    }
                }
            }
            if (!find)
            {
                // No partner selected: toggle this bar.
                if (user_bar[0].state == BarStates.NORMAL) user_bar[0].state = BarStates.SELECTED;
                else user_bar[0].state = BarStates.NORMAL;
                user_bar[0].RedrawBmp();
                canvas.drawBitmap(user_bar[0].bmp, user_bar[0].x, user_bar[0].y, null);
                playSound(2, 1.0f, 0, 1.0f);
            }
            else
            {
                // bars[i] is the other selected bar found by the search.
                user_bar[1] = bars[i];
                game_phase = 0;
                delay = 50;
                if (bars[i].buf_elem.group == user_bar[0].buf_elem.group)
                {
                    user_bar[0].state = BarStates.SELECTED;
                    user_bar[0].RedrawBmp();
                    canvas.drawBitmap(user_bar[0].bmp, user_bar[0].x, user_bar[0].y, null);
                    playSound(2, 1.0f, 0, 0.5f);
                    game_mode = GameModes.RIGHT_ANSWER;
                    bmd.hideBanner();
                }
                else
                {
                    playSound(3, 1.0f, 0, 1.5f);
                    game_mode = GameModes.WRONG_ANSWER;
                    user_errors--;
                }
            }
        }
    }

    /**
     * Opens the card of the single selected bar once a press has been held 300 ms (300,000,000
     * ns). A press on a bar with none selected has just selected it in USER_ANSWER, so holding it
     * zooms it; holding an already selected bar deselects it and opens nothing.
     */
    public void GameMode_WAIT_ANSWER(Canvas canvas)
    {
        if (touch_time != 0 && System.nanoTime() - touch_time >= 300000000)
        {
            int col = 0, nom = 0;
            for (int i = 0; i < col_bars; i++)
            {
                if (bars[i].state == BarStates.SELECTED)
                {
                    nom = i;
                    col++;
                }
            }
            if (col == 1)
            {
                user_bar[0] = bars[nom];
                game_mode = GameModes.ZOOM_FACE;
                delay = 0;
                game_phase = 0;
            }
        }
    }

    /**
     * Zooms one face into a card. Phase 0 computes the layout, phases 1 to 10 move and scale the
     * face from its bar to the card, phase 11 draws the card, and phase 1000 closes it; in episode
     * 1 phases 12 to 17 close it on their own at 1000 ms each, while episode 0 waits for a touch
     * or the back key.
     */
    public void GameMode_ZOOM_FACE(Canvas canvas)
    {
        if (game_phase == 0)
        {
            bmd.hideBanner();
            // Tutorial step 5 (hold to zoom) moves to 6 when the zoomed bar is the one outlined.
            if (tek_episode == 0 && help_phase == 5 && help_bars[0] == user_bar[0]) help_phase++;
            playSound(7, 0.7f, 0, 1.0f);
            int bar_y = height - bmd.banner_height;
            // Episode 1 cards are taller, leaving room under the face for the comment.
            if (tek_episode == 0) ra_h1 = (int) (0.7f * bar_y);
            else ra_h1 = (int) (0.9f * bar_y);
            ra_margin_x = (int) (0.1f * width);
            ra_margin_y	= (bar_y - ra_h1) / 2;
            ra_w1 = width - ra_margin_x * 2;
            ra_face_margin = (int) (0.04f * ra_h1);
            if (tek_episode == 0) ra_face_height = ra_h1 - ra_face_margin * 2;
            else ra_face_height = ra_h1 - ra_face_margin * 10;
            ra_face_scal = 1.0f * ra_face_height / BMP_FACE_HEIGHT;
            ra_face_width = (int) (ra_face_scal * BMP_FACE_WIDTH);
            ra_face_y = ra_margin_y + ra_face_margin;
            ra_face_x[0] = ra_margin_x + ra_face_margin;
            ra_box_scal_x = 1.0f * ra_w1 / ra_box.getWidth();
            ra_box_scal_y = 1.0f * ra_h2 / ra_box.getHeight();
            // Per-frame step towards the target, a tenth of the distance in whole pixels; frame k
            // draws at the bar position minus k steps.
            ra_dx[0] = (user_bar[0].x - ra_face_x[0]) / 10;
            ra_dy[0] = (user_bar[0].y - ra_face_y) / 10;
            // The scale also moves linearly, reaching ra_face_scal at frame 10.
            ra_scal_delta = (ra_face_scal - scal_face) / 10;
            game_phase++;
            delay = 0;
        }

        if (game_phase < 11)
        {
            int bar_y = height - bmd.banner_height;
            tmp_paint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, width, bar_y, tmp_paint);
            if (tek_episode == 1) E2_DrawTextZadanie(canvas, zad_str);
            for (int i = 0; i < col_bars; i++) if (bars[i].buf_elem.state > 0) canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
            float tek_scal = scal_face + ra_scal_delta * game_phase;
            tmp_matrix.setScale(tek_scal, tek_scal);
            tmp_matrix.postTranslate(user_bar[0].x - ra_dx[0] * game_phase, user_bar[0].y - ra_dy[0] * game_phase);
            canvas.drawBitmap(user_bar[0].data.bmp, tmp_matrix, null);
            game_phase++;
        }
        else
        {
            if (game_phase == 11)
            {
                tmp_paint.setColor(Color.BLACK);
                tmp_paint.setAlpha(99);
                // Three passes of alpha-99 black darken the background more than one would.
                for (int i = 0; i < 3; i++) canvas.drawRect(0, 0, width, height - bmd.banner_height, tmp_paint);
                float scal_x = 1.0f * ra_w1 / ra_box.getWidth();
                float scal_y = 1.0f * ra_h1 / ra_box.getHeight();
                tmp_matrix.setScale(scal_x, scal_y);
                tmp_matrix.postTranslate(ra_margin_x, ra_margin_y);
                canvas.drawBitmap(ra_box, tmp_matrix, null);
                if (width > 480) tmp_paint.setTypeface(font1);
                else tmp_paint.setTypeface(Typeface.DEFAULT);
                tmp_paint.setTextSize(1.0f * width / 12);
                // tw is the text column right of the face; th is a fifth of the card or face
                // height, the name taking two th rows and the info lines following.
                int tw = ra_w1 - ra_face_width - ra_face_margin * 3;
                int th;
                if (tek_episode == 0) th = ra_h1 / 5;
                else  th = (ra_margin_y * 2 + ra_face_height) / 5;
                tmp_matrix.setScale(ra_face_scal, ra_face_scal);
                tmp_matrix.postTranslate(ra_face_x[0], ra_face_y);
                canvas.drawBitmap(user_bar[0].data.bmp, tmp_matrix, null);
                int tx = ra_margin_x + ra_face_width + ra_face_margin * 2;
                if (user_bar[0].str[1] == null) DrawStringInRect(canvas, tx, ra_face_y, tx + tw, ra_face_y + th * 2, user_bar[0].str[0], Color.WHITE, Color.BLACK);
                else
                {
                    for (int j = 0; j < 2; j++)
                        DrawStringInRect(canvas, tx, ra_face_y + j * th, tx + tw, ra_face_y + th + j * th, user_bar[0].str[j], Color.WHITE, Color.BLACK);
                }
                tmp_paint.setTextSize(1.0f * width / 30);

                DrawStringsInRect(canvas, tx, ra_face_y + th * 2, tx + tw, user_bar[0].GetStrings2());

                if (tek_episode == 1)
                {
                    tmp_paint.setColor(Color.DKGRAY);
                    tmp_paint.setTextScaleX(1.0f);
                    int tmp_y2 = ra_margin_y + ra_face_margin * 2 + ra_face_height;
                    DrawTextInRect(tmp_paint, canvas, ra_margin_x + ra_face_margin, tmp_y2, width - ra_margin_x - ra_face_margin, tmp_y2 + ra_face_margin * 7, user_bar[0].data.comment);
                }

                delay = 1000;
                game_phase++;
                // The middle info bar shows the touch prompt.
                RedrawInfoBar(canvas, 1, Color.TRANSPARENT, msg4[language]);
            }
            else if (game_phase > 11 && game_phase < 18 && tek_episode == 1)
            {
                game_phase++;
                // Episode 1 reaches 1000 after six more 1000 ms passes.
                if (game_phase == 18) game_phase = 1000;
            }
            else if (game_phase == 1000)
            {
                playSound(2, 0.4f, 0, 0.5f);
                RedrawInfoBar(canvas, 1, Color.TRANSPARENT, null);
                user_bar[0].state = BarStates.NORMAL;
                user_bar[0].RedrawBmp();
                int bar_y = height - bmd.banner_height;
                tmp_paint.setColor(Color.BLACK);
                canvas.drawRect(0, 0, width, bar_y, tmp_paint);

                for (int i = 0; i < col_bars; i++)
                    if (bars[i].buf_elem.state > 0) canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
                // Episode 0 returns to the grid; the zoomed bar stays in play.
                if (tek_episode == 0)
                {
                    bmd.showBanner();
                    game_mode = GameModes.WAIT_ANSWER;
                    game_phase = 0;
                    delay = 500;
                }
                else
                {
                    // Episode 1 counts one task done and either wins the level or builds the next
                    // task, first showing the number left in the question box.
                    user_words--;
                    if (user_words < 1)
                    {
                        canvas.drawColor(Color.BLACK);
                        game_mode = GameModes.LEVEL_WIN;
                        game_phase = 0;
                        delay = 0;
                    }
                    else
                    {
                        int all = levels_vals2[tek_btn_level % 6];
                        // Halfway through any level but the first, bmd.showFullScreen is called;
                        // 16 tasks trigger it at 8 left.
                        if (tek_btn_level > 0 && user_words == all / 2) bmd.showFullScreen();
                        tmp_paint.setColor(Color.BLACK);
                        canvas.drawRect(0, 0, width, height - bmd.banner_height, tmp_paint);
                        tmp_paint.setTextSize(1.0f * width / 5);
                        E2_DrawTextZadanie(canvas, String.valueOf(user_words));
                        game_mode = GameModes.GENERATE_ZAD;
                        game_phase = 0;
                        delay = 0;
                    }
                }
            }
        }
    }

    /**
     * Splits str into lines that fit width, breaking only at spaces: from the start of the
     * remaining text it backs off space by space until the head fits, records that break relative
     * to the remaining tail, and repeats on the tail. A text with no usable break, or needing 10
     * breaks, comes back as one line. Example with room for two letters: "aa bb cc" gives breaks 2
     * and 2 (cumulative 2 and 4) and lines "aa", "bb", "cc".
     */
    public String[] DivString(Paint paint, String str, int width)
    {
        float tw = GetTextWidth(paint, str);
        String[] res;
        if (tw <= width || str.indexOf(' ') < 0) res = new String[]{str};
        else
        {
            int[] div = new int[10];
            int div_len = 0;
            int pos_space;
            String tstr = str;
            do
            {
                String tmp_str = tstr;
                pos_space = tmp_str.length();
                do
                {
                    // Each lastIndexOf finds the next space to the left of the last try; with none
                    // left no head fits, so the whole text is returned.
                    pos_space = tmp_str.lastIndexOf(' ', pos_space);
                    if (pos_space == -1)
                    {
                        res = new String[]{str};
                        return res;
                    }
                    tmp_str = tstr.substring(0, pos_space);
                    tw = GetTextWidth(paint, tmp_str);
                }
                while (tw > width);
                div[div_len] = pos_space;
                div_len++;
                if (div_len >= 10)
                {
                    res = new String[]{str};
                    return res;
                }
                tstr = tstr.substring(pos_space + 1);
                tw = GetTextWidth(paint, tstr);
            }
            while (tw > width);
            if (div_len == 0) res = new String[]{str};
            else
            {
                // positions were relative to the remaining tail; make them absolute
                for (int i = 1; i < div_len; i++) div[i] += div[i - 1];
                res = new String[div_len + 1];
                // Line i starts after the i spaces already skipped, which is why i is added to
                // both cumulative positions.
                for (int i = 0; i < div_len; i++)
                {
                    if (i == 0) res[i] = str.substring(0, div[i]);
                    else res[i] = str.substring(div[i - 1] + i, div[i] + i);
                }
                res[div_len] = str.substring(div[div_len - 1] + div_len);
            }
        }
        return res;
    }

    /**
     * Baselines for col lines spread evenly over height: gap = (height - col * text_size) / (col +
     * 1), and line i sits at (i + 1) * (gap + text_size). Example: height 100 and two lines of
     * size 20 give gap 20 and baselines 40 and 80.
     */
    public int[] CalcHeights(float height, int col, float text_size)
    {
        int[] res = new int[col];
        float h_ = 1.0f * (height - col * text_size) / (col + 1);
        for (int i = 0; i < col; i++) res[i] = (int) ((i + 1) * h_ + (i + 1) * text_size);
        return res;
    }

    /**
     * Wraps str with DivString and draws each line centred in the box; 75 % of the text size
     * stands in for the line height.
     */
    public void DrawTextInRect(Paint paint, Canvas canvas, int x1, int y1, int x2, int y2, String str)
    {
        float ts = 0.75f * paint.getTextSize();
        int wid = x2 - x1;
        String[] ss = DivString(paint, str, wid);
        int[] hs = CalcHeights(y2 - y1, ss.length, ts);
        for (int i = 0; i < ss.length; i++)
        {
            float tw = GetTextWidth(paint, ss[i]);
            int dx = (int) (wid - tw) / 2;
            canvas.drawText(ss[i], x1 + dx, hs[i] + y1, paint);
        }
    }

    /**
     * Splits a group description at its first '/' into two card lines; the second is null when
     * there is no '/'.
     */
    public String[] GroupToStrings(Group g)
    {
        String[] res = new String[2];
        String tmp_str = g.descr;

        int p = tmp_str.indexOf('/');
        if (p < 0)
        {
            res[0]	= tmp_str;
            res[1]	= null;
        }
        else
        {
            res[0] = tmp_str.substring(0, p);
            res[1]	= tmp_str.substring(p + 1);
        }
        return res;
    }

    /**
     * Shows a matched pair. Phase 0 orders the pair left to right and lays out two cards, phases 1
     * to 10 fly both faces in, phase 11 draws the cards, phases 12 onward type out the group name
     * one character per 20 ms frame, phases 290 to 299 wait 1000 ms each, and phase 300 removes
     * the pair.
     */
    public void GameMode_RIGHT_ANSWER(Canvas canvas)
    {
        if (game_phase == 0)
        {
            if (help_phase == 6) help_phase++;
            RedrawInfoBar(canvas, 1, Color.TRANSPARENT, msg4[language]);
            playSound(7, 0.7f, 0, 1.0f);
            int bar_y = height - bmd.banner_height;
            // The bar from the lower column goes to the left card.
            if (user_bar[0].x_cell > user_bar[1].x_cell)
            {
                Bar tmp_bar = user_bar[0];
                user_bar[0] = user_bar[1];
                user_bar[1] = tmp_bar;
            }
            ra_str = GroupToStrings(user_bar[0].buf_elem.group);
            ra_h1 = (int) (0.6f * bar_y);
            ra_h2 = (int) (0.34f * bar_y);
            ra_margin_x = (int) (0.02f * width);
            ra_margin_y	= (bar_y - ra_h1 - ra_h2) / 3;
            ra_w1 = (width - ra_margin_x * 3) / 2;
            ra_face_margin = (int) (0.04f * ra_h1);
            // Faces take 70 % of the card height less margins; the left face sits at the inner,
            // right edge of its card and the right face at the inner, left edge of its card.
            ra_face_height = (int) (0.7f * ra_h1 - ra_face_margin * 2);
            ra_face_scal = 1.0f * ra_face_height / BMP_FACE_HEIGHT;
            ra_face_width = (int) (ra_face_scal * BMP_FACE_WIDTH);
            ra_face_y = ra_margin_y + ra_face_margin;
            ra_face_x[0] = ra_margin_x + ra_w1 - ra_face_margin - ra_face_width;
            ra_face_x[1] = ra_margin_x * 2 + ra_w1 + ra_face_margin;
            ra_box_scal_x = 1.0f * (width - ra_margin_x * 2) / ra_box.getWidth();
            ra_box_scal_y = 1.0f * ra_h2 / ra_box.getHeight();
            for (int i = 0; i < 2; i++)
            {
                ra_dx[i] = (user_bar[i].x - ra_face_x[i]) / 10;
                ra_dy[i] = (user_bar[i].y - ra_face_y) / 10;
            }
            ra_scal_delta = (ra_face_scal - scal_face) / 10;

            // Hidden second name parts are shown on levels above 11; SetBuffElem also sets state
            // 2, which is overwritten just below.
            if (tek_btn_level > 11)
            {
                user_bar[0].SetBuffElem(user_bar[0].buf_elem, false);
                user_bar[1].SetBuffElem(user_bar[1].buf_elem, false);
            }
            // State 0 leaves both bars out of the redraw loop below, so only their flying faces
            // are drawn.
            user_bar[0].buf_elem.state = 0;
            user_bar[1].buf_elem.state = 0;
            delay = 0;
            game_phase++;
        }

        if (game_phase < 11)
        {
            int bar_y = height - bmd.banner_height;
            tmp_paint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, width, bar_y, tmp_paint);
            for (int i = 0; i < col_bars; i++)
                if (bars[i].buf_elem.state > 0) canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
            float tek_scal = scal_face + ra_scal_delta * game_phase;

            for (int i = 0; i < 2; i++)
            {
                tmp_matrix.setScale(tek_scal, tek_scal);
                tmp_matrix.postTranslate(user_bar[i].x - ra_dx[i] * game_phase, user_bar[i].y - ra_dy[i] * game_phase);
                canvas.drawBitmap(user_bar[i].data.bmp, tmp_matrix, null);
            }
            game_phase++;
        }
        else if (game_phase == 11)
        {
            tmp_paint.setColor(Color.BLACK);
            tmp_paint.setAlpha(99);
            for (int i = 0; i < 3; i++) canvas.drawRect(0, 0, width, height - bmd.banner_height, tmp_paint);
            float scal_x = 1.0f * ra_w1 / ra_box.getWidth();
            float scal_y = 1.0f * ra_h1 / ra_box.getHeight();
            tmp_matrix.setScale(scal_x, scal_y);
            tmp_matrix.postTranslate(ra_margin_x, ra_margin_y);
            canvas.drawBitmap(ra_box, tmp_matrix, null);
            tmp_matrix.setScale(scal_x, scal_y);
            tmp_matrix.postTranslate(ra_margin_x * 2 + ra_w1, ra_margin_y);
            canvas.drawBitmap(ra_box, tmp_matrix, null);
            // tw2 is the card width inside its margins, th a fifth of the face height, tmp_y the
            // top of the comment area under the face.
            int tw2 = ra_w1 - ra_face_margin * 2;
            int th = ra_face_height / 5;
            int tmp_y = ra_margin_y + ra_face_margin * 2 + ra_face_height;

            if (width > 480) tmp_paint.setTypeface(font1);
            else tmp_paint.setTypeface(Typeface.DEFAULT);

            for (int i = 0; i < 2; i++)
            {
                tmp_matrix.setScale(ra_face_scal, ra_face_scal);
                tmp_matrix.postTranslate(ra_face_x[i], ra_face_y);
                canvas.drawBitmap(user_bar[i].data.bmp, tmp_matrix, null);
                int tmp_x, tmp_x2;
                // Left card: text starts at the card's left edge and the face is on the right;
                // right card: face on the left and text after it. tmp_x2 is the comment's left
                // edge in both.
                if (i == 0)
                {
                    tmp_x  = ra_margin_x + ra_face_margin;
                    tmp_x2 = tmp_x;
                }
                else
                {
                    tmp_x2 = width - ra_margin_x - tw2 - ra_face_margin;
                    tmp_x  = tmp_x2 + ra_face_width + ra_face_margin;
                }
                tmp_paint.setColor(Color.BLACK);
                tmp_paint.setTextSize(1.0f * width / 23);
                tmp_paint.setTextScaleX(1.0f);
                if (user_bar[i].str[1] == null) DrawStringInRect(canvas, tmp_x, ra_margin_y + ra_face_margin, tmp_x + tw2 - ra_face_width - ra_face_margin, ra_margin_y + ra_face_margin + th * 2, user_bar[i].str[0], Color.BLACK, Color.BLACK);
                else
                {
                    for (int j = 0; j < 2; j++)
                        DrawStringInRect(canvas, tmp_x, ra_margin_y + ra_face_margin + j * th, tmp_x + tw2 - ra_face_width - ra_face_margin, ra_margin_y + ra_face_margin + th + j * th, user_bar[i].str[j], Color.BLACK, Color.BLACK);
                }

                tmp_paint.setTextSize(1.0f * width / 40);
                tmp_paint.setTextScaleX(1.0f);
                DrawStringsInRect(canvas, tmp_x, ra_margin_y + ra_face_margin + th * 2, tmp_x + tw2 - ra_face_width - ra_face_margin, user_bar[i].GetStrings());
                tmp_paint.setColor(Color.DKGRAY);
                tmp_paint.setTextScaleX(1.0f);
                int tmp_y2 = ra_margin_y + ra_h1 - ra_face_margin;
                DrawTextInRect(tmp_paint, canvas, tmp_x2, tmp_y, tmp_x2 + tw2, tmp_y2, user_bar[i].data.comment);
            }
            // The longer of the two lines decides when typing ends.
            ra_text_len = ra_str[0].length();
            if (ra_str[1] != null && ra_text_len < ra_str[1].length())
                ra_text_len = ra_str[1].length();
            tmp_paint.setTypeface(font1);
            delay = 200;
            game_phase++;
        }
        else if (game_phase > 11 && game_phase < 280)
        {
            playSound(2, 0.1f, 0, 2f);
            delay = 20;
            // len characters of each line are shown on this frame.
            int len = game_phase - 11;
            int bar_y = height - bmd.banner_height;
            String part0, part1;
            if (len < ra_str[0].length()) part0 = ra_str[0].substring(0, len);
            else part0 = ra_str[0];
            tmp_matrix.setScale(ra_box_scal_x, ra_box_scal_y);
            tmp_matrix.postTranslate(ra_margin_x, bar_y - ra_margin_y - ra_h2);
            canvas.drawBitmap(ra_box, tmp_matrix, null);
            if (ra_str[1] == null)
            {
                tmp_paint.setTextSize(1.0f * width / 7);
                DrawStringInRect(canvas, ra_margin_x, bar_y - ra_margin_y - ra_h2, width - ra_margin_x, bar_y - ra_margin_y, part0, Color.WHITE, Color.BLUE);
            }
            else
            {
                tmp_paint.setTextSize(1.0f * width / 12);
                if (len < ra_str[1].length()) part1 = ra_str[1].substring(0, len);
                else part1 = ra_str[1];
                DrawStringInRect(canvas, ra_margin_x, bar_y - ra_margin_y - ra_h2, width - ra_margin_x, bar_y - ra_margin_y - ra_h2 / 2, part0, Color.WHITE, Color.BLUE);
                DrawStringInRect(canvas, ra_margin_x, bar_y - ra_margin_y - ra_h2 / 2, width - ra_margin_x, bar_y - ra_margin_y, part1, Color.WHITE, Color.BLUE);
            }
            game_phase++;
            if (len >= ra_text_len)
            {
                // Jumps to 290, from which ten 1000 ms passes lead to 300; a touch or the back key
                // goes to 300 at once.
                delay = 1000;
                game_phase = 290;
            }
        }
        else if (game_phase > 280 && game_phase < 300)
        {
            game_phase++;
        }
        else if (game_phase == 300)
        {
            // Each Clear runs before its decrement, which Clear's refill test relies on.
            user_bar[0].Clear();
            user_words--;
            user_bar[1].Clear();
            user_words--;
            RedrawInfoBar(canvas, 1, Color.TRANSPARENT, null);
            tmp_paint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, width, height - bmd.banner_height, tmp_paint);

            for (int i = 0; i < col_bars; i++)
            {
                if (bars[i].buf_elem.state > 0) canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
            }
            RedrawInfoBar(canvas, 2, Color.TRANSPARENT, null);
            // Halfway through the level, except the first level, bmd.showFullScreen is called; 28
            // people trigger it at 14 left.
            if (tek_btn_level > 0 && user_words == buffer_size / 2) bmd.showFullScreen();
            if (user_words < 1)
            {
                game_mode = GameModes.LEVEL_WIN;
                game_phase = 0;
                delay = 0;
            }
            else
            {
                // Bars left hanging by the removed pair fall: speeds reset, the fall order is
                // built, and acceleration is a fiftieth of the bar height, at least 1.
                if (CheckFalls())
                {
                    for (int j = 0; j < col_bars; j++) bars[j].vel = 0;
                    BuildZBars();
                    game_mode = GameModes.FALLS;
                    acceleration = bar_height / 50;
                    if (acceleration < 1) acceleration = 1;
                    game_phase = 0;
                    delay = 10;
                }
                else
                {
                    bmd.showBanner();
                    game_mode = GameModes.WAIT_ANSWER;
                    game_phase = 0;
                    delay = 500;
                }
            }
        }
    }

    /**
     * Flashes a wrong pick: phases 0 to 3 alternate the error bar between red and normal and the
     * chosen bars between WRONG and NORMAL, ending deselected. Phase 4 then ends the level when no
     * errors are left, returns to waiting in episode 0, or in episode 1 drops the wrong bar off
     * screen over phase 5.
     */
    public void GameMode_WRONG_ANSWER(Canvas canvas)
    {
        if (game_phase < 4)
        {
            BarStates bs;
            if (game_phase % 2 == 0)
            {
                RedrawInfoBar(canvas, 0, Color.RED, null);
                bs = BarStates.WRONG;
            }
            else
            {
                RedrawInfoBar(canvas, 0, Color.TRANSPARENT, null);
                bs = BarStates.NORMAL;
            }
            for (int i = 0; i < 2; i++)
            {
                if (user_bar[i] != null)
                {
                    user_bar[i].state = bs;
                    user_bar[i].RedrawBmp();
                    canvas.drawBitmap(user_bar[i].bmp, user_bar[i].x, user_bar[i].y, null);
                }
            }
            game_phase++;
        }
        if (game_phase == 4)
        {
            if (user_errors < 1)
            {
                game_mode = GameModes.LEVEL_LOSE;
                game_phase = 0;
                delay = 0;
            }
            else
            {
                if (tek_episode == 1)
                {
                    game_phase++;
                    // The bar falls in steps of a tenth of its distance to the screen bottom,
                    // leaving the play area within ten 10 ms frames.
                    ra_dy[0] = (height - user_bar[0].y) / 10;
                    delay = 10;
                }
                else
                {
                    game_mode = GameModes.WAIT_ANSWER;
                    game_phase = 0;
                    delay = 500;
                }
            }
        }
        else if (game_phase == 5)
        {
            tmp_paint.setColor(Color.BLACK);
            // Erase the bar at its old place before moving it.
            canvas.drawRect(user_bar[0].x, user_bar[0].y, user_bar[0].x + bar_width, user_bar[0].y + bar_height, tmp_paint);
            user_bar[0].y += ra_dy[0];
            if (user_bar[0].y < height - bmd.banner_height) canvas.drawBitmap(user_bar[0].bmp, user_bar[0].x, user_bar[0].y, null);
            else
            {
                // The wrong person is taken out of the task and the player picks among the rest.
                user_bar[0].buf_elem.state = 0;
                game_mode = GameModes.WAIT_ANSWER;
                game_phase = 0;
                delay = 500;
            }
            for (int i = 0; i < 3; i++) RedrawInfoBar(canvas, i, Color.TRANSPARENT, null);
        }
    }

    /**
     * Lists bars that are falling and still in play, ordered lowest (largest y) first by bubble
     * sort. FALLS moves them in this order, so a lower bar can land and turn NORMAL before the bar
     * above it checks for something to land on.
     */
    public void BuildZBars()
    {
        col_z_bars = 0;
        for (int i = 0; i < col_bars; i++)
        {
            if (bars[i].state == BarStates.FALL && bars[i].buf_elem.state > 0)
            {
                z_bars[col_z_bars] = i;
                col_z_bars++;
            }
        }

        for (int j = 0; j < col_z_bars - 1; j++)
        {
            for (int i = 0; i < col_z_bars - 1; i++)
            {
                if (bars[z_bars[i]].y < bars[z_bars[i + 1]].y)
                {
                    int tmp = z_bars[i];
                    z_bars[i] = z_bars[i + 1];
                    z_bars[i + 1] = tmp;
                }
            }
        }
    }

    /**
     * Tutorial for the first level, one step per 500 ms wait. Help phases 0 to 3 outline matching
     * pairs with msg1, picking a new pair each time the current one is cleared; the fourth pick
     * moves to phase 4, which outlines one bar with msg2 until it is zoomed (phase 6, msg3 with no
     * outline), and the next right answer sets phase 7, which ends the help. Outlined and plain
     * frames alternate on each call.
     */
    public void DoHelp(Canvas canvas)
    {
        if (help_phase <= 6)
        {
            if (help_phase <= 3)
            {
                // Phase 0 starts with a fresh pair.
                if (help_phase == 0) help_bars[0] = help_bars[1] = null;
                if (help_bars[0] == null || help_bars[1] == null)
                {
                    int r;
                    do
                    {
                        // Picks a random bar still in play, then the first other live bar of the
                        // same group.
                        r = rnd.nextInt(col_bars);
                    }
                    while (bars[r].buf_elem.state < 1);
                    help_bars[0] = bars[r];
                    int i;
                    for (i = 0; i < col_bars; i++)
                        if (!(help_bars[0] == bars[i] || bars[i].buf_elem.state <= 0 || bars[i].buf_elem.group != help_bars[0].buf_elem.group)) break;
                    help_bars[1] = bars[i];
                    help_msg = msg1[language];
                    help_phase++;
                }
                if (help_bars[0].buf_elem.state < 1 || help_bars[0].buf_elem.state < 1)
                {
                    help_bars[0] = help_bars[1] = null;
                    return;
                }
            }

            if (help_phase == 4)
            {
                int r;
                do
                {
                    r = rnd.nextInt(col_bars);
                }
                while (bars[r].buf_elem.state < 1);
                help_bars[0] = bars[r];
                help_bars[1] = null;
                help_msg = msg2[language];
                help_phase++;
            }

            // When the bar outlined for the long press is gone, the phase drops back to 4 so
            // another is picked.
            if (help_phase == 5 && ((help_bars[0] == null || help_bars[0].buf_elem.state < 1) && help_phase != 4)) help_phase = 4;
            else
            {
                if (help_phase == 6)
                {
                    help_bars[0] = null;
                    help_msg = msg3[language];
                }
                if (help_blink)
                {
                    tmp_paint.setColor(Color.RED);
                    int lw = 6;
                    tmp_paint.setStyle(Paint.Style.STROKE);
                    tmp_paint.setStrokeWidth(lw);
                    for (int i = 0; i < 2; i++)
                        if (help_bars[i] != null)
                            canvas.drawRect(help_bars[i].x + lw, help_bars[i].y + lw, help_bars[i].x + bar_width - lw, help_bars[i].y + bar_height - lw, tmp_paint);
                    tmp_paint.setStrokeWidth(0);
                    tmp_paint.setStyle(Paint.Style.FILL);
                    RedrawInfoBar(canvas, 1, Color.TRANSPARENT, help_msg);
                }
                else
                {
                    // Plain frame: outlined bars are drawn again over their outlines, except a
                    // selected one.
                    for (int i = 0; i < 2; i++)
                        if (help_bars[i] != null && help_bars[i].state != BarStates.SELECTED)
                            canvas.drawBitmap(help_bars[i].bmp, help_bars[i].x, help_bars[i].y, null);
                    // An empty message paints the middle bar with no text.
                    RedrawInfoBar(canvas, 1, Color.TRANSPARENT, "");
                }
                help_blink = !help_blink;
            }
        }
    }

    /**
     * One frame of falling bars in z_bars order. Each speeds up by acceleration and moves by its
     * speed; it lands on a NORMAL live bar of its column or on the grid bottom, then snaps to the
     * cell of its top edge. Example: bar_height 150 and y 310 give y_cell 2 and y 300.
     */
    public void GameMode_FALLS(Canvas canvas)
    {
        boolean need_z_rebuild = false;
        for (int z = 0; z < col_z_bars; z++)
        {
            int i = z_bars[z];
            bars[i].vel += acceleration;
            tmp_paint.setColor(Color.BLACK);
            // Paints black over the bar's old spot and the strip it is about to move into.
            canvas.drawRect(bars[i].x, bars[i].y, bars[i].x + bar_width, bars[i].y + bars[i].vel * 2, tmp_paint);
            bars[i].y += bars[i].vel;
            for (int j = 0; j < col_bars; j++)
            {
                if (bars[j].state == BarStates.NORMAL && bars[j].buf_elem.state > 0 && bars[j].x_cell == bars[i].x_cell && bars[i].y + bar_height >= bars[j].y)
                    bars[i].state = BarStates.NORMAL;
                if (bars[i].y + bar_height >= bar_height * col_bar_y) bars[i].state = BarStates.NORMAL;
                if (bars[i].state == BarStates.NORMAL)
                {
                    bars[i].y_cell = bars[i].y / bar_height;
                    bars[i].y = bars[i].y_cell * bar_height;
                    need_z_rebuild = true;
                    break;
                }
            }
            canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
        }
        // One landing sound per frame, however many bars land.
        if (need_z_rebuild) playSound(4, 1.0f, 0, 1.5f);
        // Falling stops when no live bar is in FALL; otherwise the order is rebuilt after any
        // landing.
        if (!CheckFalls())
        {
            bmd.showBanner();
            game_mode = GameModes.WAIT_ANSWER;
            game_phase = 0;
            delay = 500;
        }
        else if (need_z_rebuild) BuildZBars();
    }

    /**
     * Level won. Phase 0 rates the level and saves progress, phases 0 to 19 grow the title, phase
     * 20 draws three dim stars, phases 21 to 23 light the earned stars one by one, and phase 24
     * returns to the levels menu.
     */
    public void GameMode_LEVEL_WIN(Canvas canvas)
    {
        if (game_phase == 0)
        {
            playSound(5, 0.2f, 0, 1.0f);
            // Stars from the share of errors left: above 66 % three, above 33 % two, otherwise
            // one. Example: 7 allowed and 5 left is 71 %, three stars; 4 left is 57 %, two.
            int proc = (int) (100.0f * user_errors / start_errors);
            tek_stars = 1;
            if (proc > 33 && proc <= 66) tek_stars = 2;
            if (proc > 66) tek_stars = 3;

            SharedPreferences.Editor editor = settings.edit();
            // Only a better result is saved.
            if (levels[tek_episode][tek_btn_level].state < tek_stars)
            {
                levels[tek_episode][tek_btn_level].state = tek_stars;
                editor.putInt(lvl_pref[tek_episode] + String.valueOf(tek_btn_level), levels[tek_episode][tek_btn_level].state);
            }
            // The next level is unlocked (state 0) if it was locked.
            if (tek_btn_level < levels[tek_episode].length - 1 && levels[tek_episode][tek_btn_level + 1].state < 0)
            {
                levels[tek_episode][tek_btn_level + 1].state = 0;
                editor.putInt(lvl_pref[tek_episode] + String.valueOf(tek_btn_level + 1), levels[tek_episode][tek_btn_level + 1].state);
            }
            editor.commit();

            bmd.hideBanner();
            tmp_paint.setTypeface(font1);
            ra_w1 = (int) (0.8f * width);
            ra_margin_x = (width - ra_w1) / 2;
        }

        if (game_phase < 20)
        {
            // Text size is width / 5 / (20 - phase): a twentieth of the final size at phase 0,
            // full size at phase 19.
            tmp_paint.setTextSize(1.0f * width / 5 / (20 - game_phase));
            ra_h1 = (int) (1.2f * tmp_paint.getTextSize());
            ra_margin_y = height / 2 - ra_h1;
            canvas.drawColor(Color.BLACK);
            DrawStringInRect(canvas, ra_margin_x, ra_margin_y, ra_margin_x + ra_w1, ra_margin_y + ra_h1, win_str[language], Color.WHITE, color_bar_info);
            game_phase++;
            // Frames speed up: after the increment, phase 1 waits 96 ms and phase 20 waits 20 ms.
            delay = 100 - game_phase * 4;
        }

        if (game_phase == 20)
        {
            ra_face_scal = 1.0f * ra_h1 / bmp_star.getHeight();
            ra_face_width = (int) (ra_face_scal * bmp_star.getWidth());
            ra_face_margin = (ra_w1 - ra_face_width * 3) / 4;
            ra_face_y = height / 2;

            int i;
            for (i = 0; i < 3; i++)
            {
                ra_face_x[i] = ra_margin_x + (i + 1) * ra_face_margin + ra_face_width * i;
                tmp_matrix.setScale(ra_face_scal, ra_face_scal);
                tmp_matrix.postTranslate(ra_face_x[i], ra_face_y);
                canvas.drawBitmap(bmp_star, tmp_matrix, null);
            }
            tmp_paint.setColor(Color.BLACK);
            tmp_paint.setAlpha(99);
            // Three alpha-99 black layers dim all stars; the earned ones are drawn again over
            // them.
            for (i = 0; i < 3; i++) canvas.drawRect(ra_face_x[0], ra_face_y, width, height, tmp_paint);
            game_phase++;
            delay = 1000;
        }
        else if (game_phase > 20 && game_phase < 24)
        {
            // Played straight on the pool at half rate, without stopping the last stream as
            // playSound does.
            if (sound == 1) sounds.play(idSound[4], 1, 1, 0, 0, 0.5f);

            int i = game_phase - 21;
            ra_face_x[i] = ra_margin_x + (i + 1) * ra_face_margin + ra_face_width * i;
            tmp_matrix.setScale(ra_face_scal, ra_face_scal);
            tmp_matrix.postTranslate(ra_face_x[i], ra_face_y);
            canvas.drawBitmap(bmp_star, tmp_matrix, null);
            game_phase++;
            // After the last earned star the phase jumps to 24.
            if (i >= tek_stars - 1) game_phase = 24;
            delay = 500;
        }
        else if (game_phase == 24)
        {
            game_mode = GameModes.MENU_LEVELS;
            game_phase = 0;
            delay = 1000;
        }
    }

    /**
     * Level lost. Phase 0 turns every live bar red; then on each 10 ms frame a new batch of random
     * bars is released once more than 100 ms have built up, falling bars move with growing speed,
     * and when the last one leaves the screen FAIL shows for 2000 ms; phase 2 returns to the
     * levels menu.
     */
    public void GameMode_LEVEL_LOSE(Canvas canvas)
    {
        if (game_phase == 2)
        {
            game_mode = GameModes.MENU_LEVELS;
            game_phase = 0;
            delay = 0;
        }
        else
        {
            if (game_phase == 0)
            {
                playSound(6, 1.0f, 0, 1.0f);
                bmd.hideBanner();
                delay = 10;
                // Starting above 100 makes the first batch drop on the first frame.
                delay_fall = 1100;
                game_phase++;
                acceleration = height / 100;
                if (acceleration < 1) acceleration = 1;
                int bars_len = 0;
                for (int i = 0; i < col_bars; i++)
                {
                    if (bars[i].buf_elem.state > 0)
                    {
                        bars[i].state = BarStates.WRONG;
                        bars[i].RedrawBmp();
                        bars_len++;
                    }
                }
                // A sixth of the live bars per batch, at least one; 24 live bars drop 4 at a time.
                cols_to_fall = bars_len / 6;
                if (cols_to_fall == 0) cols_to_fall = 1;
            }
            // delay is 10 here, so about eleven frames pass between batches.
            delay_fall += delay;

            if (delay_fall > 100)
            {
                delay_fall = 0;
                int[] bars_ndx = new int[MAX_COL_BARS];
                int bars_len = 0;
                for (int i = 0; i < col_bars; i++)
                {
                    if (bars[i].buf_elem.state > 0 && bars[i].state != BarStates.FALL)
                    {
                        bars_ndx[bars_len] = i;
                        bars_len++;
                    }
                }
                // Random swaps with slot 0 mix the candidates; the first cols_to_fall of them are
                // released.
                for (int i = 0; i < bars_len; i++)
                {
                    int n = rnd.nextInt(bars_len);
                    int tmp = bars_ndx[n];
                    bars_ndx[n] = bars_ndx[0];
                    bars_ndx[0] = tmp;
                }
                int to = Math.min(bars_len, cols_to_fall);
                if (to > 0)
                {
                    for (int i = 0; i < to; i++)
                    {
                        int n = bars_ndx[i];
                        bars[n].state = BarStates.FALL;
                        bars[n].vel = 0;
                    }
                }
            }

            canvas.drawColor(Color.BLACK);
            for (int i = 0; i < col_bars; i++)
            {
                if (bars[i].buf_elem.state > 0 && bars[i].state != BarStates.FALL)
                {
                    canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
                }
            }
            boolean end = false;
            for (int i = 0; i < col_bars; i++)
            {
                if (bars[i].buf_elem.state > 0 && bars[i].state == BarStates.FALL)
                {
                    bars[i].vel += acceleration;
                    bars[i].y += bars[i].vel;
                    // A bar past the bottom of the screen leaves play; end is set only when no
                    // live bar remains.
                    if (bars[i].y > height)
                    {
                        bars[i].buf_elem.state = 0;
                        end = true;
                        for (int j = 0; j < col_bars; j++)
                        {
                            if (bars[j].buf_elem.state > 0)
                            {
                                end = false;
                                break;
                            }
                        }
                    }
                    canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
                }
            }
            if (end)
            {
                tmp_paint.setTextSize(1.0f * width / 5);
                tmp_paint.setTypeface(font1);
                int w = (int) (0.8f * width);
                int h = (int) (1.2f * tmp_paint.getTextSize());
                int x = (width - w) / 2;
                int y = (height - h) / 2;
                DrawStringInRect(canvas, x, y, x + w, y + h, fail_str[language], Color.WHITE, Color.RED);
                delay = 2000;
                game_phase++;
            }
        }
    }
    /**
     * True while any bar in play is in FALL.
     */
    public boolean CheckFalls()
    {
        boolean res = false;
        for (int i = 0; i < col_bars; i++)
        {
            if (bars[i].state == BarStates.FALL && bars[i].buf_elem.state > 0)
            {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Shuffles names with col * names.length swaps of two random entries.
     */
    public void RandomSwapNames(int col)
    {
        int l = col * names.length;
        for (int i = 0; i < l; i++)
        {
            int nom0   = rnd.nextInt(names.length), nom1 = rnd.nextInt(names.length);
            Names tmp  = names[nom0];
            names[nom0] = names[nom1];
            names[nom1] = tmp;
        }
    }

    /**
     * Pushes a task onto the history: entries shift up by one, the oldest at index 39 falls off,
     * and the new one goes to index 0.
     */
    public void AddZad(Group gr, Names pers)
    {
        for (int i = COL_ZAD_BUFFER - 2; i >= 0; i--)
        {
            buff_zad_groups[i + 1] = buff_zad_groups[i];
            buff_zad_names[i + 1]  = buff_zad_names[i];
        }
        buff_zad_groups[0] = gr;
        buff_zad_names[0] = pers;
    }

    /**
     * Task type 1, find the member of a group: picks an allowed group other than the last task's,
     * finds a person in it who is not in the recent history by a wrapping scan from a random
     * start, then adds outsiders drawn at random from people in neither the group nor its
     * exceptions. Returns 6, or -1 when no member or too few outsiders exist.
     */
    public int E2_FillBuffer_1(int len, boolean hard)
    {
        int col_fill = 0;
        int ng;
        Group group;
        do
        {
            ng = rnd.nextInt(groups.length);
            group = groups[ng];
        }
        while (!group.e2_enabled || (!hard && groups[ng].hard) || buff_zad_groups[0] == group);
        boolean find = false;
        int start_nom = rnd.nextInt(names.length);
        int tek_nom = start_nom;
        do
        {
            tek_nom++;
            if (tek_nom >= names.length) tek_nom = 0;
            Names nm = names[tek_nom];
            int col_gr;
            // Without hard, only base groups count as membership.
            if (hard) col_gr = nm.groups.length;
            else col_gr = nm.col_based_groups;
            for (int i = 0; i < col_gr; i++)
            {
                if (nm.groups[i] == ng) find = true;
                else find = false;
                if (find) break;
            }
            if (find)
            {
                // A person in the recent history is rejected and the scan goes on.
                for (int i = 0; i < COL_ZAD_BUFFER; i++)
                {
                    if (buff_zad_names[i] == nm)
                    {
                        find = false;
                    }
                }
            }
        }
        while (tek_nom != start_nom && !find);
        if (!find) col_fill = -1;
        else
        {
            zad_str = group.descr.replaceAll("/", ", ");
            AddZad(group, names[tek_nom]);
            buffer[col_fill].names = names[tek_nom];
            buffer[col_fill].state = 1;
            buffer[col_fill].group = group;
            col_fill++;
            Names[] nam = new Names[names.length];
            int col_nam = 0;
            int[] eg;
            int el = 1;
            // eg holds the group followed by its exceptions.
            if (group.exceps != null) el += group.exceps.length;
            eg = new int[el];
            eg[0] = ng;
            for (int i = 0; i < el - 1; i++) eg[i + 1] = group.exceps[i];
            for (int i = 0; i < names.length; i++)
            {
                Names tek_nm = names[i];
                // On hard, outsiders must also fit the group's filters (f_fict 1 or 2 demands real
                // or fictional, f_men 1 or 2 men or women, filter_date a birth year at least that
                // high), so they resemble the member on these points.
                if (!hard || ((group.f_fict == 0 || tek_nm.is_fict == (group.f_fict == 2)) && (group.f_men == 0 || tek_nm.is_men == (group.f_men == 1)) && (group.filter_date == 0 || tek_nm.b_yar >= group.filter_date)))
                {
                    find = true;
                    int col_gr = tek_nm.groups.length;
                    // A person qualifies only when none of their groups matches any entry of eg.
                    for (int j = 0; j < col_gr; j++)
                    {
                        for (int k = 0; k < el; k++)
                        {
                            if (tek_nm.groups[j] != eg[k]) find = true;
                            else find = false;
                            if (!find) break;
                        }
                        if (!find) break;
                    }
                    if (find)
                    {
                        nam[col_nam] = names[i];
                        col_nam++;
                    }
                }
            }

            // At least len candidates are required; picks are random and repeat until the buffer
            // holds len distinct people.
            if (col_nam >= len)
            {
                do
                {
                    int r = rnd.nextInt(col_nam);
                    find = true;
                    for (int i = 0; i < col_fill; i++)
                    {
                        if (buffer[i].names == nam[r])
                        {
                            find = false;
                            break;
                        }
                    }
                    if (find)
                    {
                        buffer[col_fill].names = nam[r];
                        buffer[col_fill].state = 1;
                        buffer[col_fill].group = null;
                        col_fill++;
                    }
                }
                while (col_fill < len);
            }
            else col_fill = -1;
        }
        return col_fill;
    }

    /**
     * Task type "member of two groups at once". Outsiders must belong to exactly one of the two
     * groups or their exceptions. That makes them plausible, but only the answer fits both groups.
     * Returns -1 when there are too few outsiders, and the caller then retries.
     */
    public int E2_FillBuffer_2(int len, boolean hard)
    {
        int col_fill = 0;
        int start_nom = rnd.nextInt(names.length);
        int tek_nom = start_nom;
        int[] gr_mass = new int[20];
        int[] gr_ex = new int[20];
        int col_gr1 = 0;
        boolean find;
        do
        {
            tek_nom++;
            if (tek_nom >= names.length) tek_nom = 0;
            Names nm = names[tek_nom];
            find = true;
            for (int i = 0; i < COL_ZAD_BUFFER; i++)
            {
                if (buff_zad_names[i] == nm)
                {
                    find = false;
                    break;
                }
            }
            if (find)
            {
                find = false;
                int col_gr;
                if (hard) col_gr = nm.groups.length;
                else     col_gr = nm.col_based_groups;
                // At least two groups are needed to combine; without hard only base groups count.
                if (col_gr >= 2)
                {
                    col_gr1 = 0;
                    for (int i = 0; i < col_gr; i++)
                    {
                        int tmp = nm.groups[i];
                        Group tmp_gr = groups[tmp];
                        // Only groups enabled for episode 1 and allowed at this difficulty are
                        // kept.
                        if (tmp_gr.e2_enabled && (hard || !tmp_gr.hard))
                        {
                            gr_mass[col_gr1] = tmp;
                            col_gr1++;
                        }
                    }

                    if (col_gr1 >= 2)
                    {
                        // drop groups that exclude each other until none conflict
                        int col_gr_ex;
                        do
                        {
                            col_gr_ex = 0;
                            for (int i = 0; i < col_gr1; i++)
                            {
                                Group tmp_gr = groups[gr_mass[i]];
                                if (tmp_gr.exceps == null) col_gr = 0;
                                else col_gr = tmp_gr.exceps.length;
                                for (int j = 0; j < col_gr1; j++)
                                {
                                    if (j == i) continue;
                                    for (int k = 0; k < col_gr; k++)
                                    {
                                        if (tmp_gr.exceps[k] == gr_mass[j])
                                        {
                                            gr_ex[col_gr_ex] = i;
                                            col_gr_ex++;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (col_gr_ex > 0)
                            {
                                // One random group that conflicts with another is removed, and the
                                // check repeats.
                                int r = gr_ex[rnd.nextInt(col_gr_ex)];
                                for (int i = r; i < col_gr1 - 1; i++) gr_mass[i] = gr_mass[i + 1];
                                col_gr1--;
                            }
                        }
                        while (col_gr1 > 1 && col_gr_ex > 0);
                        // Success needs two or more groups left with no conflicts between them.
                        find = col_gr1 > 1 && col_gr_ex == 0;
                    }
                }
            }
        }
        while (tek_nom != start_nom && !find);
        if (!find) col_fill = -1;
        else
        {
            // Two random swaps into slots 0 and 1 pick the two groups to ask about.
            if (col_gr1 > 2)
            {
                for (int i = 0; i < 2; i++)
                {
                    int r = rnd.nextInt(col_gr1);
                    int tmp = gr_mass[i];
                    gr_mass[i] = gr_mass[r];
                    gr_mass[r]= tmp;
                }
            }
            zad_str = groups[gr_mass[0]].descr.replaceAll("/", ", ") + ", " + groups[gr_mass[1]].descr.replaceAll("/", ", ");
            // No group is stored; episode 1 answers are checked by person.
            AddZad(null, names[tek_nom]);
            buffer[col_fill].names = names[tek_nom];
            buffer[col_fill].state = 1;
            buffer[col_fill].group = null;
            col_fill++;
            Names[] nam = new Names[names.length];
            int col_nam = 0;
            Group[] gr = new Group[] {groups[gr_mass[0]], groups[gr_mass[1]]};
            int[] eg;
            // eg: both groups, then group 0's exceptions, then group 1's.
            int el = 2;
            if (gr[0].exceps != null) el += gr[0].exceps.length;
            if (gr[1].exceps != null) el += gr[1].exceps.length;
            eg = new int[el];
            eg[0] = gr_mass[0];
            eg[1] = gr_mass[1];
            for (int i = 0; i < 2; i++)
            {
                int st = 2;
                // Group 1's exceptions start after group 0's.
                if (i > 0 && gr[i - 1].exceps != null) st += gr[i - 1].exceps.length;
                if (gr[i].exceps != null)
                {
                    for (int j = 0; j < gr[i].exceps.length; j++)
                        eg[st + j] = gr[i].exceps[j];
                }
            }
            // On hard, if either group wants fictional people the outsiders must be fictional;
            // otherwise the smaller non-zero filter year applies. Example: filters 1800 and 1900
            // give 1800; 0 and 1900 give 1900.
            boolean f_fict;
            int f_date = 0;
            if (gr[0].f_fict == 2 || gr[1].f_fict == 2) f_fict = true;
            else
            {
                f_fict = false;
                f_date = gr[0].filter_date;
                if (f_date == 0 || (f_date > gr[1].filter_date && gr[1].filter_date > 0)) f_date = gr[1].filter_date;
            }

            for (int i = 0; i < names.length; i++)
            {
                Names tek_nm = names[i];
                if (!hard || ((!f_fict || tek_nm.is_fict) && (f_date == 0 || tek_nm.b_yar >= f_date)))
                {
                    int col_all = 0;
                    for (int j = 0; j < tek_nm.groups.length; j++)
                    {
                        for (int k = 0; k < el; k++)
                        {
                            if (tek_nm.groups[j] == eg[k]) col_all++;
                        }
                    }
                    if (col_all == 1)
                    {
                        nam[col_nam] = tek_nm;
                        col_nam++;
                    }
                }
            }

            // Moves len - 1 random candidates to the front.
            if (col_nam > len - 1)
            {
                for (int i = 0; i < len - 1; i++)
                {
                    int r = rnd.nextInt(col_nam);
                    Names tek_nm = nam[i];
                    nam[i] = nam[r];
                    nam[r] = tek_nm;
                }
            }
            if (col_nam < len - 1) col_fill = -1;
            else for (int i = 0; i < len - 1; i++)
            {
                buffer[col_fill].names = nam[i];
                buffer[col_fill].state = 1;
                buffer[col_fill].group = null;
                col_fill++;
            }
        }
        return col_fill;
    }
    /**
     * Task type 3, who is described: picks a random person not in the recent history and len - 1
     * others of a similar era, then clears zad_str so the question becomes that person's masked
     * comment. hard, the level divided by 3, tightens the choice: above 0 it matches fictional
     * status and excludes men for a woman, above 1 it requires a shared group, above 2 it narrows
     * that to the first group.
     */
    public int E2_FillBuffer_3(int len, int hard)
    {
        int col_fill = 0;
        Names[] nm = new Names[names.length];
        int col_nm = 0;
        Names tek_nm;
        int COL_GROUP = 2;
        // COL_GROUP is how many of the person's first groups the others must share when hard is
        // above 1.
        if (hard > 2) COL_GROUP = 1;
        do
        {
            col_nm = 0;
            tek_nm = names[rnd.nextInt(names.length)];
            boolean find = true;
            for (int i = 0; i < COL_ZAD_BUFFER; i++)
            {
                if (buff_zad_names[i] == tek_nm)
                {
                    find = false;
                    break;
                }
            }
            if (find)
            {
                int col_gr;
                col_gr = Math.min(COL_GROUP, tek_nm.groups.length);
                for (int i = 0; i < names.length; i++)
                {
                    Names tmp_nm = names[i];
                    // Era rule: any era for a fictional person; for one born after 1700, a known
                    // birth within 80 years; otherwise a birth year of 1700 or less, which
                    // includes unknown (0).
                    if (tmp_nm != tek_nm && (tek_nm.is_fict || (tek_nm.b_yar > 1700 ? (tmp_nm.b_yar != 0 && Math.abs(tek_nm.b_yar - tmp_nm.b_yar) <= 80) : tmp_nm.b_yar <= 1700)) && !(hard > 0 && ((tek_nm.is_fict && !tmp_nm.is_fict) || (!tek_nm.is_men && tmp_nm.is_men))))
                    {
                        if (hard > 1)
                        {
                            find = false;
                            for (int j = 0; j < tmp_nm.groups.length; j++)
                            {
                                for (int k = 0; k < col_gr; k++)
                                {
                                    if (tmp_nm.groups[j] == tek_nm.groups[k])
                                    {
                                        find = true;
                                        break;
                                    }
                                }
                            }

                            if (!find)
                            {
                                continue;
                            }
                        }
                        nm[col_nm] = names[i];
                        col_nm++;
                    }
                }
            }
        }
        while (col_nm < len - 1);
        buffer[col_fill].names = tek_nm;
        buffer[col_fill].state = 1;
        buffer[col_fill].group = null;
        col_fill++;
        // The answer's first group is recorded with it in the history.
        AddZad(groups[tek_nm.groups[0]], tek_nm);
        zad_str = null;
        // Moves len - 1 random candidates to the front.
        if (col_nm > len - 1)
        {
            for (int i = 0; i < len - 1; i++)
            {
                int r = rnd.nextInt(col_nm);
                Names tmp_nm = nm[i];
                nm[i] = nm[r];
                nm[r] = tmp_nm;
            }
        }
        for (int i = 0; i < len - 1; i++)
        {
            buffer[col_fill].names = nm[i];
            buffer[col_fill].state = 1;
            buffer[col_fill].group = null;
            col_fill++;
        }
        return col_fill;
    }

    /**
     * Task type 4, who was born earliest or latest: picks len real people with known birth years
     * in one era band, each at least min_diff years from the others, so one of them is clearly
     * first or last. Returns len, or -1 after 100 failed attempts.
     */
    public int E2_FillBuffer_4(int len, boolean hard)
    {
        int max_date = 0;
        int min_date = 0;
        int min_diff = 0;
        // Hard bands and odds: 1930 and later with 10-year gaps 3/7, 1800 to 1930 with 20 years
        // 2/7, 800 to 1800 with 100 years 1/7, up to 800 with 100 years 1/7; otherwise 500 to 1950
        // with 150 years.
        if (hard)
        {
            int r = rnd.nextInt(7);
            switch (r)
            {
                default: break;
                case 0:
                case 1:
                case 2:
                {
                    max_date = 99999;
                    min_date = 1930;
                    min_diff = 10;
                    break;
                }

                case 3:
                case 4:
                {
                    max_date = 1930;
                    min_date = 1800;
                    min_diff = 20;
                    break;
                }

                case 5:
                {
                    max_date = 1800;
                    min_date = 800;
                    min_diff = 100;
                    break;
                }

                case 6:
                {
                    max_date = 800;
                    min_date = -99999;
                    min_diff = 100;
                    break;
                }
            }
        }
        else
        {
            max_date = 1950;
            min_date = 500;
            min_diff = 150;
        }
        Names[] nm = new Names[len];
        int[] diffs = new int[len];
        Names[] nms = new Names[names.length];
        int col_nms = 0;
        Names tek_nm;
        for (int i = 0; i < names.length; i++)
        {
            tek_nm = names[i];
            if (!tek_nm.is_fict && tek_nm.b_yar != 0 && tek_nm.b_yar <= max_date && tek_nm.b_yar >= min_date)
            {
                boolean find = true;
                for (int j = 0; j < COL_ZAD_BUFFER; j++)
                {
                    if (buff_zad_names[j] == tek_nm)
                    {
                        find = false;
                        break;
                    }
                }
                if (find)
                {
                    nms[col_nms] = tek_nm;
                    col_nms++;
                }
            }
        }
        boolean find;
        int col_pop = 0;
        int col_nm;
        do
        {
            col_nm = 0;
            col_pop++;
            // Greedy fill: from a random start, scan the candidates cyclically and take the first
            // one far enough from all picks; a full cycle with no taker ends this attempt.
            do
            {
                int start = rnd.nextInt(col_nms);
                int tek = start;
                find = false;
                do
                {
                    tek++;
                    if (tek >= col_nms) tek = 0;
                    tek_nm = nms[tek];
                    boolean err = false;
                    for (int i = 0; i < col_nm; i++)
                    {
                        if (nm[i] == tek_nm)
                        {
                            err = true;
                            break;
                        }
                        else
                        {
                            diffs[i] = Math.abs(nm[i].b_yar - tek_nm.b_yar);
                            if (diffs[i] < min_diff)
                            {
                                err = true;
                                break;
                            }
                        }
                    }
                    if (!err) find = true;
                    if (find || tek == start)
                    {
                        if (find)
                        {
                            nm[col_nm] = tek_nm;
                            col_nm++;
                        }
                        break;
                    }
                }
                while (true);
            }
            while (col_nm < len && find);
        }
        while (col_nm < len && col_pop < 100);
        if (col_pop >= 100) len = -1;
        else
        {
            // r 0 asks for the earliest birth and r 1 for the latest; the answer is the extreme of
            // the chosen years.
            int r = rnd.nextInt(2);
            int m = 999999;
            int nom_m = 0;
            if (r == 1) m = -m;
            for (int i = 0; i < len; i++)
            {
                if (r == 0 && m > nm[i].b_yar)
                {
                    m = nm[i].b_yar;
                    nom_m = i;
                }
                if (r == 1 && m < nm[i].b_yar)
                {
                    m = nm[i].b_yar;
                    nom_m = i;
                }
            }
            AddZad(null, nm[nom_m]);
            zad_str = ui_e2_zadanie4[language * 2 + r];
            for (int i = 0; i < len; i++)
            {
                buffer[i].names = nm[i];
                buffer[i].state = 1;
                buffer[i].group = null;
            }
        }
        return len;
    }
    /**
     * Task type 5, which person has a given nc entry: picks a real person not in the recent
     * history and one of their first col_nc1 entries other than zapr_nc as the asked value, then
     * len - 1 real others with at least one first-set entry and no entry equal to the asked value
     * or zapr_nc. Returns len, or -1 when too few.
     */
    public int E2_FillBuffer_5(int len)
    {
        int tek_nc = 0, zapr_nc = 0;
        // zapr_nc is entry 1 in language 0 and entry 0 otherwise; it is not used as the asked
        // value and it rules a person out as an outsider.
        if (language == 0) zapr_nc = 1;
        boolean ok;
        int r;
        Names tek_nm;
        do
        {
            ok = false;
            r = rnd.nextInt(names.length);
            tek_nm = names[r];
            if (!tek_nm.is_fict && tek_nm.col_nc1 > 0)
            {
                tek_nc = tek_nm.nc[rnd.nextInt(tek_nm.col_nc1)];
                if (tek_nc != zapr_nc) ok = true;
                else ok = false;
                for (int j = 0; j < COL_ZAD_BUFFER; j++)
                {
                    if (buff_zad_names[j] == tek_nm)
                    {
                        ok = false;
                        break;
                    }
                }
            }
        }
        while (!ok);
        buffer[0].names = tek_nm;
        buffer[0].state = 1;
        buffer[0].group = null;
        AddZad(null, tek_nm);
        // The question is the label plus column 0 of the asked entry.
        zad_str = ui_e2_zadanie5[language] + nc_descrs[tek_nc][0];
        Names[] nms = new Names[names.length];
        int col_nms = 0;
        for (int i = 0; i < names.length; i++)
        {
            tek_nm = names[i];
            if (!tek_nm.is_fict && tek_nm.col_nc1 >= 1)
            {
                ok = true;
                for (int j = 0; j < tek_nm.nc.length; j++)
                {
                    int tmp = tek_nm.nc[j];
                    if (tmp == tek_nc || tmp == zapr_nc)
                    {
                        ok = false;
                        break;
                    }
                }
                if (ok)
                {
                    nms[col_nms] = tek_nm;
                    col_nms++;
                }
            }
        }
        if (col_nms < len - 1) len = -1;
        else
        {
            if (col_nms > len - 1)
            {
                for (int i = 0; i < len - 1; i++)
                {
                    r = rnd.nextInt(col_nms);
                    Names tmp_nm = nms[i];
                    nms[i] = nms[r];
                    nms[r] = tmp_nm;
                }
            }
            for (int i = 1; i < len; i++)
            {
                buffer[i].names = nms[i - 1];
                buffer[i].state = 1;
                buffer[i].group = null;
            }
        }
        return len;
    }
    /**
     * Episode 0 filler: adds pairs of people who share a group until buffer_size is reached. After
     * each pair, that pair's groups and their base exceptions are marked used, and the pool is
     * rebuilt without people already in the buffer or in any used group, so no later person shares
     * a group with earlier ones. Returns the number filled, which is short when the pool runs dry.
     */
    public int FillBuffer(boolean easy)
    {
        int col_fill = 0;
        int[] used_groups = new int[groups.length];
        int col_used_groups = 0;
        int[] podhod = new int[names.length];
        int col_podhod;
        int[] start_nom = new int[2];
        int n0, n1;
        int[] nom = new int[2];
        int find;
        int gr_nom;
        RandomSwapNames(5);

        col_podhod = 0;
        for (int i = 0; i < names.length; i++)
        {
            // On easy, only people with base groups enter the pool.
            if (!easy || names[i].col_based_groups != 0)
            {
                podhod[col_podhod] = i;
                col_podhod++;
            }
        }
        // pick pairs of people sharing a group until the buffer is full or no pair is left
        do
        {
            find = 0;
            start_nom[0] = -1;
            start_nom[1] = -1;
            for (int p = 0; p < 2; p++)
            {
                boolean ok;
                do
                {
                    // Two distinct random positions in the pool; the first draw accepts any value,
                    // since start_nom[1] is still -1.
                    start_nom[p] = rnd.nextInt(col_podhod);
                    ok = start_nom[0] != start_nom[1];
                }
                while (!ok);
            }
            nom[0] = start_nom[0];
            nom[1] = start_nom[1];

            while (true)
            {
                n0	= podhod[nom[0]];
                n1	= podhod[nom[1]];
                int[] mass_gr0 = names[n0].groups;
                int[] mass_gr1 = names[n1].groups;
                int mass_gr0_col, mass_gr1_col;
                if (easy)
                {
                    mass_gr0_col = names[n0].col_based_groups;
                    mass_gr1_col = names[n1].col_based_groups;
                }
                else
                {
                    mass_gr0_col = mass_gr0.length;
                    mass_gr1_col = mass_gr1.length;
                }
                // Looks for a shared group starting at a random group of n0; easy counts base
                // groups only and skips hard groups.
                int start_gr = rnd.nextInt(mass_gr0_col);
                gr_nom = start_gr;
                do
                {
                    int tmp = mass_gr0[gr_nom];
                    if (!easy || !groups[tmp].hard)
                    {
                        for (int i = 0; i < mass_gr1_col; i++)
                        {
                            if (tmp == mass_gr1[i])
                            {
                                find = 1;
                                break;
                            }
                        }
                    }
                    if (find == 1) break;

                    gr_nom++;
                    if (gr_nom >= mass_gr0_col) gr_nom = 0;
                }
                while (gr_nom != start_gr);
                // No shared group: advance the second person, and after a full round of them the
                // first; once the first has gone full round too, no pair exists and the count so
                // far is returned.
                if (find == 0)
                {
                    boolean ok;
                    do
                    {
                        nom[1]++;
                        if (nom[1] >= col_podhod) nom[1] = 0;
                        if (nom[1] == start_nom[1])
                        {
                            nom[0]++;
                            if (nom[0] >= col_podhod) nom[0] = 0;
                            if (nom[0] == start_nom[0]) return col_fill;
                        }
                        ok = nom[1] != nom[0];
                    }
                    while (!ok);
                }
                if (find != 0 ) break;
            }

            if (find == 1)
            {
                buffer[col_fill].names = names[n0];
                buffer[col_fill].state = 1;
                buffer[col_fill].group = groups[names[n0].groups[gr_nom]];
                buffer[col_fill + 1].names = names[n1];
                buffer[col_fill + 1].state = 1;
                buffer[col_fill + 1].group = buffer[col_fill].group;
                col_fill += 2;
                // Used-group bookkeeping matters only when more pairs are to come.
                if (col_fill < buffer_size)
                {
                    boolean ok = true;
                    int k;
                    for (k = 0; k < col_used_groups; k++)
                    {
                        if (used_groups[k] == names[n0].groups[gr_nom])
                        {
                            ok = false;
                            break;
                        }
                    }
                    if (ok)
                    {
                        used_groups[col_used_groups] = names[n0].groups[gr_nom];
                        col_used_groups++;
                    }

                    for (int i = col_fill - 2; i < col_fill; i++)
                    {
                        // A person's base groups count as used, or all of their groups when they
                        // have no base ones.
                        int col = buffer[i].names.col_based_groups;
                        if (col == 0) col = buffer[i].names.groups.length;
                        for (int j = 0; j < col; j++)
                        {
                            int tmp = buffer[i].names.groups[j];
                            ok = true;
                            for (k = 0; k < col_used_groups; k++)
                            {
                                if (used_groups[k] == tmp)
                                {
                                    ok = false;
                                    break;
                                }
                            }
                            if (ok)
                            {
                                used_groups[col_used_groups] = tmp;
                                col_used_groups++;
                            }

                            // The first col_based_exceps exceptions of each such group count as
                            // used too.
                            if (groups[tmp].exceps != null)
                            {
                                for (k = 0; k < groups[tmp].col_based_exceps; k++)
                                {
                                    int tmp2 = groups[tmp].exceps[k];
                                    ok = true;
                                    for (int m = 0; m < col_used_groups; m++)
                                    {
                                        if (used_groups[m] == tmp2)
                                        {
                                            ok = false;
                                            break;
                                        }
                                    }
                                    if (ok)
                                    {
                                        used_groups[col_used_groups] = tmp2;
                                        col_used_groups++;
                                    }
                                }
                            }
                        }
                    }

                    col_podhod = 0;
                    for (int i = 0; i < names.length; i++)
                    {
                        if (!easy || names[i].col_based_groups != 0)
                        {
                            ok = true;
                            int j;
                            for (j = 0; j < col_fill; j++)
                            {
                                if (buffer[j].names == names[i])
                                {
                                    ok = false;
                                    break;
                                }
                            }
                            if (ok)
                            {
                                for (j = 0; j < names[i].groups.length; j++)
                                {
                                    for (k = 0; k < col_used_groups; k++)
                                    {
                                        if (names[i].groups[j] == used_groups[k])
                                        {
                                            ok = false;
                                            break;
                                        }
                                    }
                                    if (!ok) break;
                                }
                                if (ok)
                                {
                                    podhod[col_podhod] = i;
                                    col_podhod++;
                                }
                            }
                        }
                    }
                    // Fewer than two people left ends filling.
                    if (col_podhod < 2) find = 2;
                }
                else find = 2;
            }
        }
        while (find < 2);
        return col_fill;
    }

    /**
     * Draws str centred in the box, squeezed horizontally to fit 90 % of its width, in cl1, and
     * again in cl2 offset by a shadow of 5 % of the text size (at least 1 px) when the colours
     * differ. Example: a 100 px box and 150 px text give scale 0.6. The text scale is reset to 1
     * at the end.
     */
    public void DrawStringInRect(Canvas canvas, float x1, float y1, float x2, float y2, String str, int cl1, int cl2)
    {
        float shadow = 0.05f * tmp_paint.getTextSize();
        if (shadow < 1) shadow = 1;
        float ts = 0.75f * tmp_paint.getTextSize();
        // Vertical centring treats 75 % of the text size as the glyph height.
        float y = (y2 - y1 - ts) / 2 + y1 + ts;
        float tw = GetTextWidth(tmp_paint, str);
        float wid = 0.9f * (x2 - x1);
        if (tw > wid)
        {
            float scal = 1.0f * wid / tw;
            tmp_paint.setTextScaleX(scal);
            tw *= scal;
        }
        float x	= x1 + (x2 - x1 - tw) / 2;
        tmp_paint.setColor(cl1);
        canvas.drawText(str, x, y, tmp_paint);
        if (cl1 != cl2)
        {
            tmp_paint.setColor(cl2);
            canvas.drawText(str, x + shadow, y + shadow, tmp_paint);
        }
        tmp_paint.setTextScaleX(1.0f);
    }

    // length in the top 4 bits, letters as 5-bit codes from the low bits
    public String DecodeBinWord(long bin)
    {
        // Letter i is bits 5i to 5i + 4: shifting left by 64 - 5(i + 1) brings them to the top and
        // >>> 59 brings them down as a 5-bit index. For i = 0 that is bin << 59 >>> 59, the lowest
        // five bits.
        long l = bin >>> 60;
        String res = "";
        for (int i = 0; i < l; i++)
        {
            long tmp = (bin << 64 - (i + 1) * 5) >>> 59;
            res += buks[(byte) tmp];
        }
        return res;
    }

    /**
     * Formats a parsed date: a two-digit day when known, the month name when known, then the year
     * without its sign followed by the BC suffix for negative years or the AD suffix for years
     * below 1000.
     */
    public String IntToStrDate(int[] dmy)
    {
        StringBuilder res = new StringBuilder(24);
        if (dmy[0] > 0)
        {
            if (dmy[0] < 10) res.append("0");
            res.append(String.valueOf(dmy[0]));
        }
        if (dmy[1] > 0) res.append(" " + ui_text_months[language * 12 + (dmy[1] - 1)] + " ");
        res.append(Math.abs(dmy[2]));
        if (dmy[2] < 0) res.append(ui_text_BC[language]);
        else if (dmy[2] < 1000) res.append(ui_text_AD[language]);

        return res.toString();
    }

    /**
     * Unpacks ddmmyyyy: the absolute value is padded to eight digits and split into day, month and
     * year, and a negative input makes the year negative; 0 gives all zeros.
     */
    public int[] ParseDate(int d)
    {
        int[] res = new int[3];
        StringBuilder str = new StringBuilder(8);
        str.append(Math.abs(d));
        while (str.length() < 8) str.insert(0, "0");
        res[0] = Integer.parseInt(str.substring(0, 2));
        res[1] = Integer.parseInt(str.substring(2, 4));
        res[2] = Integer.parseInt(str.substring(4, 8));
        if (d < 0) res[2] = -res[2];
        return res;
    }

    /**
     * Full years from dmy1 to dmy2: the year difference, less one when both days are known and
     * dmy2's month and day fall before dmy1's. Returned as " (n)" only for 6 to 104 years,
     * otherwise empty.
     */
    public String StrDiffDates(int[] dmy1, int[] dmy2)
    {
        int res = dmy2[2] - dmy1[2];
        if (dmy1[0] > 0 && dmy2[0] > 0)
        {
            if (dmy2[1] < dmy1[1]) res--;
            if (dmy2[1] == dmy1[1] && dmy2[0] < dmy1[0]) res--;
        }
        return res > 5 && res < 105 ? " (" + String.valueOf(res) + ")" : "";
    }

    /**
     * One date line: null without dates; the death label and date with only a death; the birth
     * date plus age for a real person with only a birth; with both, "y1-y2" with one era suffix
     * taken from y1, then the lifespan.
     */
    public String TwoDatesToString(int[] dmy1, int[] dmy2, boolean fict)
    {
        String res;
        if (dmy1 == null && dmy2 == null) res = null;
        else if (dmy1 == null && dmy2 != null) res = ui_text_info_bar[language * 5 + 2] + IntToStrDate(dmy2);
        else if (dmy1 != null && dmy2 == null)
        {
            res = IntToStrDate(dmy1);
            if (!fict) res += StrDiffDates(dmy1, tek_dmy);
        }
        else
        {
            String res1 = String.valueOf(Math.abs(dmy1[2])) + "-" + String.valueOf(Math.abs(dmy2[2]));
            if (dmy1[2] < 0) res1 += ui_text_BC[language];
            else if (dmy1[2] < 1000) res1 += ui_text_AD[language];
            res = res1 + StrDiffDates(dmy1, dmy2);
        }
        return res;
    }

    /**
     * Draws the non-null strings centred one per line, the n-th at y1 + (n + 1) * text size, each
     * squeezed to 95 % of the width when wider.
     */
    public void DrawStringsInRect(Canvas canvas, int x1, int y1, int x2, String[] strs)
    {
        int len = strs.length;
        float th = tmp_paint.getTextSize();
        int w = x2 - x1;
        float n = 0;
        for (int i = 0; i < len; i++)
        {
            if (strs[i] != null)
            {
                n++;
                float scal = 1.0f;
                tmp_paint.setTextScaleX(scal);
                float tw = GetTextWidth(tmp_paint, strs[i]);
                if (tw > w)
                {
                    scal = 0.95f * w / tw;
                    tmp_paint.setTextScaleX(scal);
                }
                int dx = (int) (w - scal * tw) / 2;
                canvas.drawText(strs[i], x1 + dx, y1 + (1 + n) * th, tmp_paint);
            }
        }
    }

    /**
     * One-time loading on the draw thread during the logo: language, settings, saved levels,
     * images, icon layout, sounds and today's date.
     */
    public void StartInit()
    {
        language = settings.getInt("language", -1);

        // With no saved language a dialog is built and posted to MSV so it is shown on the UI
        // thread; its buttons set language, which GameMode_LOGO polls, and it cannot be cancelled.
        if (language == -1)
        {
            langDialog = new AlertDialog.Builder(this);
            langDialog.setTitle("Select language");
            langDialog.setMessage(null);
            langDialog.setPositiveButton("English", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    language = 0;
                }
            });
            langDialog.setNegativeButton("Russian", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    language = 1;
                }
            });
            langDialog.setCancelable(false);
            MSV.post(new Runnable()
            {
                public void run()
                {
                    langDialog.show();
                }
            });
        }


        // Shadow offset of 0.5 % of the height, at least 1 px.
        shadow = (int) (0.005f * height);
        if (shadow == 0) shadow = 1;
        font1 = Typeface.createFromAsset(assets, "fnt/hondac.ttf");
        settings = getPreferences(MODE_PRIVATE);
        sound = settings.getInt("snd", 1);
        for (int j = 0; j < 2; j++)
        {
            for (int i = 0; i < COL_LEVELS; i++)
            {
                levels[j][i] = new BoxLevel();
                String str = lvl_pref[j] + String.valueOf(i);
                levels[j][i].state = settings.getInt(str, -1);
            }
            // The first level of each episode is open even with no saved progress.
            if (levels[j][0].state < 0) levels[j][0].state = 0;
        }
        for (int i = 0; i < MAX_BUFFER_SIZE; i++) buffer[i] = new BufferElem();

        bar_img_n = LoadImage("bar_n.png");
        bar_img_w = LoadImage("bar_w.png");
        bar_img_s = LoadImage("bar_s.png");
        ra_box = LoadImage("ra_box.png");
        color_bar_info = Color.parseColor("#45973F");
        menu_levels_fon[0] = LoadImage("menu_levels_fon0.jpg");
        menu_levels_fon[1] = LoadImage("menu_levels_fon1.jpg");
        bmp_star = LoadImage("star.png");

        bmp_sound[0]	= LoadImage("sound_off.png");
        bmp_sound[1]	= LoadImage("sound_on.png");
        bmp_lang[0]		= LoadImage("lang_eng.png");
        bmp_lang[1]		= LoadImage("lang_rus.png");
        bmp_site		= LoadImage("site.png");

        // Icons are scaled from the 800 px design width and lined up along the bottom: sound at
        // the right, language to its left, the site icon at the left edge.
        float icon_scal = 1.0f * width / 800;
        sound_m = (int) (0.01f * height);
        sound_x = (int) (width - icon_scal * bmp_sound[0].getWidth() - sound_m);
        sound_y = (int) (height - icon_scal * bmp_sound[0].getHeight() - sound_m);
        lang_x = (int) (sound_x - sound_m - icon_scal * bmp_lang[0].getWidth());
        site_x = sound_m;
        site_width = (int) (icon_scal * bmp_site.getWidth());

        for (int i = 0; i < 3; i++)
        {
            icon_matrix[i] = new Matrix();
            icon_matrix[i].setScale(icon_scal, icon_scal);
        }
        icon_matrix[0].postTranslate(lang_x, sound_y);
        icon_matrix[1].postTranslate(sound_x, sound_y);
        icon_matrix[2].postTranslate(site_x, sound_y);

        // The logo is replaced by the title image the menus use.
        if (fon_img != null) fon_img.recycle();
        fon_img = LoadImage("menu_text.png");
        // The two side info bars split the width left beside bmd.banner_width.
        info_bar_width = (width - bmd.banner_width) / 2;
        for (int i = 0; i < MAX_COL_BARS; i++)	bars[i] = new Bar();

        trans_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        trans_paint.setColor(0);

        // At most two streams play at once.
        sounds = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        String[] snds = new String[]{"click0.mp3", "click1.mp3", "click2.ogg", "wrong.mp3", "stuk.mp3", "win.mp3", "loss.mp3", "wind.mp3"};
        idSound = new int[snds.length];
        for (int i = 0; i < idSound.length; i++)
        {
            try
            {
                idSound[i] = sounds.load(assets.openFd("mfx/" + snds[i]), 1);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Date's getYear counts years from 1900 and getMonth counts months from 0.
        Date d = new Date();
        tek_dmy[0] = d.getDate();
        tek_dmy[1] = d.getMonth() + 1;
        tek_dmy[2] = d.getYear() + 1900;

        for (int i = 0; i < COL_ZAD_BUFFER; i++)
        {
            buff_zad_groups[i] = null;
            buff_zad_names[i] = null;
        }
        System.gc();
    }

    /**
     * Plays a clip when sound is on, stopping the previous one first so clips do not overlap.
     */
    public void playSound(int id, float vol, int loop, float rate)
    {
        if (sound != 0)
        {
            sounds.stop(play);
            play = sounds.play(idSound[id], vol, vol, 0, loop, rate);
        }
    }

    /**
     * Redraws one part of the bottom bar under the play area: n 0 is the error count on the left,
     * 2 the count left on the right, 1 the middle message, or the game title when msg is null.
     * Color.TRANSPARENT selects the default color_bar_info.
     */
    public void RedrawInfoBar(Canvas canvas, int n, int color_bar, String msg)
    {
        int bar_y = height - bmd.banner_height;
        int p = 2;
        if (color_bar == Color.TRANSPARENT) color_bar = color_bar_info;
        tmp_paint.setTypeface(font1);
        if (n == 0)
        {
            String str1 = str_user_error[language] + String.valueOf(user_errors);
            tmp_paint.setTextSize(1.0f * info_bar_width / 5);
            tmp_paint.setColor(color_bar);
            canvas.drawRect(0, bar_y, info_bar_width - p, height, tmp_paint);
            DrawStringInRect(canvas, 0, bar_y, info_bar_width - p, height, str1, Color.WHITE, Color.WHITE);
        }
        if (n == 2)
        {
            String str2 = str_user_words[language] + String.valueOf(user_words);
            tmp_paint.setTextSize(1.0f * info_bar_width / 5);
            tmp_paint.setColor(color_bar);
            canvas.drawRect(info_bar_width + bmd.banner_width + p, bar_y, width, height, tmp_paint);
            DrawStringInRect(canvas, info_bar_width + bmd.banner_width + p, bar_y, width, height, str2, Color.WHITE, Color.WHITE);
        }
        if (n == 1)
        {
            String s = msg != null ? msg : str_title_game[language];
            tmp_paint.setTextSize(1.0f * bmd.banner_width / 10);
            tmp_paint.setColor(color_bar);
            canvas.drawRect(info_bar_width, bar_y, info_bar_width + bmd.banner_width, height, tmp_paint);
            DrawStringInRect(canvas, info_bar_width, bar_y, info_bar_width + bmd.banner_width, height, s, Color.WHITE, Color.BLUE);
        }
    }
    /**
     * Sums the per-character widths from Paint.getTextWidths.
     */
    public float GetTextWidth(Paint paint, String text)
    {
        float[] w = new float[text.length()];
        paint.getTextWidths(text, w);
        float wt = 0;
        for (int i = 0; i < text.length(); i++) wt += w[i];
        return wt;
    }

    /**
     * Loads gfx/filename from the assets as RGB_565, which has no alpha; returns null when the
     * asset cannot be read.
     */
    public Bitmap LoadImage(String filename)
    {
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        try
        {
            InputStream is = assets.open("gfx/" + filename);
            InputStream buffer = new BufferedInputStream(is);
            bitmap = BitmapFactory.decodeStream(buffer, null, opts);
            buffer.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Big-endian four bytes to an int; each byte is masked after shifting so the sign extension of
     * a negative byte cannot spill into the others. Example: 00 01 02 03 gives 0x00010203.
     */
    public static int bytesToInt(byte[] bytes, int offset)
    {
        return (bytes[offset] << 24) & 0xFF000000
            |  (bytes[offset + 1] << 16) & 0x00FF0000
            |  (bytes[offset + 2] << 8) & 0x0000FF00
            |  (bytes[offset + 3] << 0) & 0x000000FF;
    }

    /**
     * Parses the data.bin header for the given language, in order groups, nc descriptions, names,
     * and sums the byte size of everything read into begin_offset so LoadBinData can skip past it.
     * An IOException leaves whatever was read so far.
     */
    public void LoadData(int lang)
    {
        int[] lens = new int[4];
        byte[] buf0 = new byte[255];
        byte[] buf1 = new byte[255];
        // 4 covers the three count fields: one byte for groups, one for nc entries and a two-byte
        // short for names.
        begin_offset = 4;

        try
        {
            InputStream inputStream = assets.open("data.bin");
            DataInputStream bis = new DataInputStream(inputStream);
            int len = bis.readUnsignedByte();
            groups = new Group[len];
            for (int i = 0; i < len; i++)
            {
                groups[i] = new Group();
                lens[0] = bis.readUnsignedByte();
                groups[i].hard = lens[0] == 1;
                // Filter byte: the tens digit is f_fict and the units digit f_men; 21 means
                // fictional men only.
                switch (bis.readUnsignedByte())
                {
                    case 0:
                        groups[i].f_fict = 0;
                        groups[i].f_men = 0;
                        break;
                    case 1:
                        groups[i].f_fict = 0;
                        groups[i].f_men = 1;
                        break;
                    case 2:
                        groups[i].f_fict = 0;
                        groups[i].f_men = 2;
                        break;
                    case 10:
                        groups[i].f_fict = 1;
                        groups[i].f_men = 0;
                        break;
                    case 11:
                        groups[i].f_fict = 1;
                        groups[i].f_men = 1;
                        break;
                    case 12:
                        groups[i].f_fict = 1;
                        groups[i].f_men = 2;
                        break;
                    case 20:
                        groups[i].f_fict = 2;
                        groups[i].f_men = 0;
                        break;
                    case 21:
                        groups[i].f_fict = 2;
                        groups[i].f_men = 1;
                        break;
                    case 22:
                        groups[i].f_fict = 2;
                        groups[i].f_men = 2;
                        break;
                }
                // Stored in tens of years: a byte of 190 means 1900.
                groups[i].filter_date = bis.readUnsignedByte() * 10;

                // text in data.bin is stored bit-inverted
                for (int j = 0; j < 4; j++)	lens[j] = bis.readUnsignedByte();
                // lens[0] and lens[1] are the description lengths for languages 0 and 1, lens[2]
                // the exception count, lens[3] the base exception count or 255.
                bis.read(buf0, 0, lens[0]);
                for (int j = 0; j < lens[0]; j++) buf0[j] = (byte) (buf0[j] ^ 0xFF);
                bis.read(buf1, 0, lens[1]);
                for (int j = 0; j < lens[1]; j++) buf1[j] = (byte) (buf1[j] ^ 0xFF);
                // Both texts are read, so the stream stays aligned, but only the chosen language's
                // text is kept, upper-cased.
                if (lang == 0) groups[i].descr = new String(buf0, 0, lens[lang], "Cp1251").toUpperCase();
                if (lang == 1) groups[i].descr = new String(buf1, 0, lens[lang], "Cp1251").toUpperCase();

                // 255 in the base-exception count marks a group barred from episode 1 and counts
                // as 0.
                if (lens[3] == 255)
                {
                    groups[i].e2_enabled = false;
                    lens[3] = 0;
                }
                if (lens[2] > 0)
                {
                    groups[i].exceps = new int[lens[2]];
                    for (int j = 0; j < lens[2]; j++) groups[i].exceps[j] = bis.readUnsignedByte();
                }
                groups[i].col_based_exceps = lens[3];
                // Seven fixed bytes (hard, filter, date, four lengths) plus the two texts and the
                // exceptions.
                begin_offset = begin_offset + 4 + 2 + 1 + lens[0] + lens[1] + lens[2];
            }

            len = bis.readUnsignedByte();
            nc_descrs = new String[len][];
            for (int i = 0; i < len; i++)
            {
                nc_descrs[i] = new String[2];
                // Four strings per entry: language 0 keeps strings 0 and 2, language 1 strings 1
                // and 3, as columns 1 and 0.
                for (int k = 0; k < 4; k++)
                {
                    lens[0] = bis.readUnsignedByte();
                    bis.read(buf0, 0, lens[0]);
                    for (int j = 0; j < lens[0]; j++) buf0[j] = (byte) (buf0[j] ^ 0xFF);
                    if (lang == 0 && k == 0) nc_descrs[i][1] = new String(buf0, 0, lens[0], "Cp1251");
                    if (lang == 0 && k == 2) nc_descrs[i][0] = new String(buf0, 0, lens[0], "Cp1251");
                    if (lang == 1 && k == 1) nc_descrs[i][1] = new String(buf0, 0, lens[0], "Cp1251");
                    if (lang == 1 && k == 3) nc_descrs[i][0] = new String(buf0, 0, lens[0], "Cp1251");
                    begin_offset = begin_offset + 1 + lens[0];
                }
            }

            len			= bis.readShort();
            names		= new Names[len];
            byte[] by = new byte[8];
            for (int i = 0; i < len; i++)
            {
                names[i] = new Names();
                Names n = names[i];
                lens[0]					= bis.readUnsignedByte();
                n.col_based_groups		= bis.readUnsignedByte();
                n.groups				= new int[lens[0]];
                for (int j = 0; j < lens[0]; j++) n.groups[j] = bis.readUnsignedByte();
                n.size = bis.readInt();
                // Records lie back to back in header order, so each offset is the previous offset
                // plus its size; the first stays 0.
                if (i > 0) n.offset = names[i - 1].offset + names[i - 1].size;
                // Fixed bytes per name: two counts, the size int, eight date bytes and the type
                // byte read below.
                begin_offset			+= lens[0] + 4 + 8 + 1 + 2;

                bis.read(by);
                n.d1 = bytesToInt(by, 0);
                // b_yar is the year of d1, 0 when there is no birth date.
                n.b_yar = ParseDate(n.d1)[2];
                n.d2 = bytesToInt(by, 4);
                // Type byte: the tens digit marks fictional, the units digit 1 marks not male.
                switch (bis.readUnsignedByte())
                {
                    case 0:
                        n.is_fict = false;
                        n.is_men = true;
                        break;
                    case 1:
                        n.is_fict = false;
                        n.is_men = false;
                        break;
                    case 10:
                        n.is_fict = true;
                        n.is_men = true;
                        break;
                    case 11:
                        n.is_fict = true;
                        n.is_men = false;
                        break;
                }

                lens[0] = bis.readUnsignedByte();
                n.nc = new int[lens[0]];
                n.col_nc1 = bis.readUnsignedByte();
                for (int j = 0; j < lens[0]; j++) n.nc[j] = bis.readUnsignedByte();
                begin_offset += lens[0] + 1 + 1;
            }

            bis.close();

        }
        catch (IOException e)
        {
        }
    }

    /**
     * Reads the given people's records from data.bin; each starts with four length bytes (name in
     * language 0, name in language 1, comment in language 0, comment in language 1), then those
     * texts, then the image bytes. Requests are sorted by offset so one stream is read forward
     * once, and results come back in request order; returns null on an IOException.
     */
    public BinData[] LoadBinData(Names[] nams, int lang)
    {
        int len = nams.length;
        int[] mass_offsets = new int[len], mass_offsets_ndx = new int[len];
        int max_size = 0;

        for (int i = 0; i < len; i++)
        {
            mass_offsets[i] = nams[i].offset;
            mass_offsets_ndx[i] = i;
            if (max_size < nams[i].size) max_size = nams[i].size;
        }

        // One buffer sized for the largest record is reused for every record.
        byte[] b = new byte[max_size];
        try
        {
            // sort by offset so the file can be read in one forward pass
            boolean f;
            do
            {
                f = true;
                for (int j = 0; j < len - 1; j++)
                {
                    if (mass_offsets[j] > mass_offsets[j + 1])
                    {
                        int tmp = mass_offsets[j];
                        mass_offsets[j] = mass_offsets[j + 1];
                        mass_offsets[j + 1]= tmp;
                        tmp = mass_offsets_ndx[j];
                        mass_offsets_ndx[j] = mass_offsets_ndx[j + 1];
                        mass_offsets_ndx[j + 1]= tmp;
                        f = false;
                    }
                }
            }
            while (!f);

            BinData[] res = new BinData[len];
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;

            int[] b32 = new int[4];
            InputStream is = assets.open("data.bin");

            int size = 0;
            for (int nom = 0; nom < len; nom++)
            {
                int nm = mass_offsets_ndx[nom];
                res[nm] = new BinData();
                // Skip from the end of the previous record; the first skip adds the header size.
                // Example: a record at offset 0 of size 500 followed by one at 1200 skips 700
                // bytes.
                int col_skip = mass_offsets[nom];
                if (nom > 0) col_skip -= mass_offsets[nom - 1] + size;
                else col_skip += begin_offset;
                is.skip(col_skip);
                size = nams[nm].size;
                is.read(b, 0, size);

                // b << 24 >>> 24 reads each length byte as 0 to 255.
                for (int i = 0; i < 4; i++) b32[i] = b[i] << 24 >>> 24;

                // A negative language skips the texts, leaving only the image to decode.
                if (lang >= 0)
                {
                    int tmp = 4 + b32[0] + b32[1];
                    for (int i = 4; i < tmp; i++) b[i] = (byte) (b[i] ^ 0xFF);

                    if (lang == 0) res[nm].name = new String(b, 4, b32[0], "Cp1251");
                    if (lang == 1) res[nm].name = new String(b, 4 + b32[0], b32[1], "Cp1251");

                    int tmp2 = tmp + b32[2] + b32[3];
                    for (int i = tmp; i < tmp2; i++) b[i] = (byte) (b[i] ^ 0xFF);

                    if (lang == 0) res[nm].comment = new String(b, tmp, b32[2], "Cp1251");
                    if (lang == 1) res[nm].comment = new String(b, tmp + b32[2], b32[3], "Cp1251");
                }

                int len_data = 4;
                for (int i = 0; i < 4; i++) len_data += b32[i];
                // Image bytes start after the four length bytes and all four texts.
                res[nm].bmp = BitmapFactory.decodeByteArray(b, len_data, size - len_data, opts);
            }
            is.close();
            return res;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
