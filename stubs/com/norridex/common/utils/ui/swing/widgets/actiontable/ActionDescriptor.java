/*
 * Replacement for the maker's utility library: an action shown as a button of an ActionTable, with
 * the selection it needs.
 */
package com.norridex.common.utils.ui.swing.widgets.actiontable;

import javax.swing.Action;

public class ActionDescriptor {
  private final Action action;
  private final boolean needsSelection;
  private final boolean allowsMultiple;

  /** An action for at most one selected row (when it needs a selection at all). */
  public ActionDescriptor(Action action, boolean needsSelection) {
    this(action, needsSelection, false);
  }

  /**
   * @param needsSelection whether the action is only enabled while rows are selected
   * @param allowsMultiple whether it stays enabled while several rows are selected
   */
  public ActionDescriptor(Action action, boolean needsSelection, boolean allowsMultiple) {
    this.action = action;
    this.needsSelection = needsSelection;
    this.allowsMultiple = allowsMultiple;
  }

  Action getAction() {
    return action;
  }

  /** Whether the action is usable with this many rows selected. */
  boolean isEnabledFor(int selectedRows) {
    if (!needsSelection) {
      return true;
    }
    return selectedRows == 1 || (selectedRows > 1 && allowsMultiple);
  }
}
