/*
 * Radio group drawn as a segmented control using colours from the current theme. styleChildren
 * gives each child button a state-dependent text colour and a background chosen by its position.
 * Backgrounds show a stroked frame when unchecked and a filled shape when checked, each with the
 * child's IconButton icon layered on top and tinted to match. All children but the last get a
 * negative trailing margin so adjacent borders overlap. Styling runs after inflation, and children
 * added later are only styled by another styleChildren call.
 */
package se.lanteno.dynapp.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import se.lanteno.dynapp.DrawableIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;

public class StyledRadioGroup extends RadioGroup
{

	private int	titleColor;
	private int	strokeWidth;
	private int	tintColor	= Color.WHITE;

	/**
	 * Class constructor specifying the Context.
	 *
	 * @param context The context where the View is running.
	 */
	public StyledRadioGroup( Context context )
	{
		super( context );
		readStyleValues();
	}

	private Drawable layerIcon( Drawable base, Drawable icon, int tintColor )
	{
		// With no icon the base shape is returned as is, and non-bitmap icons are layered
		// untinted.
		if ( icon == null )
		{
			return base;
		}
		if ( icon instanceof BitmapDrawable )
		{
			icon = tintBitmap( (BitmapDrawable) icon, tintColor );
		}
		Drawable[] layers = new Drawable[] { base, icon };
		LayerDrawable layerDrawable = new LayerDrawable( layers );
		return layerDrawable;
	}

	private void readStyleValues()
	{
		// One dp in pixels, used both as the frame stroke and as the overlap margin between
		// segments.
		strokeWidth = UiHelper.dpToPxRounded( getContext(), 1 );
		ThemeManager theme = ThemeManager2.getTheme( getContext() );
		titleColor = theme.getColor( "title" );
		tintColor = theme.getColor( "tint" );
	}

	private Drawable tintBitmap( BitmapDrawable bitmapDrawable, int tintColor )
	{
		Bitmap orgBitmap = bitmapDrawable.getBitmap();
		Bitmap bitmap = Bitmap.createBitmap( orgBitmap.getWidth(), orgBitmap.getHeight(), Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );
		Paint paint = new Paint();
		// SRC_ATOP paints the tint only where the icon is opaque and keeps its alpha, so the
		// icon's shape comes out in a single colour.
		paint.setColorFilter( new PorterDuffColorFilter( tintColor, PorterDuff.Mode.SRC_ATOP ) );
		canvas.drawBitmap( orgBitmap, 0, 0, paint );
		BitmapDrawable result = new BitmapDrawable( getResources(), bitmap );
		result.setBounds( bitmapDrawable.getBounds() );
		result.setGravity( Gravity.CENTER );
		return result;
	}

	private void styleButton( View v, int fillDrawable, int frameDrawable )
	{
		// States are matched in order. Pressed gives grey whatever the checked state; otherwise
		// unchecked uses the title colour and checked uses the tint colour.
		int[][] states = new int[][] { new int[] { android.R.attr.state_pressed },
				new int[] { -android.R.attr.state_pressed, -android.R.attr.state_checked },
				new int[] { -android.R.attr.state_pressed, android.R.attr.state_checked } };
		int defaultColor = 0xff888888;
		int[] colors = new int[] { defaultColor, titleColor, tintColor };

		ColorStateList csl = new ColorStateList( states, colors );
		// Every child must be a Button, or this cast throws.
		Button btn = (Button) v;
		btn.setTextColor( csl );

		Drawable icon = null;
		if ( v instanceof IconButton )
		{
			icon = ( (IconButton) v ).getIcon();
		}

		Resources resources = getResources();

		Drawable fillDrawable2 = resources.getDrawable( fillDrawable );
		// Drawables from one resource share state, so mutate keeps each button's colour change
		// local.
		fillDrawable2 = fillDrawable2.mutate();

		Drawable frameDrawable2 = resources.getDrawable( frameDrawable );
		frameDrawable2 = frameDrawable2.mutate();

		// These casts require the fill and frame resources to be GradientDrawable shapes.
		GradientDrawable fillGd = (GradientDrawable) fillDrawable2;
		fillGd.setColor( titleColor );

		GradientDrawable frameGd = (GradientDrawable) frameDrawable2;
		frameGd.setStroke( strokeWidth, titleColor );

		StateListDrawable sld = new StateListDrawable();
		// Unchecked shows the frame with a title-coloured icon. Checked fills with the title
		// colour and tints the icon with the tint colour, matching the tint text colour.
		sld.addState( new int[] { -android.R.attr.state_checked }, layerIcon( frameDrawable2, icon, titleColor ) );
		sld.addState( new int[] { android.R.attr.state_checked }, layerIcon( fillDrawable2, icon, tintColor ) );

		UiHelper.setViewBackground( v, sld );
	}

	public void styleChildren()
	{
		int childCount = super.getChildCount();
		// Example with three horizontal children: child 0 gets the first-segment drawables and a
		// right margin of minus strokeWidth. Child 1 gets the middle drawables and the same
		// margin. Child 2 gets the last-segment drawables, and its layout params are left
		// unchanged.
		if ( childCount > 1 )
		{
			View child0 = getChildAt( 0 );
			LayoutParams lp = (LayoutParams) child0.getLayoutParams();
			// A new LayoutParams keeps only width, height and weight, replacing any margins the
			// child had.
			lp = new LayoutParams( lp.width, lp.height, lp.weight );
			// negative margin lets the borders of adjacent children overlap
			if ( getOrientation() == VERTICAL )
			{
				lp.setMargins( 0, 0, 0, -strokeWidth );
			}
			else
			{
				lp.setMargins( 0, 0, -strokeWidth, 0 );
			}
			child0.setLayoutParams( lp );
			
			if ( getOrientation() == HORIZONTAL )
			{
				styleButton( getChildAt( 0 ), DrawableIds.segmentHorizontalFirstFill, DrawableIds.segmentHorizontalFirstFrame );
			}
			else
			{
				styleButton( getChildAt( 0 ), DrawableIds.segmentVerticalFirstFill, DrawableIds.segmentVerticalFirstFrame );
			}

			//now iterate children except first and last
			for ( int i = 1; i < childCount - 1; i++ )
			{
				if ( getOrientation() == HORIZONTAL )
				{
					styleButton( getChildAt( i ), DrawableIds.segmentMiddleFill, DrawableIds.segmentHorizontalMiddleFrame );
				}
				else
				{
					styleButton( getChildAt( i ), DrawableIds.segmentMiddleFill, DrawableIds.segmentVerticalMiddleFrame );
				}

				View child = getChildAt( i );
				lp = (LayoutParams) child.getLayoutParams();
				lp = new LayoutParams( lp.width, lp.height, lp.weight );
				if ( getOrientation() == VERTICAL )
				{
					lp.setMargins( 0, 0, 0, -strokeWidth );
				}
				else
				{
					lp.setMargins( 0, 0, -strokeWidth, 0 );
				}
				child.setLayoutParams( lp );
			}

			if ( getOrientation() == HORIZONTAL )
			{
				styleButton( getChildAt( childCount - 1 ), DrawableIds.segmentHorizontalLastFill, DrawableIds.segmentHorizontalLastFrame );
			}
			else
			{
				styleButton( getChildAt( childCount - 1 ), DrawableIds.segmentVerticalLastFill, DrawableIds.segmentVerticalLastFrame );
			}
		}
		else if ( childCount == 1 )
		{
			// A lone child uses the single-segment shapes and keeps its margins.
			styleButton( getChildAt( 0 ), DrawableIds.segmentSingleFill, DrawableIds.segmentSingleFrame );
		}
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		styleChildren();
	}
}
