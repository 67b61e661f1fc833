package com.calbetor.intent;

import android.content.Intent;

import com.badlogic.gdx.backends.android.b_2;
import com.badlogic.gdx.backends.android.s;

public class LiveWallpaperIntent extends s {
    private ImageWallpaperRenderer renderer;

    private void ensureRenderer() {
        if (renderer == null) {
            renderer = new ImageWallpaperRenderer();
        }
    }

    @Override
    public void c() {
        super.c();

        ensureRenderer();

        b_2 config = new b_2();
        config.j = false;
        config.h = true;

        a(renderer, config);
    }

    /**
     * Either this or c() may run first; ensureRenderer makes both use the same renderer instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureRenderer();
        // A null intent leaves the current image path untouched.
        if (intent != null) {
            String imagePath = intent.getStringExtra("picName");
            renderer.setImagePath(imagePath);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
