/*
 * Loads one wallpaper image in a background LoadImageTask, from a bundled texture for item ids
 * below 10 or from the passed content Uri for the rest, and builds a 128x128 preview per photo
 * filter for the horizontal picker. Picking a filter starts a new task that filters a copy of the
 * full image, shows it in cropImageView and keeps it as croppedBitmap; only the newest task's
 * result is applied. The crop button sets the cropped area as the system wallpaper. The save menu
 * writes croppedBitmap to storage behind a storage permission and, until rewardWatched is true,
 * behind a rewarded video prompt. originalBitmap is shared between the tasks and onDestroy under
 * the activity's lock.
 */
package com.quametor;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.kklivewallpaper.cat.R;
import com.ixvaro.alpha.RippleWallpaperRenderer;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;
import com.zomato.photofilters.imageprocessors.Filter;
import com.app.photo.FilterProvider;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that crops a wallpaper image, previews filters as thumbnails and sets the crop as the
 * system wallpaper. onCurrentItemChanged receives filter-picker selections and
 * onCropImageComplete the crop results.
 */
public class CropImageActivity extends AppCompatActivity implements CropImageView.OnCropImageCompleteListener, DiscreteScrollView.OnItemChangedListener<FilterAdapter.FilterViewHolder> {
    String tag = "CropImageActivity";
    /**
     * Name handed to AppLog.saveBitmap when saving.
     */
    String wallpaperFileName = AppConfig.getAppName();
    /**
     * Built in onCreate from the renderer's texture path, itemId and image extension; only the
     * first load reads it, and only when itemId is below 10.
     */
    String itemUriText = "";

    /**
     * Read by the first load when itemId is 10 or more.
     */
    private Uri imageUri;

    Context context;

    static {
        // Loaded when the class initialises, so it is in place before any filter runs in a task.
        System.loadLibrary("NativeImageProcessor");
    }

    CropImageView cropImageView;
    /**
     * originalBitmap is the decoded source, written by the first task and copied by each filter
     * task. croppedBitmap is the latest filtered full image, which save writes and crop mode 1
     * measures.
     */
    Bitmap originalBitmap, croppedBitmap;

    Point screenSize;

    /**
     * Passed with itemUriText to AppLog.openItemStream.
     */
    int packageNameLength;
    int itemId;

    private DiscreteScrollView filterPicker;
    /**
     * Backing list of filterAdapter. It is replaced only on the UI thread in onPostExecute, though
     * background tasks read its size and filters.
     */
    private List<app.photo.model.PhotoItem> items;
    private FilterAdapter filterAdapter;
    /**
     * Last rotation from the rotate item, reapplied whenever a filtered image replaces the one in
     * cropImageView.
     */
    private int rotateDegrees;
    /**
     * Points only at the newest task; a new selection cancels whatever it still points to before
     * replacing it.
     */
    private WeakReference<LoadImageTask> asyncTaskRef;

    public LinearLayout adContainer = null;
    AdView adView = null;
    RewardedVideoAd rewardedVideoAd = null;

    /**
     * While false, menu_save shows the watch-video prompt instead of saving.
     */
    boolean rewardWatched = false;

    int cropMode = 0; //0.screen size 1.square 2.image size

    private void logEvent(String item_id, String wallpaper) {
    }

    /**
     * Called only from onDestroy; the picker must not draw these thumbnails afterwards.
     */
    private void recycleFilterBitmaps() {
        for (app.photo.model.PhotoItem photoItem : items) {
            recycleBitmap(photoItem.bitmap);
        }
    }

    /**
     * The listener is set before loadAd so the load and reward callbacks reach RewardedAdListener.
     */
    private void loadRewardedAd() {
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedAdListener(this));
        rewardedVideoAd.loadAd("ca-app-pub-0000000000000000/1111111111", new AdRequest.Builder().build());
    }

    /**
     * Needs adContainer assigned first, as onCreate does just before calling this.
     */
    private void loadBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.SMART_BANNER);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adContainer.addView(adView);
        adView.setAdListener(new BannerAdListener(this));
    }

    /**
     * The crop runs asynchronously. Its result arrives in onCropImageComplete, which sets it as
     * the wallpaper.
     */
    public void cropWallpaper(View view) {
        // Clicks from any other view are ignored.
        if (view.getId() == R.id.wp_crop_button) {
            cropImageView.getCroppedImageAsync();
            logEvent("image", "a" + itemId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.crop_image_activity);

        String packageName = getPackageName();
        // Computed once here for AppLog.openItemStream.
        packageNameLength = packageName.length();

        screenSize = AppLog.getScreenSize(this);
        items = new ArrayList<>();

        Intent intent = getIntent();

        // Without an intent none of the setup below runs, so the views and ads stay null.
        if (intent != null) {
            // A missing extra gives 0, which takes the bundled-texture path.
            itemId = intent.getIntExtra("itemID", 0);
            // For itemId 7, this is texturePath followed by 7 and then imageExtension.
            itemUriText = RippleWallpaperRenderer.texturePath + itemId + RippleWallpaperRenderer.imageExtension;
            imageUri = intent.getParcelableExtra("itemUri");
            // Position -1 means the first load: decode the source and build the filter thumbnails.
            // It is kept in asyncTaskRef, so leaving the screen cancels it.
            LoadImageTask asyncTask = new LoadImageTask(-1);
            asyncTaskRef = new WeakReference<>(asyncTask);
            // The thread pool lets a new task start while a cancelled one is still finishing,
            // which is why originalBitmap is read under a lock.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            final CropImageOptions cropImageOptions = new CropImageOptions();
            cropImageOptions.scaleType = CropImageView.ScaleType.FIT_CENTER;
            cropImageOptions.cropShape = CropImageView.CropShape.RECTANGLE;
            // The first crop frame matches the screen, so a 1080x1920 screen gives a 9:16
            // rectangle; this is crop mode 0.
            cropImageOptions.aspectRatioX = screenSize.x;
            cropImageOptions.aspectRatioY = screenSize.y;
            cropImageOptions.autoZoomEnabled = true;

            cropImageView = findViewById(R.id.cropImageView);
            cropImageView.setOnCropImageCompleteListener(this);
            cropImageView.setScaleType(cropImageOptions.scaleType);
            cropImageView.setCropShape(cropImageOptions.cropShape);
            cropImageView.setAspectRatio(cropImageOptions.aspectRatioX, cropImageOptions.aspectRatioY);
            cropImageView.setAutoZoomEnabled(cropImageOptions.autoZoomEnabled);

            filterPicker = findViewById(R.id.filter_picker);
            // Shares items, so the picker shows nothing until the first task swaps the previews
            // in.
            filterAdapter = new FilterAdapter(items);

            filterPicker.setOrientation(DSVOrientation.HORIZONTAL);
            filterPicker.setAdapter(filterAdapter);
            // Each change of selection runs onCurrentItemChanged and so starts a new filter task.
            filterPicker.addOnItemChangedListener(this);
            filterPicker.setItemTransitionTimeMillis(200);

            ScaleTransformer.Builder builder = new ScaleTransformer.Builder();
            // Neighbouring previews shrink to three quarters of full size.
            builder.setMinScale(0.75F);
            filterPicker.setItemTransformer(builder.build());

            adContainer = findViewById(R.id.ad_bottom_crop_wp);
            loadBannerAd();
            loadRewardedAd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.cropwp_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The ads are released before the tasks and bitmaps below.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(this);
        }

        if (adView != null) {
            adView.destroy();
        }

        // A task still running is cancelled before its bitmaps are recycled below.
        if (asyncTaskRef != null) {
            // cancel(true) also interrupts a running doInBackground, and the reference is then
            // dropped.
            if (asyncTaskRef.get() != null) asyncTaskRef.get().cancel(true);
            asyncTaskRef.clear();
        }

        // Recycled before super.onDestroy, so none of these bitmaps may be used after this point.
        // A task reads originalBitmap only under this lock, and not once it is cancelled.
        recycleFilterBitmaps();
        synchronized (this) {
            recycleBitmap(originalBitmap);
        }
        recycleBitmap(croppedBitmap);
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_crop:
                // Each tap moves cropMode from 0 to 1 to 2 and back to 0: from screen ratio to
                // square, then to the shown image's own ratio, then to screen ratio again.
                switch (cropMode) {
                    case 0:
                        cropImageView.setAspectRatio(1, 1);
                        cropMode = 1;
                        break;
                    case 1:
                        // A 90 or 270 degree turn swaps the sides, so an 800x600 croppedBitmap
                        // turned 90 degrees gives 600:800. With no croppedBitmap yet, the ratio
                        // stays as it was but the mode still moves to 2.
                        if (cropImageView.getRotatedDegrees() == 0 || cropImageView.getRotatedDegrees() == 180) {
                            if (croppedBitmap != null) {
                                cropImageView.setAspectRatio(croppedBitmap.getWidth(),
                                        croppedBitmap.getHeight());
                            }
                        } else if (cropImageView.getRotatedDegrees() == 90 || cropImageView.getRotatedDegrees() == 270) {
                            if (croppedBitmap != null) {
                                cropImageView.setAspectRatio(croppedBitmap.getHeight(),
                                        croppedBitmap.getWidth());
                            }
                        }
                        cropMode = 2;
                        break;
                    case 2:
                        cropImageView.setAspectRatio(screenSize.x, screenSize.y);
                        cropMode = 0;
                        break;
                    default:
                        // Any out-of-range value falls back to screen ratio mode.
                        cropMode = 0;
                        break;
                }
                return true;
            case R.id.menu_save:
                if (rewardWatched) {
                    saveWallpaper();
                } else {
                    showWatchAdsDialog();
                }
                // Logged whether or not the save happened.
                logEvent("save", "a" + itemId);
                return true;
            case R.id.set_wallpaper_rotate:
                cropImageView.rotateImage(90);
                // Stored so that a later filter result keeps the same orientation.
                rotateDegrees = cropImageView.getRotatedDegrees();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Ads pause before super.onPause. In onResume the rewarded ad resumes before super and the
        // banner after it.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(this);
        }

        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 200 is the request code that saveWallpaper passes. A grant retries the save; a
            // denial only shows a toast.
            case 200:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveWallpaper();
                } else {
                    AppLog.showToast(context, context.getString(R.string.permission_error));
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(this);
        }
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    public void saveWallpaper() {
        // When requestPermission does not return true, nothing is saved now; a grant comes back
        // through onRequestPermissionsResult, which calls this again.
        if (AppLog.requestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 200)) {
            // Writes croppedBitmap, the filtered full image, not the area inside the crop frame.
            if (AppLog.saveBitmap(context, wallpaperFileName, croppedBitmap)) {
                AppLog.showToast(context, context.getString(R.string.saved));
            } else {
                AppLog.showToast(context, context.getString(R.string.error));
            }
        }
    }

    /**
     * The save that a watched video unlocks.
     */
    void applyReward() {
        saveWallpaper();
    }

    public void showWatchAdsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.dialog_watch_ads_msg);
        builder.setPositiveButton(context.getString(R.string.dialog_watch_ads), new VideoAdClickListener(this));
        builder.setNegativeButton(context.getString(R.string.dialog_cancel), new CancelClickListener(this));
        // Skipped when AppLog.isActivityInvalid reports the activity unusable, since a dialog
        // needs a live window.
        if (AppLog.isActivityInvalid(this)) return;
        builder.show();
    }

    @Override
    public void onCurrentItemChanged(FilterAdapter.FilterViewHolder viewHolder, int position) {
        LoadImageTask loadImageTask;
        if (asyncTaskRef != null) {
            loadImageTask = asyncTaskRef.get();
        } else {
            loadImageTask = null;
        }

        if (loadImageTask != null) {
            loadImageTask.cancel(true);
        }

        loadImageTask = new LoadImageTask(position);
        asyncTaskRef = new WeakReference<>(loadImageTask);
        loadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        // A null bitmap skips setBitmap but still reports OK.
        Bitmap bitmap = result.getBitmap();
        String message = "";

        try {
            if (bitmap != null) {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                wallpaperManager.setBitmap(bitmap);
            }
            message = "OK";
        } catch (IOException e) {
            message = "IO Error!";
            e.printStackTrace();
        } catch (IllegalStateException e) {
            // IllegalStateException and SecurityException both get the permission message; any
            // other exception gets the generic one.
            message = "Set Wallpaper error! Permission denied!";
            e.printStackTrace();
        } catch (SecurityException e) {
            message = "Set Wallpaper error! Permission denied!";
            e.printStackTrace();
        } catch (Exception s) {
            message = "Set Wallpaper error!";
            s.printStackTrace();
        } finally {
            // The toast shows in every case, with the message chosen above.
            AppLog.showToast(CropImageActivity.this, message);
        }
    }

    /**
     * Any position other than -1 filters a fresh copy of originalBitmap with the filter of items
     * at that position. Both modes publish their results only in onPostExecute.
     */
    class LoadImageTask extends AsyncTask<Void, Void, Boolean> {
        private int position;
        /**
         * Built privately, so items is never changed off the UI thread.
         */
        private List<app.photo.model.PhotoItem> filterItems = new ArrayList<>();
        private Bitmap filteredBitmap;

        private LoadImageTask(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Returns false early when the activity is gone or this task was already cancelled.
            if (AppLog.isActivityInvalid(CropImageActivity.this)) return false;
            if (isCancelled()) return false;
            if (position == -1) {
                // Ids below 10 are read through AppLog.openItemStream from itemUriText; the rest
                // decode from imageUri.
                if (itemId < 10) {
                    InputStream is = AppLog.openItemStream(context, itemUriText, packageNameLength);
                    originalBitmap = BitmapFactory.decodeStream(is);
                    closeQuietly(is);
                    Bitmap scaledBitmap = thumbnail();

                    // Without a preview nothing is built, and items stays as it was.
                    if (scaledBitmap == null) return false;
                    filterItems.clear();
                    app.photo.model.PhotoItem photoItem;
                    for (Filter filter : FilterProvider.getFilters(CropImageActivity.this)) {
                        photoItem = new app.photo.model.PhotoItem();
                        photoItem.filter = filter;
                        photoItem.name = filter.getName();
                        // Each filter gets its own mutable copy of the preview, so no filter
                        // starts from another's output.
                        photoItem.bitmap = filter.processFilter(scaledBitmap.copy(Bitmap.Config.ARGB_8888, true));
                        filterItems.add(photoItem);
                    }
                } else {
                    // Asks for about 1024 pixels on the limiting side; see calculateInSampleSize.
                    originalBitmap = decodeSampledBitmap(getContentResolver(), imageUri, 1024, 1024);
                    Bitmap scaledBitmap = thumbnail();

                    if (scaledBitmap == null) return false;
                    filterItems.clear();
                    app.photo.model.PhotoItem photoItem;
                    for (Filter filter : FilterProvider.getFilters(CropImageActivity.this)) {
                        photoItem = new app.photo.model.PhotoItem();
                        photoItem.filter = filter;
                        photoItem.name = filter.getName();
                        photoItem.bitmap = filter.processFilter(scaledBitmap.copy(Bitmap.Config.ARGB_8888, true));
                        filterItems.add(photoItem);
                    }
                }
            } else {
                // A pick made before the first load finished, or one past the end of items, does
                // nothing.
                if (originalBitmap == null) return false;
                if (position > items.size() - 1) return false;
                Bitmap bitmap;
                // Checking for cancel under the same lock that onDestroy recycles under means the
                // copy either completes before the recycle or does not start.
                synchronized (CropImageActivity.this) {
                    if (isCancelled()) return false;
                    bitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
                // The filter runs outside the lock, on the private copy.
                filteredBitmap = items.get(position).filter.processFilter(bitmap);
            }
            return true;
        }

        /**
         * The 128x128 centre crop of originalBitmap, or null once cancelled. It is taken under the
         * lock that onDestroy recycles originalBitmap under.
         */
        private Bitmap thumbnail() {
            synchronized (CropImageActivity.this) {
                return isCancelled() ? null : ThumbnailUtils.extractThumbnail(originalBitmap, 128, 128);
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Results of a superseded or cancelled task are dropped.
            if (isCancelled()) return;
            if (success) {
                if (position != -1) {
                    // The rotation is applied again after the new bitmap is set.
                    croppedBitmap = filteredBitmap;
                    cropImageView.setImageBitmap(croppedBitmap);
                    cropImageView.setRotatedDegrees(rotateDegrees);
                } else {
                    // On the first load, swaps in the previews on the UI thread, refreshes the
                    // picker and shows its first item.
                    items.clear();
                    items.addAll(filterItems);
                    filterAdapter.notifyDataSetChanged();
                    filterPicker.scrollToPosition(0);
                }
            }
        }
    }

    /**
     * Decodes twice: a bounds-only pass reads the size, then a sampled pass decodes. The stream is
     * reopened because the first pass consumes it. A missing file gives null.
     */
    private Bitmap decodeSampledBitmap(ContentResolver contentResolver, Uri uri, int reqWidth, int reqHeight) {
        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(uri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, opts);
            closeQuietly(inputStream);
            opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight);
            opts.inJustDecodeBounds = false;
            inputStream = contentResolver.openInputStream(uri);

            return BitmapFactory.decodeStream(inputStream, null, opts);
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Divides by the side that overflows the requested box most: the width when the image is
     * relatively wider than the request, otherwise the height. For 4000x3000 against 1024x1024,
     * 4000/3000 exceeds 1, so the result is (int)(4000/1024) = 3; a 500x400 image gives 0.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        //Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        final float inHeight = height;
        final float inWidth = width;
        final float outHeight = reqHeight;
        final float outWidth = reqWidth;
        int inSampleSize = 1;

        if (inWidth / inHeight > outWidth / outHeight) {
            inSampleSize = (int) (width / outWidth);
        } else {
            inSampleSize = (int) (height / outHeight);
        }

        return inSampleSize;
    }

    /**
     * Accepts null and ignores errors from close.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Accepts null; a recycled bitmap must not be drawn or copied afterwards.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
