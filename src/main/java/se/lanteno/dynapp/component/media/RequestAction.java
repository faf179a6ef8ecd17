package se.lanteno.dynapp.component.media;

public enum RequestAction {
    START, UNKNOWN;

    /**
     * Case is ignored, so "start" gives START; null or any other keyword gives UNKNOWN, which
     * CaptureComponent logs and rejects.
     */
    public static RequestAction parse(String keyword) {
        if (keyword == null) {
            return UNKNOWN;
        }
        try {
            return valueOf(keyword.toUpperCase());
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
