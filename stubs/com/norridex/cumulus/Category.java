/*
 * Stand-in for the host application's API: a category, by name.
 */
package com.norridex.cumulus;

public class Category
{
  private final String name;

  Category(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
