package com.drarilia.tornadovpn.free;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegionTest extends AppTest {

    private Dialog openRegions() {
        launch();
        home.getFlagView().performClick();
        return ShadowDialog.getLatestDialog();
    }

    private String nameAt(RecyclerView recycler, int position) {
        RecyclerView.ViewHolder holder = recycler.getAdapter().createViewHolder(recycler, 0);
        recycler.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.txt_name_item_region)).getText().toString();
    }

    @Test
    public void choosingARegionSavesItAndShowsItsFlag() {
        Dialog dialog = openRegions();
        RecyclerView recycler = dialog.findViewById(R.id.recycler_dialog_region);
        assertTrue(waitFor(5000, () -> recycler.getVisibility() == View.VISIBLE));

        // Sorted by free load (100 - load), least free first
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Germany - Berlin", nameAt(recycler, 0));
        assertEquals("Netherlands", nameAt(recycler, 3));

        RecyclerView.ViewHolder holder = recycler.getAdapter().createViewHolder(recycler, 0);
        recycler.getAdapter().bindViewHolder(holder, 3);
        holder.itemView.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("nl1.vpn.example", app.getSelectedServer().ip);
        assertEquals("Netherlands", app.getSelectedServer().name);
        assertEquals(R.drawable.vpn, shadowOf(home.getFlagView().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void regionsFallBackToTheNextHostAndFailAfterTheLast() {
        server.data.getAsJsonObject("hosts").remove("api.service-one.example");
        server.data.getAsJsonObject("hosts").remove("api.service-two.example");
        Dialog dialog = openRegions();
        RecyclerView recycler = dialog.findViewById(R.id.recycler_dialog_region);
        assertTrue(waitFor(5000, () -> recycler.getVisibility() == View.VISIBLE));

        server.data.getAsJsonObject("hosts").remove("api.service-three.example");
        home.getFlagView().performClick();
        Dialog failing = ShadowDialog.getLatestDialog();
        View failed = failing.findViewById(R.id.container_failed_get_server_regions);
        assertTrue(waitFor(5000, () -> failed.getVisibility() == View.VISIBLE));

        server.data.getAsJsonObject("hosts").addProperty("api.service-three.example", "api");
        failing.findViewById(R.id.btn_refresh_get_server_regions).performClick();
        assertFalse(failed.getVisibility() == View.VISIBLE);
        RecyclerView refreshed = failing.findViewById(R.id.recycler_dialog_region);
        assertTrue(waitFor(5000, () -> refreshed.getVisibility() == View.VISIBLE));
    }
}
