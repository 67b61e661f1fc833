// Stand-in for the AndroidPhotoFilters library (com.zomato.photofilters), written for this project.
// It does only what the app calls: it raises or lowers an image's contrast.
package com.zomato.photofilters.imageprocessors.subfilters;

/**
 * Moves each of red, green and blue away from mid grey (128) by the factor: 1 changes nothing,
 * above 1 raises contrast, below 1 lowers it.
 */
public class ContrastSubFilter extends PixelSubFilter {
    private final float contrast;

    public ContrastSubFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    protected void filterPixel(float[] rgb) {
        for (int i = 0; i < 3; i++) {
            rgb[i] = (rgb[i] - 128f) * contrast + 128f;
        }
    }
}
