package se.lanteno.dynapp;

/**
 * Style resource ids.
 */
public final class StyleIds {
    public static final int form_dialog_theme = R.style.FormDialogTheme;
}
