/*
 * Stand-in for the host application's API: JPEG helpers (size, rotation), done with javax.imageio.
 */
package com.norridex.cumulus;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Decodes images with javax.imageio into BufferedImage objects, turning read failures and
 * undecodable data into CumulusException, and encodes RGB images back to JPEG bytes with a quality
 * clamped to 0..1. rotateJpeg reduces the rotation to 0..3 (for example -1 gives 3), copies each
 * pixel into a new RGB image whose sides are swapped for odd turns, then writes JPEG bytes at
 * quality/10 to the output buffer. scale shrinks to fit with aspect kept, drawing over white.
 */
public class Pixmap
{
  public static class JPEGInfo
  {
    private final int width;
    private final int height;

    JPEGInfo(int width, int height)
    {
      this.width = width;
      this.height = height;
    }

    public int getWidth()
    {
      return width;
    }

    public int getHeight()
    {
      return height;
    }
  }

  public static JPEGInfo readJPEGInfoFromAsset(Asset asset) throws CumulusException
  {
    BufferedImage image = read(asset.getAsFile());
    return new JPEGInfo(image.getWidth(), image.getHeight());
  }

  /** Turns the JPEG by rotation x 90 degrees clockwise; quality on 0..10. */
  public static void rotateJpeg(InputDataStream in, OutputDataStream out, int rotation, int quality)
  {
    BufferedImage src = read(in.data, "the JPEG");
    int r = ((rotation % 4) + 4) % 4;
    int w = src.getWidth();
    int h = src.getHeight();
    BufferedImage dst = r % 2 == 1 ? new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB) : new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++)
    {
      for (int x = 0; x < w; x++)
      {
        int rgb = src.getRGB(x, y);
        if (r == 0)
        {
          dst.setRGB(x, y, rgb);
        }
        else if (r == 1)
        {
          dst.setRGB(h - 1 - y, x, rgb);
        }
        else if (r == 2)
        {
          dst.setRGB(w - 1 - x, h - 1 - y, rgb);
        }
        else
        {
          dst.setRGB(y, w - 1 - x, rgb);
        }
      }
    }
    byte[] data = jpeg(dst, quality / 10f);
    out.buffer.write(data, 0, data.length);
  }

  /** The image format's name in upper case ("JPEG", "PNG"), or null when no reader knows the file. */
  static String formatName(File file)
  {
    try (ImageInputStream in = ImageIO.createImageInputStream(file))
    {
      Iterator<ImageReader> readers = in != null ? ImageIO.getImageReaders(in) : null;
      if (readers != null && readers.hasNext())
      {
        return readers.next().getFormatName().toUpperCase(Locale.ROOT);
      }
    }
    catch (IOException e)
    {
      // not readable
    }
    return null;
  }

  static BufferedImage read(File file)
  {
    try
    {
      return read(Files.readAllBytes(file.toPath()), "the image " + file.getName());
    }
    catch (IOException e)
    {
      throw new CumulusException("Cannot read the image " + file.getName() + ": " + e.getMessage(), e);
    }
  }

  private static BufferedImage read(byte[] data, String what)
  {
    try
    {
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
      if (image != null)
      {
        return image;
      }
    }
    catch (IOException e)
    {
      throw new CumulusException("Cannot read " + what + ": " + e.getMessage(), e);
    }
    throw new CumulusException("Cannot read " + what);
  }

  /** An RGB copy scaled to fit maxWidth x maxHeight, aspect kept, never enlarged. */
  static BufferedImage scale(BufferedImage image, int maxWidth, int maxHeight)
  {
    double f = Math.min(1.0, Math.min((double) maxWidth / image.getWidth(), (double) maxHeight / image.getHeight()));
    int w = Math.max(1, (int) Math.round(image.getWidth() * f));
    int h = Math.max(1, (int) Math.round(image.getHeight() * f));
    BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = result.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, w, h);
    g.drawImage(image, 0, 0, w, h, null);
    g.dispose();
    return result;
  }

  /** JPEG bytes of an RGB image, compression quality 0..1. */
  static byte[] jpeg(BufferedImage image, float quality)
  {
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    param.setCompressionQuality(Math.max(0f, Math.min(1f, quality)));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes))
    {
      writer.setOutput(out);
      writer.write(null, new IIOImage(image, null, null), param);
    }
    catch (IOException e)
    {
      throw new CumulusException("Cannot write the JPEG: " + e.getMessage(), e);
    }
    finally
    {
      writer.dispose();
    }
    return bytes.toByteArray();
  }
}
