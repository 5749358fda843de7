package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.action.ResourceLoader;

/**
 * The in-game panels: whom the hero addresses, the talk it opens, popups, and the bag with the
 * quest list. gridData layer 2 is the bag (extra byte 0 the count), layer 4 the accepted quests
 * (slot 0 the main quest).
 */
public final class Dialog
{
  public byte slotCount = 12;
  public GridData gridData;
  public short frameWidth;
  public short frameHeight;
  public short frameX;
  public short buttonWidth;
  public short buttonHeight;
  public short talkId = -1;
  public byte eventIndex = 0;
  public byte popupId = -1;
  public byte progress = 0;
  public boolean showSoftKeys = false;
  /** -1 closed, 0 the bag and quest list. */
  public byte mode = -1;
  private Image frameImage;
  private Image buttonImage;

  public Dialog()
  {
    gridData = new GridData(5, (short)slotCount, (byte)0, (byte)2, slotCount);
    // -1 marks an empty slot; draw, findSlot and valueAt all test for it.
    for (int layer = 0; layer < 5; layer++)
      for (int i = 0; i < slotCount; i++)
        gridData.clearSelectAt(layer, i);
    ResourceLoader.open("dialog.MID");
    frameImage = ResourceLoader.loadImage("dialog.png");
    buttonImage = ResourceLoader.loadImage("dialog1.png");
    ResourceLoader.close();
    frameWidth = (short)frameImage.getWidth();
    frameHeight = (short)frameImage.getHeight();
    frameX = (short)((DrawUtil.screenWidth - frameWidth) / 2);
    buttonWidth = (short)buttonImage.getWidth();
    // The button image holds two states stacked vertically, so one button is half its height.
    buttonHeight = (short)(buttonImage.getHeight() / 2);
  }

  public final void drawFrame(Graphics g, int x, int y)
  {
    g.drawImage(frameImage, x, y, 0);
  }

  /** Style 0 the selected button, 1 the others. */
  public final void drawButton(Graphics g, int x, int y, int style)
  {
    DrawUtil.drawRegion(buttonImage, g, 0, style * buttonHeight, buttonWidth, buttonHeight, Sprite.TRANS_NONE, x, y, 0);
  }

  /** Opens the talk of the addressed entry, or cancels addressing it. */
  public final void handleTalkKey(int key)
  {
    // -7 cancels; only FIRE or -6 opens the talk.
    if (key == -7)
    {
      talkId = -1;
      return;
    }
    if ((key != Canvas.FIRE) && (key != -6))
      return;
    ItemList items = GameCanvas.itemList;
    int target = talkId;
    // Cleared before the talk opens so the addressing panel closes; the entry is kept in target.
    talkId = -1;
    if (items.getTalk(target) < 0)
      return;
    String text = DrawUtil.texts[items.getTalk(target)];
    int group = items.getGroup(target);
    int index = items.getIndex(target);
    // An event takes precedence over the group. Listed groups open with mode 2 and the entry,
    // others with mode 0.
    if (items.getEvent(target) > 0)
    {
      eventIndex = items.getEvent(target);
      GameCanvas.npcs.show(text, (byte)4, eventIndex);
    }
    else if (((group == 13) && ((index >= 3 && index <= 6) || (index == 8))) || (group == 16) || (group == 17) || (group == 19) || (group == 28) || (group == 32))
      GameCanvas.npcs.show(text, (byte)2, (byte)target);
    else
      GameCanvas.npcs.show(text, (byte)0, (byte)target);
  }

  public final void triggerEvent(byte id)
  {
    popupId = id;
  }

  public final void drawPopup(Graphics g)
  {
    String s = DrawUtil.texts[160 + popupId];
    int w = DrawUtil.screenWidth - 60;
    int h = DrawUtil.screenHeight / 2;
    DrawUtil.drawPanel(g, 30, (DrawUtil.screenHeight - h) / 2, w, h);
    // Reset so the wrapped popup text starts on its first page.
    MenuScreen.pageIndex = 0;
    MenuScreen.layoutText(s.length(), 40, (DrawUtil.screenHeight - h) / 2 + 10, w - 20, h - 20);
    MenuScreen.drawWrappedText(g, s, 0);
  }

  public final void handlePopupKey(int key)
  {
    // Any key but 0 closes the popup.
    if (key != 0)
      popupId = -1;
  }

  public final void advance(int n)
  {
    progress += 1;
    triggerEvent((byte)n);
  }

  /** Marks the event of a talk as run and runs its script. */
  public final void startEvent(byte event, byte target)
  {
    // The event number is stored and the flag set to 1. The script is named by the decimal event
    // number, so event 7 runs "7".
    GameCanvas.player.targetStates[target][0] = event;
    GameCanvas.player.targetStates[target][1] = 1;
    GameCanvas.stage.engine.trigger(String.valueOf(event));
  }

  public final void setMode(int m)
  {
    mode = (byte)m;
  }

  /** Who the hero addresses, and the bag with the accepted quests while it is open. */
  public final void draw(Graphics g)
  {
    // Earlier drawing may have narrowed the clip.
    g.setClip(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
    if (talkId != -1)
    {
      String s = new StringBuffer().append("对话: ").append(GameCanvas.itemList.getName(talkId)).toString();
      DrawUtil.drawPanel(g, 40, DrawUtil.screenHeight - 32 - DrawUtil.charHeight - 16, DrawUtil.screenWidth - 80, DrawUtil.charHeight + 12);
      DrawUtil.drawText(g, s, (short)50, (short)(DrawUtil.screenHeight - 32 - DrawUtil.charHeight - 10), 0, false);
      showSoftKeys = true;
    }
    // The bag and quest list show only in mode 0.
    if (mode != 0)
      return;
    int lineHeight = DrawUtil.charHeight + 2;
    DrawUtil.drawPanel(g, 10, 24, DrawUtil.screenWidth - 20, DrawUtil.screenHeight - 60);
    DrawUtil.drawText(g, "物品", (short)20, (short)30, 0, false);
    DrawUtil.drawText(g, "任务", (short)(DrawUtil.screenWidth / 2 + 10), (short)30, 0, false);
    int row = 1;
    for (int i = 0; i < slotCount; i++)
    {
      short key = gridData.getSelectDataAt(2, i);
      if (key == -1)
        continue;
      // Column 1 of the goods row is the word.dat line of the item name. Extra byte 0 is the
      // count.
      String s = new StringBuffer().append(DrawUtil.texts[DataTable.read(key, 1)]).append(" x").append(gridData.getExtra(i, 0)).toString();
      DrawUtil.drawText(g, s, (short)20, (short)(30 + row++ * lineHeight), 0, false);
    }
    row = 1;
    for (int i = 0; i < slotCount; i++)
    {
      short quest = gridData.getSelectDataAt(4, i);
      if (quest == -1)
        continue;
      String s = GameCanvas.player.questNames[quest];
      // Quest column 12 is the state: 0 not accepted, 1 accepted, 2 complete.
      if (GameCanvas.player.quests[quest][12] == 2)
        s = new StringBuffer().append(s).append("(完成)").toString();
      DrawUtil.drawText(g, s, (short)(DrawUtil.screenWidth / 2 + 10), (short)(30 + row++ * lineHeight), 0, false);
    }
    showSoftKeys = true;
  }

  /** The slot of grid's layer holding key, else the first empty one, else -1. */
  public final int findSlot(GridData grid, int layer, short key, int n)
  {
    // An existing slot for the same key wins so items stack rather than take a second slot.
    for (int i = 0; i < grid.gridWidth; i++)
      if (grid.getSelectDataAt(layer, i) == key)
        return i;
    for (int i = 0; i < grid.gridWidth; i++)
      if (grid.getSelectDataAt(layer, i) == -1)
        return i;
    return -1;
  }

  /** A new extra block for a bag slot: a count of 1. */
  public final byte[] buildData(short key, boolean flag)
  {
    byte[] data = new byte[gridData.extraLength];
    data[0] = 1;
    // Called with count 1, so a collect quest that needs one item completes here.
    refreshItem(gridData, key, (byte)1, flag);
    return data;
  }

  /**
   * Brings the collect quests whose target is key's item up to count: complete (2) once count
   * reaches the amount, else accepted (1); with flag a completion is announced.
   */
  public final void refreshItem(GridData grid, short key, byte count, boolean flag)
  {
    short[][] quests = GameCanvas.player.quests;
    for (int q = 0; q < quests.length; q++)
    {
      // Skips unused rows (column 0 is -1), quests that are not collect quests (column 7 is not
      // 2), and quests not accepted. Items are compared by goods column 0, not by key.
      if ((quests[q][0] == -1) || (quests[q][7] != 2) || (quests[q][12] == 0) || (DataTable.read(quests[q][5], 0) != DataTable.read(key, 0)))
        continue;
      // Column 11 holds the count, column 8 the amount needed. With an amount of 3, a count of 2
      // gives state 1 and a count of 3 gives 2. A complete quest drops back to 1 when the count
      // falls.
      quests[q][11] = count;
      short state = (short)(count >= quests[q][8] ? 2 : 1);
      // Announces only the step into completion, not a quest already complete.
      if (flag && (state == 2) && (quests[q][12] != 2))
        GameCanvas.hintBox.show((byte)50, new StringBuffer().append(GameCanvas.player.questNames[q]).append("(完成)").toString(), "", "");
      quests[q][12] = state;
    }
  }

  /** Takes one of item id out of the bag. */
  public final void removeItem(GridData grid, int id)
  {
    // An id not in column 0 of table 0 gives key -1, and nothing is removed.
    short key = DataTable.lookup(0, (short)id, 0);
    for (int i = 0; i < grid.gridWidth; i++)
    {
      if ((key == -1) || (grid.getSelectDataAt(2, i) != key))
        continue;
      byte count = (byte)(grid.getExtra(i, 0) - 1);
      grid.setExtra(i, 0, count);
      // At 0 the slot empties; the quests are still refreshed with the new count.
      if (count <= 0)
        grid.clearSelectAt(2, i);
      refreshItem(grid, key, count, false);
      // Only one slot loses an item.
      return;
    }
  }

  /** The filled slots of a layer. */
  public final int valueAt(int layer)
  {
    int n = 0;
    for (int i = 0; i < slotCount; i++)
      if (gridData.getSelectDataAt(layer, i) != -1)
        n++;
    return n;
  }

  public final void release()
  {
    gridData.release();
    frameImage = null;
    buttonImage = null;
  }
}
