/*
 * Stand-in for the host application's API: a record field offered by a module.
 */
package com.norridex.cumulus;

public class FieldListEntry
{
  private final FieldDefinition definition;

  FieldListEntry(FieldDefinition definition)
  {
    this.definition = definition;
  }

  public GUID getFieldUID()
  {
    return definition.getFieldUID();
  }

  public String getName()
  {
    return definition.getName();
  }

  public String getName(int languageId)
  {
    return definition.getName(languageId);
  }

  public int getFieldType()
  {
    return definition.getFieldType();
  }

  public int getValueInterpretation()
  {
    return definition.getValueInterpretation();
  }

  public String getModuleName()
  {
    return definition.moduleName;
  }

  public String getModuleName(int languageId)
  {
    return definition.moduleName;
  }

  public GUID getModuleClassUID()
  {
    return definition.moduleUID;
  }
}
