/*
 * Stand-in for the host application's API: the field definitions of a record layout.
 */
package com.norridex.cumulus;

public class FieldDefinitions
{
  private final FieldDefinition[] definitions;

  FieldDefinitions(FieldDefinition[] definitions)
  {
    this.definitions = definitions;
  }

  public int countFieldDefinitions()
  {
    return definitions.length;
  }

  public FieldDefinition getFieldDefinition(int index)
  {
    return definitions[index];
  }

  /** The definition with this UID, or null when the layout has no such field. */
  FieldDefinition find(GUID uid)
  {
    for (FieldDefinition definition : definitions)
    {
      if (definition.getFieldUID().equals(uid))
      {
        return definition;
      }
    }
    return null;
  }
}
