/*
 * Drives the banner and the interstitial through the running app on an 800x480 screen. The first
 * test swaps Bomda's interstitial for a subclass that counts show() calls and keeps Bomda's own
 * listener on it. It then plays level 2 of episode 1 to check where the banner shows, hides and
 * sits, and when interstitials appear. The second test checks that the activity's pause and resume
 * reach the banner. The third checks that a saved type that is not a number counts as unset.
 */
package com.taldelix.taldelix;

import static com.taldelix.taldelix.MainActivity.GameModes.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.RelativeLayout;
import android.view.MotionEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import org.robolectric.util.ReflectionHelpers;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The banner and the interstitial through Bomda, on the start's 800x480 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
    /**
     * Static so the anonymous ad subclasses can update them. Only paused and resumed are reset, in
     * the test that reads them.
     */
    static int paused, resumed, shown;

    @After
    public void stop() {
        Phone.stop();
    }

    static boolean bannerShown() {
        // The wait's condition holds at once, so the call only lets Phone.waitFor run once before
        // the banner's visibility is read.
        Phone.waitFor("ui", () -> true);
        return Bomda.adView.getVisibility() == View.VISIBLE;
    }

    @Test
    public void bannerShowsInPlayAndInterstitialAtLevelEnds() {
        Phone.prefs().edit().putInt("l1", 0).commit();
        Phone.start(0);
        assertTrue(Bomda.adView.getParent() instanceof RelativeLayout);
        assertEquals(468, Bomda.banner_width);
        assertEquals(60, Bomda.banner_height);
        assertFalse(bannerShown());
        // Reads the listener Bomda set on the first interstitial through reflection. The
        // replacement below gets that same listener, so Bomda's load and close callbacks still
        // fire.
        AdListener bomdas = ReflectionHelpers.getField(Bomda.adView2, "listener");
        Bomda.adView2 = new InterstitialAd(Phone.app) {
            @Override
            public void show() {
                shown++;
                super.show();
            }
        };
        Bomda.adView2.setAdListener(bomdas);

        Phone.openLevel(0, 1);
        assertTrue(bannerShown());
        // The banner hugs the bottom edge and is centred: 480 - 60 = 420 from the top, and (800 -
        // 468) / 2 = 166 from the left.
        assertEquals(480 - 60, Bomda.adView.getTop());
        assertEquals((800 - 468) / 2, Bomda.adView.getLeft());
        assertEquals(468, Bomda.adView.getWidth());
        assertTrue(Bomda.adView2.isLoaded());

        // Holding a card down zooms it. The banner is hidden while zoomed and shows again once the
        // tap returns to play.
        MainActivity.Bar bar = Phone.pair(true)[0];
        Phone.touch(MotionEvent.ACTION_DOWN, bar.x + 5, bar.y + 5);
        Phone.waitFor("zoom", () -> MainActivity.game_mode == ZOOM_FACE);
        assertFalse(bannerShown());
        Phone.tap(1, 1);
        Phone.waitFor("play", () -> MainActivity.game_mode == WAIT_ANSWER);
        assertTrue(bannerShown());

        // halfway through the 16 words of level 2
        for (int i = 0; i < 3; i++) Phone.rightPair();
        // Three right pairs clear 6 of the 16 words and show nothing yet. The fourth pair reaches
        // 8, half the level, and the wait requires both a shown interstitial and a new one already
        // loaded.
        assertEquals(0, shown);
        Phone.rightPair();
        Phone.waitFor("interstitial", () -> shown == 1 && Bomda.adView2.isLoaded());

        // Leaving the level for the levels menu hides the banner and shows a second interstitial.
        Phone.back();
        Phone.waitFor("levels menu", () -> MainActivity.game_mode == MENU_LEVELS && MainActivity.game_phase == 1);
        assertFalse(bannerShown());
        Phone.waitFor("interstitial", () -> shown == 2 && Bomda.adView2.isLoaded());
    }

    @Test
    public void pauseAndResumeReachTheBanner() {
        Phone.start(0);
        // Replaced after start, so the counts only see the calls the activity makes from onPause
        // and onResume.
        Bomda.adView = new AdView(Phone.app) {
            @Override
            public void pause() {
                paused++;
            }

            @Override
            public void resume() {
                resumed++;
            }
        };
        paused = resumed = 0;
        Phone.app.onPause();
        Phone.app.onResume();
        assertEquals(1, paused);
        assertEquals(1, resumed);
    }

    @Test
    public void aSavedTypeThatIsNoNumberCountsAsUnset() {
        // "x" cannot be read as a number for the first type, yet bmd_typ[0] still comes out 1, the
        // same as the value "1" saved in AdSettingsTest. bomda3 "0" gives 0.
        Phone.prefs().edit().putString("bomda2", "x").putString("bomda3", "0").commit();
        Bomda.adView2 = null;
        Phone.start(0);
        assertEquals(1, Bomda.bmd_typ[0]);
        assertEquals(0, Bomda.bmd_typ[1]);
        // Set to null before the start and still null afterwards, so this start creates no
        // interstitial.
        assertNull(Bomda.adView2);
    }
}
