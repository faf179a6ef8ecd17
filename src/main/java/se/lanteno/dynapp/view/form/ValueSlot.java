package se.lanteno.dynapp.view.form;

/**
 * Special class for holding an Object, but only allow it to be set once
 * Additionally it allows to match the contained value to another object
 */
public class ValueSlot {

    /**
     * A slot set with null is still locked; later setOnce calls are ignored.
     */
    private Object value;
    private boolean initialized = false;

    /**
     * Null-safe equality: two nulls match, a null and a non-null never do.
     */
    public boolean matches(Object other) {
        if (value == null && other == null) return true;
        if (value != null && other != null && value.equals(other)) return true;
        return false;
    }

    /**
     * Only sets the value if it has not already been set
     *
     * @param newValue the new value to assign
     */
    public void setOnce(Object newValue) {
        if (!initialized) {
            value = newValue;
            initialized = true;
        }
    }
}
