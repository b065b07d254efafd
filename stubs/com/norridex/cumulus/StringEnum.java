/*
 * Stand-in for the host application's API: one value of a string list field.
 */
package com.norridex.cumulus;

public class StringEnum
{
  private final String string;

  StringEnum(String string)
  {
    this.string = string;
  }

  public String getString()
  {
    return string;
  }
}
