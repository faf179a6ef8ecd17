/*
 * Draws one round dot per real pager page in a given LinearLayout and keeps the dot for the
 * current page selected. Colours and count are set first, then refresh rebuilds the dots and
 * reapplies the stored selection. Rebuilding also registers this object as the pager's page
 * listener, so dot selection only follows page changes after the first refresh with a positive
 * count. Each dot's background is a state list that swaps colours on the selected state.
 */
package se.lanteno.dynapp.cell.dynamic.pager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.StateSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import se.lanteno.dynapp.UiHelper;

public class PageIndicator implements ViewPager.OnPageChangeListener {
	private int dotCount;
	private int selectedColor;
	private int unselectedColor;
	private LinearLayout container;
	private ViewPager viewPager;
	private Context context;
	private int sizeRes;
	private int spacingRes;
	
	private int currentPosition = 0;

	public PageIndicator(Context context, LinearLayout containerView, ViewPager viewPager) {
		if(context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}
		if(containerView == null) {
			throw new IllegalArgumentException("containerView cannot be null");
		}
		if(viewPager == null) {
			throw new IllegalArgumentException("ViewPager cannot be null");
		}
		if(viewPager.getAdapter() == null) {
			throw new IllegalArgumentException("ViewPager does not have an adapter set on it.");
		}

		this.context = context;
		container = containerView;
		this.viewPager = viewPager;
	}

	private Drawable getDrawableButton(int color, int size) {
		PaintDrawable oval = new PaintDrawable(color);

		// A corner radius of half the size on all four corners turns the rounded rectangle into a
		// circle.
		float s = size / 2;
		oval.setShape(new RoundRectShape(new float[] { s, s, s, s, s, s, s, s }, null, null));
		return oval;
	}
	
	private void rebuildDots() {
		if (this.container != null && this.dotCount > 0) {
			// Removing the listener before adding it keeps repeated rebuilds from registering it
			// more than once.
			detach();
			viewPager.addOnPageChangeListener(this);

			Resources r = context.getResources();
			container.removeAllViews();

			for(int i = 0; i < this.dotCount; i++) {
				View dot = new View(this.context);
				// Without a dimension resource, the size and spacing fall back to ten times the
				// display density; for example, density 2 gives 20 px.
				int size = sizeRes != 0 ? r.getDimensionPixelSize(sizeRes) : (int)r.getDisplayMetrics().density * 10;
				int spacing = spacingRes != 0 ? r.getDimensionPixelSize(spacingRes) : (int)r.getDisplayMetrics().density * 10;
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(size,size);
				// Only dots after the first get a left margin, so spacing sits between dots and
				// not before the row.
				param.setMargins(i != 0 ? spacing : 0, 0, 0, 0);
				dot.setLayoutParams(param);

				StateListDrawable selector = new StateListDrawable();
				selector.addState(new int[] { android.R.attr.state_selected }, getDrawableButton(selectedColor, size));
				selector.addState(StateSet.WILD_CARD, getDrawableButton(unselectedColor, size));
				UiHelper.setViewBackground(dot, selector);
				dot.setSelected(i == 0);
				container.addView(dot);
			}
		}
	}


	/**
	 * Marks the dot at {@literal position} as "selected".
	 */
	private void updateSelection(int position) {
		if (container == null) {
			return;
		}

		int count = container.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = container.getChildAt(i);
			// A position outside the child range, such as -1, leaves every dot unselected.
			child.setSelected(i == position);
		}
	}

	/**
	 * Removes the page change listener previously attached to the {@link ViewPager}
	 */
	public void detach() {
		viewPager.removeOnPageChangeListener(this);
	}
	
	public void refresh() {
		rebuildDots();
		updateSelection(currentPosition);
	}

	public void setSelectedColor(int selectedColor) {
		this.selectedColor = selectedColor;
	}
	
	public void setUnselectedColor(int color) {
		this.unselectedColor = color;
	}
	
	public void setDotCount(int dotCount) {
		this.dotCount = dotCount;
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	// Note: The position parameters starts with 1, not zero, since we have created an endless loop (see onDataChanged in PagerDataSource)
	// So we need to decrement the position by 1
	@Override
	public void onPageSelected(int position) {
		// With p real pages, position 1 gives dot 0 and position p gives dot p-1; the wrap pages 0
		// and p+1 give -1 and p, which match no dot.
		currentPosition = position - 1;
		updateSelection(currentPosition);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
}
