package com.ixvaro.alpha;

import com.badlogic.gdx.backends.android.b_2;
import com.badlogic.gdx.backends.android.s;

public class LiveWallpaper extends s {
    @Override
    public void c() {
        super.c();

        b_2 config = new b_2();
        config.j = false;
        config.h = true;

        // substring(20) throws for package names shorter than 20 characters; only an exact "cat"
        // remainder gets a renderer.
        if(getPackageName().substring(20).equals("cat")) {
            a(new RippleWallpaperRenderer(this), config);
        } else {
            a(null, config);
        }
    }
}
