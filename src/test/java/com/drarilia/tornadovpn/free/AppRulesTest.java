/*
 * Checks App's rules on the instance AppTest prepares: the elapsed-time text, the device name with
 * a capitalised maker, dropping the port from a saved server, and the rate prompt that comes due
 * every ten days while enabled.
 */
package com.drarilia.tornadovpn.free;

import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AppRulesTest extends AppTest {

    private String elapsed(long seconds) {
        // formatElapsedTime takes a start time in milliseconds, so now minus the given seconds is
        // a start that many seconds ago.
        return app.formatElapsedTime(System.currentTimeMillis() - seconds * 1000);
    }

    @Test
    public void elapsedTimeHasARangeEach() {
        // A start of 0 gives its own fixed text, unlike the start times relative to now below.
        assertEquals("00 : 00 : 00 ", app.formatElapsedTime(0));
        assertEquals(" 00  :  00  : 5", elapsed(5));
        assertEquals(" 00  : 2 : 5", elapsed(125));
        // 3725 s is 3600 + 120 + 5: 1 hour, 2 minutes, 5 seconds.
        assertEquals("1  : 2 : 5", elapsed(3725));
        // 90125 s is 86400 + 3600 + 120 + 5: 1 day, 1 hour, 2 minutes, 5 seconds.
        assertEquals("1 : 1 : 2 : 5", elapsed(90125));
    }

    @Test
    public void deviceNameCapitalisesTheMaker() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G960F");
        assertEquals("Samsung SM-G960F", app.getDeviceName());

        ShadowBuild.setModel("samsung galaxy s9");
        assertEquals("Samsung Galaxy S9", app.getDeviceName());
    }

    @Test
    public void savedServerDropsThePort() {
        app.saveConnectedServer("de1.vpn.example:1194", "flag.png", "Frankfurt");
        assertEquals("de1.vpn.example", app.getSelectedServer().ip);
        assertEquals("Frankfurt", app.getSelectedServer().name);
    }

    @Test
    public void rateIsDueEveryTenDaysWhileEnabled() {
        // With no time stored yet, the prompt is not due.
        assertFalse(app.shouldShowRate());

        app.getSharedPreferences("lastTimeShowRate", Context.MODE_PRIVATE).edit()
                .putLong("timeShowRate", System.currentTimeMillis() - 864_000_000L - 1000).commit();
        assertTrue(app.shouldShowRate());
        // A check that returns true makes the next one false, so the prompt comes once per period.
        assertFalse(app.shouldShowRate());

        app.setShowRateEnabled(false);
        app.getSharedPreferences("lastTimeShowRate", Context.MODE_PRIVATE).edit()
                .putLong("timeShowRate", 1).commit();
        assertFalse(app.shouldShowRate());
    }
}
