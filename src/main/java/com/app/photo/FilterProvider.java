/*
 * Builds the picker's filters from library sub-filters, and the list order is the order the picker
 * shows them. addSubFilter returns the same Filter, so each entry is built and added in one
 * expression.
 */
package com.app.photo;

import android.content.Context;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters offered on the crop screen, in the order the picker shows them. "Normal" comes first
 * and changes nothing.
 */
public class FilterProvider {

    /**
     * Builds a new list on every call, so callers on different threads share no filter objects.
     */
    public static List<Filter> getFilters(Context context) {
        // A fresh ArrayList each time, so a caller may reorder or trim its copy without affecting
        // later calls.
        List<Filter> filters = new ArrayList<>();
        filters.add(new Filter("Normal"));
        filters.add(new Filter("Bright")
                .addSubFilter(new BrightnessSubFilter(40)));
        // Saturation and contrast above 1 strengthen both, while saturation 0 for Mono removes all
        // colour.
        filters.add(new Filter("Vivid")
                .addSubFilter(new SaturationSubFilter(1.6f))
                .addSubFilter(new ContrastSubFilter(1.2f)));
        filters.add(new Filter("Mono")
                .addSubFilter(new SaturationSubFilter(0f)));
        // Warm and Cool differ only in the overlay colour; both use the same 0.2 depth.
        filters.add(new Filter("Warm")
                .addSubFilter(new ColorOverlaySubFilter(0xFF9933, 0.2f)));
        filters.add(new Filter("Cool")
                .addSubFilter(new ColorOverlaySubFilter(0x3399FF, 0.2f)));
        return filters;
    }
}
