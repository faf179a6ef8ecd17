package se.lanteno.dynapp.resources;

import se.lanteno.dynapp.R;

/**
 * Ids for R.menu: the toggle menus, layoutStart while the list shows, layoutEnd while the map shows.
 */
public final class MenuRes {
    public static final int layoutStart = R.menu.toggle_map;
    public static final int layoutEnd = R.menu.toggle_list;
}
