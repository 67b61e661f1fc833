// Stand-in for the AndroidPhotoFilters library (com.zomato.photofilters), written for this project.
// It does only what the app calls: a named filter that runs its pixel operations over a bitmap.
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A name and a list of sub filters, applied in the order they were added. A filter with none
 * returns the image unchanged.
 */
public class Filter {
    private final String name;
    private final List<SubFilter> subFilters = new ArrayList<>();

    public Filter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Filter addSubFilter(SubFilter subFilter) {
        subFilters.add(subFilter);
        return this;
    }

    /**
     * Changes a mutable bitmap in place and returns it; an immutable one is copied first.
     */
    public Bitmap processFilter(Bitmap inputImage) {
        Bitmap image = inputImage;
        for (SubFilter subFilter : subFilters) {
            if (image == null) {
                break;
            }
            image = subFilter.process(image);
        }
        return image;
    }
}
