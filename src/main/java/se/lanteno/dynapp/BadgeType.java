package se.lanteno.dynapp;

/**
 * What a badge shows, named by the "type" of a badge configuration.
 */
public enum BadgeType {
    /** No badge. */
    NONE("none"),
    /** The unread count of one id. */
    UNREAD_COUNT("unread-count"),
    /** "1" while the item with the given key is unread. */
    ITEM("item"),
    /** The sum of the unread counts of a JSON array of ids. */
    GROUP_UNREAD_COUNT("group-unread-count"),
    /** The value as it is. */
    LITERAL("literal");

    private final String value;

    BadgeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The type with the given configuration value, NONE for null or an unknown value.
     */
    public static BadgeType fromValue(String value) {
        for (BadgeType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return NONE;
    }

    /**
     * Like fromValue, and also takes the constant's name, e.g. "UNREAD_COUNT".
     */
    public static BadgeType fromString(String text) {
        for (BadgeType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return fromValue(text);
    }
}
