// Stand-in for the Android-Image-Cropper library (com.theartofdev.edmodo.cropper), written for this
// project. It does only what the app calls: it holds the crop settings that the screens read back.
package com.theartofdev.edmodo.cropper;

/**
 * The crop settings as plain public fields, in the order the app expects them.
 */
public class CropImageOptions {
    public CropImageView.CropShape cropShape = CropImageView.CropShape.RECTANGLE;
    public CropImageView.ScaleType scaleType = CropImageView.ScaleType.FIT_CENTER;
    public boolean autoZoomEnabled = true;
    public int aspectRatioX = 1;
    public int aspectRatioY = 1;

    public CropImageOptions() {
    }
}
