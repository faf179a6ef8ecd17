/*
 * Static helpers for Android UI work: unit conversion, image sizing before decoding, list
 * scrolling and action bar setup. Image loading goes through ResourceLoader: getImageSize reads
 * only the bounds, and getBitmapOptions turns them into either a power-of-two sample size or
 * target dimensions against the 2048 by 2048 limit. The action bar helpers build single-line,
 * centered TextViews styled through ThemeManager, which supplies fonts and colors, install them as
 * a custom view and hide the default title. No state is kept between calls.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

public class UiHelper {
    /**
     * Returns the pixel size of the theme attribute ResourceIdsBase.LAYOUT_ID, or 0 when the theme
     * does not resolve it.
     */
    public static int getActionBarSize(Context context) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(ResourceIdsBase.LAYOUT_ID, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        } else {
            return 0;
        }
    }

    private static TextView createTitleView(AppCompatActivity activity,
        String title, ThemeManager theme, String fontId) {
        // Uses the same id both as the color key and as the font key.
        return createStyledTextView(activity, title, theme, fontId, fontId);
    }

    /**
     * colorId and fontId are looked up separately, so a caller can pick a color style while
     * keeping a fixed font.
     */
    private static TextView createStyledTextView(AppCompatActivity activity,
        String title, ThemeManager theme,
        String colorId, String fontId) {

        TextView text = new TextView(activity);
        text.setMaxLines(1);
        text.setSingleLine();
        text.setGravity(Gravity.CENTER);
        text.setEllipsize(TextUtils.TruncateAt.END);
        if (title == null) {
            // A null title shows as an empty view instead of failing.
            title = "";
        }
        text.setText(title);
        theme.applyFont(text, fontId);
        if (theme.hasColor(colorId)) {
            text.setTextColor(theme.getColor(colorId));
        } else {
            // White is the default text color when the theme has no color for colorId.
            text.setTextColor(Color.WHITE);
        }
        return text;
    }

    private static View createTitleSubtitleLayout(AppCompatActivity activity,
        ThemeManager theme, String title, String subtitle, String titleStyleName) {

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);

        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        // Wraps its width and fills the action bar's height.
        container.setLayoutParams(new ActionBar.LayoutParams(
          width, height));
        // titleStyleName only picks the color key, defaulting to "title"; the font key is always
        // "title".
        TextView titleView = createStyledTextView(activity, title, theme,
          TextUtils.isEmpty(titleStyleName) ? "title" : titleStyleName, "title");

        // Height 0 with weight 1 lets the title take all vertical space the subtitle leaves free.
        titleView.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1));
        container.addView(titleView);

        TextView subtitleView = createTitleView(activity, subtitle, theme, "subtitle");
        subtitleView.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        container.addView(subtitleView);
        // The 4 dp padding is rounded to whole pixels, for example 6 px at density 1.5.
        int p = dpToPxRounded(activity, 4);
        container.setPadding(0, p, 0, p);
        return container;
    }

    private static TextView createTitleOnlyView(AppCompatActivity activity,
        ThemeManager theme, String title, String titleStyleName) {

        TextView titleView = createStyledTextView(activity, title, theme,
          TextUtils.isEmpty(titleStyleName) ? "title" : titleStyleName, "title");

        // Fills the action bar's height; with the centered gravity, the text sits vertically in
        // the bar.
        titleView.setLayoutParams(new ActionBar.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return titleView;
    }

    /**
     * Converts density independent pixels to actual pixels on the screen.
     *
     * @param context Context to use for screen density
     * @param dp      Number of density independent pixels
     * @return number of actual pixels
     */
    public static int dpToPx(Context context, double dp) {
        // Zero is returned early without reading the display metrics.
        if (dp == 0) {
            return 0;
        }

        final float scale = context.getResources().getDisplayMetrics().density;
        // The product is truncated: at density 1.5, 3 dp gives 4.5 and returns 4, where
        // dpToPxRounded returns 5.
        return (int) (dp * scale);
    }

    /**
     * Converts density independent pixels to actual pixels on the screen, rounded.
     *
     * @param context Context to use for screen density
     * @param dp      Number of density independent pixels
     * @return number of actual pixels
     */
    public static int dpToPxRounded(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds half up for the positive values this is meant for.
        return (int) (dp * scale + 0.5);
    }

    /**
     * As {@link #dpToPxRounded(Context, int)}, for fractional dp values such as 1.5.
     */
    public static int dpToPxRounded(Context context, double dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5);
    }

    /**
     * Converts scale independent pixels (text sizes, which follow the user's font size) to pixels.
     */
    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static Point getImageSize(ResourceLoader loader, String imageName) throws IOException {
        InputStream is = null;
        try {
            is = loader.openStream(imageName);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Only the header is read, so no pixel memory is allocated; the size comes back in
            // outWidth and outHeight.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opts);
            return new Point(opts.outWidth, opts.outHeight);
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    public static Point getScreenSize(Context context) {
        if (context == null) {
            // Without a context an empty point (0, 0) is returned.
            return new Point();
        }

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static BitmapFactory.Options getBitmapOptions(ResourceLoader loader, String imgName, boolean rescaleToMax) throws IOException {
        Point imageSize = getImageSize(loader, imgName);
        if(rescaleToMax) {
            // In this branch only the target size is filled in; inSampleSize stays at its default.
            return createScaledOptions(imageSize.y, imageSize.x, getMaxImageWidth(), getMaxImageHeight());
        } else {
            // Both limits are 2048, so the order of the width and height limit arguments does not
            // change the result.
            int sampleSize = calculateSampleSize(imageSize, getMaxImageHeight(), getMaxImageWidth(), 1);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            if(sampleSize != 1) {
                // Assumes 4 bytes per pixel; for example, 4000x3000 is about 45 MB.
                float originalSizeInMB = (float) (imageSize.x * imageSize.y * 4) / (1024 * 1024);
                float downsampledSizeInMB = (float) (imageSize.x * imageSize.y * 4) / (sampleSize * 1024 * 1024);
                Timber.i("Down sampling " + imgName + " from " + imageSize.x + "x" + imageSize.y + " (" + ((int) originalSizeInMB) + "MB)"
                        + " to " + imageSize.x / sampleSize + "x" + imageSize.y / sampleSize + " (" + ((int) downsampledSizeInMB) + "MB)");
            }
            return options;
        }
    }

    private static int calculateSampleSize(Point imageSize, int maxWidth, int maxHeight, int sampleSize) {
        // Images within both limits keep the sampleSize passed in.
        if ((imageSize.x > maxWidth || imageSize.y > maxHeight)) {
            final int halfWidth = imageSize.x / 2;
            final int halfHeight = imageSize.y / 2;

            // double the sample size while the halved image still exceeds the limits
            sampleSize = 2;
            // Example: 5000x3000 with a 2048 limit gives halves 2500x1500; at sample size 2 these
            // become 1250x750, both within limits, so 2 is returned.
            while (halfHeight / sampleSize > maxHeight || halfWidth / sampleSize > maxWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    public static int pxToDp(Resources resources, int px) {
        // Logical density is densityDpi relative to 160 dpi; at 480 dpi, 300 px gives 100 dp,
        // truncated.
        float logicalDensity = (float)resources.getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_MEDIUM;
        return (int)(px / logicalDensity);
    }

    /**
     * Returns a scaled drawable (a new instance for bitmap drawables)
     */
    public static Drawable scaleDrawable(Resources resources, Drawable drawable, float maxHeight, float maxWidth) {
        if (drawable instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) drawable).getBitmap();

            int width = b.getWidth();
            int height = b.getHeight();
            float scaleWidth = maxWidth / width;
            float scaleHeight = maxHeight / height;

            // The smaller ratio keeps the aspect ratio and fits both bounds; 400x200 into 100x100
            // gives scale 0.25 and 100x50. Smaller images are scaled up the same way.
            float scale = Math.min(scaleWidth, scaleHeight);

            // create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scale, scale);

            Bitmap resizedBitmap = Bitmap.createBitmap(b, 0, 0, width, height, matrix, false);
            drawable = new BitmapDrawable(resources, resizedBitmap);
        }
        // Drawables that are not bitmaps come back unchanged, as the same instance.
        return drawable;
    }

    /**
     * Finds how many whole image widths fit across the screen and the factor that stretches that
     * many to fill the width exactly.
     */
    public static double calculateFitScale(Point screenSize, int imageWidth) {
        int x = screenSize.x / imageWidth;
        int width = screenSize.x % (x * imageWidth);
        // Example: screen 1080, image 300 gives 3 columns, 1080 % 900 = 180 left over, 60 per
        // column, so the scale is 60/300 + 1 = 1.2.
        return ((int) (width / x)) / (double) imageWidth + 1;
    }

    public static double calculateFitScaleWithMargin(Point screenSize, int imageWidth, int margin) {
        int x = screenSize.x / imageWidth;
        // reduce the column count until the columns fit beside their margins
        while((screenSize.x - (x + 1) * margin) / imageWidth < x) {
            x = (screenSize.x - (x + 1) * margin) / imageWidth;
        }
        int width = (screenSize.x - (x + 1) * margin) % (x * imageWidth);
        // Continuing that example: 1020 % 700 = 320, 160 per column, so the scale is 160/350 + 1,
        // about 1.46.
        return ((int) (width / x)) / (double) imageWidth + 1;
    }

    private static BitmapFactory.Options createScaledOptions(int srcHeight, int srcWidth, int dstMaxHeight, int dstMaxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Ratios of source to limit for each axis; a ratio above 1 means that axis is too large.
        double oar = srcWidth / (double) dstMaxWidth;
        double iar = srcHeight / (double) dstMaxHeight;
        // If both axes already fit, the returned options carry no target size.
        if(oar < 1 && iar < 1) {
            return options;
        }

        // Divides by the larger ratio so both axes fit; 4096x1024 gives ratios 2 and 0.5, so the
        // target is 2048x512.
        if(oar > iar) {
            options.outHeight = (int) Math.min(srcHeight / oar, dstMaxHeight);
            options.outWidth = (int) Math.min(srcWidth / oar, dstMaxWidth);
        } else {
            options.outHeight = (int) Math.min(srcHeight / iar, dstMaxHeight);
            options.outWidth = (int) Math.min(srcWidth / iar, dstMaxWidth);
        }

        Timber.d("Rescaling image from " + srcWidth + "x" + srcHeight + " to " + options.outWidth + "x" + options.outHeight);
        return options;
    }

    public static void scrollListToPosition(final ListView listView, final int position) {
        // scroll the list by one px towards the target position first
        if (position <= listView.getFirstVisiblePosition()) {
            listView.smoothScrollBy(-1, 1);
        } else {
            listView.smoothScrollBy(1, 1);
        }
        // The final scroll waits for a pre-draw pass in which the list has a nonzero height.
        listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                if (listView.getHeight() == 0) {
                    // Listview height has not been set yet
                    return true;
                }

                ViewTreeObserver observer = listView.getViewTreeObserver();
                // The listener removes itself, so the scroll is started only once.
                observer.removeOnPreDrawListener(this);

                // Scrolls so the target row ends up 16 dp below the top, animated over 500 ms.
                listView.smoothScrollToPositionFromTop(position, UiHelper.dpToPxRounded(listView.getContext(), 16), 500);
                // Returning false cancels the current draw pass.
                return false;
            }
        });
    }

    public static boolean setActionBarImage(AppCompatActivity activity, ResourceLoader loader,
        String absoluteImagePath, String fallbackColor) throws IOException {

        // Returns false, leaving the action bar untouched, when there is no activity, path, action
        // bar, local image, or decodable bitmap.
        if (activity == null || absoluteImagePath == null) {
            return false;
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return false;
        }

        if (loader.existsLocally(absoluteImagePath)) {
            InputStream is = loader.openStream(absoluteImagePath);
            // getBitmapOptions opens the asset a second time to read its bounds, and may set a
            // power-of-two sample size.
            Bitmap logo = BitmapFactory.decodeStream(is, null, getBitmapOptions(loader, absoluteImagePath, false));
            IoUtils.closeQuietly(is);
            if (logo != null) {
                // setup actionbar appearance
                String fallbackColorNonNull = fallbackColor;
                if (fallbackColorNonNull == null) {
                    // The theme color "tint" is used when no fallback color key is given.
                    fallbackColorNonNull = "tint";
                }
                ColorDrawable tintDrawable = new ColorDrawable(ThemeManager2.getTheme(activity).getColor(fallbackColorNonNull));
                BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), logo);
                drawable.setGravity(Gravity.CENTER);
                // The tint color is the bottom layer, so it shows around the centered logo
                // wherever the logo does not cover the bar.
                LayerDrawable layers = new LayerDrawable(new Drawable[]{
                  tintDrawable,
                  drawable
                });
                actionBar.setBackgroundDrawable(layers);
                // Both the default title and any custom view are hidden so only the image shows.
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(false);
                return true;
            }
        }

        return false;
    }

    public static void setActionBarTitle(AppCompatActivity activity,
      ThemeManager theme,
      String title,
      String titleStyleName) {
        if (activity == null) {
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            Timber.e("Could not set title with null actionbar");
            return;
        }

        TextView titleView = null;
        // An empty title keeps the existing custom view; only the default title is hidden.
        if (!TextUtils.isEmpty(title)) {
            titleView = createTitleOnlyView(activity, theme, title, titleStyleName);
        }

        if (titleView != null) {
            actionBar.setCustomView(titleView);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        actionBar.setDisplayShowTitleEnabled(false);
    }


    public static void setActionBarTitleAndSubtitle(AppCompatActivity activity,
        ThemeManager theme,
        String title,
        String subtitle,
        String titleStyleName) {

        if (activity == null) {
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            Timber.e("Could not set title with null actionbar");
            return;
        }

        View titleView = null;
        // A non-empty subtitle chooses the two-line layout even when the title is empty; otherwise
        // a non-empty title gets the single-line view.
        if (!TextUtils.isEmpty(subtitle)) {
            titleView = createTitleSubtitleLayout(
                    activity, theme, title, subtitle, titleStyleName);
        } else if (!TextUtils.isEmpty(title)) {
            titleView = createTitleOnlyView(activity, theme, title, titleStyleName);
        }

        if (titleView != null) {
            actionBar.setCustomView(titleView);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        actionBar.setDisplayShowTitleEnabled(false);
    }

    public static void setViewBackground(View view, Drawable drawable) {
        if (view == null) {
            return;
        }
        view.setBackground(drawable);
    }


    /**
     * Clears the drawable callbacks of the view and its children and removes the children.
     */
    public static void recycleViewDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            if (imageView.getDrawable() != null) {
                imageView.getDrawable().setCallback(null);
            }
        }

        // recurse into children, except for AdapterViews
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                recycleViewDrawables(((ViewGroup)view).getChildAt(i));
            }

            ((ViewGroup) view).removeAllViews();
        }
    }

    public static View insertViewIntoGroup(ViewGroup viewGroup, View view) {
        // The group takes over the view's layout params so it can stand where the view stood,
        // while the view fills the group.
        viewGroup.setLayoutParams(view.getLayoutParams());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 puts the view first, so it draws beneath children added later.
        viewGroup.addView(view, 0);

        return viewGroup;
    }

    public static int getMaxImageWidth() {
        // Both limits are 2048 pixels and are used by getBitmapOptions for width and height alike.
        return 2048;
    }

    public static int getMaxImageHeight() {
        return 2048;
    }
}
