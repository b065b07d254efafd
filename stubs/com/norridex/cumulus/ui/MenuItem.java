/*
 * Stand-in for the host application's API: a menu item with an action handler.
 */
package com.norridex.cumulus.ui;

import com.norridex.cumulus.ui.event.ActionHandler;

import java.awt.event.ActionEvent;

public class MenuItem
{
  private final int id;
  private ActionHandler actionHandler;
  private boolean enabled = true;

  MenuItem(int id)
  {
    this.id = id;
  }

  public void setActionHandler(ActionHandler actionHandler)
  {
    this.actionHandler = actionHandler;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  /** Host part: the user chooses the item; the handler is called only when enabled and set. */
  public void choose()
  {
    if (enabled && actionHandler != null)
    {
      actionHandler.handleAction(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, String.valueOf(id)));
    }
  }
}
