/*
 * Inflates a layout chosen by the subclass into this RelativeLayout during construction, then
 * styles its title and detail texts with the current theme's center title and subtitle keys
 * through ViewStyler.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;

abstract class CenterTitleCell extends RelativeLayout 
{
    CenterTitleCell( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        initLayout();
    }

    private void initLayout()
    {
        LayoutInflater.from( getContext() ).inflate( getLayout(), this, true );
        applyTheme( ThemeManager2.getTheme( getContext() ) );
    }

    /**
     * Runs inside the base constructor, before subclass fields are assigned, so it must return a
     * fixed layout id.
     */
    protected abstract int getLayout(); 

    protected void applyTheme( ThemeManager theme )
    {
        ViewStyler styler = new ViewStyler( getContext(), theme, this );
        styler.styleText( ViewIds.titleText, "centerTitle" );
        styler.styleText( ViewIds.detailText, "centerSubtitle" );
    }
}
