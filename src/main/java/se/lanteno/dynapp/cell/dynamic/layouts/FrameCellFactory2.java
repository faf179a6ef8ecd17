/*
 * Builds a plain frame cell. create hands the build to CellBuilder.createView and passes this
 * factory as the CellFactory. The other methods supply three pieces: a PlainCell config, a
 * FrameLayout container whose measurement the config can override, and FrameLayout layout params
 * set by gravity and margins.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellBuildException;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class FrameCellFactory2 implements ViewFactory, CellFactory {

  @Override
  public View create(CellProvider provider, Context context, JSONObject cell, ViewGroup container, ViewGroup.LayoutParams parentLayoutParams, int tab) throws CellBuildException {
    return CellBuilder.createView(provider, this, context, cell, parentLayoutParams, tab);
  }

  @Override
  public LayoutParamsProvider createLayoutParamsProvider(Context context, JSONObject cell) {
    return new FrameLayoutParams(context, cell);
  }

  @Override
  public PlainCell createAttributes(Context context, JSONObject cell) {
    return new PlainCell(context, cell);
  }

  @Override
  public ViewGroup createContainer(Context context, final BaseCellConfig attributes) {
    return new FrameLayout(context) {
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

  private static class FrameLayoutParams extends PositionedLayoutParams {


    FrameLayoutParams(Context context, JSONObject cell) {
      super(context, cell);
    }

    @Override
    public FrameLayout.LayoutParams createLayoutParams(Context context) {
      // Width and height start at 0, and gravity comes from PositionedLayoutParams. Margins are
      // then written onto the same object.
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0, getGravity());
      applyMargins(layoutParams);
      return layoutParams;
    }
  }
}
