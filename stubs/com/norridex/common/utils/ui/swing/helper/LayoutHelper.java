/*
 * Replacement for the maker's utility library: adds a component to a GridBagLayout container in one
 * call.
 */
package com.norridex.common.utils.ui.swing.helper;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class LayoutHelper {
  private LayoutHelper() {
  }

  /**
   * Fills gbc with the given values, sets them for c in gbl and adds c to container (whose layout
   * is gbl). fill and anchor take GridBagConstraints constants.
   */
  public static void setGridBagConstraintsAndAdd(Container container, Component c, GridBagLayout gbl,
      GridBagConstraints gbc, Insets insets, int x, int y, int width, int height, int fill, int anchor,
      double weightx, double weighty) {
    gbc.insets = insets;
    gbc.gridx = x;
    gbc.gridy = y;
    gbc.gridwidth = width;
    gbc.gridheight = height;
    gbc.fill = fill;
    gbc.anchor = anchor;
    gbc.weightx = weightx;
    gbc.weighty = weighty;
    gbl.setConstraints(c, gbc);
    container.add(c);
  }
}
