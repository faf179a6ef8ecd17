/*
 * Configures a loading-animation view from JSON. The constructor reads the "style" name and gives
 * a default size of 48 dp to any dimension left as wrap-content. apply turns the style name into
 * an Indicator and hands it to the IndicatorLayout, and applyBackground sets the indicator's
 * color. Both methods cast the view to IndicatorLayout, so the cell works only with that view
 * type. Style names match exactly and case-sensitively, and any unknown name falls back to the
 * ball pulse animation.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.wang.avi.Indicator;
import com.wang.avi.indicators.BallBeatIndicator;
import com.wang.avi.indicators.BallClipRotateIndicator;
import com.wang.avi.indicators.BallClipRotateMultipleIndicator;
import com.wang.avi.indicators.BallClipRotatePulseIndicator;
import com.wang.avi.indicators.BallGridBeatIndicator;
import com.wang.avi.indicators.BallGridPulseIndicator;
import com.wang.avi.indicators.BallPulseIndicator;
import com.wang.avi.indicators.BallPulseRiseIndicator;
import com.wang.avi.indicators.BallPulseSyncIndicator;
import com.wang.avi.indicators.BallRotateIndicator;
import com.wang.avi.indicators.BallScaleIndicator;
import com.wang.avi.indicators.BallScaleMultipleIndicator;
import com.wang.avi.indicators.BallScaleRippleIndicator;
import com.wang.avi.indicators.BallScaleRippleMultipleIndicator;
import com.wang.avi.indicators.BallSpinFadeLoaderIndicator;
import com.wang.avi.indicators.BallTrianglePathIndicator;
import com.wang.avi.indicators.BallZigZagDeflectIndicator;
import com.wang.avi.indicators.BallZigZagIndicator;
import com.wang.avi.indicators.CubeTransitionIndicator;
import com.wang.avi.indicators.LineScaleIndicator;
import com.wang.avi.indicators.LineScalePartyIndicator;
import com.wang.avi.indicators.LineScalePulseOutIndicator;
import com.wang.avi.indicators.LineScalePulseOutRapidIndicator;
import com.wang.avi.indicators.LineSpinFadeLoaderIndicator;
import com.wang.avi.indicators.PacmanIndicator;
import com.wang.avi.indicators.SemiCircleSpinIndicator;
import com.wang.avi.indicators.SquareSpinIndicator;
import com.wang.avi.indicators.TriangleSkewSpinIndicator;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;

public class IndicatorCell extends ViewConfig {


    /**
     * Read with optString and no default, so a missing "style" yields an empty string, which
     * createIndicator sends to the default indicator.
     */
    private final String style;

    /**
     * Style and sizes are both settled in the constructor, so apply sees only the values read
     * here.
     */
    public IndicatorCell(Context context, JSONObject configuration) {
        super(context, configuration);
        style = configuration.optString("style");
        // Only wrap-content is replaced, for width and height each on its own; explicit sizes and
        // match-parent stay as configured.
        if (getWidth() == ViewGroup.LayoutParams.WRAP_CONTENT){
            setWidth(UiHelper.dpToPxRounded(context,48));
        }
        if (getHeight() == ViewGroup.LayoutParams.WRAP_CONTENT){
            setHeight(UiHelper.dpToPxRounded(context,48));
        }
    }

    /**
     * Compares the name against each literal in turn, constant first, so a null name raises no
     * exception and falls through to the final else.
     */
    private static Indicator createIndicator(String name) {
        if ("ballgridpulse".equals(name)) {
            return new BallGridPulseIndicator();
        } else if ("ballcliprotate".equals(name)) {
            return new BallClipRotateIndicator();
        } else if ("ballcliprotatepulse".equals(name)) {
            return new BallClipRotatePulseIndicator();
        } else if ("squarespin".equals(name)) {
            return new SquareSpinIndicator();
        } else if ("ballcliprotatemultiple".equals(name)) {
            return new BallClipRotateMultipleIndicator();
        } else if ("ballpulserise".equals(name)) {
            return new BallPulseRiseIndicator();
        } else if ("ballrotate".equals(name)) {
            return new BallRotateIndicator();
        } else if ("cubetransition".equals(name)) {
            return new CubeTransitionIndicator();
        } else if ("ballzigzag".equals(name)) {
            return new BallZigZagIndicator();
        } else if ("ballzigzagdeflect".equals(name)) {
            return new BallZigZagDeflectIndicator();
        } else if ("balltrianglepath".equals(name)) {
            return new BallTrianglePathIndicator();
        } else if ("balltrianglepath".equals(name)) {
            return new BallTrianglePathIndicator();
        } else if ("ballscale".equals(name)) {
            return new BallScaleIndicator();
        } else if ("linescale".equals(name)) {
            return new LineScaleIndicator();
        } else if ("linescaleparty".equals(name)) {
            return new LineScalePartyIndicator();
        } else if ("ballscalemultiple".equals(name)) {
            return new BallScaleMultipleIndicator();
        } else if ("ballpulsesync".equals(name)) {
            return new BallPulseSyncIndicator();
        } else if ("ballbeat".equals(name)) {
            return new BallBeatIndicator();
        } else if ("linescalepulseout".equals(name)) {
            return new LineScalePulseOutIndicator();
        } else if ("linescalepulseoutrapid".equals(name)) {
            return new LineScalePulseOutRapidIndicator();
        } else if ("ballscaleripple".equals(name)) {
            return new BallScaleRippleIndicator();
        } else if ("ballscaleripplemultiple".equals(name)) {
            return new BallScaleRippleMultipleIndicator();
        } else if ("ballspinfadeloader".equals(name)) {
            return new BallSpinFadeLoaderIndicator();
        } else if ("linespinfadeloader".equals(name)) {
            return new LineSpinFadeLoaderIndicator();
        } else if ("triangleskewspin".equals(name)) {
            return new TriangleSkewSpinIndicator();
        } else if ("pacman".equals(name)) {
            return new PacmanIndicator();
        } else if ("ballgridbeat".equals(name)) {
            return new BallGridBeatIndicator();
        } else if ("semicirclespin".equals(name)) {
            return new SemiCircleSpinIndicator();
        } else {
            return new BallPulseIndicator();
        }
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeManager themeManager) {
        super.apply(view, params, themeManager);
        // Each branch of createIndicator constructs a new object, so every apply call gives the
        // view its own Indicator instance.
        Indicator indicator = createIndicator(style);
        ((IndicatorLayout) view).setIndicator(indicator);
    }

    /**
     * Colors the indicator itself after the base background step. The cell theme's "color" key
     * names the theme color, and "tint" is used when there is no theme or no such key.
     */
    @Override
    public void applyBackground(View view, ThemeManager themeManager) {
        super.applyBackground(view, themeManager);
        String background = "tint";
        JSONObject theme = this.getTheme();
        if(theme!=null){
            // Unlike CheckboxCell, the name is not checked with hasColor, so whatever name is
            // found goes straight to themeManager.getColor.
            background = theme.optString("color", "tint");
        }
        ((IndicatorLayout) view).setIndicatorColor(themeManager.getColor(background));
    }

}
