/*
 * Maps cache modes to string codes; fromValue returns the matching constant, and returns
 * TRANSACTION for an unknown code or null.
 */
package se.lanteno.dynapp.sync;

public enum CacheMode {

    VOLATILE("1"),

    TRANSACTION("2"),

    BULK("3");

    private String value;

    CacheMode(String value) {
        this.value = value;
    }

    public static CacheMode fromValue(String value) {
        for (CacheMode c : CacheMode.values()) {
            if (c.getValue().equals(value)) {
                return c;
            }
        }
        return TRANSACTION;
    }

    public String getValue() {
        return value;
    }

}
