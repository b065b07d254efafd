/*
 * Replacement for the maker's utility library: one page of a wizard, with overridable defaults.
 */
package com.norridex.common.utils.ui.swing.wizards;

import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JPanel;

public class WizardPanel extends JPanel {
  /** Set by WizardManager.add and before each initData, so the defaults can reach the dialog. */
  WizardManager wizardManager;

  public WizardPanel() {
    super();
  }

  public String getTitleHeader() {
    return "";
  }

  public String getTitleDescription() {
    return "";
  }

  public String getPreviousButtonLabel() {
    return "< Previous";
  }

  public String getNextButtonLabel() {
    return "Next >";
  }

  public String getCancelButtonLabel() {
    return "Cancel";
  }

  public boolean allowPrevious() {
    return true;
  }

  public boolean allowNext() {
    return true;
  }

  public boolean allowCancel() {
    return true;
  }

  /** When non-null, Next runs this instead of storing and moving on. */
  public Action getNextAction() {
    return null;
  }

  /** When non-null, Cancel runs this instead of closing the dialog. */
  public Action getCancelAction() {
    return null;
  }

  /** Called each time the page is shown. */
  public void initData(WizardManager wizardManager, Map data) {
  }

  /** Called when the user leaves the page with Next or Previous. */
  public void store(Map data) {
  }

  /**
   * The window's close box: acts as Cancel while Cancel is allowed (the cancel action, or closing);
   * when Cancel is not allowed it just closes the dialog.
   */
  public void handleWindowClosing() {
    Action cancel = allowCancel() ? getCancelAction() : null;
    if (cancel != null) {
      cancel.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "cancel"));
    } else if (wizardManager != null && wizardManager.getWizardDialog() != null) {
      wizardManager.getWizardDialog().close();
    }
  }
}
