/*
 * Inflates the fixed weather page layout into this FrameLayout during construction and themes it
 * at once. Each text view is styled by a theme key through ViewStyler, and the top background view
 * takes its background from the theme. The current name, big text, name pair, medium pair and six
 * small texts each map to one key per group.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;

public class WeatherPage extends FrameLayout
{
    public WeatherPage( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        initLayout();
    }

    private void initLayout()
    {
        // With a non-null root and no attach flag, inflate adds the layout's views to this page.
        LayoutInflater.from( getContext() ).inflate( LayoutIds.weatherPage, this );
        applyTheme( ThemeManager2.getTheme( getContext() ) );
    }

    /**
     * Private, so unlike the other cells no subclass can change how this page is themed.
     */
    private void applyTheme( ThemeManager theme )
    {
        ViewStyler styler = new ViewStyler( getContext(), theme, this );
        styler.styleText( ViewIds.weatherNameCurrent, "weatherpageNameCurrent" );
        // Primary and secondary names share one key, so changing it restyles both.
        styler.styleText( ViewIds.weatherNamesPrimary, "weatherpageNames" );
        styler.styleText( ViewIds.weatherNamesSecondary, "weatherpageNames" );
        styler.styleText( ViewIds.weatherBigText, "weatherpageBigText" );
        styler.styleText( ViewIds.weatherMediumTextPrimary, "weatherpageMediumText" );
        styler.styleText( ViewIds.weatherMediumTextSecondary, "weatherpageMediumText" );
        // All six small texts share one key and always look alike.
        styler.styleText( ViewIds.weatherSmallTextFirst, "weatherpageSmallText" );
        styler.styleText( ViewIds.weatherSmallTextSecond, "weatherpageSmallText" );
        styler.styleText( ViewIds.weatherSmallTextThird, "weatherpageSmallText" );
        styler.styleText( ViewIds.weatherSmallTextFourth, "weatherpageSmallText" );
        styler.styleText( ViewIds.weatherSmallTextFifth, "weatherpageSmallText" );
        styler.styleText( ViewIds.weatherSmallTextSixth, "weatherpageSmallText" );

        // This view must be in the weather page layout, since it is looked up and passed straight
        // on.
        View backgroundTopGradient = findViewById( ViewIds.weatherBackgroundTop );
        theme.setBackground( getContext(), backgroundTopGradient, "weatherpageBackgroundTop" );
    }
}
