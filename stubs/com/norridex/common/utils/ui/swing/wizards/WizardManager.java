/*
 * Replacement for the maker's utility library: holds a wizard's pages in order, the data map the
 * pages share and the dialog showing them.
 */
package com.norridex.common.utils.ui.swing.wizards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WizardManager {
  final List<WizardPanel> pages = new ArrayList<WizardPanel>();
  final Map data = new HashMap();
  private WizardDialog wizardDialog;

  public WizardManager() {
  }

  /** Appends a page; pages are shown in the order they were added. */
  public void add(WizardPanel panel) {
    panel.wizardManager = this;
    pages.add(panel);
  }

  /** The dialog, or null before the WizardDialog has been created. */
  public WizardDialog getWizardDialog() {
    return wizardDialog;
  }

  void setWizardDialog(WizardDialog wizardDialog) {
    this.wizardDialog = wizardDialog;
  }

  /** Re-reads the current page's header, button labels and allow* states. */
  public void revalidate() {
    if (wizardDialog != null) {
      wizardDialog.updateFromPage();
    }
  }
}
