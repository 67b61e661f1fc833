// Stand-in for the AndroidPhotoFilters library (com.zomato.photofilters), written for this project.
// It does only what the app calls: the shared loop that the sub filters below run over each pixel.
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.SubFilter;

/**
 * Runs filterPixel over every pixel, row by row; alpha is kept as it was.
 */
public abstract class PixelSubFilter implements SubFilter {

    /**
     * Gets the red, green and blue of one pixel (0..255 each) in rgb and writes the new values
     * back into it. Values outside 0..255 are clamped afterwards.
     */
    protected abstract void filterPixel(float[] rgb);

    @Override
    public Bitmap process(Bitmap inputImage) {
        // An immutable input is copied here, while the real library's sub filters write into the
        // given bitmap with setPixels, which throws IllegalStateException on an immutable one.
        Bitmap image = inputImage.isMutable() ? inputImage : inputImage.copy(Bitmap.Config.ARGB_8888, true);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] row = new int[width];
        float[] rgb = new float[3];
        for (int y = 0; y < height; y++) {
            image.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int color = row[x];
                rgb[0] = (color >> 16) & 0xFF;
                rgb[1] = (color >> 8) & 0xFF;
                rgb[2] = color & 0xFF;
                filterPixel(rgb);
                row[x] = (color & 0xFF000000) | (clamp(rgb[0]) << 16) | (clamp(rgb[1]) << 8) | clamp(rgb[2]);
            }
            image.setPixels(row, 0, width, 0, y, width, 1);
        }
        return image;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
