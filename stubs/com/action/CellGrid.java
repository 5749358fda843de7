// Stand-in for com.action.CellGrid, part of the 2D map and sprite engine the game was written
// against, which no registry serves: a grid over the view for overlays that are painted after all
// sprite lists, one (kind, value) a cell, top row first.
package com.action;

import javax.microedition.lcdui.Graphics;

public abstract class CellGrid
{
  private final int columns;
  private final int rows;
  private final int areaWidth;
  private final int areaHeight;
  private final byte[][] kinds;
  private final short[][] values;

  public CellGrid(int columns, int rows, int areaWidth, int areaHeight)
  {
    this.columns = columns;
    this.rows = rows;
    this.areaWidth = areaWidth;
    this.areaHeight = areaHeight;
    kinds = new byte[rows][columns];
    values = new short[rows][columns];
    reset();
  }

  public final void reset()
  {
    for (int r = 0; r < rows; r++)
      for (int c = 0; c < columns; c++)
        kinds[r][c] = -1;
  }

  public final byte getCellKind(int column, int row)
  {
    return kinds[row][column];
  }

  public final short getCellValue(int column, int row)
  {
    return values[row][column];
  }

  /**
   * Registers (kind, value) in the cell under the view point (x, y); a taken cell passes it on to
   * the next free one in reading order, and a full grid drops it.
   */
  public final void put(byte kind, short value, int x, int y)
  {
    int c = Math.max(0, Math.min(columns - 1, x * columns / areaWidth));
    int r = Math.max(0, Math.min(rows - 1, y * rows / areaHeight));
    for (int n = r * columns + c; n < rows * columns; n++)
    {
      if (kinds[n / columns][n % columns] == -1)
      {
        kinds[n / columns][n % columns] = kind;
        values[n / columns][n % columns] = value;
        return;
      }
    }
  }

  /** Paints each filled cell, top row first, and empties it. */
  public final void draw(Graphics g)
  {
    for (int r = 0; r < rows; r++)
    {
      for (int c = 0; c < columns; c++)
      {
        if (kinds[r][c] != -1)
        {
          paintCell(g, c, r);
          kinds[r][c] = -1;
        }
      }
    }
  }

  public abstract void paintCell(Graphics g, int column, int row);
}
