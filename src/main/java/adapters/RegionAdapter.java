/*
 * A RecyclerView adapter listing regions: each row, inflated from item_region, shows the region's
 * image loaded through App, its name and its load number in a circular text view. A click on a row
 * passes that row's Region to the listener as a plain Object, so the receiver must cast it back.
 */
package adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarilia.tornadovpn.free.App;
import com.drarilia.tornadovpn.free.R;

import Custom.CircularTextView;
import WebService.region.Region;
import callbacks.OnItemClickListener;

import java.util.ArrayList;

// A row a region: flag, name and load; a click hands the region on
public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.ViewHolder> {

    private final ArrayList<Region> regions;
    /**
     * Called without a null check on each click, so it must not be null.
     */
    private final OnItemClickListener listener;

    public RegionAdapter(ArrayList<Region> regions, OnItemClickListener listener) {
        this.regions = regions;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_region, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // final so the anonymous click listener below can capture it.
        final Region region = regions.get(position);
        App.getInstance().loadImage(region.image, holder.flag);
        holder.name.setText(region.name);
        // load is an int, and setText with an int would treat it as a string resource id, so it is
        // turned into text first; a load of 42 shows as "42".
        holder.load.setText(String.valueOf(region.load));
        // A new listener is set on every bind, so a recycled row forwards the region it shows now,
        // not the one it first held.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(region);
            }
        });
    }

    @Override
    public int getItemCount() {
        return regions.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView flag;
        final TextView name;
        final CircularTextView load;

        ViewHolder(View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.img_flag_item_region);
            name = itemView.findViewById(R.id.txt_name_item_region);
            load = itemView.findViewById(R.id.txt_load_item_region);
        }
    }
}
