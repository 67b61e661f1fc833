/*
 * Activity that takes an image URI from its launching intent and shows it in a CropImageView
 * framed to the screen's aspect ratio. A button then sets the cropped bitmap either as the static
 * wallpaper through WallpaperManager or, in LIVE mode, saves it, starts LiveWallpaperIntent with
 * its name and opens the system live-wallpaper picker. onCreate checks the MIME type and the
 * storage permission, and after a permission request onRequestPermissionsResult loads the image or
 * falls back to the picker. The mode set by the two button handlers is read when the asynchronous
 * crop completes.
 */
package com.calbetor.intent;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quametor.AppLog;
import com.kklivewallpaper.cat.R;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.io.InputStream;

public class SetWallpaperActivity extends AppCompatActivity implements CropImageView.OnCropImageCompleteListener
{

    /**
     * Service that is both started with the image name and preselected in the live-wallpaper
     * picker.
     */
    private static Class liveWallpaperClass = LiveWallpaperIntent.class;
    /**
     * Matched as suffixes of the lower-cased MIME type that the content resolver reports.
     */
    private static String[] imageMimeTypes = { "image/jpeg", "image/png" };
    private CropImageView cropView;
    /**
     * Kept so the image can be loaded after the permission answer arrives.
     */
    private Uri imageUri;
    private Point screenSize;
    /**
     * "LIVE" or empty; set by the button handlers and read when the asynchronous crop completes.
     */
    String mode = "";

    private boolean needsStoragePermission(Context context, Uri uri) {
        // Even without the permission, a request is made only if the URI really cannot be opened.
        if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            return cannotReadUri(context, uri);
        }
        return false;
    }

    /**
     * Returns true only when opening throws; a null stream counts as readable.
     */
    private boolean cannotReadUri(Context context, Uri uri) {
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            if (stream != null) {
                stream.close();
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    private boolean isSupportedImage(Context context, Uri uri) {
        if (uri != null) {
            // A null URI, or a type the resolver does not report, counts as unsupported.
            return endsWithAny(getMimeType(context, uri), imageMimeTypes);
        }
        return false;
    }
    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        // A crop that reports an error leaves the activity as it is.
        if (result.getError() == null) {
            Bitmap cropped = result.getBitmap();
            if (mode.equals("LIVE")) {
                // If saving fails, the method returns before the service or the picker is started,
                // so the activity stays open.
                if (!AppLog.saveBitmap(this, cropped, "temp.jpg")) {
                    return;
                }
                Intent intent = new Intent(this, liveWallpaperClass);
                // The key must match the one LiveWallpaperIntent.onStartCommand reads; its
                // renderer then loads this name as a local file.
                intent.putExtra("picName", "temp.jpg");
                // Starting the service first hands over the path before the picker opens and this
                // activity finishes.
                startService(intent);
                openLiveWallpaperPicker(liveWallpaperClass);
            } else {
                String msg = "";
                try {
                    if (cropped != null) {
                        WallpaperManager.getInstance(this).setBitmap(cropped);
                    }
                    msg = "OK";
                } catch (IOException e) {
                    msg = "IO Error!";
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    msg = "Set Wallpaper error! Permission denied!";
                    e.printStackTrace();
                } catch (SecurityException e) {
                    msg = "Set Wallpaper error! Permission denied!";
                    e.printStackTrace();
                } catch (Exception e) {
                    msg = "Set Wallpaper error!";
                    e.printStackTrace();
                } finally {
                    // The finally block shows whichever message was set, for success or for one of
                    // the errors.
                    AppLog.showToast(this, msg);
                }
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.external_set_wallpaper);

        setTitle("Set Wallpaper");

        screenSize = AppLog.getScreenSize(this);

        cropView = findViewById(R.id.set_wallpaper_cropImageView);
        cropView.setOnCropImageCompleteListener(this);

        CropImageOptions defaults = new CropImageOptions();
        defaults.scaleType = CropImageView.ScaleType.FIT_CENTER;
        defaults.cropShape = CropImageView.CropShape.RECTANGLE;
        // The crop frame follows the screen's aspect ratio, so the result fits the display.
        defaults.aspectRatioX = screenSize.x;
        defaults.aspectRatioY = screenSize.y;
        defaults.autoZoomEnabled = true;

        // The values are applied to the view one by one; the options object only collects them.
        cropView.setScaleType(defaults.scaleType);
        cropView.setCropShape(defaults.cropShape);
        cropView.setAspectRatio(defaults.aspectRatioX, defaults.aspectRatioY);
        cropView.setAutoZoomEnabled(defaults.autoZoomEnabled);

        Intent intent = getIntent();
        if (intent != null)
        {
            imageUri = intent.getData();
            if (isSupportedImage(this, imageUri))
            {
                // Request code 201 ties the answer to onRequestPermissionsResult, which loads
                // imageUri or falls back to the picker.
                if (needsStoragePermission(this, imageUri))
                    requestPermissions(new String[] {"android.permission.READ_EXTERNAL_STORAGE"}, 201);
                else
                    cropView.setImageUriAsync(imageUri);
            }
            else
            {
                // Anything that is not JPEG or PNG skips cropping and goes straight to the
                // live-wallpaper picker, which closes this activity.
                openLiveWallpaperPicker(liveWallpaperClass);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator = getMenuInflater();
        inflator.inflate(R.menu.set_wallpaper_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.set_wallpaper_aspect:
                // Toggles between a square frame and the screen's aspect ratio.
                if (cropView.getAspectRatio().first == 1 && cropView.getAspectRatio().second == 1) {
                    cropView.setAspectRatio(screenSize.x, screenSize.y);
                } else {
                    cropView.setAspectRatio(1, 1);
                }
                return true;
            case R.id.set_wallpaper_rotate:
                // Each selection rotates the image by a further 90 degrees.
                cropView.rotateImage(90);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 201) {
            // An empty result, as after a cancelled request, counts as denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                cropView.setImageUriAsync(imageUri);
            else
                openLiveWallpaperPicker(liveWallpaperClass);
        }
    }
    /**
     * Asynchronous: the bitmap arrives in onCropImageComplete, where mode LIVE selects the
     * live-wallpaper path.
     */
    public void setLiveWallpaperWithCrop(View view) {
        mode = "LIVE";
        cropView.getCroppedImageAsync();
    }

    /**
     * Clearing the mode makes the completed crop become the static wallpaper.
     */
    public void setWallpaperWithCrop(View view) {
        mode = "";
        cropView.getCroppedImageAsync();
    }

    private void openLiveWallpaperPicker(Class wallpaperService)
    {
        String result = null;
        PackageManager pm = getPackageManager();
        // This intent names the component directly, so the system can go straight to this service.
        Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER").putExtra(
                "android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(this, wallpaperService));
        Intent pickWallPaper = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
        // Hint shown after a successful start unless the wallpaper can be set directly
        String hint = "Select LiveWallpaper";
        // Tries the direct intent first, then the general live-wallpaper chooser, then a chooser
        // over SET_WALLPAPER; only the last two keep the hint that is shown after starting.
        if (pm.resolveActivity(intent, 0) != null) {
            hint = null;
        } else if (pm.resolveActivity(pickWallPaper, 0) != null) {
            intent = pickWallPaper;
        } else {
            intent = Intent.createChooser(new Intent("android.intent.action.SET_WALLPAPER"), "Select LiveWallpaper");
        }
        try {
            startActivity(intent);
            result = hint;
        } catch (ActivityNotFoundException e) {
            // Only a failed live-wallpaper chooser produces a message; other failures end
            // silently.
            if ("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER".equals(intent.getAction())) {
                result = "LiveWallpaper not support.";
            }
        }
        if (result != null)
            AppLog.showToast(this, result);
        // Every path ends the activity, whether the start succeeded or not.
        finish();
    }

    private String getMimeType(Context context, Uri uri)
    {
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.getType(uri);
    }

    private boolean endsWithAny(String str, String[] values)
    {
        if (str == null) return false;
        // Lower-casing lets "image/JPEG" match "image/jpeg".
        String strLower = str.toLowerCase();
        for (String value : values) {
            if (strLower.endsWith(value))
                return true;
        }
        return false;
    }

}
