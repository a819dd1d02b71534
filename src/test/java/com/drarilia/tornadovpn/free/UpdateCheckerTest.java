/*
 * Tests the update check that runs at launch. updateDialogFor writes the version code and the
 * force flag into this package's entry under updates, launches, waits up to 5 s for a dialog, and
 * returns the latest one, or null when none appeared. A newer code shows the dialog with its
 * change list; forceUpdate 1 also shows the force notice and hides the deny button. An equal code
 * or one that is not a whole number shows nothing.
 */
package com.drarilia.tornadovpn.free;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateCheckerTest extends AppTest {

    private Dialog updateDialogFor(String versionCode, int forceUpdate) {
        com.google.gson.JsonObject update = api().getAsJsonObject("updates").getAsJsonObject(app.getPackageName());
        update.addProperty("versionCode", versionCode);
        update.addProperty("forceUpdate", forceUpdate);
        launch();
        // The wait's result is ignored because the tests that expect no dialog let it time out.
        waitFor(5000, () -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionShowsTheChangesAndOpensTheDownload() {
        Dialog dialog = updateDialogFor("2", 0);

        assertEquals(2, ((RecyclerView) dialog.findViewById(R.id.recycler_change_list_dialog_update)).getAdapter().getItemCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.txt_update_force_dialog_update).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_deny_dialog_update).getVisibility());

        dialog.findViewById(R.id.btn_accept_dialog_update).performClick();
        // The download intent is read from app's shadow, not from the activity's.
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().endsWith("/download/app.apk"));
    }

    @Test
    public void forcedUpdateHidesDeny() {
        Dialog dialog = updateDialogFor("3", 1);

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.txt_update_force_dialog_update).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_deny_dialog_update).getVisibility());
    }

    @Test
    public void sameVersionShowsNothing() {
        assertNull(updateDialogFor(String.valueOf(app.getVersionCode()), 1));
    }

    @Test
    public void versionCodeThatIsNoWholeNumberShowsNothing() {
        // "2.1" is not a whole number, so even though it is above the current code no dialog may
        // appear.
        assertNull(updateDialogFor("2.1", 0));
    }
}
