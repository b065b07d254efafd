/*
 * Stand-in for the host application's API: the categories a record is in.
 */
package com.norridex.cumulus;

public class Categories
{
  private final String[] names;

  Categories(String[] names)
  {
    this.names = names != null ? names : new String[0];
  }

  public int countCategories()
  {
    return names.length;
  }

  public Category getCategory(int index)
  {
    return new Category(names[index]);
  }
}
