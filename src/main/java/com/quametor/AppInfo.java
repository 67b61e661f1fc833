/*
 * Fields absent from the JSON stay null, and market and drawable stay null until a caller sets
 * them.
 */
package com.quametor;

import android.graphics.drawable.Drawable;

/**
 * One entry of the cross-promotion list, filled by libGDX's Json; market and drawable are set
 * afterwards.
 */
public class AppInfo {
    public String pkg;
    public String[] country;
    public String url;
    public String market;
    public Drawable drawable;
}
