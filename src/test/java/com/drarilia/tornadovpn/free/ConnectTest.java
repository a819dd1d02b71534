/*
 * Drives the home screen's connect button through whole sessions and checks what the button text,
 * the selected server, the toasts and the server's recorded reports show at each stage. Each test
 * may first change the served data or the app's connection type; it then calls launch() and
 * presses the button through clickStart, which is also how the tests stop a session. Waits are
 * bounded by waitFor timeouts, so a stage that never comes fails its assertion instead of hanging
 * the run.
 */
package com.drarilia.tornadovpn.free;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends AppTest {

    private void clickStart() {
        home.getView().findViewById(R.id.btn_connect_home).performClick();
    }

    @Test
    public void startConnectsThroughTheServerListAndOpenVpn() {
        launch();
        clickStart();
        // The getting-config text is asserted right after the click with no wait, so the click
        // itself must set it.
        assertTrue(buttonShows(R.string.getting_config));

        assertTrue(waitFor(10000, () -> buttonShows(R.string.stop)));
        assertEquals("de1.vpn.example", app.getSelectedServer().ip);
        // Exactly one /usage report is expected once the session is up.
        assertTrue(waitFor(5000, () -> server.received.get("/usage").size() == 1));

        home.getFlagView().performClick();
        // While connected, tapping the flag must not open the region chooser but only show this
        // toast.
        assertEquals(string(R.string.not_select_server_region_change), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelWhileConnectedStopsAndReportsStatus() {
        app.setConnectionType(200);
        launch();
        clickStart();
        assertTrue(waitFor(10000, () -> buttonShows(R.string.stop)));
        assertNull(cache.ServerCache.profile);

        clickStart();
        // The second press asks for confirmation, and its positive button confirms the stop.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(100, null);
        assertTrue(buttonShows(R.string.preparing_again));
        assertTrue(waitFor(8000, () -> buttonShows(R.string.start)));
        // The stop sends exactly one /status report.
        assertEquals(1, server.received.get("/status").size());
    }

    @Test
    public void openConnectConnectsWithThePrimaryApiDown() {
        // Dropping the primary API host from the data's hosts map leaves requests to it
        // unanswered, so the connection must come through another host.
        server.data.getAsJsonObject("hosts").remove("api.service-one.example");
        app.setConnectionType(300);
        launch();
        clickStart();

        assertTrue(waitFor(10000, () -> buttonShows(R.string.stop)));
        assertEquals("cisco.vpn.example", app.getSelectedServer().ip);
    }

    @Test
    public void startWithoutNetworkOnlyWarns() {
        launch();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the test makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        clickStart();
        assertEquals(string(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(buttonShows(R.string.start));
    }

    @Test
    public void connectionThatNeverComesUpTimesOut() {
        // An empty password in the cisco profile is what keeps this connection from ever coming
        // up.
        api().getAsJsonObject("profiles").getAsJsonObject("cisco").addProperty("password", "");
        app.setConnectionType(300);
        launch();
        clickStart();
        assertTrue(waitFor(10000, () -> buttonShows(R.string.connecting)));

        // The app must give up on its own within 15 s, passing through preparing_again and this
        // toast before it returns to start.
        assertTrue(waitFor(15000, () -> buttonShows(R.string.preparing_again)));
        assertEquals(string(R.string.couldnt_connect_try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(5000, () -> buttonShows(R.string.start)));
    }
}
