/*
 * Replacement for the maker's utility library: small Swing helpers (centring a window, a labelled
 * separator, a row of equal buttons).
 */
package com.norridex.common.utils.ui.swing.helper;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class ComponentHelper {
  private ComponentHelper() {
  }

  /** Centres the window over its owner when that is showing, else on the screen. */
  public static void centerWindow(Window window) {
    Window owner = window.getOwner();
    window.setLocationRelativeTo(owner != null && owner.isShowing() ? owner : null);
  }

  /** The label followed by a horizontal separator filling the rest of the row. */
  public static Component createSeparator(JLabel label) {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    panel.add(new JSeparator(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
    return panel;
  }

  /** A row of the buttons, all as wide as the widest. */
  public static Component createButtonGroup(JButton[] buttons) {
    JPanel panel = new JPanel(new GridLayout(1, buttons.length, 5, 0));
    for (int i = 0; i < buttons.length; i++) {
      panel.add(buttons[i]);
    }
    return panel;
  }
}
