/*
 * A flip card page that receives loaded items and content, binds the items whose view names match
 * tagged views on the card, and fills a ListView with the same content through an action list
 * adapter. The adapter gets a child binding registry derived from the parent, with the card face
 * bindings removed and its state set from the card's origin affinity.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import se.lanteno.dynapp.ActionListAdapter;
import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.content.ContentNode;

public class PageCard extends FlipCard implements ItemsCallback {

	public PageCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayout() {
		return LayoutIds.page_card;
	}


	@Override
	public void onItemsLoaded(BindingRegistry parentBindingRegistry, List<ActionModel> items, ContentNode content) {
		// Items with no view tagged with their view name are skipped here.
		for (ActionModel item : items) {
			View v = findViewWithTag(item.getViewName());
			if (v!=null) {
				parentBindingRegistry.bind(getContext(), v, item, content);
			}
		}
		BindingRegistry bindingRegistry = new BindingRegistry(parentBindingRegistry);
		bindingRegistry.setState(getOriginAffinity());
		// These removals are made on the child registry only, after the parent has already bound
		// the tagged views above.
		bindingRegistry.removeBinding("frontframe");
		bindingRegistry.removeBinding("frontimage");
		bindingRegistry.removeBinding("fronttitle");
		bindingRegistry.removeBinding("frontsubtitle");
		bindingRegistry.removeBinding("frontaccessoryimage");
		bindingRegistry.removeBinding("rearbackground");
		bindingRegistry.removeBinding("reartitle");
		bindingRegistry.removeBinding("rearaccessoryimage");
		ActionListAdapter adapter = new ActionListAdapter(getContext(),bindingRegistry,content);
		// The adapter uses card-specific keys for the row background, the alternate row background
		// and the text.
		adapter.setBackgroundKey("cardTableBackground");
		adapter.setAltBackgroundKey("cardTableBackgroundAlt");
		adapter.setTextKey("cardTableText");
		// The page_card layout must contain a ListView with the android list id; the adapter also
		// serves as its click listener.
		ListView lv = (ListView)findViewById(android.R.id.list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(adapter);	
	}

	
}
