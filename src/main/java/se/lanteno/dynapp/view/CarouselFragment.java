/*
 * Shows configured content items as a horizontal strip that scrolls left by one cell on each
 * animation cycle. onCreateView inflates the strip and reads the list configuration.
 * updateCarousel waits until the strip has a width, then adds enough cells to cover the screen
 * plus one and slides them all left by one cell width over the configured period. When a cycle
 * ends while the fragment is resumed, the leftmost cell is dropped and updateCarousel runs again,
 * so currentIndex walks cyclically through the content list. A background task builds the next
 * cell during each cycle, and a locale change makes the next cycle end rebuild the whole strip.
 */
package se.lanteno.dynapp.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.Action.ActionBuilder;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.ViewUtils;

// Fragment displaying a scrolling carousel list and managing its content.
public class CarouselFragment extends BaseContentFragment {
	private static final String TAG = CarouselFragment.class.getSimpleName();

    /**
     * Index in contentList of the next item to show. It advances modulo the list size after each
     * slot and is reset to 0 by loadConfiguration.
     */
    private int                  currentIndex  = 0;
    private LinearLayout         carouselLayout = null;
	private ContentArray                   contentList   = null;
	private BindingRegistry                itemBinder = null;
	/**
	 * Seconds per one-cell scroll step. The animator duration is this value times 1000, so 5.0
	 * gives 5000 ms.
	 */
	private double         period = 5.0;
	
	private String detailAction = null;
	private String detailParameter = null;
	private String detailConfirm;
	private String detailConfig;
	private String detailContent;
	private boolean forwardContent;

	/**
	 * Pixel width of one cell, computed once the strip is laid out. It is the configured cellWidth
	 * converted from dp, or the strip's full width when cellWidth is 0.
	 */
	private int itemWidth;
	private LinearLayout.LayoutParams   cellLayoutParams;
	private String cellLayout;
	private int cellWidth;

    /**
     * True between onResume and onPause. The animation end handler only continues the cycle while
     * this is set.
     */
    private boolean resumed = false;  

	/**
	 * When non-null, createCellView uses this view once instead of creating a new one.
	 */
	private View recycledView = null;
	/**
	 * Cell built by PrefetchTask during a cycle. addCellViews uses it for its first slot and then
	 * clears it.
	 */
	private View prefetchedView = null;
	/**
	 * Set by onLocaleChanged. At the next cycle end while resumed, all cells are removed and
	 * rebuilt from the reloaded configuration instead of dropping only the first.
	 */
	private Boolean restartPending = false;
	private AnimatorSet animator = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
		
		// The carousel layout is attached inside the base fragment's content container, and the
		// strip is looked up within it.
		View layout = inflater.inflate(LayoutIds.carousel, (ViewGroup)fragmentView.findViewById(ViewIds.contentContainer), true);
		carouselLayout = (LinearLayout)layout.findViewById(ViewIds.carouselContainer);

		loadConfiguration();
		setupContainer(fragmentView);
		
		return fragmentView;
	}
	
	@Override
	public void onLocaleChanged(String locale)
	{
		this.restartPending = true;
		loadConfiguration();
	}
	
	/**
	 * Builds the view for the item at position and stores the node as the view's tag, so the click
	 * listener acts on the item that cell shows. A JSONException propagates to the caller, which
	 * moves on to the next item.
	 */
	private View createCellView(int position) throws JSONException
	{
		ContentNode item = contentList.get(position);


		View cell;

		if(recycledView != null) {
			cell = recycledView;
			recycledView = null;
		}
		else
		{
			cell = ActionHandlerProvider.getInstance(getActivity()).createNamedView(getActivity(),
				carouselLayout,
				cellLayout,
				LayoutIds.carouselCell,
				itemBinder,
				item,
				null);
		}
		cell.setTag(item);

		if (detailAction != null) {
			// Tapping forwards the whole content list when forwardContent is set. Otherwise
			// content is resolved from detailContent against the tapped node.
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ContentNode node = (ContentNode)view.getTag();
				   ActionBuilder ab = new ActionBuilder();
					if (forwardContent)
					{
						ab.setContentList(contentList);
					}
					else
					{
						ab.setContentResolved(getActivity(), detailContent, node);
					}
					ab.setActionResolved(getActivity(), detailAction, node);
					ab.setParameterResolved(getActivity(), detailParameter, node);
					ab.setConfirm(getActivity(), detailConfirm, node);
					ab.setConfigResolved(getActivity(), detailConfig, node);
					ab.setSelectionContent(node);
					ab.execute(getActivity());
				}
			});
		}

		// All cells share one layout params object: itemWidth wide and matching the strip's
		// height.
		cell.setLayoutParams(cellLayoutParams);

		return cell;
	}

	/**
	 * Runs when a cycle starts so the next cell is ready when it ends. It builds the cell for
	 * currentIndex, advancing past items that throw, for at most contentList.size() attempts. It
	 * yields null if every attempt fails, and the result is stored on the main thread.
	 */
	private class PrefetchTask extends AsyncTask<Void, Void, View>{
		@Override
		protected View doInBackground(Void... nothing){
			for (int i = 0; i < contentList.size(); i++ ) {
				try {
					return createCellView(currentIndex);
				} catch (JSONException e) {
					currentIndex = (currentIndex + 1) % contentList.size();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(View view) {
			prefetchedView = view;
		}
	}


	/**
	 * A strip with no width yet (or no strip) defers to a one-shot layout listener, which computes
	 * the sizes and calls back here. Otherwise the strip is topped up and a new cycle starts.
	 */
	public void updateCarousel() {
		if(carouselLayout == null || carouselLayout.getWidth() == 0) {
			waitForLayout();
		} else {
			addCellViews();
			startScrolling();
		}
	}

	/**
	 * Cells needed to cover the screen plus one spare, minus the children already present. For
	 * example, a 1080 px screen with itemWidth 400 gives ceil(2.7) + 1 = 4; with 3 cells left
	 * after the first is dropped, 1 is added.
	 */
	private int neededViewCount() {
		int neededViewCount =(int) (Math.ceil(
									UiHelper.getScreenSize(getActivity()).x
									/(float)itemWidth) + 1)
						- carouselLayout.getChildCount();
		return neededViewCount;
	}

	private void addCellViews() {
		int viewCount = neededViewCount();
		int failures = 0;
		for(int i = 0; i < viewCount; i++) {
			try {
				// The prefetched cell was built for the current currentIndex, so it fills the slot
				// this loop would otherwise build for that same index.
				View cell = prefetchedView != null
							?prefetchedView
							: createCellView(currentIndex);
				prefetchedView = null;
				carouselLayout.addView(cell);
				failures = 0;
			} catch (JSONException e) {
				Log.e(TAG, "Could not create cell", e);
				// A failed slot is retried with the next item, because currentIndex still advances
				// below, until every item has failed in a row.
				if (++failures < contentList.size()) {
					i--;
				}
			}
			currentIndex = (currentIndex + 1) % contentList.size();
		}
	}

	private void waitForLayout() {
		if( carouselLayout == null) {
			return;
		}

		carouselLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The listener removes itself first so it runs only once. If the width is still 0,
                // updateCarousel registers a new listener.
                ViewUtils.removeLayoutListener(carouselLayout.getViewTreeObserver(), this);
                int screenWidth = carouselLayout.getWidth();
                // For example, a cellWidth of 150 dp at a density of 2.0 gives 300 px.
                itemWidth = cellWidth > 0 ? UiHelper.dpToPxRounded(getActivity(), cellWidth) : screenWidth;
                cellLayoutParams = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		          updateCarousel();
            }
        });
	}

	private void startScrolling() {
		Set<Animator> animations = new HashSet<Animator>();

		for( int i = 0; i < carouselLayout.getChildCount(); i++) {
			View cell = carouselLayout.getChildAt(i);
			// Moving every cell by exactly -itemWidth makes the strip advance one cell per cycle.
			// The next cycle restarts each translation at 0.
			Animator animation = ObjectAnimator.ofFloat(cell, "translationX", 0f, -itemWidth);
			animations.add(animation);
		}

		animator = new AnimatorSet();
		animator.playTogether(animations);
		animator.setInterpolator(new LinearInterpolator());
		animator.setDuration((long)(period * 1000.0));
		animator.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationStart(Animator animation) {
						new PrefetchTask().execute();
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// When resumed is false, as after onPause, the cycle stops here and
						// onResume restarts it.
						if(restartPending && resumed) {
							restartPending = false;
							carouselLayout.removeAllViews();
							updateCarousel();
						} else if(resumed) {
							// Once the scrolled-out first cell is removed, the rest reflow left by
							// itemWidth while their translation resets to 0, so nothing visibly
							// jumps.
							carouselLayout.removeViewAt(0);
							updateCarousel();
						}
					}
        	});
		animator.start();
	}


    /**
     * Resets currentIndex and reads the settings. If there is no list configuration, the earlier
     * values stay. A null detailAction means cells get no click listener.
     */
    public void loadConfiguration() {
		currentIndex = 0;
		JSONObject cell = getListConfig();

		if (cell == null) {
			Log.e(TAG, "Unable to load configuration/content");
			return;
		}
		contentList = getContentItem();
		this.detailAction = cell.optString("detailaction", null);
		this.detailParameter = cell.optString("detailparameter");
		this.detailConfirm = cell.optString("detailconfirm");
		this.detailConfig = cell.optString("detailconfig", null);
		this.detailContent = cell.optString("detailcontent", null);
		this.forwardContent = cell.optBoolean("forwardcontent", false);
		this.period = cell.optDouble("period", 5.0);

		this.cellWidth = cell.optInt("cellwidth", 0);

		if (cell.has("layout")) {
			JSONObject layout = cell.optJSONObject("layout");
			if (layout != null) {
				cellLayout = layout.optString("cell");
			}
		}

		if (cell.has("itembindings")) {
			try {
				itemBinder = new BindingRegistry(
						cell.getJSONArray("itembindings"));
				// The binder's state follows the fragment's view mode.
				itemBinder.setState(getViewMode());
			} catch (JSONException e) {
				Log.e(TAG, "Could not load binder", e);
			}
		}

    }

	@Override
	public void onPause() {
		super.onPause();
		// Cleared before cancelling so the end handler does not start another cycle.
		resumed = false;
		if(animator != null) {
			animator.cancel();
		}
	}

    @Override
    public void onResume() {
        super.onResume();
		resumed=true;
		// Restarts only once the strip exists and content has been loaded.
		if (carouselLayout != null && contentList != null) {
			updateCarousel();
		}
    }

	/**
	 * Creates carousel fragments for MASTER mode and attaches the launching action through
	 * BaseContentFragment.withAction.
	 */
	public static class CarouselFactory implements FragmentFactory2 {
		@Override
		public ScreenMode getMode() {
        	return ScreenMode.MASTER;
    	}

		@Override
		public CarouselFragment createFragment(Action action) {
			CarouselFragment fragment = new CarouselFragment();
			BaseContentFragment.withAction(fragment, action);
			return fragment;
		}
	}

}
