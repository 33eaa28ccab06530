/*
 * Checks Bomda's ad settings download against a Python script that listens on the port named by
 * the JVM's http.proxyPort property, and checks the layout of a screen too small for ads. The
 * first test starts that script and waits until it accepts a socket. It then marks the saved
 * settings date as old, starts the app and waits for the prefs to hold the downloaded ids and
 * types. A second start must read those values back into Bomda's static arrays and leave Bomda.ubl
 * unchanged. The second test works out the banner sizes on a 360x240 screen.
 */
package com.taldelix.taldelix;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import java.net.Socket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The ad settings download, against the stand-in server that the JVM's HTTP proxy setting points
 * to, and the small screen that has no ads. Bomda makes its URL once a process: a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdSettingsTest {
    /**
     * Set only by the first test, so stop() destroys a process only when this class started one.
     */
    Process server;

    @After
    public void stop() {
        Phone.stop();
        if (server != null) server.destroy();
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void expiredSettingsAreFetchedSavedAndUsedNextStart() throws Exception {
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        // The script gets the proxy port as its argument, so the app's HTTP traffic through the
        // proxy reaches it. inheritIO sends the script's output into the test's output.
        server = new ProcessBuilder("python3", "stubs/ad_settings_server.py", String.valueOf(port)).inheritIO().start();
        // The process starts before its port is open, so the test polls by opening and closing a
        // socket. Any exception, such as a refused connection, counts as not ready yet.
        Phone.waitFor("settings server", () -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        SharedPreferences prefs = Phone.prefs();
        // 1969001 is below the current year times 1000, the bound checked at the end of this part,
        // so the saved settings start out older than anything a download writes. commit writes
        // synchronously, so the date is in place before the start.
        prefs.edit().putInt("bomda_date", 1969001).commit();
        Phone.start(0);
        // The date only grows when new settings are saved, so this wait ends once the download has
        // been written to the prefs.
        Phone.waitFor("settings saved", () -> prefs.getInt("bomda_date", 0) > 1969001);
        assertEquals("ca-app-pub-0000000000000000/1000000001", prefs.getString("bomda0", null));
        assertEquals("ca-app-pub-0000000000000000/1000000002", prefs.getString("bomda1", null));
        assertEquals("1", prefs.getString("bomda2", null));
        assertEquals("0", prefs.getString("bomda3", null));
        assertTrue(prefs.getInt("bomda_date", 0) > Bomda.calend.get(java.util.Calendar.YEAR) * 1000);
        Phone.stop();

        // The bytes are copied because the same array object is read again after the restart.
        // Comparing the copy shows whether the second start rewrote its contents.
        byte[] address = Bomda.ubl.clone();
        Phone.start(0);
        assertArrayEquals(address, Bomda.ubl);
        // Bomda's arrays now hold the values saved by the first run: bomda0 as the first id, and
        // "1" and "0" parsed as the two types.
        assertEquals("ca-app-pub-0000000000000000/1000000001", Bomda.bmd_id[0]);
        assertEquals(1, Bomda.bmd_typ[0]);
        assertEquals(0, Bomda.bmd_typ[1]);
    }

    @Test
    @Config(qualifiers = "w360dp-h240dp-land-mdpi")
    public void aSmallScreenHasNoAdsAndKeepsTheBannersPlace() {
        Phone.start(0);
        assertFalse(Bomda.show_rekl);
        // The game view's parent is the content frame itself, so no banner container is placed
        // around it, unlike the RelativeLayout that AdsTest finds on 800x480.
        assertSame(Phone.app.findViewById(android.R.id.content), MainActivity.MSV.getParent());
        // On 360x240 the height is (int)(0.16*240) = 38, the width is (int)(0.6*360) = 216, and
        // the info bar takes half of what is left: (360-216)/2 = 72.
        assertEquals((int) (0.16f * 240), Bomda.banner_height);
        assertEquals((int) (0.6f * 360), Bomda.banner_width);
        assertEquals((360 - Bomda.banner_width) / 2, MainActivity.info_bar_width);
    }
}
