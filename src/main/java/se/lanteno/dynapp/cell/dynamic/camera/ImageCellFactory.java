/*
 * Creates an image view for a layout cell. The ImageCell config chooses between a zoomable view
 * and a plain one, and both route their measurement through the config. The config is applied with
 * the context's theme before the view is returned. A CellBuildException from invalid sizes
 * propagates before any view is made.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.cell.dynamic.CellBuildException;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;
import se.lanteno.dynapp.view.ZoomImageView;

public class ImageCellFactory implements ViewFactory
{

    @Override
    public View create(CellProvider cellProvider, Context context, JSONObject layout, ViewGroup parent, ViewGroup.LayoutParams layoutParams, int objectId) throws CellBuildException
    {
        ImageCell cell = new ImageCell(context, layout);
        androidx.appcompat.widget.AppCompatImageView imageView;

        if (cell.isZoomEnabled()) {
            imageView = new ZoomImageView(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Standard measurement runs first. If the cell returns replacement specs, the
                    // view is measured again with them; otherwise the image-based result stands.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    Pair<Integer, Integer> dims = cell.measure(this, widthMeasureSpec, heightMeasureSpec);
                    if (null != dims) {
                        super.onMeasure(dims.first, dims.second);
                    }
                }
            };
        }
        else {
            imageView = new androidx.appcompat.widget.AppCompatImageView(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Do the standard calculations based on image size unless we have defined dimensions
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    Pair<Integer, Integer> dims = cell.measure(this, widthMeasureSpec, heightMeasureSpec);
                    if (null != dims) {
                        super.onMeasure(dims.first, dims.second);
                    }
                }
            };
        }

        // Applied after the view is built, so scale type, bounds adjustment and theme image are
        // set before the caller receives the view.
        cell.apply(imageView, layoutParams, ThemeManager2.getTheme(context));

        return imageView;
    }

}
