package org.teldeto.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows a list of Entry items in a RecyclerView, one TextView row each, and reports taps and long
 * presses on rows to a Callback. update swaps in a new list and redraws every row. Binding sets
 * the row text and style and attaches listeners that capture the entry now shown in the row.
 */
public class StationAdapter extends RecyclerView.Adapter<StationAdapter.VH> {
    private List<Entry> items;
    /**
     * May be null. Clicks are then consumed without effect.
     */
    private Callback cb;

    public interface Callback {
        void onItemClick(Entry e);

        void onItemLongClick(Entry e);
    }

    public StationAdapter(Context ctx, List<Entry> items, Callback cb) {
        this.items = items;
        this.cb = cb;
    }

    public void update(List<Entry> newItems) {
        this.items = newItems;
        // Redraws every row, because the new list can differ anywhere from the old one.
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_station, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        final Entry it = items.get(position);
        // show entry name "as is" (add [Категория] prefix only for folders)
        String displayName = it.name;
        // Folders get a category prefix and bold text. The else branch resets the style to normal
        // because recycled holders keep the last typeface set on them.
        if (it.isFolder) {
            holder.title.setText("[Категория] " + displayName);
            holder.title.setTypeface(null, android.graphics.Typeface.BOLD);
        } else {
            holder.title.setText(displayName);
            holder.title.setTypeface(null, android.graphics.Typeface.NORMAL);
        }
        // Listeners are set again on every bind so that a recycled row reports the entry it shows
        // now, not an earlier one.
        holder.itemView.setOnClickListener(v -> {
            if (cb != null)
                cb.onItemClick(it);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (cb != null)
                cb.onItemLongClick(it);
            // Returning true consumes the long press, so a plain click does not follow it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty instead of failing.
        return items == null ? 0 : items.size();
    }

    /**
     * Looks up the title view once when the row is created, so binding does not search the row
     * again.
     */
    public static class VH extends RecyclerView.ViewHolder {
        TextView title;

        public VH(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }
}
