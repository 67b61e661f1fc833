/*
 * Binds each PhotoItem's name and bitmap into rows inflated from filter_adapter_item and scrolls
 * to a row when its container is tapped. The adapter saves the RecyclerView in
 * onAttachedToRecyclerView, and the view holders read that field on click, so clicks depend on it
 * being set first.
 */
package com.quametor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kklivewallpaper.cat.R;

import java.util.List;

import app.photo.model.PhotoItem;

/**
 * Shows one name and one thumbnail per PhotoItem. The list is kept by reference rather than
 * copied, so changes made by the caller must be followed by a notify call on the adapter.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
    private List<PhotoItem> items;
    private RecyclerView recyclerView;

    public FilterAdapter(List<PhotoItem> items) {
        this.items = items;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // If the adapter is attached to more than one RecyclerView, this holds the last one, and
        // every click scrolls that one.
        this.recyclerView = recyclerView;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new FilterViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.filter_adapter_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(FilterViewHolder filterViewHolder, int i) {
        filterViewHolder.filterName.setText(this.items.get(i).name);
        // A null bitmap leaves the thumbnail empty.
        filterViewHolder.thumbnail.setImageBitmap(this.items.get(i).bitmap);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView thumbnail;
        private TextView filterName;

        private FilterViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            filterName = view.findViewById(R.id.filter);
            view.findViewById(R.id.container).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Uses the row's current adapter position, so the right row is reached even after
            // items above it were inserted or removed.
            recyclerView.smoothScrollToPosition(getAdapterPosition());
        }
    }
}
