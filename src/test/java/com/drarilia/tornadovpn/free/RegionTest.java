/*
 * Tests the region chooser that opens from the home screen's flag. It covers the chooser's order
 * and content, how a choice sets the selected server and the flag image, that a later start
 * connects in the chosen region, and how loading falls back across API hosts. openRegions launches
 * the screen and taps the flag. chooseNetherlands waits for the list, then binds and clicks row 3
 * through the adapter, just as nameAt binds rows to read their names, so no row depends on layout.
 * Hosts are taken out of or put back into server.data during a test to steer which API host can
 * answer.
 */
package com.drarilia.tornadovpn.free;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RegionTest extends AppTest {

    private Dialog openRegions() {
        launch();
        home.getFlagView().performClick();
        return ShadowDialog.getLatestDialog();
    }

    private String nameAt(RecyclerView recycler, int position) {
        // A fresh holder of view type 0 is created and bound, so the row can be read without the
        // RecyclerView laying out its children.
        RecyclerView.ViewHolder holder = recycler.getAdapter().createViewHolder(recycler, 0);
        recycler.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.txt_name_item_region)).getText().toString();
    }

    // Chooses the Netherlands, the last row
    private RecyclerView chooseNetherlands(Dialog dialog) {
        RecyclerView recycler = dialog.findViewById(R.id.recycler_dialog_region);
        assertTrue(waitFor(5000, () -> recycler.getVisibility() == View.VISIBLE));
        RecyclerView.ViewHolder holder = recycler.getAdapter().createViewHolder(recycler, 0);
        // Position 3 is the fourth of the four rows that the first test counts.
        recycler.getAdapter().bindViewHolder(holder, 3);
        holder.itemView.performClick();
        return recycler;
    }

    /**
     * Returns 0 while the flag is not a bitmap, as with a resource drawable, so the wait keeps
     * polling until a bitmap is set; otherwise it returns the centre pixel's ARGB value.
     */
    private int flagColour() {
        if (!(home.getFlagView().getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) home.getFlagView().getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void choosingARegionSavesItAndShowsItsFlag() {
        Dialog dialog = openRegions();
        RecyclerView recycler = chooseNetherlands(dialog);

        // Sorted by free load (100 - load), least free first
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Germany - Berlin", nameAt(recycler, 0));
        assertEquals("Netherlands", nameAt(recycler, 3));

        // The choice closes the dialog and saves that row's server as the selected one.
        assertFalse(dialog.isShowing());
        assertEquals("nl1.vpn.example", app.getSelectedServer().ip);
        assertEquals("Netherlands", app.getSelectedServer().name);
        // stubs/flags/nl.png, neither the placeholder nor the earth
        assertTrue(waitFor(5000, () -> flagColour() == 0xFFAE1C28));
    }

    @Test
    public void startAfterARegionChoiceConnectsInThatRegion() {
        launch();
        // Waits for the server list that launch prefetches before the chooser is opened.
        assertTrue(waitFor(5000, () -> cache.ServerCache.serverList != null));
        ArrayList<WebService.country.Server> prefetched = cache.ServerCache.serverList;
        home.getFlagView().performClick();
        chooseNetherlands(ShadowDialog.getLatestDialog());
        // As a prefetch still on its way at the choice would leave it
        cache.ServerCache.serverList = prefetched;

        home.getView().findViewById(R.id.btn_connect_home).performClick();
        assertTrue(waitFor(10000, () -> buttonShows(R.string.stop)));
        assertEquals("nl1.vpn.example", app.getSelectedServer().ip);
    }

    @Test
    public void regionsFallBackToTheNextHostAndFailAfterTheLast() {
        // With the first two hosts gone, only api.service-three.example can answer, so the list
        // appearing shows that loading fell back to the third host.
        server.data.getAsJsonObject("hosts").remove("api.service-one.example");
        server.data.getAsJsonObject("hosts").remove("api.service-two.example");
        Dialog dialog = openRegions();
        RecyclerView recycler = dialog.findViewById(R.id.recycler_dialog_region);
        assertTrue(waitFor(5000, () -> recycler.getVisibility() == View.VISIBLE));

        // Removing the last host as well makes every host fail for the next opening.
        server.data.getAsJsonObject("hosts").remove("api.service-three.example");
        home.getFlagView().performClick();
        // A second tap opens a new dialog, and its failure view is the one watched.
        Dialog failing = ShadowDialog.getLatestDialog();
        View failed = failing.findViewById(R.id.container_failed_get_server_regions);
        assertTrue(waitFor(5000, () -> failed.getVisibility() == View.VISIBLE));

        // The host is restored under the dataset name "api", so it answers again.
        server.data.getAsJsonObject("hosts").addProperty("api.service-three.example", "api");
        failing.findViewById(R.id.btn_refresh_get_server_regions).performClick();
        // Refresh hides the failure view at once, before the new load has finished.
        assertFalse(failed.getVisibility() == View.VISIBLE);
        RecyclerView refreshed = failing.findViewById(R.id.recycler_dialog_region);
        assertTrue(waitFor(5000, () -> refreshed.getVisibility() == View.VISIBLE));
    }
}
