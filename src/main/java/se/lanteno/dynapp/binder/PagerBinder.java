/*
 * Builds a pager adapter from the resolved values text and the config, installs it on the cell
 * pager view, and adds page indicators when the view's paging_indicators tag is true. The adapter
 * gets two listeners: one resets to the first page and one auto-scrolls.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.cell.dynamic.pager.AutoScroller;
import se.lanteno.dynapp.cell.dynamic.pager.CellPagerAdapter;
import se.lanteno.dynapp.cell.dynamic.pager.CellPagerView;
import se.lanteno.dynapp.cell.dynamic.pager.ResetToFirstPage;
import se.lanteno.dynapp.content.ContentNode;

public class PagerBinder implements ViewBinder {

	@Override
	public String bind(Context context, BindingRegistry environment, View view, ActionModel action, ContentNode content) {
		if (!(view instanceof CellPagerView)) {
			throw new RuntimeException("Trying to bind using " + PagerBinder.class.getSimpleName() + " on " + view);
		}

		JSONObject source = action.getSource();
		if (source != null) {
			String values = BindingResolver.resolveTextFromSource(context, source, content);
			JSONObject config = source.optJSONObject("config");
			// A config object has its bindings resolved against content, while a plain config
			// string is used as it stands, empty when absent.
			String configString = config == null ? source.optString("config")
					: BindingResolver.resolveTextFromSource(context, config, content);

			CellPagerView pager = (CellPagerView) view;
			CellPagerAdapter adapter = new CellPagerAdapter(context, configString, values);
			// Both listeners are added before setAdapter, in this order, reset first and then auto
			// scroll.
			adapter.addListener(new ResetToFirstPage(pager));
			adapter.addListener(new AutoScroller(pager));
			pager.setAdapter(adapter);
			// The paging_indicators tag must hold a Boolean. Unboxing a missing tag throws
			// NullPointerException.
			if ((Boolean) view.getTag(ViewIds.paging_indicators)) {
				pager.addIndicator(context);
			}
		}

		return null;
	}

}
