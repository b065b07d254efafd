/*
 * Stand-in for the host application's API: a manager over a list pack whose items have namedManagers
 * registered by name at their position; every change keeps the positions in step with the list.
 */
package com.norridex.cumulus.prefs;

import com.norridex.cumulus.utils.JPack;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ListPackManager extends BaseManager
{
  private final Map<String, BaseManager> namedManagers = new HashMap<String, BaseManager>();
  private final Map<String, Integer> positions = new HashMap<String, Integer>();

  public ListPackManager(JPack list, Saver saver)
  {
    super(list, saver);
  }

  protected void register(String name, int pos, BaseManager manager)
  {
    namedManagers.put(name, manager);
    positions.put(name, pos);
  }

  protected boolean isRegistered(String name)
  {
    return namedManagers.containsKey(name);
  }

  /**
   * @return the manager registered under name, or null
   */
  protected BaseManager getBaseManager(String name)
  {
    return namedManagers.get(name);
  }

  /**
   * @param nameHashCode hashCode() of a registered name
   * @return its position, or -1 when no registered name has that hash code
   */
  protected int getPos(int nameHashCode)
  {
    for (Map.Entry<String, Integer> e : positions.entrySet())
    {
      if (Objects.hashCode(e.getKey()) == nameHashCode)
      {
        return e.getValue();
      }
    }
    return -1;
  }

  /**
   * @return the position of the appended pack
   */
  protected int append(JPack pack)
  {
    int pos = coreData.countItems();
    coreData.insertPackageAt(pos, pack);
    return pos;
  }

  /**
   * Inserts at pos (kept within 0..size); registered items from pos on move one down.
   */
  protected void insert(JPack pack, int pos)
  {
    pos = Math.max(0, Math.min(pos, coreData.countItems()));
    for (Map.Entry<String, Integer> e : positions.entrySet())
    {
      if (e.getValue() >= pos)
      {
        e.setValue(e.getValue() + 1);
      }
    }
    coreData.insertPackageAt(pos, pack);
  }

  /**
   * Removes the item registered under name and its registration; unregistered names are ignored.
   */
  protected void remove(String name)
  {
    namedManagers.remove(name);
    Integer pos = positions.remove(name);
    if (pos != null && pos < coreData.countItems())
    {
      coreData.removeItemAt(pos);
      for (Map.Entry<String, Integer> e : positions.entrySet())
      {
        if (e.getValue() > pos)
        {
          e.setValue(e.getValue() - 1);
        }
      }
    }
  }

  protected void moveUp(int pos) throws JPack.NoSuchElementException
  {
    move(pos, Math.max(pos - 1, 0));
  }

  protected void moveUpToTop(int pos) throws JPack.NoSuchElementException
  {
    move(pos, 0);
  }

  protected void moveDown(int pos) throws JPack.NoSuchElementException
  {
    move(pos, Math.min(pos + 1, coreData.countItems() - 1));
  }

  protected void moveDownToEnd(int pos) throws JPack.NoSuchElementException
  {
    move(pos, coreData.countItems() - 1);
  }

  private void move(int from, int to) throws JPack.NoSuchElementException
  {
    if (from < 0 || from >= coreData.countItems())
    {
      throw new JPack.NoSuchElementException("No item at position " + from);
    }
    coreData.moveItem(from, to);
    for (Map.Entry<String, Integer> e : positions.entrySet())
    {
      int p = e.getValue();
      if (p == from)
      {
        e.setValue(to);
      }
      else if (from < to && p > from && p <= to)
      {
        e.setValue(p - 1);
      }
      else if (from > to && p >= to && p < from)
      {
        e.setValue(p + 1);
      }
    }
  }
}
