/*
 * Stand-in for the host application's API: a pack, i.e. a record pack (items by int key) or a list
 * pack (items by position) of int, String, GUID or nested pack items, serialised to bytes.
 */
package com.norridex.cumulus.utils;

import com.norridex.cumulus.CumulusException;
import com.norridex.cumulus.GUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class JPack
{
  /**
   * Thrown when an item is absent or of another type.
   */
  public static class NoSuchElementException extends Exception
  {
    public NoSuchElementException(String message)
    {
      super(message);
    }
  }

  private final boolean list;
  // Sorted by key, so getData() writes the same bytes for the same content.
  private final TreeMap<Integer, Object> record = new TreeMap<Integer, Object>();
  private final List<Object> items = new ArrayList<Object>();

  protected JPack(boolean list)
  {
    this.list = list;
  }

  public JPack(byte[] data)
  {
    this(new DataInputStream(new ByteArrayInputStream(data)));
  }

  private JPack(DataInputStream in)
  {
    try
    {
      list = in.readBoolean();
      int n = in.readInt();
      for (int i = 0; i < n; i++)
      {
        int key = list ? 0 : in.readInt();
        Object value = readValue(in);
        if (list)
        {
          items.add(value);
        }
        else
        {
          record.put(key, value);
        }
      }
    }
    catch (IOException e)
    {
      throw new CumulusException("Unreadable pack data", e);
    }
  }

  public static JPack newRecordPack()
  {
    return new JPack(false);
  }

  public static JPack newListPack()
  {
    return new JPack(true);
  }

  /**
   * Four characters to an int, the first one in the highest byte.
   */
  public static int buildKey(String code)
  {
    int key = 0;
    for (int i = 0; i < code.length() && i < 4; i++)
    {
      key = (key << 8) | (code.charAt(i) & 0xFF);
    }
    return key;
  }

  private static String keyText(int key)
  {
    char[] c = new char[4];
    for (int i = 0; i < 4; i++)
    {
      c[i] = (char) ((key >>> (24 - 8 * i)) & 0xFF);
      if (c[i] < ' ' || c[i] > '~')
      {
        return String.valueOf(key);
      }
    }
    return "'" + new String(c) + "'";
  }

  public int countItems()
  {
    return list ? items.size() : record.size();
  }

  public boolean hasItem(int key)
  {
    return !list && record.containsKey(key);
  }

  private Object get(int key, Class<?> type) throws NoSuchElementException
  {
    Object value = list ? null : record.get(key);
    if (!type.isInstance(value))
    {
      throw new NoSuchElementException("No " + type.getSimpleName() + " item " + keyText(key));
    }
    return value;
  }

  public int getInt(int key) throws NoSuchElementException
  {
    return (Integer) get(key, Integer.class);
  }

  public String getString(int key) throws NoSuchElementException
  {
    return (String) get(key, String.class);
  }

  public GUID getGUID(int key) throws NoSuchElementException
  {
    return (GUID) get(key, GUID.class);
  }

  /**
   * The nested pack itself, not a copy.
   */
  public JPack getPackage(int key) throws NoSuchElementException
  {
    return (JPack) get(key, JPack.class);
  }

  public JPack getPackageAt(int pos) throws NoSuchElementException
  {
    List<Object> values = list ? items : new ArrayList<Object>(record.values());
    if (pos < 0 || pos >= values.size() || !(values.get(pos) instanceof JPack))
    {
      throw new NoSuchElementException("No pack at position " + pos);
    }
    return (JPack) values.get(pos);
  }

  private void put(int key, Object value)
  {
    if (list)
    {
      throw new CumulusException("Keyed item " + keyText(key) + " put into a list pack");
    }
    record.put(key, value);
  }

  public void putInt(int key, int value)
  {
    put(key, value);
  }

  public void putString(int key, String value)
  {
    put(key, value);
  }

  public void putGUID(int key, GUID value)
  {
    put(key, value);
  }

  public void putPackage(int key, JPack value)
  {
    put(key, value);
  }

  public void removeItem(int key)
  {
    record.remove(key);
  }

  private List<Object> listItems()
  {
    if (!list)
    {
      throw new CumulusException("Positional change of a record pack");
    }
    return items;
  }

  public void insertPackageAt(int pos, JPack value)
  {
    listItems().add(pos, value);
  }

  public void removeItemAt(int pos)
  {
    listItems().remove(pos);
  }

  /**
   * Takes the item at from out and puts it back so that it ends up at position to.
   */
  public void moveItem(int from, int to)
  {
    listItems().add(to, listItems().remove(from));
  }

  public byte[] getData()
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try
    {
      write(new DataOutputStream(bytes));
    }
    catch (IOException e)
    {
      throw new CumulusException("Pack not written", e);
    }
    return bytes.toByteArray();
  }

  private void write(DataOutputStream out) throws IOException
  {
    out.writeBoolean(list);
    out.writeInt(countItems());
    if (list)
    {
      for (Object value : items)
      {
        writeValue(out, value);
      }
    }
    else
    {
      for (Map.Entry<Integer, Object> e : record.entrySet())
      {
        out.writeInt(e.getKey());
        writeValue(out, e.getValue());
      }
    }
    out.flush();
  }

  private static void writeValue(DataOutputStream out, Object value) throws IOException
  {
    if (value instanceof Integer)
    {
      out.writeByte('I');
      out.writeInt((Integer) value);
    }
    else if (value instanceof JPack)
    {
      out.writeByte('P');
      ((JPack) value).write(out);
    }
    else
    {
      out.writeByte(value instanceof String ? 'S' : 'G');
      byte[] b = value.toString().getBytes(StandardCharsets.UTF_8);
      out.writeInt(b.length);
      out.write(b);
    }
  }

  private static Object readValue(DataInputStream in) throws IOException
  {
    int type = in.readByte();
    if (type == 'I')
    {
      return in.readInt();
    }
    if (type == 'P')
    {
      return new JPack(in);
    }
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    String s = new String(b, StandardCharsets.UTF_8);
    switch (type)
    {
      case 'S':
        return s;
      case 'G':
        return new GUID(s);
      default:
        throw new IOException("Unknown item type " + type);
    }
  }
}
