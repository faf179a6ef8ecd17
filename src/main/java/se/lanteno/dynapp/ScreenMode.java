/*
 * Eight screen modes as plain constants, with no fields or methods.
 */
package se.lanteno.dynapp;

public enum ScreenMode {
    MASTER,
    DETAIL,
    FULLSCREEN,
    DIALOG,
    CONTAINED,
    DEFAULT,
    DRAWER, UNKNOWN
}
