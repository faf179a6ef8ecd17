/*
 * Checked exception raised when no configuration exists for a requested cell name.
 */
package se.lanteno.dynapp.cell.dynamic;

public class CellNotFoundException extends Exception {
    public CellNotFoundException(String s) {
        super(s);
    }
}
