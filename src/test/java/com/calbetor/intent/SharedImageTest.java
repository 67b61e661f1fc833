package com.calbetor.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Array;
import com.kklivewallpaper.cat.R;
import com.quametor.AppLog;
import host.GlStubs;
import host.WallpaperDriver;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** An image shared by another app, the crop screen and the image live wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class SharedImageTest {
    /** Another app sharing one file under a content:// URI, with the type it reports. */
    public static class Images extends ContentProvider {
        /**
         * These are static because Robolectric creates the provider instance itself, so share sets
         * them before each start; every URI under the authority serves this one file, whatever its
         * path.
         */
        static File file;
        static String type;

        @Override public boolean onCreate() { return true; }
        /**
         * Returns the type exactly as set, including null, which is how a provider that reports no
         * type is simulated.
         */
        @Override public String getType(Uri uri) { return type; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A file that does not exist makes open throw FileNotFoundException, which is how the
            // "gone.jpg" case gets an unreadable picture.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only getType and openFile serve anything; the other operations answer null or zero.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Rewritten in setUp for every test, so one test's crop or rotation cannot leak into the next.
     */
    File picture;

    @Before
    public void setUp() throws Exception {
        picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg");
        // The all-black content does not matter; the 4:3 size is what every expected crop size
        // below is worked out from.
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Robolectric.setupContentProvider(Images.class, "other.app.images");
        // a device has the system's live-wallpaper picker
        ComponentName picker = new ComponentName("com.android.wallpaper.livepicker", "com.android.wallpaper.livepicker.LiveWallpaperChange");
        // With this action and the default category registered for the picker component, the
        // picker intent resolves on the Robolectric device instead of finding no activity.
        IntentFilter filter = new IntentFilter("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, filter);
        // These renderer statics outlive a single test in the same JVM, so they are reset to no
        // picture and no pending change.
        ImageWallpaperRenderer.imagePath = "";
        ImageWallpaperRenderer.imageChanged = false;
    }

    /** The activity as Android starts it for a picture that another app hands over ("set as"). */
    Activity share(File file, String type) {
        Images.file = file;
        Images.type = type;
        // ACTION_ATTACH_DATA with an explicit class is how a "set as" hand-over reaches the
        // activity; the URI carries the type the provider also reports.
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA).setClass(RuntimeEnvironment.getApplication(), SetWallpaperActivity.class)
            .setDataAndType(Uri.parse("content://other.app.images/1/" + file.getName()), type);
        // setup() runs create, start and resume, so the activity has already begun loading the
        // picture when it returns.
        ActivityController<SetWallpaperActivity> c = Robolectric.buildActivity(SetWallpaperActivity.class, intent).setup();
        Activity activity = c.get();
        ViewGroup crop = activity.findViewById(R.id.set_wallpaper_cropImageView);
        // Polls at most 300 times, at 10 ms each plus looper work. It stops early if the activity
        // is finishing (input refused) or the crop view's first child, cast to ImageView, has a
        // drawable.
        for (int i = 0; i < 300 && !activity.isFinishing() && ((ImageView) crop.getChildAt(0)).getDrawable() == null; i++) {
            idle(10); // the picture is decoded off the main thread
        }
        return activity;
    }

    /**
     * The sleep gives the background decoder time to run; idling the main looper then runs
     * whatever it posted. An interrupt becomes a test failure.
     */
    static void idle(long sleepMs) {
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap set(Activity activity) {
        // idle(0) runs the work posted by the click without waiting. The bitmap comes from the
        // shadow WallpaperManager's system slot and is null if nothing was set.
        activity.findViewById(R.id.set_wallpaper_button).performClick();
        idle(0);
        return shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    static void assertOpensPicker(Activity activity) {
        // Checks the whole picker intent: the system action, an extra naming LiveWallpaperIntent
        // as the component to preview, and the crop activity closing itself.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", picker.getAction());
        assertEquals(LiveWallpaperIntent.class.getName(), picker.<ComponentName>getParcelableExtra(
            "android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT").getClassName());
        assertTrue(activity.isFinishing());
    }

    static WallpaperDriver wallpaper(Intent command) {
        // command is the intent the service is started with; null starts it with no picture name.
        // One frame lets the renderer build its scene before the test reads it.
        WallpaperDriver d = WallpaperDriver.start(LiveWallpaperIntent.class, command, 480, 800, GlStubs.fakeGL20(), GlStubs.gl10());
        d.frameMs = 0;
        d.frame();
        return d;
    }

    static ImageWallpaperRenderer renderer(WallpaperDriver d) {
        // Casts the service's application listener, so it only works while LiveWallpaperIntent
        // renders with ImageWallpaperRenderer.
        return (ImageWallpaperRenderer) d.service.getLiveWallpaper().getApplicationListener();
    }

    static void settle(WallpaperDriver d, ImageWallpaperRenderer r) {
        // Runs frames until the scroller has no pending actions, capped at 1000. A snap that never
        // ends shows up as a wrong position in the assertion that follows.
        for (int i = 0; i < 1000 && r.scroller.hasActions(); i++) d.frame();
    }

    @Test
    public void sharedPictureOpensTheCropScreenAndSetMakesTheScreenShapedCropTheSystemWallpaper() {
        // image/jpeg is accepted, so the crop screen stays open rather than finishing into the
        // picker.
        Activity activity = share(picture, "image/jpeg");
        assertTrue(!activity.isFinishing());
        Bitmap wallpaper = set(activity);
        Point screen = AppLog.getScreenSize(activity);
        assertEquals(900, wallpaper.getHeight());
        // The crop keeps the full 900 px height and takes the screen's shape; a 480x800 screen,
        // for example, gives round(900 * 480 / 800) = 540 px wide.
        assertEquals(Math.round(900f * screen.x / screen.y), wallpaper.getWidth());
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aspectTogglesSquareAndScreenAndRotateTurnsThePicture() {
        Activity activity = share(picture, "image/jpeg");
        // In square mode the largest square in 1200x900 is 900x900.
        shadowOf(activity).clickMenuItem(R.id.set_wallpaper_aspect);
        Bitmap square = set(activity);
        assertEquals(900, square.getWidth());
        assertEquals(900, square.getHeight());
        shadowOf(activity).clickMenuItem(R.id.set_wallpaper_rotate); // 900x1200 now
        shadowOf(activity).clickMenuItem(R.id.set_wallpaper_aspect); // back to the screen's shape
        Point screen = AppLog.getScreenSize(activity);
        Bitmap turned = set(activity);
        // After the turn the picture is 900 wide and 1200 high, so the screen-shaped crop is 1200
        // high; on a 480x800 screen that is round(1200 * 0.6) = 720 wide.
        assertEquals(1200, turned.getHeight());
        assertEquals(Math.round(1200f * screen.x / screen.y), turned.getWidth());
    }

    @Test
    public void liveSavesTheCropAndTheWallpaperItStartsShowsItWithRipplesParticlesScrollAndTilt() {
        Activity activity = share(picture, "image/jpeg");
        shadowOf(activity).clickMenuItem(R.id.set_wallpaper_aspect); // square: wider than the screen, so it scrolls
        activity.findViewById(R.id.set_live_wallpaper_button).performClick();
        idle(0);
        // The live button hands the crop to the wallpaper service through a started-service intent
        // whose picName extra names the saved crop.
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LiveWallpaperIntent.class.getName(), command.getComponent().getClassName());
        assertEquals("temp.jpg", command.getStringExtra("picName"));
        assertOpensPicker(activity);

        WallpaperDriver d = wallpaper(command);
        ImageWallpaperRenderer r = renderer(d);
        // The renderer loaded the saved square crop at full size.
        assertEquals(900, r.texture.getWidth());
        assertEquals(900, r.texture.getHeight());
        // The square picture scaled to the 800 px screen height is 800 px wide; times the 1.15
        // zoom that makes 920.
        assertEquals(800 * 1.15f, r.scaledWidth * r.zoom, 0.01f); // covers the 800 high screen, zoomed 1.15
        d.tap(240, 400);
        // Cells 18 and 30 are 240 and 400 divided by a cell of about 13.3 px, the cell under the
        // tap.
        float[][] heights = ReflectionHelpers.getField(r.sprite, "heights");
        float[][] old = ReflectionHelpers.getField(r.sprite, "oldHeights");
        // Testing both height arrays keeps the check independent of which of the two buffers holds
        // the newest step.
        assertTrue(heights[18][30] != 0 || old[18][30] != 0); // the water moves where touched
        d.swipe(100, 400, 300, 400, 100);
        Array<?> particles = ReflectionHelpers.getField(r.effect, "effects");
        assertTrue(particles.size > 0);
        d.fling(3000);
        settle(d, r);
        // A fast positive fling from the start position ends on the last, highest snap point once
        // the animation settles.
        assertEquals(r.snapPoints[r.snapPoints.length - 1], r.scroller.getX(), 0.01f);
        d.tilt(5, 0);
        // A tilt of 5 on the first axis shifts the picture to a positive horizontal offset.
        assertTrue(r.offsetX > 0);
    }

    @Test
    public void unsupportedTypeOrRefusedReadPermissionGoesStraightToThePicker() {
        // Neither a GIF type nor a missing type is accepted: the activity goes straight to the
        // picker without a crop screen.
        assertOpensPicker(share(picture, "image/gif"));
        assertOpensPicker(share(picture, null));
        // The provider cannot open a file that does not exist. The activity then asks for
        // READ_EXTERNAL_STORAGE with request code 201, and a denial (-1) sends it to the picker.
        Activity unreadable = share(new File(picture.getParent(), "gone.jpg"), "image/jpeg");
        assertEquals(201, shadowOf(unreadable).getLastRequestedPermission().requestCode);
        unreadable.onRequestPermissionsResult(201, new String[] {"android.permission.READ_EXTERNAL_STORAGE"}, new int[] {-1});
        assertOpensPicker(unreadable);
    }

    @Test
    public void mimeCheckTakesJpegAndPngByTheirTypeInAnyCase() {
        // The file is a JPEG even when the type says PNG, so acceptance here rests on the reported
        // type alone; "IMAGE/JPEG" checks that case is ignored.
        for (String type : new String[] {"image/png", "IMAGE/JPEG"}) {
            Activity activity = share(picture, type);
            assertTrue(type, !activity.isFinishing());
            // No activity was started, so the crop screen is what the user sees.
            assertEquals(type, null, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void snapPointsSpreadEvenlyOverTheSpareWidthAndFlingsMoveBetweenThem() {
        WallpaperDriver d = wallpaper(null);
        ImageWallpaperRenderer r = renderer(d);
        // A 2000x800 picture is exactly as high as the screen, so it stays 2000 px wide after
        // scaling and has width to scroll.
        PixmapIO.writePNG(Gdx.files.local("wide.png"), new Pixmap(2000, 800, Pixmap.Format.RGB888));
        r.setImagePath("wide.png");
        r.resize(480, 800);
        // scaled 2000 wide, margin 150: 1370 spare pixels, two screens' worth each side: 7 points 228 apart
        assertEquals("[-685, -456, -228, 0, 228, 456, 685]", Arrays.toString(r.snapPoints));
        d.frames(5); // steady frame times: a snap takes longer the longer the last frame took
        // -2000 is fast enough to move one point toward the negative side, from 0 to -228.
        r.fling(-2000, 0, 0); // fast: to the previous point
        settle(d, r);
        assertEquals(-228, r.scroller.getX(), 0.01f);
        r.touchDown(240, 400, 0, 0);
        // The 240 px pan moves the scroller by 120, from -228 to -108. At 100 px/s the fling is
        // slow, so it snaps to 0, 108 away, rather than -228, 120 away.
        r.pan(480, 400, 240, 0); // to -108 (half finger speed), then a slow fling snaps to the nearer point
        r.fling(100, 0, 0);
        settle(d, r);
        assertEquals(0, r.scroller.getX(), 0.01f);

        PixmapIO.writePNG(Gdx.files.local("tall.png"), new Pixmap(400, 800, Pixmap.Format.RGB888));
        // The old texture is kept so the test can check that loading the next picture disposed it;
        // a disposed texture reports handle 0.
        Texture wide = r.texture;
        r.setImagePath("tall.png"); // 480 wide on the screen, no spare width: no scroll
        r.resize(480, 800);
        assertEquals(0, wide.getTextureObjectHandle()); // the picture it replaced is freed
        // With the single snap point 0, even a fast fling has nowhere to go.
        r.fling(3000, 0, 0);
        settle(d, r);
        assertEquals(0, r.scroller.getX(), 0.01f);
    }

    @Test
    public void withNoPictureOrAnUnreadableOneTheWallpaperShowsTheBlankTexture() {
        // A picName whose file is gone must not stop the wallpaper: it shows the 256 px blank
        // texture instead.
        WallpaperDriver d = wallpaper(new Intent(RuntimeEnvironment.getApplication(), LiveWallpaperIntent.class)
            .putExtra("picName", "gone.jpg")); // a picture deleted since it was chosen
        ImageWallpaperRenderer r = renderer(d);
        assertEquals(256, r.texture.getWidth());
        // An empty path and a missing path also keep the blank texture. The extra frame lets any
        // load deferred to drawing run before the size is checked.
        r.setImagePath("");
        r.resize(480, 800);
        assertEquals(256, r.texture.getWidth());
        r.setImagePath("missing.jpg");
        r.resize(480, 800);
        d.frame();
        assertEquals(256, r.texture.getWidth());
        assertEquals(256, r.texture.getHeight());
    }
}
