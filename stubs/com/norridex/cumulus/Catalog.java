/*
 * Stand-in for the host application's API: a catalog, its record layout and its records.
 */
package com.norridex.cumulus;

import java.util.ArrayList;
import java.util.List;

public class Catalog
{
  private static int nextID = 1;

  final CumulusSession session;
  final List<Record> records = new ArrayList<Record>();
  final CatalogCollection catalogCollection = new CatalogCollection(this);
  private final int id;
  private final Layout recordLayout = new Layout();

  Catalog(CumulusSession session)
  {
    this.session = session;
    synchronized (Catalog.class)
    {
      this.id = nextID++;
    }
  }

  public int getID()
  {
    return id;
  }

  public Layout getRecordLayout()
  {
    return recordLayout;
  }
}
