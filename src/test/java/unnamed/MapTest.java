/*
 * Checks map loading, the camera and overlays by painting into Host's image and reading pixels
 * back, and by logging System.out during a load. capture and captured swap System.out for an
 * in-memory stream and restore it, so they are used in pairs around one load frame. assertLoaded
 * compares that log with the canvas's sprite slot count and checks the sizes and heights of the
 * three sprite lists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.action.CellGrid;
import com.action.EffectManager;
import com.action.MapView;
import com.action.ResourceLoader;
import com.action.SpriteList;

/** Map loading, the camera and the overlays painted after the sprite lists. */
public class MapTest
{
  /**
   * Static, so only one capture can be open at a time.
   */
  static ByteArrayOutputStream out;
  static PrintStream console;

  static void capture()
  {
    console = System.out;
    out = new ByteArrayOutputStream();
    // Auto-flush makes each println reach the buffer before captured reads it.
    System.setOut(new PrintStream(out, true));
  }

  static String captured()
  {
    // Restores the saved stream before returning the log.
    System.setOut(console);
    return out.toString();
  }

  static int rgb(Image image, int x, int y)
  {
    int[] c = new int[1];
    image.getRGB(c, 0, 1, x, y, 1, 1);
    // The mask drops alpha, leaving 0xRRGGBB.
    return c[0] & 0xffffff;
  }

  static int lit(int y0, int y1)
  {
    // Counts non-black pixels in rows y0 to y1 - 1 over all 320 columns.
    int n = 0;
    for (int y = y0; y < y1; y++)
      for (int x = 0; x < 320; x++)
        if (Host.pixel(x, y) != 0)
          n++;
    return n;
  }

  /** Sprite numbers printed one a sprite from 1, no load error, every entry drawn with a sprite. */
  static void assertLoaded(String log, int items, int others)
  {
    // Each loaded sprite must have printed its number, 1 up to spriteSlot, in order.
    int n = Host.canvas.spriteSlot;
    assertTrue(n > 0);
    StringBuffer expect = new StringBuffer();
    for (int i = 1; i <= n; i++)
      expect.append("ObjectIndex=").append(i).append('\n');
    // In multiline mode this deletes every line not starting with ObjectIndex=, leaving only the
    // numbered lines for the comparison.
    assertEquals(expect.toString(), log.replaceAll("(?m)^(?!ObjectIndex=).*\n", ""));
    assertFalse(log.indexOf("LoadGame:") >= 0);
    assertFalse(GameCanvas.loading);
    assertEquals(items, GameCanvas.itemList.size());
    // Sprite and object lists are counted together.
    assertEquals(others, GameCanvas.spriteList.size() + GameCanvas.objectList.size());
    SpriteList[] lists = { GameCanvas.itemList, GameCanvas.spriteList, GameCanvas.objectList };
    for (int k = 0; k < 3; k++)
      for (int i = 0; i < lists[k].size(); i++)
        assertTrue(DrawUtil.currentMap + " " + k + "/" + i, lists[k].getHeight(i) > 0);
  }

  @Test
  public void newGameShowsTipAndPercentThenDrawsCwWithItsObjects() throws Exception
  {
    Host.menu();
    GameCanvas.screenState = 1;
    GameCanvas.loading = true;
    // Progress 0 is painted directly, without Host.frame, so no load runs yet.
    GameCanvas.loadProgress = 0;
    Host.canvas.paint(Host.image.getGraphics());
    // The bottom strip holds one text line plus a 5-pixel margin; with 16-pixel glyphs it starts
    // at 219.
    int bottom = 240 - DrawUtil.charHeight - 5;
    assertTrue(lit(35, bottom) > 0);
    // The strip painted at 0 and at 100 percent must differ.
    int[] zero = new int[320 * (240 - bottom)];
    Host.image.getRGB(zero, 0, 320, 0, bottom, 320, 240 - bottom);
    GameCanvas.loadProgress = 100;
    Host.canvas.paint(Host.image.getGraphics());
    int[] full = new int[zero.length];
    Host.image.getRGB(full, 0, 320, 0, bottom, 320, 240 - bottom);
    assertFalse(Arrays.equals(zero, full));
    // Only the load frame is captured; cw has 20 items and 10 other sprites.
    capture();
    Host.frame();
    assertLoaded(captured(), 20, 10);
    assertEquals("cw", DrawUtil.currentMap);
    assertEquals(640, MapView.getWidth());
    // 村长 (224,240) on screen under the camera at (176,200)
    assertEquals(176, MapView.getCameraX());
    assertEquals(rgb(EffectManager.getSprite(EffectManager.slotOf("oldman")), 0, 0), Host.pixel(64, 56));
  }

  @Test
  public void eachShippedMapLoadsThroughItsBranch() throws Exception
  {
    Host.play();
    String[] maps = { "lc", "1", "cz", "ap1x01" };
    // Each row gives map width, height, item count and other-sprite count.
    int[][] expect = { { 640, 480, 5, 4 }, { 640, 480, 8, 10 }, { 320, 240, 2, 3 }, { 640, 480, 6, 0 } };
    for (int k = 0; k < maps.length; k++)
    {
      DrawUtil.loadName = maps[k];
      // loadPending makes the first frame set loading and the second perform the load.
      GameCanvas.player.loadPending = true;
      capture();
      Host.frame();
      assertTrue(GameCanvas.loading);
      Host.frame();
      assertLoaded(captured(), expect[k][2], expect[k][3]);
      assertEquals(maps[k], DrawUtil.currentMap);
      assertEquals(expect[k][0], MapView.getWidth());
      assertEquals(expect[k][1], MapView.getHeight());
    }
    // Entry 730 is present after ap1x01, the last map loaded.
    assertTrue(GameCanvas.itemList.indexOf((short)730) != -1);
  }

  @Test
  public void cameraFollowsTheHeroInsideTheMapAndTheMapStaysPut() throws Exception
  {
    Host.play();
    // After the scene change, every camera position must show the colour of the 1.png tile from
    // 1.MID at the screen corners.
    GameCanvas.player.storyStage = 3;
    GameCanvas.player.sceneChanging = true;
    Host.frames(2);
    ResourceLoader.open("1.MID");
    int tile = rgb(ResourceLoader.loadImage("1.png"), 0, 0);
    ResourceLoader.close();
    int oldman = rgb(EffectManager.getSprite(EffectManager.slotOf("oldman")), 0, 0);
    // The rows fit camera = hero - (144, 88) clamped to 0 .. (320, 272). For example, 624 - 144 =
    // 480 clamps to 640 - 320, and 464 - 88 = 376 clamps to 480 - 208, with the view 208 high.
    int[][] hero = { { 0, 0 }, { 320, 288 }, { 352, 304 }, { 624, 464 } };
    int[][] camera = { { 0, 0 }, { 176, 200 }, { 208, 216 }, { 320, 272 } };
    for (int k = 0; k < 4; k++)
    {
      GameCanvas.player.setPosition(0, hero[k][0], hero[k][1]);
      Host.frame();
      assertEquals(camera[k][0], MapView.getCameraX());
      assertEquals(camera[k][1], MapView.getCameraY());
      // (0, 207) and (319, 0) are the view's bottom-left and top-right pixels.
      assertEquals(tile, Host.pixel(0, 207));
      assertEquals(tile, Host.pixel(319, 0));
      if ((k == 1) || (k == 2))
        assertEquals(oldman, Host.pixel(240 - camera[k][0], 256 - camera[k][1]));
    }
  }

  static final class Grid extends CellGrid
  {
    final StringBuffer log = new StringBuffer();

    Grid()
    {
      // 4 columns by 3 rows of 40 by 30 cells.
      super(4, 3, 40, 30);
    }

    public void paintCell(Graphics g, int c, int r)
    {
      // Logs column, row, kind and value for each painted cell.
      log.append(c).append(r).append(getCellKind(c, r)).append(getCellValue(c, r)).append(' ');
    }
  }

  @Test
  public void gridPaintsEachFilledCellOnceTopRowFirstThenIsEmpty()
  {
    Grid grid = new Grid();
    grid.put((byte)1, (short)7, 35, 25);
    grid.put((byte)6, (short)8, 5, 25);
    grid.put((byte)1, (short)9, 15, 5);
    grid.put((byte)1, (short)4, 15, 5);
    grid.draw(null);
    // The log reads as column, row, kind, value per cell: the two puts at (15, 5) land in
    // different cells, and row 0 is painted before row 2.
    assertEquals("1019 2014 0268 3217 ", grid.log.toString());
    grid.log.setLength(0);
    // The second draw paints nothing and cell (1, 0) reads kind -1, so drawing empties the grid.
    grid.draw(null);
    assertEquals("", grid.log.toString());
    assertEquals(-1, grid.getCellKind(1, 0));
  }

  @Test
  public void bossHpBarWidthFollowsHpOnAModelsOnly() throws Exception
  {
    // ap1x01 holds entry 730, whose bar is measured.
    Host.play();
    DrawUtil.loadName = "ap1x01";
    GameCanvas.player.loadPending = true;
    Host.frames(2);
    ItemList items = GameCanvas.itemList;
    int b = items.indexOf((short)730);
    GameCanvas.player.setPosition(0, 480, 96);
    String[] model = { "a320", "a320", "n95" };
    // 59 red pixels at hp 2000 and 29 at 1000 on a320; n95 draws no bar.
    int[] red = { 59, 29, 0 };
    for (int k = 0; k < 3; k++)
    {
      DrawUtil.deviceModel = model[k];
      items.hps[b] = (short)(k == 1 ? 1000 : 2000);
      Host.frame();
      // The bar is measured on one row 9 pixels above the entry's bottom, over 61 columns from its
      // centre minus 30.
      int x0 = items.getCenterX(b) - MapView.getCameraX() - 30;
      int y = items.getY(b) + items.getHeight(b) - MapView.getCameraY() - 9;
      int n = 0;
      for (int x = x0; x <= x0 + 60; x++)
        if (Host.pixel(x, y) == 0xff0000)
          n++;
      assertEquals(model[k] + " " + items.hps[b], red[k], n);
    }
    // The model is restored so later tests see a320.
    DrawUtil.deviceModel = "a320";
  }
}
