/*
 * Stand-in for the host application's API: the host's menu bar, its items found by id.
 */
package com.norridex.cumulus.ui;

import java.util.HashMap;
import java.util.Map;

public class MenuBar
{
  private final Map<Integer, MenuItem> items = new HashMap<Integer, MenuItem>();

  MenuBar()
  {
  }

  /** Host part: adds an item with this id (enabled, no handler). */
  public MenuItem addMenuItem(int id)
  {
    MenuItem item = new MenuItem(id);
    items.put(Integer.valueOf(id), item);
    return item;
  }

  /** The item with this id, or null. */
  public MenuItem findMenuItem(int id)
  {
    return items.get(Integer.valueOf(id));
  }
}
