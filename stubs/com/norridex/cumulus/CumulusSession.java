/*
 * Stand-in for the host application's API: a session of the host with the catalogs it has open.
 */
package com.norridex.cumulus;

import com.norridex.cumulus.ui.RecordCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CumulusSession
{
  final List<Catalog> catalogs = new ArrayList<Catalog>();

  /**
   * Host part: a new session with one catalog holding a record per file, in the given order.
   * Returns a collection of all its records, none selected.
   */
  public static RecordCollection catalogFiles(File... files)
  {
    CumulusSession session = new CumulusSession();
    Catalog catalog = new Catalog(session);
    session.catalogs.add(catalog);
    for (File file : files)
    {
      catalog.records.add(new Record(catalog, catalog.records.size() + 1, file));
    }
    return new RecordCollection(session, session.catalogs, catalog.records);
  }
}
