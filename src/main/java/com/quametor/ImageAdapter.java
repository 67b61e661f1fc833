/*
 * Single-choice list of images: each row loads its picture with Picasso from a URL or a drawable
 * resource, sized to 256 by 256. The selected row shows a checked radio button on light gray, the
 * others dark gray. A tap stores the row's position and redraws every row, and callers read the
 * choice through getSelectedPosition.
 */
package com.quametor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.kklivewallpaper.cat.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    /**
     * -1 means nothing is chosen; no row has that position, so every row binds unchecked until the
     * first tap.
     */
    private int selectedPosition = -1;
    private List<ImageItem> items;
    private Context context;

    ImageAdapter(Context context, List<ImageItem> items) {
        this.context = context;
        this.items = items;
    }

    int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder imageViewHolder, int i) {
        // Items made with the resource constructor report isUrl false and load getResourceId
        // instead.
        if (items.get(i).isUrl()) {
            RequestCreator load = Picasso.with(context).load(items.get(i).getUrl());
            // centerCrop fills the 256 by 256 square without distortion, trimming the longer side.
            load.resize(256, 256);
            load.centerCrop();
            load.into(imageViewHolder.drawImage);
        } else {
            RequestCreator load2 = Picasso.with(context).load(items.get(i).getResourceId());
            load2.resize(256, 256);
            load2.centerCrop();
            load2.into(imageViewHolder.drawImage);
        }
        imageViewHolder.radioButton.setChecked(i == selectedPosition);
        // The background follows the radio state just set, so the highlight and the check agree.
        if (imageViewHolder.radioButton.isChecked()) {
            imageViewHolder.itemView.findViewById(R.id.card_linear_layout).setBackgroundColor(Color.LTGRAY);
        } else {
            imageViewHolder.itemView.findViewById(R.id.card_linear_layout).setBackgroundColor(Color.DKGRAY);
        }
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ImageViewHolder(LayoutInflater.from(context).inflate(R.layout.image_adapter_recyclerview_item, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids equal positions, so an item's id changes when it moves.
        return i;
    }

    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RadioButton radioButton;
        View container;
        ImageView drawImage;

        ImageViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.card_frame_layout);
            radioButton = view.findViewById(R.id.card_radio_button);
            drawImage = view.findViewById(R.id.card_image_draw);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // notifyDataSetChanged rebinds every row, which is what unchecks the previous choice;
            // tapping the chosen row again keeps it selected.
            selectedPosition = getAdapterPosition();
            notifyDataSetChanged();
        }
    }
}
