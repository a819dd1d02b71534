/*
 * A RecyclerView adapter over a list of strings: each row is inflated from item_change and shows
 * one string in its text view.
 */
package adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarilia.tornadovpn.free.R;

import java.util.ArrayList;

// The changes of a new version, one line each
public class ChangeListAdapter extends RecyclerView.Adapter<ChangeListAdapter.ViewHolder> {

    /**
     * Held as passed, not copied, so the row count and the rows come straight from the caller's
     * list.
     */
    private final ArrayList<String> changes;

    public ChangeListAdapter(ArrayList<String> changes) {
        this.changes = changes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_change, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.change.setText(changes.get(position));
    }

    @Override
    public int getItemCount() {
        return changes.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView change;

        ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so a bind only sets the text.
            change = itemView.findViewById(R.id.txt_change_item);
        }
    }
}
