/*
 * Drives the in-game menu with key presses through Host, checking screenState, menuIndex,
 * Host.canvas.subState, the hint box and the two slots of GameCanvas.saveStore. The slots live in
 * shared storage, so free empties both before a test and emptySlots empties them after, by writing
 * the single byte -1 that reads as an empty slot. The story stage given to free matters, since the
 * save entry does nothing below stage 3.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The in-game menu (GameCanvas state 2), saving from it and loading from the main menu. */
public class SaveTest
{
  /**
   * F1 and F2 are the soft keys: F1 opens the menu from play and F2 backs out of a sub-screen.
   */
  static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, F1 = -6, F2 = -7;

  /** A new game in free play, both save slots empty. */
  static Player free(int storyStage) throws Exception
  {
    Host.play();
    Host.free();
    GameCanvas.saveStore.write(new byte[] { -1 }, 0);
    GameCanvas.saveStore.write(new byte[] { -1 }, 1);
    GameCanvas.player.storyStage = (short)storyStage;
    Host.frame();
    return GameCanvas.player;
  }

  /** Other tests expect empty slots in the shared RMS. */
  @After
  public void emptySlots()
  {
    GameCanvas.saveStore.write(new byte[] { -1 }, 0);
    GameCanvas.saveStore.write(new byte[] { -1 }, 1);
  }

  /** F1, then down to entry n of the in-game menu. */
  static void entry(int n) throws Exception
  {
    Host.key(F1);
    assertEquals(2, GameCanvas.screenState);
    // The menu opens on entry 0, so n presses of down reach entry n.
    for (int i = 0; i < n; i++)
      Host.key(DOWN);
    assertEquals(n, GameCanvas.menuIndex);
  }

  static int[] menuBox()
  {
    Dialog d = GameCanvas.dialog;
    int[] rgb = new int[d.frameWidth * d.frameHeight];
    // The box is centred on the 320 by 240 screen, its top-left at ((320 - w) / 2, (240 - h) / 2).
    Host.image.getRGB(rgb, 0, d.frameWidth, (320 - d.frameWidth) / 2, (240 - d.frameHeight) / 2, d.frameWidth, d.frameHeight);
    return rgb;
  }

  @Test
  public void menuEntriesReturnContinueHelpAndSound() throws Exception
  {
    free(0);
    Host.key(F2);
    assertEquals(0, GameCanvas.dialog.mode);
    entry(0);
    // Up at entry 0 stays at 0 and down at entry 5 stays at 5; the list does not wrap.
    Host.key(UP);
    assertEquals(0, GameCanvas.menuIndex);
    // Fire on entry 0 returns to play, state 1.
    Host.key(FIRE);
    assertEquals(1, GameCanvas.screenState);
    assertEquals(-1, GameCanvas.dialog.mode);
    Host.key(F2);
    entry(1);
    // F1 inside the menu also returns to play.
    Host.key(F1);
    assertEquals(1, GameCanvas.screenState);
    assertEquals(0, GameCanvas.dialog.mode);
    Host.key(F2);
    entry(5);
    Host.key(DOWN);
    assertEquals(5, GameCanvas.menuIndex);
    Host.key(UP);
    Host.key(UP);
    assertEquals(3, GameCanvas.menuIndex);
    boolean sound = DrawUtil.soundOn;
    int[] before = menuBox();
    // Fire on entry 3 toggles sound and repaints its label; F1 toggles it back and the box again
    // matches the first image pixel for pixel.
    Host.key(FIRE);
    assertEquals(!sound, DrawUtil.soundOn);
    assertFalse("sound label shows the state", Arrays.equals(before, menuBox()));
    Host.key(F1);
    assertEquals(sound, DrawUtil.soundOn);
    assertArrayEquals(before, menuBox());
    // Entry 2 opens the help topic list, subState 1; topic t then shows as subState t + 2.
    Host.key(UP);
    Host.key(FIRE);
    assertEquals(1, Host.canvas.subState);
    for (int topic = 0; topic < 5; topic++)
    {
      Host.key(FIRE);
      assertEquals(topic + 2, Host.canvas.subState);
      int pages = MenuScreen.pageCount;
      assertTrue(pages >= 1);
      // Six presses right stop at the last page, pageCount - 1; one left then gives pageCount - 2,
      // or 0 when there is a single page.
      for (int i = 0; i < 6; i++)
        Host.key(RIGHT);
      assertEquals(pages - 1, MenuScreen.pageIndex);
      Host.key(LEFT);
      assertEquals(Math.max(0, pages - 2), MenuScreen.pageIndex);
      for (int i = 0; i < 6; i++)
        Host.key(LEFT);
      assertEquals(0, MenuScreen.pageIndex);
      Host.key(F2);
      assertEquals(1, Host.canvas.subState);
      for (int i = 0; i <= topic; i++)
        Host.key(DOWN);
    }
    // F2 on the topic list leaves help for the menu.
    Host.key(F2);
    assertEquals(0, Host.canvas.subState);
    assertEquals(2, GameCanvas.screenState);
  }

  @Test
  public void saveThenExitThenLoadBringsTheProgressBack() throws Exception
  {
    Player p = free(5);
    p.hp = 37;
    p.maxHp = 150;
    p.level = 4;
    DrawUtil.money = 777;
    // Sets a quest row, its name, one target state and the dialog progress so each can be checked
    // after the load.
    p.quests[2][0] = 9;
    p.quests[2][12] = 1;
    p.questNames[2] = "寻药";
    p.targetStates[10][1] = 1;
    GameCanvas.dialog.progress = 2;
    // The two 104s stack in bag slot 0 with count 2 in its extra, and 102 takes slot 1.
    GameCanvas.stage.addItem(104);
    GameCanvas.stage.addItem(104);
    GameCanvas.stage.addItem(102);
    short bagKey = GameCanvas.dialog.gridData.getSelectDataAt(2, 0);
    assertEquals(DataTable.lookup(0, (short)104, 0), bagKey);
    assertEquals(2, GameCanvas.dialog.gridData.getExtra(0, 0));
    short bagKey2 = GameCanvas.dialog.gridData.getSelectDataAt(2, 1);
    entry(4);
    // Fire on entry 4 opens the slot list, subState 7; down and fire save to slot 1, shown by hint
    // 19.
    Host.key(FIRE);
    assertEquals(7, Host.canvas.subState);
    Host.key(DOWN);
    Host.key(FIRE);
    assertEquals(19, GameCanvas.hintBox.type);
    assertEquals(0, Host.canvas.subState);
    // Slot 0 keeps its first byte -1 while slot 1 now holds a longer record.
    assertEquals(-1, GameCanvas.saveStore.read(0, (short)1)[0]);
    assertTrue(GameCanvas.saveStore.read(1, (short)0).length > 1);
    Host.key(UP); // closes the hint only
    assertEquals(-1, GameCanvas.hintBox.type);
    // Five downs from entry 4 stop at entry 5, whose fire asks first, subState 9; F2 cancels the
    // exit.
    for (int i = 0; i < 5; i++)
      Host.key(DOWN);
    Host.key(FIRE);
    assertEquals(9, Host.canvas.subState);
    Host.key(F2);
    assertEquals(0, Host.canvas.subState);
    assertEquals(2, GameCanvas.screenState);
    // Fire twice asks again and confirms, which drops the player and returns to the main menu.
    Host.key(FIRE);
    Host.key(FIRE);
    assertNull(GameCanvas.player);
    assertEquals(0, GameCanvas.screenState);
    assertEquals(0, MenuScreen.screenState);
    // Fire, down, 40 frames and fire reach MenuScreen state 7; down and fire there load slot 1.
    Host.key(FIRE);
    Host.key(DOWN);
    Host.frames(40);
    Host.key(FIRE);
    assertEquals(7, MenuScreen.screenState);
    Host.key(DOWN);
    Host.key(FIRE);
    assertEquals(1, GameCanvas.screenState);
    Host.frames(3);
    assertEquals("1", DrawUtil.currentMap);
    p = GameCanvas.player;
    assertEquals(5, p.storyStage);
    assertEquals(37, p.hp);
    assertEquals(150, p.maxHp);
    assertEquals(4, p.level);
    assertEquals(777, DrawUtil.money);
    assertEquals(9, p.quests[2][0]);
    assertEquals(1, p.quests[2][12]);
    assertEquals("寻药", p.questNames[2]);
    // Quest rows and bag slots never set come back as -1, and loadSlot is reset to -1 once loaded.
    assertEquals(-1, p.quests[3][0]);
    assertEquals(1, p.targetStates[10][1]);
    assertEquals(2, GameCanvas.dialog.progress);
    assertEquals(bagKey, GameCanvas.dialog.gridData.getSelectDataAt(2, 0));
    assertEquals(2, GameCanvas.dialog.gridData.getExtra(0, 0));
    assertEquals(bagKey2, GameCanvas.dialog.gridData.getSelectDataAt(2, 1));
    assertEquals(-1, GameCanvas.dialog.gridData.getSelectDataAt(2, 2));
    assertEquals(-1, Player.loadSlot);
  }

  @Test
  public void anOccupiedSlotAsksBeforeItIsOverwritten() throws Exception
  {
    free(3);
    // Any record other than the single -1 counts as occupied.
    GameCanvas.saveStore.write(new byte[] { 5 }, 0);
    entry(4);
    Host.key(FIRE);
    Host.key(FIRE);
    // Fire on entry 4 and then on slot 0 asks first, subState 8, and leaves the record unchanged.
    assertEquals(8, Host.canvas.subState);
    assertArrayEquals(new byte[] { 5 }, GameCanvas.saveStore.read(0, (short)0));
    // F2 declines: no save and no hint.
    Host.key(F2);
    assertEquals(0, Host.canvas.subState);
    assertEquals(-1, GameCanvas.hintBox.type);
    assertArrayEquals(new byte[] { 5 }, GameCanvas.saveStore.read(0, (short)0));
    for (int i = 0; i < 4; i++)
      Host.key(DOWN);
    Host.key(FIRE);
    Host.key(FIRE);
    // The third fire confirms, and slot 0 then holds exactly buildSaveData().
    Host.key(FIRE);
    assertEquals(19, GameCanvas.hintBox.type);
    assertArrayEquals(DrawUtil.buildSaveData(), GameCanvas.saveStore.read(0, (short)0));
  }

  @Test
  public void belowStoryStageThreeSaveDoesNothing() throws Exception
  {
    free(2);
    entry(4);
    // At stage 2 fire on the save entry opens nothing and writes neither slot.
    Host.key(FIRE);
    assertEquals(0, Host.canvas.subState);
    assertEquals(-1, GameCanvas.hintBox.type);
    assertEquals(-1, GameCanvas.saveStore.read(0, (short)1)[0]);
    assertEquals(-1, GameCanvas.saveStore.read(1, (short)1)[0]);
  }
}
