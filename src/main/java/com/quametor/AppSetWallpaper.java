/*
 * Builds the grid of built-in images from the renderer's texture path and extension, two per row,
 * and opens CropImageActivity with the chosen number in "itemID". Built-in images use 0 to 9 and a
 * gallery image uses 10, so the crop screen tells them apart by number. A banner starts loading
 * when the screen is created.
 */
package com.quametor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvaro.alpha.RippleWallpaperRenderer;
import com.kklivewallpaper.cat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the ten built-in images, one selectable, and offers the user's own image from the
 * gallery; either opens CropImageActivity.
 */
public class AppSetWallpaper extends AppCompatActivity {
    String TAG = "AppSetWallpaper";
    LinearLayout topAdContainer;
    View bannerAd;
    private ImageAdapter imageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_set_wallpaper);
        List<ImageItem> items = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            items.add(new ImageItem("file:///android_asset/" + RippleWallpaperRenderer.texturePath + i + RippleWallpaperRenderer.imageExtension, true));
        }
        imageAdapter = new ImageAdapter(this, items);
        RecyclerView imageList = findViewById(R.id.image_list);
        imageList.setLayoutManager(new GridLayoutManager(this, 2));
        imageList.setAdapter(imageAdapter);
        topAdContainer = findViewById(R.id.topAdContainer);
        bannerAd = AppLog.loadBanner(this, new AppSetWallpaperBannerListener(this));
    }

    /**
     * Opens the selected built-in image; nothing happens while none is selected.
     */
    public void openSelected(View view) {
        if (imageAdapter.getSelectedPosition() >= 0) {
            // The adapter position is passed as itemID, which holds because item i was built from
            // image i.
            startActivity(new Intent(this, CropImageActivity.class).putExtra("itemID", imageAdapter.getSelectedPosition()));
        }
    }

    public void pickImage(View view) {
        // Request code 100 links this pick to the check in onActivityResult; results with any
        // other code are ignored there.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 100);
    }

    /**
     * The user's own image opens with itemID 10, which CropImageActivity reads from itemUri.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no Uri, leaves the user on this screen.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            startActivity(new Intent(this, CropImageActivity.class).putExtra("itemID", 10).putExtra("itemUri", data.getData()));
        }
    }
}
