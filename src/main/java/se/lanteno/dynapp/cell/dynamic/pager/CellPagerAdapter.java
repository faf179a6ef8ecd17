/*
 * Adapts a PagerDataSource to a ViewPager. Each page is a view built and bound from the source's
 * padded item list, and a tap runs the action the source maps for that position. When the source
 * reports new data, the adapter first notifies its pager observers, then hands the source config
 * to each registered ConfigListener.
 */
package se.lanteno.dynapp.cell.dynamic.pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

public class CellPagerAdapter extends PagerAdapter implements PagerDataSource.DataSetListener {
		
	private final PagerDataSource source;
	private final List<ConfigListener> cellListeners = new ArrayList<ConfigListener>();

	public CellPagerAdapter(Context context, String name, String stylesheet) {
		source = new PagerDataSource(this, context, name, stylesheet);
	}
	
	private void bindClickListener(View view, final int position) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getCell maps padded positions back to real items, so the wrap pages act as the
				// items they copy.
				source.getCell(position).execute(v.getContext());
			}
		});
	}

	@Override
	public void onDataSetChanged() {
		notifyDataSetChanged();
		for (ConfigListener cell : cellListeners) {
			cell.onConfigChanged(source.getConfig());
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public int getCount() {
		return source.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ContentNode node = source.getItems().get(position);
		View view = source.createView(node, "cell", container);
		source.bindCell(view, node);
		bindClickListener(view, position);
		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so identity is enough.
		return view == object;
	}

	public void addListener(ConfigListener listener) {
		// Duplicates are ignored, so a listener gets each config once.
		if (!cellListeners.contains(listener)) {
			cellListeners.add(listener);
		}
	}

	public static interface ConfigListener {
		public void onConfigChanged(JSONObject config);
	}

}
