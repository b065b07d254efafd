/*
 * Stand-in for the host application's API: an asset, here a file (or a folder) on disk.
 */
package com.norridex.cumulus;

import java.io.File;

public class Asset
{
  private final File file;

  public Asset(CumulusSession session, File file)
  {
    this.file = file;
  }

  public File getAsFile()
  {
    return file;
  }

  public String getNameInContainer()
  {
    return file.getName();
  }

  /** Reads the whole file now. */
  public InputDataStream openInputDataStream()
  {
    return new InputDataStream(file);
  }

  /** Buffers what is written; the file is written on close(). */
  public OutputDataStream openOutputDataStream()
  {
    return new OutputDataStream(file);
  }
}
