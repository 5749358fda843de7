/*
 * Runs the game's one MIDP canvas. A background thread keeps calling repaint, and paint both
 * advances and draws whichever screen screenState selects. Those screens run from the opening
 * logos and the sound prompt, through the main menu, to gameplay and its in-game menu. Keys and
 * touches are turned into a small set of codes and passed to handleKey, which routes them by
 * screenState and, during gameplay, by whichever popup, hint, dialog or the player currently owns
 * input. Moving between the menu and a map is requested by setting loading to true. The thread
 * then calls loadGame or unloadGame, which rebuild the static lists, sprites and map that paint
 * and the other game classes read. Nearly all of this state is public and static, so code outside
 * the class can read it and change transitions.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.action.EffectManager;
import com.action.MapView;
import com.action.ResourceLoader;
import com.action.SpriteList;

/**
 * Acts as its own Runnable. The thread and all game lists are static fields, so startThread starts
 * the loop at most once.
 */
public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Time at which the current one-second window began. run resets it, together with frameCount,
   * once 1000 ms have passed.
   */
  private static long secondStart;
  /**
   * Start time of the frame in progress, set at the top of each run iteration.
   */
  private static long frameStart;
  /**
   * Minimum frame length in milliseconds. run spins until this much time has passed since the
   * frame began, so the loop runs at about 1000 / 55, roughly 18 frames per second, or slower.
   */
  private static long frameDelay = 55L;
  /**
   * run keeps looping while this is true. Clearing it ends the loop after the current frame.
   */
  public static boolean running = true;
  private static Thread thread;
  private static int frameCount;
  /**
   * Set to true to ask for a load or unload. The game thread calls loadGame when screenState is 1
   * and unloadGame for any other state, and each of these clears the flag when it finishes. While
   * the flag is set, paint shows the loading page and key input is ignored.
   */
  public static boolean loading = false;
  /**
   * Percentage shown on the loading page. loadObject adds 2 per sprite, and paint caps the shown
   * value at 100.
   */
  public static byte loadProgress = 0;
  /**
   * Screen codes used in this class: 7 first logo, 3 second logo pair, 4 sound prompt, 0 main
   * menu, 1 gameplay, 2 gameplay with the in-game menu on top, 5 paused, 6 demo end. The game
   * starts in 7.
   */
  public static byte screenState = 7;
  public static Dialog dialog;
  public static Player player;
  public static TextDialog npcs;
  /**
   * spriteList, itemList, objectList, effects, monsters, shopItems, pickups and mapView are built
   * by loadGame and set to null by unloadGame, so they only hold values while a map is loaded.
   */
  public static SpriteList spriteList;
  public static ItemList itemList;
  public static SpriteList objectList;
  public static MapView mapView;
  public static ItemList effects;
  public static ItemList monsters;
  public static ItemList shopItems;
  public static ItemList pickups;
  public static MessageBox hintBox;
  public static ScriptRunner stage;
  public static MenuScreen menu;
  public static Font bigFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Built with this canvas. loadGame resets it on every map load, and gameplay paint draws it
   * after the monsters.
   */
  public NpcHpBar scene = new NpcHpBar(8, 15, 240, 320, this);
  /**
   * Slot counter for loadObject. The hero keeps slot 0, so loadGame sets this back to 0 before
   * loading a map's sprites.
   */
  public byte spriteSlot = 0;
  /**
   * Highlighted row of the in-game menu: 0 to 5 on the main page, 0 to 4 on the submenu. It is
   * clamped at both ends by handleKey.
   */
  public static byte menuIndex = 0;
  /**
   * In-game menu page while screenState is 2. 0 is the main list, 1 the submenu, 2 to 6 the text
   * pages, 7 the save-slot list, 8 the overwrite confirmation and 9 the quit confirmation.
   */
  public byte subState = 0;
  /**
   * Cycles 0 to 3, one step per drawDialog call. drawTextBox adds it to the page-arrow positions
   * so the arrows bob.
   */
  public byte animTick = 0;
  static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private Image logoImage;
  private Image logoImage2;
  /**
   * Counts paints on the logo screens (7 and 3). Skipping ahead with a key works by writing a
   * larger value into it.
   */
  private byte stateTimer = 0;
  /**
   * Screen restored when the game leaves pause (state 5). hideNotify never stores 5 here, so a
   * second hide keeps the real screen.
   */
  private byte previousState = -1;
  public static Image arrowImage;
  public byte loadCount;
  public static SaveStore saveStore;
  /**
   * Save slot chosen in subState 7, always 0 or 1. It is reset to 0 after a save or a cancel.
   */
  public static byte saveSlot = 0;
  public static Effects gameData;
  public static SaveStore tempStore;
  /**
   * Cycles 0 to 5 in drawTargetMarker. Divided by 2, it holds each of the three marker frames for
   * two paints.
   */
  byte animFrame = 0;

  /**
   * Order matters here. The text table is loaded before anything indexes DrawUtil.texts. logoImage
   * is loaded now because state 7, the first screen, draws it without a null check.
   */
  public GameCanvas()
  {
    setFullScreenMode(true);
    DrawUtil.screenWidth = 320;
    DrawUtil.screenHeight = 240;
    DrawUtil.loadTexts("/word.dat");
    logoImage = DrawUtil.loadImage("/duan.dat");
    // Character width is measured from one wide sample glyph of bigFont. The font height is stored
    // next but then replaced by a fixed 16, so all text layout uses 16.
    DrawUtil.charWidth = (byte)bigFont.charWidth('\u5927');
    DrawUtil.charHeight = (byte)bigFont.getHeight();
    DrawUtil.charHeight = 16;
    // Two record stores are opened. saveStore holds the player's save slots 0 and 1, which
    // handleKey reads and writes. tempStore is opened with different arguments.
    saveStore = new SaveStore("tieqiaosave");
    saveStore.open((byte)2, false);
    tempStore = new SaveStore("DDTQ");
    tempStore.open((byte)1, true);
    gameData = new Effects();
    // Both media file names come from DrawUtil.mediaName plus a ".smc" or ".smt" suffix. The
    // remaining arguments are the media rectangle and the screen size.
    gameData.setup(DrawUtil.mediaMode, new StringBuffer().append(DrawUtil.mediaName).append(".smc").toString(), new StringBuffer().append(DrawUtil.mediaName).append(".smt").toString(), DrawUtil.mediaX, DrawUtil.mediaY, DrawUtil.mediaWidth, DrawUtil.mediaHeight, DrawUtil.screenWidth, DrawUtil.screenHeight);
    gameData.start();
  }

  /**
   * Gameplay logic also runs here: player.update, MapView.update and the script engine tick are
   * all called from paint, so the game advances once per painted frame. Any exception is caught
   * and printed, so one bad frame does not stop later paints.
   */
  public final void paint(Graphics graphics)
  {
    try
    {
      graphics.setFont(smallFont);
      // charWidth is measured again on every paint, because the text layout below and in
      // pointerPressed depends on it.
      DrawUtil.charWidth = (byte)bigFont.charWidth('\u5927');
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
      String tip, progressText;
      // Left edge of the right soft-key label: two characters wide, ending 5 px from the right
      // edge. Example: with width 320 and charWidth 12, it is 320 - 5 - 24 = 291. screenBottomY is
      // 240 - 16 - 5 = 219.
      short rightKeyX = (short)(DrawUtil.screenWidth - 5 - DrawUtil.charWidth * 2);
      short screenBottomY = (short)(DrawUtil.screenHeight - DrawUtil.charHeight - 5);
      // The pause screen is checked first, so it covers even the loading page. It shows a centred
      // message and the right soft-key label that resumes the game.
      if (screenState == 5)
      {
        String pauseText = DrawUtil.texts[26];
        graphics.setColor(255, 255, 255);
        graphics.drawString(pauseText, (DrawUtil.screenWidth - pauseText.length() * DrawUtil.charWidth) / 2, (DrawUtil.screenHeight - DrawUtil.charHeight) / 2, 0);
        graphics.drawString(DrawUtil.texts[30], rightKeyX, screenBottomY, 0);
        return;
      }
      // The loading page takes precedence over every state except pause, so the menu and the map
      // are never drawn while their data is being rebuilt.
      if (loading)
      {
        // The loading tip rotates through texts 208 to 215, advanced by loadCount, which goes
        // up by one each load. Math.abs keeps the index in range after the byte wraps negative.
        tip = DrawUtil.texts[208 + Math.abs(loadCount) % 8];
        graphics.setColor(255, 255, 255);
        graphics.drawString(DrawUtil.texts[32], (DrawUtil.screenWidth - DrawUtil.charWidth * 3) / 2, 10, 0);
        // Long tips are split into pages. While the last page has not been reached, the page
        // follows progress. Example: with 3 pages, percentPerPage is 33, so progress 70 gives page
        // 70 / 33 = 2.
        MenuScreen.layoutText(tip.length(), 10, 35, DrawUtil.screenWidth - 20, DrawUtil.screenHeight - 70);
        if ((MenuScreen.pageCount > 1) && (MenuScreen.pageIndex < MenuScreen.pageCount - 1))
        {
          int percentPerPage = 100 / MenuScreen.pageCount;
          MenuScreen.pageIndex = (byte)(loadProgress / percentPerPage);
        }
        else if (MenuScreen.pageCount == 1)
        {
          MenuScreen.pageIndex = 0;
        }
        // Clamps the page, since progress of 99 or more divided by a small percentPerPage can
        // point past the last page.
        if (MenuScreen.pageIndex > MenuScreen.pageCount - 1)
          MenuScreen.pageIndex = (byte)(MenuScreen.pageCount - 1);
        MenuScreen.drawWrappedText(graphics, tip, 1);
        // loadObject keeps adding 2 per sprite with no cap, so the shown value is clamped here
        // before it is printed.
        if (loadProgress > 100)
          loadProgress = 100;
        progressText = new StringBuffer().append(DrawUtil.texts[33]).append(loadProgress).append("%").toString();
        graphics.setColor(255, 255, 255);
        graphics.drawString(progressText, 5, DrawUtil.screenHeight - DrawUtil.charHeight - 5, 0);
        return;
      }
      if (screenState == 6)
      {
        // Black fill and a message, roughly centred for four characters of width. Any key then
        // returns to the menu through handleKey.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString("Demo结束", (DrawUtil.screenWidth - DrawUtil.charWidth * 4) / 2, (DrawUtil.screenHeight - 20) / 2, 0);
      }
      else if ((screenState == 1) || (screenState == 2))
      {
        // Gameplay, with or without the in-game menu. State is updated first, then layers are
        // drawn back to front. The map comes first, and the hint box and the npcs dialog come near
        // the end, so text sits above the world.
        player.update();
        MapView.update();
        MapView.draw(graphics);
        // The player only takes its scripted move when the last script step reported true.
        if (ScriptRunner.lastResult)
          player.scriptMove();
        shopItems.drawAll(graphics);
        player.drawBack(graphics);
        // The target marker goes in before the sprites and the player, so those are drawn over it.
        drawTargetMarker(graphics, itemList, player.targetId);
        spriteList.draw(graphics, scene, false);
        player.draw(graphics, scene, true);
        itemList.draw(graphics, scene, true);
        monsters.draw(graphics, scene, true);
        scene.draw(graphics);
        pickups.drawAll(graphics);
        objectList.drawAll(graphics);
        effects.drawAll(graphics);
        player.drawEffects(graphics);
        player.drawStatus(graphics);
        dialog.draw(graphics);
        stage.paint(graphics);
        if (player.markedItem != -1)
          itemList.drawHighlight(graphics, player.markedItem);
        hintBox.paint(graphics);
        npcs.paint(graphics);
        // The script engine advances after the frame is drawn, so anything a step changes shows up
        // on the next paint.
        stage.engine.tick();
        // Clears the picked item once that item has been hidden, so the player does not keep a
        // reference to an object that is no longer shown.
        if ((player.pickedItem != -1) && (itemList.isHidden(player.pickedItem)))
          player.pickedItem = -1;
        // State 2 draws the in-game menu over the running scene. The hint box is drawn again so
        // that messages such as the save confirmation (type 19) stay above the menu.
        if (screenState == 2)
        {
          drawDialog(graphics);
          hintBox.paint(graphics);
        }
        // Soft-key labels appear only for the frame in which showSoftKeys was set, since the flag
        // is cleared here. Whoever wants them must set it each frame.
        if (dialog.showSoftKeys)
        {
          graphics.setClip(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
          DrawUtil.drawText(graphics, DrawUtil.texts[31], (short)5, screenBottomY, 3, true);
          DrawUtil.drawText(graphics, DrawUtil.texts[30], rightKeyX, screenBottomY, 3, true);
          dialog.showSoftKeys = false;
        }
        // A popup is drawn after the soft keys and before the HUD. While one is open, handleKey
        // sends every gameplay key to it.
        if (dialog.popupId != -1)
          dialog.drawPopup(graphics);
        player.drawHud(graphics);
        // Called last, after every gameplay draw call, to close the frame for the player.
        player.endFrame();
      }
      else if (screenState == 0)
      {
        menu.render(graphics);
      }
      else if (screenState == 3)
      {
        // logoImage is null here because state 7 dropped it on exit, so the second logo pair is
        // loaded from its archive on the first paint of state 3. The archive is closed straight
        // afterwards.
        if (logoImage == null)
        {
          ResourceLoader.open("logo.MID");
          logoImage = ResourceLoader.loadImage("logo1.png");
          logoImage2 = ResourceLoader.loadImage("logo2.png");
          ResourceLoader.close();
        }
        // After 41 paints, or sooner if a key sets the timer to 40, the screen moves to the sound
        // prompt (state 4).
        stateTimer += 1;
        if (stateTimer > 40)
        {
          screenState = 4;
        }
        int logoX = (DrawUtil.screenWidth - logoImage.getWidth()) / 2;
        // Centres the two stacked logos as one block, allowing 15 px for the gap. The second logo
        // is placed 10 px below the first.
        int logoY = (DrawUtil.screenHeight - logoImage.getHeight() - logoImage2.getHeight() - 15) / 2;
        graphics.drawImage(logoImage, logoX, logoY, 0);
        graphics.drawImage(logoImage2, (DrawUtil.screenWidth - logoImage2.getWidth()) / 2, logoY + logoImage.getHeight() + 10, 0);
      }
      else if (screenState == 4)
      {
        // The logo images are no longer needed after state 3, so the references are dropped on the
        // first paint of the prompt.
        if (logoImage != null)
        {
          logoImage = null;
          logoImage2 = null;
        }
        graphics.setColor(255, 255, 255);
        String question = DrawUtil.texts[27];
        // Centred prompt, with two soft-key labels at the bottom corners. handleKey reads -6, the
        // left key, as sound on and -7, the right key, as sound off.
        graphics.drawString(question, (DrawUtil.screenWidth - question.length() * DrawUtil.charWidth) / 2, (DrawUtil.screenHeight - DrawUtil.charHeight) / 2, 0);
        graphics.drawString(DrawUtil.texts[28], 5, DrawUtil.screenHeight - DrawUtil.charHeight - 5, 0);
        graphics.drawString(DrawUtil.texts[29], DrawUtil.screenWidth - 5 - DrawUtil.charWidth, DrawUtil.screenHeight - DrawUtil.charHeight - 5, 0);
      }
      else if (screenState == 7)
      {
        // The first logo is drawn centred on white. After 61 paints the screen clears stateTimer
        // and the logo references and moves to state 3, which loads its own images.
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
        stateTimer += 1;
        graphics.drawImage(logoImage, (DrawUtil.screenWidth - logoImage.getWidth()) / 2, (DrawUtil.screenHeight - logoImage.getHeight()) / 2, 0);
        if (stateTimer > 60)
        {
          logoImage = null;
          logoImage2 = null;
          stateTimer = 0;
          screenState = 3;
        }
      }
      // Resets the clip, since several branches above narrow it to draw single frames or button
      // parts.
      graphics.setClip(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("paint:").append(e.toString()).toString());
    }
  }

  /**
   * Starts the game loop at most once; later calls do nothing while thread is set. Exceptions from
   * creating or starting the thread are only printed.
   */
  public final void startThread() {
    try{
		if (thread == null)
		{
			thread = new Thread(this);
			running = true;
			thread.start();
		}
	}catch(Exception e){
		System.out.println("start:"+e.toString());	
	}
  }

  /**
   * Game loop. Each pass runs any pending load, then repaints and waits out the rest of the frame.
   * A load runs on this thread between frames, so the paints it requests are serviced by the
   * platform while the load continues.
   */
  public final void run()
  {
    long now = 0L;
    secondStart = System.currentTimeMillis();
    while (running)
    {
      now = System.currentTimeMillis();
      frameStart = now;
      // A load or unload requested by setting loading runs here, before the repaint, so the next
      // painted frame already sees the rebuilt state.
      if (loading)
      {
        if (screenState == 1)
          loadGame();
        else
          unloadGame();
      }
      // serviceRepaints blocks until the pending paint has finished, so paint and the rest of this
      // loop do not overlap.
      repaint();
      serviceRepaints();
      // Busy-waits with yield until frameDelay ms have passed since the frame began. A frame that
      // already took longer goes straight on.
      while (System.currentTimeMillis() - now < frameDelay)
        Thread.yield();
      // frameCount counts frames inside the current one-second window and starts again at 0 each
      // second.
      if (System.currentTimeMillis() - secondStart >= 1000L)
      {
        frameCount = 0;
        secondStart = System.currentTimeMillis();
      }
      else
      {
        frameCount += 1;
      }
    }
  }

  /**
   * Number keys, star, pound and the soft keys (-6 on the left, -7 on the right, matching the
   * touch zones in pointerPressed) keep their raw codes. Any other key becomes its MIDP game
   * action. An unmapped key gives 0, which handleKey treats as no key.
   */
  public final int mapKeyCode(int keyCode)
  {
    // Digit keys, * and # and the two soft keys (-6, -7) keep their raw codes. Every other key is
    // turned into a game action: UP, LEFT, RIGHT, DOWN or FIRE.
    if ((keyCode == KEY_NUM0) || (keyCode == KEY_NUM1) || (keyCode == KEY_NUM2) || (keyCode == KEY_NUM3) || (keyCode == KEY_NUM4) || (keyCode == KEY_NUM5) || (keyCode == KEY_NUM6) || (keyCode == KEY_NUM7) || (keyCode == KEY_NUM8) || (keyCode == KEY_NUM9) || (keyCode == KEY_POUND) || (keyCode == KEY_STAR) || (keyCode == -6) || (keyCode == -7))
    {
      return keyCode;
    }
    return getGameAction(keyCode);
  }

  /**
   * Normalises a press before handleKey: keypad 2, 8, 4, 6 and 5 become UP, DOWN, LEFT, RIGHT and
   * FIRE, and any other code becomes 0. The pause and loading checks also run here, before the
   * main handler.
   */
  public final void keyPressed(int keyCode)
  {
    int code = mapKeyCode(keyCode);
    int key = 0;
    if (screenState == 5)
    {
      // Only the right soft key leaves pause. It restores the saved screen and, unless a load is
      // running, restarts the music.
      if (code == -7)
      {
        screenState = previousState;
        if (!loading)
        {
          DrawUtil.stopMusic();
          DrawUtil.loadMusic();
          DrawUtil.playMusic();
        }
      }
      return;
    }
    if (loading)
      return;
    if ((code == UP) || (code == KEY_NUM2))
      key = UP;
    else if ((code == DOWN) || (code == KEY_NUM8))
      key = DOWN;
    else if ((code == LEFT) || (code == KEY_NUM4))
      key = LEFT;
    else if ((code == RIGHT) || (code == KEY_NUM6))
      key = RIGHT;
    else if ((code == FIRE) || (code == KEY_NUM5))
      key = FIRE;
    else if (code == -6)
      key = -6;
    else if (code == -7)
      key = -7;
    else if (code == KEY_NUM0)
      key = KEY_NUM0;
    else if (code == KEY_NUM1)
      key = KEY_NUM1;
    else if (code == KEY_NUM3)
      key = KEY_NUM3;
    else if (code == KEY_NUM5)
      key = KEY_NUM5;
    else if (code == KEY_NUM7)
      key = KEY_NUM7;
    else if (code == KEY_NUM9)
      key = KEY_NUM9;
    else if (code == KEY_STAR)
      key = KEY_STAR;
    else if (code == KEY_POUND)
      key = KEY_POUND;
    handleKey(key);
  }

  /**
   * Releases are only sent to the player, as codes 10 to 14: LEFT 10, RIGHT 11, UP 12, DOWN 13,
   * FIRE 14. Anything else is sent as 0. They are dropped while loading or when there is no
   * player.
   */
  protected final void keyReleased(int keyCode)
  {
    int code = mapKeyCode(keyCode);
    int key = 0;
    if (loading)
      return;
    if ((code == UP) || (code == KEY_NUM2))
      key = 12;
    else if ((code == DOWN) || (code == KEY_NUM8))
      key = 13;
    else if ((code == LEFT) || (code == KEY_NUM4))
      key = 10;
    else if ((code == RIGHT) || (code == KEY_NUM6))
      key = 11;
    else if ((code == FIRE) || (code == KEY_NUM5))
      key = 14;
    if (player != null)
      player.handleKey(key);
  }

  /**
   * Turns a touch into the same key codes that handleKey takes. The soft-key zones are tested
   * last, so they win over the gameplay zones.
   */
  protected final void pointerPressed(int x, int y)
  {
    int key = 0;
    if (screenState == 1)
    {
      // In gameplay, four small zones in the bottom strip act as keypad 7, 9, 1 and 3. Example:
      // with height 240, the first zone is x 41 to 59 and y 209 to 227.
      if ((x > 40) && (y > DrawUtil.screenHeight - 32) && (x < 60) && (y < DrawUtil.screenHeight - 13))
        key = KEY_NUM7;
      else if ((x > 63) && (y > DrawUtil.screenHeight - 32) && (x < 83) && (y < DrawUtil.screenHeight - 13))
        key = KEY_NUM9;
      else if ((x > 91) && (y > DrawUtil.screenHeight - 34) && (x < 103) && (y < DrawUtil.screenHeight - 18))
        key = KEY_NUM1;
      else if ((x > 105) && (y > DrawUtil.screenHeight - 34) && (x < 118) && (y < DrawUtil.screenHeight - 18))
        key = KEY_NUM3;
    }
    // Soft-key hit boxes cover two characters at the bottom corners. Example: with charWidth 12
    // and charHeight 16, the left box is x 6 to 30 and y 219 to 234.
    if ((x > 5) && (y < DrawUtil.screenHeight - 5) && (x < 5 + (DrawUtil.charWidth + 1) * 2) && (y > DrawUtil.screenHeight - 5 - DrawUtil.charHeight - 1))
      key = -6;
    else if ((x > DrawUtil.screenWidth - 5 - (DrawUtil.charWidth + 1) * 2) && (y < DrawUtil.screenHeight - 5) && (x < DrawUtil.screenWidth - 5) && (y > DrawUtil.screenHeight - 5 - DrawUtil.charHeight - 1))
      key = -7;
    handleKey(key);
  }

  /**
   * Central input router. Checks run in order: pause, loading, player busy, then per-screen
   * handling. Code 0 means no key, and the logo screens ignore it.
   */
  private void handleKey(int keyCode)
  {
    if (screenState == 5)
    {
      if (keyCode == -7)
      {
        screenState = previousState;
        if (!loading)
        {
          DrawUtil.stopMusic();
          DrawUtil.loadMusic();
          DrawUtil.playMusic();
        }
      }
      return;
    }
    if (loading)
      return;
    // While the player has input turned off and its busy timer is still running, every key is
    // dropped, including menu keys.
    if ((player != null) && (!player.inputEnabled) && (player.busyTimer != 0))
      return;
    if (screenState == 7)
    {
      // The first key before paint 30 jumps the logo to paint 31. A key after that jumps it to 61,
      // so the next paint leaves the screen.
      if ((stateTimer < 30) && (keyCode != 0))
      {
        stateTimer = 31;
        return;
      }
      if ((stateTimer < 60) && (keyCode != 0))
      {
        stateTimer = 61;
        return;
      }
    }
    else if (screenState == 3)
    {
      // Setting the timer to 40 means the next paint raises it to 41 and moves on to the prompt.
      if ((stateTimer < 40) && (keyCode != 0))
      {
        stateTimer = 40;
        return;
      }
    }
    else if (screenState == 4)
    {
      // Either soft key picks the sound setting, restarts the music with it, and asks the loop for
      // a load. Since screenState is then 0, that load is unloadGame, which builds the menu.
      if (keyCode == -6)
      {
        DrawUtil.stopMusic();
        DrawUtil.soundOn = true;
        DrawUtil.playMusic();
        screenState = 0;
        loading = true;
        return;
      }
      if (keyCode == -7)
      {
        DrawUtil.stopMusic();
        DrawUtil.soundOn = false;
        DrawUtil.playMusic();
        screenState = 0;
        loading = true;
        return;
      }
    }
    else if (screenState == 6)
    {
      // Any key returns to the menu through an unload. MenuScreen is told to open on its screen 1.
      if (keyCode != 0)
      {
        screenState = 0;
        MenuScreen.screenState = 1;
        loading = true;
        return;
      }
    }
    else if (screenState == 0)
    {
      // The main menu handles all of its own keys.
      menu.handleKey(keyCode);
      return;
    }
    else if (screenState == 2)
    {
      // An open hint box takes the first key just to close itself, so that key does not also move
      // the menu.
      if ((keyCode != 0) && (hintBox.type != -1))
      {
        hintBox.type = -1;
        return;
      }
      switch (subState)
      {
      case 0:
        if (keyCode == UP)
        {
          menuIndex--;
          if (menuIndex < 0)
            menuIndex = 0;
        }
        else if (keyCode == DOWN)
        {
          menuIndex++;
          if (menuIndex > 5)
            menuIndex = 5;
        }
        else if ((keyCode == FIRE) || (keyCode == -6))
        {
          // Main-menu actions. 0 and 1 return to gameplay, 0 also resetting the dialog mode. 2
          // opens the submenu, 3 toggles sound, 4 opens saving, and 5 asks about quitting.
          switch (menuIndex)
          {
          case 0:
            screenState = 1;
            subState = 0;
            DrawUtil.playMusic();
            DrawUtil.loadMusic();
            DrawUtil.playMusic();
            dialog.setMode(-1);
            break;
          case 1:
            screenState = 1;
            subState = 0;
            DrawUtil.playMusic();
            DrawUtil.loadMusic();
            DrawUtil.playMusic();
            break;
          case 2:
            subState = 1;
            menuIndex = 0;
            MenuScreen.pageIndex = 0;
            break;
          case 3:
            DrawUtil.soundOn = (!DrawUtil.soundOn);
            break;
          case 4:
            // Saving is only offered once the player's story stage is 3 or more; before that the
            // item does nothing.
            if (player.storyStage >= 3)
              subState = 7;
            break;
          case 5:
            subState = 9;
          }
        }
        else if (keyCode == -7)
        {
          // The right soft key closes the menu and resumes gameplay, like item 1.
          screenState = 1;
          subState = 0;
          DrawUtil.playMusic();
          DrawUtil.loadMusic();
          DrawUtil.playMusic();
        }
        break;
      case 1:
        if (keyCode == UP)
        {
          menuIndex--;
          if (menuIndex < 0)
            menuIndex = 0;
        }
        else if (keyCode == DOWN)
        {
          menuIndex++;
          if (menuIndex > 4)
            menuIndex = 4;
        }
        else if ((keyCode == FIRE) || (keyCode == -6))
        {
          MenuScreen.pageIndex = 0;
          // subState is 1 here, so rows 0 to 4 open text pages 2 to 6, which drawDialog shows as
          // texts 8 to 12.
          subState += menuIndex + 1;
        }
        else if (keyCode == -7)
        {
          // Back to the main list, with row 1 highlighted.
          subState = 0;
          menuIndex = 1;
        }
        break;
      case 7:
        if ((keyCode == UP) && (saveSlot == 1))
          saveSlot = 0;
        else if ((keyCode == DOWN) && (saveSlot == 0))
          saveSlot = 1;
        else if ((keyCode == -6) || (keyCode == KEY_NUM5) || (keyCode == FIRE))
        {
          // an occupied slot asks for confirmation before being overwritten
          if (saveStore.read(saveSlot, (short)1)[0] != -1)
          {
            subState = 8;
            MenuScreen.pageIndex = 0;
          }
          else
          {
            // An empty slot is written at once. hintBox type 19 then shows the confirmation, and
            // the menu resets to row 0 and slot 0.
            byte[] saveData = DrawUtil.buildSaveData();
            saveStore.write(saveData, saveSlot);
            hintBox.type = 19;
            subState = 0;
            menuIndex = 0;
            saveSlot = 0;
          }
        }
        else if (keyCode == -7)
        {
          subState = 0;
          menuIndex = 0;
        }
        break;
      case 8:
        if ((keyCode == FIRE) || (keyCode == -6))
        {
          // Confirmed overwrite: the same write and reset as saving to an empty slot.
          byte[] saveData = DrawUtil.buildSaveData();
          saveStore.write(saveData, saveSlot);
          hintBox.type = 19;
          subState = 0;
          menuIndex = 0;
          saveSlot = 0;
        }
        else if (keyCode == -7)
        {
          subState = 0;
          menuIndex = 0;
          saveSlot = 0;
        }
        break;
      case 9:
        if ((keyCode == FIRE) || (keyCode == -6))
        {
          // Quitting to the main menu goes through an unload, since screenState is 0 when the loop
          // sees loading. MenuScreen is told to open on its screen 0.
          screenState = 0;
          MenuScreen.screenState = 0;
          loading = true;
          subState = 0;
        }
        else if (keyCode == -7)
        {
          subState = 0;
        }
        break;
      }
      // Text pages 2 to 6 share this paging: LEFT and RIGHT step through the pages within range,
      // and the right soft key returns to the submenu.
      if ((subState > 1) && (subState < 7))
      {
        if ((keyCode == LEFT) && (MenuScreen.pageIndex != 0))
        {
          MenuScreen.pageIndex--;
          return;
        }
        if ((keyCode == RIGHT) && (MenuScreen.pageIndex < MenuScreen.pageCount - 1))
        {
          MenuScreen.pageIndex++;
          return;
        }
        if (keyCode == -7)
        {
          subState = 1;
          menuIndex = 0;
          return;
        }
      }
      return;
    } else {
      // Gameplay routing, in priority order: an open popup, then a blocking hint box, then the
      // npcs dialog, then a running talk, and only then the player.
      if (dialog.popupId != -1)
      {
        dialog.handlePopupKey(keyCode);
        return;
      }
      // Hint types below 80, except 51, take all keys while npcs is hidden. They close only on
      // FIRE, 5, 0 or the left soft key, and only after more than 10 frames, so a key held from
      // earlier does not skip them.
      if ((!npcs.visible) && (hintBox.type != -1) && (hintBox.type < 80) && (hintBox.type != 51))
      {
        if (((keyCode == FIRE) || (keyCode == KEY_NUM5) || (keyCode == KEY_NUM0) || (keyCode == -6)) && (hintBox.frames > 10))
        {
          hintBox.type = -1;
          hintBox.frames = -1;
        }
        return;
      }
      // The talk dialog gets the key only when no blocking hint is shown (type -1, 99 or 51), npcs
      // is hidden and a talk is active (talkId not -1).
      if (((hintBox.type != -1) && (hintBox.type != 99) && (hintBox.type != 51)) || (npcs.visible) || (dialog.talkId == -1))
      {
        if (npcs.visible)
        {
          npcs.handleKey(keyCode);
          return;
        }
      } else {
        dialog.handleTalkKey(keyCode);
        return;
      }
      // The player moves only when no hint blocks, no talk runs and npcs is hidden. Other hint
      // types at 80 or above, apart from 99, therefore drop the key.
      if (((hintBox.type == -1) || (hintBox.type == 99) || (hintBox.type == 51)) && (dialog.talkId == -1) && (!npcs.visible))
        player.handleKey(keyCode);
      return;
    }
  }

  /**
   * Plays a sound through EffectManager, first marking it active once a player exists.
   */
  private void playSound(int sound) {
    if (player != null)
      EffectManager.setActive(true);
    EffectManager.play(sound);
  }

  /**
   * Builds a map scene on the game thread. It frees the previous map or sets up the first session,
   * picks the music, loads the hero once, loads each map's sprites into numbered slots, creates
   * the lists, loads the map, and then sets up the player and scripts. Any exception is printed
   * and loading is cleared, so the loop does not retry the same load every frame.
   */
  private void loadGame()
  {
    try
    {
      loadProgress = 0;
      DrawUtil.pauseMusic();
      MenuScreen.pageIndex = 0;
      // Moves the loading page on to the next tip.
      loadCount++;
      if (menu != null)
      {
        // The menu's images are released before map data loads, and the menu is dropped.
        // unloadGame builds a new one.
        menu.unloadImages();
        menu = null;
      }
      repaint();
      // First load of a session. It creates the script runner and the goods table, and starts on
      // map "cw", or on map "1" when a save slot is being restored.
      if (player == null)
      {
        DrawUtil.gameCounter = 0;
        stage = new ScriptRunner();
        DataTable.load("/goods.dat");
        DrawUtil.currentMap = "cw";
        if (Player.loadSlot != -1)
          DrawUtil.currentMap = "1";
      }
      else
      {
        // A later map change. The old map and every list are cleared and set to null before new
        // ones are built below.
        MapView.release();
        itemList.clear();
        itemList.releaseImages();
        spriteList.clear();
        objectList.clear();
        effects.clear();
        monsters.clear();
        shopItems.clear();
        pickups.clear();
        shopItems = null;
        pickups = null;
        mapView = null;
        itemList = null;
        spriteList = null;
        objectList = null;
        effects = null;
        monsters = null;
      }
      // The seven map names tested here share one branch: one sound, a smaller object set below,
      // and their own tile archive in loadMap. Every other name picks its sound by name or, for
      // names starting with "a", by the second and third characters.
      if ((!DrawUtil.currentMap.equals("cz")) && (!DrawUtil.currentMap.equals("mf")) && (!DrawUtil.currentMap.equals("wq")) && (!DrawUtil.currentMap.equals("xj")) && (!DrawUtil.currentMap.equals("zj")) && (!DrawUtil.currentMap.equals("cm")) && (!DrawUtil.currentMap.equals("hsn")))
      {
        if (DrawUtil.currentMap.equals("lc"))
        {
          playSound(8);
        }
        else if (DrawUtil.currentMap.equals("1"))
        {
          playSound(26);
        }
        else if (DrawUtil.currentMap.equals("cw"))
        {
          playSound(41);
        }
        else if (DrawUtil.currentMap.equals("dq"))
        {
          playSound(37);
        }
        else if (DrawUtil.currentMap.equals("hs"))
        {
          playSound(33);
        }
        else if (DrawUtil.currentMap.equals("jt"))
        {
          playSound(36);
        }
        else if (DrawUtil.currentMap.equals("sd"))
        {
          playSound(35);
        }
        else if (DrawUtil.currentMap.equals("sq"))
        {
          playSound(36);
        }
        else if ((DrawUtil.currentMap.substring(0, 1).equals("a")) && ((player == null) || (player.dungeonFloor == -1) || (player.dungeonFloor < 50)))
        {
          if ((DrawUtil.currentMap.substring(1, 2).equals("p")) && (DrawUtil.currentMap.substring(2, 3).equals("1")))
            playSound(36);
          else if ((DrawUtil.currentMap.substring(1, 2).equals("p")) && (DrawUtil.currentMap.substring(2, 3).equals("2")))
            playSound(37);
          else if (((DrawUtil.currentMap.substring(1, 2).equals("p")) && (DrawUtil.currentMap.substring(2, 3).equals("5"))) || ((DrawUtil.currentMap.substring(1, 2).equals("r")) && (DrawUtil.currentMap.substring(2, 3).equals("2"))))
            playSound(27);
          else if ((DrawUtil.currentMap.substring(1, 2).equals("p")) && (DrawUtil.currentMap.substring(2, 3).equals("3")))
            playSound(31);
          else if ((DrawUtil.currentMap.substring(1, 2).equals("r")) && (DrawUtil.currentMap.substring(2, 3).equals("1")))
            playSound(31);
          else if ((DrawUtil.currentMap.substring(1, 2).equals("s")) && (DrawUtil.currentMap.substring(2, 3).equals("1")))
            playSound(34);
          else if ((DrawUtil.currentMap.substring(1, 2).equals("p")) && (DrawUtil.currentMap.substring(2, 3).equals("4")))
            playSound(34);
          else if ((DrawUtil.currentMap.substring(1, 2).equals("p")) && (DrawUtil.currentMap.substring(2, 3).equals("6")))
            playSound(28);
          else if ((DrawUtil.currentMap.substring(1, 2).equals("s")) && (DrawUtil.currentMap.substring(2, 3).equals("2")))
            playSound(26);
        }
      }
      else
      {
        playSound(12);
      }
      // The hero sprite and its data file are loaded only once per session, into slot 0. After
      // unloadGame, player is null again, so they are loaded afresh.
      if (player == null)
      {
        ResourceLoader.open("hero.MID");
        ResourceLoader.loadData("tieqiao.exp");
        EffectManager.loadSprite("hero", 0);
        ResourceLoader.close();
      }
      // Sprite slots restart at 1 for each map, so the same name can get a different slot on
      // different maps. Example: "yan" is slot 1 on "lc" but slot 2 on "1", where "level" comes
      // first.
      spriteSlot = 0;
      if ((!DrawUtil.currentMap.equals("cz")) && (!DrawUtil.currentMap.equals("mf")) && (!DrawUtil.currentMap.equals("wq")) && (!DrawUtil.currentMap.equals("xj")) && (!DrawUtil.currentMap.equals("zj")) && (!DrawUtil.currentMap.equals("cm")) && (!DrawUtil.currentMap.equals("hsn")))
      {
        if (DrawUtil.currentMap.equals("lc"))
        {
          ResourceLoader.open("hero.MID");
          loadObject("yan");
          ResourceLoader.close();
          ResourceLoader.open("chun.MID");
          loadObject("other");
          loadObject("bz");
          loadObject("jiaju");
          ResourceLoader.close();
          ResourceLoader.open("herotexiao.MID");
          loadObject("sj");
          loadObject("box");
          loadObject("t2");
          ResourceLoader.close();
        }
        else if (DrawUtil.currentMap.equals("1"))
        {
          ResourceLoader.open("hero.MID");
          loadObject("level");
          loadObject("yan");
          ResourceLoader.close();
          ResourceLoader.open("chun.MID");
          loadObject("ffs");
          loadObject("fz");
          loadObject("fxj");
          loadObject("fcz");
          loadObject("fwq");
          loadObject("woman");
          loadObject("younggirl");
          loadObject("chicken");
          loadObject("youngboy");
          loadObject("dog");
          loadObject("other");
          loadObject("bigtree");
          loadObject("tree");
          loadObject("penquan");
          loadObject("leadinglady");
          loadObject("oldman");
          loadObject("fcm");
          loadObject("cunshuihua");
          loadObject("shuimian");
          loadObject("talk");
          ResourceLoader.close();
          ResourceLoader.open("herotexiao.MID");
          loadObject("sj");
          loadObject("box");
          loadObject("t2");
          ResourceLoader.close();
        }
        else if (DrawUtil.currentMap.equals("cw"))
        {
          // Map "cw" loads 40 sprites (2 + 13 + 20 + 4 + 1), so loadObject alone brings
          // loadProgress to 80.
          ResourceLoader.open("hero.MID");
          loadObject("level");
          loadObject("yan");
          ResourceLoader.close();
          ResourceLoader.open("chun.MID");
          loadObject("bigtree");
          loadObject("tree");
          loadObject("penquan");
          loadObject("shitou");
          loadObject("fcm");
          loadObject("fcz");
          loadObject("bz");
          loadObject("leadinglady");
          loadObject("oldman");
          loadObject("cunshuihua");
          loadObject("shuimian");
          loadObject("shuibian");
          loadObject("shandong");
          ResourceLoader.close();
          ResourceLoader.open("herotexiao.MID");
          loadObject("juzhuatexiao");
          loadObject("number");
          loadObject("num_level");
          loadObject("box");
          loadObject("baofeng");
          loadObject("die");
          loadObject("t1");
          loadObject("t2");
          loadObject("t3");
          loadObject("t4");
          loadObject("t6");
          loadObject("huotexiao");
          loadObject("icetexiao");
          loadObject("t7");
          loadObject("baohu");
          loadObject("t9");
          loadObject("baoji");
          loadObject("heroaida");
          loadObject("t12");
          loadObject("sj");
          ResourceLoader.close();
          ResourceLoader.open("douding.MID");
          loadObject("douding");
          loadObject("ddouding");
          loadObject("hdouding");
          loadObject("sdouding");
          ResourceLoader.close();
          ResourceLoader.open("boss.MID");
          loadObject("miluxitexiao");
          ResourceLoader.close();
        }
        else if (DrawUtil.currentMap.equals("dq"))
        {
          ResourceLoader.open("hero.MID");
          loadObject("level");
          loadObject("yan");
          ResourceLoader.close();
          ResourceLoader.open("chun.MID");
          loadObject("ffs");
          loadObject("magian");
          loadObject("tree");
          loadObject("ddq");
          loadObject("shitou");
          loadObject("shuimian");
          loadObject("shuibian");
          loadObject("bigtree");
          loadObject("tree");
          loadObject("oldman");
          loadObject("shandong");
          ResourceLoader.close();
          ResourceLoader.open("douding.MID");
          loadObject("ddouding");
          loadObject("hdouding");
          loadObject("sdouding");
          ResourceLoader.close();
          ResourceLoader.open("herotexiao.MID");
          loadObject("baofeng");
          loadObject("die");
          loadObject("t1");
          loadObject("t2");
          loadObject("t3");
          loadObject("t4");
          loadObject("t6");
          loadObject("huotexiao");
          loadObject("icetexiao");
          loadObject("t7");
          loadObject("baohu");
          loadObject("t9");
          loadObject("number");
          loadObject("num_level");
          loadObject("box");
          loadObject("baoji");
          loadObject("heroaida");
          loadObject("t12");
          loadObject("juzhuatexiao");
          loadObject("sj");
          ResourceLoader.close();
        }
        else if (DrawUtil.currentMap.equals("hs"))
        {
          ResourceLoader.open("hero.MID");
          loadObject("level");
          loadObject("yan");
          ResourceLoader.close();
          ResourceLoader.open("chun.MID");
          loadObject("tree");
          loadObject("bigtree");
          loadObject("shitou");
          loadObject("fhs");
          loadObject("shuimian");
          loadObject("shuibian");
          ResourceLoader.close();
          ResourceLoader.open("douding.MID");
          loadObject("douding");
          loadObject("ddouding");
          loadObject("hdouding");
          loadObject("sdouding");
          ResourceLoader.close();
          ResourceLoader.open("herotexiao.MID");
          loadObject("box");
          loadObject("baofeng");
          loadObject("die");
          loadObject("t1");
          loadObject("t2");
          loadObject("t3");
          loadObject("t4");
          loadObject("t6");
          loadObject("huotexiao");
          loadObject("icetexiao");
          loadObject("t7");
          loadObject("baohu");
          loadObject("t9");
          loadObject("t12");
          loadObject("number");
          loadObject("num_level");
          loadObject("baoji");
          loadObject("heroaida");
          loadObject("juzhuatexiao");
          loadObject("sj");
          ResourceLoader.close();
        }
        else if (DrawUtil.currentMap.equals("jt"))
        {
          ResourceLoader.open("hero.MID");
          loadObject("level");
          loadObject("yan");
          ResourceLoader.close();
          ResourceLoader.open("chun.MID");
          loadObject("grandmother");
          loadObject("tree");
          loadObject("shitou");
          loadObject("bigtree");
          loadObject("fcm");
          loadObject("shuimian");
          loadObject("shuibian");
          loadObject("shandong");
          loadObject("jtdoor");
          ResourceLoader.close();
          ResourceLoader.open("herotexiao.MID");
          loadObject("heroaida");
          loadObject("t12");
          loadObject("juzhuatexiao");
          loadObject("number");
          loadObject("num_level");
          loadObject("box");
          loadObject("baofeng");
          loadObject("die");
          loadObject("t1");
          loadObject("t2");
          loadObject("t3");
          loadObject("t4");
          loadObject("t6");
          loadObject("huotexiao");
          loadObject("icetexiao");
          loadObject("t7");
          loadObject("baohu");
          loadObject("t9");
          loadObject("baoji");
          loadObject("sj");
          ResourceLoader.close();
          ResourceLoader.open("douding.MID");
          loadObject("douding");
          loadObject("ddouding");
          loadObject("hdouding");
          loadObject("sdouding");
          ResourceLoader.close();
        }
        else if (DrawUtil.currentMap.equals("sd"))
        {
          ResourceLoader.open("hero.MID");
          loadObject("level");
          loadObject("yan");
          ResourceLoader.close();
          ResourceLoader.open("chun.MID");
          loadObject("shitou");
          loadObject("boy");
          loadObject("shuimian");
          loadObject("shuibian");
          loadObject("pubu");
          loadObject("tree");
          loadObject("bigtree");
          loadObject("shandong");
          ResourceLoader.close();
          ResourceLoader.open("herotexiao.MID");
          loadObject("heroaida");
          loadObject("t12");
          loadObject("baoji");
          loadObject("number");
          loadObject("num_level");
          loadObject("box");
          loadObject("baofeng");
          loadObject("die");
          loadObject("t1");
          loadObject("t2");
          loadObject("t3");
          loadObject("t4");
          loadObject("t6");
          loadObject("huotexiao");
          loadObject("icetexiao");
          loadObject("t7");
          loadObject("baohu");
          loadObject("t9");
          loadObject("juzhuatexiao");
          loadObject("sj");
          ResourceLoader.close();
          ResourceLoader.open("douding.MID");
          loadObject("hdouding");
          loadObject("sdouding");
          loadObject("douding");
          loadObject("ddouding");
          ResourceLoader.close();
        }
        else if (DrawUtil.currentMap.equals("sq"))
        {
          ResourceLoader.open("hero.MID");
          loadObject("level");
          loadObject("yan");
          ResourceLoader.close();
          ResourceLoader.open("chun.MID");
          loadObject("shitou");
          loadObject("other");
          loadObject("shuimian");
          loadObject("shuibian");
          loadObject("heye");
          loadObject("tree");
          loadObject("bigtree");
          loadObject("fcm");
          loadObject("shandong");
          ResourceLoader.close();
          ResourceLoader.open("herotexiao.MID");
          loadObject("t12");
          loadObject("baoji");
          loadObject("number");
          loadObject("num_level");
          loadObject("box");
          loadObject("baofeng");
          loadObject("die");
          loadObject("t1");
          loadObject("t2");
          loadObject("t3");
          loadObject("t4");
          loadObject("t6");
          loadObject("huotexiao");
          loadObject("icetexiao");
          loadObject("t7");
          loadObject("baohu");
          loadObject("t9");
          loadObject("heroaida");
          loadObject("juzhuatexiao");
          loadObject("sj");
          ResourceLoader.close();
          ResourceLoader.open("douding.MID");
          loadObject("ddouding");
          loadObject("hdouding");
          loadObject("sdouding");
          loadObject("douding");
          ResourceLoader.close();
        }
        else if ((DrawUtil.currentMap.substring(0, 1).equals("a")) && ((player == null) || (player.dungeonFloor == -1) || (player.dungeonFloor < 50)))
        {
          ResourceLoader.open("hero.MID");
          loadObject("level");
          loadObject("yan");
          ResourceLoader.close();
          ResourceLoader.open("herotexiao.MID");
          loadObject("number");
          loadObject("num_level");
          loadObject("box");
          loadObject("t9");
          loadObject("t12");
          loadObject("baofeng");
          loadObject("die");
          loadObject("t1");
          loadObject("t2");
          loadObject("t3");
          loadObject("t4");
          loadObject("t6");
          loadObject("huotexiao");
          loadObject("icetexiao");
          loadObject("t7");
          loadObject("baohu");
          loadObject("juzhuatexiao");
          loadObject("baoji");
          loadObject("heroaida");
          loadObject("sj");
          ResourceLoader.close();
          if ((DrawUtil.currentMap.substring(1, 2).equals("p")) && (DrawUtil.currentMap.substring(2, 3).equals("1")))
          {
            ResourceLoader.open("NPC.MID");
            loadObject("xj2");
            loadObject("xj9");
            loadObject("xjd3");
            loadObject("xju3");
            loadObject("touzhi");
            loadObject("touzhitexiao");
            loadObject("wala");
            loadObject("pig");
            loadObject("hwushi");
            loadObject("wushitexiao");
            ResourceLoader.close();
            ResourceLoader.open("boss.MID");
            loadObject("qingshe");
            loadObject("qsgongji");
            loadObject("bossdie");
            ResourceLoader.close();
          }
          else if ((DrawUtil.currentMap.substring(1, 2).equals("p")) && (DrawUtil.currentMap.substring(2, 3).equals("2")))
          {
            ResourceLoader.open("NPC.MID");
            loadObject("xj2");
            loadObject("xj9");
            loadObject("xjd3");
            loadObject("xju3");
            loadObject("youling");
            loadObject("youlingtexiao");
            loadObject("touzhi");
            loadObject("touzhitexiao");
            loadObject("wala");
            loadObject("maonv");
            loadObject("maonvtexiao");
            loadObject("wushitexiao");
            ResourceLoader.close();
            ResourceLoader.open("boss.MID");
            loadObject("bosswushi");
            loadObject("bossdie");
            ResourceLoader.close();
          }
          else if (((DrawUtil.currentMap.substring(1, 2).equals("p")) && (DrawUtil.currentMap.substring(2, 3).equals("5"))) || ((DrawUtil.currentMap.substring(1, 2).equals("r")) && (DrawUtil.currentMap.substring(2, 3).equals("2"))))
          {
            ResourceLoader.open("NPC.MID");
            loadObject("touzhi");
            loadObject("touzhitexiao");
            loadObject("wala");
            loadObject("pig");
            ResourceLoader.close();
          }
          else if ((DrawUtil.currentMap.substring(1, 2).equals("p")) && (DrawUtil.currentMap.substring(2, 3).equals("3")))
          {
            ResourceLoader.open("NPC.MID");
            loadObject("xj9");
            loadObject("xjd3");
            loadObject("xjl4");
            loadObject("xiniu");
            loadObject("hwushi");
            loadObject("wushitexiao");
            loadObject("kulou");
            loadObject("juzhua");
            ResourceLoader.close();
          }
          else if ((DrawUtil.currentMap.substring(1, 2).equals("p")) && (DrawUtil.currentMap.substring(2, 3).equals("6")))
          {
            ResourceLoader.open("NPC.MID");
            loadObject("touzhi");
            loadObject("touzhitexiao");
            loadObject("wala");
            loadObject("pig");
            loadObject("xiniu");
            ResourceLoader.close();
          }
          else if ((DrawUtil.currentMap.substring(1, 2).equals("s")) && (DrawUtil.currentMap.substring(2, 3).equals("2")))
          {
            ResourceLoader.open("NPC.MID");
            loadObject("kulou");
            loadObject("pig");
            loadObject("xiniu");
            ResourceLoader.close();
          }
          else if ((DrawUtil.currentMap.substring(1, 2).equals("r")) && (DrawUtil.currentMap.substring(2, 3).equals("1")))
          {
            ResourceLoader.open("NPC.MID");
            loadObject("xj9");
            loadObject("xjd3");
            loadObject("xju3");
            loadObject("pig");
            loadObject("kulou");
            loadObject("xiniu");
            ResourceLoader.close();
            ResourceLoader.open("boss.MID");
            loadObject("bossjuzhua");
            loadObject("bossdie");
            ResourceLoader.close();
          }
          else if ((DrawUtil.currentMap.substring(1, 2).equals("s")) && (DrawUtil.currentMap.substring(2, 3).equals("1")))
          {
            ResourceLoader.open("NPC.MID");
            loadObject("xj9");
            loadObject("xj4");
            loadObject("xjl4");
            loadObject("kulou");
            loadObject("maonv");
            loadObject("maonvtexiao");
            loadObject("touzhi");
            loadObject("touzhitexiao");
            loadObject("wushitexiao");
            ResourceLoader.close();
            ResourceLoader.open("boss.MID");
            loadObject("bosswushi");
            loadObject("bossdie");
            ResourceLoader.close();
          }
          else if ((DrawUtil.currentMap.substring(1, 2).equals("p")) && (DrawUtil.currentMap.substring(2, 3).equals("4")))
          {
            ResourceLoader.open("NPC.MID");
            loadObject("xj9");
            loadObject("xj4");
            loadObject("xjl4");
            loadObject("maonv");
            loadObject("maonvtexiao");
            loadObject("xiniu");
            loadObject("hwushi");
            loadObject("wushitexiao");
            ResourceLoader.close();
            ResourceLoader.open("boss.MID");
            loadObject("miluxi");
            loadObject("miluxitexiao");
            loadObject("bossdie");
            ResourceLoader.close();
          }
        }
      }
      else
      {
        // The seven shared maps load a small set of sprites from three archives.
        ResourceLoader.open("hero.MID");
        loadObject("level");
        ResourceLoader.close();
        ResourceLoader.open("chun.MID");
        loadObject("grandmother");
        loadObject("other");
        loadObject("cangku");
        loadObject("leadinglady");
        loadObject("oldman");
        loadObject("chuang");
        loadObject("jiaju");
        loadObject("merchant");
        ResourceLoader.close();
        ResourceLoader.open("herotexiao.MID");
        loadObject("sj");
        loadObject("t2");
        ResourceLoader.close();
      }
      // The lists must exist before loadMap, because MapView.loadObjects fills spriteList,
      // itemList and objectList.
      spriteList = new SpriteList(false);
      itemList = new ItemList(true);
      itemList.depth = 10;
      spriteList.depth = 20;
      monsters = new ItemList(true);
      monsters.setup(20, (byte)6);
      shopItems = new ItemList(true);
      shopItems.setup(20, (byte)7);
      pickups = new ItemList(true);
      pickups.setup(10, (byte)8);
      objectList = new SpriteList(false);
      scene.reset();
      effects = new ItemList(true);
      effects.setup(40, (byte)3);
      loadMap(DrawUtil.currentMap);
      int i = 0;
      // Every sprite and object loaded from the map starts out inactive.
      while (i < spriteList.size())
      {
        spriteList.setActive(i, false);
        i++;
      }
      i = 0;
      while (i < objectList.size())
      {
        objectList.setActive(i, false);
        i++;
      }
      i = 0;
      // Items with id 36 or 27 are moved into shopItems. A copy is spawned there, and the original
      // stays in itemList but is hidden.
      while (i < itemList.size())
      {
        if ((itemList.getId(i) == 36) || (itemList.getId(i) == 27))
        {
          shopItems.spawn(itemList.getX(i), itemList.getY(i), itemList.getId(i), itemList.frameOf(i), (byte)0, false, "", (byte)0, (byte)0);
          itemList.setHidden(i, true);
        }
        i++;
      }
      // The Player is created once per session and reused across map changes until unloadGame sets
      // it to null.
      if (player == null)
        player = new Player(true);
      repaint();
      // dialog is null on the first load and after every unload, so npcs and hintBox are rebuilt
      // together with it.
      if (dialog == null)
      {
        dialog = new Dialog();
        npcs = new TextDialog();
        hintBox = new MessageBox();
      }
      // When a save is being restored, dungeonFloor is cleared before init, and the saved data is
      // applied after init and the first script load.
      if (Player.loadSlot != -1)
        player.dungeonFloor = -1;
      player.init();
      // The starting script "0" loads only when the player has no current script.
      if (player.currentScript == null)
        stage.engine.load("0");
      if (Player.loadSlot != -1)
      {
        DrawUtil.restoreSave();
        // Clearing loadSlot makes later map changes load normally instead of restoring the save
        // again.
        Player.loadSlot = -1;
      }
      // On map "cw", story stages 0 and 17 start scripts "1" and "9" right after loading.
      if ((DrawUtil.currentMap.equals("cw")) && (player.storyStage == 0))
        stage.engine.trigger("1");
      if ((DrawUtil.currentMap.equals("cw")) && (player.storyStage == 17))
        stage.engine.trigger("9");
      loadProgress = 100;
      // Records how many items the loaded map has.
      player.itemCount = (short)itemList.size();
      repaint();
      DrawUtil.stopMusic();
      DrawUtil.loadMusic();
      DrawUtil.playMusic();
      // Clearing the flag ends the loading page; the next paint draws the map.
      loading = false;
    }
    catch (Exception e)
    {
      loading = false;
      System.out.println(new StringBuffer().append("LoadGame:").append(e.toString()).toString());
    }
  }

  /**
   * Tears down the gameplay session and builds a fresh MenuScreen, moving loadProgress through 4,
   * 54 and 100 with repaints. When no player exists, only the menu is built. Unlike loadGame, this
   * method catches no exceptions.
   */
  public final void unloadGame()
  {
    loadProgress = 0;
    DrawUtil.pauseMusic();
    MenuScreen.pageIndex = 0;
    loadCount++;
    repaint();
    if (player != null)
    {
      // EffectManager is marked inactive first. playSound turns it back on only once a player
      // exists.
      EffectManager.setActive(false);
      MapView.release();
      itemList.clear();
      itemList.releaseImages();
      spriteList.clear();
      objectList.clear();
      effects.clear();
      monsters.clear();
      shopItems.clear();
      pickups.clear();
      // Dialog, data table, player and stage release their resources before the references are set
      // to null. npcs and hintBox are kept, but loadGame replaces them because dialog is null.
      dialog.release();
      DataTable.release();
      player.release();
      stage.dispose();
      loadProgress += 4;
      repaint();
      stage = null;
      dialog = null;
      shopItems = null;
      pickups = null;
      mapView = null;
      itemList = null;
      spriteList = null;
      objectList = null;
      effects = null;
      monsters = null;
      player = null;
    }
    loadProgress += 50;
    repaint();
    // The menu is built only after the game objects are released.
    menu = new MenuScreen();
    loadProgress = 100;
    repaint();
    DrawUtil.stopMusic();
    DrawUtil.loadMusic();
    DrawUtil.playMusic();
    loading = false;
  }

  /**
   * Loads one named sprite into the next slot from the archive the caller has open, adds 2 to
   * loadProgress and requests a repaint so the loading page moves.
   */
  private void loadObject(String name) {
    // spriteSlot numbers sprites in load order from 1, after the hero takes slot 0, so changing the
    // order of loadObject calls changes every sprite index.
    spriteSlot += 1;
    System.out.println(new StringBuffer().append("ObjectIndex=").append(spriteSlot).toString());
    EffectManager.loadSprite(name, spriteSlot);
    loadProgress += 2;
    repaint();
  }

  /**
   * Coming back to the foreground does nothing here. The game stays in state 5 until the right
   * soft key resumes it.
   */
  protected final void showNotify() {
	  
  }

  /**
   * Pauses when the canvas is hidden: the music stops, the player pauses during gameplay, and the
   * screen switches to 5. A hide while a popup is open changes nothing.
   */
  protected final void hideNotify() {
    if ((dialog != null) && (dialog.popupId != -1))
      return;
    DrawUtil.pauseMusic();
    if (screenState == 1)
      player.pause();
    // Keeps the screen from before the first pause, so repeated hides do not store 5 as the screen
    // to go back to.
    if (screenState != 5)
      previousState = screenState;
    screenState = 5;
  }

  /**
   * Loads tiles and placed objects for a map. Names starting with "a" are cave maps whose name
   * carries the tile file and the placement set. Other names use one of two archives, depending on
   * whether they belong to the group of seven shared maps.
   */
  public final void loadMap(String mapName)
  {
    if (mapName.substring(0, 1).equals("a"))
    {
      System.out.println(new StringBuffer().append("one=").append(mapName.substring(1, 2)).toString());
      // Cave names need at least six characters. Example: "ap1b02" gives mapFile "map02.map" and
      // placements "p1b".
      String mapFile = new StringBuffer().append("map").append(mapName.substring(4, 6)).append(".map").toString();
      String placements = mapName.substring(1, 4);
      System.out.println(new StringBuffer().append(mapName.substring(1, 4)).append(".mob").toString());
      System.out.println(new StringBuffer().append("map").append(mapName.substring(4, 6)).append(".map").toString());
      System.out.println(new StringBuffer().append("map=").append(mapFile).toString());
      System.out.println(new StringBuffer().append("mob=").append(placements).toString());
      System.out.println(".................................map");
      // The map viewport is the full width and the screen height minus 32 rows, with 16 as the
      // last argument.
      mapView = new MapView(DrawUtil.screenWidth, DrawUtil.screenHeight - 32, 16);
      ResourceLoader.open("apcave.MID");
      // The second character must be p, r or s for tiles to load; all three use the same tile set.
      if (mapName.substring(1, 2).equals("p"))
        MapView.loadTiles(mapFile, "pcave", placements);
      if (mapName.substring(1, 2).equals("r"))
        MapView.loadTiles(mapFile, "pcave", placements);
      if (mapName.substring(1, 2).equals("s"))
        MapView.loadTiles(mapFile, "pcave", placements);
      MapView.loadObjects("pcave.obl", spriteList, itemList, objectList);
      ResourceLoader.close();
    }
    else
    {
      mapView = new MapView(DrawUtil.screenWidth, DrawUtil.screenHeight - 32, 16);
      // This checks the global current map rather than mapName; the only caller passes the same
      // value.
      if ((DrawUtil.currentMap.equals("cz")) || (DrawUtil.currentMap.equals("mf")) || (DrawUtil.currentMap.equals("wq")) || (DrawUtil.currentMap.equals("xj")) || (DrawUtil.currentMap.equals("zj")) || (DrawUtil.currentMap.equals("cm")) || (DrawUtil.currentMap.equals("hsn")))
      {
        ResourceLoader.open("chunmap.MID");
        MapView.loadTiles(new StringBuffer().append(DrawUtil.currentMap).append(".map").toString(), "wn", DrawUtil.currentMap);
        MapView.loadObjects("1.obl", spriteList, itemList, objectList);
        ResourceLoader.close();
      }
      else
      {
        ResourceLoader.open("1.MID");
        MapView.loadTiles(new StringBuffer().append(DrawUtil.currentMap).append(".map").toString(), "1", DrawUtil.currentMap);
        MapView.loadObjects("1.obl", spriteList, itemList, objectList);
        ResourceLoader.close();
      }
    }
  }

  /**
   * Draws the in-game menu frame and the page that subState selects. Button lists are drawn here,
   * and text pages are handed to drawTextBox. Key handling for these pages is in handleKey.
   */
  public final void drawDialog(Graphics graphics)
  {
    int i = 0;
    // Advances the arrow bob counter once per call, wrapping 3 back to 0.
    this.animTick++;
    if (this.animTick > 3)
      this.animTick = 0;
    short frameWidth = dialog.frameWidth;
    short frameHeight = dialog.frameHeight;
    int frameX = (DrawUtil.screenWidth - frameWidth) / 2;
    int frameY = (DrawUtil.screenHeight - frameHeight) / 2;
    dialog.drawFrame(graphics, frameX, frameY);
    // Fills the inside of the frame, 6 px in from each edge, with one solid colour.
    graphics.setColor(15912599);
    graphics.fillRect(frameX + 6, frameY + 6, frameWidth - 12, frameHeight - 12);
    // The first row's top is 65 minus one button height above the frame top, and rows are spaced
    // one button height plus 2. Example: with buttonHeight 20, rows start at frameY + 43 and come
    // every 22 px.
    int buttonTop = 65;
    int buttonX = frameX + (frameWidth - dialog.buttonWidth) / 2 - 2;
    int buttonY = frameY + buttonTop - dialog.buttonHeight - 2;
    int rowHeight = dialog.buttonHeight + 2;
    String question = null;
    int labelY = (dialog.buttonHeight - DrawUtil.charHeight) / 2;
    // Centres a four-character label in the frame, allowing 1 px between characters.
    int labelX = (frameWidth - (DrawUtil.charWidth + 1) * 4) / 2;
    switch (subState)
    {
    case 0:
      i = 0;
      while (i < 6)
      {
        // The selected row is drawn whole in style 0. Other rows are drawn in style 1, clipped 13
        // px in from each side, and the clip is then reset.
        if (menuIndex == i)
        {
          dialog.drawButton(graphics, buttonX, buttonY + i * rowHeight, 0);
        }
        else
        {
          graphics.setClip(buttonX + 13, buttonY + i * rowHeight, dialog.buttonWidth - 26, dialog.buttonHeight);
          dialog.drawButton(graphics, buttonX, buttonY + i * rowHeight, 1);
          graphics.setClip(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
        }
        if (i == 0)
          DrawUtil.drawText(graphics, DrawUtil.texts[227], (short)(frameX + labelX), (short)(buttonY + i * rowHeight + labelY), 3, true);
        if (i == 1)
          DrawUtil.drawText(graphics, DrawUtil.texts[19], (short)(frameX + labelX), (short)(buttonY + i * rowHeight + labelY), 3, true);
        if (i == 2)
          DrawUtil.drawText(graphics, DrawUtil.texts[20], (short)(frameX + labelX), (short)(buttonY + i * rowHeight + labelY), 3, true);
        // The sound row joins one shared label with an on or off word, chosen by the current sound
        // setting.
        if (i == 3)
          if (DrawUtil.soundOn)
            DrawUtil.drawText(graphics, new StringBuffer().append(DrawUtil.texts[21]).append(DrawUtil.texts[22]).toString(), (short)(frameX + labelX), (short)(buttonY + i * rowHeight + labelY), 3, true);
          else
            DrawUtil.drawText(graphics, new StringBuffer().append(DrawUtil.texts[21]).append(DrawUtil.texts[23]).toString(), (short)(frameX + labelX), (short)(buttonY + i * rowHeight + labelY), 3, true);
        if (i == 4)
          DrawUtil.drawText(graphics, DrawUtil.texts[24], (short)(frameX + labelX), (short)(buttonY + i * rowHeight + labelY), 3, true);
        if (i == 5)
          DrawUtil.drawText(graphics, DrawUtil.texts[25], (short)(frameX + labelX), (short)(buttonY + i * rowHeight + labelY), 3, true);
        i++;
      }
      break;
    case 1:
      i = 0;
      while (i < 5)
      {
        if (menuIndex == i)
        {
          dialog.drawButton(graphics, buttonX, buttonY + i * rowHeight, 0);
        }
        else
        {
          graphics.setClip(buttonX + 13, buttonY + i * rowHeight, dialog.buttonWidth - 26, dialog.buttonHeight);
          dialog.drawButton(graphics, buttonX, buttonY + i * rowHeight, 1);
          graphics.setClip(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
        }
        if (i == 0)
          DrawUtil.drawText(graphics, DrawUtil.texts[14], (short)(frameX + labelX), (short)(buttonY + i * rowHeight + labelY), 3, true);
        if (i == 1)
          DrawUtil.drawText(graphics, DrawUtil.texts[15], (short)(frameX + labelX), (short)(buttonY + i * rowHeight + labelY), 3, true);
        if (i == 2)
          DrawUtil.drawText(graphics, DrawUtil.texts[16], (short)(frameX + labelX), (short)(buttonY + i * rowHeight + labelY), 3, true);
        if (i == 3)
          DrawUtil.drawText(graphics, DrawUtil.texts[17], (short)(frameX + labelX), (short)(buttonY + i * rowHeight + labelY), 3, true);
        if (i == 4)
          DrawUtil.drawText(graphics, DrawUtil.texts[18], (short)(frameX + labelX), (short)(buttonY + i * rowHeight + labelY), 3, true);
        i++;
      }
      break;

    // Text pages 2 to 6 and the overwrite prompt (8) are drawn by drawTextBox, which then returns.
    case 2:
      drawTextBox(graphics, DrawUtil.texts[8]);
      return;
    case 3:
      drawTextBox(graphics, DrawUtil.texts[9]);
      return;
    case 4:
      drawTextBox(graphics, DrawUtil.texts[10]);
      return;
    case 5:
      drawTextBox(graphics, DrawUtil.texts[11]);
      return;
    case 6:
      drawTextBox(graphics, DrawUtil.texts[12]);
      return;
    // Save-slot list. The highlight follows saveSlot, not menuIndex, and each label shows the slot
    // number plus 1.
    case 7:
      i = 0;
      while (i < 2)
      {
        if (saveSlot == i)
        {
          dialog.drawButton(graphics, buttonX, buttonY + i * rowHeight, 0);
        }
        else
        {
          graphics.setClip(buttonX + 13, buttonY + i * rowHeight, dialog.buttonWidth - 26, dialog.buttonHeight);
          dialog.drawButton(graphics, buttonX, buttonY + i * rowHeight, 1);
          graphics.setClip(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
        }
        DrawUtil.drawText(graphics, new StringBuffer().append("存入存档").append(i + 1).toString(), (short)(frameX + labelX), (short)(buttonY + i * rowHeight + labelY), 3, true);
        i++;
      }
      break;
    case 8:
      drawTextBox(graphics, DrawUtil.texts[13]);
      return;
    // No case body for 9. The quit question is drawn by the block after the switch.
    case 9:
    }
    // Lays out the quit question inside the first button's area as page 0.
    if (subState == 9)
    {
      question = "是否退出?";
      MenuScreen.pageIndex = 0;
      MenuScreen.layoutText(question.length(), buttonX + 28, buttonY + 5, dialog.buttonWidth - 56, dialog.buttonHeight * 4 - 10);
      MenuScreen.drawWrappedText(graphics, question, 0);
    }
  }

  /**
   * Draws a four-button-high text panel below the button rows and lays the given text out in
   * pages. It shows paging arrows and an n/m counter that follow MenuScreen.pageIndex, which
   * handleKey changes.
   */
  public final void drawTextBox(Graphics graphics, String s)
  {
    short frameWidth = dialog.frameWidth;
    short frameHeight = dialog.frameHeight;
    int frameX = (DrawUtil.screenWidth - frameWidth) / 2;
    int frameY = (DrawUtil.screenHeight - frameHeight) / 2;
    int buttonTop = 65;
    int boxX = frameX + (frameWidth - dialog.buttonWidth) / 2 - 2;
    int boxY = frameY + buttonTop;
    int row = 0;
    // The four button strips are stacked with no gap and clipped 13 px in from each side, forming
    // one panel.
    graphics.setClip(boxX + 13, boxY, dialog.buttonWidth - 26, dialog.buttonHeight * 4);
    while (row < 4)
    {
      dialog.drawButton(graphics, boxX, boxY + dialog.buttonHeight * row, 1);
      row++;
    }
    graphics.setClip(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
    // Text is inset 28 px on each side and 5 px from the top and bottom. This call sets pageCount,
    // which the arrows and the counter below read.
    MenuScreen.layoutText(s.length(), boxX + 28, boxY + 5, dialog.buttonWidth - 56, dialog.buttonHeight * 4 - 10);
    MenuScreen.drawWrappedText(graphics, s, 0);
    // The left arrow appears on every page after the first and moves further left as animTick
    // rises.
    if (MenuScreen.pageIndex != 0)
      graphics.drawImage(arrowImage, boxX + 13 - 23 - this.animTick, boxY + (dialog.buttonHeight * 4 - arrowImage.getHeight()) / 2, 0);
    // The right arrow is the same image mirrored. It appears while later pages remain and moves
    // right as animTick rises.
    if (MenuScreen.pageIndex < MenuScreen.pageCount - 1)
      DrawUtil.drawRegion(arrowImage, graphics, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR, boxX + dialog.buttonWidth - 13 + 5 + this.animTick, boxY + (dialog.buttonHeight * 4 - arrowImage.getHeight()) / 2, 0);
    String pageText = new StringBuffer().append(MenuScreen.pageIndex + 1).append("/").append(MenuScreen.pageCount).toString();
    // The counter is shown for subStates below 7, so the overwrite prompt (8) has none. It is
    // centred using dialog.frameX and dialog.frameWidth.
    if (subState < 7)
      DrawUtil.drawText(graphics, pageText, (short)(dialog.frameX + (dialog.frameWidth - pageText.length() * DrawUtil.charWidth) / 2), (short)(boxY + dialog.buttonHeight * 4 + 5), 0, true);
  }

  /**
   * Draws the animated marker over the player's target item, as long as a target is set and that
   * item is not hidden.
   */
  public final void drawTargetMarker(Graphics graphics, ItemList itemList, int index)
  {
    if ((player.targetId != -1) && (!itemList.isHidden(index)))
    {
      this.animFrame++;
      if (this.animFrame > 5)
        this.animFrame = 0;
      drawArrow(graphics, itemList.getX(index), itemList.getY(index), this.animFrame / 2);
    }
  }

  /**
   * Draws one frame of a three-frame marker strip, centred on a world position. The clip window
   * shows only the chosen frame, and the whole strip image is shifted left by that frame's offset.
   */
  public final void drawArrow(Graphics graphics, int x, int y, int frame)
  {
    int frameX = 0;
    int frameWidth = 0;
    int frameHeight = 0;
    // Converts world coordinates to screen coordinates by subtracting the map camera position.
    int screenX = x - MapView.getCameraX();
    int screenY = y - MapView.getCameraY();
    // Frame widths 43, 39 and 47 lie side by side at offsets 0, 43 and 82 (43 + 39). Any other
    // frame number leaves a zero-size clip, so nothing is drawn.
    if (frame == 0)
    {
      frameWidth = 43;
      frameHeight = 32;
      frameX = 0;
    }
    else if (frame == 1)
    {
      frameWidth = 39;
      frameHeight = 32;
      frameX = 43;
    }
    else if (frame == 2)
    {
      frameWidth = 47;
      frameHeight = 32;
      frameX = 82;
    }
    graphics.setClip(screenX - frameWidth / 2, screenY - frameHeight / 2, frameWidth, frameHeight);
    // Example: x 200 with camera x 150 gives screenX 50. For frame 1 the clip starts at 50 - 19 =
    // 31, and the strip is drawn at 31 - 43 = -12.
    graphics.drawImage(player.markerImage, screenX - frameWidth / 2 - frameX, screenY - frameHeight / 2, 0);
    graphics.setClip(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
  }
}
