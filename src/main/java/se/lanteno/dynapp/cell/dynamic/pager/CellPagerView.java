/*
 * Hosts a full-size ViewPager inside a FrameLayout and can overlay a row of page dots along the
 * bottom. The adapter must be set before addIndicator, since the indicator and its dataset
 * observer read the pager's adapter. setAdapter also clears every page change listener, so calling
 * it after addIndicator drops the indicator's listener until its dots are rebuilt. Page moves and
 * touch listeners are passed straight to the inner pager.
 */
package se.lanteno.dynapp.cell.dynamic.pager;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;

/**
 * Creates and manages a ViewPager.
 */
public class CellPagerView extends FrameLayout {
	private final ViewPager viewPager;
	private PageIndicator indicator;

	public CellPagerView(Context context) {
		super(context);
		
		// Create the view pager
		viewPager = new ViewPager(context);
		
		FrameLayout.LayoutParams lp = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		viewPager.setLayoutParams(lp);
		viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
		this.addView(viewPager);
	}

	public void addIndicator(Context context) {
		LinearLayout dotContainer = new LinearLayout(context);
		LayoutParams lp = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		dotContainer.setLayoutParams(lp);
		dotContainer.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

		int padding = UiHelper.dpToPxRounded(context, 8);
		dotContainer.setPadding(padding, padding, padding, padding);

		indicator = new PageIndicator(context, dotContainer, viewPager);

		ThemeManager theme = ThemeManager2.getTheme(context);
		indicator.setUnselectedColor(theme.getColor("pageControl"));
		indicator.setSelectedColor(theme.getColor("pageControlSelected"));

		// When the view pager rebuilds its data, add or remove dot indicators
		DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				
				// Don't include first and last page
				indicator.setDotCount(viewPager.getAdapter().getCount() - 2);
				indicator.refresh();
			}
		};
		viewPager.getAdapter().registerDataSetObserver(observer);

		addView(dotContainer);
	}

	public void setCurrentPage(int page, boolean animate) {
		viewPager.setCurrentItem(page, animate);
	}
	
	public int getCurrentItem() {
		return viewPager.getCurrentItem();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if (this.indicator != null) {
			// Removes the indicator's page listener; the next dot rebuild adds it again.
			indicator.detach();
		}
	}

	public void setAdapter(PagerAdapter adapter) {
		viewPager.setAdapter(adapter);
		viewPager.clearOnPageChangeListeners();

		ViewPager.SimpleOnPageChangeListener listener = new InfiniteLoopPageListener(viewPager, adapter);
		viewPager.addOnPageChangeListener(listener);
	}
	
	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		// Sent to the inner pager because it, not this frame, receives the swipes.
		viewPager.setOnTouchListener(listener);
	}
}
