/*
 * Checks how the set-wallpaper screen hands an image to the crop screen: a built-in image by its
 * list position as itemID, or a gallery pick as itemID 10 with the returned uri.
 */
package com.quametor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.kklivewallpaper.cat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetWallpaperScreenTest {

    static AppSetWallpaper open() {
        AppSetWallpaper activity = Robolectric.buildActivity(AppSetWallpaper.class).setup().get();
        // Idles so the image list has its rows before the tests click them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Open does nothing until an image is picked, then opens the crop screen with its number. */
    @Test
    public void openStartsTheCropScreenWithThePickedImage() {
        AppSetWallpaper activity = open();
        activity.findViewById(R.id.btn_open).performClick();
        // With nothing picked, the click must start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        RecyclerView list = activity.findViewById(R.id.image_list);
        // The built-in images sit at positions 0 to 9; the gallery pick uses 10, one past them.
        assertEquals(10, list.getAdapter().getItemCount());
        // Position 3 becomes itemID 3, the number the crop tests use for texture/a3.jpg.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        activity.findViewById(R.id.btn_open).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("itemID", -1));
    }

    /** The image picked in the gallery opens the crop screen with itemID 10 and its uri. */
    @Test
    public void galleryImageStartsTheCropScreenWithItsUri() {
        AppSetWallpaper activity = open();
        activity.findViewById(R.id.btn_gallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        Uri image = Uri.parse("content://media/external/images/media/7");
        // Delivers the pick as if the system picker had returned it, which reaches the screen's
        // activity-result handling.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(10, started.getIntExtra("itemID", -1));
        // The uri the picker returned is passed on unchanged as itemUri.
        assertEquals(image, started.getParcelableExtra("itemUri"));
    }
}
