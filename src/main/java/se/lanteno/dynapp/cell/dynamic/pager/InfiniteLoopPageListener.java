package se.lanteno.dynapp.cell.dynamic.pager;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Keeps the paged loop endless by moving from a padding page to the real page showing the same
 * cell.
 */
public class InfiniteLoopPageListener extends ViewPager.SimpleOnPageChangeListener {
	private final ViewPager viewPager;
	private final PagerAdapter adapter;
	private int scrollState;

	public InfiniteLoopPageListener(ViewPager viewPager, PagerAdapter pagerAdapter) {
		this.viewPager = viewPager;
		adapter = pagerAdapter;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
	}

	@Override
	public void onPageSelected(int position) {
		if (scrollState == 2) {
			if (position == 0) {
				// When the first item is selected, jump to the last real page after a short delay
				viewPager.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Count minus 2 is the last real page. With 3 real cells the count is 5,
						// so this jumps to page 3.
						viewPager.setCurrentItem(adapter.getCount() - 2, false);
					}
				}, 250);
			} else if (position == adapter.getCount() - 1) {
				// When the last item is selected, jump to the first real page after a short delay
				viewPager.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Page 1 is the first real cell. Moving without animation hides the swap,
						// since both pages show the same cell.
						viewPager.setCurrentItem(1, false);
					}
				}, 250);
			}
		}
	}
}
