/*
 * Drives the game canvas through Host one key or frame at a time and checks dialog behaviour in
 * two ways: by what a recording Graphics receives, and by the static state of GameCanvas, Dialog,
 * Player and the hint box. The helpers build on each other. face places the hero and checks the
 * target, talk adds the two Enter presses and waits out the slide, and op plants one script line
 * in the engine by reflection before running its opcode. shown and shows paint one frame into a
 * Screen and search its text. All this state is static and shared, so each test starts from
 * Host.play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.sest.ScriptEngine;

/** Talk, choices, popups, events, the bag and the quest opcodes, as GameCanvas and the script engine join them. */
public class DialogTest
{
  /**
   * 52, 54 and 53 are the character codes of the digits '4', '6' and '5'; -7 is a soft-key code.
   */
  static final int LEFT = 52, RIGHT = 54, FIRE = 53, SOFT2 = -7;
  /** Quest rows 0..5 as the intro adds them (opcode 113). */
  static final int[][] QUESTS = { { 0, 1, 0, 0, 101, 103, 0, 2, 3, 0, 0, 0, 0, 19, 0 }, { 1, 1, 0, 0, 104, 108, 0, 1, 1, 0, 0, 0, 0, 20, 0 },
    { 2, 1, 0, 0, 303, 101, 0, 1, 1, 0, 0, 0, 0, 21, 0 }, { 3, 1, 0, 0, 102, 201, 0, 2, 1, 0, 0, 0, 0, 22, 0 },
    { 4, 1, 0, 0, 301, 109, 0, 1, 1, 0, 0, 0, 0, 23, 0 }, { 5, 0, 0, 0, 102, 107, 0, 2, 1, 0, 0, 0, 0, 24, 0 } };

  /** A Graphics that keeps the strings drawn and the portrait frame of the talk panel. */
  static final class Screen extends Graphics
  {
    /**
     * Strings are appended with no separator, so a search can match across two strings drawn one
     * after the other.
     */
    StringBuffer text = new StringBuffer();
    /**
     * Stays -1 until the avatar image is drawn; then (7 - x) / 38 turns its x into a frame number,
     * e.g. x = -487 gives 494 / 38 = 13.
     */
    int portrait = -1;

    public void drawString(String s, int x, int y, int anchor)
    {
      text.append(s);
    }

    public void drawImage(Image img, int x, int y, int anchor)
    {
      // Other images are ignored, and a later avatar draw in the same paint overwrites the earlier
      // frame.
      if (img == GameCanvas.npcs.avatarImage)
        portrait = (7 - x) / 38;
    }

    // The rest draws nothing (the base class only throws).
    public void drawRegion(Image img, int a, int b, int c, int d, int e, int f, int h, int i) {}
    public void drawRect(int x, int y, int w, int h) {}
    public void fillRect(int x, int y, int w, int h) {}
    public void fillArc(int x, int y, int w, int h, int a, int b) {}
    public void clipRect(int x, int y, int w, int h) {}
    public void setClip(int x, int y, int w, int h) {}
    /**
     * The clip getters report the whole DrawUtil screen whatever setClip or clipRect were given,
     * since those two record nothing.
     */
    public int getClipX() { return 0; }
    public int getClipY() { return 0; }
    public int getClipWidth() { return DrawUtil.screenWidth; }
    public int getClipHeight() { return DrawUtil.screenHeight; }
    public void setColor(int c) {}
    public void setColor(int r, int g, int b) {}
    public void setFont(javax.microedition.lcdui.Font f) {}
  }

  /** Paints one frame and returns what it shows (outlined glyphs are drawn twice, so runs are squeezed). */
  static Screen shown()
  {
    // A fresh Screen each call, so text and portrait hold this one paint only.
    Screen s = new Screen();
    // Calls paint directly rather than Host.frame, so no pending load or unload runs.
    Host.canvas.paint(s);
    return s;
  }

  /**
   * Collapses each run of equal characters into one, e.g. "aabbc" becomes "abc".
   */
  static String squeeze(String s)
  {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
      if ((i == 0) || (s.charAt(i) != s.charAt(i - 1)))
        b.append(s.charAt(i));
    return b.toString();
  }

  static boolean shows(String s)
  {
    // Both sides are squeezed alike, so a letter doubled by outlining and a letter genuinely
    // doubled in the text reduce the same way.
    return squeeze(shown().text.toString()).indexOf(squeeze(s)) >= 0;
  }

  static void play() throws Exception
  {
    Host.play();
    Host.free();
  }

  /** Puts the hero left of the entry with that id, facing it, and returns the entry's index. */
  static int face(int id) throws Exception
  {
    int i = GameCanvas.itemList.indexOf((short)id);
    // Thirty-two pixels left at the same y; the assert after one frame confirms that direction 3
    // makes this entry the target.
    GameCanvas.player.setPosition(0, GameCanvas.itemList.getX(i) - 32, GameCanvas.itemList.getY(i));
    GameCanvas.player.setDirection((byte)3);
    // The frame lets the game recompute targetId from the new position before it is checked.
    Host.frame();
    assertEquals(i, GameCanvas.player.targetId);
    return i;
  }

  /** Enter to address, Enter to open the talk, frames until it has slid in. */
  static int talk(int id) throws Exception
  {
    int i = face(id);
    Host.key(FIRE);
    assertEquals(i, GameCanvas.dialog.talkId);
    Host.key(FIRE);
    assertTrue(GameCanvas.npcs.visible);
    // Eight frames must be enough for the slide to end, or the slideOffset check fails.
    Host.frames(8);
    assertEquals(0, GameCanvas.npcs.slideOffset);
    return i;
  }

  /** One script instruction through ScriptRunner.runOpcode, its numbers read by engine.param. */
  static boolean op(int code, int[] params) throws Exception
  {
    // Opcode at index 0 and its numbers after it, in the order engine.param reads them.
    int[] line = new int[params.length + 1];
    line[0] = code;
    System.arraycopy(params, 0, line, 1, params.length);
    // current is private, so it is set by reflection; runOpcode then reads this array as the
    // instruction being run.
    Field f = ScriptEngine.class.getDeclaredField("current");
    f.setAccessible(true);
    f.set(GameCanvas.stage.engine, line);
    return GameCanvas.stage.runOpcode(code);
  }

  static boolean op(int code, int param) throws Exception
  {
    return op(code, new int[] { param });
  }

  static void quests() throws Exception
  {
    // Opcode 114 runs first, then each QUESTS row goes through 113 in order, so quest i comes from
    // row i.
    op(114, 32);
    for (int i = 0; i < QUESTS.length; i++)
      op(113, QUESTS[i]);
  }

  static short key(int id)
  {
    // Maps an item id to its key in table 0; an id with no row gives -1.
    return DataTable.lookup(0, (short)id, 0);
  }

  static int count(int id)
  {
    // The slot counts only if its column 2 really holds the key; its extra 0 is then the item
    // count, otherwise the count is 0.
    int slot = GameCanvas.dialog.findSlot(GameCanvas.dialog.gridData, 2, key(id), 1);
    return GameCanvas.dialog.gridData.getSelectDataAt(2, slot) == key(id) ? GameCanvas.dialog.gridData.getExtra(slot, 0) : 0;
  }

  @Test
  public void talkSlidesInWithPortraitAndTextPagesOnAndSlidesOut() throws Exception
  {
    play();
    int i = face(115);
    Host.key(FIRE);
    Host.key(FIRE);
    Host.key(FIRE); // still sliding in: ignored
    Host.frames(8);
    Screen s = shown();
    assertTrue(GameCanvas.npcs.visible);
    // 13 is the frame Screen derives for entry 115's portrait.
    assertEquals(13, s.portrait);
    // The entry's own talk text, found through getTalk, must appear in the painted frame.
    assertTrue(squeeze(s.text.toString()).indexOf(squeeze(DrawUtil.texts[GameCanvas.itemList.getTalk(i)])) >= 0);
    // One Enter on a one-page text closes it, and eight frames slide it out.
    Host.key(FIRE);
    Host.frames(8);
    assertFalse(GameCanvas.npcs.visible);
    // A text longer than a page: each Enter shows the next page, the last one slides it out.
    int page = (300 / (DrawUtil.charWidth + 1)) * (54 / (DrawUtil.charHeight + 1));
    StringBuffer b = new StringBuffer();
    // Texts from 101 are joined until they pass two pages plus 8, so a third page exists and the
    // 8-character probe at the second page's start fits.
    for (int t = 101; b.length() < page * 2 + 8; t++)
      b.append(DrawUtil.texts[t]);
    String text = b.toString();
    GameCanvas.npcs.show(text, (byte)0, (byte)i);
    Host.frames(8);
    assertTrue(shows(text.substring(0, 8)));
    Host.key(FIRE);
    // The second page starts exactly at character page, which assumes every page is filled to the
    // last cell.
    assertTrue(shows(text.substring(page, page + 8)));
    assertFalse(shows(text.substring(0, 8)));
    // The third page, then the Enter that starts the slide out.
    Host.key(FIRE);
    Host.key(FIRE);
    Host.frames(8);
    assertFalse(GameCanvas.npcs.visible);
  }

  @Test
  public void choicesTriggerPopupsCarryAndSwitchBetweenCwAndLc() throws Exception
  {
    play();
    talk(105);
    // RIGHT then FIRE picks the choice that opens popup 3; RIGHT then LEFT returns to the first
    // choice, which opens popup 2.
    Host.key(RIGHT);
    Host.key(FIRE);
    assertEquals(3, GameCanvas.dialog.popupId);
    // FIRE closes the popup, and the frames let the panel slide out before the next talk.
    Host.key(FIRE);
    Host.frames(8);
    talk(105);
    Host.key(RIGHT);
    Host.key(LEFT);
    Host.key(FIRE);
    assertEquals(2, GameCanvas.dialog.popupId);
    Host.key(FIRE);
    Host.frames(8);
    // Entry 112's choice makes the hero carry it: pickedItem holds that entry's index.
    int stone = talk(112);
    Host.key(FIRE);
    assertEquals(stone, GameCanvas.player.pickedItem);
    Host.frames(8);
    // Two frames: the first requests the map load and the second performs it, as MapTest also
    // checks.
    talk(119);
    Host.key(FIRE);
    Host.frames(2);
    assertEquals("lc", DrawUtil.currentMap);
    assertTrue(GameCanvas.itemList.indexOf((short)121) >= 0);
    Host.free();
    talk(121);
    Host.key(FIRE);
    Host.frames(2);
    assertEquals("cw", DrawUtil.currentMap);
    // Back on cw the hero stands exactly on entry 31.
    int at = GameCanvas.itemList.indexOf((short)31);
    assertEquals(GameCanvas.itemList.getX(at), GameCanvas.player.getX(0));
    assertEquals(GameCanvas.itemList.getY(at), GameCanvas.player.getY(0));
  }

  @Test
  public void popupShowsItsTextInAFrameBlocksPauseAndAKeyClosesIt() throws Exception
  {
    play();
    talk(110);
    Host.key(FIRE);
    assertEquals(6, GameCanvas.dialog.popupId);
    Host.frames(8);
    // Besides the text, two sampled pixels pin the colours of the popup's drawing.
    assertTrue(shows(DrawUtil.texts[166]));
    assertEquals(0x6b3e1c, Host.pixel(30, 60));
    assertEquals(0xf2ce97, Host.pixel(31, 100));
    // While the popup is open, hideNotify leaves screenState at 1; once it has closed, the same
    // call moves it to 5, and SOFT2 brings it back to 1.
    Host.canvas.hideNotify();
    assertEquals(1, GameCanvas.screenState);
    // Any key closes the popup, LEFT here: popupId becomes -1 and its text is gone.
    Host.key(LEFT);
    assertEquals(-1, GameCanvas.dialog.popupId);
    assertFalse(shows(DrawUtil.texts[166]));
    Host.canvas.hideNotify();
    assertEquals(5, GameCanvas.screenState);
    Host.canvas.keyPressed(SOFT2);
    assertEquals(1, GameCanvas.screenState);
  }

  @Test
  public void eventTalkRunsItsScriptOnceThenSays185() throws Exception
  {
    play();
    // Story stage 6 makes entry 103's talk take its event branch.
    GameCanvas.player.storyStage = 6;
    talk(103);
    Host.key(FIRE);
    // The event talk sets this cell to 1; the second talk then shows text 185 and leaves the keys
    // unlocked.
    assertEquals(1, GameCanvas.player.targetStates[12][1]);
    boolean ran = false;
    // Each shows call paints one frame, so this polls up to 20 frames for engine string 39 while
    // the script runs.
    for (int f = 0; (f < 20) && !ran; f++)
      ran = shows(GameCanvas.stage.engine.getString(39));
    assertTrue(ran);
    assertTrue(GameCanvas.stage.keyLocked);
    // free stops the script before the second talk.
    Host.free();
    talk(103);
    Host.key(FIRE);
    Host.frames(8);
    assertTrue(shows(DrawUtil.texts[185]));
    assertFalse(GameCanvas.stage.keyLocked);
  }

  @Test
  public void f2OpensTheBagWithItemCountsAndAcceptedQuestsAndCloses() throws Exception
  {
    play();
    quests();
    // Item 103 is added twice and 201 once, then opcode 107 with 0 accepts quest 0.
    op(119, 103);
    op(119, 103);
    op(119, 201);
    op(107, 0);
    // The hint left by accepting is cleared before SOFT2 is pressed.
    GameCanvas.hintBox.type = -1;
    Host.key(SOFT2);
    assertEquals(0, GameCanvas.dialog.mode);
    String s = shown().text.toString();
    // Text 42 with x2 and text 49 with x1 match the two adds of 103 and the one of 201.
    assertTrue(s, s.indexOf(DrawUtil.texts[42] + " x2") >= 0);
    assertTrue(s, s.indexOf(DrawUtil.texts[49] + " x1") >= 0);
    // Row 0 has 19 in column 13, and engine string 19 is what the bag lists for the accepted
    // quest.
    assertTrue(s, s.indexOf(GameCanvas.stage.engine.getString(19)) >= 0);
    Host.key(SOFT2);
    assertEquals(-1, GameCanvas.dialog.mode);
    assertTrue(shown().text.toString().indexOf(DrawUtil.texts[42]) < 0);
  }

  @Test
  public void opcodesAddRemoveItemsAcceptQuestsAndAdvanceProgress() throws Exception
  {
    play();
    Dialog d = GameCanvas.dialog;
    Player p = GameCanvas.player;
    quests();
    for (int i = 0; i < 3; i++)
      assertTrue(op(119, 103));
    // Three adds of one item share one slot with count 3, so valueAt(2) is 1.
    assertEquals(3, count(103));
    assertEquals(1, d.valueAt(2));
    // Row 0 names 103 and 3 (columns 5 and 8), and three 103s are held at acceptance, so column 12
    // reads 2; after opcode 127 removes one it reads 1.
    op(107, 0);
    assertEquals(50, GameCanvas.hintBox.type);
    assertEquals("接到支线任务", GameCanvas.hintBox.lines[0]);
    assertEquals(2, p.quests[0][12]);
    assertEquals(0, d.gridData.getSelectDataAt(4, 1));
    assertTrue(op(127, 103));
    assertEquals(2, count(103));
    assertEquals(1, p.quests[0][12]);
    GameCanvas.hintBox.clear();
    // Row 5 is the only row with 0 in column 1; it goes to slot 0 of column 4, opens popup 7 and
    // sets progress to 1.
    op(107, 5);
    assertEquals("接到主线任务", GameCanvas.hintBox.lines[0]);
    assertEquals(5, d.gridData.getSelectDataAt(4, 0));
    assertEquals(7, d.popupId);
    assertEquals(1, d.progress);
    // Row 5 names 107, so adding one moves its column 12 to 2.
    op(119, 107);
    assertEquals(2, p.quests[5][12]);
    // Accepting ids 18 and 31 opens popups 9 and 10 and steps progress to 2 and 3; popupId is
    // reset first so each opening is seen.
    int[] popups = { 9, 10 };
    int[] ids = { 18, 31 };
    for (int k = 0; k < 2; k++)
    {
      d.popupId = -1;
      op(107, ids[k]);
      assertEquals(popups[k], d.popupId);
      assertEquals(k + 2, d.progress);
    }
    d.popupId = -1;
    // Accepting 5 a second time opens no popup.
    op(107, 5);
    assertEquals(-1, d.popupId);
    // Column 4 from slot 2 up gets ids 22 and on; accepting 1 then gives hint type 7 instead of
    // 50.
    for (int i = 2; i < d.slotCount; i++)
      d.gridData.setSelectData(4, i, (short)(20 + i), (short)-1, null);
    GameCanvas.hintBox.clear();
    op(107, 1);
    assertEquals(7, GameCanvas.hintBox.type);
  }

  @Test
  public void rowsLoadFromAResourceOfThisProgram()
  {
    // The row version and a row value come from the resource /rows.dat.
    GridData g = new GridData(1, (short)4, (byte)0, (byte)2, (byte)4);
    g.loadSelectData("/rows.dat", 0);
    assertEquals(7, g.dataVersion);
    assertEquals(9, g.getSelectDataAt(0, 1));
  }

  /** Fails: ScriptRunner.addItem counts an item up (and adds ids >= 200) without Dialog.refreshItem. */
  @Test
  public void countingUpAnItemCompletesTheCollectQuestAcceptedBefore() throws Exception
  {
    play();
    quests();
    op(107, 0);
    // Accepted before any 103 is held, column 12 reads 1.
    assertEquals(1, GameCanvas.player.quests[0][12]);
    for (int i = 0; i < 3; i++)
      op(119, 103);
    assertEquals(3, count(103));
    assertEquals(3, GameCanvas.player.quests[0][11]);
    assertEquals(2, GameCanvas.player.quests[0][12]);
  }

  @Test
  public void unknownItemIsNoRowAndFullBagTakesNoNewItem() throws Exception
  {
    play();
    Dialog d = GameCanvas.dialog;
    // 999 has no row, so neither adding nor removing it fills or frees a slot.
    assertEquals(-1, DataTable.lookup(0, (short)999, 0));
    op(119, 999);
    op(127, 999);
    assertEquals(0, d.valueAt(2));
    // Twelve distinct ids take twelve slots.
    int[] ids = { 101, 102, 103, 104, 105, 106, 107, 108, 109, 201, 301, 302 };
    for (int i = 0; i < ids.length; i++)
      op(119, ids[i]);
    assertEquals(12, d.valueAt(2));
    // With all twelve taken, a key not held finds no slot; 105, the fifth added, is in slot 4.
    assertEquals(-1, d.findSlot(d.gridData, 2, key(303), 1));
    assertEquals(4, d.findSlot(d.gridData, 2, key(105), 1));
    // 303 gets no slot, while 101, already held, counts up to 2 without a new slot.
    op(119, 303);
    assertEquals(0, count(303));
    op(119, 101);
    assertEquals(2, count(101));
    assertEquals(12, d.valueAt(2));
  }

  @Test
  public void healingCostsFivePerMissingHpElseHints() throws Exception
  {
    play();
    int doctor = face(109);
    TextDialog npcs = GameCanvas.npcs;
    Player p = GameCanvas.player;
    // Each row gives hp and money before, hp and money after, then the hint type. 70 of 100 hp
    // costs 30 * 5 = 150. With 149 nothing changes and the hint is 0. At full hp the hint is 13.
    int[][] cases = { { 70, 150, 100, 0, -1 }, { 70, 149, 70, 149, 0 }, { 100, 150, 100, 150, 13 } };
    for (int c = 0; c < cases.length; c++)
    {
      p.hp = (short)cases[c][0];
      DrawUtil.money = cases[c][1];
      GameCanvas.hintBox.type = -1;
      // Mode 2 with the doctor's index; slideOffset is forced to 0 because keys are ignored while
      // the panel slides in.
      npcs.show("", (byte)2, (byte)doctor);
      npcs.slideOffset = 0;
      npcs.handleKey(8);
      assertEquals(cases[c][2], p.hp);
      assertEquals(cases[c][3], DrawUtil.money);
      assertEquals(cases[c][4], GameCanvas.hintBox.type);
    }
    p.hp = 70;
    npcs.show("", (byte)2, (byte)doctor);
    npcs.slideOffset = 0;
    // Key 5 before 8 leaves hp where it was.
    npcs.handleKey(5);
    npcs.handleKey(8);
    assertEquals(70, p.hp);
  }

  @Test
  public void gridHidesIds301To399AboveTheHerosLevel() throws Exception
  {
    play();
    GridData g = new GridData(1, (short)2, (byte)0, (byte)0, (byte)2);
    g.setSelectData(0, 0, key(301), (short)0, null);
    g.setSelectData(0, 1, key(201), (short)0, null);
    // At level 2 the key stored for 301 reads back -1 while 201 is untouched; at level 3 the 301
    // key reads back.
    GameCanvas.player.level = 2;
    assertEquals(-1, g.getSelectDataAt(0, 0));
    assertEquals(key(201), g.getSelectDataAt(0, 1));
    GameCanvas.player.level = 3;
    assertEquals(key(301), g.getSelectDataAt(0, 0));
  }
}
