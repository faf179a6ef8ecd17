/*
 * Static helpers for building and sizing views in an app that switches between phone and tablet
 * layouts. On tablets the screen is split into a 320dp side panel and the remaining width, and
 * getCellSize, getContentSize and isSplitLayout all depend on isTablet to decide that. Other
 * helpers wrap list adapters in entrance animations, build menu cells inside a badge container,
 * show a single tagged dialog, and set pressed-state backgrounds from a ThemeManager.
 */
package se.lanteno.dynapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.FrameLayout;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.SwingLeftInAnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.SwingRightInAnimationAdapter;

import org.json.JSONObject;

import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.BadgeHelper;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.TabletFlagResource;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.cell.dynamic.ActionHandlers;
import se.lanteno.dynapp.cell.dynamic.CellBuildException;
import se.lanteno.dynapp.cell.dynamic.CellNotFoundException;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import timber.log.Timber;

public class ViewUtils {
	/**
	 * Returns the adapter unchanged when animationName is null, empty or unknown; otherwise it
	 * returns a wrapping AnimationAdapter bound to list_, which the caller must set on the list
	 * instead of the original.
	 */
	public static BaseAdapter applyListAnimation(BaseAdapter adapter, String animationName, AbsListView list_) {
		if (TextUtils.isEmpty(animationName)) {
			return adapter;
		}

		if (adapter instanceof Filterable) {
			((Filterable) adapter).getFilter();
		}

		AnimationAdapter animation_ = null;
		// The names are distinct, so at most one branch matches; the checks are independent ifs,
		// not an else chain.
		if ("alpha".equals(animationName)) {
			animation_ = new AlphaInAnimationAdapter(adapter);
		}
		if ("scale".equals(animationName)) {
			animation_ = new ScaleInAnimationAdapter(adapter);
		}
		if ("bottom".equals(animationName)) {
			animation_ = new SwingBottomInAnimationAdapter(adapter);
		}
		if ("left".equals(animationName)) {
			animation_ = new SwingLeftInAnimationAdapter(adapter);
		}
		if ("right".equals(animationName)) {
			animation_ = new SwingRightInAnimationAdapter(adapter);
		}

		if (animation_ == null) {
			Timber.w("Failed to add animation for: %s", animationName);
			return adapter;
		}

		// The animation adapter needs the list view to track which rows have already animated in.
		animation_.setAbsListView(list_);

		return animation_;
	}

	public static void addTopPadding(View v, int dp) {
		addPadding(v, 0, dp, 0, 0);
	}

	/**
	 * Values are added to the current padding, not set, so repeated calls accumulate: a top
	 * padding of 8 plus 4 becomes 12.
	 */
	public static void addPadding(View v, int left, int top, int right, int bottom) {
		if (v != null) {
			v.setPadding(v.getPaddingLeft() + left, v.getPaddingTop() + top,
					v.getPaddingRight() + right, v.getPaddingBottom() + bottom);

			// Invalidating and requesting layout makes the new padding take effect on the next
			// pass.
			v.invalidate();
			v.requestLayout();
		}
	}

	/**
	 * With no properties, a plain named cell is returned and badgeCellName is ignored. Otherwise
	 * the cell is wrapped in a FrameLayout badge container: a configured badge cell if one exists
	 * and builds, else the bundled menu_badge layout.
	 */
	public static View inflateCell(ViewGroup parent, String name, JSONObject properties,
		Context context, String badgeCellName) {
		if (properties == null) {
			View resultView_ = ActionHandlerProvider.getActionHandler(context).createNamedView(context, parent, name,
				LayoutIds.menu_cell, null, null, null);
			return resultView_;
		}

		FrameLayout toInflate_ = null;
		View resultView_ = null;
		CellProvider cellProvider = ActionHandlers.getHandler(context);
		// Build or lookup failures are only logged, which leaves resultView_ null so the fallback
		// below is used.
		if (!TextUtils.isEmpty(badgeCellName) && cellProvider.hasCell(badgeCellName)) {
			try {
				toInflate_ = (FrameLayout) cellProvider.createCell(context, badgeCellName, parent);
				resultView_ = toInflate_;
			} catch (CellBuildException e) {
				Timber.e(e, "Invalid badge configuration");
			} catch (CellNotFoundException e) {
				Timber.e(e, "No configuration for badge");
			}
		}
		if (resultView_ == null) {
			toInflate_ = (FrameLayout) LayoutInflater.from(context).inflate(LayoutIds.menu_badge, parent,
				false);
			resultView_ = toInflate_;
			BadgeHelper.initMenuBadge(resultView_, ThemeManager2.getTheme(context));
		}
		// The named cell is created with toInflate_ as its parent, so that it receives layout
		// params suited to that container.
		View childView_ = ActionHandlerProvider.getActionHandler(context).createNamedView(context, toInflate_, name,
			LayoutIds.menu_cell, null, null, null);

		// The container takes the cell's height and the cell fills the container
		ViewGroup.LayoutParams containerLp_ = toInflate_.getLayoutParams();
		ViewGroup.LayoutParams childLp_ = childView_.getLayoutParams();
		// If the cell asks for 48px, the container becomes 48px tall and the cell is set to
		// MATCH_PARENT to fill it; index 0 places the cell beneath any badge children already
		// present.
		containerLp_.height = childLp_.height;
		childLp_.height = ViewGroup.LayoutParams.MATCH_PARENT;
		toInflate_.addView(childView_, 0);

		return resultView_;
	}

	/**
	 * Converts the screen width to dp, removes the 320dp side panel, and converts back. A
	 * 1280dp-wide screen gives 960dp, which is then turned into pixels; one pixel is subtracted
	 * and the full screen height is kept.
	 */
	public static Point getCellSize(Context context_) {
		Point point_ = UiHelper.getScreenSize(context_);
		// Screen width left beside the 320dp side panel
		int cellWidthDp_ = UiHelper.pxToDp(context_.getResources(), point_.x) - 320;
		int width_ = UiHelper.dpToPxRounded(context_, cellWidthDp_);
		return new Point(width_ - 1, point_.y);
	}

	public static int getSmallestScreenWidthDp(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp;
	}

	public static boolean isTablet(Context context_) {
		// Both the resource flag and a smallest width of at least 640dp are required, so a
		// large-screen flag on a 600dp device still counts as a phone.
		return context_.getResources().getBoolean(TabletFlagResource.is_tablet) && getSmallestScreenWidthDp(context_) >= 640;
	}

	public static Point getContentSize(Activity activity_) {
		boolean isTablet_ = isTablet(activity_);

		if (isTablet_) {
			Point point_ = UiHelper.getScreenSize(activity_);
			int menuWidth_ = UiHelper.dpToPxRounded(activity_, 320);
			// On tablets the content is the 320dp panel width less one pixel, matching the panel
			// that getCellSize subtracts.
			return new Point(menuWidth_ - 1, point_.y);
		} else {
			return UiHelper.getScreenSize(activity_);
		}
	}

	/**
	 * Removing any existing "dialog" fragment in the same transaction that show commits keeps at
	 * most one such dialog on screen.
	 */
	public static void showDialog(FragmentActivity context, DialogFragment fragment) {
		FragmentTransaction ft_ = context.getSupportFragmentManager().beginTransaction();
		Fragment prev = context.getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft_.remove(prev);
		}
		fragment.show(ft_, "dialog");
	}

	public static void removeLayoutListener(ViewTreeObserver vto_, ViewTreeObserver.OnGlobalLayoutListener listener_) {
		// Null inputs are logged and ignored rather than throwing.
		if ((vto_ == null) || (listener_ == null)) {
			Timber.w("Can not remove %s from %s", listener_, vto_);
			return;
		}
		vto_.removeOnGlobalLayoutListener(listener_);
	}

	public static void setSelectableBackground(Context context, ThemeManager theme_, View v, int color_) {
		ColorDrawable color_2 = new ColorDrawable(color_);
		StateListDrawable stateListDrawable = new StateListDrawable();
		Drawable drawable = theme_.getDrawable(context, "selectable");
		if (drawable != null) {
			// The pressed state must be added before WILD_CARD, because StateListDrawable uses the
			// first matching state and the wildcard matches everything. Without a "selectable"
			// theme drawable, only the plain color is shown.
			stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, drawable);
		}
		stateListDrawable.addState(StateSet.WILD_CARD, color_2);
		UiHelper.setViewBackground(v, stateListDrawable);
	}

    public static void tintMenuItem(ThemeManager theme, MenuItem item) {
        if ((theme != null) && (item != null)) {
            // Icons are tinted with the theme's "title" color in every state; a null theme or item
            // does nothing.
            MenuItemCompat.setIconTintList(item, ColorStateList.valueOf(theme.getColor("title")));
        }
	}

    public static boolean isSplitLayout(Activity a_, ScreenMode screenMode_) {
		// A null mode is treated like any non-fullscreen mode, so the layout is split exactly when
		// the device is a tablet.
		if (screenMode_ == null) {
			return isTablet(a_);
		} else {
			return !screenMode_.equals(ScreenMode.FULLSCREEN) && isTablet(a_);
		}
	}
}
