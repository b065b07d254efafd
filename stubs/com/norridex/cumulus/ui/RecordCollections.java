/*
 * Stand-in for the host application's API: the record collections open in the host.
 */
package com.norridex.cumulus.ui;

import java.util.ArrayList;
import java.util.List;

public class RecordCollections
{
  private final List<RecordCollection> collections = new ArrayList<RecordCollection>();

  RecordCollections()
  {
  }

  void add(RecordCollection rc)
  {
    collections.add(rc);
  }

  public int countRecordCollections()
  {
    return collections.size();
  }
}
