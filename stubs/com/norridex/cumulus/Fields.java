/*
 * Stand-in for the host application's API: the fields of a record.
 */
package com.norridex.cumulus;

public class Fields
{
  private final Record record;

  Fields(Record record)
  {
    this.record = record;
  }

  /** Throws CumulusException for a field that is not in the record layout. */
  public Field getFieldByID(GUID uid) throws CumulusException
  {
    return new Field(record.value(uid));
  }
}
