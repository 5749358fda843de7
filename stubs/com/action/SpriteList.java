// Stand-in for com.action.SpriteList, part of the 2D map and sprite engine the game was written
// against, which no registry serves: a list of map entries (position, id, frame, animation,
// direction, active, hidden), each drawn from the sprite that the object library names for its id.
package com.action;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteList
{
  /** How far below an entry's top it registers in the scene grid. */
  public int depth = 0;
  /** What the entries register as in the scene grid. */
  protected byte kind = 0;
  protected int count = 0;
  protected int[] xs;
  protected int[] ys;
  protected short[] ids;
  protected byte[] frames;
  protected short[] anims;
  protected byte[] directions;
  protected byte[] slots;
  protected boolean[] active;
  protected boolean[] hidden;
  private final boolean animate;

  /** animate: whether new entries step through their frames. */
  public SpriteList(boolean animate)
  {
    this.animate = animate;
    allocate(64);
  }

  /** Makes room for capacity entries; the list is empty afterwards. */
  protected final void allocate(int capacity)
  {
    count = 0;
    xs = new int[capacity];
    ys = new int[capacity];
    ids = new short[capacity];
    frames = new byte[capacity];
    anims = new short[capacity];
    directions = new byte[capacity];
    slots = new byte[capacity];
    active = new boolean[capacity];
    hidden = new boolean[capacity];
  }

  public final int size()
  {
    return count;
  }

  public final void clear()
  {
    count = 0;
  }

  /**
   * Adds an entry at (x, y), its top-left corner on the map, drawn with the sprite of id; a full
   * list takes the place of its first hidden entry, or returns -1.
   */
  public int add(int x, int y, short id, byte frame)
  {
    int i = count;
    if (count == xs.length)
    {
      for (i = 0; (i < count) && (!hidden[i]); i++)
        ;
      if (i == count)
        return -1;
    }
    else
    {
      count += 1;
    }
    xs[i] = x;
    ys[i] = y;
    ids[i] = id;
    frames[i] = frame;
    anims[i] = 0;
    directions[i] = 0;
    active[i] = animate;
    hidden[i] = false;
    String[] row = MapView.libraryRow(id);
    slots[i] = (byte)(row == null ? -1 : EffectManager.slotOf(row[2]));
    return i;
  }

  public final void setActive(int i, boolean on)
  {
    active[i] = on;
  }

  public final void setPosition(int i, int x, int y)
  {
    xs[i] = x;
    ys[i] = y;
  }

  public final int getX(int i)
  {
    return xs[i];
  }

  public final int getY(int i)
  {
    return ys[i];
  }

  /** Frames are squares of the sprite's height side by side; a narrower sprite is one frame. */
  public final int getWidth(int i)
  {
    Image image = EffectManager.getSprite(slots[i]);
    if (image == null)
      return 0;
    return Math.min(image.getWidth(), image.getHeight());
  }

  public final int getHeight(int i)
  {
    Image image = EffectManager.getSprite(slots[i]);
    return image == null ? 0 : image.getHeight();
  }

  public final void setAction(int i, int anim, int frame)
  {
    anims[i] = (short)anim;
    frames[i] = (byte)frame;
  }

  public final void drawAll(Graphics g)
  {
    draw(g, null, false);
  }

  /** Draws the shown entries; with register, each also enters the scene grid as (kind, index). */
  public void draw(Graphics g, CellGrid scene, boolean register)
  {
    for (int i = 0; i < count; i++)
    {
      if (hidden[i])
        continue;
      drawEntry(g, i);
      if (active[i])
        frames[i] = (byte)((frames[i] + 1) & 0x7f);
      if (register)
        scene.put(kind, (short)i, xs[i] - MapView.getCameraX(), ys[i] - MapView.getCameraY() + depth);
    }
  }

  public final void drawEntry(Graphics g, int i)
  {
    Image image = EffectManager.getSprite(slots[i]);
    if (image == null)
      return;
    int w = getWidth(i);
    int h = image.getHeight();
    int cell = (anims[i] + frames[i]) % (image.getWidth() / w);
    int x = xs[i] - MapView.getCameraX();
    int y = ys[i] - MapView.getCameraY();
    g.drawRegion(image, cell * w, 0, w, h, 0, x, y, 0);
  }
}
