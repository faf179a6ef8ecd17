/*
 * Builds a vertical, scrollable stack of embedded screens from the "views" array of the layout
 * configuration, each entry becoming a child fragment with its own height and weight. onCreateView
 * finds the content frame and then calls reloadView, which clears it and calls buildViews.
 * createViewEntry turns each entry into a ChildAdder, either reusing a child fragment found by tag
 * or creating one from the entry's action, and createLayoutParams sizes it. The container field
 * must be set before reloadView runs, since every build starts by emptying it.
 */
package se.lanteno.dynapp.view;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandler;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.view.container.ChildAdder;
import se.lanteno.dynapp.view.container.FragmentChildAdder;

public class MasterFragment extends BaseContentFragment  {
	
	private static final String TAG = MasterFragment.class.getSimpleName();
	

	private FrameLayout container;


	
	/**
	 * Clearing first means a reload replaces the stack rather than adding a second copy below it.
	 */
	private void reloadView() {
		container.removeAllViews();
		JSONObject theme = getListConfig();
		try {
			buildViews(theme);
		} catch (JSONException e) {
			Log.e(TAG, "Could not load views", e);
		}
	}
	
	/**
	 * Builds a scrollable vertical layout from the "views" entries of the layout settings.
	 * @param theme the settings; nothing is built if null
	 * @throws JSONException if the views can't be read
	 */
	private void buildViews(JSONObject theme) throws JSONException
	{
		if(theme == null) return;
		
		JSONArray viewSettings = getLayoutConfig().getJSONArray("views");
		// Spacing is given in dp and is converted to pixels once, then used as a bottom margin.
		int spacing = UiHelper.dpToPx(getActivity(), getLayoutConfig().optDouble("spacing", 0));

	    // @formatter:off
	    ScrollView scroller = new ScrollView(getActivity());
	    scroller.setFillViewport(true);
	    scroller.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
	        ViewGroup.LayoutParams.MATCH_PARENT));
	    // @formatter:on
	    container.addView(scroller);

	    LinearLayout layout = new LinearLayout(getActivity());
	    layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
	        ViewGroup.LayoutParams.MATCH_PARENT));
	    layout.setOrientation(LinearLayout.VERTICAL);
	    layout.setGravity(Gravity.TOP);
	    scroller.addView(layout);
		
		for(int i =0;i<viewSettings.length();i++)
		{
			JSONObject viewInfo = viewSettings.getJSONObject(i);
			ChildAdder adder = createViewEntry(viewInfo);
				
			if(adder != null)
			{
				 // The margin depends on the entry's position in the array, not on which entries
				 // produced a child. With three entries and spacing 8, the first two get 8dp and
				 // the third 0, even if the third was skipped.
				 adder.addTo(layout, 
						 createLayoutParams(viewInfo, i < viewSettings.length() - 1 ? spacing : 0));
			}
		}
	}

	private ChildAdder createViewEntry(JSONObject viewInfo) throws JSONException {
		String actionName = viewInfo.getString("action");
		
		// Only actions prefixed "view-" and entries with an explicit height become children; all
		// others are skipped without a log.
		if(!actionName.startsWith("view-"))
			return null;
		
		int viewHeight = viewInfo.optInt("height", -1);
		if(viewHeight == -1)
			return null;
		
		String tag = viewInfo.optString("tag", null);
		Fragment fragment = null;
	    //Check if the fragment already has been created. 
		if (tag != null) {
			// A fragment already known to the child fragment manager under this tag is reused
			// instead of being created again.
			fragment = getChildFragmentManager().findFragmentByTag(tag);
		}
		
		//Create the fragment if it doesn't exist yet
	    if(fragment == null)
	    {
	    	//Build the action.
	    	ActionHandler handler = ActionHandlerProvider.getActionHandler(getActivity());	
			
	        Action.ActionBuilder actionBuilder = new Action.ActionBuilder();
	        // Read the action from the view entry.
	        actionBuilder.applyJson(getActivity(), viewInfo,
	        	null, true);
	        //Views in the master layout are contained.
	        actionBuilder.setAffinity(ScreenMode.CONTAINED);
	        
			// Create the view.
	        fragment = handler.createFragment(actionBuilder.build(getActivity()));
	        
	        if(fragment == null)
	        	return null;
	        //A contained view inside a contained view gets unsafe arguments
	        if(getActionState().getAffinity() == ScreenMode.CONTAINED && fragment instanceof BaseContentFragment)
	        {
	        	BaseContentFragment fr = ((BaseContentFragment)fragment);
	        	fr.markArgumentsUnsafe();
	        }
	    }
	    else{
	    	//Reuse the existing fragment.
	    	FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
	    	transaction.remove(fragment);
	    	transaction.commit();
			// The removal runs at once, so the same fragment instance can be added again by
			// FragmentChildAdder without clashing with a pending transaction.
			getChildFragmentManager().executePendingTransactions();
	    }
	   
	    
	    return new FragmentChildAdder(getChildFragmentManager(), fragment, tag);
	}
	
	private ViewGroup.LayoutParams createLayoutParams(JSONObject  viewInfo, int bottomMargin) {

		  int height = viewInfo.optInt("height",0);
		  int weight = viewInfo.optInt("weight",0);

		  boolean landscape =  getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		  if(landscape)
		  {
			  //Scale according to aspect ratio. 
			  Point size =  UiHelper.getScreenSize(getActivity());
			  // In landscape the dp height is scaled by width over height. On a 1920x1080 screen a
			  // height of 200 becomes 200 * 1.777, which the compound assignment truncates to 355
			  // before the conversion to pixels.
			  height *= (float)size.x/size.y;

		  }
		  
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dpToPxRounded(getActivity(), height), weight);
		    params.bottomMargin = bottomMargin;

		return params;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
	    // Load the view views
	    this.container = (FrameLayout) result.findViewById(ViewIds.content_frame);
	    // The stack is built before setupContainer is called on the same root view.
	    reloadView();
	    setupContainer(result);
		return result;
	}
	
	public static class MasterFactory implements FragmentFactory2 {

		@Override
		public ScreenMode getMode() {
			// Registers the fragment for the MASTER screen mode; createFragment attaches the
			// action through withAction.
			return ScreenMode.MASTER;
		}

	    @Override
	    public MasterFragment createFragment(Action details) {
	        MasterFragment fragment = new MasterFragment();
	        MasterFragment.withAction(fragment, details);
	        return fragment;
	    }
	    

	}
	
}
