/*
 * Section header whose title TextView is looked up lazily, the first time applyTheme runs. Until
 * then, getTitle returns "" and setTitle does nothing. applyTheme sets the background and font,
 * and sets the text colour only when the theme defines "tableSectionHeaderText".
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;

public class SectionHeaderView extends FrameLayout
{
    private TextView titleView;

    public SectionHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {

    }

    public void applyTheme(ThemeManager theme, Drawable bg)
    {
        // The child is looked up here, not in the constructor, and only once; later calls reuse
        // the field.
        if (titleView == null)
        {
            titleView = (TextView) findViewById(ViewIds.title);
        }

        UiHelper.setViewBackground(titleView, bg);
        theme.applyFont(titleView, "tableSectionHeaderText");
        if (theme.hasColor("tableSectionHeaderText"))
            titleView.setTextColor(theme.getColor("tableSectionHeaderText"));
    }

    public String getTitle()
    {
        return titleView != null ? titleView.getText().toString() : "";
    }

    public void setTitle(String title)
    {
        if (titleView != null)
            titleView.setText(title);
    }

}
