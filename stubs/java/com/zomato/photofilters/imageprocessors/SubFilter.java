// Stand-in for the AndroidPhotoFilters library (com.zomato.photofilters), written for this project.
// It does only what the app calls: one pixel operation that a Filter applies in turn.
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

public interface SubFilter {
    /**
     * Returns the changed image: the given bitmap changed in place when it is mutable, else a
     * changed copy.
     */
    Bitmap process(Bitmap inputImage);
}
