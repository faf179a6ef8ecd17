/*
 * Draws marker bitmaps for map pins. A pin is either a tinted pin drawable or an image loaded by
 * resource key, and either can have a title line drawn above it. Loaded images are scaled to the
 * 35 dp icon size and cached per key for the renderer's lifetime. The pin drawable and the Paint
 * are shared by all calls, which change their bounds, color filter and text settings.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.appcompat.content.res.AppCompatResources;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.TextStyle;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.resources.DrawableIds;

public final class PinRenderer {
    private final HashMap<String, Bitmap> bitmapCache;
    private final float iconSize;
    private Drawable icon;
    private final Paint paint;

    public PinRenderer(Context context) {
        this.bitmapCache = new HashMap<>();
        this.paint = new Paint();
        this.iconSize = UiHelper.dpToPx(context, 35);
    }

    /**
     * Returns the cached bitmap for the key when there is one. Otherwise it opens the resource,
     * decodes it and scales it to exactly maxWidth by maxHeight without filtering, ignoring the
     * aspect ratio. A stream that does not decode throws IOException, which callers turn into a
     * tinted pin.
     */
    private final Bitmap loadBitmap(Context context, String key, float maxWidth, float maxHeight) throws IOException {
        Bitmap bitmap = this.bitmapCache.get(key);

        if (bitmap != null) {
            return bitmap;
        }

        ResourceLoader resourceLoader = new ResourceLoader(context);
        Bitmap bitmap2;
        try (InputStream is = resourceLoader.openStream(key)) {
            bitmap2 = BitmapFactory.decodeStream(is);
        }

        if (bitmap2 == null) {
            throw new IOException("Cannot decode " + key);
        }
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap2, (int) maxWidth, (int) maxHeight, false);

        this.bitmapCache.put(key, scaledBitmap);

        return scaledBitmap;
    }

    /**
     * Draws the shared pin drawable into a new iconSize square, with the color applied by SRC_ATOP
     * so only the drawable's painted pixels take it. The color filter stays on the shared drawable
     * afterwards.
     */
    public final Bitmap createIconBitmap(Context context, int color) {
        if (this.icon == null) {
            this.icon = AppCompatResources.getDrawable(context, DrawableIds.mapPin);
        }

        Drawable drawable = this.icon;
        drawable.setBounds(0, 0, (int) this.iconSize, (int) this.iconSize);

        Bitmap bitmap = Bitmap.createBitmap((int) this.iconSize, (int) this.iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Drawable drawable2 = this.icon;
        drawable2.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        Drawable drawable3 = this.icon;
        drawable3.draw(canvas);

        return bitmap;
    }

    /**
     * Without a title, the image for dataItem is returned as is. With a title, the bitmap is at
     * least iconSize wide and iconSize plus the text size tall, with the text on top and the image
     * below. If the image fails to load, the pin drawable tinted with the fixed color -65536 is
     * used.
     */
    public final Bitmap createLabeledPin(Context context, String title, ThemeManager theme, String dataItem) {
        if (TextUtils.isEmpty(title)) {
            try {
                Bitmap bitmap = loadBitmap(context, dataItem, this.iconSize, this.iconSize);
                return bitmap;
            } catch (IOException unused) {
                return createIconBitmap(context, -65536);
            }
        } else {
            TextStyle metaData = theme.getFont("mapPinTitleText");

            this.paint.setTypeface(metaData.getTypeface());
            this.paint.setTextSize(UiHelper.spToPx(context, metaData.getSize()));
            this.paint.setColor(theme.getColor("mapPinTitleText"));

            // The text width is capped at 150 dp; longer titles are cut off at the bitmap edge,
            // not wrapped.
            float max = (float) UiHelper.dpToPx(context, 150);
            float measureText = this.paint.measureText(title);
            float f = max > measureText ? measureText : max;

            // Example: with a 35 dp icon and a title 20 dp wide, f is 20, the bitmap is 35 dp wide
            // and the text starts 7.5 dp in. With a title 100 dp wide, the text starts at 0 and
            // the icon is placed 32.5 dp in.
            float width = Math.max(f, this.iconSize);
            float height = this.iconSize + this.paint.getTextSize();
            Bitmap bitmap2 = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap2);
            // The text baseline is at y equal to the text size, and the image is drawn from that
            // y, directly under the text row.
            canvas.drawText(title, f < this.iconSize ? (this.iconSize - f) / 2.0f : 0.0f, this.paint.getTextSize(), this.paint);

            Bitmap bitmap = null;
            try {
                bitmap = loadBitmap(context, dataItem, this.iconSize, this.iconSize);
            } catch (IOException unused2) {
                bitmap = createIconBitmap(context, -65536);
            }

            float textSize = this.paint.getTextSize();
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, f > this.iconSize ? (width - this.iconSize) / 2.0f : 0.0f, textSize, this.paint);
            }

            return bitmap2;
        }

    }

    /**
     * Same layout as createLabeledPin, but it always uses the pin drawable. The pin is tinted with
     * the theme color named by pinColor, or red when pinColor is null, and without a title the
     * bare tinted pin is returned.
     */
    public final Bitmap createTitledPin(Context context, String title, ThemeManager theme, String pinColor) {
        int color = Color.RED;
        if (pinColor != null) {
            color = theme.getColor(pinColor);
        }

        if (TextUtils.isEmpty(title)) {
            return createIconBitmap(context, color);
        } else {
            TextStyle metaData = theme.getFont("mapPinTitleText");

            this.paint.setTypeface(metaData.getTypeface());
            this.paint.setTextSize(UiHelper.spToPx(context, metaData.getSize()));
            this.paint.setColor(theme.getColor("mapPinTitleText"));

            float width = (float) UiHelper.dpToPx(context, 150);
            float measureText = this.paint.measureText(title);

            if (width > measureText) {
                width = measureText;
            }

            float width2 = Math.max(width, this.iconSize);
            float height = this.iconSize + this.paint.getTextSize();
            Bitmap bitmap = Bitmap.createBitmap((int) width2, (int) height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            int left = 0;

            canvas.drawText(title, width < this.iconSize ? (this.iconSize - width) / 2.0f : 0.0f, this.paint.getTextSize(), this.paint);

            if (this.icon == null) {
                this.icon = AppCompatResources.getDrawable(context, DrawableIds.mapPin);
            }

            // Centres the pin under a title wider than it; a 100 px title with a 35 px icon gives
            // left = 32.
            if (width > this.iconSize) {
                left = (((int) width2) - ((int) this.iconSize)) / 2;
            }

            int textSize = (int) this.paint.getTextSize();

            Drawable drawable = this.icon;
            // These bounds move the shared drawable below the text row. createIconBitmap resets
            // them to the origin before its own draw.
            drawable.setBounds(left, textSize, left + ((int) this.iconSize), ((int) this.iconSize) + textSize);

            Drawable drawable2 = this.icon;
            drawable2.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            Drawable drawable3 = this.icon;
            drawable3.draw(canvas);

            return bitmap;
        }

    }
}
