/*
 * Hosts one child fragment per entry of the config's "stack" array in stack_container. Each
 * child's tag sits in tags at the position of its config entry. Tags survive recreation through
 * saved state, so existing children are found again instead of being added twice. A locale change
 * removes all children, reloads the config and adds new ones. A background change passes the
 * display position to every child that listens for it.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ViewIds;

public class StackFragment extends BaseContentFragment {

	private static final String TAG = StackFragment.class.getSimpleName();

	public static class StackFragmentFactory implements FragmentFactory2 {

		@Override
		public ScreenMode getMode() {
			return ScreenMode.MASTER;
		}

		@Override
		public StackFragment createFragment(Action action) {
			BaseContentFragment fragment = new StackFragment();
			BaseContentFragment.withAction(fragment, action);
			return (StackFragment) fragment;
		}
	}

	/**
	 * Null until loadConfig succeeds; while it is null, addChildViews does nothing.
	 */
	private JSONArray stackConfig = null;
	private ArrayList<String> tags = new ArrayList<>();

	/**
	 * Each entry reuses the saved tag at its index and is skipped if a fragment with that tag is
	 * still attached. Otherwise an action is built from the entry with CONTAINED affinity and
	 * added under the saved tag or a fresh random UUID. A JSON error skips only that entry.
	 */
	private void addChildViews(boolean now) {
		if (stackConfig == null) {
			return;
		}
		for (int i = 0; i < stackConfig.length(); ++i) {
			try {
				String transactionTag = null;
				if (tags.size() > i) {
					transactionTag = tags.get(i);
				}
				Fragment f = null;
				if (transactionTag != null) {
					f = getChildFragmentManager().findFragmentByTag(transactionTag);
				} else {
					transactionTag = UUID.randomUUID().toString();
				}
				if (f == null) {
					Action.ActionBuilder ab = new Action.ActionBuilder();
					ab.applyJson(getActivity(), stackConfig.getJSONObject(i), getContentObject(), false);
					ab.setAffinity(ScreenMode.CONTAINED);
					addChild(ab.build(getActivity()), transactionTag, now);
				}
			} catch (JSONException e) {
				Log.e(TAG, "Unable to add view " + stackConfig.opt(i), e);
			}
		}
	}

	/**
	 * A null fragment from the handler adds nothing and records no tag. now selects commitNow,
	 * used from onCreateView so children exist when the view is returned, or an asynchronous
	 * commit.
	 */
	private void addChild(Action action, String tag, boolean now) {
		Fragment child = ActionHandlerProvider.getActionHandler(getActivity()).createFragment(action);
		if (child != null) {
			// Children are marked only when this stack itself has CONTAINED affinity.
			if (getActionState().getAffinity() == ScreenMode.CONTAINED && child instanceof BaseContentFragment) {
				BaseContentFragment baseFragment = (BaseContentFragment) child;
				baseFragment.markArgumentsUnsafe();
			}
			tags.add(tag);
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.add(ViewIds.stack_container, child , tag);
			if (now) {
				transaction.commitNow();
			} else {
				transaction.commit();
			}
			// A new child whose view already exists is told the current display position at once
			// (one added from onCreateView has none yet); onBackgroundChanged repeats this later.
			if (child instanceof PositionListener && child.getView() != null) {
				PositionListener pl = (PositionListener) child;
				pl.onPositionChanged(getDisplayPosition());
			}
		}
	}

	private void loadConfig() {
		// Any failure is logged and leaves stackConfig unchanged, so a failed reload keeps the
		// previous array.
		ResourceLoader loader = new ResourceLoader(getActivity(), instanceId);
		try {
			stackConfig = getActionState().getConfigObject(loader).getJSONArray("stack");
		} catch (Exception e) {
			Log.e(TAG, "Failed to load configuration", e);
		}
	}

	/**
	 * Each removal is its own asynchronous transaction; clearing tags means the next addChildViews
	 * generates new UUIDs.
	 */
	private void removeChildViews() {
		FragmentManager fragmentManager = getChildFragmentManager();
		for (String tag : tags) {
			Fragment fragment = fragmentManager.findFragmentByTag(tag);
			if (fragment != null) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
			}
		}
		tags.clear();
	}

	@Override
	public void onLocaleChanged(String locale) {
		removeChildViews();
		loadConfig();
		addChildViews(false);
	}

	@Override
	protected void onBackgroundChanged() {
		// Tags whose fragment is gone or not a PositionListener are skipped.
		for (String tag : tags) {
			Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
			if (fragment instanceof PositionListener) {
				PositionListener pl = (PositionListener) fragment;
				pl.onPositionChanged(getDisplayPosition());
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> restoredTags = null;
		if (savedInstanceState != null) {
			// Restoring the tags before onCreateView lets addChildViews find the children the
			// fragment manager restored under them.
			restoredTags = (ArrayList<String>) savedInstanceState.getSerializable("transactionTags");
		}
		if (null != restoredTags) {
			tags = restoredTags;
		}
		// Loaded here so the config exists before onCreateView adds children.
		loadConfig();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup containerLayout = v.findViewById(ViewIds.fragment_content);
		inflater.inflate(LayoutIds.fragment_stack, containerLayout, true);

		addChildViews(true);

		setupContainer(v);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable("transactionTags", tags);
		super.onSaveInstanceState(savedInstanceState);
	}
}
