/*
 * Stand-in for the host application's API: the content of an asset, read when it is opened.
 */
package com.norridex.cumulus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class InputDataStream
{
  final byte[] data;

  InputDataStream(File file)
  {
    try
    {
      data = Files.readAllBytes(file.toPath());
    }
    catch (IOException e)
    {
      throw new CumulusException("Cannot read " + file.getName() + ": " + e.getMessage(), e);
    }
  }

  public void close()
  {
  }
}
