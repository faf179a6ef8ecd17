/*
 * Rotates a series of configured popups in an overlay container drawn above the fragment's
 * content. The list config supplies the display and pause periods and a "popups" array, and each
 * entry becomes an ActionItemConfig over a content list. Two timers and two animations drive the
 * cycle. The enter animation shows the container and, when it ends, starts the display timer,
 * whose finish plays the exit animation. When the exit ends, the next popup is prepared and the
 * pause timer starts, whose finish plays the enter animation again. Changes to watched cells or to
 * the locale reload everything and restart from the first popup.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.AnimationRes;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.CellChangeReceiver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

public class PopupFragment extends BaseContentFragment implements CellChangeReceiver.Listener {
    private static final String LOG_TAG = PopupFragment.class.getSimpleName();
    private List<ActionItemConfig> popups;
    private FrameLayout container;
    private CountDownTimer pauseTimer;
    private CountDownTimer displayTimer;
    private CellChangeReceiver cellManager;
    protected Animation enterAnimation;
    protected Animation exitAnimation;
    /**
     * Seconds a popup stays up after its enter animation ends, default 5; showNextPopup turns it
     * into milliseconds for the display timer.
     */
    private double upPeriod = 5;
    /**
     * Seconds the container stays hidden between one popup's exit and the next enter, default 2;
     * setupTimers also uses it for the display timer it builds, which showNextPopup later
     * replaces.
     */
    private double downPeriod = 2;
    /**
     * Index of the popup that showNextPopup tries next; advanced modulo the list size after each
     * popup it prepares and reset to 0 by restart.
     */
    private int currentIndex = 0;
    /**
     * Set by showNextPopup; it is false when the chosen popup had no next item, and then neither
     * the pause timer nor the enter animation is started, which halts the cycle.
     */
    private boolean hasNextPopup;

    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Both animations share one listener and are told apart by comparing against the
            // current fields, which setupTimers replaces on every restart.
            if (animation.equals(enterAnimation)) {
                container.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation.equals(exitAnimation)) {
                showNextPopup();
                if (hasNextPopup) {
                    pauseTimer.start();
                }
                // The container is hidden during the pause; the enter animation's onAnimationStart
                // shows it again with the popup already prepared above.
                container.setVisibility(View.GONE);
            } else if (animation.equals(enterAnimation)) {
                // Starts the timer that the last scheduleExit call built, so after showNextPopup
                // the popup stays up for upPeriod seconds once its entry has finished.
                displayTimer.start();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    @Override
    public void onCellsChanged() {
        restart();
    }

    @Override public void onLocaleChanged(String locale) {
        super.onLocaleChanged(locale);
        restart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver must exist before loadPopups, which registers each popup's "cell" name with
        // it through watchCell.
        cellManager = new CellChangeReceiver(getActivity(), this);
        loadPopups();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View base = super.onCreateView(inflater, container, savedInstanceState);

        // Add the container as the last view so it's above other fragments.
        ViewGroup listContainer = (ViewGroup) base.findViewById(ViewIds.contentFrame);
        // With attachToRoot true, inflate returns listContainer itself, so the popup container is
        // found by searching the whole content frame.
        View popupWrapper = inflater.inflate(LayoutIds.popupLayout, listContainer, true);
        this.container = (FrameLayout) popupWrapper.findViewById(ViewIds.popupContainer);

        // Registered for the view's lifetime and unregistered again in onDestroyView.
        cellManager.register();

        // setupTimers needs the container set just above and the popups that onCreate already
        // loaded.
        setupTimers();

        setupContainer(base);
        return base;
    }

    /**
     * Timers are cancelled and the running animation cleared before the reload, so no callback
     * from the old cycle acts on the new state; setupTimers then rebuilds both animations and the
     * pause timer with the newly loaded periods.
     */
    private void restart() {
        cancelTimers();
        container.clearAnimation();
        loadPopups();
        currentIndex = 0;
        setupTimers();

        container.setVisibility(View.GONE);

        // The first popup is prepared and entered at once, without waiting for the pause timer.
        if (popups.size() > 0)  {
            showNextPopup();
            if (hasNextPopup) {
                container.startAnimation(enterAnimation);
            }
        }
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        cellManager.unregister();
    }

    /**
     * Rebuilds the list from scratch on each call, and the current periods serve as defaults for
     * missing keys; for example, {"upperiod":3} on the first load gives 3 s up and keeps 2 s down.
     * A missing or non-array "popups" leaves the list empty, and a malformed entry is logged and
     * skipped.
     */
    private void loadPopups() {
        popups = new ArrayList<>();
        JSONObject config = getListConfig();
        if (config != null) {
            upPeriod = config.optDouble("upperiod", upPeriod);
            downPeriod = config.optDouble("downperiod", downPeriod);

            JSONArray popupConfig;
            try {
                popupConfig = config.getJSONArray("popups");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Failed to load popup configuration");
                return;
            }

            for(int i = 0; i < popupConfig.length(); ++i) {
                try {
                    JSONObject o = popupConfig.getJSONObject(i);
                    JSONObject popupObject = popupConfig.getJSONObject(i);
                    JSONObject layout = popupObject.optJSONObject("layout");
                    if(layout != null) {
                        String cellName = layout.optString("cell");
                        cellManager.watchCell(cellName);
                    }
                    // The "content" string is resolved with no content node and then used,
                    // together with the optional "itemcontentkey", to fetch this popup's item
                    // list.
                    String content = BindingResolver.resolveTextFromString(getActivity(), o.optString("content"), null);

                    String arrayKey = popupObject.optString("itemcontentkey", null);
                    ContentArray arr = getContentList(content, arrayKey);
                    ActionItemConfig p = new ActionItemConfig(getActivity(), arr, popupObject, this.getViewMode());
                    popups.add(p);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Could not parse popup", e);
                }
            }
        }
    }

    private void showNextPopup() {
        if(popups.size() > 0) {
            container.removeAllViews();
            // skip popups that have no items
            for(int i = 0; i < popups.size(); i++) {
                // The loop steps at most once per popup; with item counts [0, 3, 0] and
                // currentIndex 2 it moves 2 → 0 → 1 and stops at 1.
                if(popups.get(currentIndex).getItemCount() != 0) {
                    break;
                }
                currentIndex = (currentIndex + 1) % popups.size();
            }
            final ActionItemConfig popup = popups.get(currentIndex);
            final ContentNode node = popup.nextItem();
            // A null item ends the cycle: the timers stop and the container is hidden until
            // restart or onResume calls this method again.
            if(node == null) {
                hasNextPopup = false;
                cancelTimers();
                container.setVisibility(View.GONE);
                return;
            }

            hasNextPopup = true;
            // When createNamedView returns null, the container stays empty but the exit is still
            // scheduled below, so the rotation goes on.
            final View popupView = ActionHandlerProvider.getActionHandler(getActivity()).createNamedView(getActivity(), container, popup.getCell(), LayoutIds.popupLayout, popup.getBindings(), node, null);

            if(popupView != null) {
                container.addView(popupView);

                if (popup.getAction() != null) {
                    popupView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popup.perform(getActivity());
                        }
                    });
                }
            }
            // Replaces the display timer without starting it; the enter animation's end starts it.
            // For example, upPeriod 5 gives a 5000 ms timer whose tick interval equals its length.
            scheduleExit((int) (upPeriod*1000));
            // Advances after the popup is prepared so the next call starts from the following one;
            // with 3 popups, index 2 wraps to 0.
            currentIndex = (currentIndex + 1) % popups.size();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The countdowns stop while the fragment is paused; onResume does not resume them but
        // enters a freshly prepared popup.
        cancelTimers();
    }

    private void cancelTimers() {
        if(pauseTimer != null) {
            this.pauseTimer.cancel();
        }
        if(this.displayTimer != null) {
            this.displayTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Prepares a popup on every resume, so coming back to the fragment moves the rotation
        // forward.
        showNextPopup();

        if(popups.size() > 0 && hasNextPopup) {
            container.startAnimation(enterAnimation);
        }
    }

    private void scheduleExit(int ms) {
        // Only builds the timer; callers decide when to start it.
        displayTimer = new CountDownTimer(ms, ms) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                container.startAnimation(exitAnimation);
            }
        };
    }

    /**
     * Reloads both animations and attaches the shared listener to them again, then builds the
     * pause timer from downPeriod. The cast truncates, so downPeriod 2.5 gives 2500 ms.
     */
    private void setupTimers(){
        if(popups.size() > 0) {
            this.container.setVisibility(View.VISIBLE);
        } else {
            //we don't have any popups so we won't need to show and hide the container
            this.container.setVisibility(View.GONE);
        }
        exitAnimation = AnimationUtils.loadAnimation(getActivity(), AnimationRes.exitAnimation);
        enterAnimation = AnimationUtils.loadAnimation(getActivity(), AnimationRes.enterAnimation);

        exitAnimation.setAnimationListener(animationListener);
        enterAnimation.setAnimationListener(animationListener);

        pauseTimer = new CountDownTimer((long)(1000*this.downPeriod), (long)(1000*this.downPeriod)) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                container.startAnimation(enterAnimation);
            }
        };
        scheduleExit((int) (downPeriod*1000));
    }

    public static class PopupFragmentFactory implements FragmentFactory2 {

        @Override
        public ScreenMode getMode() {
            return ScreenMode.MASTER;
        }

        @Override
        public PopupFragment createFragment(Action action) {
            return BaseContentFragment.withAction(new PopupFragment(), action);
        }

    }
}
