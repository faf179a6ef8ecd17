/*
 * Holds view ids of the generated R.id class as int constants. Most constants share the name of
 * the id they copy, but a few use another name, and two of them point at the same id, so a view
 * found under one of those names is also found under the other.
 */
package se.lanteno.dynapp.resources;

import se.lanteno.dynapp.R;

/**
 * Ids for R.id
 */
public final class IdRes {
    public static final int add = R.id.add;
    public static final int cameraPreview = R.id.cameraPreview;
    public static final int cancel = R.id.cancel;
    public static final int done = R.id.done;
    public static final int fragment = R.id.fragment;
    public static final int fragmentContainerId = R.id.fragmentContainerId;
    public static final int helptext = R.id.helptext;
    public static final int label = R.id.label;
    public static final int length = R.id.length;
    /**
     * Same value as toggleContainerId, because both read R.id.contentContainer.
     */
    public static final int map_fragment_container = R.id.contentContainer;
    /**
     * Holds R.id.tooltipContainer under a different name.
     */
    public static final int map_overlay = R.id.tooltipContainer;
    public static final int map_reset_button = R.id.map_reset_button;
    public static final int overlay = R.id.overlay;
    public static final int previewSurface = R.id.previewSurface;
    public static final int remove = R.id.remove;
    public static final int sight = R.id.sight;
    public static final int surface = R.id.surface;
    public static final int toggleContainerId = R.id.contentContainer;
    public static final int toggleMenuItemId = R.id.toggleMenuItemId;
    public static final int value = R.id.value;
}
