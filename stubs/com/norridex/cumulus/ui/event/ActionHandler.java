/*
 * Stand-in for the host application's API: the handler a menu item calls when it is chosen.
 */
package com.norridex.cumulus.ui.event;

import java.awt.event.ActionEvent;

public interface ActionHandler
{
  void handleAction(ActionEvent actionEvent);
}
