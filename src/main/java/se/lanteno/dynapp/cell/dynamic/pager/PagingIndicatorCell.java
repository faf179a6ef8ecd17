/*
 * Reads the pagingindicators flag from a cell's JSON, false when absent, and stores it as a tag on
 * the pager view after the base config is applied.
 */
package se.lanteno.dynapp.cell.dynamic.pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;

/**
 * "pagingindicators" configuration item for the Cell Pager collection-style view.
 */
public class PagingIndicatorCell extends ViewConfig {
	private final Boolean pagingIndicators;

	public PagingIndicatorCell(Context context, JSONObject json) {
		super(context, json);
		pagingIndicators = json.optBoolean("pagingindicators", false);
	}

	@Override
	public void apply(View view, ViewGroup.LayoutParams lp, ThemeManager theme) {
		super.apply(view, lp, theme);

		// Apply indicator
		if (view instanceof CellPagerView) {
			view.setTag(ViewIds.paging_indicators, pagingIndicators);
		} else {
			// Only CellPagerView takes the flag; any other view type stops with an exception
			// naming both classes.
			throw new RuntimeException("Can not apply " + PagingIndicatorCell.class + " to " + view.getClass().getSimpleName());
		}
	}
}
