package se.lanteno.dynapp.statistics;

import java.util.Date;

import org.json.JSONObject;

/**
 * Receiver for statistics events. A null time lets the implementation choose the timestamp.
 */
public interface StatsSink {

    /**
     * Record an action
     * 
     * @param action
     *            the type of action
     * @param parameter
     *            parameter
     * @param title
     *            the title
     * @param time
     *            time of the action, may be null
     */
    void recordAction(String action, String parameter, String title, Date time);

    /**
     * Record an event with JSON data
     * 
     * @param identifier
     *            identifier
     * @param json
     *            Json data
     * @param time
     *            time of the event, may be null
     */
    void recordJson(String identifier, JSONObject json, Date time);

    /**
     * 
     * @param type
     *            type
     * @param value
     *            value
     * @param time
     *            time of the event, may be null
     */
    void recordTimed(String type, String value, Date time);

}
