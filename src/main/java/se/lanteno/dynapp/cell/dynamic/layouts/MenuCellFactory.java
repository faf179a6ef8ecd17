/*
 * Builds a menu cell step by step rather than through CellBuilder.createView. It creates a
 * MenuCell config and a MenuIconView container, applies the config, and adds the declared
 * subviews. If no child was added, it falls back to a tinted default menu icon. createContainer
 * returns MenuIconView rather than a plain ViewGroup so that create can call addTintedIcon.
 * MenuIconView is also MenuWidthAware, which is the view type MenuCell.apply accepts without
 * throwing.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.cell.dynamic.CellBuildException;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class MenuCellFactory implements ViewFactory, CellFactory {


  @Override
  public View create(CellProvider provider, Context context, JSONObject cell, ViewGroup container, ViewGroup.LayoutParams parentLayoutParams, int tab) throws CellBuildException {
    BaseCellConfig attributes = createAttributes(context, cell);

    MenuIconView menuView = createContainer(context, attributes);

    // apply runs on the empty container before any subviews are added. It is where MenuCell stores
    // the menu width on the view.
    attributes.apply(menuView, parentLayoutParams, ThemeManager2.getTheme(context));

    CellBuilder.addSubviews(provider, this, attributes.getSubviews(), menuView, tab);

    // A child count of zero means the subviews array added nothing. The config's theme JSON then
    // picks the icon colour, using its "color" key or "tint".
    if (menuView.getChildCount() == 0) {
      menuView.addTintedIcon(ThemeManager2.getTheme(context), attributes.getTheme());
    }

    return menuView;
  }

  @Override
  public LayoutParamsProvider createLayoutParamsProvider(Context context, JSONObject cell) {
    return new MenuLayoutParams(context, cell);
  }

  @Override
  public BaseCellConfig createAttributes(Context context, JSONObject cell) {
    return new MenuCell(context, cell);
  }

  @Override
  public MenuIconView createContainer(Context context, final BaseCellConfig attributes) {
    return new MenuIconView(context) {
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass measures normally. A non-null pair from attributes.measure triggers a
        // second pass with the replacement specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Pair<Integer, Integer> dimens = attributes.measure(this, widthMeasureSpec, heightMeasureSpec);
        if (dimens != null) {
          super.onMeasure(dimens.first, dimens.second);
        }
      }
    };
  }


  private static class MenuLayoutParams extends PositionedLayoutParams {

    MenuLayoutParams(Context context, JSONObject cell) {
      super(context, cell);
    }

    /**
     * The declared return type is MarginLayoutParams, but the object built is a
     * FrameLayout.LayoutParams with gravity, sized 0 by 0, plus margins.
     */
    @Override
    public ViewGroup.MarginLayoutParams createLayoutParams(Context context) {
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0, getGravity());
      applyMargins(layoutParams);
      return layoutParams;
    }
  }
}
