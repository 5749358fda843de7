/*
 * Drives the menu with Host.key, which presses, releases and paints one frame, and checks the
 * static screen states of GameCanvas and MenuScreen. Tests jump to a screen by setting
 * MenuScreen.screenState directly. After UP or DOWN, 40 frames let the carousel settle before FIRE
 * picks its highlighted entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start, the main menu and its screens, through GameCanvas's key handling as the MIDlet joins it. */
public class MenuTest
{
  /**
   * 50 and 56 are the character codes of '2' and '8'; -6 and -7 are the soft keys.
   */
  static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT1 = -6, SOFT2 = -7;

  @Test
  public void startShowsBothLogosThenTheSoundQuestionAndReachesTheTitle() throws Exception
  {
    boolean[] soundChoice = { true, false };
    for (int k = 0; k < 2; k++)
    {
      // The canvas is built by hand so that it starts at screen state 7, before the logos.
      Host.device();
      GameCanvas.screenState = 7;
      GameCanvas.loading = false;
      MenuScreen.screenState = 0;
      Host.canvas = new GameCanvas();
      Host.image = javax.microedition.lcdui.Image.createImage(320, 240);
      Host.frame();
      // The first logo screen paints the top-left area white.
      assertEquals(0xffffff, Host.pixel(2, 2));
      // Two FIREs pass both logos to state 3, and one more reaches the sound question, state 4.
      Host.key(FIRE);
      Host.key(FIRE);
      assertEquals(3, GameCanvas.screenState);
      Host.key(FIRE);
      assertEquals(4, GameCanvas.screenState);
      // SOFT1 answers with sound on and SOFT2 with sound off; either leads to the title with a
      // menu.
      Host.key(soundChoice[k] ? SOFT1 : SOFT2);
      assertEquals(soundChoice[k], DrawUtil.soundOn);
      assertEquals(0, MenuScreen.screenState);
      assertTrue(GameCanvas.menu != null);
    }
  }

  @Test
  public void titleOpensTheCarouselWhoseHighlightedEntryIsPicked() throws Exception
  {
    Host.menu();
    Host.key(FIRE);
    assertEquals(1, MenuScreen.screenState);
    // SOFT2 returns to the carousel at the same entry: one DOWN picks 7, another picks 8, and two
    // UPs from there pick 2.
    Host.key(DOWN);
    Host.frames(40);
    Host.key(FIRE);
    assertEquals(7, MenuScreen.screenState);
    Host.key(SOFT2);
    Host.key(DOWN);
    Host.frames(40);
    Host.key(FIRE);
    assertEquals(8, MenuScreen.screenState);
    Host.key(SOFT2);
    Host.key(UP);
    Host.frames(40);
    Host.key(UP);
    Host.frames(40);
    Host.key(FIRE);
    assertEquals(2, MenuScreen.screenState);
  }

  @Test
  public void moreGamesAndExitQuit() throws Exception
  {
    Host.menu();
    // FIRE on screen 8 clears running; it is set back so later tests run.
    MenuScreen.screenState = 8;
    Host.key(FIRE);
    assertFalse(GameCanvas.running);
    GameCanvas.running = true;
    MenuScreen.screenState = 1;
    // One UP from the first entry reaches the same quitting entry.
    Host.key(UP);
    Host.frames(40);
    Host.key(FIRE);
    assertFalse(GameCanvas.running);
    GameCanvas.running = true;
  }

  @Test
  public void newGamePagesThroughTheIntroThenLoadsAndSoftKeySkips() throws Exception
  {
    Host.menu();
    MenuScreen.screenState = 1;
    Host.key(FIRE);
    assertEquals(2, MenuScreen.screenState);
    // Bare key presses, without frames, page through the intro until the game starts loading, up
    // to 20 presses.
    for (int i = 0; (i < 20) && (GameCanvas.screenState == 0); i++)
      Host.canvas.keyPressed(FIRE);
    assertEquals(1, GameCanvas.screenState);
    assertTrue(GameCanvas.loading);
    Host.menu();
    MenuScreen.screenState = 2;
    // SOFT1 on the intro skips straight to loading.
    Host.canvas.keyPressed(SOFT1);
    assertEquals(1, GameCanvas.screenState);
    assertTrue(GameCanvas.loading);
  }

  @Test
  public void loadListsEmptySlotsAndFireOnOneDoesNothing() throws Exception
  {
    Host.menu();
    MenuScreen.screenState = 7;
    Host.frame();
    // An empty save slot reads back as the single byte -1.
    assertEquals(-1, GameCanvas.saveStore.read(0, (short)1)[0]);
    // FIRE on empty slots loads nothing and leaves the game unstarted.
    Host.key(FIRE);
    Host.key(DOWN);
    Host.key(FIRE);
    assertEquals(0, GameCanvas.screenState);
    assertFalse(GameCanvas.loading);
    Host.key(SOFT2);
    assertEquals(1, MenuScreen.screenState);
  }

  @Test
  public void helpOpensFiveTopicsEachPagedWithLeftAndRight() throws Exception
  {
    Host.menu();
    MenuScreen.screenState = 4;
    for (int topic = 0; topic < 5; topic++)
    {
      Host.key(FIRE);
      assertTrue(MenuScreen.pageCount >= 1);
      int pages = MenuScreen.pageCount;
      // Six RIGHTs stop at the last page; one LEFT steps back, but never below page 0.
      for (int i = 0; i < 6; i++)
        Host.key(RIGHT);
      assertEquals(pages - 1, MenuScreen.pageIndex);
      Host.key(LEFT);
      assertEquals(Math.max(0, pages - 2), MenuScreen.pageIndex);
      // Back to the topic list, then DOWN to the next of the five topics.
      Host.key(SOFT2);
      Host.key(DOWN);
    }
    Host.key(SOFT2);
    assertEquals(1, MenuScreen.screenState);
  }

  @Test
  public void soundEntryTogglesTheSoundFlag() throws Exception
  {
    Host.menu();
    MenuScreen.screenState = 6;
    // Toggling is checked against the current value, whatever an earlier test left.
    boolean before = DrawUtil.soundOn;
    Host.key(FIRE);
    assertEquals(!before, DrawUtil.soundOn);
    Host.key(FIRE);
    assertEquals(before, DrawUtil.soundOn);
    Host.key(SOFT2);
    assertEquals(1, MenuScreen.screenState);
  }

  @Test
  public void layoutTextRoundsPagesAndLinesUp()
  {
    DrawUtil.charWidth = 11;
    DrawUtil.charHeight = 11;
    // With 12-pixel cells, 258 / 12 = 21 characters per line and 190 / 12 = 15 lines, so a page
    // holds 315. Then 400 characters need 20 lines on 2 pages, and 315 fill exactly 15 lines on 1
    // page.
    assertEquals(20, MenuScreen.layoutText(400, 31, 32, 258, 190));
    assertEquals(2, MenuScreen.pageCount);
    assertEquals(21, MenuScreen.charsPerLine);
    // The 21 columns span 252 of 258 pixels, so the text is centred at 31 + 6 / 2 = 34.
    assertEquals(34, MenuScreen.textX);
    assertEquals(15, MenuScreen.layoutText(315, 31, 32, 258, 190));
    assertEquals(1, MenuScreen.pageCount);
    DrawUtil.charHeight = 16;
  }
}
