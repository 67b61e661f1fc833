// Stand-in for the Android-Image-Cropper library (com.theartofdev.edmodo.cropper), written for this
// project. It does only what the app calls: it shows an image (from a bitmap or, decoded off the
// main thread, from a content URI), turns it by the set rotation, and crops the largest centred
// rectangle of the set aspect ratio out of the turned image.
package com.theartofdev.edmodo.cropper;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows its image in a child ImageView. There is no crop window to drag: a crop always takes the
 * largest rectangle of the aspect ratio centred in the turned image. Results reach the listener
 * on the main thread, posted, so they always arrive after the call that asked for them.
 */
public class CropImageView extends FrameLayout {
    /** Longest side a URI image is decoded to; larger images are subsampled by powers of two. */
    private static final int MAX_DECODE_SIDE = 2048;

    private final ImageView imageView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Bitmap bitmap;
    private Bitmap shownBitmap;
    private int rotatedDegrees;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private OnCropImageCompleteListener onCropImageCompleteListener;
    private int loadCount;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    public void setScaleType(ScaleType scaleType) {
        imageView.setScaleType(ImageView.ScaleType.valueOf(scaleType.name()));
    }

    /** Nothing to do: there is no crop window to shape. */
    public void setCropShape(CropShape cropShape) {
    }

    /** Nothing to do: there is no crop window to zoom to. */
    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Aspect ratio sides must be positive");
        }
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
    }

    public Pair<Integer, Integer> getAspectRatio() {
        return new Pair<>(aspectRatioX, aspectRatioY);
    }

    /**
     * Adds to the current rotation (kept within 0..359) and shows the turned image.
     */
    public void rotateImage(int degrees) {
        setRotatedDegrees(rotatedDegrees + degrees);
    }

    public int getRotatedDegrees() {
        return rotatedDegrees;
    }

    public void setRotatedDegrees(int degrees) {
        rotatedDegrees = ((degrees % 360) + 360) % 360;
        show();
    }

    /**
     * Shows the bitmap unturned (rotation 0). A URI load still running is dropped.
     */
    public void setImageBitmap(Bitmap bitmap) {
        loadCount++;
        this.bitmap = bitmap;
        rotatedDegrees = 0;
        show();
    }

    /**
     * Decodes the image on a background thread and shows it, unturned, on the main thread. If it
     * cannot be read, the view keeps what it showed.
     */
    public void setImageUriAsync(final Uri uri) {
        final int load = ++loadCount;
        final ContentResolver resolver = getContext().getContentResolver();
        Thread decoder = new Thread(() -> {
            final Bitmap decoded = decode(resolver, uri);
            mainHandler.post(() -> {
                if (load == loadCount && decoded != null) {
                    setImageBitmap(decoded);
                }
            });
        }, "CropImageView-decode");
        decoder.setDaemon(true);
        decoder.start();
    }

    /**
     * Cuts the largest rectangle of the aspect ratio, centred, out of the image as shown (turned by
     * the rotation) and posts the result to the listener. Without an image the result carries an
     * error and no bitmap.
     */
    public void getCroppedImageAsync() {
        Bitmap cropped = null;
        Exception error = null;
        try {
            if (shownBitmap == null) {
                throw new IllegalStateException("No image to crop");
            }
            cropped = cropCentre(shownBitmap, aspectRatioX, aspectRatioY);
        } catch (RuntimeException e) {
            error = e;
        }
        final CropResult result = new CropResult(cropped, error);
        mainHandler.post(() -> {
            if (onCropImageCompleteListener != null) {
                onCropImageCompleteListener.onCropImageComplete(CropImageView.this, result);
            }
        });
    }

    private void show() {
        if (bitmap == null) {
            shownBitmap = null;
        } else if (rotatedDegrees == 0) {
            shownBitmap = bitmap;
        } else {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotatedDegrees);
            shownBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        imageView.setImageBitmap(shownBitmap);
    }

    private static Bitmap cropCentre(Bitmap source, int ratioX, int ratioY) {
        int width = source.getWidth();
        int height = source.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if ((long) width * ratioY > (long) height * ratioX) {
            cropWidth = (int) Math.round((double) height * ratioX / ratioY);
        } else {
            cropHeight = (int) Math.round((double) width * ratioY / ratioX);
        }
        cropWidth = Math.max(1, Math.min(width, cropWidth));
        cropHeight = Math.max(1, Math.min(height, cropHeight));
        return Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            while (options.outWidth / options.inSampleSize > MAX_DECODE_SIDE
                    || options.outHeight / options.inSampleSize > MAX_DECODE_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /**
     * The outcome of a crop: the cropped bitmap, or an error and no bitmap.
     */
    public static class CropResult {
        private final Bitmap bitmap;
        private final Exception error;

        CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Exception getError() {
            return error;
        }
    }

    public enum ScaleType {
        FIT_CENTER, CENTER, CENTER_CROP, CENTER_INSIDE
    }

    public enum CropShape {
        RECTANGLE, OVAL
    }
}
