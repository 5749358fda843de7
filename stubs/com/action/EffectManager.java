// Stand-in for com.action.EffectManager, part of the 2D map and sprite engine the game was written
// against, which no registry serves: the sprite bank, and the engine's sound effects, which only
// remember the effect asked for (no sound device is driven).
package com.action;

import javax.microedition.lcdui.Image;

public final class EffectManager
{
  private static final Image[] sprites = new Image[128];
  private static final String[] names = new String[128];
  private static boolean active = false;
  /** The last sound effect asked for while active, or -1. */
  public static int sound = -1;

  /** Reads name.png from the open pack into a slot; the name resolves to its newest slot. */
  public static final void loadSprite(String name, int slot)
  {
    for (int i = 0; i < names.length; i++)
      if (name.equals(names[i]))
        names[i] = null;
    names[slot] = name;
    sprites[slot] = ResourceLoader.loadImage(new StringBuffer().append(name).append(".png").toString());
  }

  /** The slot the named sprite was loaded into, or -1. */
  public static final int slotOf(String name)
  {
    for (int i = 0; i < names.length; i++)
      if (name.equals(names[i]))
        return i;
    return -1;
  }

  public static final Image getSprite(int slot)
  {
    if (slot < 0)
      return null;
    return sprites[slot];
  }

  public static final void setActive(boolean on)
  {
    active = on;
    if (!on)
      sound = -1;
  }

  public static final void play(int id)
  {
    if (active)
      sound = id;
  }
}
