/*
 * Stand-in for the host application's API: typed options over a record pack, with sub-managers
 * whose packs are nested under a key.
 */
package com.norridex.cumulus.prefs;

import com.norridex.cumulus.GUID;
import com.norridex.cumulus.utils.JPack;

import java.util.HashMap;
import java.util.Map;

public class BaseManager
{
  protected JPack coreData;
  protected Saver saver;
  private final Map<Integer, BaseManager> managers = new HashMap<Integer, BaseManager>();

  public BaseManager(JPack pack, Saver saver)
  {
    this.coreData = pack;
    this.saver = saver;
  }

  public JPack getPack()
  {
    return coreData;
  }

  /**
   * Stored as an int; any positive int reads as true.
   */
  protected boolean getOption(int key, boolean defaultValue)
  {
    try
    {
      return coreData.getInt(key) > 0;
    }
    catch (JPack.NoSuchElementException e)
    {
      return defaultValue;
    }
  }

  protected int getOption(int key, int defaultValue)
  {
    try
    {
      return coreData.getInt(key);
    }
    catch (JPack.NoSuchElementException e)
    {
      return defaultValue;
    }
  }

  protected String getOption(int key, String defaultValue)
  {
    try
    {
      return coreData.getString(key);
    }
    catch (JPack.NoSuchElementException e)
    {
      return defaultValue;
    }
  }

  protected GUID getOption(int key, GUID defaultValue)
  {
    try
    {
      return coreData.getGUID(key);
    }
    catch (JPack.NoSuchElementException e)
    {
      return defaultValue;
    }
  }

  protected void setOption(int key, boolean value)
  {
    coreData.putInt(key, value ? 1 : 0);
  }

  protected void setOption(int key, int value)
  {
    coreData.putInt(key, value);
  }

  /**
   * null removes the item.
   */
  protected void setOption(int key, String value)
  {
    if (value == null)
    {
      coreData.removeItem(key);
    }
    else
    {
      coreData.putString(key, value);
    }
  }

  /**
   * null removes the item.
   */
  protected void setOption(int key, GUID value)
  {
    if (value == null)
    {
      coreData.removeItem(key);
    }
    else
    {
      coreData.putGUID(key, value);
    }
  }

  /**
   * Records the manager and nests its pack in this pack under key.
   */
  protected void register(int key, BaseManager manager)
  {
    managers.put(key, manager);
    coreData.putPackage(key, manager.getPack());
  }

  /**
   * @return the manager registered under key, or null
   */
  protected BaseManager getBaseManager(int key)
  {
    return managers.get(key);
  }
}
