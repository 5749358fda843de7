/*
 * Drives a new game on the cw map through Host, which feeds keys, pointer presses and frames to
 * the canvas, and checks the hero, the target it picks, the HUD and the entries of
 * GameCanvas.itemList and GameCanvas.effects. The helpers share the static hero in p: play starts
 * the game and refreshes p, stand places and turns the hero and paints one frame, and chooseFirst
 * drives the choice panel that opens on the target. All tests but one start from play; the
 * action-index test builds a lone hero on a bare device.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

import com.action.MapView;

/** Playing on a map: the hero (Player) and the map's objects (ItemList), through GameCanvas as the MIDlet joins them. */
public class PlayerTest
{
  /**
   * Key codes as the canvas receives them; SOFT2 is the second soft key, which leaves the pause
   * screen below.
   */
  static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT2 = -7;
  /**
   * Hero of the current game, set by play; its direction reads 0 for up, 1 for down and 3 for
   * right, as the walking test asserts.
   */
  static Player p;

  /** A new game on cw with the intro ended: keys free, no panel or hint open. */
  static Player play() throws Exception
  {
    Host.play();
    Host.free();
    // Each new game makes a new GameCanvas.player, so p must be refreshed here rather than kept
    // between tests.
    p = GameCanvas.player;
    return p;
  }

  /** Puts the hero at (x, y) facing d, and paints a frame so the target is picked. */
  static void stand(int x, int y, int d) throws Exception
  {
    p.setPosition(0, x, y);
    p.setDirection((byte)d);
    Host.frame();
  }

  /** Enter on the target, Enter on its talk, then Enter on the first choice once the panel is in. */
  static void chooseFirst() throws Exception
  {
    Host.key(FIRE);
    Host.key(FIRE);
    // Bounded at 100 frames so a panel that never settles cannot hang the test.
    for (int i = 0; (i < 100) && (GameCanvas.npcs.slideOffset != 0); i++)
      Host.frame();
    Host.key(FIRE);
  }

  /**
   * Copies h full rows of the 320-pixel-wide screen from row y into a row-major array, pixel (x, y
   * + r) at index r * 320 + x.
   */
  static int[] pixels(int y, int h)
  {
    int[] rgb = new int[320 * h];
    Host.image.getRGB(rgb, 0, 320, 0, y, 320, h);
    return rgb;
  }

  @Test
  public void arrowsWalkFourPixelsAFrameFacingTheirWayInsideTheMapAndTheCameraFollows() throws Exception
  {
    play();
    // The hero starts at 320, so three frames of 4 pixels give 332.
    Host.hold(RIGHT, 3);
    assertEquals(332, p.getX(0));
    assertEquals(3, p.direction);
    // Once released, the hero stays put and is back in Player.walkMode.
    Host.frames(3);
    assertEquals(332, p.getX(0));
    assertEquals(Player.walkMode, p.getAction());
    // The camera centres the hero's 32-pixel sprite in a 320 by 208 view: 332 + 16 - 160 = 188 and
    // 288 + 16 - 104 = 200.
    assertEquals(332 + 16 - 160, MapView.getCameraX());
    assertEquals(288 + 16 - 104, MapView.getCameraY());
    Host.hold(UP, 2);
    assertEquals(280, p.getY(0));
    assertEquals(0, p.direction);
    // From 6,5, three 4-pixel steps would reach -6 and -7; the hero is clamped at 0 on both axes.
    p.setPosition(0, 6, 5);
    Host.hold(LEFT, 3);
    Host.hold(UP, 3);
    assertEquals(0, p.getX(0));
    assertEquals(0, p.getY(0));
    // 604 + 12 = 616 and 445 + 12 = 457 pass the 640 by 480 map's last hero positions 608 and 448,
    // and the camera clamps to 640 - 320 and 480 - 208 likewise.
    p.setPosition(0, 604, 445);
    Host.hold(RIGHT, 3);
    Host.hold(DOWN, 3);
    Host.frame();
    assertEquals(640 - 32, p.getX(0));
    assertEquals(480 - 32, p.getY(0));
    assertEquals(1, p.direction);
    assertEquals(640 - 320, MapView.getCameraX());
    assertEquals(480 - 208, MapView.getCameraY());
  }

  @Test
  public void standingNextToAnObjectMarksItAndWalkingAwayClearsTheMark() throws Exception
  {
    play();
    int[] rgb = new int[1];
    // Reads the marker's colour at 10,10 of its image, masking off alpha so it compares with
    // screen pixels.
    p.markerImage.getRGB(rgb, 0, 1, 10, 10, 1, 1);
    int mark = rgb[0] & 0xffffff;
    // 豆丁怪 (id 117, entry 15) stands at 64,416; the marker is centred on its top-left corner.
    stand(32, 416, 3);
    // The hero at 32 with a 32-pixel sprite ends at 64, the object's left edge, so facing right
    // picks it.
    assertEquals(15, p.targetId);
    assertEquals(mark, Host.pixel(64 - MapView.getCameraX() - 15, 416 - MapView.getCameraY() - 10));
    // Three steps left move the hero to 20 and turn it away, which drops both the target and the
    // mark.
    Host.hold(LEFT, 3);
    Host.frame();
    assertEquals(-1, p.targetId);
    assertFalse(mark == Host.pixel(64 - MapView.getCameraX() - 15, 416 - MapView.getCameraY() - 10));
    // Facing the object again from 32 pixels away does not pick it.
    stand(0, 416, 3);
    assertEquals(-1, p.targetId);
  }

  @Test
  public void enterBesideAnNpcAddressesIt() throws Exception
  {
    play();
    stand(96, 240, 3); // 李大伯 (115, entry 13) at 128,240
    Host.key(FIRE);
    // talkId holds the entry index, not the object id.
    assertEquals(13, GameCanvas.dialog.talkId);
    // No effect is spawned, unlike the enemy hit below.
    assertEquals(0, GameCanvas.effects.size());
  }

  @Test
  public void enterBesideAnEnemyHitsItWithAnEffectThatHidesAfter80FramesAndHidesItAtZeroHp() throws Exception
  {
    play();
    ItemList items = GameCanvas.itemList;
    ItemList fx = GameCanvas.effects;
    stand(32, 416, 3); // 豆丁怪, hp 60
    Host.key(FIRE);
    // One hit costs 15 hp, 60 - 15 = 45, and spawns effect 501 as the only entry of effects.
    assertEquals(45, items.getHp(15));
    assertEquals(1, fx.size());
    assertEquals(501, fx.getId(0));
    Host.frames(78);
    assertFalse(fx.isHidden(0));
    Host.frame();
    assertTrue(fx.isHidden(0));
    // Three more hits take 45 to 0 at 15 each; at zero the enemy is hidden and stops being the
    // target.
    for (int i = 0; i < 3; i++)
      Host.key(FIRE);
    assertEquals(0, items.getHp(15));
    assertTrue(items.isHidden(15));
    assertEquals(-1, p.targetId);
  }

  @Test
  public void theFirstChoiceOnACarriableHoldsItUntilItIsHidden() throws Exception
  {
    play();
    ItemList items = GameCanvas.itemList;
    stand(192, 400, 3); // 石块 (112, group 17, entry 10) at 224,400
    assertEquals(10, p.markedItem);
    chooseFirst();
    assertEquals(10, p.pickedItem);
    // Waits, at most 100 frames, until the panel is gone before walking.
    for (int i = 0; (i < 100) && GameCanvas.npcs.visible; i++)
      Host.frame();
    Host.hold(RIGHT, 5);
    Host.frame();
    // 192 + 5 * 4 = 212; the carried item keeps the hero's x and sits 16 pixels above its y.
    assertEquals(212, p.getX(0));
    assertEquals(p.getX(0), items.getX(10));
    assertEquals(p.getY(0) - 16, items.getY(10));
    // Hiding the object by its id through removeNpc ends the carry on the next frame.
    GameCanvas.stage.removeNpc(112);
    Host.frame();
    assertEquals(-1, p.pickedItem);
  }

  @Test
  public void theDoorChoiceAndOpcode116LoadTheNamedMapAtItsStartOrTheSpawnPoint() throws Exception
  {
    play();
    // The door is used at story stage 6, as in the last test of this class.
    p.storyStage = 6;
    stand(544, 224, 3); // 林场山路 (119, group 28) at 576,224
    chooseFirst();
    // Two frames let the map change finish before the checks.
    Host.frames(2);
    assertEquals("lc", DrawUtil.currentMap);
    assertEquals(121, GameCanvas.itemList.getId(0));
    // Entering lc by its door puts the hero at 320,240, with id 121 as the first object entry.
    assertEquals(320, p.getX(0));
    assertEquals(240, p.getY(0));
    // Clears whatever the map change left open before the next step.
    Host.free();
    stand(320, 384, 1); // 下山小路 (121) at 320,416
    chooseFirst();
    Host.frames(2);
    assertEquals("cw", DrawUtil.currentMap);
    assertEquals(576, p.getX(0)); // on 路口石墩 (31)
    assertEquals(288, p.getY(0));
    Host.free();
    // Loading map 1 by name places the hero at its spawn point 320,400 and leaves no load pending.
    GameCanvas.stage.loadGame("1");
    Host.frames(2);
    assertEquals("1", DrawUtil.currentMap);
    assertEquals(131, GameCanvas.itemList.getId(0));
    assertEquals(320, p.getX(0));
    assertEquals(400, p.getY(0));
    assertFalse(p.loadPending);
  }

  @Test
  public void theHudShowsHpLevelAndMoneyOverABottomStripWithFourSlots() throws Exception
  {
    play();
    Host.frame();
    // Each of hp, level and money must change the top 24 rows; comparing with the previous frame
    // isolates each change.
    int[] last = pixels(0, 24);
    for (int k = 0; k < 3; k++)
    {
      if (k == 0)
        p.hp = 37;
      else if (k == 1)
        p.level = 7;
      else
        DrawUtil.money = 4321;
      Host.frame();
      int[] now = pixels(0, 24);
      assertFalse(Arrays.equals(last, now));
      last = now;
    }
    // Rows 208 to 239 share the strip colour and row 207 differs, so the strip is 32 rows high
    // under the 208-row view.
    int strip = Host.pixel(300, 239);
    assertEquals(strip, Host.pixel(300, 208));
    assertFalse(strip == Host.pixel(300, 207));
    // x,y pairs of one point in each of the four slots; each differs from the strip and all match
    // the first.
    int[] corner = { 59, 226, 82, 226, 102, 221, 117, 221 };
    for (int i = 0; i < 4; i++)
    {
      assertFalse(strip == Host.pixel(corner[i * 2], corner[i * 2 + 1]));
      assertEquals(Host.pixel(59, 226), Host.pixel(corner[i * 2], corner[i * 2 + 1]));
    }
  }

  @Test
  public void keys1379AndTheirTouchAreasHitTheTargetEachWithItsOwnEffect() throws Exception
  {
    play();
    ItemList items = GameCanvas.itemList;
    stand(96, 448, 3); // 红豆丁 (118, entry 16) at 128,448
    // A large hp keeps the enemy alive through eight hits of 15, ending at 1000 - 120 = 880.
    items.hps[16] = 1000;
    int[] keys = { 49, 51, 55, 57 };
    // x,y pairs of the touch areas, in the same order as keys.
    int[] touch = { 97, 214, 111, 214, 50, 217, 73, 217 };
    int hits = 0;
    for (int k = 0; k < 4; k++)
    {
      for (int way = 0; way < 2; way++)
      {
        if (way == 0)
        {
          Host.canvas.keyPressed(keys[k]);
          Host.canvas.keyReleased(keys[k]);
        }
        else
        {
          // A pointer press alone counts as a hit; no release is sent.
          Host.canvas.pointerPressed(touch[k * 2], touch[k * 2 + 1]);
        }
        Host.frame();
        hits++;
        assertEquals(1000 - 15 * hits, items.getHp(16));
        // Keys 49, 51, 55 and 57 and their areas spawn effects 502 to 505 in turn.
        assertEquals(502 + k, GameCanvas.effects.getId(GameCanvas.effects.size() - 1));
      }
    }
    assertEquals(8, GameCanvas.effects.size());
  }

  @Test
  public void lockedKeysLeaveHeroAndScriptCameraAloneUntilOpcode112() throws Exception
  {
    play();
    // Opcode 111 locks the keys; moveCameraTo is called each frame until it reports arrival, at
    // most 80 times.
    GameCanvas.stage.runOpcode(111);
    for (int i = 0; (i < 80) && !GameCanvas.stage.moveCameraTo(96, 48); i++)
      Host.frame();
    Host.hold(RIGHT, 4);
    // While locked, holding right leaves the hero at 320 and the camera where the script put it.
    assertEquals(320, p.getX(0));
    assertEquals(96, MapView.getCameraX());
    assertEquals(48, MapView.getCameraY());
    GameCanvas.stage.runOpcode(112);
    Host.hold(RIGHT, 4);
    Host.frame();
    // Unlocked, 320 + 4 * 4 = 336, and the camera follows again at 336 + 16 - 160 = 192.
    assertEquals(336, p.getX(0));
    assertEquals(336 + 16 - 160, MapView.getCameraX());
  }

  @Test
  public void opcode123IgnoresInputFor30Frames() throws Exception
  {
    play();
    GameCanvas.stage.runOpcode(123);
    Host.frames(29);
    // After 29 frames these three held frames are still ignored; the next three walk 320 to 332.
    Host.hold(RIGHT, 3);
    assertEquals(320, p.getX(0));
    Host.hold(RIGHT, 3);
    assertEquals(332, p.getX(0));
  }

  @Test
  public void hidingTheAppShowsThePauseTextAndStopsTheHeroUntilF2() throws Exception
  {
    play();
    Host.canvas.keyPressed(RIGHT);
    Host.frames(2);
    // Right is still held when the app is hidden; screen state 5 is the pause screen.
    Host.canvas.hideNotify();
    assertEquals(5, GameCanvas.screenState);
    Host.frame();
    // Pure white pixels in rows 112 to 127 are the pause text.
    int[] band = pixels(112, 16);
    boolean text = false;
    for (int i = 0; i < band.length; i++)
      text |= (band[i] & 0xffffff) == 0xffffff;
    assertTrue(text);
    int x = p.getX(0);
    // The second soft key resumes state 1, and the right key held since before the pause no longer
    // walks the hero.
    Host.canvas.keyPressed(SOFT2);
    assertEquals(1, GameCanvas.screenState);
    Host.frames(3);
    assertEquals(x, p.getX(0));
    assertEquals(Player.walkMode, p.getAction());
  }

  @Test
  public void actionIndexPacksActionAndDirectionAndGetActionReadsItBack() throws Exception
  {
    // Only the device is set up; the hero is built alone with no game running.
    Host.device();
    Player hero = new Player(true);
    int[] actions = { 1, 2, 3, Player.walkMode, 12 };
    for (int d = 0; d < 4; d++)
      for (int a = 0; a < actions.length; a++)
      {
        hero.setDirection((byte)d);
        hero.setAction(0, hero.actionIndex(actions[a]), 0);
        // For example action 3 facing 2 gives 3 * 4 + 2 = 14, from which getAction reads 3 and
        // getDirection 2.
        assertEquals(actions[a] * 4 + d, hero.actionIndex(actions[a]));
        assertEquals(actions[a], hero.getAction());
        assertEquals(d, hero.getDirection(0));
      }
  }

  @Test
  public void indexOfFindsTheFirstEntryOfARepeatedIdAndOpcode115HidesOnlyThatOne() throws Exception
  {
    play();
    ItemList items = GameCanvas.itemList;
    // Appends a second entry with id 117 after entry 15.
    int copy = items.spawn(0, 0, (short)117, (byte)0, (byte)40, false, "", (byte)0, (byte)0);
    assertEquals(15, items.indexOf((short)117));
    // removeNpc hides only the first entry with that id, and indexOf still finds it while hidden.
    GameCanvas.stage.removeNpc(117);
    assertTrue(items.isHidden(15));
    assertFalse(items.isHidden(copy));
    assertEquals(15, items.indexOf((short)117));
    assertEquals(-1, items.indexOf((short)999));
  }

  @Test
  public void aSpawnLifeCountsDownOneAFrameAndZeroLivesOn() throws Exception
  {
    play();
    ItemList fx = GameCanvas.effects;
    // The last argument is a life in frames: 2 hides the entry on the second frame, 0 keeps it
    // shown.
    int brief = fx.spawn(0, 0, (short)501, (byte)0, (byte)0, false, "", (byte)0, (byte)2);
    int lasting = fx.spawn(0, 0, (short)502, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
    Host.frame();
    assertFalse(fx.isHidden(brief));
    Host.frame();
    assertTrue(fx.isHidden(brief));
    Host.frames(150);
    assertFalse(fx.isHidden(lasting));
  }

  @Test
  public void aDirectionHeldWhenAScriptLocksTheKeysDoesNotWalkTheHero() throws Exception
  {
    play();
    // Right is pressed and held before the lock.
    Host.canvas.keyPressed(RIGHT);
    Host.frame();
    int x = p.getX(0);
    GameCanvas.stage.runOpcode(111);
    Host.frames(3);
    assertEquals(x, p.getX(0));
  }

  @Test
  public void theChoicePanelSlidesOutWithoutErrorOnceTheCarryOrDoorChoiceHasDroppedTheTarget() throws Exception
  {
    play();
    p.storyStage = 6;
    // Standard output is captured to check that nothing printed a paintDialog message; finally
    // restores it even if a step throws.
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setOut(new PrintStream(log, true));
    try
    {
      stand(192, 400, 3); // 石块: carried, so no longer the target
      chooseFirst();
      Host.frames(20);
      stand(544, 224, 3); // the door: the new map clears the target
      chooseFirst();
      Host.frames(20);
    }
    finally
    {
      System.setOut(out);
    }
    assertEquals("lc", DrawUtil.currentMap);
    assertFalse(GameCanvas.npcs.visible);
    assertEquals(-1, log.toString().indexOf("paintDialog:"));
  }
}
