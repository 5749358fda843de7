/*
 * Runs scripts through GameCanvas.stage and its ScriptEngine, one Host frame at a time, reading
 * the engine's private line and queued fields by reflection. Two sources are used: the shipped
 * story from a new game, and small named scripts from test resources that mine installs in place
 * of the stage's engine, started with go and followed with until. settle and step act as the
 * player, pressing fire on dialogs, popups and hints, and right before fire when the second choice
 * is wanted, until idle reports nothing left to run or show.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import com.action.MapView;
import com.action.ResourceLoader;
import com.sest.ScriptEngine;

/** The script engine as GameCanvas ticks it, the opcodes of ScriptRunner.runOpcode, and the shipped story. */
public class ScriptTest
{
  static Object get(Object o, String name) throws Exception
  {
    // getDeclaredField searches only the object's own class, so the field must be declared there,
    // not inherited.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static int line() throws Exception
  {
    // Negative when the engine stands on no line, as idle relies on.
    return ((Integer)get(GameCanvas.stage.engine, "line")).intValue();
  }

  /** A new game on cw whose engine runs src/test/resources/st.* (names in st.stn). */
  static Player mine() throws Exception
  {
    Host.play();
    ScriptEngine e = new ScriptEngine(GameCanvas.stage, false, 3, 3);
    e.loadCode("/st.sct");
    e.loadStrings("/st.str");
    e.loadData("/st.stn");
    GameCanvas.stage.engine = e;
    return GameCanvas.player;
  }

  static void go(String name) throws Exception
  {
    // One frame follows the trigger, so checks made right after go see the state after that frame.
    GameCanvas.stage.engine.trigger(name);
    Host.frame();
  }

  /** Frames until the engine stands on line l; returns how many. */
  static int until(int l) throws Exception
  {
    int n = 0;
    for (; line() != l; n++)
    {
      // Fails after 500 frames instead of looping forever when the line is never reached.
      assertTrue(n < 500);
      Host.frame();
    }
    return n;
  }

  static boolean hint()
  {
    // Only hint types 0 to 79 count as an open hint here.
    return (GameCanvas.hintBox.type != -1) && (GameCanvas.hintBox.type < 80);
  }

  static boolean idle() throws Exception
  {
    // Idle needs all of these: no map loading, keys unlocked, no current line, nothing queued, no
    // dialog, no popup and no hint.
    return !GameCanvas.loading && !GameCanvas.stage.keyLocked && (line() < 0) && (((Integer)get(GameCanvas.stage.engine, "queued")).intValue() == 0) && !GameCanvas.npcs.visible && (GameCanvas.dialog.popupId == -1) && !hint();
  }

  /** Frames until the scripts are done, answering dialogs, questions (first or second choice), popups and hints with fire. */
  static void settle(int answer) throws Exception
  {
    // Also stops once the game leaves screen state 1, as when a script returns to the main menu;
    // capped at 3000 steps.
    for (int n = 0; (GameCanvas.screenState == 1) && !idle(); n++)
    {
      assertTrue(n < 3000);
      step(answer);
    }
  }

  static void step(int answer) throws Exception
  {
    TextDialog t = GameCanvas.npcs;
    // Answers only a dialog that has fully slid in, a popup, or a hint shown over 10 frames with
    // no dialog; otherwise one frame passes.
    if ((t.visible && (t.slideOffset == 0)) || (GameCanvas.dialog.popupId != -1) || (!t.visible && hint() && (GameCanvas.hintBox.frames > 10)))
    {
      // With answer 1 and a question pending, right (54) moves to the second choice before fire
      // (53).
      if ((answer == 1) && GameCanvas.stage.notified)
        Host.key(54);
      Host.key(53);
    }
    else
      Host.frame();
  }

  @Test
  public void newGameAtCwPlaysTheIntroThenHandsControlToThePlayer() throws Exception
  {
    for (int answer = 0; answer < 2; answer++)
    {
      Host.play();
      ItemList items = GameCanvas.itemList;
      ScriptRunner s = GameCanvas.stage;
      int shows = 0, icons = 0, marks = 0, popups = 0, markX = -1, markY = -1;
      boolean shown = false, stage1 = false, moved = false, asked = false;
      for (int n = 0; (GameCanvas.screenState == 1) && !idle(); n++)
      {
        assertTrue(n < 3000);
        step(answer);
        TextDialog t = GameCanvas.npcs;
        // shows counts dialog openings, each change of visible from false to true; icons, popups
        // and marks gather the indices seen as bit sets.
        if (t.visible && !shown)
          shows++;
        shown = t.visible;
        if (t.visible && (t.iconIndex >= 0))
          icons |= 1 << t.iconIndex;
        if (GameCanvas.dialog.popupId >= 0)
          popups |= 1 << GameCanvas.dialog.popupId;
        if (s.followMark >= 0)
          marks |= 1 << s.followMark;
        // Records the camera while follow mark 1 is up, to compare when the question comes.
        if (s.followMark == 1)
        {
          markX = MapView.getCameraX();
          markY = MapView.getCameraY();
        }
        moved |= (MapView.getCameraX() == 160) && (MapView.getCameraY() == 0);
        stage1 |= GameCanvas.player.storyStage == 1;
        // At the first question the camera must already have visited 160,0 and still stand where
        // mark 1 left it.
        if (s.notified && !asked)
        {
          asked = true;
          assertTrue(moved);
          assertEquals(markX, MapView.getCameraX());
          assertEquals(markY, MapView.getCameraY());
        }
      }
      Player p = GameCanvas.player;
      assertTrue(stage1 && asked);
      assertEquals(3, p.storyStage);
      // The second answer adds one dialog: 11 for the first choice, 12 for the second.
      assertEquals(11 + answer, shows);
      // Icons 0, 9 and 13 only, marks 0 and 1 (3 = 1 | 2), and popup 7 alone.
      assertEquals(1 | (1 << 9) | (1 << 13), icons);
      assertEquals(3, marks);
      assertEquals(1 << 7, popups);
      int a = items.indexOf((short)102);
      // Walkers stop within one 4-pixel step of their targets, hence the tolerance of 4.
      assertTrue(Math.abs(items.getX(a) - 320) <= 4 && Math.abs(items.getY(a) - 336) <= 4);
      assertEquals(0, items.getDirection(a));
      assertTrue(Math.abs(p.getX(0) - 264) <= 4 && Math.abs(p.getY(0) - 240) <= 4);
      assertEquals(2, p.direction);
      assertEquals(32, p.quests.length);
      assertEquals("寻回玉佩", p.questNames[5]);
      assertEquals(1, p.quests[5][12]);
      assertEquals(5, GameCanvas.dialog.gridData.getSelectDataAt(4, 0));
      assertEquals(1, GameCanvas.dialog.progress);
      assertTrue(ScriptRunner.lastResult);
      int x = p.getX(0);
      // Holding right then walks, so the player has control.
      Host.hold(54, 3);
      assertTrue(p.getX(0) > x);
    }
  }

  @Test
  public void shippedScriptsTakeTheHeroToEveryMapAndBackAndTheEndingReturnsToTheMenu() throws Exception
  {
    // Event 10 + k must end on maps[k] at stages[k]; for example event 12 ends on map 1 at stage
    // 8.
    String[] maps = { "lc", "cw", "1", "cz", "1", "cw", "ap1x01", "cw" };
    int[] stages = { 5, 6, 8, 10, 12, 14, 16, 17 };
    Host.play();
    settle(0);
    for (int k = 0; k < 8; k++)
    {
      GameCanvas.dialog.startEvent((byte)(10 + k), (byte)0);
      settle(0);
      assertEquals(maps[k], DrawUtil.currentMap);
      assertEquals(stages[k], GameCanvas.player.storyStage);
    }
    // The last event ends the game: screen state 0 with the main menu in state 1.
    assertEquals(0, GameCanvas.screenState);
    assertEquals(1, MenuScreen.screenState);
  }

  @Test
  public void shippedScriptUsesEveryOpcodeAndQuery()
  {
    // Indexed by number, 0 to 132.
    boolean[] used = new boolean[133];
    String[] lines = ResourceLoader.readLines("/jiaben.sct");
    for (int i = 0; i < lines.length; i++)
    {
      String t = lines[i].trim();
      if ((t.length() == 0) || t.startsWith("#"))
        continue;
      int[] op = ResourceLoader.numbers(t);
      // A first number of 100 or more is an opcode; a first number of 2 names a query in its
      // second number.
      if (op[0] >= 100)
        used[op[0]] = true;
      else if (op[0] == 2)
        used[op[1]] = true;
    }
    // Each of the 33 numbers from 100 to 132 must appear, and a failure names the missing one.
    for (int op = 100; op <= 132; op++)
      assertTrue(String.valueOf(op), used[op]);
  }

  @Test
  public void anOpcodeThatReturnsFalseRunsAgainOnTheNextFrame() throws Exception
  {
    Player p = mine();
    go("w");
    Host.frame();
    assertFalse(ScriptRunner.lastResult);
    assertEquals(0, line());
    assertEquals(0, p.storyStage);
    Host.frame();
    assertEquals(1, line());
    assertEquals(0, p.storyStage);
    Host.frame();
    assertEquals(9, p.storyStage);
  }

  @Test
  public void jumpIsTakenUnlessTheQueriedValueMatches() throws Exception
  {
    Player p = mine();
    for (int stage = 4; stage <= 5; stage++)
    {
      // Stage 4 leads to 40 and stage 5 to 50.
      p.storyStage = (short)stage;
      go("j");
      Host.frame();
      assertEquals(stage == 4 ? 40 : 50, p.storyStage);
    }
  }

  @Test
  public void dialogOpcodesWaitForThePlayerAndTheQuestionGivesItsChoice() throws Exception
  {
    Player p = mine();
    go("d");
    assertTrue(GameCanvas.npcs.visible);
    assertEquals(7, GameCanvas.npcs.iconIndex);
    assertEquals("hi", get(GameCanvas.npcs, "text"));
    Host.frames(30);
    assertTrue(GameCanvas.npcs.visible);
    assertEquals(8, line());
    settle(1);
    assertEquals(40, p.storyStage);
  }

  @Test
  public void cameraMovesToAPointShowsAMarkerAndComesBack() throws Exception
  {
    mine();
    int x0 = MapView.getCameraX(), y0 = MapView.getCameraY(), x = x0, y = y0;
    go("c");
    assertTrue(GameCanvas.stage.keyLocked);
    for (int n = 0; line() != 14; n++)
    {
      assertTrue(n < 100);
      Host.frame();
      // Each frame the camera moves at most 8 pixels in x, and y changes only once x is at 100, so
      // it goes across first and then down to 100,40.
      assertTrue(Math.abs(MapView.getCameraX() - x) <= 8);
      if (MapView.getCameraX() != 100)
        assertEquals(y, MapView.getCameraY());
      x = MapView.getCameraX();
      y = MapView.getCameraY();
    }
    assertEquals(100, x);
    assertEquals(40, y);
    Host.frame();
    ScriptRunner s = GameCanvas.stage;
    int i = GameCanvas.itemList.indexOf((short)101);
    assertEquals(4, s.followMark);
    // followX holds the item's x relative to the camera x of 100.
    assertEquals(GameCanvas.itemList.getX(i) - 100, s.followX);
    assertEquals(20, until(15));
    assertEquals(-1, s.followMark);
    until(16);
    assertEquals(x0, MapView.getCameraX());
    assertEquals(y0, MapView.getCameraY());
    assertEquals(0, s.savedX + s.savedY);
  }

  @Test
  public void moveOpcodesWalkAndPlaceTheHeroAndNpcs() throws Exception
  {
    Player p = mine();
    ItemList items = GameCanvas.itemList;
    int a = items.indexOf((short)102), b = items.indexOf((short)103);
    go("m");
    until(20);
    // The walk stops within one 4-pixel step of 280,250, with the hero standing in walkMode.
    assertTrue(Math.abs(p.getX(0) - 280) <= 4 && Math.abs(p.getY(0) - 250) <= 4);
    assertEquals(Player.walkMode, p.getAction());
    until(21);
    assertTrue(Math.abs(items.getX(a) - 380) <= 4 && Math.abs(items.getY(a) - 300) <= 4);
    assertEquals(0, items.getAction(a));
    until(22);
    // Entry b is placed at 60,70 at once, without walking.
    assertEquals(60, items.getX(b));
    assertEquals(70, items.getY(b));
    settle(0);
    // The last move puts the hero at 40,50 in action 12.
    assertEquals(12, p.getAction());
    assertEquals(40, p.getX(0));
    assertEquals(50, p.getY(0));
  }

  @Test
  public void questOpcodesFillTheTableAndAcceptSideAndMainQuests() throws Exception
  {
    Player p = mine();
    GridData g = GameCanvas.dialog.gridData;
    go("q");
    until(31);
    // The table has 32 rows; row 0 takes the name q0 and, in column 5, the looked-up key for 103.
    assertEquals(32, p.quests.length);
    assertEquals("q0", p.questNames[0]);
    assertEquals(DataTable.lookup(0, (short)103, 0), p.quests[0][5]);
    assertEquals(0, g.getSelectDataAt(4, 1));
    assertEquals(1, p.quests[0][12]);
    assertEquals(1, p.quests[0][11]);
    assertEquals(50, GameCanvas.hintBox.type);
    settle(0);
    assertEquals(1, g.getSelectDataAt(4, 0));
    assertEquals(2, p.quests[1][12]);
    assertEquals(40, p.storyStage);
  }

  @Test
  public void itemOpcodesAddStackAndDropBagItems() throws Exception
  {
    Player p = mine();
    GridData g = GameCanvas.dialog.gridData;
    go("i");
    settle(0);
    short[] keys = { DataTable.lookup(0, (short)103, 0), DataTable.lookup(0, (short)201, 0) };
    for (int k = 0; k < 2; k++)
    {
      // findSlot locates each key in bag row 2, and each holds count 1 in its extra.
      int i = GameCanvas.dialog.findSlot(g, 2, keys[k], 1);
      assertEquals(keys[k], g.getSelectDataAt(2, i));
      assertEquals(1, g.getExtra(i, 0));
    }
    assertEquals(40, p.storyStage);
  }

  @Test
  public void npcOpcodesTurnPoseHideAndSpawnAnEffect() throws Exception
  {
    mine();
    ItemList items = GameCanvas.itemList, fx = GameCanvas.effects;
    int a = items.indexOf((short)102), e = fx.size();
    go("n");
    settle(0);
    // Entry 102 ends in action 3 facing 2, 103 is hidden, and effect 502 appears at 100,120 as the
    // next effects entry, hidden after 80 frames.
    assertEquals(3, items.getAction(a));
    assertEquals(2, items.getDirection(a));
    assertTrue(items.isHidden(items.indexOf((short)103)));
    assertEquals(502, fx.getId(e));
    assertEquals(100, fx.getX(e));
    assertEquals(120, fx.getY(e));
    assertFalse(fx.isHidden(e));
    Host.frames(80);
    assertTrue(fx.isHidden(e));
  }

  @Test
  public void heroOpcodesLockKeysTurnPoseAndTimeTheInput() throws Exception
  {
    Player p = mine();
    // mode and baseMode differ beforehand so that mode ending at 1 is visible.
    p.mode = 7;
    p.baseMode = 1;
    int x = p.getX(0);
    go("h");
    assertTrue(GameCanvas.stage.keyLocked);
    // Right pressed while locked does not move the hero.
    Host.canvas.keyPressed(54);
    settle(0);
    assertEquals(x, p.getX(0));
    assertEquals(0, p.direction);
    assertEquals(2, p.actionArg);
    assertEquals(3, p.getAction());
    assertEquals(1, p.mode);
    Host.canvas.keyReleased(54);
    // A fresh press of right is ignored for two frames; after 30 more frames holding it walks.
    Host.canvas.keyPressed(54);
    Host.frames(2);
    assertEquals(x, p.getX(0));
    Host.frames(30);
    Host.hold(54, 2);
    assertTrue(p.getX(0) > x);
  }

  @Test
  public void mapLoadReadsItsStringAndLoadsThatMapAnd132GoesToTheMenu() throws Exception
  {
    Player p = mine();
    go("l");
    // The map name is read as the script starts; the load itself completes during settle.
    assertEquals("cz", DrawUtil.loadName);
    settle(0);
    assertEquals("cz", DrawUtil.currentMap);
    assertTrue(GameCanvas.itemList.indexOf((short)141) >= 0);
    // On cz the map holds object id 141 and the hero stands at 160,192.
    assertEquals(160, p.getX(0));
    assertEquals(192, p.getY(0));
    // Script e ends the game; the player is gone one frame later.
    go("e");
    assertEquals(0, GameCanvas.screenState);
    assertEquals(1, MenuScreen.screenState);
    Host.frame();
    assertNull(GameCanvas.player);
  }

  @Test
  public void stageOpcodeSetsTheStageAndSavingNeedsStageThree() throws Exception
  {
    Player p = mine();
    for (int k = 0; k < 2; k++)
    {
      // Script s sets stage 2 and t sets stage 3.
      go(k == 0 ? "s" : "t");
      assertEquals(2 + k, p.storyStage);
      Host.key(-6);
      assertEquals(2, GameCanvas.screenState);
      for (int i = 0; i < 4; i++)
        Host.key(56);
      Host.key(53);
      // Fire on save entry 4 opens nothing at stage 2 (subState 0) and the slot list at stage 3
      // (subState 7).
      assertEquals(k * 7, Host.canvas.subState);
      // One F2 leaves the menu at stage 2; stage 3 needs a second press to leave the slot list
      // first.
      for (int i = 0; i <= k; i++)
        Host.key(-7);
      assertEquals(1, GameCanvas.screenState);
    }
  }
}
