/*
 * Turns the bindings of a BindingRegistry into themed list rows and runs the bound action when a
 * row is tapped. The constructor removes, through the iterator of the registry's binding list,
 * each binding whose source resolves to empty text. getCount, getItem and getView then read the
 * registry's list again on every call. Each row's label is resolved against the shared ContentNode
 * each time it is bound, and its background alternates between two theme keys by position. Its
 * indicator shows only when a handler can take the row's action.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Iterator;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

public class ActionListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

    private static final String TAG = ActionListAdapter.class.getSimpleName();
    
    private final Context context;
    private final ThemeManager themeProvider;
    private final LayoutInflater inflater;
    private final BindingRegistry actions;
    private final ContentNode contentProvider;

    private String textKey = "tableText";
    private String backgroundKey = "tableBackground";
    private String altBackgroundKey = "tableBackgroundAlt";
    
    /**
     * Caches a row's label and indicator views so recycled rows skip the lookups; it is stored as
     * the row's tag, which styleCell and getView both rely on.
     */
    private class ViewHolder{
        
        protected final TextView label;
        protected final ImageView icon;
        
        ViewHolder(View container){
            label =(TextView) container.findViewById(ViewIds.label);
            icon = (ImageView) container.findViewById(ViewIds.indicator);
        }
        
    }
    
    public ActionListAdapter(Context context, BindingRegistry actions, ContentNode contentProvider){
        this.context = context;    
        this.actions = actions;        
        this.contentProvider = contentProvider;
        this.themeProvider = ThemeManager2.getTheme(context);
        
        // filter out empty bindings
        Iterator<ActionModel> it = actions.getBindings().iterator();
        while(it.hasNext()){
            ActionModel model = it.next();
            String name = BindingResolver.resolveTextFromSource(context, model.getSource(), contentProvider);
            // Null and zero-length names count as empty; a name made only of spaces is kept.
            if(name == null || name.length() == 0){
                it.remove();
            }
        }
        
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Applies the theme font, and the color under textKey when the theme defines one, then sets
     * the disclosure indicator image. A failed image load is only logged, leaving the indicator
     * without a new image. textKey is read here, at inflation only, so setTextKey affects rows
     * created after the call.
     */
    private void styleCell(ThemeManager theme, View view){
        ViewHolder holder = (ViewHolder) view.getTag();
        
        if(holder.label != null){
            theme.applyFont(holder.label, this.textKey);    
            if(theme.hasColor(textKey)){
                holder.label.setTextColor(theme.getColor(textKey));
            }
        }
		
		if(holder.icon != null) {
			try {
				Drawable icon = theme.getImage(context, "disclosureIndicator");
				holder.icon.setImageDrawable(icon);
			} catch (IOException e) {
				Log.e(TAG, "Failed to load disclosure indicator", e);
			}
		}

    }
    
    @Override
    public int getCount() {
        return actions.getBindings().size();
    }
    
    @Override
    public ActionModel getItem(int position) {
        return (ActionModel) actions.getBindings().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids change whenever the binding list changes.
        return position;
    }

    public void setBackgroundKey(String backgroundKey){
        this.backgroundKey = backgroundKey;
    }
    
    public void setAltBackgroundKey(String altBackgroundKey){
        this.altBackgroundKey = altBackgroundKey;
    }
    
    public void setTextKey(String textKey){
        this.textKey = textKey;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent){

        View row = view;
        ViewHolder holder;

        if(row == null){
            row = inflater.inflate(LayoutIds.list_item, parent, false);
            holder = new ViewHolder(row);                            
            row.setTag(holder);
            
            // Recycled rows skip this and keep the font, color and indicator set when they were
            // first inflated.
            styleCell(themeProvider, row);            
        }else{
            holder = (ViewHolder) row.getTag();
        }
        
        ActionModel action = getItem(position);
        String name = BindingResolver.resolveTextFromSource(this.context, action.getSource(), this.contentProvider);
        holder.label.setText(name);
        
        // Fallback background size is 45 passed through UiHelper.pxToDp with this device's
        // resources.
        final int defaultBackgroundSize = UiHelper.pxToDp(this.context.getResources(), 45);
        // Even positions use backgroundKey and odd ones altBackgroundKey: rows 0, 2 and 4 get the
        // first, rows 1, 3 and 5 the second. Both keys are read on every bind, so their setters
        // affect rows bound after the call.
        String background = (position % 2 == 0) ? backgroundKey : altBackgroundKey;
        themeProvider.setStateBackground(context, row, background, defaultBackgroundSize);

        if(holder.icon != null) {
			// GONE rather than INVISIBLE, so a row without a usable action gives up the
			// indicator's space.
			holder.icon.setVisibility(isEnabled(position) ? View.VISIBLE : View.GONE);
        }
		
        return row;
        
    }

	/**
	 * A row with no action is disabled. Otherwise the action source is resolved to an identifier,
	 * and the row is enabled only if the shared handler reports it can handle that identifier.
	 * ListView also uses this result to decide which rows take clicks.
	 */
	@Override
	public boolean isEnabled(int position) {
		ActionModel action = getItem(position);
		if(action.getAction() != null) {
			String identifier = BindingResolver.resolveTextFromSource(this.context, action.getAction(), contentProvider);
			return ActionHandlerProvider2.getHandler(context).canHandle(context, identifier);
		}
		return false;		
	}

    /**
     * Builds an Action from the tapped row's model, resolved against the same content node as the
     * label, and executes it at once with the adapter's context.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        Action.ActionBuilder builder = new Action.ActionBuilder();
        builder.applyDefinition(context, getItem(position), contentProvider);
        builder.build(context).execute(context);
    }

}
