/*
 * Lets a config hand a pixel menu width to a view, as MenuCell.apply does with MenuIconView.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

public interface MenuWidthAware {
  void setMenuWidth(int width);
  int getMenuWidth();
}
