package unnamed;

/**
 * Plain holder for the media settings: GameCanvas configures and starts it from DrawUtil's media
 * fields, and nothing in the game reads it back.
 */
public final class Effects
{
  public int mode;
  public String codeFile;
  public String textFile;
  public int x;
  public int y;
  public int width;
  public int height;
  public int screenWidth;
  public int screenHeight;
  public boolean started = false;

  /**
   * Stores the arguments as given, with no checks.
   */
  public final void setup(int mode, String codeFile, String textFile, int x, int y, int width, int height, int screenWidth, int screenHeight)
  {
    this.mode = mode;
    this.codeFile = codeFile;
    this.textFile = textFile;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
  }

  public final void start()
  {
    // Only sets the flag; nothing is shown or played here.
    started = true;
  }
}
