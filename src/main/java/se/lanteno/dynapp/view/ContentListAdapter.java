/*
 * Turns a configured content list into rows of a sectioned list. Each row gets one of up to three
 * cell layouts: the normal cell, an alternate cell for odd positions, or a selected variant. Item
 * data is bound through binding registries cached by key. configure reads the JSON configuration,
 * builds rows with section titles and boundary markers, and collects the distinct cell keys that
 * determine view types. With a "cellselected" layout, taps toggle a list of selected positions and
 * post selection events on the scene event bus; otherwise taps build and run a detail action.
 * setContent creates select and search trigger subscribers that start and stop subscribe or
 * unsubscribe, and onValuesChanged toggles selection of every item that matches a key/value pair.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.BadgeHelper;
import se.lanteno.dynapp.BadgeType;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.Action.ActionBuilder;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.ActionHandlers;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.event.DestroyableComponent;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.FilterSubscriber;
import se.lanteno.dynapp.view.KeyValueListener;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.event.ViewStateSubscriber;
import se.lanteno.dynapp.util.CellConfig;
import se.lanteno.dynapp.util.JsonUtils;
import se.lanteno.dynapp.util.ViewUtils;
import timber.log.Timber;

// Sectioned list adapter for configured content items, with selection and triggers.
public class ContentListAdapter extends SectionedListAdapter
      implements
      AdapterView.OnItemClickListener,
      AdapterView.OnItemLongClickListener,
      KeyValueListener,
      DestroyableComponent
{
   private static final String      TAG                  = ContentListAdapter.class
                                                               .getSimpleName();
   
   private final ThemeManager              styler;
   private final Context                                 context;
   private final LayoutInflater                          inflater;
   private ContentArray                                 contentList;
   private JSONObject                                    configuration;
   
   /**
    * Distinct cell keys in first-seen order. A key's index here picks its pair of view types in
    * getItemViewType.
    */
   private List<String>                                  cellKeys;
   
   /**
    * Binding source for the cell key of even rows. alternateCell serves odd rows, and selectedCell
    * serves selected rows when it is set.
    */
   private JSONObject                                    cellJson               = null;
   private JSONObject                                    selectedCell           = null;
   
   private String                                        detailAction;
   private String                                        detailTitle;
   private String                                        detailParameter;
   private String                                        detailConfirm;
   private String                                        detailConfig;
   private String                                        detailContent;
   private JSONObject                                    longPressAction;
   private String                                        detailAffinity;
   private boolean                                       forwardContent;
   
   private String                                        detailStatistics;
   
   private JSONObject                                    itemBadge;
   
   private String                                        detailTarget;
   private String                                        badgeCell;
   
   /**
    * Keyed by event topic. Each subscriber reports whether the selected items match an attribute
    * value.
    */
   private Map<String, ViewStateSubscriber>             selectTriggers         = new HashMap<String, ViewStateSubscriber>();
   private Map<String, FilterSubscriber>                searchTriggers         = new HashMap<String, FilterSubscriber>();
   /**
    * Assigned only when the layout has "cellselected". It is the same list object passed to
    * configure, so the caller and getSelectedPositions see every change.
    */
   private ArrayList<Integer>                           selectedPositions;
   
   private JSONObject                                    alternateCell;
   
   /**
    * Binding registries cached by resolved key. configure replaces the cache, so a new
    * configuration never reuses old registries.
    */
   private Map<String, BindingRegistry>                 bindersByKey;
   private JSONObject                                    itemBindings;
   private JSONObject                                    selectedItemBindings;
   
   private String                                        viewId;
   
   private RowHeightHelper                               cellFactory;
   
   /**
    * Set when a cell slot adds no new cell key. It reserves two extra view types in
    * getViewTypeCount.
    */
   private boolean                                       hasEmptyCell;
   /**
    * Keyed by view type. An entry marks that rows of that type take their alternating background
    * from the item's own index. configure resets it.
    */
   private HashMap<Integer, CellState>                   cellStates;

   public ContentListAdapter(Context context, JSONObject config, ContentArray contentList,
         ScreenMode mode,
         ArrayList<Integer> selected,
         ArrayList<Integer> expanded)
   {
      setMode(mode);
      this.context = context;
      this.styler = ThemeManager2.getTheme(context);
      this.contentList = contentList;
      this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // cellFactory must exist before configure, which passes it the layout and expanded rows.
      this.cellFactory = new RowHeightHelper(context);
      configure(config, contentList, selected, expanded);
   }
   
   private void sendSelectionEvent()
   {
      if(this.viewId != null)
      {
         // Posts the selected nodes as a JSON array. Nothing is sent without a configured view id.
         Event e = new Event(Scope.SCENE, "event:view/" + viewId + "/selection", selectedItemsJson(), true);
         EventBus2.Companion.post(context, e);        
      }
   }
   
   private String getItemTitle(int position, ContentNode item)
   {
      String title = getItemBindings(position, item).getBoundValue(context, "title", item);
      // An empty bound "title" falls back to detailTitle resolved against the item.
      return TextUtils.isEmpty(title) ? BindingResolver.resolveTextFromString(context, this.detailTitle, item) : title;
   }

   // -- Helpers --------------------------------------------------------------

   private boolean containsAllSelected(ArrayList<Integer> positions)
   {
      // An empty positions list counts as all selected.
      return selectedPositions.containsAll(positions);
   }
   
   private void applyItemBadge(View view, ContentNode item)
   {
      BadgeHelper.populateBadge(view,
            BadgeType.fromString(BindingResolver.resolveTextFromString(context, itemBadge.optString("type"), item)),
            BindingResolver.resolveTextFromString(context, itemBadge.optString("value"), item),
            BindingResolver.resolveTextFromString(context, itemBadge.optString("override"), item));
   }
   
   private void addCellKeys(List<String> keys)
   {
      // Null is ignored, and keys already present are skipped, so each key gets exactly one index.
      if (keys == null)
      {
         return;
      }

      for (String key : keys)
      {
         if (!cellKeys.contains(key))
         {
            cellKeys.add(key);
         }
      }
   }

   private String getCellKey(int position)
   {
      // A selected row uses selectedCell whatever its parity; otherwise parity decides. For
      // example, with no selection layout, position 3 resolves alternateCell. selectedCell and
      // selectedPositions are set together, so the contains check has a list.
      JSONObject src = (selectedCell != null && selectedPositions.contains(position)) ? selectedCell : (position % 2 == 0) ? cellJson : alternateCell;
      return BindingResolver.resolveTextFromSource(context, src, (ContentNode) getItem(position));
   }
   
   private String selectedItemsJson()
   {
      JSONArray array = new JSONArray();

      // Rows that are not ContentNode, such as section rows, are skipped. Nodes that fail to
      // convert are logged and left out, so the array can be shorter than the selection.
      for(int i : selectedPositions)
      {
         if(getItem(i) instanceof ContentNode)
         {
            ContentNode node = (ContentNode)getItem(i);
            try
            {
               array.put(node.toJson());
            }
            catch (JSONException e)
            {
               Log.d(TAG,  "Could not convert item to JSON.");
            }
            catch(UnsupportedOperationException e) {
               Log.d(TAG, "Content does not support converting to JSON.");
            }
         }
      }
      
      return array.toString();
   }   
   
   /**
    * The resolved key is a path into the configuration that must hold a JSON array of bindings.
    * The registry is built once per key with the adapter's mode as state. An empty key or a
    * missing array returns EMPTY without caching, so the lookup is repeated on each call.
    */
   private BindingRegistry getItemBindings(int position, ContentNode item)
   {
      String key = null;

      if (selectedPositions != null && selectedPositions.contains(position) && selectedItemBindings != null)
      {
         key = BindingResolver.resolveTextFromSource(context, selectedItemBindings, item);
      }
      else
      {
         key = BindingResolver.resolveTextFromSource(context, itemBindings, item);
      }
      
      if (TextUtils.isEmpty(key))
      {
         Log.w(TAG, "No item bindings key for item " + item);
         return BindingRegistry.EMPTY;
      }

      BindingRegistry binder = bindersByKey.get(key);

      if (binder == null)
      {
         JSONArray bindings = JsonUtils.getJSONArrayByPath(configuration, key);

         if (bindings == null)
         {
            Log.w(TAG, "No item bindings for item " + item);
            return BindingRegistry.EMPTY;
         }

         binder = new BindingRegistry(bindings);
         binder.setState(getMode());
         bindersByKey.put(key, binder);
      }

      return binder;
   }
   
   private void sendSelectionEvents()
   {
      sendSelectionEvent();
      sendSelectionValues();
   }
   
   private void sendSelectionValues()
   {
      if(this.viewId != null)
      {
         for(ViewStateSubscriber s : selectTriggers.values())
         {         
            // Each trigger posts "true" or "false" on its own subtopic, named after the trigger
            // key, under the view's selection topic.
            String topic = "event:view/" + viewId + "/selection/" + s.getKey();                  
            String value = String.valueOf(s.containsMatchingItems(this.contentList, selectedPositions));
            Event e = new Event(Scope.SCENE, topic, value, true);                  
            EventBus2.Companion.post(context, e);           
         }
      }
   }   

   // -- Configuration --------------------------------------------------------

   public void configure(JSONObject config, ContentArray contentList,
         ArrayList<Integer> selected,
         ArrayList<Integer> expanded)
   {
      // Resets the keys, the binder cache and hasEmptyCell first. cellStates is reset on every
      // path, including a null config.
      configuration = config;
      this.contentList = contentList;
      cellKeys = new ArrayList<String>();
      bindersByKey = new HashMap<String, BindingRegistry>();
      hasEmptyCell = false;
      
      if (config != null)
      {
         viewId = config.optString("viewid", null);
         
         longPressAction = config.optJSONObject("longpressaction");
         
         setSearchKeys(config.optJSONArray("searchkeys"));
         
         setItems(buildRows(new SectionTitle(context, config),
                            contentList,
                            config.optJSONObject("boundarymarker"),
                            config.optJSONArray("boundarymarkers")));
         
         detailAction = config.optString("detailaction");
         detailTitle = config.optString("detailtitle");
         detailParameter = config.optString("detailparameter");
         detailConfirm = config.optString("detailconfirm");
         detailConfig = config.optString("detailconfig", null);
         detailContent = config.optString("detailcontent", null);
         detailAffinity = config.optString("detailaffinity");
         detailTarget = config.optString("detailtarget");
         detailStatistics = config.optString("detailstatistics");
         forwardContent = config.optBoolean("forwardcontent", false);
         itemBadge = config.optJSONObject("itembadge");
         // Both keys default to "itembindings", so selected rows share the normal bindings unless
         // "selecteditembindingskey" is given.
         itemBindings = BindingResolver.toSource(config.optString("itembindingskey", "itembindings"));
         selectedItemBindings = BindingResolver.toSource(config.optString("selecteditembindingskey", "itembindings"));
         
         if (config.has("layout"))
         {
            JSONObject layout = config.optJSONObject("layout");
            
            if (layout != null)
            {
               badgeCell = layout.optString("badgecell");
               String str = layout.optString("cell");
               
               if (!TextUtils.isEmpty(str))
               {
                  cellJson = BindingResolver.toSource(str);
               }
               
               addCellKeys(CellConfig.resolveProviderKeys(context, contentList, layout, "cell"));
               // The primary cell slot resolved no key, so its rows need the reserved empty types.
               if(cellKeys.size() == 0)
               {
                  hasEmptyCell = true;
               }
               
               str = layout.optString("cellalternate");

               if (TextUtils.isEmpty(str))
               {
                  // Without an alternate cell, odd rows resolve the same source as even rows.
                  // Their view type still differs by parity.
                  alternateCell = cellJson;
               }
               else
               {
                  int originalCellKeysCount = cellKeys.size();
                  alternateCell = BindingResolver.toSource(str);
                  addCellKeys(CellConfig.resolveProviderKeys(context, contentList, layout, "cellalternate"));
                  // The alternate slot added no new key, either because none resolved or because
                  // all were already present.
                  if(originalCellKeysCount == cellKeys.size())
                  {
                     hasEmptyCell = true;
                  }
               }
               
               str = layout.optString("cellselected");

               if (!TextUtils.isEmpty(str))
               {
                  if(selected == null)
                  {
                     // Without a caller list, a fresh list is used and then exposed through
                     // getSelectedPositions.
                     selected = new ArrayList<Integer>();
                  }
                  
                  selectedPositions = selected;
                  int originalCellKeysCount = cellKeys.size();
                  selectedCell = BindingResolver.toSource(str);
                  addCellKeys(CellConfig.resolveProviderKeys(context, contentList, layout, "cellselected"));
                  if(originalCellKeysCount == cellKeys.size())
                  {
                     hasEmptyCell = true;
                  }
                  // The initial selection is announced right away. When called from the
                  // constructor, selectTriggers is still empty, so only the overall selection
                  // event is posted.
                  sendSelectionEvents();
               }               
               cellFactory.configure(layout, expanded);
            }
         }
         else
         {
            // Without a layout no cell keys exist, so all content rows use the reserved empty
            // types.
            hasEmptyCell = true;
         }
      }
      else
      {
         setItems(null);
      }
      cellStates = new HashMap<Integer, CellState>();
   }
   
   @Override
   public void onValuesChanged(String topic, String value)
   {
      // The topic names an item attribute and the value is compared with each item's string for
      // it, by contentList index. For example, with values [a, b, a] and value "a", positions [0,
      // 2] are matched. If both are already selected they are removed; otherwise both are added.
      if(!TextUtils.isEmpty(value))
      {
         // Find all items whose value for the key matches.
         ArrayList<Integer> positions = new ArrayList<Integer>();
         for(int i = 0; i < contentList.size(); i++)
         {
            if(value.equals(contentList.get(i).getString(topic)))
            {
               positions.add(i);
            }
         }
      
         // On selecting, removing the positions before adding them keeps each position once and
         // appends it at the end.
         if(containsAllSelected(positions))
         {
            // Deselect the items.
            selectedPositions.removeAll(positions);
         }
         else
         {
            // Select the items.
            selectedPositions.removeAll(positions);
            selectedPositions.addAll(positions);
         }

         // Update and send events.
         notifyDataSetChanged();
         sendSelectionEvents();
      }
   }

   // -- Lifecycle ------------------------------------------------------------

   @Override
   public void destroy()
   {
      // Unsubscribing before clearing ensures no registered subscriber is lost. start does nothing
      // afterwards until setContent rebuilds the triggers.
      stop();
      selectTriggers.clear();
      searchTriggers.clear();
   }

   /**
    * Topic, trigger id, key and value are each resolved against the given content. A broken entry
    * is logged and skipped while the rest are built. A later trigger with the same topic replaces
    * an earlier one. start runs even when neither list is configured.
    */
   @Override
   public void setContent(ContentNode content)
   {
      if (configuration != null)
      {
         
         if (configuration.has("selecttriggers"))
         {
            try
            {
               JSONArray selectTriggersConfiguration = configuration.getJSONArray("selecttriggers");

               for (int i = 0; i < selectTriggersConfiguration.length(); i++)
               {
                  try
                  {
                     JSONObject trigger = selectTriggersConfiguration.getJSONObject(i);
                     String topic = BindingResolver.resolveTextFromString(context, trigger.getString("topic"), content);
                     ViewStateSubscriber.Builder b = new ViewStateSubscriber.Builder();
                     b.setView(this);
                     b.setKey(   BindingResolver.resolveTextFromString(context, trigger.getString("triggerid"), content));
                     b.setAttribute(BindingResolver.resolveTextFromString(context, trigger.getString("key"), content));
                     b.setExpectedValue(  BindingResolver.resolveTextFromString(context, trigger.getString("value"), content));

                     ViewStateSubscriber s = b.build();
                     selectTriggers.put(topic, s);
                  }
                  catch (JSONException e)
                  {
                     Timber.e(e, "Could not create select trigger");
                  }
               }
            }
            catch (JSONException e)
            {
               Timber.e(e, "Invalid selecttriggers configuration");
            }
         }
         
         if (configuration.has("searchtriggers"))
         {
            try
            {
               JSONArray searchTriggersConfiguration = configuration.getJSONArray("searchtriggers");

               for (int i = 0; i < searchTriggersConfiguration.length(); i++)
               {
                  try
                  {
                     // Search trigger entries are plain configuration keys handed to
                     // FilterSubscriber.create.
                     String searchTriggerConfigKey = searchTriggersConfiguration.getString(i);
                     FilterSubscriber s  = FilterSubscriber.create(this, context, searchTriggerConfigKey, content);
                     searchTriggers.put(s.getTopic(), s);
                  }
                  catch (JSONException e)
                  {
                     Timber.e(e, "Could not create search trigger");
                  }
               }
            }
            catch (JSONException e)
            {
               Timber.e(e, "Invalid searchtriggers configuration");
            }
         }

         start();
      }
   }

   // -- Adapter overrides ----------------------------------------------------

   @Override
   public int getItemViewType(int position)
   {
      int type = super.getItemViewType(position);

      if (type == 2)
      {
         // Content rows get 2 + 2 × (key index) + parity. For example, key index 1 at an odd
         // position gives 2 + 2 + 1 = 5. A key not in cellKeys keeps 2 or 3.
         int index = cellKeys.indexOf(getCellKey(position));

         if (index != -1)
         {
            type += (index * 2);
         }

         type += (position % 2 == 0) ? 0 : 1;
      }

      return type;
   }
   
   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      View view = getRowView(position, convertView, parent, inflater,
            styler, context);
      // A non-null view means the superclass rendered a non-content row, such as a section title.
      if (view != null)
      {
         return view;
      }

      ContentNode item = (ContentNode) getItem(position);

      if (convertView == null)
      {
         String cellKey = getCellKey(position);

         view = ViewUtils.inflateCell(parent, cellKey, itemBadge, context, badgeCell);
         // Only cells not provided by an action handler get the table background. Its parity comes
         // from the item's own index for IndexedContent, otherwise from the list position.
         if(!ActionHandlers.getHandler(context).hasCell(cellKey))
         {
            int index = -1;
            if(item instanceof IndexedContent)
            {
               index = ((IndexedContent)item).getIndex();
               // Records that this view type follows item indexes, so recycled views of this type
               // get their background recomputed below. Position-based rows need no such step,
               // because the view type includes position parity and a recycled view always returns
               // to a row of the same parity.
               CellState state = cellStates.get(getItemViewType(position));
               if( state == null)
               {
                  state = new CellState();
                  state.alternateBackground = true;
                  cellStates.put(getItemViewType(position), state);
               }
            }
            else
            {
               index = position;
            }
            
            String backgroundKey = index % 2 == 0 ? "tableBackground" : "tableBackgroundAlt";
            styler.setBackground(context, view, backgroundKey);
         }
         // prepareView returns the view used from here on, and that is the one later recycled as
         // convertView.
         convertView = cellFactory.prepareView(view, parent, item);
      }
      else
      {
         if(item instanceof IndexedContent)
         {
            // Reapply the alternating background on recycled rows of indexed content.
            CellState state = cellStates.get(getItemViewType(position));
            if(state != null && state.alternateBackground)
            {  
               int index = ((IndexedContent)item).getIndex();
               String backgroundKey = index % 2 == 0 ? "tableBackground" : "tableBackgroundAlt";
               styler.setBackground(context, convertView, backgroundKey);
            }
         }
      }

      // The expand toggle is set up on every bind because a recycled view can serve another
      // position.
      cellFactory.setupExpandToggle(convertView, item, position);

      if (itemBadge != null)
      {
         applyItemBadge(convertView, item);
      }

      // Fill the view with data.
      getItemBindings(position, item).bindAll(context, convertView, item);
      
      // Show the indicator view only for enabled rows.
      View indicatorView = convertView.findViewById(ViewIds.enabledIndicator);
      if(indicatorView != null)
      {
         // isEnabled does not depend on position, so this shows the indicator on every row or on
         // none.
         int visibility = isEnabled(position) ? View.VISIBLE : View.GONE;
         indicatorView.setVisibility(visibility);
      }

      return convertView;
   }

   @Override
   public int getViewTypeCount()
   {
      // Two types per cell key for the two parities, plus two reserved types when a cell slot
      // added no key.
      return super.getViewTypeCount() + (cellKeys.size() * 2) + (hasEmptyCell ? 2 : 0);
   }

   @Override
   public boolean isEnabled(int position)
   {
      // Rows are tappable when a detail action, a long-press action with an "action" value, or a
      // selection layout exists.
      return  (!TextUtils.isEmpty(detailAction) || (longPressAction != null && !TextUtils.isEmpty(longPressAction.optString("action"))) || selectedCell != null);
   }

   // -- Listener for list items -----------------------------------------------------------------

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position,
         long id)
   {
      // If using embedded selection, toggle selection state
      if(selectedCell != null)
      {
         if(selectedPositions.contains(position))
         {
            // Removing by index found with indexOf is needed because remove(int) would treat
            // position itself as an index.
            selectedPositions.remove(selectedPositions.indexOf(position));
         }
         else
         {
            selectedPositions.add(position);
         }
         
         notifyDataSetChanged();
         sendSelectionEvents();
      }
      else
      {
         ContentNode node = (ContentNode) parent.getItemAtPosition(position);
         ActionBuilder ab = new ActionBuilder();
         ab.setTitle(getItemTitle(position, node));
         if (forwardContent)
         {
            ab.setContentList(contentList);
         }
         else
         {
            ab.setContentResolved(context, detailContent, node);
         }
         ab.setActionResolved(context, detailAction, node);
         ab.setParameterResolved(context, detailParameter, node);
         ab.setConfirm(context, detailConfirm, node);
         ab.setConfigResolved(context, detailConfig, node);
         ab.setSelectionContent(node);
         // The mode is only the default affinity; a resolved detailAffinity set next takes
         // precedence.
         ab.setDefaultAffinity(getMode());
         ab.setAffinityResolved(context, detailAffinity, node);
         ab.setTargetResolved(context, detailTarget, node);
         ab.setStatisticsResolved(context, detailStatistics, node);
         ab.build(context).execute(context);
      }
   }
   
   @Override
   public boolean onItemLongClick(AdapterView<?> parent, View view,
         int position, long id)
   {
      // Only content rows react. Returning false for other rows leaves the long press unhandled.
      if(longPressAction != null && parent.getItemAtPosition(position) instanceof ContentNode)
      {
         ContentNode node = (ContentNode) parent.getItemAtPosition(position);
         ActionBuilder ab = new ActionBuilder();
         ab.applyLegacyJson(context, longPressAction, node);
         ab.setDefaultAffinity(getMode());
         return ab.execute(context);
      }
      return false;
   }

   // -- Subscribers ----------------------------------------------------------

   @Override
   public void start()
   {
      for(Map.Entry<String, ViewStateSubscriber> e : selectTriggers.entrySet())
      {
         ViewStateSubscriber subscriber = e.getValue();
         String topic = e.getKey();
         EventBus2.Companion.subscribe(context, subscriber, topic);
         // Replaying the topic's last event lets each subscriber reflect state posted before it
         // subscribed.
         subscriber.onEvent(EventBus2.Companion.getLastEvent(context, topic));         
      }

      for(Map.Entry<String, FilterSubscriber> e : searchTriggers.entrySet())
      {
         FilterSubscriber subscriber = e.getValue();
         String topic = e.getKey();
         EventBus2.Companion.subscribe(context, subscriber, topic);
         subscriber.onEvent(EventBus2.Companion.getLastEvent(context, topic));
      }
   }

   @Override
   public void stop()
   {
      for(Map.Entry<String, ViewStateSubscriber> e : selectTriggers.entrySet())
      {
         EventBus2.Companion.unsubscribe(context, e.getValue());
      }

      for(Map.Entry<String, FilterSubscriber> e : searchTriggers.entrySet())
      {
         EventBus2.Companion.unsubscribe(context, e.getValue());

      }
   }

   // -- Getters and Setters --------------------------------------------------

   public ArrayList<Integer> getInitialPositions()
   {
      return cellFactory.getExpandedRows();
   }

   /**
    * Returns the live list, which stays null until a configuration with a "cellselected" layout
    * has been applied.
    */
   public ArrayList<Integer> getSelectedPositions()
   {
      return this.selectedPositions;
   }
   
   private static class CellState
   {
      /**
       * Set when rows of a view type take their background parity from the item's index rather
       * than its position.
       */
      private boolean alternateBackground;
   }
}
