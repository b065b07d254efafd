/*
 * Stand-in for the host application's API: a field or module UID, printed as
 * {xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx} in lower case and compared by value.
 */
package com.norridex.cumulus;

import java.util.UUID;

public class GUID
{
  public static final GUID UID_REC_RECORD_NAME = new GUID("{00000000-0000-4000-8000-000000000001}");
  public static final GUID UID_REC_ASSET_NAME = new GUID("{00000000-0000-4000-8000-000000000002}");
  public static final GUID UID_REC_ASSET_DATA_SIZE = new GUID("{00000000-0000-4000-8000-000000000003}");
  public static final GUID UID_REC_ASSET_CREATION_DATE = new GUID("{00000000-0000-4000-8000-000000000004}");
  public static final GUID UID_REC_FORMAT = new GUID("{00000000-0000-4000-8000-000000000005}");
  public static final GUID UID_REC_WIDTH = new GUID("{00000000-0000-4000-8000-000000000006}");
  public static final GUID UID_REC_HEIGHT = new GUID("{00000000-0000-4000-8000-000000000007}");
  public static final GUID UID_REC_HORIZONTAL_RESOLUTION = new GUID("{00000000-0000-4000-8000-000000000008}");
  public static final GUID UID_REC_VERTICAL_RESOLUTION = new GUID("{00000000-0000-4000-8000-000000000009}");
  public static final GUID UID_REC_THUMBNAIL = new GUID("{00000000-0000-4000-8000-00000000000a}");
  public static final GUID UID_REC_THUMBNAIL_ROTATION = new GUID("{00000000-0000-4000-8000-00000000000b}");
  public static final GUID UID_REC_NOTES = new GUID("{00000000-0000-4000-8000-00000000000c}");
  public static final GUID UID_REC_CATEGORIES = new GUID("{00000000-0000-4000-8000-00000000000d}");
  public static final GUID UID_AS_PIXEL_CONVERTER = new GUID("{00000000-0000-4000-8000-000000000100}");

  private final UUID uuid;

  public GUID()
  {
    this.uuid = UUID.randomUUID();
  }

  public GUID(String text)
  {
    String s = text.trim();
    if (s.startsWith("{") && s.endsWith("}"))
    {
      s = s.substring(1, s.length() - 1);
    }
    this.uuid = UUID.fromString(s);
  }

  public String toString()
  {
    return "{" + uuid.toString().toLowerCase() + "}";
  }

  public boolean equals(Object o)
  {
    return o instanceof GUID && ((GUID) o).uuid.equals(uuid);
  }

  public int hashCode()
  {
    return uuid.hashCode();
  }
}
