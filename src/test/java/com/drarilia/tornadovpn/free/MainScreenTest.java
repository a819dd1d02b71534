/*
 * Checks the app's start-up wiring and its main screen. It covers the application instance and its
 * Retrofit base URL, the personal IP lookup saved at start, and the home fragment's first widgets.
 * It also covers switching to the secondary fragment and back by toolbar and back key, and the two
 * intents the share dialog starts. The current screen is read as whatever fragment the activity's
 * fragment manager holds in frame_activity_main. Navigation clicks are followed by a short
 * waitFor, so the fragment change has run before it is checked.
 */
package com.drarilia.tornadovpn.free;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import Custom.SpeedMotorCustom;
import ui.HomeFragment;
import ui.SecondaryFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    @Test
    public void appStartInjectsAndSavesThePersonalIp() {
        // App.getInstance() must be the very Application object that Robolectric created, not a
        // second one.
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance());
        assertNotNull(app.retrofit);
        assertEquals("https://api.service-one.example/", app.retrofit.baseUrl().toString());

        // The lookup finishes asynchronously, so the test polls until the saved IP takes the
        // expected value.
        assertTrue(waitFor(5000, () -> app.getPersonalIpInfo().ip.equals("203.0.113.45")));
        // countryCode is only required to contain /DE/, so the stored value may carry more than
        // the bare code.
        assertTrue(app.getPersonalIpInfo().countryCode.contains("/DE/"));
    }

    @Test
    public void mainScreenShowsStartGaugeAndEarth() {
        launch();

        assertTrue(buttonShows(R.string.start));
        assertTrue(home.getStateView() instanceof SpeedMotorCustom);
        // getCreatedFromResId tells which resource the flag drawable was built from; at launch it
        // must be the earth image.
        assertEquals(R.drawable.earth, shadowOf(home.getFlagView().getDrawable()).getCreatedFromResId());
        assertSame(activity, app.getActivity());
    }

    @Test
    public void secondaryScreenShowsTheIpAndGoesBack() {
        // Waiting for the IP first gives the secondary screen a value to show; the wait's result
        // itself is not asserted here.
        waitFor(5000, () -> app.getPersonalIpInfo().ip.equals("203.0.113.45"));
        launch();

        activity.findViewById(R.id.img_tools_two_toolbar).performClick();
        waitFor(500, null);
        SecondaryFragment secondary = (SecondaryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_activity_main);
        assertEquals("203.0.113.45", ((TextView) secondary.getView().findViewById(R.id.txt_ip_secondary)).getText().toString());

        Toolbar toolbar = secondary.getView().findViewById(R.id.toolbar);
        // The toolbar's up button is found by type: every ImageButton child of the toolbar is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        waitFor(500, null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_activity_main) instanceof HomeFragment);
    }

    @Test
    public void backOnSecondaryReturnsHomeAndOnHomeLeaves() {
        launch();
        activity.findViewById(R.id.img_tools_two_toolbar).performClick();
        waitFor(500, null);

        // The first back press pops the secondary screen but keeps the activity; the second, on
        // home, finishes it.
        activity.onBackPressed();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_activity_main) instanceof HomeFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareDialogStartsEachShareIntent() {
        launch();

        activity.findViewById(R.id.img_tools_one_toolbar).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.container_share_via_play_store).performClick();
        // The share is started as a chooser, which carries the real intent in EXTRA_INTENT, so the
        // test unwraps it.
        Intent link = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", link.getType());
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).contains(string(R.string.googlePlayUrl)));
        // Picking a share option must also close the dialog.
        assertTrue(!dialog.isShowing());

        // The dialog is opened again because the first choice closed it.
        activity.findViewById(R.id.img_tools_one_toolbar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.container_share_via_apk_file).performClick();
        Intent apk = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.android.package-archive", apk.getType());
        // Only the presence of the stream extra, the file being shared, is checked.
        assertNotNull(apk.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
