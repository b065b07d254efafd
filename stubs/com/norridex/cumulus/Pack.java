/*
 * Stand-in for the host application's API: the pack the host hands to plug-ins (a record pack in
 * the same format as JPack).
 */
package com.norridex.cumulus;

import com.norridex.cumulus.utils.JPack;

public class Pack extends JPack
{
  /**
   * An empty record pack.
   */
  public Pack()
  {
    super(false);
  }

  public Pack(byte[] data)
  {
    super(data);
  }

  public int getInt(int key) throws CumulusException
  {
    try
    {
      return super.getInt(key);
    }
    catch (JPack.NoSuchElementException e)
    {
      throw new CumulusException(e.getMessage(), e);
    }
  }
}
