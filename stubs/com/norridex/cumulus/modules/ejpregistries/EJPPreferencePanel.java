/*
 * Stand-in for the host application's API: a plug-in's page in the host's preferences dialog.
 */
package com.norridex.cumulus.modules.ejpregistries;

import com.norridex.cumulus.Pack;

import javax.swing.Icon;
import javax.swing.JPanel;

public interface EJPPreferencePanel
{
  String getName();

  Icon getIcon();

  /**
   * @param prefsPack the plug-in's stored preferences; savePreferences() writes into it
   */
  JPanel getPanel(Pack prefsPack);

  void savePreferences();
}
