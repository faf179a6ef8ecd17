/*
 * Records finger strokes into an off-screen bitmap and draws that bitmap, the stroke in progress
 * and an optional border. A touch down starts a path and moves extend it with quadratic smoothing.
 * A touch up commits the path to the bitmap. If a listener is set, the touch up also starts
 * background tasks that encode a copy of the bitmap to base64 JPEG and save it to a cache file,
 * and the results are reported on the main thread. The bitmap is created at the first non-zero
 * size and scaled on later size changes. loadSignature, setSignatureDrawable and setSignatureFile
 * replace it with a mutable copy of an existing image.
 */
package se.lanteno.dynapp.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import se.lanteno.dynapp.UiHelper;
import timber.log.Timber;

/**
 * Handles signature input.
 */
public class SignatureView extends View {
    /**
     * onSignatureEncoded receives base64 JPEG text; onSignatureFileSaved receives a file Uri, or
     * null.
     */
    public interface SignatureListener {
        void onSignatureEncoded(String content);
        void onSignatureFileSaved(Uri uri);
    }

    /**
     * Fills a newly created bitmap. Changing it while a bitmap exists repaints the whole bitmap
     * and erases the strokes.
     */
    private int backgroundColor = Color.WHITE;

    private int strokeColor = Color.BLACK;

    private int borderColor = Color.BLACK;

    private String signatureName;
    /**
     * In dp; converted to pixels whenever it is applied to the paint.
     */
    private int strokeWidth = 4;
    private boolean useBorder = true;
    /**
     * The last point that extendStroke accepted; it becomes the control point of the next curve
     * segment.
     */
    private float lastX;
    private float lastY;
    /**
     * Null until the view gets a non-zero size or an image is loaded. Every place that replaces it
     * also creates a new drawCanvas, so strokes always land in the current bitmap.
     */
    private Bitmap signatureBitmap;
    private Canvas drawCanvas;
    private Path strokePath;
    private Paint bitmapPaint;
    private Paint strokePaint;
    private Paint borderPaint;
    private SignatureListener updateListener;

    /**
     * Returns null for an empty name or when the file can't be opened. The file is
     * "signature-<name>.jpg" in the cache directory, so saving twice under the same name replaces
     * the earlier file.
     */
    private File saveBitmapToFile(String name, Bitmap bitmap) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        final File file = new File(getContext().getCacheDir(), String.format("signature-%s.jpg", name));

        try {
            final FileOutputStream out = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 25, out);

            return file;
        } catch (FileNotFoundException e) {
            Timber.e(e, "Could not open file");
            return null;
        }
    }

    public SignatureView(Context context) {
        super(context);

        initPaints();
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    private void initPaints() {
        strokePath = new Path();

        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(false);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(UiHelper.dpToPxRounded(getContext(), strokeWidth));

        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Resetting drops any path from a previous stroke that was never committed.
     */
    private void startStroke(float x, float y) {
        strokePath.reset();
        strokePath.moveTo(x, y);

        lastX = x;
        lastY = y;
    }

    private void extendStroke(float newX, float newY) {
        // Moves under 4 pixels in both axes are ignored. For example, from (10, 10) a move to (12,
        // 13) is skipped, while a move to (15, 11) adds a curve through control point (10, 10)
        // ending at (12.5, 10.5).
        final float dx = Math.abs(newX - lastX);
        final float dy = Math.abs(newY - lastY);

        if (dx >= 4 || dy >= 4) {
            strokePath.quadTo(lastX, lastY, (newX + lastX) / 2, (newY + lastY) / 2);

            lastX = newX;
            lastY = newY;
        }
    }

    /**
     * The path is committed to the bitmap and then cleared, so onDraw shows it from the bitmap.
     * Encoding and file saving both read a copy of the bitmap on pool threads, so later strokes and
     * size changes neither draw on nor recycle the bitmap that they compress.
     */
    private void finishStroke() {
        // Extends the path from the last midpoint to the last accepted point. drawCanvas has to
        // exist here, which needs a prior non-zero size or a loaded image.
        strokePath.lineTo(lastX, lastY);
        drawCanvas.drawPath(strokePath, strokePaint);
        strokePath.reset();

        if (updateListener != null) {
            // One immutable copy is shared by both tasks, and both tasks only read it.
            final Bitmap snapshot = signatureBitmap.copy(Bitmap.Config.ARGB_8888, false);
            new SignatureEncodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, snapshot);
            new SignatureFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, snapshot);
        }
    }

    private class SignatureEncodeTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            return encode(bitmaps[0]);
        }

        @Override
        protected void onPostExecute(String content) {
            // The listener may have been cleared while the task ran.
            if (updateListener != null) {
                updateListener.onSignatureEncoded(content);
            }
        }
    }

    /**
     * Gives a null Uri when no name is set or the file can not be saved. The Uri is also published
     * to an activity-scoped ImageUriViewModel keyed by the signature name.
     */
    private class SignatureFileTask extends AsyncTask<Bitmap, Void, Uri> {
        @Override
        protected Uri doInBackground(Bitmap... bitmaps) {
            // The name is read when the task runs, not when the stroke ended.
            if (signatureName != null) {
                final File file = saveBitmapToFile(signatureName, bitmaps[0]);
                return file == null ? null : Uri.fromFile(file);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Uri uri) {
            // The Uri, even a null one, is published only when the view sits in a FragmentActivity
            // and a name is set.
            if (getContext() instanceof FragmentActivity) {
                if (signatureName != null) {
                    final ImageUriViewModel viewModel = new ViewModelProvider((FragmentActivity) getContext())
                            .get(signatureName, ImageUriViewModel.class);

                    viewModel.setUri(uri);
                }
            }

            if (updateListener != null) {
                updateListener.onSignatureFileSaved(uri);
            }
        }
    }

    /**
     * Saves the current bitmap on the calling thread and gives the absolute path, or null under
     * the same conditions as saveBitmapToFile.
     */
    public String getSavedPath(String name) {
        final File file = saveBitmapToFile(name, signatureBitmap);

        return file == null ? null : file.getAbsolutePath();
    }

    public void loadSignature(String content, boolean isFile) {
        Bitmap backgroundBitmap = null;

        if (content.startsWith("file://")) {
            try {
                final File file = new File(new URI(content));

                backgroundBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                if (!isFile) {
                    file.delete();
                }
            } catch (URISyntaxException e) {
                Timber.w("Value is not an URI even though that was expected");
            }
        }

        if (backgroundBitmap == null) {
            try {
                final byte[] raw = Base64.decode(content, Base64.NO_WRAP);
                backgroundBitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            } catch (IllegalArgumentException notBase64) {
                // A plain file path is not base64; it is read as a path below.
            }

            if (backgroundBitmap == null) {
                backgroundBitmap = BitmapFactory.decodeFile(content);

                if (!isFile) {
                    new File(content).delete();
                }
            }
        }

        if (backgroundBitmap != null) {
            // The old bitmap is recycled and replaced by a mutable copy so drawCanvas can draw
            // into it. The copy keeps the loaded image's size until the next onSizeChanged scales
            // it.
            if (signatureBitmap != null) {
                signatureBitmap.recycle();
            }

            signatureBitmap = backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true);
            drawCanvas = new Canvas(signatureBitmap);

            backgroundBitmap.recycle();
        }
    }

    public String getName() {
        return signatureName;
    }

    public String getSignature() {
        // Encodes on the calling thread, unlike the background tasks started by finishStroke.
        return encode(signatureBitmap);
    }

    /**
     * JPEG at quality 25, base64 without line breaks.
     */
    private static String encode(Bitmap bitmap) {
        // Static, so it reads only the bitmap it is given and no view state.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 25, out);

        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The committed bitmap is drawn first and the stroke in progress on top of it. The border
        // is inset by half a pixel so the paint's default hairline stays inside the view.
        if (signatureBitmap != null) {
            canvas.drawBitmap(signatureBitmap, 0, 0, bitmapPaint);
        }

        canvas.drawPath(strokePath, strokePaint);

        if (useBorder) {
            canvas.drawRect(0.5f, 0.5f, canvas.getWidth() - 0.5f, canvas.getHeight() - 0.5f, borderPaint);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // A zero width or height is ignored. The first real size creates a bitmap filled with the
        // background color; later sizes scale the existing bitmap, which stretches the strokes
        // without filtering.
        if (width > 0 && height > 0 && signatureBitmap == null) {
            signatureBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(signatureBitmap);
            drawCanvas.drawColor(backgroundColor);
        } else if (width > 0 && height > 0) {
            final Bitmap newBitmap = Bitmap.createScaledBitmap(signatureBitmap, width, height, false);

            signatureBitmap.recycle();
            signatureBitmap = newBitmap;
            drawCanvas = new Canvas(signatureBitmap);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                // Stops a scrolling parent from taking over the gesture while a stroke is drawn.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                extendStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                finishStroke();
                invalidate();
                break;
        }

        // Returning true for every event keeps the move and up events coming to this view.
        return true;
    }

    public void setName(String name) {
        signatureName = name;
    }

    public void setSignatureBackgroundColor(int color) {
        // A repaint happens only when a bitmap exists and the color differs, and it erases all
        // strokes.
        if (signatureBitmap != null) {
            if (backgroundColor != color) {
                drawCanvas.drawColor(color);
            }
        }

        backgroundColor = color;
    }

    public void setSignatureBorderColor(int color) {
        if (borderPaint != null && borderColor != color) {
            borderPaint.setColor(color);
        }

        borderColor = color;
    }

    public void setSignatureColor(int color) {
        strokeColor = color;

        if (strokePaint != null) {
            strokePaint.setColor(color);
        }
    }

    public void setSignatureDrawable(Drawable drawable) {
        // Drawables that are not BitmapDrawable are ignored and leave the current bitmap in place.
        if (drawable instanceof BitmapDrawable) {
            if (signatureBitmap != null) {
                signatureBitmap.recycle();
            }

            signatureBitmap = ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            drawCanvas = new Canvas(signatureBitmap);
        }
    }

    public void setSignatureFile(String path) {
        // A file that can't be decoded only logs a warning; otherwise the bitmap becomes a mutable
        // copy of the decoded image.
        final Bitmap backgroundBitmap = BitmapFactory.decodeFile(path);

        if (backgroundBitmap == null) {
            Timber.w("Could not load signature background");

            return;
        }

        signatureBitmap = backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true);

        backgroundBitmap.recycle();

        drawCanvas = new Canvas(signatureBitmap);
    }

    public void setSignatureUpdatedListener(SignatureListener listener) {
        updateListener = listener;
    }

    public void setStrokeWidth(int width) {
        // The paint is updated only when the width changes; the stored value stays in dp.
        if (strokePaint != null && strokeWidth != width) {
            strokePaint.setStrokeWidth(UiHelper.dpToPxRounded(getContext(), width));
        }

        strokeWidth = width;
    }

    public void setUseBorder(boolean useBorder) {
        // Takes effect at the next onDraw; this method does not invalidate the view itself.
        this.useBorder = useBorder;
    }
}
