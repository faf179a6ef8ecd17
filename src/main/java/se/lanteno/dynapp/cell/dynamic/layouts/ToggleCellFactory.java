/*
 * Builds a toggle cell step by step. It creates a ToggleCell config and a ToggleContainer and
 * applies the config, which sets the container's animation type. It then fills the container's two
 * inner frames, the default subviews and the toggled subviews. Finally it binds a
 * CustomToggleEventBinding to the container through a ViewAttachListener. createAttributes and
 * createContainer return the narrower types so create can reach getToggledSubviews and the inner
 * frames.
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
import se.lanteno.dynapp.cell.dynamic.ViewAttachListener;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;
import se.lanteno.dynapp.eventbind.CustomToggleEventBinding;

public class ToggleCellFactory implements ViewFactory, CellFactory {

  @Override
  public View create(CellProvider provider, Context context, JSONObject cell, ViewGroup container, ViewGroup.LayoutParams parentLayoutParams, int tab) throws CellBuildException {
    ToggleCell attributes = createAttributes(context, cell);

    ToggleContainer toggleContainer = createContainer(context, attributes);

    // Runs before any subviews are added, on the outer container; the subviews go into its inner
    // frames.
    attributes.apply(toggleContainer, parentLayoutParams, ThemeManager2.getTheme(context));

    // Default subviews go into the visible inner frame.
    CellBuilder.addSubviews(provider, this, attributes.getSubviews(), toggleContainer.getSubviewContainer(), tab);

    // Toggled subviews go into the second inner frame, which is GONE until the first toggle.
    CellBuilder.addSubviews(provider, this, attributes.getToggledSubviews(), toggleContainer.getToggledContainer(), tab);

    // The binding gets the container and the same tab number that was used for the subviews.
    new ViewAttachListener(new CustomToggleEventBinding(toggleContainer, tab)).bindTo(toggleContainer);

    return toggleContainer;
  }

  @Override
  public LayoutParamsProvider createLayoutParamsProvider(Context context, JSONObject cell) {
    return new ToggleLayoutParams(context, cell);
  }

  @Override
  public ToggleCell createAttributes(Context context, JSONObject cell) {
    return new ToggleCell(context, cell);
  }

  @Override
  public ToggleContainer createContainer(Context context, final BaseCellConfig attributes) {
    return new ToggleContainer(context) {
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A non-null pair from attributes.measure re-measures the container with the replacement
        // specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Pair<Integer, Integer> dimens = attributes.measure(this, widthMeasureSpec, heightMeasureSpec);
        if (dimens != null) {
          super.onMeasure(dimens.first, dimens.second);
        }
      }
    };
  }


  private static class ToggleLayoutParams extends PositionedLayoutParams {


    ToggleLayoutParams(Context context, JSONObject cell) {
      super(context, cell);
    }

    @Override
    public FrameLayout.LayoutParams createLayoutParams(Context context) {
      // Gravity is passed to the constructor, then margins are applied. Width and height start at
      // 0.
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0, getGravity());
      applyMargins(layoutParams);
      return layoutParams;
    }
  }
}
