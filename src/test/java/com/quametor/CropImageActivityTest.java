/*
 * Drives the crop screen under Robolectric with native graphics, opening it either on a built-in
 * texture (itemID 3, no uri) or on a gallery picture (itemID 10 plus a content uri). The tests
 * then check the shown bitmap, the filter picker, the aspect menu, rotation, setting the
 * wallpaper, saving and the sample-size helper. Every step that changes croppedBitmap must wait
 * through settle, which polls a condition while draining the main looper. open must return before
 * anything reads croppedBitmap. pickFilter compares references, so it relies on each filter run
 * producing a new bitmap object.
 */
package com.quametor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.kklivewallpaper.cat.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {

    /** Runs the main looper until done holds; the screen's image tasks run on background threads. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, so a task gets at least about ten seconds before
        // the assertion below fails; each pass idles the main looper so results posted back to it
        // get delivered.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test instead of returning quietly when the condition never became true.
        assertTrue(done.getAsBoolean());
        // Drains anything still queued on the main looper once the condition holds, so the caller
        // sees a settled screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The crop screen as AppSetWallpaper starts it, once the image shows with the first filter. */
    static CropImageActivity open(int itemId, Uri itemUri) throws InterruptedException {
        // itemID and itemUri are the extras the crop screen reads; built-in images pass a null
        // uri, and a gallery pick passes itemID 10 with its uri, as SetWallpaperScreenTest shows
        // AppSetWallpaper doing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .putExtra("itemID", itemId).putExtra("itemUri", itemUri);
        // setup() runs create, start and resume and makes the window visible, so views such as the
        // filter picker are laid out and their view holders exist.
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        // croppedBitmap stays null until the first decode and filter have finished.
        settle(() -> activity.croppedBitmap != null);
        return activity;
    }

    /** A 2400x1200 picture in the gallery. */
    static Uri galleryImage() {
        // By the truncating rule checked in sampleSizeFollowsTheRelativelyLargerSide, 2400/1024
        // gives a sample size of 2, so the screen decodes this picture at 1200x600, the sizes the
        // rotate and aspect tests assert; its pixels are blank and never checked.
        Bitmap bitmap = Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG keeps the exact size; the quality value 100 is ignored for a lossless format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver builds a fresh stream each time the uri is opened, so every
        // read of it starts from the first byte.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(out.toByteArray()));
        return uri;
    }

    /**
     * Gives null for a position whose row is not laid out, so callers must stay within the rows on
     * screen.
     */
    static RecyclerView.ViewHolder filter(CropImageActivity activity, int position) {
        RecyclerView picker = activity.findViewById(R.id.filter_picker);
        return picker.findViewHolderForAdapterPosition(position);
    }

    static void pickFilter(CropImageActivity activity, int position) throws InterruptedException {
        // Keeps the old reference so the wait below can tell when a new bitmap object replaces it;
        // a filter that handed back the same object would make settle time out.
        Bitmap before = activity.croppedBitmap;
        filter(activity, position).itemView.performClick();
        settle(() -> activity.croppedBitmap != before);
    }

    /**
     * A pixel counts as grey when its three channels are equal, which is how the Mono filter's
     * effect is recognized.
     */
    static boolean grey(int color) {
        return Color.red(color) == Color.green(color) && Color.green(color) == Color.blue(color);
    }

    /** The built-in image shows, and a thumbnail with its name for each filter. */
    @Test
    public void imageAndFilterThumbnailsLoad() throws Exception {
        CropImageActivity activity = open(3, null);
        // itemID 3 with no uri shows texture/a3.jpg, so under the first filter, Normal, pixel
        // (10,10) must equal the asset decoded here.
        Bitmap asset = BitmapFactory.decodeStream(activity.getAssets().open("texture/a3.jpg"));
        assertEquals(asset.getPixel(10, 10), activity.croppedBitmap.getPixel(10, 10));
        RecyclerView picker = activity.findViewById(R.id.filter_picker);
        // The picker must have one row per filter that FilterProvider reports for this context.
        assertEquals(com.app.photo.FilterProvider.getFilters(activity).size(), picker.getAdapter().getItemCount());
        assertEquals("Normal", ((TextView) filter(activity, 0).itemView.findViewById(R.id.filter)).getText());
        assertNotNull(((ImageView) filter(activity, 0).itemView.findViewById(R.id.thumbnail)).getDrawable());
    }

    /** Picking a filter shows a filtered copy; the original stays as it was. */
    @Test
    public void pickingAFilterAppliesIt() throws Exception {
        CropImageActivity activity = open(3, null);
        // Checks first that the sampled pixel has colour, so the grey check after Mono proves the
        // filter changed it.
        assertFalse(grey(activity.croppedBitmap.getPixel(10, 10)));
        pickFilter(activity, 3); // Mono
        assertTrue(grey(activity.croppedBitmap.getPixel(10, 10)));
        // The filtered result must be a separate bitmap: the unfiltered originalBitmap keeps its
        // colour.
        assertFalse(grey(activity.originalBitmap.getPixel(10, 10)));
    }

    /** The crop button sets the crop, at the screen's aspect, as the system wallpaper. */
    @Test
    public void cropButtonSetsTheSystemWallpaper() throws Exception {
        CropImageActivity activity = open(3, null);
        activity.findViewById(R.id.wp_crop_button).performClick();
        // Idles the main looper so what the click posted has run before the toast and the
        // wallpaper are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(1024, wallpaper.getHeight());
        // The wallpaper is 1024 high and keeps the screen's aspect; on a 1080x1920 screen, for
        // example, 1024*1080/1920 = 576, with a tolerance of 1 for rounding.
        assertEquals(1024 * activity.screenSize.x / activity.screenSize.y, wallpaper.getWidth(), 1);
    }

    /** The aspect menu goes screen, square, image size, screen. */
    @Test
    public void aspectMenuCyclesScreenSquareImage() throws Exception {
        CropImageActivity activity = open(3, null);
        // The default aspect is the screen size itself as a width/height pair, not a reduced
        // fraction.
        Pair<Integer, Integer> screen = Pair.create(activity.screenSize.x, activity.screenSize.y);
        assertEquals(screen, activity.cropImageView.getAspectRatio());
        shadowOf(activity).clickMenuItem(R.id.menu_crop);
        assertEquals(Pair.create(1, 1), activity.cropImageView.getAspectRatio());
        shadowOf(activity).clickMenuItem(R.id.menu_crop);
        // The third step uses the image's own decoded size, which for this texture is 1024x1024.
        assertEquals(Pair.create(1024, 1024), activity.cropImageView.getAspectRatio());
        shadowOf(activity).clickMenuItem(R.id.menu_crop);
        assertEquals(screen, activity.cropImageView.getAspectRatio());
    }

    /** Rotate turns by 90, and the turn stays when a filter is picked. */
    @Test
    public void rotateTurnsTheImageAndAFilterKeepsTheTurn() throws Exception {
        CropImageActivity activity = open(10, galleryImage());
        shadowOf(activity).clickMenuItem(R.id.set_wallpaper_rotate);
        // Picking a filter replaces the bitmap; the test requires the crop view's turn to be put
        // back, not reset to 0.
        assertEquals(90, activity.cropImageView.getRotatedDegrees());
        pickFilter(activity, 1);
        assertEquals(90, activity.cropImageView.getRotatedDegrees());
        activity.findViewById(R.id.wp_crop_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(600, wallpaper.getWidth()); // the 1200x600 decode, turned upright
    }

    /** Save asks for a video; the stand-in has none, so the user is told. */
    @Test
    public void saveAsksForAVideoThatNeverLoads() throws Exception {
        CropImageActivity activity = open(3, null);
        // No rewarded video can load in this run, so accepting the dialog must end in the
        // no_video_ads toast instead of a reward.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.no_video_ads), ShadowToast.getTextOfLatestToast());
    }

    /** A reward saves the filtered picture into Pictures under the app's name; later saves need none. */
    @Test
    public void aRewardSavesThePicture() throws Exception {
        CropImageActivity activity = open(3, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Calling onRewarded directly plays the part of a finished video; the null argument means
        // the save must not depend on the reward item.
        new RewardedAdListener(activity).onRewarded(null);
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), AppConfig.getAppName());
        assertEquals(1, dir.listFiles().length);
        // Advances the main looper's clock by a second before saving again; the menu save, with no
        // new reward, must add a second file instead of overwriting the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals(2, dir.listFiles().length);
    }

    /** With the storage permission refused, the reward's save shows the permission error. */
    @Test
    public void aRefusedPermissionShowsThePermissionError() throws Exception {
        CropImageActivity activity = open(3, null);
        new RewardedAdListener(activity).onRewarded(null);
        // Without the permission granted, the save asks for it with request code 200, the code
        // passed back below.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The result is delivered by hand because Robolectric shows no permission dialog; a denial
        // must end in the permission_error toast.
        activity.onRequestPermissionsResult(200, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
    }

    /** At 90 degrees the image-size aspect takes the turned sides. */
    @Test
    public void imageAspectSwapsSidesWhenTurned() throws Exception {
        CropImageActivity activity = open(10, galleryImage());
        shadowOf(activity).clickMenuItem(R.id.set_wallpaper_rotate);
        shadowOf(activity).clickMenuItem(R.id.menu_crop);
        shadowOf(activity).clickMenuItem(R.id.menu_crop);
        // Rotate, then two aspect steps (screen, square, image size); at 90 degrees the 1200x600
        // decode is reported as 600x1200.
        assertEquals(Pair.create(600, 1200), activity.cropImageView.getAspectRatio());
    }

    /** The sample size divides the side that is larger relative to the request. */
    @Test
    public void sampleSizeFollowsTheRelativelyLargerSide() throws Exception {
        CropImageActivity activity = open(3, null);
        // 4096x1024 against a 1024x1024 request: 4096/1024 = 4 beats 1024/1024 = 1, so 4.
        assertEquals(4, sampleSize(activity, 4096, 1024));
        // 3000x4000: 4000/1024 = 3.9 beats 3000/1024 = 2.9 and truncates to 3, so the size need
        // not be a power of two.
        assertEquals(3, sampleSize(activity, 3000, 4000));
    }

    static int sampleSize(CropImageActivity activity, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        // calculateInSampleSize is reached by reflection by its name, with a 1024x1024 request;
        // only outWidth and outHeight of the options are set.
        return ReflectionHelpers.callInstanceMethod(activity, "calculateInSampleSize",
                ClassParameter.from(BitmapFactory.Options.class, options),
                ClassParameter.from(int.class, 1024), ClassParameter.from(int.class, 1024));
    }

    /** A filter position past the list fails in the task and leaves the image as it was. */
    @Test
    public void filterPositionOutOfRangeChangesNothing() throws Exception {
        CropImageActivity activity = open(3, null);
        Bitmap before = activity.croppedBitmap;
        // Position 6 is past the filter list, so the lookup inside the background task fails.
        activity.onCurrentItemChanged(null, 6);
        // asyncTaskRef is read by reflection so the test can wait on the started task itself; its
        // Boolean result false marks the failure.
        WeakReference<AsyncTask<Void, Void, Boolean>> task = ReflectionHelpers.getField(activity, "asyncTaskRef");
        // Blocks up to ten seconds on the task's result instead of polling the looper.
        assertFalse(task.get().get(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // The same object proves the failed run neither replaced nor cleared the shown bitmap.
        assertSame(before, activity.croppedBitmap);
    }
}
