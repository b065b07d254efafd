/*
 * Stand-in for the host application's API: new content for an asset, written to its file on close().
 */
package com.norridex.cumulus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class OutputDataStream
{
  private final File file;
  final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private boolean closed;

  OutputDataStream(File file)
  {
    this.file = file;
  }

  /** Writes the file when something was written; when nothing was, the file stays as it is. */
  public void close()
  {
    if (closed)
    {
      return;
    }
    closed = true;
    if (buffer.size() > 0)
    {
      try
      {
        Files.write(file.toPath(), buffer.toByteArray());
      }
      catch (IOException e)
      {
        throw new CumulusException("Cannot write " + file.getName() + ": " + e.getMessage(), e);
      }
    }
  }
}
