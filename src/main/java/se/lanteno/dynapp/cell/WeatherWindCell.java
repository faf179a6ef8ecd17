/*
 * Inflates the wind layout into this LinearLayout during construction and styles two wind titles
 * and four subtitles through ViewStyler.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;

/**
 * Shows wind parameters.
 */
public class WeatherWindCell extends LinearLayout
{
    public WeatherWindCell( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        initLayout();
    }

    private void initLayout()
    {
        LayoutInflater.from( getContext() ).inflate( LayoutIds.weatherWindCell, this, true );
        applyTheme( ThemeManager2.getTheme( getContext() ) );
    }

    /**
     * Runs from the constructor, so an override sees uninitialized subclass fields.
     */
    protected void applyTheme( ThemeManager theme )
    {
        ViewStyler styler = new ViewStyler( getContext(), theme, this );
        // Primary and secondary titles share one key and all four subtitles share another, so each
        // group changes together.
        styler.styleText( ViewIds.windTitlePrimary, "weatherWindTitle" );
        styler.styleText( ViewIds.windSubtitleFirst, "weatherWindSubtitle" );
        styler.styleText( ViewIds.windSubtitleSecond, "weatherWindSubtitle" );
        styler.styleText( ViewIds.windTitleSecondary, "weatherWindTitle" );
        styler.styleText( ViewIds.windSubtitleThird, "weatherWindSubtitle" );
        styler.styleText( ViewIds.windSubtitleFourth, "weatherWindSubtitle" );
    }

}
