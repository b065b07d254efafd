/*
 * Stand-in for the host application's API: the values of a string list field, by ID (0, 1, ...).
 */
package com.norridex.cumulus;

public class StringEnumList
{
  private final String[] strings;

  StringEnumList(String... strings)
  {
    this.strings = strings;
  }

  /** The language is ignored: every value is in English. */
  public StringEnum getStringByID(int id, int languageId)
  {
    if (id < 0 || id >= strings.length)
    {
      throw new CumulusException("No string with ID " + id);
    }
    return new StringEnum(strings[id]);
  }
}
