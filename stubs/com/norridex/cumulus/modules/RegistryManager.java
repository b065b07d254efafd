/*
 * Stand-in for the host application's API: access to the host's plug-in registries.
 */
package com.norridex.cumulus.modules;

import com.norridex.cumulus.modules.ejpregistries.general.GeneralEJPRegistry;
import com.norridex.cumulus.modules.ejpregistries.general.GeneralEJPRegistryImpl;

public class RegistryManager
{
  private static final RegistryManager instance = new RegistryManager();

  public static RegistryManager getInstance()
  {
    return instance;
  }

  public GeneralEJPRegistry getGeneralEJPRegistry()
  {
    return GeneralEJPRegistryImpl.getInstance();
  }
}
