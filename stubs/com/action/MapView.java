// Stand-in for com.action.MapView, part of the 2D map and sprite engine the game was written
// against, which no registry serves: a tile map with a camera, its object placements and the
// object library. Formats (text, in the open pack): a map is "columns rows startX startY" and then
// one line of tile numbers a row; placements are "id x y" a line; the library is
// "id list sprite group index hp name text event" a line, list 0 = sprites, 1 = items, 2 = objects.
package com.action;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView
{
  private static int viewWidth;
  private static int viewHeight;
  private static int tileSize = 16;
  private static int columns;
  private static int rows;
  private static int[] tiles = new int[0];
  private static Image tileImage;
  private static int startX;
  private static int startY;
  private static int[][] placements = new int[0][];
  private static final String[][] library = new String[1000][];
  private static int cameraX;
  private static int cameraY;
  private static int scrollX;
  private static int scrollY;

  public MapView(int viewWidth, int viewHeight, int tileSize)
  {
    MapView.viewWidth = viewWidth;
    MapView.viewHeight = viewHeight;
    MapView.tileSize = tileSize;
    cameraX = 0;
    cameraY = 0;
    scrollX = 0;
    scrollY = 0;
  }

  /** Reads the map mapFile, the tile strip tileSet.png and the placements placementFile.mob. */
  public static final void loadTiles(String mapFile, String tileSet, String placementFile)
  {
    String[] lines = ResourceLoader.loadLines(mapFile);
    int[] head = ResourceLoader.numbers(lines[0]);
    columns = head[0];
    rows = head[1];
    startX = head[2];
    startY = head[3];
    tiles = new int[columns * rows];
    for (int r = 0; r < rows; r++)
    {
      int[] row = ResourceLoader.numbers(lines[r + 1]);
      System.arraycopy(row, 0, tiles, r * columns, columns);
    }
    tileImage = ResourceLoader.loadImage(new StringBuffer().append(tileSet).append(".png").toString());
    lines = ResourceLoader.loadLines(new StringBuffer().append(placementFile).append(".mob").toString());
    int count = 0;
    int[][] found = new int[lines.length][];
    for (int i = 0; i < lines.length; i++)
    {
      int[] values = ResourceLoader.numbers(lines[i]);
      if (values.length == 3)
        found[count++] = values;
    }
    placements = new int[count][];
    System.arraycopy(found, 0, placements, 0, count);
  }

  /** Reads the object library and adds each placement to the list its library row names. */
  public static final void loadObjects(String libraryFile, SpriteList spriteList, SpriteList itemList, SpriteList objectList)
  {
    String[] lines = ResourceLoader.loadLines(libraryFile);
    for (int i = 0; i < lines.length; i++)
    {
      String[] row = ResourceLoader.split(lines[i].trim(), ' ');
      if (row.length >= 3)
        library[Integer.parseInt(row[0])] = row;
    }
    SpriteList[] lists = { spriteList, itemList, objectList };
    for (int i = 0; i < placements.length; i++)
    {
      String[] row = libraryRow(placements[i][0]);
      if (row != null)
        lists[Integer.parseInt(row[1])].add(placements[i][1], placements[i][2], (short)placements[i][0], (byte)0);
    }
  }

  /** The library row of an object id, or null. */
  public static final String[] libraryRow(int id)
  {
    if ((id < 0) || (id >= library.length))
      return null;
    return library[id];
  }

  /** Moves the camera by the scroll asked for since the last update, inside the map. */
  public static final void update()
  {
    cameraX = Math.max(0, Math.min(cameraX + scrollX, getWidth() - viewWidth));
    cameraY = Math.max(0, Math.min(cameraY + scrollY, getHeight() - viewHeight));
    scrollX = 0;
    scrollY = 0;
  }

  public static final void draw(Graphics g)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    if (tileImage != null)
    {
      int perRow = Math.max(1, tileImage.getWidth() / tileSize);
      for (int r = cameraY / tileSize; (r < rows) && (r * tileSize < cameraY + viewHeight); r++)
      {
        for (int c = cameraX / tileSize; (c < columns) && (c * tileSize < cameraX + viewWidth); c++)
        {
          int tile = tiles[r * columns + c];
          int x = c * tileSize - cameraX;
          int y = r * tileSize - cameraY;
          g.setClip(x, y, tileSize, tileSize);
          g.clipRect(0, 0, viewWidth, viewHeight);
          g.drawImage(tileImage, x - (tile % perRow) * tileSize, y - (tile / perRow) * tileSize, 0);
        }
      }
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public static final void release()
  {
    tiles = new int[0];
    tileImage = null;
    placements = new int[0][];
    columns = 0;
    rows = 0;
  }

  public static final int getCameraX()
  {
    return cameraX;
  }

  public static final int getCameraY()
  {
    return cameraY;
  }

  public static final void setScrollX(int x)
  {
    scrollX = x;
  }

  public static final void setScrollY(int y)
  {
    scrollY = y;
  }

  /** The map's size in pixels. */
  public static final int getWidth()
  {
    return columns * tileSize;
  }

  public static final int getHeight()
  {
    return rows * tileSize;
  }

  /** Where the map puts the hero when nothing else does. */
  public static final int getStartX()
  {
    return startX;
  }

  public static final int getStartY()
  {
    return startY;
  }
}
