package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Test host: a headless MicroEmulator device, and the game canvas driven one frame at a time. */
final class Host
{
  private static boolean ready;
  static GameCanvas canvas;
  static Image image;

  /** Sets up the device once (lcdui and RMS work after it). */
  static synchronized void device() throws Exception
  {
    if (ready)
      return;
    // Headless keeps its emulator private; it is set up here with records kept in memory, so every
    // run starts with empty save slots.
    Field field = Headless.class.getDeclaredField("emulator");
    field.setAccessible(true);
    Common emulator = (Common)field.get(new Headless());
    emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    // Images load through the current MIDlet's class, so one must exist.
    new MIDACT();
    ready = true;
  }

  /** A new canvas at the main menu, with no game running. */
  static GameCanvas menu() throws Exception
  {
    device();
    // These GameCanvas, MenuScreen and Player fields are static and outlive each test, so they are
    // reset before a new canvas is made.
    GameCanvas.player = null;
    GameCanvas.dialog = null;
    GameCanvas.screenState = 0;
    GameCanvas.loading = true;
    MenuScreen.screenState = 0;
    Player.loadSlot = -1;
    canvas = new GameCanvas();
    image = Image.createImage(DrawUtil.screenWidth, DrawUtil.screenHeight);
    frame();
    return canvas;
  }

  /** From the main menu straight into a new game on map cw. */
  static GameCanvas play() throws Exception
  {
    // Set before the menu is built, as free sets it again after the intro.
    ScriptRunner.lastResult = true;
    menu();
    GameCanvas.screenState = 1;
    GameCanvas.loading = true;
    frame();
    return canvas;
  }

  /** Stops the intro script and closes every panel and hint: the hero is the player's. */
  static void free()
  {
    GameCanvas.stage.engine.start();
    GameCanvas.stage.keyLocked = false;
    GameCanvas.npcs.visible = false;
    GameCanvas.hintBox.type = -1;
    GameCanvas.dialog.talkId = -1;
    GameCanvas.dialog.popupId = -1;
    ScriptRunner.lastResult = true;
  }

  /** One turn of GameCanvas.run: a requested load or unload, then a paint. */
  static void frame() throws Exception
  {
    if (GameCanvas.loading)
    {
      // Mirrors the run loop: state 1 loads the game, any other state unloads it.
      Method m = GameCanvas.class.getDeclaredMethod(GameCanvas.screenState == 1 ? "loadGame" : "unloadGame");
      m.setAccessible(true);
      m.invoke(canvas);
    }
    canvas.paint(image.getGraphics());
  }

  static void frames(int n) throws Exception
  {
    for (int i = 0; i < n; i++)
      frame();
  }

  /** Holds a key down for n frames, then lets it go. */
  static void hold(int key, int n) throws Exception
  {
    canvas.keyPressed(key);
    frames(n);
    canvas.keyReleased(key);
  }

  /** Presses and releases a key, then paints a frame. */
  static void key(int code) throws Exception
  {
    canvas.keyPressed(code);
    canvas.keyReleased(code);
    frame();
  }

  /** The colour of one screen pixel, as 0xRRGGBB. */
  static int pixel(int x, int y)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Drops the alpha byte so colours compare as 0xRRGGBB.
    return rgb[0] & 0xffffff;
  }
}
