/*
 * Stand-in for the host application's API: a catalog record for one image file, with its field values.
 */
package com.norridex.cumulus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Record
{
  private final Catalog catalog;
  private final int id;
  private final File file;
  private final Map<GUID, Object> values = new HashMap<GUID, Object>();

  /**
   * Name, data size and date always; format, size in inches at 72 dpi and a thumbnail that fits in
   * 128 pixels only when the file can be read as an image.
   */
  Record(Catalog catalog, int id, File file)
  {
    this.catalog = catalog;
    this.id = id;
    this.file = file;
    values.put(GUID.UID_REC_RECORD_NAME, file.getName());
    values.put(GUID.UID_REC_ASSET_NAME, file.getName());
    values.put(GUID.UID_REC_ASSET_DATA_SIZE, Integer.valueOf((int) file.length()));
    values.put(GUID.UID_REC_ASSET_CREATION_DATE, new Date(file.lastModified()));
    String format = Pixmap.formatName(file);
    if (format != null)
    {
      try
      {
        BufferedImage image = Pixmap.read(file);
        values.put(GUID.UID_REC_FORMAT, format);
        values.put(GUID.UID_REC_WIDTH, Double.valueOf(image.getWidth() / 72.0));
        values.put(GUID.UID_REC_HEIGHT, Double.valueOf(image.getHeight() / 72.0));
        values.put(GUID.UID_REC_HORIZONTAL_RESOLUTION, Double.valueOf(72.0));
        values.put(GUID.UID_REC_VERTICAL_RESOLUTION, Double.valueOf(72.0));
        values.put(GUID.UID_REC_THUMBNAIL, Pixmap.jpeg(Pixmap.scale(image, 128, 128), 0.8f));
      }
      catch (CumulusException e)
      {
        // not an image: the record keeps name, size and date
      }
    }
  }

  public int getID()
  {
    return id;
  }

  public Fields getFields()
  {
    return new Fields(this);
  }

  public Categories getCategories()
  {
    return new Categories((String[]) values.get(GUID.UID_REC_CATEGORIES));
  }

  public CatalogCollection getCatalogCollection()
  {
    return catalog.catalogCollection;
  }

  public AssetReference getAssetReference()
  {
    return new AssetReference(new Asset(catalog.session, file));
  }

  /** Host part: sets a field's value; null clears it. */
  public void setFieldValue(GUID uid, Object value)
  {
    definition(uid);
    if (value == null)
    {
      values.remove(uid);
    }
    else
    {
      values.put(uid, value);
    }
  }

  public File copyAssetTo(File dir)
  {
    File copy = new File(dir, file.getName());
    try
    {
      Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new CumulusException("Cannot copy " + file.getName() + ": " + e.getMessage(), e);
    }
    return copy;
  }

  /**
   * Writes a JPEG of the image, scaled to fit MaxWidth x MaxHeight (never enlarged), at JPEGQuality
   * 0..10, into the folder of dirAsset, named like the original with a .jpg extension. Options look
   * like "Format=JPEG Colorspace=RGB JPEGQuality=8 MaxWidth=800 MaxHeight=600".
   */
  public Asset convertAsset(Asset dirAsset, String options, GUID converter)
  {
    Map<String, String> params = new HashMap<String, String>();
    for (String option : options.trim().split("\\s+"))
    {
      int eq = option.indexOf('=');
      if (eq > 0)
      {
        params.put(option.substring(0, eq), option.substring(eq + 1));
      }
    }
    int quality;
    int maxWidth;
    int maxHeight;
    try
    {
      quality = params.containsKey("JPEGQuality") ? Integer.parseInt(params.get("JPEGQuality")) : 8;
      maxWidth = params.containsKey("MaxWidth") ? Integer.parseInt(params.get("MaxWidth")) : Integer.MAX_VALUE;
      maxHeight = params.containsKey("MaxHeight") ? Integer.parseInt(params.get("MaxHeight")) : Integer.MAX_VALUE;
    }
    catch (NumberFormatException e)
    {
      throw new CumulusException("Bad conversion options: " + options, e);
    }
    BufferedImage image = Pixmap.scale(Pixmap.read(file), maxWidth, maxHeight);
    File dir = dirAsset.getAsFile().isDirectory() ? dirAsset.getAsFile() : dirAsset.getAsFile().getParentFile();
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    File result = new File(dir, (dot > 0 ? name.substring(0, dot) : name) + ".jpg");
    try
    {
      Files.write(result.toPath(), Pixmap.jpeg(image, quality / 10f));
    }
    catch (IOException e)
    {
      throw new CumulusException("Cannot write " + result + ": " + e.getMessage(), e);
    }
    return new Asset(catalog.session, result);
  }

  /** The value of a field of the layout, null when it has none. */
  Object value(GUID uid)
  {
    definition(uid);
    return values.get(uid);
  }

  private FieldDefinition definition(GUID uid)
  {
    FieldDefinition definition = catalog.getRecordLayout().getFieldDefinitions().find(uid);
    if (definition == null)
    {
      throw new CumulusException("Field " + uid + " is not in the record layout");
    }
    return definition;
  }
}
