/*
 * Stateless static helpers that the screens share. Each one wraps a single Android or ads call so
 * the callers stay short. Both saveBitmap overloads only choose where the file goes and then pass
 * it to writeJpeg, which owns the stream and turns every failure into false.
 */
package com.quametor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small helpers shared by the screens: logging, toasts, screen size, permissions, saving
 * bitmaps, reading the built-in images and storing preference values.
 */
public class AppLog {

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static boolean isActivityFinishing(Activity activity) {
        // A null activity counts as finishing, so callers can pass an activity that is already
        // gone.
        return activity == null || activity.isFinishing();
    }

    public static boolean isActivityInvalid(Activity activity) {
        // The short-circuit means isDestroyed is never reached with a null activity.
        return isActivityFinishing(activity) || activity.isDestroyed();
    }

    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        // getRealSize includes the system bars, so the result is the full panel size rather than
        // the usable area.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * True when the permission is already granted; otherwise asks for it (the answer arrives in
     * the activity's onRequestPermissionsResult with requestCode) and returns false.
     */
    public static boolean requestPermission(Context context, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Without an Activity no request dialog can be shown, so the method only reports false.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
        }
        return false;
    }

    /**
     * Saves the bitmap as a JPEG into the device's pictures folder, under the app's name.
     */
    public static boolean saveBitmap(Context context, String fileName, Bitmap bitmap) {
        // The folder is named fileName inside Pictures, and the file is fileName_<current
        // millis>.jpg. For example, "cat" gives Pictures/cat/cat_<millis>.jpg, so each save gets a
        // new name.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);
        return writeJpeg(bitmap, new File(dir, fileName + "_" + System.currentTimeMillis() + ".jpg"));
    }

    /**
     * Saves the bitmap as a JPEG into the app's files folder, where Gdx.files.local reads it.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String fileName) {
        // Here fileName is the whole name, so a second save under the same name replaces the
        // first.
        return writeJpeg(bitmap, new File(context.getFilesDir(), fileName));
    }

    private static boolean writeJpeg(Bitmap bitmap, File file) {
        // A null bitmap returns false before any folder or file is touched.
        if (bitmap == null) {
            return false;
        }
        // The mkdirs result is not checked. A folder that cannot be made surfaces as an
        // IOException from the stream, so the method returns false.
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream on every path. The JPEG is written at quality 95
        // out of 100.
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens a built-in image from the assets; null when it cannot be read.
     */
    public static InputStream openItemStream(Context context, String path, int packageNameLength) {
        try {
            // Each call opens a new stream, and the caller must close it.
            return context.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static void saveValue(SharedPreferences preferences, String key, int value) {
        // apply writes to disk in the background and returns at once, while the new value is
        // readable from the preferences immediately.
        preferences.edit().putInt(key, value).apply();
    }

    public static void saveValue(SharedPreferences preferences, String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * A banner that loads now and hands itself to the listener once loaded.
     */
    static AdView loadBanner(Context context, AdListener listener) {
        // The view is not added to any layout here; the caller owns the returned view.
        AdView adView = new AdView(context);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(listener);
        return adView;
    }
}
