/*
 * Schedules delayed "done" notifications for alarm actions, with one main-looper Handler per
 * request id. handleAction parses an AlarmRequest and then either cancels that id's callbacks or
 * replaces them with a new schedule. Each AlarmTask run that fires posts "event:alarm/<id>/done"
 * and schedules the next run of a reoccurring request. While the "event:application/state" topic
 * reports that the app is paused, runs found stale are queued, and they are handled on the next
 * "foreground" value.
 */
package se.lanteno.dynapp.component.alarm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.component.AbstractComponent;
import se.lanteno.dynapp.component.ActionComponent;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.ComponentStateException;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.event.Subscriber;
import timber.log.Timber;

public class AlarmComponent extends AbstractComponent implements Subscriber {

	public static class AlarmFactory implements ComponentFactory<ActionComponent> {
		@Override
		public String name() {
			return "alarm";
		}

		@Override
		public ActionComponent create(Context context) {
			return new AlarmComponent(context);
		}
	}

	/**
	 * Entries are created on the first schedule for an id and are never removed, so an id reuses
	 * its Handler each time it is set again.
	 */
	private Map<String, Handler> handlers = new HashMap<String, Handler>();
	/**
	 * Holds the requests whose run came up stale while paused; resume drains this list.
	 */
	private List<AlarmRequest> pendingRequests = new ArrayList<AlarmRequest>();
	private boolean paused;

	public AlarmComponent(Context appContext) {
		super(appContext);
		registerListener();
	}

	/**
	 * Returns true whenever a Handler exists for the id, even if nothing was pending, for example
	 * after a one-shot alarm has already fired.
	 */
	private boolean cancelHandler(String requestId) {
		Handler remove = handlers.get(requestId);
		if (remove != null) {
			remove.removeCallbacksAndMessages(null);
			// Also drop any run of this id that was held back while paused.
			Iterator<AlarmRequest> queued = pendingRequests.iterator();
			while (queued.hasNext()) {
				if (requestId.equals(queued.next().getRequestId())) {
					queued.remove();
				}
			}
			return true;
		}
		return false;
	}

	private Handler getHandler(String requestId) {
		Handler handler = handlers.get(requestId);
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
			handlers.put(requestId, handler);
		}
		return handler;
	}

	/**
	 * Posts done first, then either schedules the next run of a reoccurring request or clears the
	 * id's callbacks and any queued copies.
	 */
	private void handleRequest(AlarmRequest request) {
		notifyDone(request);
		if (request.isReoccurring()) {
			schedule(request);
		} else {
			cancelHandler(request.getRequestId());
		}
	}

	private void pause() {
		paused = true;
	}

	private void resume() {
		paused = false;
		// The list is swapped before iterating because handleRequest calls cancelHandler, which
		// removes entries from pendingRequests; iterating the live list would throw a
		// ConcurrentModificationException.
		List<AlarmRequest> tmp = this.pendingRequests;
		this.pendingRequests = new ArrayList<AlarmRequest>();
		for (AlarmRequest each : tmp) {
			handleRequest(each);
		}
	}

	private void notifyDone(AlarmRequest request) {
		EventBus2.Companion.post(
			getAppContext(),
			new Event(Scope.APPLICATION, "event:alarm/" + request.getRequestId() + "/done", "done", false));
	}

	private void schedule(final AlarmRequest request) {
		Handler handler = getHandler(request.getRequestId());
		// A stale run is queued while paused and otherwise dropped, which also ends a reoccurring
		// chain.
		handler.postDelayed(new AlarmTask(getAppContext()) {
			@Override
			public void onStale() {
				if (paused) {
					pendingRequests.add(request);
				}
			}

			@Override
			public void onFire() {
				handleRequest(request);
			}
		}, request.getDelay());
	}

	private void registerListener() {
		EventBus2.Companion.subscribe(getAppContext(), this, "event:application/state");
	}

	@Override
	public boolean handleAction(Context context, Action action) {
		AlarmRequest request;
		try {
			request = AlarmRequest.parse(action.getParameter());
		} catch (ComponentStateException e) {
			Timber.e("Could not parse request: %s", action.getParameter());
			return false;
		}

		String lastSegment = request.getLastSegment();

		if ("cancel".equals(lastSegment)) {
			return cancelHandler(request.getRequestId());
		}
		// Clearing first keeps one live schedule per id. With immediate set, done is posted now
		// and again after the delay, so delay 1000 gives events at about 0 and 1000 ms.
		if ("set".equals(lastSegment)) {
			cancelHandler(request.getRequestId());
			schedule(request);
			if (request.isImmediate()) {
				notifyDone(request);
			}
			return true;
		}

        Timber.w("Unsupported method %s for request %s", lastSegment, request);
		return false;
	}

	@Override
	public void onEvent(Event event) {
		if (!"event:application/state".equals(event.getTopic())) {
			return;
		}
		if ("foreground".equals(event.getValue())) {
			resume();
		} else {
			pause();
		}
	}
}
