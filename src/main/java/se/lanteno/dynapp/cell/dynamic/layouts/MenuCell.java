/*
 * Config for a menu cell. At construction it reads the menu width from layout.menuwidth in dp,
 * with a default of 200, and converts it to pixels. apply hands that pixel width to the view.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;

public class MenuCell extends BaseCellConfig {

  private int menuWidth;

  public MenuCell(Context context, JSONObject obj) {
    super(context, obj);

    final JSONObject layout = obj.optJSONObject("layout");

    if (layout != null) {
      // optInt also falls back to 200 when the key holds a non-number, so every fallback path ends
      // at the same 200 dp.
      menuWidth = layout.optInt("menuwidth", 200);
      // Width is given in dp; convert to px
      menuWidth = UiHelper.dpToPxRounded(context, menuWidth);
    } else {
      menuWidth = UiHelper.dpToPxRounded(context, 200);
    }
  }

  @Override
  public void apply(View view, ViewGroup.LayoutParams layoutParams, ThemeManager themeManager) {
    super.apply(view, layoutParams, themeManager);

    // super.apply has already run when this check fails. Any view that is not MenuWidthAware ends
    // in a RuntimeException.
    if (view instanceof MenuWidthAware) {
      ((MenuWidthAware) view).setMenuWidth(menuWidth);
    } else {
      throw new RuntimeException("Can not apply " + MenuCell.class.getSimpleName() + " to " + view.getClass().getSimpleName());
    }
  }
}
