// Stand-in for com.action.ResourceLoader, part of the 2D map and sprite engine the game was written
// against, which no registry serves: a pack ("hero.MID", "menu.MID", ...) is a folder of that name
// among the resources.
package com.action;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
  private static String pack = "/";

  public static final void open(String name)
  {
    pack = new StringBuffer().append("/").append(name).append("/").toString();
  }

  public static final void close()
  {
    pack = "/";
  }

  public static final Image loadImage(String name)
  {
    try
    {
      return Image.createImage(new StringBuffer().append(pack).append(name).toString());
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("loadImage:").append(pack).append(name).append(",").append(e.toString()).toString());
    }
    return null;
  }

  public static final byte[] loadData(String name)
  {
    return readFile(new StringBuffer().append(pack).append(name).toString());
  }

  /** The lines of a UTF-8 text file in the open pack. */
  public static final String[] loadLines(String name)
  {
    return readLines(new StringBuffer().append(pack).append(name).toString());
  }

  /** The whole resource at path, or null when there is none. */
  public static final byte[] readFile(String path)
  {
    try
    {
      InputStream in = ResourceLoader.class.getResourceAsStream(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      while ((n = in.read(buffer)) > 0)
        out.write(buffer, 0, n);
      in.close();
      return out.toByteArray();
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("loadData:").append(path).append(",").append(e.toString()).toString());
    }
    return null;
  }

  /** A UTF-8 text resource split into its lines, or no lines when there is none. */
  public static final String[] readLines(String path)
  {
    try
    {
      return split(new String(readFile(path), "UTF-8"), '\n');
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("readLines:").append(path).append(",").append(e.toString()).toString());
    }
    return new String[0];
  }

  /** The numbers of one text line, split by spaces. */
  public static final int[] numbers(String line)
  {
    String[] words = split(line.trim(), ' ');
    int count = 0;
    int[] values = new int[words.length];
    for (int i = 0; i < words.length; i++)
      if (words[i].length() > 0)
        values[count++] = Integer.parseInt(words[i]);
    int[] result = new int[count];
    System.arraycopy(values, 0, result, 0, count);
    return result;
  }

  /** Splits s at each separator; a carriage return before a line end is dropped. */
  public static final String[] split(String s, char separator)
  {
    int count = 1;
    for (int i = 0; i < s.length(); i++)
      if (s.charAt(i) == separator)
        count++;
    String[] parts = new String[count];
    int start = 0;
    for (int i = 0; i < count; i++)
    {
      int end = s.indexOf(separator, start);
      if (end < 0)
        end = s.length();
      parts[i] = s.substring(start, end);
      if (parts[i].endsWith("\r"))
        parts[i] = parts[i].substring(0, parts[i].length() - 1);
      start = end + 1;
    }
    return parts;
  }
}
