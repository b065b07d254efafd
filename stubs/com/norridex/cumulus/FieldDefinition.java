/*
 * Stand-in for the host application's API: a field of a record layout (UID, English name, type code).
 */
package com.norridex.cumulus;

public class FieldDefinition
{
  private final GUID uid;
  private final String name;
  private final int type;
  final String moduleName;
  final GUID moduleUID;
  private final StringEnumList stringEnumList;

  FieldDefinition(GUID uid, String name, int type, String moduleName, GUID moduleUID, StringEnumList stringEnumList)
  {
    this.uid = uid;
    this.name = name;
    this.type = type;
    this.moduleName = moduleName;
    this.moduleUID = moduleUID;
    this.stringEnumList = stringEnumList;
  }

  public GUID getFieldUID()
  {
    return uid;
  }

  public String getName()
  {
    return name;
  }

  /** Every language gets the English name. */
  public String getName(int languageId)
  {
    return name;
  }

  public int getFieldType()
  {
    return type;
  }

  public int getValueInterpretation()
  {
    return 0;
  }

  /** The values of a string list field (type 7); an empty list for other fields. */
  public StringEnumList getStringEnumList()
  {
    return stringEnumList != null ? stringEnumList : new StringEnumList();
  }
}
