/*
 * Stand-in for the host application's API: the registry general plug-ins register with.
 */
package com.norridex.cumulus.modules.ejpregistries.general;

public interface GeneralEJPRegistry
{
  void register(GeneralEJP ejp);
}
