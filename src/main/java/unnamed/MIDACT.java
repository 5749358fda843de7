/*
 * Shows one GameCanvas, built on the first startApp, and starts its thread; quit and destroyApp
 * clear GameCanvas.running, and quit also ends the MIDlet. openUrl hands a URL to the platform and
 * logs any failure.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game canvas and starts its loop. */
public final class MIDACT extends MIDlet
{
  private static MIDACT midlet;
  private GameCanvas canvas;

  public MIDACT()
  {
    // The static quit and openUrl reach this instance through midlet.
    midlet = this;
  }

  protected final void startApp()
  {
    // startApp can run again after a pause; the canvas is kept, but startThread is called on every
    // run.
    if (canvas == null)
      canvas = new GameCanvas();
    Display.getDisplay(this).setCurrent(canvas);
    canvas.startThread();
  }

  /** Pausing is left to the canvas's own hideNotify. */
  protected final void pauseApp()
  {
  }

  protected final void destroyApp(boolean unconditional)
  {
    GameCanvas.running = false;
  }

  public static final void quit()
  {
    GameCanvas.running = false;
    midlet.notifyDestroyed();
  }

  public static final void openUrl(String url)
  {
    try
    {
      midlet.platformRequest(url);
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("openUrl:").append(e.toString()).toString());
    }
  }
}
