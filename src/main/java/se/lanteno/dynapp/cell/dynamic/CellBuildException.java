/*
 * Checked exception for failures while building a cell view, optionally carrying the underlying
 * cause.
 */
package se.lanteno.dynapp.cell.dynamic;

public class CellBuildException extends Exception {

    public CellBuildException(String message) {
        super(message);
    }

    public CellBuildException(String s, Throwable cause) {
        super(s, cause);
    }

}
