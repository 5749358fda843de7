package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.action.MapView;
import com.action.ResourceLoader;

/**
 * The hero: a list of one entry (kind 0, which the scene does not paint), its stats, quests and
 * input. Actions: 1 walking, 2 attacking, 3 the pose of actionArg, 12 talking, walkMode idle.
 */
public final class Player extends ItemList
{
  /** The save slot being loaded, or -1. */
  public static byte loadSlot = -1;
  /** The idle action. */
  public static byte walkMode = 5;
  public short hp;
  public short maxHp;
  public short level;
  public short storyStage = 0;
  public byte dungeonFloor = -1;
  public boolean autoPlay = false;
  public byte direction = 1;
  public byte mode = 0;
  public byte baseMode = 0;
  public short actionArg = 0;
  public boolean inputEnabled = true;
  public byte busyTimer = 0;
  public short targetId = -1;
  public short markedItem = -1;
  public short pickedItem = -1;
  /** Per event number: the event that ran, and 1 once it has run. */
  public byte[][] targetStates = new byte[32][2];
  public short[][] quests = new short[32][16];
  public String[] questNames = new String[32];
  public short questCount = 0;
  public short spawnPoint = -1;
  public boolean sceneChanging = false;
  public boolean loadPending = false;
  public short itemCount = 0;
  public String currentScript = null;
  public Image markImage;
  public Image markerImage;
  private byte heldDirection = -1;
  private byte attackTimer = 0;
  private short hitValue = 0;
  private int hitX;
  private int hitY;
  private byte hitTimer = 0;
  private byte levelTimer = 0;

  public Player(boolean animate)
  {
    super(animate);
    setup(1, (byte)0);
    // The single hero entry always has index 0.
    add(0, 0, (short)0, (byte)0);
    slots[0] = 0;
    hp = 100;
    maxHp = 100;
    level = 1;
    // Creating a Player resets the money.
    DrawUtil.money = 100;
    for (int i = 0; i < quests.length; i++)
      quests[i][0] = -1;
    ResourceLoader.open("hero.MID");
    markImage = ResourceLoader.loadImage("mark.png");
    markerImage = ResourceLoader.loadImage("marker.png");
    ResourceLoader.close();
  }

  /**
   * Places the hero on the map just loaded, at spawnPoint's entry when set, else the map's start;
   * a talk still open from the last map closes.
   */
  public final void init()
  {
    // spawnPoint is an entry id; the first entry with it is used. A missing id falls back to the
    // map start.
    int i = spawnPoint == -1 ? -1 : GameCanvas.itemList.indexOf(spawnPoint);
    if (i != -1)
      setPosition(0, GameCanvas.itemList.getX(i), GameCanvas.itemList.getY(i));
    else
      setPosition(0, MapView.getStartX(), MapView.getStartY());
    // Used once; the next map starts at its own start unless set again.
    spawnPoint = -1;
    heldDirection = -1;
    setAction(0, actionIndex(walkMode), 0);
    if (DrawUtil.currentMap.startsWith("a"))
      dungeonFloor = Byte.parseByte(DrawUtil.currentMap.substring(4, 6));
    else
      dungeonFloor = -1;
    targetId = -1;
    markedItem = -1;
    pickedItem = -1;
    GameCanvas.npcs.visible = false;
  }

  public final int getAction()
  {
    return getAction(0);
  }

  public final int actionIndex(int action)
  {
    return actionIndex(0, action);
  }

  public final void setDirection(byte direction)
  {
    this.direction = direction;
    setDirection(0, direction);
  }

  public final void handleKey(int code)
  {
    if ((code >= 10) && (code <= 14))
    {
      // releases: 12 up, 13 down, 10 left, 11 right, 14 fire
      if ((code != 14) && (heldDirection == new byte[] { 2, 3, 0, 1 }[code - 10]))
        heldDirection = -1;
      else if ((code == 14) && (getAction() == 2))
        setAction(0, actionIndex(walkMode), 0);
      return;
    }
    // Releases are handled above even while locked, so a key let go during a lock does not stay
    // held.
    if (GameCanvas.stage.keyLocked)
      return;
    if (code == Canvas.UP)
      heldDirection = 0;
    else if (code == Canvas.DOWN)
      heldDirection = 1;
    else if (code == Canvas.LEFT)
      heldDirection = 2;
    else if (code == Canvas.RIGHT)
      heldDirection = 3;
    else if (code == Canvas.FIRE)
      act(501);
    else if (code == Canvas.KEY_NUM1)
      act(502);
    else if (code == Canvas.KEY_NUM3)
      act(503);
    else if (code == Canvas.KEY_NUM7)
      act(504);
    else if (code == Canvas.KEY_NUM9)
      act(505);
    else if (code == -6)
    {
      pause();
      GameCanvas.screenState = 2;
      GameCanvas.menuIndex = 0;
    }
    else if (code == -7)
      GameCanvas.dialog.setMode(GameCanvas.dialog.mode == -1 ? 0 : -1);
  }

  /** Attacks the target when it has hp, with the hit effect of that key; else talks to it. */
  private void act(int effect)
  {
    if (targetId == -1)
      return;
    ItemList items = GameCanvas.itemList;
    // Entries without hp are talked to, and only with FIRE. The number keys then do nothing.
    if (items.getHp(targetId) <= 0)
    {
      if (effect == 501)
        GameCanvas.dialog.talkId = targetId;
      return;
    }
    setAction(0, actionIndex(2), 0);
    attackTimer = 6;
    // Damage is 10 + 5 per level, so 15 at level 1.
    hitValue = (short)(10 + level * 5);
    hitX = items.getCenterX(targetId);
    hitY = items.getY(targetId);
    hitTimer = 20;
    // The effect entry's id is the key's effect number, 501 to 505, and it hides after 80 frames.
    GameCanvas.effects.spawn(items.getX(targetId), items.getY(targetId), (short)effect, (byte)0, (byte)0, false, "", (byte)0, (byte)80);
    items.hps[targetId] = (short)Math.max(0, items.hps[targetId] - hitValue);
    // A kill hides the target and raises the level. Level 1 with 100 max hp becomes level 2 with
    // 110 and full hp.
    if (items.hps[targetId] == 0)
    {
      items.setHidden(targetId, true);
      targetId = -1;
      level += 1;
      maxHp += 10;
      hp = maxHp;
      levelTimer = 40;
    }
  }

  /** Turns held direction keys into walking, or back to idle; locked keys do not walk. */
  public final void scriptMove()
  {
    if ((heldDirection != -1) && (!GameCanvas.stage.keyLocked))
    {
      setDirection(heldDirection);
      if (getAction() != 1)
        setAction(0, actionIndex(1), 0);
    }
    else if (getAction() == 1)
    {
      setAction(0, actionIndex(walkMode), 0);
    }
  }

  public final void update()
  {
    if ((busyTimer > 0) && (--busyTimer == 0))
      inputEnabled = true;
    int x = getX(0) + getWidth(0) / 2;
    int y = getY(0) + getHeight(0) / 2;
    // The target is the nearest shown entry within reach in front of the hero; it stays while a
    // talk is open.
    int best = 73;
    if (!GameCanvas.npcs.visible)
      targetId = -1;
    // Only the first itemCount entries can be targeted, and never past the list's size.
    for (int i = 0; (!GameCanvas.npcs.visible) && (i < itemCount) && (i < GameCanvas.itemList.size()); i++)
    {
      // The carried entry is never its own target.
      if (GameCanvas.itemList.isHidden(i) || (i == pickedItem))
        continue;
      int dx = GameCanvas.itemList.getCenterX(i) - x;
      int dy = GameCanvas.itemList.getY(i) + GameCanvas.itemList.getHeight(i) / 2 - y;
      // reach: up to 48 px ahead of the hero, up to 24 px to either side
      int ahead = direction == 0 ? -dy : (direction == 1 ? dy : (direction == 2 ? -dx : dx));
      int aside = Math.abs(direction < 2 ? dx : dy);
      // ahead > 0 excludes entries beside or behind the hero.
      if ((ahead > 0) && (ahead <= 48) && (aside <= 24) && (ahead + aside < best))
      {
        best = ahead + aside;
        targetId = (short)i;
      }
    }
    // Only a target of group 17 is marked.
    markedItem = (targetId != -1) && (GameCanvas.itemList.getGroup(targetId) == 17) ? targetId : -1;
    if (pickedItem != -1)
      GameCanvas.itemList.setPosition(pickedItem, getX(0), getY(0) - 16);
    if (!GameCanvas.stage.keyLocked)
    {
      MapView.setScrollX(x - DrawUtil.screenWidth / 2 - MapView.getCameraX());
      // Centres the hero in the area above the 32 px bottom strip.
      MapView.setScrollY(y - (DrawUtil.screenHeight - 32) / 2 - MapView.getCameraY());
    }
    DrawUtil.gameCounter += 1;
    // Only a load changes the map name; a scene change reloads the current map.
    if (loadPending)
      DrawUtil.currentMap = DrawUtil.loadName;
    if (sceneChanging || loadPending)
    {
      sceneChanging = false;
      loadPending = false;
      // Either request becomes a single loading flag.
      GameCanvas.loading = true;
    }
  }

  /** Input off for frames frames. */
  public final void setTimedState(boolean on, byte frames)
  {
    // With on and 0 frames, input stays off, because update only re-enables it when the timer
    // counts down to 0.
    inputEnabled = !on;
    busyTimer = frames;
  }

  public final void activateTarget()
  {
    pickedItem = targetId;
  }

  public final void pause()
  {
    heldDirection = -1;
    if (getAction() == 1)
      setAction(0, actionIndex(walkMode), 0);
  }

  public final void release()
  {
    markImage = null;
    markerImage = null;
    quests = null;
    questNames = null;
    targetStates = null;
  }

  public final void drawBack(Graphics g)
  {
    g.setColor(0x303030);
    // A shadow ellipse under the feet, 4 px in from each side and 8 px tall.
    g.fillArc(getX(0) - MapView.getCameraX() + 4, getY(0) + getHeight(0) - MapView.getCameraY() - 5, getWidth(0) - 8, 8, 0, 360);
  }

  /** The last hit's number rising over the target, and the sign of a new level. */
  public final void drawEffects(Graphics g)
  {
    if (hitTimer > 0)
      DrawUtil.drawText(g, new StringBuffer().append("-").append(hitValue).toString(), (short)(hitX - MapView.getCameraX()), (short)(hitY - MapView.getCameraY() - 20 + hitTimer), 3, true);
    if (levelTimer > 0)
      DrawUtil.drawText(g, "升级!", (short)(getX(0) - MapView.getCameraX()), (short)(getY(0) - MapView.getCameraY() - 20), 3, true);
  }

  public final void drawStatus(Graphics g)
  {
    g.setClip(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
    DrawUtil.drawText(g, new StringBuffer().append("HP ").append(hp).append("/").append(maxHp).append("  Lv ").append(level).append("  金 ").append(DrawUtil.money).toString(), (short)5, (short)5, 1, true);
  }

  /**
   * The bottom strip: the four skill slots of pointerPressed's touch areas, menu and bag labels;
   * an open talk panel or the in-game menu covers it.
   */
  public final void drawHud(Graphics g)
  {
    // Hidden while a talk is open or the in-game menu (screen state 2) shows.
    if (GameCanvas.npcs.visible || (GameCanvas.screenState == 2))
      return;
    int top = DrawUtil.screenHeight - 32;
    g.setClip(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
    g.setColor(0x2a1a0e);
    g.fillRect(0, top, DrawUtil.screenWidth, 32);
    // Four x, y, w, h rectangles, labelled 7, 9, 1, 3 in that order.
    int[] slot = { 41, top, 19, 19, 64, top, 19, 19, 92, top - 2, 11, 16, 106, top - 2, 12, 16 };
    String[] key = { "7", "9", "1", "3" };
    for (int i = 0; i < 4; i++)
    {
      g.setColor(0x8a6a3a);
      g.fillRect(slot[i * 4], slot[i * 4 + 1], slot[i * 4 + 2], slot[i * 4 + 3]);
      DrawUtil.drawText(g, key[i], (short)(slot[i * 4] + 2), (short)(slot[i * 4 + 1]), 1, false);
    }
    DrawUtil.drawText(g, "菜单", (short)5, (short)(DrawUtil.screenHeight - DrawUtil.charHeight - 5), 3, true);
    DrawUtil.drawText(g, "背包", (short)(DrawUtil.screenWidth - 5 - DrawUtil.charWidth * 2), (short)(DrawUtil.screenHeight - DrawUtil.charHeight - 5), 3, true);
  }

  /** Ends the attack pose and counts the hit number and level sign down. */
  public final void endFrame()
  {
    // The attack pose lasts 6 frames unless another action has replaced it.
    if ((attackTimer > 0) && (--attackTimer == 0) && (getAction() == 2))
      setAction(0, actionIndex(walkMode), 0);
    if (hitTimer > 0)
      hitTimer -= 1;
    if (levelTimer > 0)
      levelTimer -= 1;
  }
}
