/*
 * Stand-in for the host application's API: one field value of a record.
 */
package com.norridex.cumulus;

public class Field
{
  private final Object value;

  Field(Object value)
  {
    this.value = value;
  }

  public boolean getHasValue() throws CumulusException
  {
    return value != null;
  }

  /** Throws CumulusException when the field has no value. */
  public Object getValue() throws CumulusException
  {
    if (value == null)
    {
      throw new CumulusException("The field has no value");
    }
    return value;
  }
}
