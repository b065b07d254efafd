/*
 * Stand-in for the host application's API: a record layout, the fields every record of a catalog has.
 * The fields are grouped into a few plain modules (see FieldListEntry).
 */
package com.norridex.cumulus;

public class Layout
{
  private static final GUID MODULE_RECORD = new GUID("{00000000-0000-4000-8000-000000000201}");
  private static final GUID MODULE_ASSET = new GUID("{00000000-0000-4000-8000-000000000202}");
  private static final GUID MODULE_IMAGE = new GUID("{00000000-0000-4000-8000-000000000203}");
  private static final GUID MODULE_EXIF = new GUID("{00000000-0000-4000-8000-000000000204}");

  /** Field types: 0 String, 1 Boolean, 2 Integer, 3 Double, 4 Date, 5 binary (thumbnail), 7 string list, 9 categories. */
  private final FieldDefinitions fieldDefinitions = new FieldDefinitions(new FieldDefinition[] {
      def(GUID.UID_REC_RECORD_NAME, "Record Name", 0, "Record", MODULE_RECORD, null),
      def(GUID.UID_REC_NOTES, "Notes", 0, "Record", MODULE_RECORD, null),
      def(GUID.UID_REC_CATEGORIES, "Categories", 9, "Record", MODULE_RECORD, null),
      def(GUID.UID_REC_ASSET_NAME, "Asset Name", 0, "Asset", MODULE_ASSET, null),
      def(GUID.UID_REC_ASSET_DATA_SIZE, "Data Size", 2, "Asset", MODULE_ASSET, null),
      def(GUID.UID_REC_ASSET_CREATION_DATE, "Asset Creation Date", 4, "Asset", MODULE_ASSET, null),
      def(GUID.UID_REC_FORMAT, "Format", 0, "Asset", MODULE_ASSET, null),
      def(GUID.UID_REC_WIDTH, "Width", 3, "Image", MODULE_IMAGE, null),
      def(GUID.UID_REC_HEIGHT, "Height", 3, "Image", MODULE_IMAGE, null),
      def(GUID.UID_REC_HORIZONTAL_RESOLUTION, "Horizontal Resolution", 3, "Image", MODULE_IMAGE, null),
      def(GUID.UID_REC_VERTICAL_RESOLUTION, "Vertical Resolution", 3, "Image", MODULE_IMAGE, null),
      def(GUID.UID_REC_THUMBNAIL, "Thumbnail", 5, "Image", MODULE_IMAGE, null),
      def(GUID.UID_REC_THUMBNAIL_ROTATION, "Thumbnail Rotation", 2, "Image", MODULE_IMAGE, null),
      def("{e174b821-623c-476b-a2bc-173725585e0a}", "Date Time Original", 4, null),
      def("{c8be2dca-f341-11d3-901c-0080ad80c556}", "Flash Mode", 7, new StringEnumList(
          "Flash did not fire", "Flash fired")),
      def("{af4b2e56-5f6a-11d2-8f20-0000c0e166dc}", "Focal Length", 3, null),
      def("{b78bb348-3cd2-464f-a420-49bfd694fffa}", "Exposure Time", 0, null),
      def("{c8be2dc5-f341-11d3-901c-0080ad80c556}", "Aperture", 0, null),
      def("{c8be2dd0-f341-11d3-901c-0080ad80c556}", "Metering Mode", 7, new StringEnumList(
          "Unknown", "Average", "Center weighted average", "Spot", "Multi-spot", "Pattern", "Partial")),
      def("{af4b2e4d-5f6a-11d2-8f20-0000c0e166dc}", "Camera Maker", 0, null),
      def("{af4b2e4e-5f6a-11d2-8f20-0000c0e166dc}", "Camera Model", 0, null),
      def("{af4b2e55-5f6a-11d2-8f20-0000c0e166dc}", "Subject Distance", 3, null)});

  Layout()
  {
  }

  private static FieldDefinition def(GUID uid, String name, int type, String module, GUID moduleUID, StringEnumList enums)
  {
    return new FieldDefinition(uid, name, type, module, moduleUID, enums);
  }

  private static FieldDefinition def(String uid, String name, int type, StringEnumList enums)
  {
    return new FieldDefinition(new GUID(uid), name, type, "EXIF", MODULE_EXIF, enums);
  }

  public FieldDefinitions getFieldDefinitions()
  {
    return fieldDefinitions;
  }
}
