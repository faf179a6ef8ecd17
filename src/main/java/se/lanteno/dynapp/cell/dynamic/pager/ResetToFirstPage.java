package se.lanteno.dynapp.cell.dynamic.pager;

import org.json.JSONObject;

/**
 * Reset to the first page when cell content is changed, this since the data source prepends the last element
 * and appends the first element.
 */
public class ResetToFirstPage implements CellPagerAdapter.ConfigListener {
	private final CellPagerView scroller;

	public ResetToFirstPage(CellPagerView scroller) {
		this.scroller = scroller;
	}
	
	@Override
	public void onConfigChanged(JSONObject config) {
		// Page 1 is the first real cell, because page 0 holds a copy of the last one.
		scroller.setCurrentPage(1, false);
	}

}
