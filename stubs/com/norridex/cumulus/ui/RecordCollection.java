/*
 * Stand-in for the host application's API: records of a session's catalogs, in order, with a selection.
 */
package com.norridex.cumulus.ui;

import com.norridex.cumulus.Catalog;
import com.norridex.cumulus.CumulusSession;
import com.norridex.cumulus.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class RecordCollection
{
  private final CumulusSession session;
  private final List<Catalog> catalogs;
  private final List<Record> records;
  private final TreeSet<Integer> selected = new TreeSet<Integer>();

  /** Made by CumulusSession.catalogFiles and getSelectedRecords(); nothing selected. */
  public RecordCollection(CumulusSession session, List<Catalog> catalogs, List<Record> records)
  {
    this.session = session;
    this.catalogs = new ArrayList<Catalog>(catalogs);
    this.records = new ArrayList<Record>(records);
  }

  public CumulusSession getCumulusSession()
  {
    return session;
  }

  public int countCatalogs()
  {
    return catalogs.size();
  }

  public Catalog getCatalog(int index)
  {
    return catalogs.get(index);
  }

  public int[] getCatalogIDs()
  {
    int[] ids = new int[catalogs.size()];
    for (int i = 0; i < ids.length; i++)
    {
      ids[i] = catalogs.get(i).getID();
    }
    return ids;
  }

  public int countRecords()
  {
    return records.size();
  }

  public Record getRecord(int index)
  {
    return records.get(index);
  }

  /** A new collection of the selected records, in collection order. */
  public RecordCollection getSelectedRecords()
  {
    List<Record> result = new ArrayList<Record>();
    for (Integer index : selected)
    {
      result.add(records.get(index.intValue()));
    }
    return new RecordCollection(session, catalogs, result);
  }

  /** Host part: selects every record and tells the selection listeners. */
  public void selectAll()
  {
    int[] all = new int[records.size()];
    for (int i = 0; i < all.length; i++)
    {
      all[i] = i;
    }
    select(all);
  }

  /** Host part: selects exactly these records (by index) and tells the selection listeners. */
  public void select(int... indices)
  {
    for (int index : indices)
    {
      if (index < 0 || index >= records.size())
      {
        throw new IndexOutOfBoundsException("No record at " + index);
      }
    }
    selected.clear();
    for (int index : indices)
    {
      selected.add(Integer.valueOf(index));
    }
    Application.getInstance().fireSelectionChanged(this);
  }
}
