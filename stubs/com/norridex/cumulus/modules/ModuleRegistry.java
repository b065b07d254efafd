/*
 * Stand-in for the host application's API: the registry of the host's modules and the record fields they offer.
 */
package com.norridex.cumulus.modules;

import com.norridex.cumulus.CumulusSession;
import com.norridex.cumulus.FieldList;

public class ModuleRegistry
{
  private static final ModuleRegistry INSTANCE = new ModuleRegistry();

  private ModuleRegistry()
  {
  }

  public static ModuleRegistry getInstance()
  {
    return INSTANCE;
  }

  /** The session's record fields, grouped into the modules Record, Asset, Image and EXIF. */
  public FieldList getAvailableRecordFields(CumulusSession session)
  {
    return new FieldList(session);
  }
}
