/*
 * Builds parallax scroll cells. create delegates to CellBuilder.createView with this factory.
 * Config comes from ScrollCell, which reads the orientation and rejects more than one subview.
 * createContainer returns a vertical ParallaxScrollView and hands horizontal configs over to
 * ScrollViewFactory. The layout params are FrameLayout params with margins and gravity.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellBuildException;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;
import se.lanteno.dynapp.parallax.ParallaxScrollView;

public class ParallaxCellFactory implements ViewFactory, CellFactory {

  @Override
  public View create(CellProvider provider, Context context, JSONObject cell, ViewGroup container, ViewGroup.LayoutParams parentLayoutParams, int tab) throws CellBuildException {
    return CellBuilder.createView(provider, this, context, cell, parentLayoutParams, tab);
  }

  @Override
  public LayoutParamsProvider createLayoutParamsProvider(Context context, JSONObject cell) {
    return new ParallaxLayoutParams(context, cell);
  }

  @Override
  public BaseCellConfig createAttributes(Context context, JSONObject cell) throws CellBuildException {
    // The ScrollCell constructor throws CellBuildException when the cell has more than one
    // subview, so the build stops before any container is created.
    return new ScrollCell(context, cell);
  }

  @Override
  public ViewGroup createContainer(Context context, final BaseCellConfig attributes) throws CellBuildException {
    // Only a ScrollCell with vertical orientation yields a ParallaxScrollView; a horizontal one
    // gets the plain horizontal scroll view of ScrollViewFactory. Attributes of any other type
    // throw CellBuildException.
    if (attributes instanceof ScrollCell) {
      if (((ScrollCell) attributes).getOrientation() != LinearLayout.HORIZONTAL) {
        final ParallaxScrollView scrollView = new ParallaxScrollView(context) {

          @Override
          protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // As in the other factories, a non-null pair from attributes.measure re-measures the
            // view with the replacement specs.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            Pair<Integer, Integer> dimens = attributes.measure(this, widthMeasureSpec, heightMeasureSpec);
            if (dimens != null) {
              super.onMeasure(dimens.first, dimens.second);
            }
          }
        };

        if (scrollView != null) {
          // Nested scrolling is turned off here, matching the scroll views built by
          // ScrollViewFactory.
          androidx.core.view.ViewCompat.setNestedScrollingEnabled(scrollView, false);
        }

        return scrollView;
      }
      // A fresh ScrollViewFactory builds the HorizontalScrollView with the same attributes,
      // including its measure override.
      return new ScrollViewFactory().createContainer(context, attributes);
    } else {
      throw new CellBuildException("Can not apply attributes: " + attributes);
    }
  }

  private static class ParallaxLayoutParams extends PositionedLayoutParams {


    ParallaxLayoutParams(Context context, JSONObject cell) {
      super(context, cell);
    }

    @Override
    public FrameLayout.LayoutParams createLayoutParams(Context context) {
      // Gravity is set as a field after the margins rather than passed to the constructor. The
      // result matches the other factories: 0 by 0, with margins and gravity.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
      applyMargins(params);
      params.gravity = getGravity();
      return params;
    }
  }


}
