/*
 * Checked exception for layouts that could not be loaded or parsed, keeping the cause.
 */
package se.lanteno.dynapp.cell.dynamic;

public class LayoutException extends Exception {
    public LayoutException(String s, Throwable e) {
        super(s, e);
    }
}
