package se.lanteno.dynapp.component.media;

public enum MediaType {
    IMAGE, VIDEO, BARCODE;

    /**
     * Matching ignores case, so "video" gives VIDEO; null or any unknown name falls back to IMAGE.
     */
    public static MediaType parse(String type) {
        if (type == null) {
            return IMAGE;
        }
        try {
            return valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            return IMAGE;
        }
    }
}
