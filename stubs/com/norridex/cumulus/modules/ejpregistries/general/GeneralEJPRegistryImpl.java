/*
 * Stand-in for the host application's API: the registry of general plug-ins and their stored
 * preferences, one file <id>.pack per plug-in in the folder named by the system property
 * cumulus.prefs.dir (default <user.home>/.cumulus-standin/prefs).
 */
package com.norridex.cumulus.modules.ejpregistries.general;

import com.norridex.cumulus.CumulusException;
import com.norridex.cumulus.CumulusSession;
import com.norridex.cumulus.Pack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeneralEJPRegistryImpl implements GeneralEJPRegistry
{
  private static final GeneralEJPRegistryImpl instance = new GeneralEJPRegistryImpl();

  private final List<GeneralEJP> ejps = new ArrayList<GeneralEJP>();

  public static GeneralEJPRegistryImpl getInstance()
  {
    return instance;
  }

  public synchronized void register(GeneralEJP ejp)
  {
    ejps.add(ejp);
  }

  /**
   * @return the registered plug-ins in registration order
   */
  public synchronized List<GeneralEJP> getRegisteredEJPs()
  {
    return Collections.unmodifiableList(new ArrayList<GeneralEJP>(ejps));
  }

  private static File prefsFile(String id)
  {
    String dir = System.getProperty("cumulus.prefs.dir",
        System.getProperty("user.home") + File.separator + ".cumulus-standin" + File.separator + "prefs");
    return new File(dir, id + ".pack");
  }

  /**
   * @param session ignored
   * @return the stored preferences of the plug-in, or an empty record pack
   */
  public Pack getPreferences(CumulusSession session, String id)
  {
    File file = prefsFile(id);
    if (!file.isFile())
    {
      return new Pack();
    }
    try
    {
      return new Pack(Files.readAllBytes(file.toPath()));
    }
    catch (IOException e)
    {
      throw new CumulusException("Preferences not readable: " + file, e);
    }
  }

  /**
   * @param session ignored
   */
  public void setPreferences(CumulusSession session, String id, Pack prefs)
  {
    File file = prefsFile(id);
    try
    {
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), prefs.getData());
    }
    catch (IOException e)
    {
      throw new CumulusException("Preferences not written: " + file, e);
    }
  }
}
