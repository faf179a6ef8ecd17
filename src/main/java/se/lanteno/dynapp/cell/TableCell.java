/*
 * Inflates a subclass layout during construction and themes whichever of its title, detail and
 * disclosure views exist. The title and detail texts get fonts and, when the theme defines them,
 * colors. The disclosure indicator gets a theme image.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;

public abstract class TableCell extends RelativeLayout 
{
    private static final String logTag = TableCell.class.getSimpleName();

    public TableCell( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        initLayout( context );
    }

    private void initLayout( Context context )
    {
        LayoutInflater.from( context ).inflate( getLayout(), this, true );
        applyTheme( ThemeManager2.getTheme( context ) );
    }

    /**
     * Called from the base constructor, so it must not depend on subclass fields.
     */
    protected abstract int getLayout();

    protected void applyTheme( ThemeManager theme )
    {
        TextView titleText = (TextView) findViewById( ViewIds.titleText );
        // Each view is optional: a layout without it simply skips that styling.
        if( titleText != null )
        {
            theme.applyFont( titleText, "tableText" );
            // Without a themed color the text keeps the color from the layout.
            if( theme.hasColor( "tableText" ) )
                titleText.setTextColor( theme.getColor( "tableText" ) );
        }
        TextView detailText = (TextView) findViewById( ViewIds.detailText );
        if( detailText != null )
        {
            theme.applyFont( detailText, "tableDetail" );
            if( theme.hasColor( "tableDetail" ) )
                detailText.setTextColor( theme.getColor( "tableDetail" ) );
        }
        ImageView disclosure = (ImageView) findViewById( ViewIds.disclosureIndicator );
        if( disclosure != null )
        {
            // A failed image load is logged, and the indicator keeps whatever drawable the layout
            // gave it.
            try
            {
                disclosure.setImageDrawable( theme.getImage( getContext(), "disclosureIndicator" ) );
            }
            catch( IOException e )
            {
                Log.e( logTag, "Failed to load disclosure indicator", e );
            }
        }
    }
}
