/*
 * Runs the ripple live wallpaper through WallpaperDriver on a 480x800 surface with stub GL. It
 * checks water drops and touches, the picture slideshow, snap scrolling, colour matrices, shader
 * filters, weather items, the ice frame, foreground wiping, sounds and scene rebuilds. Settings go
 * into the default SharedPreferences before start, or through change, which hides the wallpaper,
 * writes them and shows it again so that the scene is rebuilt. Renderer internals are read by
 * reflection through f, so renaming one of those private fields breaks the tests that read it.
 */
package com.ixvaro.alpha;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import app.ripple.ShaderEffect;
import app.ripple.ShaderEffect.ShaderType;
import app.ripple.WeatherEffect;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.wallpaper.util.Layout;
import com.wallpaper.util.Matrices;
import host.GlStubs;
import host.WallpaperDriver;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RippleWallpaperTest {
    /**
     * Both are set by start; colourMatricesKeepTintGreyAndInvert never calls start and uses
     * neither.
     */
    WallpaperDriver driver;
    RippleWallpaperRenderer r;

    /**
     * The result is cast to whatever type the caller expects, so a mismatch fails with a
     * ClassCastException where the value is used.
     */
    static <T> T f(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    /**
     * Takes key and value pairs: "true" or "false" is stored as a boolean, and anything else as a
     * string. An odd count runs past the array, and no pairs commits an empty edit.
     */
    static void put(String... kv) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1].matches("true|false")) e.putBoolean(kv[i], Boolean.parseBoolean(kv[i + 1]));
            else e.putString(kv[i], kv[i + 1]);
        }
        // commit rather than apply, so the values are written before the wallpaper or a listener
        // reads them.
        e.commit();
    }

    /** The settings as the user left them, then the wallpaper as the system starts it (480x800). */
    void start(String... kv) {
        put(kv);
        driver = WallpaperDriver.start(LiveWallpaper.class, null, 480, 800, GlStubs.fakeGL20(), GlStubs.gl10());
        driver.frameMs = 0;
        r = (RippleWallpaperRenderer) driver.service.getLiveWallpaper().getApplicationListener();
        // The first frame builds the scene and may already let a random drop fall, which
        // randomDropsAndATouchStirTheWater relies on.
        driver.frame();
    }

    /** A change on the settings screen while the wallpaper is out of sight; it is rebuilt when shown again. */
    void change(String... kv) {
        driver.hide();
        put(kv);
        driver.show();
    }

    /**
     * Adds the absolute heights of both buffers, so any movement in either counts as stirred
     * water.
     */
    float water(int col, int row) {
        float[][] h = f(r.slideshow, "heights"), o = f(r.slideshow, "oldHeights");
        return Math.abs(h[col][row]) + Math.abs(o[col][row]);
    }

    @Test
    public void randomDropsAndATouchStirTheWater() {
        start();
        float[][] h = f(r.slideshow, "heights"), o = f(r.slideshow, "oldHeights");
        float sum = 0;
        for (int c = 0; c < h.length; c++) for (int k = 0; k < h[c].length; k++) sum += water(c, k);
        assertTrue("a random drop fell", sum > 0);
        // Both buffers are cleared so that only the tap can move the water from here on.
        for (float[] c : h) Arrays.fill(c, 0);
        for (float[] c : o) Arrays.fill(c, 0);
        assertTrue(driver.tap(240, 400));
        // A cell is 30 px of a 1080 px wide reference, 480 / 1080 * 30, about 13.3 px here. The
        // tap at (240, 400) falls in cell (18, 30), while cell (2, 2) is far away and must stay
        // flat.
        float cell = 30 * 480 / 1080f;
        assertTrue(water((int) (240 / cell), (int) (400 / cell)) > 0);
        assertEquals(0, water(2, 2), 0);
    }

    @Test
    public void pastASlidesTimeTheNextPictureComesWithTheNextTransition() {
        // The selection "3,1,2" is loaded in sorted order, and "multiple" makes the pictures take
        // turns.
        start("settings_bg_iconselect_key", "3,1,2", "settings_slideshow_select", "multiple");
        assertArrayEquals(new String[] {"1", "2", "3"}, r.layout.textureNames);
        // Setting the timer just over three seconds makes the next frame switch to picture "2".
        // The transition then runs from index 1 to index 2 in mode 1.
        r.slideTimer = 3.01f;
        driver.frame();
        assertEquals("2", r.currentIcon);
        assertSame(r.layout.textureAt(1), f(r.slideshow, "texture"));
        assertSame(r.layout.textureAt(2), f(r.slideshow, "secondTexture"));
        assertEquals(1, (int) f(r.slideshow, "mode"));
    }

    @Test
    public void dragScrollsFlingSnapsTiltShifts() {
        start();
        // The default picture yields three snap points, one screen step of 140 on each side of the
        // middle.
        assertArrayEquals(new int[] {-140, 0, 140}, r.scrollSnapPoints);
        driver.swipe(100, 400, 400, 400, 300);
        driver.frames(30);
        // The rightward drag ends on the highest point once the frames let the snap finish.
        assertEquals(140, r.scroller.getX(), 0.01);
        driver.fling(-3000);
        driver.frames(60);
        assertEquals(-140, r.scroller.getX(), 0.01);
        assertTrue(driver.tilt(3, 2));
        driver.frames(5);
        assertTrue(r.offsetX > 0);
    }

    @Test
    public void aFlingSnapsToTheNextPointFastOrTheNearestSlow() {
        start();
        // Each row is the start x, the fling velocity and the expected end. Fast flings move one
        // point in their direction: 50 goes to 140 at +2000, 50 to 0 at -2000, and -30 to -140 at
        // -2000. With no velocity, 100 and 30 go to the nearest point, 140 and 0.
        float[][] cases = {{50, 2000, 140}, {50, -2000, 0}, {100, 0, 140}, {30, 0, 0}, {-30, -2000, -140}};
        for (float[] c : cases) {
            r.scroller.clearActions();
            r.scroller.setX(c[0]);
            r.fling(c[1], 0, 0);
            // Acting 10 seconds at once lets any snap animation run to its end.
            r.scroller.act(10);
            assertEquals(c[2], r.scroller.getX(), 0.01);
        }
    }

    @Test
    public void tintAndInvertReachTheShader() {
        start("settings_color_select_key", "2", "settings_invert_color_key", "true");
        assertTrue(f(r.slideshow, "colorMode"));
        // The second flag of colorFor is the invert switch, as colourMatricesKeepTintGreyAndInvert
        // shows, so the shader gets tint 2 with inversion.
        assertArrayEquals(Matrices.colorFor(2, true, false).val, ((Matrix4) f(r.slideshow, "color")).val, 0);
    }

    /**
     * Reads val[4*j+i], which in Matrix4's column-major layout is row i of column j, so out is the
     * row vector c multiplied by the matrix.
     */
    static float[] apply(Matrix4 m, float... c) {
        float[] out = new float[4];
        for (int j = 0; j < 4; j++) for (int i = 0; i < 4; i++) out[j] += c[i] * m.val[4 * j + i];
        return out;
    }

    @Test
    public void colourMatricesKeepTintGreyAndInvert() {
        // Index 0 with no flags leaves a colour unchanged. Tints 1 and 2 lift red, or red and
        // green, well above the other channels, and the grey flag maps pure red to three equal
        // positive values.
        assertArrayEquals(new float[] {.2f, .4f, .6f, 1}, apply(Matrices.colorFor(0, false, false), .2f, .4f, .6f, 1), 1e-6f);
        float[] red = apply(Matrices.colorFor(1, false, false), 1, 1, 1, 1);
        assertTrue(red[0] > red[1] + .3f && red[1] == red[2]);
        float[] yellow = apply(Matrices.colorFor(2, false, false), 1, 1, 1, 1);
        assertTrue(Math.abs(yellow[0] - yellow[1]) < 1e-5 && yellow[1] > yellow[2] + .3f);
        float[] grey = apply(Matrices.colorFor(6, false, true), 1, 0, 0, 1);
        assertTrue(grey[0] > 0 && grey[0] == grey[1] && grey[1] == grey[2]);
        // Inversion turns each colour channel x into 1 - x, so .2, .4, .6 become .8, .6, .4, while
        // alpha stays 1.
        assertArrayEquals(new float[] {.8f, .6f, .4f, 1}, apply(Matrices.colorFor(0, true, false), .2f, .4f, .6f, 1), 1e-6f);
    }

    @Test
    public void eachFilterRunsThePictureThroughItsShader() {
        // A single picture, "4", is selected so that the slideshow texture is the same one for
        // every filter.
        start("settings_bg_iconselect_key", "4");
        String[] names = {"broken", "comicbook", "crosshatching", "crossstitching", "knitting", "lego", "lichtensteinesque",
            "predator", "rainbow", "sobel"};
        for (int i = 0; i < names.length; i++) {
            change("settings_filters_select", names[i]);
            // The names follow ShaderType's order from its second constant on. The filter's first
            // buffer being the slideshow texture shows the picture is drawn through the filter.
            assertEquals(ShaderType.values()[i + 1], r.filterType);
            assertEquals(r.filterType, f(r.filterEffect, "type"));
            assertSame(((Texture[]) f(r.filterEffect, "buffers"))[0], f(r.slideshow, "texture"));
        }
        // "none" removes the filter effect altogether rather than keeping a pass-through one.
        change("settings_filters_select", "none");
        assertNull(r.filterEffect);
        // the output has the size the effect was given, also when it is not square
        assertEquals(256, new ShaderEffect(ShaderType.SOBEL, 512, 256, 1).getOutput(r.layout.textureAt(0), 0).getHeight());
    }

    @Test
    public void everyItemTypeFillsTheSceneWithVisibleItems() {
        start();
        String[] types = {"light", "rain", "snow", "star", "flower"};
        // Expected particle counts, in the same order as the types. Each item must be at least 1
        // px high after scaling, or it would not be visible.
        int[] counts = {200, 2000, 250, 200, 200};
        for (int i = 0; i < types.length; i++) {
            if (i > 0) change("settings_items_type", types[i]);
            assertEquals(WeatherEffect.WeatherType.valueOf(types[i].toUpperCase()), f(r.itemLayer, "type"));
            Image[] items = f(f(r.itemLayer, "particleSystem"), "particles");
            assertEquals(counts[i], items.length);
            for (Image p : items) assertTrue(types[i], p.getHeight() * p.getScaleY() >= 1);
        }
        assertEquals(9, ((Object[]) f(r.itemLayer, "textures")).length);
    }

    @Test
    public void draggingLeavesParticles() {
        start();
        // A drag alone, with no fling, must already leave particle effects behind.
        driver.swipe(100, 200, 300, 600, 200);
        assertTrue(((com.badlogic.gdx.utils.Array<?>) f(r.particleSystem, "effects")).size > 0);
    }

    @Test
    public void iceFrameCoversTheScreen() {
        start("settings_ice_frame_key", "true");
        // The ice frame image is sized to the full 480x800 surface.
        Image frame = f(r.iceLayer, "effect");
        assertEquals(480, frame.getWidth(), 0);
        assertEquals(800, frame.getHeight(), 0);
    }

    @Test
    public void draggingWipesTheForeground() {
        start("settings_fg_key", "true");
        driver.swipe(100, 200, 300, 600, 200);
        // With the foreground on, the drag's points are recorded as places to wipe.
        assertFalse(((Collection<?>) f(r.foregroundLayer, "touchPoints")).isEmpty());
    }

    @Test
    public void ambientLoopsAndATouchPlaysDropAndTap() {
        start("settings_sound_key", "true", "settings_sound_select", "tap", "settings_ripple_sound_select", "1");
        // The sounds played come from the shadow of the SoundPool that Gdx.audio holds, so the
        // list only grows.
        List<?> played = f(Shadow.extract(f(Gdx.audio, "soundPool")), "playedSounds");
        driver.frames(80);
        // 80 frames are enough for the ambient loop to start once. A tap then adds two sounds, the
        // drop and the tap, for three in all.
        assertTrue(r.ambientPlayed);
        assertEquals(1, played.size());
        driver.tap(240, 400);
        assertEquals(3, played.size());
    }

    @Test
    public void aRebuildFreesTheShadersAndSoundsItReplacesAndKeepsAnUnchangedItemLayer() {
        start("settings_sound_key", "true", "settings_sound_select", "tap", "settings_ripple_sound_select", "1",
            "settings_filters_select", "sobel");
        // A colour change leaves the item settings as they were, so the rebuild keeps the same
        // item layer instance.
        WeatherEffect items = r.itemLayer;
        change("settings_color_select_key", "2");
        assertSame(items, r.itemLayer);
        int shaders = ShaderProgram.getNumManagedShaderPrograms();
        change("settings_color_select_key", "3");
        // The number of managed shaders stays the same across a rebuild, so the filter and colour
        // shaders it replaces are disposed.
        assertEquals(shaders, ShaderProgram.getNumManagedShaderPrograms());
        // the sounds that a rebuild loads are freed by the next one
        int[] loadedFreed = new int[2];
        Audio audio = Gdx.audio;
        // Wraps Gdx.audio so that every Sound it creates is counted, and wraps each such Sound to
        // count dispose calls. Sounds loaded before the wrapper are not counted.
        Gdx.audio = (Audio) Proxy.newProxyInstance(Audio.class.getClassLoader(), new Class<?>[] {Audio.class}, (p, m, a) -> {
            Object sound = m.invoke(audio, a);
            if (!(sound instanceof Sound)) return sound;
            loadedFreed[0]++;
            return Proxy.newProxyInstance(Sound.class.getClassLoader(), new Class<?>[] {Sound.class}, (s, sm, sa) -> {
                if (sm.getName().equals("dispose")) loadedFreed[1]++;
                return sm.invoke(sound, sa);
            });
        });
        r.setupScene(480, 800);
        r.setupScene(480, 800);
        Gdx.audio = audio;
        // Two rebuilds load 12 sounds, six each. The first six are freed by the second rebuild,
        // and the second's six are still in use.
        assertArrayEquals(new int[] {12, 6}, loadedFreed);
    }

    @Test
    public void aChangeRebuildsTheSceneOnTheNextResize() {
        start();
        WeatherEffect before = r.itemLayer;
        // The settings change without hide and show, and the next frame keeps the old items: only
        // showing again rebuilds.
        put("settings_items_type", "snow", "settings_ripple_key", "false");
        driver.frame();
        assertSame(before, r.itemLayer);
        driver.hide();
        driver.show();
        assertEquals(WeatherEffect.WeatherType.SNOW, f(r.itemLayer, "type"));
        // The rebuild applied both new values: snow items and the water effect off.
        assertFalse(f(r.slideshow, "waterMode"));
    }

    @Test
    public void pictureSelectionKeepsTheShownPictureAndFallsBackToAll() {
        start();
        // With "3" on screen, the new selection "5,3,1" sorts to 1, 3, 5 and keeps "3" as the
        // current picture at index 1. The seven missing ids are the other pictures out of ten.
        r.currentIcon = "3";
        put("settings_bg_iconselect_key", "5,3,1");
        assertArrayEquals(new String[] {"1", "3", "5"}, r.iconIds);
        assertEquals(1, r.iconIndex);
        assertEquals(7, r.missingIcons.length);
        assertFalse(Arrays.asList(r.missingIcons).contains("5"));
        // This selection leads to all ten ids and no missing list.
        put("settings_bg_iconselect_key", "1,12");
        assertEquals(10, r.iconIds.length);
        assertNull(r.missingIcons);
    }

    @Test
    public void layoutLoadsTheSelectedPicturesAndMeasuresTheFirst() {
        start();
        Layout layout = new Layout(RuntimeEnvironment.getApplication(), 23);
        // The third argument 1.1 scales the tile height.
        layout.load("texture/a", new String[] {"0", "1", "2"}, ".jpg", 1.1f);
        layout.setExcluded(new String[] {"1"});
        assertArrayEquals(new String[] {"0", "2"}, layout.textureNames);
        assertTrue(layout.isReady(1));
        assertFalse(layout.isReady(2));
        assertEquals(1024, layout.sourceWidth);
        assertEquals(800, layout.contentWidth, 0.01);
        assertEquals(880, layout.tileHeight, 0.01);
        // Pictures 1024 px wide fit 800 px of content, and the tile is 800 * 1.1 = 880 high; the
        // 80 px difference split on both sides gives a margin of 40.
        assertEquals(40, layout.horizontalMargin, 0.01);
        layout.dispose();
        // dispose also empties the name list, so nothing refers to the freed textures.
        assertEquals(0, layout.textureNames.length);
    }
}
