/*
 * A plain holder that the picker fills field by field after the no-argument constructor. Nothing
 * here checks the filter, name or bitmap.
 */
package app.photo.model;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Filter;

/**
 * One entry of the filter picker: the filter, its name as shown under the thumbnail, and the
 * thumbnail with the filter applied.
 */
public class PhotoItem {
    public Filter filter;
    public String name;
    public Bitmap bitmap;

    public PhotoItem() {
    }
}
