// Stand-in for the AndroidPhotoFilters library (com.zomato.photofilters), written for this project.
// It does only what the app calls: it tints an image with a colour.
package com.zomato.photofilters.imageprocessors.subfilters;

/**
 * Blends each pixel towards the colour (0xRRGGBB; its alpha is ignored) by amount (0 nothing, 1 all
 * colour).
 */
public class ColorOverlaySubFilter extends PixelSubFilter {
    private final float[] overlay;
    private final float amount;

    public ColorOverlaySubFilter(int color, float amount) {
        overlay = new float[] {(color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF};
        this.amount = amount;
    }

    @Override
    protected void filterPixel(float[] rgb) {
        for (int i = 0; i < 3; i++) {
            rgb[i] += (overlay[i] - rgb[i]) * amount;
        }
    }
}
