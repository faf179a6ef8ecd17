/*
 * FrameLayout used as the menu cell's container. It stores the pixel menu width passed in by the
 * config and can add a default menu icon tinted with a theme colour.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import org.json.JSONObject;

import se.lanteno.dynapp.DrawableIds;
import se.lanteno.dynapp.ThemeManager;

public class MenuIconView extends FrameLayout implements MenuWidthAware {

  /**
   * Menu width in pixels. It is 0 until setMenuWidth is called, and in this class it is only
   * returned by the getter.
   */
  private int menuWidth;

  public MenuIconView(Context context) {
    super(context);
  }

  /**
   * Uses the cell's "color" key as a theme colour name. It falls back to "tint" when the cell is
   * null or the key is missing.
   */
  private String colorOf(final JSONObject cell) {
    return cell != null ? cell.optString("color", "tint") : "tint";
  }


  public void addTintedIcon(ThemeManager theme, JSONObject cell) {
    String color = colorOf(cell);

    ImageView image = new ImageView(getContext());
    // If the vector drawable cannot be created, the ImageView is still added, with no image.
    Drawable drawable = VectorDrawableCompat.create(getResources(), DrawableIds.menuIcon, null);
    if (drawable != null) {
      // mutate comes before tinting so the tint does not spread to other drawables that share the
      // same constant state.
      drawable.mutate();
      drawable = DrawableCompat.wrap(drawable);
      DrawableCompat.setTint(drawable, theme.getColor(color));
      image.setImageDrawable(drawable);
    }
    addView(image);
  }

  @Override
  public void setMenuWidth(int menuWidth) {
    this.menuWidth = menuWidth;
  }

  @Override
  public int getMenuWidth() {
    return menuWidth;
  }
}
