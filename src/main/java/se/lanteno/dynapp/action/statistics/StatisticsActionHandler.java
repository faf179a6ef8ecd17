package se.lanteno.dynapp.action.statistics;

import android.content.Context;

import se.lanteno.dynapp.Action;

/**
 * Contract for actions that report statistics. The implementation chooses between recording a
 * custom event and recording the action itself.
 */
public interface StatisticsActionHandler {

    /**
     * Handles the request to send statistics.
     * Either records the "event" object of Action.getStatistics as a custom
     * event, or records the action itself, depending on what
     * Action.getStatistics contains.
     * @param context to resolve the binding context
     * @param action to record the statistics
     */
    void handle (Context context, Action action);
}
