// Stand-in for the AndroidPhotoFilters library (com.zomato.photofilters), written for this project.
// It does only what the app calls: it makes an image's colours stronger or weaker.
package com.zomato.photofilters.imageprocessors.subfilters;

/**
 * Moves each pixel away from its own grey (luma 0.299 R + 0.587 G + 0.114 B) by the factor: 0 gives
 * grey, 1 changes nothing, above 1 gives stronger colours.
 */
public class SaturationSubFilter extends PixelSubFilter {
    private final float saturation;

    public SaturationSubFilter(float saturation) {
        this.saturation = saturation;
    }

    @Override
    protected void filterPixel(float[] rgb) {
        float grey = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
        for (int i = 0; i < 3; i++) {
            rgb[i] = grey + (rgb[i] - grey) * saturation;
        }
    }
}
