/*
 * Stand-in for the host application's API: the records of a catalog, looked up by ID.
 */
package com.norridex.cumulus;

public class Records
{
  private final Catalog catalog;

  Records(Catalog catalog)
  {
    this.catalog = catalog;
  }

  public Record getRecordByID(int id) throws CumulusException
  {
    for (Record record : catalog.records)
    {
      if (record.getID() == id)
      {
        return record;
      }
    }
    throw new CumulusException("No record with ID " + id);
  }
}
