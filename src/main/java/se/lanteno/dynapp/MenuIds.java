package se.lanteno.dynapp;

/**
 * Options menu resource ids.
 */
public final class MenuIds {
    public static final int booking_menu = R.menu.booking_menu;
    public static final int searchMenu = R.menu.search_menu;
    public static final int shareMenu = R.menu.share_menu;
    public static final int textSizeMenu = R.menu.text_size_menu;
    public static final int webDetail = R.menu.web_detail;
}
