/*
 * Maps view classes to the binder that fills a view from content, and separately to the attribute
 * binder for its cell attributes. The constructor registers defaults, and register can add or
 * replace entries later. View binder lookup tries the view's class chain, then any key the view is
 * an instance of, then the text binder for AppCompat text views. Attribute binder lookup tries the
 * exact class, then the instance scan, then a new base binder.
 */
package se.lanteno.dynapp.binder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import se.lanteno.dynapp.binder.attribute.AttributeBinder;
import se.lanteno.dynapp.binder.attribute.BaseAttributeBinder;
import se.lanteno.dynapp.binder.attribute.ColorBinder;
import se.lanteno.dynapp.binder.attribute.CompoundButtonBinder;
import se.lanteno.dynapp.binder.attribute.EditableContainerBinder;
import se.lanteno.dynapp.binder.attribute.TextViewBinder;
import se.lanteno.dynapp.cell.dynamic.ScrollableCell;
import se.lanteno.dynapp.cell.dynamic.camera.CheckboxFactory;
import se.lanteno.dynapp.cell.dynamic.camera.IndicatorLayout;
import se.lanteno.dynapp.cell.dynamic.camera.MapMarkerTag;
import se.lanteno.dynapp.cell.dynamic.camera.MeasureMarker;
import se.lanteno.dynapp.cell.dynamic.camera.ScrollableEditCell;
import se.lanteno.dynapp.cell.dynamic.camera.SliderView;
import se.lanteno.dynapp.cell.dynamic.camera.TintFactory;
import se.lanteno.dynapp.cell.dynamic.collection.CellCollectionView;
import se.lanteno.dynapp.cell.dynamic.layouts.MenuIconView;
import se.lanteno.dynapp.cell.dynamic.layouts.StateContainer;
import se.lanteno.dynapp.cell.dynamic.layouts.ToggleContainer;
import se.lanteno.dynapp.cell.dynamic.pager.CellPagerView;
import se.lanteno.dynapp.views.SignatureContainerView;
import timber.log.Timber;

public class ViewBinderProvider implements ViewBinderRegistry {

	/**
	 * Keyed by exact class; registering the same class again replaces its binder.
	 */
	private Map<Class, ViewBinder> binders = new HashMap<>();
	/**
	 * Only classes registered with a non-null attribute binder appear here.
	 */
	private Map<Class, AttributeBinder> cellBinders = new HashMap<>();

	public ViewBinderProvider() {
		// getBinder uses this entry as the fallback for AppCompat text views, so replacing it
		// changes that fallback too.
		register(MeasureMarker.class, new TextBinder(), new TextViewBinder());
		register(androidx.appcompat.widget.AppCompatEditText.class, new TextBinder(), new TextViewBinder());
		register(ScrollableEditCell.class, new EditTextBinder(), new EditableContainerBinder());
		registerBinder(ImageView.class, new ImageBinder());
		registerBinder(CellCollectionView.class, new CellCollectionBinder());
		registerBinder(ProgressBar.class, new ProgressBinder());
		registerBinder(ScrollableCell.class, new PositionBinder());
		registerBinder(StateContainer.class, new SubviewsBinder());
		// Three marker classes share checked binding with a compound-button attribute binder, and
		// each gets its own instances.
		register(TintFactory.TintMarker.class, new CheckedBinder(), new CompoundButtonBinder());
		register(MapMarkerTag.class, new CheckedBinder(), new CompoundButtonBinder());
		register(CheckboxFactory.CheckboxMarker.class, new CheckedBinder(), new CompoundButtonBinder());
		registerBinder(androidx.appcompat.widget.AppCompatSpinner.class, new DropdownBinder());
		registerBinder(MenuIconView.class, new CollectionDataBinder());
		registerBinder(RecyclerView.class, new CollectionBinder());
		registerBinder(CellPagerView.class, new PagerBinder());
		registerCellBinder(IndicatorLayout.class, new ColorBinder());
		registerBinder(SignatureContainerView.class, new SignatureBinder());
		registerBinder(ToggleContainer.class, new DynamicValueBinder());
		registerBinder(com.airbnb.lottie.LottieAnimationView.class, new LottieBinder());
		registerBinder(SliderView.class, new SliderBinder());
	}

	@Override
	public ViewBinder getBinder(View view) {
		// The nearest registered class of the view's class chain skips the scan below, so a subclass
		// of LottieAnimationView gets the Lottie binder and not the ImageView one.
		for (Class c = view.getClass(); c != null; c = c.getSuperclass()) {
			ViewBinder retval = binders.get(c);
			if (retval != null) {
				return retval;
			}
		}
		// Reached only when no class in the chain is a key, for example when a key is an
		// interface; HashMap order decides between several matches.
		for (Map.Entry<Class, ViewBinder> binderEntry : binders.entrySet()) {
			if (binderEntry.getKey().isInstance(view)) {
				return binderEntry.getValue();
			}
		}
		// Text views with no other match reuse the binder registered for MeasureMarker.
		if (view instanceof androidx.appcompat.widget.AppCompatTextView) {
			return binders.get(MeasureMarker.class);
		}
		Timber.w("Unsupported class: " + view.getClass());
		return null;
	}

	@Override
	public AttributeBinder getCellBinder(View view) {
		// Unlike getBinder, this checks only the exact class, not the superclass chain, before the
		// instance scan.
		AttributeBinder retval = cellBinders.get(view.getClass());
		if (retval != null) {
			return retval;
		}
		for (Map.Entry<Class, AttributeBinder> binderEntry : cellBinders.entrySet()) {
			if (binderEntry.getKey().isInstance(view)) {
				return binderEntry.getValue();
			}
		}
		// A new BaseAttributeBinder is created on every miss and is not stored.
		return new BaseAttributeBinder();
	}

	@Override
	public void register(Class viewClass, ViewBinder binder, AttributeBinder cellBinder) {
		// A null class is only logged, and nothing is registered.
		if (viewClass == null) {
			Timber.w("Can not add binders to a " + viewClass + " view.");
		} else {
			if (binder != null) {
				// Overriding is allowed and only logged at debug level.
				if (binders.containsKey(viewClass)) {
					Timber.d("Overriding view: " + viewClass);
				}
				binders.put(viewClass, binder);
			}
			// A null binder leaves that map's existing entry untouched, which lets the two helpers
			// below register one kind without clearing the other.
			if (cellBinder != null) {
				cellBinders.put(viewClass, cellBinder);
			}
		}
	}

	protected void registerBinder(Class viewClass, ViewBinder binder) {
		register(viewClass, binder, null);
	}

	protected void registerCellBinder(Class viewClass, AttributeBinder cellBinder) {
		register(viewClass, null, cellBinder);
	}
}
