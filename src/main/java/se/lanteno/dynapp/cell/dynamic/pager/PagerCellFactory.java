/*
 * Builds a CellPagerView for a JSON cell definition, configured through a PagingIndicatorCell that
 * is also consulted on every measure pass.
 */
package se.lanteno.dynapp.cell.dynamic.pager;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

/**
 * Creates a ViewPager given a JSON definition.
 */
public class PagerCellFactory implements ViewFactory {
	@Override
	public View create(CellProvider cellProvider, Context context, JSONObject json, ViewGroup parent, ViewGroup.LayoutParams lp, int defStyle) {
		final ViewConfig config = new PagingIndicatorCell(context, json);
		
		CellPagerView cellPagerView = new CellPagerView(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				// The default measure runs first so the config can inspect it. A non-null pair is
				// used as new width and height specs for a second pass; otherwise the first result
				// stands.
				Pair<Integer, Integer> size = config.measure(this, widthMeasureSpec, heightMeasureSpec);
				if (size != null) {
					super.onMeasure(size.first, size.second);
				}
			}
		};

		config.apply(cellPagerView, lp, ThemeManager2.getTheme(context));
		
		return cellPagerView;
	}
}
