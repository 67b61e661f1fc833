// Stand-in for the AndroidPhotoFilters library (com.zomato.photofilters), written for this project.
// It does only what the app calls: it makes an image brighter or darker.
package com.zomato.photofilters.imageprocessors.subfilters;

/**
 * Adds brightness (-255..255) to each of red, green and blue.
 */
public class BrightnessSubFilter extends PixelSubFilter {
    private final int brightness;

    public BrightnessSubFilter(int brightness) {
        this.brightness = brightness;
    }

    @Override
    protected void filterPixel(float[] rgb) {
        for (int i = 0; i < 3; i++) {
            rgb[i] += brightness;
        }
    }
}
