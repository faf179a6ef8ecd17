/*
 * Config for toggle cells. It reads the array of subviews shown once toggled and an optional
 * animation name. apply passes that name to a ToggleContainer and throws for any other view.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;

public class ToggleCell extends BaseCellConfig {
  private final JSONArray toggledSubviews;
  private final String animationType;

  public ToggleCell(Context context, JSONObject obj) {
    super(context, obj);

    // optJSONArray gives null when the key is missing or is not an array. getToggledSubviews
    // covers that case.
    toggledSubviews = obj.optJSONArray("toggledsubviews");

    // Stays null when "animation" is absent, and that null is what reaches
    // ToggleContainer.setAnimationType.
    animationType = obj.optString("animation", null);
  }

  @Override
  public void apply(View view, ViewGroup.LayoutParams layoutParams, ThemeManager themeManager) {
    super.apply(view, layoutParams, themeManager);

    // super.apply has already run when a non-ToggleContainer view makes this throw a
    // RuntimeException.
    if (view instanceof ToggleContainer) {
      ((ToggleContainer) view).setAnimationType(animationType);
    } else {
      throw new RuntimeException("Can not apply " + ToggleCell.class + " to " + view.getClass().getSimpleName());
    }
  }


  public JSONArray getToggledSubviews() {
    // Callers get an empty array instead of null, so adding toggled subviews for a cell without
    // the key adds nothing.
    return toggledSubviews != null ? toggledSubviews : new JSONArray();
  }
}
