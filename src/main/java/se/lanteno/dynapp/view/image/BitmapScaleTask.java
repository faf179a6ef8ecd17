/*
 * Loads an image from a Uri on a background thread, applying its EXIF rotation through ImageFiles,
 * and shrinks it so that its longer side is at most maxSize. The result, or null if loading
 * failed, is handed to the ScaleListener on the main thread in onPostExecute.
 */
package se.lanteno.dynapp.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

public class BitmapScaleTask extends AsyncTask<Uri, Void, Bitmap> {
    private Context context;
    private ScaleListener listener;
    private int maxSize;

    public interface ScaleListener {
        void onScaled(Bitmap bitmap_);
    }

    public BitmapScaleTask(Context context_, ScaleListener listener_, int maxSize_) {
        this.context = context_;
        this.listener = listener_;
        this.maxSize = maxSize_;
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        Uri uri_ = params[0];
        Bitmap bitmap_ = ImageFiles.loadRotatedBitmap(context, uri_);
        if (bitmap_ == null) {
            return null;
        }

        int currentSize_ = Math.max(bitmap_.getHeight(), bitmap_.getWidth());
        // A maxSize of zero or less disables scaling, and images already within the limit are
        // returned as loaded.
        if ((maxSize > 0) && (maxSize < currentSize_)) {
            // Scaling by the longer side keeps the aspect ratio: a 4000x3000 image with maxSize
            // 1000 gives a ratio of 0.25 and becomes 1000x750.
            double ratio_ = ((double) maxSize) / ((double) currentSize_);
            int width_ = (int) (bitmap_.getWidth() * ratio_);
            int height_ = (int) (bitmap_.getHeight() * ratio_);

            Bitmap old_ = bitmap_;
            bitmap_ = Bitmap.createScaledBitmap(bitmap_, width_, height_, true);
            // The full-size original is recycled once the scaled copy exists, to release its
            // memory early.
            old_.recycle();
        }

        return bitmap_;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the main thread; the listener must handle a null bitmap.
        listener.onScaled(bitmap);
    }
}
