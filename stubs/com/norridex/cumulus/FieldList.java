/*
 * Stand-in for the host application's API: a list of record fields with the modules they come from.
 */
package com.norridex.cumulus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldList
{
  private final List<FieldListEntry> entries = new ArrayList<FieldListEntry>();

  /** The record fields of every catalog of the session, each UID once. */
  public FieldList(CumulusSession session)
  {
    Map<GUID, FieldDefinition> fields = new LinkedHashMap<GUID, FieldDefinition>();
    for (Catalog catalog : session.catalogs)
    {
      FieldDefinitions definitions = catalog.getRecordLayout().getFieldDefinitions();
      for (int i = 0; i < definitions.countFieldDefinitions(); i++)
      {
        FieldDefinition definition = definitions.getFieldDefinition(i);
        fields.put(definition.getFieldUID(), definition);
      }
    }
    for (FieldDefinition definition : fields.values())
    {
      entries.add(new FieldListEntry(definition));
    }
  }

  public int countFieldListEntries()
  {
    return entries.size();
  }

  public FieldListEntry getFieldListEntry(int index)
  {
    return entries.get(index);
  }
}
