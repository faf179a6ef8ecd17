/*
 * Interface for cells that scroll to an x,y offset and accept a position list and a configuration
 * string.
 */
package se.lanteno.dynapp.cell.dynamic;

import se.lanteno.dynapp.content.ContentArray;

public interface ScrollableCell {

    void scrollTo(double x, double y);

    void setPositionList(ContentArray positions);

    void setConfig(String jsonData);
}
