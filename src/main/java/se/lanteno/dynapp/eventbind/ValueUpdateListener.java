/*
 * Callback through which a DynamicView hands a new string value to ValueEventBinding.
 */
package se.lanteno.dynapp.eventbind;

public interface ValueUpdateListener {
    void onValueUpdated(String aValue);
}
