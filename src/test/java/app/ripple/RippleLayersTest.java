/*
 * Robolectric tests that start the live wallpaper on a 480x800 screen with stub GL and then check
 * SlideshowRipple directly. The first checks the height field after one touch; the second checks
 * the order the mode takes when it is cycled.
 */
package app.ripple;

import static org.junit.Assert.assertEquals;

import com.ixvaro.alpha.LiveWallpaper;
import host.GlStubs;
import host.WallpaperDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RippleLayersTest {
    @Test
    public void aTouchLowersTheWaterAtItsCellLessNextToItAndNotFurther() {
        WallpaperDriver.start(LiveWallpaper.class, null, 480, 800, GlStubs.fakeGL20(), GlStubs.gl10());
        SlideshowRipple water = new SlideshowRipple(false, false, true);
        water.setCellSize(new float[] {45}); // 45 for a 1080 px side: 20 px on this 480 px one
        water.resize(1024, 1024, null);
        water.touch(100, 200);
        // With 20 px cells, the touch at (100, 200) is expected in cell [5][10]. Cells one step
        // away get cos(pi/4) of the -60 depth, and cells two steps away stay at 0.
        assertEquals(-60, water.heights[5][10], 1e-4);
        assertEquals(-60 * Math.cos(Math.PI / 4), water.heights[6][10], 1e-4);
        assertEquals(-60 * Math.cos(Math.PI / 4), water.heights[5][9], 1e-4);
        assertEquals(0, water.heights[7][10], 0);
    }

    @Test
    public void multipleCyclesTheFourTransitionsFadeKeepsTheCrossfade() {
        WallpaperDriver.start(LiveWallpaper.class, null, 480, 800, GlStubs.fakeGL20(), GlStubs.gl10());
        SlideshowRipple slides = new SlideshowRipple(true, false, false);
        int[] modes = new int[5];
        for (int i = 0; i < 5; i++) {
            slides.cycleMode(true);
            // mode is read through reflection rather than an accessor.
            modes[i] = org.robolectric.util.ReflectionHelpers.getField(slides, "mode");
        }
        // Forward cycling runs 1 to 4 and then wraps back to 1, not to 0.
        org.junit.Assert.assertArrayEquals(new int[] {1, 2, 3, 4, 1}, modes);
        slides.cycleMode(false);
        // From 1, one step backwards gives 0.
        assertEquals(0, (int) org.robolectric.util.ReflectionHelpers.getField(slides, "mode"));
    }
}
