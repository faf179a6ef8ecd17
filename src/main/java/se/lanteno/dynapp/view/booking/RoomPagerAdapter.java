package se.lanteno.dynapp.view.booking;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * The adapter for the main view, which contains the contents
 * of all room booking pages.
 */
public class RoomPagerAdapter extends PagerAdapter {

	private ArrayList<ListView> pages;
	/**
	 * -1 until saveScroll first runs. syncScroll always saves before it restores.
	 */
	private int savedPosition = -1;
	private int savedOffset = -1;

	public RoomPagerAdapter(ArrayList<ListView> roomPages) {
		pages = roomPages;
	}

	@Override
	public int getCount() {
		return pages != null ? pages.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (pages == null) {
			return null;
		}
		ListView newList = pages.get(position);
		container.addView(newList);
		return newList;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Applies the saved scroll position to the given page
	 */
	public void restoreScroll(ListView view) {
		view.setSelectionFromTop(savedPosition, savedOffset);
	}

	/**
	 * Stores the scroll position for the current page
	 * @param currPage the currently visible page
	 */
	public void saveScroll(int currPage) {
		ListView currView = pages.get(currPage);
		savedPosition = currView.getFirstVisiblePosition();
		View v = currView.getChildAt(0);
		// An empty list has no first child, so its offset counts as 0.
		savedOffset = (v == null) ? 0 : v.getTop();
	}

	/**
	 * Saves the scroll position for the current page and applies
	 * it as the new position for the other pages
	 */
	public void syncScroll(ViewPager roomPager) {
		int viewPagePos = roomPager.getCurrentItem();
		saveScroll(viewPagePos);
		// The current page is included too, so it simply gets back its own position.
		for (ListView roomList : pages) {
			restoreScroll(roomList);
		}
	}

}
