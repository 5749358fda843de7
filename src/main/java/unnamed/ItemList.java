package unnamed;

import javax.microedition.lcdui.Graphics;

import com.action.CellGrid;
import com.action.MapView;
import com.action.SpriteList;

/**
 * The map's game objects. Each entry takes its group, index, hp, name, talk text and event from
 * the object library row of its id; ids repeat, and an id names a kind of object.
 */
public class ItemList extends SpriteList
{
  protected byte[] groups;
  protected byte[] indexes;
  protected short[] hps;
  protected String[] names;
  protected short[] talks;
  protected byte[] events;
  protected byte[] lives;

  public ItemList(boolean animate)
  {
    super(animate);
    // Room for 64 entries of kind 1.
    setup(64, (byte)1);
  }

  /** Makes room for capacity entries, which register as kind in the scene grid; empties the list. */
  public final void setup(int capacity, byte kind)
  {
    allocate(capacity);
    this.kind = kind;
    groups = new byte[capacity];
    indexes = new byte[capacity];
    hps = new short[capacity];
    names = new String[capacity];
    talks = new short[capacity];
    events = new byte[capacity];
    lives = new byte[capacity];
  }

  public int add(int x, int y, short id, byte frame)
  {
    // A negative index means no room was found, and no field is set.
    int i = super.add(x, y, id, frame);
    if (i < 0)
      return i;
    String[] row = MapView.libraryRow(id);
    // Columns 3 to 8 are group, index, hp, name, talk and event. A missing or short row gives hp
    // 0, talk -1 and event 0, so the entry cannot be hit and opens no talk.
    if ((row == null) || (row.length < 9))
      row = new String[] { "", "", "", "0", "0", "0", "", "-1", "0" };
    // A cell that is not a number throws here.
    groups[i] = Byte.parseByte(row[3]);
    indexes[i] = Byte.parseByte(row[4]);
    hps[i] = Short.parseShort(row[5]);
    names[i] = row[6];
    talks[i] = Short.parseShort(row[7]);
    events[i] = Byte.parseByte(row[8]);
    lives[i] = 0;
    return i;
  }

  /** Adds an entry; a life above 0 counts down one a frame and hides the entry at 0. */
  public final int spawn(int x, int y, short id, byte frame, byte group, boolean hidden, String name, byte index, byte life)
  {
    // The library fills every field first; only these are overridden. Hp, talk and event stay the
    // library's.
    int i = add(x, y, id, frame);
    if (i < 0)
      return i;
    groups[i] = group;
    this.hidden[i] = hidden;
    names[i] = name;
    indexes[i] = index;
    lives[i] = life;
    return i;
  }

  /** Counts lives down and moves walking entries 4 px a frame inside the map, then draws. */
  public void draw(Graphics g, CellGrid scene, boolean register)
  {
    for (int i = 0; i < count; i++)
    {
      // A life of 0 never counts down. A life of 80 hides the entry after 80 frames.
      if ((lives[i] > 0) && (--lives[i] == 0))
        hidden[i] = true;
      if (getAction(i) == 1)
      {
        int d = directions[i];
        // Direction 0 is up, 1 down, 2 left, 3 right. The position is clamped so the whole sprite
        // stays on the map.
        xs[i] = Math.max(0, Math.min(MapView.getWidth() - getWidth(i), xs[i] + (d == 2 ? -4 : (d == 3 ? 4 : 0))));
        ys[i] = Math.max(0, Math.min(MapView.getHeight() - getHeight(i), ys[i] + (d == 0 ? -4 : (d == 1 ? 4 : 0))));
      }
    }
    super.draw(g, scene, register);
  }

  public final short getId(int i)
  {
    return ids[i];
  }

  public final byte getGroup(int i)
  {
    return groups[i];
  }

  public final byte getIndex(int i)
  {
    return indexes[i];
  }

  public final short getHp(int i)
  {
    return hps[i];
  }

  public final String getName(int i)
  {
    return names[i];
  }

  /** The word.dat line of the entry's talk, or -1. */
  public final short getTalk(int i)
  {
    return talks[i];
  }

  /** The entry's event script number, or 0. */
  public final byte getEvent(int i)
  {
    return events[i];
  }

  public final int getCenterX(int i)
  {
    return xs[i] + getWidth(i) / 2;
  }

  public final byte frameOf(int i)
  {
    return frames[i];
  }

  /** The first entry with that id, or -1. */
  public final int indexOf(short id)
  {
    // Ids repeat, so only the first match is found.
    for (int i = 0; i < count; i++)
      if (ids[i] == id)
        return i;
    return -1;
  }

  public final void setHidden(int i, boolean on)
  {
    hidden[i] = on;
  }

  public final boolean isHidden(int i)
  {
    return hidden[i];
  }

  public final byte getDirection(int i)
  {
    return directions[i];
  }

  public final void setDirection(int i, short direction)
  {
    directions[i] = (byte)direction;
  }

  public final int getAction(int i)
  {
    // Animations are numbered action * 4 + direction. Animation 6 is action 1 facing direction 2.
    return anims[i] / 4;
  }

  /** The animation of an action in the entry's direction. */
  public final int actionIndex(int i, int action)
  {
    return action * 4 + directions[i];
  }

  public final void drawItem(Graphics g, int i)
  {
    drawEntry(g, i);
  }

  public final void drawHighlight(Graphics g, int i)
  {
    g.setColor(0xffee66);
    // A rectangle 2 px outside the entry, in screen coordinates.
    g.drawRect(xs[i] - MapView.getCameraX() - 2, ys[i] - MapView.getCameraY() - 2, getWidth(i) + 3, getHeight(i) + 3);
  }

  /** Drops the entries' hold on their sprites. */
  public final void releaseImages()
  {
    for (int i = 0; i < slots.length; i++)
      slots[i] = -1;
  }
}
