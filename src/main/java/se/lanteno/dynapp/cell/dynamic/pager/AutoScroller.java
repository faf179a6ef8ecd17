/*
 * Advances a CellPagerView by one page on a fixed period, driven by a java.util.Timer whose task
 * posts each step to the UI thread. The period arrives through onConfigChanged. Attaching to a
 * window restarts a stopped timer, and detaching stops it. Any touch stops it and zeroes the
 * interval, so it stays off until the next config change.
 */
package se.lanteno.dynapp.cell.dynamic.pager;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AutoScroller implements CellPagerAdapter.ConfigListener {

	private final CellPagerView container;
	private Timer timer;
	private int interval;
	
	public AutoScroller(final CellPagerView container) {
		this.container = container;
		container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

			@Override
			public void onViewAttachedToWindow(View v) {
				if (interval > 0 && timer == null) {
					startTimer(interval);
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				stopTimer();
			}
		});
		container.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Zeroing the interval keeps a later window attach from restarting the timer, and
				// returning false leaves the touch to the pager.
				interval = 0;
				stopTimer();
				return false;
			}
		});
	}
	
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	private void startTimer(int interval) {
		if (timer == null) {
			timer = new Timer();
		} 
		timer.schedule(new AutoScrollTask(), interval, interval);
	}

	@Override
	public void onConfigChanged(JSONObject config) {
		stopTimer();
		
		// The period is read in seconds: a missing value gives 5, so 5000 ms, and 0 or less leaves
		// the timer off.
		interval = config.optInt("period", 5) * 1000;
		if (interval > 0) {
			startTimer(interval);
		}
	}
	
	private class AutoScrollTask extends TimerTask {
		@Override
		public void run() {
			if (container.getContext() != null && container.getContext() instanceof Activity) {
				((Activity)container.getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						container.setCurrentPage(container.getCurrentItem() + 1, true);
					}
				});
			}
		}
		
	}


}
