/*
 * Stand-in for the host application's API: a general plug-in (EJP) as the host sees it.
 */
package com.norridex.cumulus.modules.ejpregistries.general;

import com.norridex.cumulus.modules.ejpregistries.EJPPreferencePanel;

public interface GeneralEJP
{
  String getID();

  String getName();

  EJPPreferencePanel getPreferencePanel();
}
