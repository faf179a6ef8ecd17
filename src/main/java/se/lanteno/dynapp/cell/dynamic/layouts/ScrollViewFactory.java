/*
 * Builds scroll cells. create delegates to CellBuilder.createView with this factory. Config comes
 * from ScrollCell. createContainer picks a HorizontalScrollView for horizontal orientation and a
 * NestedScrollView otherwise, and wraps both with the config's measure override.
 * ParallaxCellFactory also calls createContainer for horizontal scrolls.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellBuildException;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class ScrollViewFactory implements ViewFactory, CellFactory {


  @Override
  public View create(CellProvider provider, Context context, JSONObject cell, ViewGroup container, ViewGroup.LayoutParams parentLayoutParams, int tab) throws CellBuildException {
    return CellBuilder.createView(provider, this, context, cell, parentLayoutParams, tab);
  }

  @Override
  public LayoutParamsProvider createLayoutParamsProvider(Context context, JSONObject cell) {
    return new ScrollLayoutParams(context, cell);
  }

  @Override
  public BaseCellConfig createAttributes(Context context, JSONObject cell) throws CellBuildException {
    return new ScrollCell(context, cell);
  }

  @Override
  public ViewGroup createContainer(Context context, final BaseCellConfig attributes) throws CellBuildException {
    if (attributes instanceof ScrollCell) {
      ViewGroup scroll;
      // Only HORIZONTAL takes this branch, so ScrollCell's default of vertical lands on
      // NestedScrollView.
      if (((ScrollCell) attributes).getOrientation() == LinearLayout.HORIZONTAL) {
        scroll = new HorizontalScrollView(context) {
          @Override
          protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The first pass measures normally. A non-null pair from attributes.measure
            // re-measures with the replacement specs.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            Pair<Integer, Integer> dimens = attributes.measure(this, widthMeasureSpec, heightMeasureSpec);
            if (dimens != null) {
              super.onMeasure(dimens.first, dimens.second);
            }
          }
        };
      } else {
        scroll = new NestedScrollView(context) {
          @Override
          protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            Pair<Integer, Integer> dimens = attributes.measure(this, widthMeasureSpec, heightMeasureSpec);
            if (dimens != null) {
              super.onMeasure(dimens.first, dimens.second);
            }
          }
        };
      }

      // Nested scrolling is off for both kinds of scroll view.
      androidx.core.view.ViewCompat.setNestedScrollingEnabled(scroll, false);
      // With clipping to padding off, content is drawn in the padding area while it scrolls,
      // instead of being cut off at the padding edge.
      scroll.setClipToPadding(false);

      return scroll;
    } else {
      // Attributes of any type other than ScrollCell, including those from other factories, are
      // rejected here.
      throw new CellBuildException("Can not apply attributes: " + attributes);
    }

  }

  private static class ScrollLayoutParams extends PositionedLayoutParams {

    ScrollLayoutParams(Context context, JSONObject cell) {
      super(context, cell);
    }

    @Override
    public FrameLayout.LayoutParams createLayoutParams(Context context) {
      // Gravity is set after the margins. The result is a 0 by 0 FrameLayout param with both
      // applied.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
      applyMargins(params);
      params.gravity = getGravity();
      return params;
    }
  }


}
