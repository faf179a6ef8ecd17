/*
 * Holds layout ids of the generated R.layout class as int constants, each named after its layout
 * file.
 */
package se.lanteno.dynapp.resources;

import se.lanteno.dynapp.R;

/**
 * Ids for R.layout
 */
public final class LayoutRes {
    public static final int arMeasure = R.layout.ar_measure;
    public static final int barcodeContent = R.layout.barcode_content;
    public static final int barcodeField = R.layout.barcode_field;
    public static final int cameraView = R.layout.camera_view;
    public static final int captureDialog = R.layout.capture_dialog;
    public static final int cellContainer = R.layout.cell_container;
    public static final int infoWindow = R.layout.info_window;
    /**
     * Has the same name as IdRes.map_reset_button, but this one is a layout id, not that view id.
     */
    public static final int map_reset_button = R.layout.map_reset_button;
    public static final int toggleLayout = R.layout.toggle_layout;
}
