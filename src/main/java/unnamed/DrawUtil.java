package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * Static helpers and shared state: screen and font sizes, the texts of word.dat, drawing, music,
 * the settings of this build, and the save data.
 */
public final class DrawUtil
{
  public static int screenWidth = 320;
  public static int screenHeight = 240;
  public static byte charWidth = 12;
  public static byte charHeight = 16;
  public static String[] texts = new String[0];
  // Settings: the more-games address, the web site, the publisher and the service phone.
  public static String[] infoTexts = { "http://localhost/games", "http://localhost/", "本地发行", "000-00000000" };
  // flags[0]: 0 = seven-entry main menu with "more games", 1 = six entries; flags[1]: 0 = the
  // about screen shows the phone.
  public static byte[] flags = { 0, 0 };
  public static String deviceModel = "a320";
  public static boolean soundOn = false;
  public static int money = 0;
  public static String currentMap = "cw";
  public static String loadName = "";
  public static int gameCounter = 0;
  public static int mediaMode = 0;
  public static String mediaName = "media";
  public static int mediaX = 0;
  public static int mediaY = 0;
  public static int mediaWidth = 320;
  public static int mediaHeight = 240;
  private static javax.microedition.media.Player music;

  /** The lines of a UTF-8 text resource; none when it is missing. */
  public static final String[] readLines(String path)
  {
    try
    {
      // A missing resource gives null; the read then throws and the catch returns no lines.
      InputStream in = DrawUtil.class.getResourceAsStream(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != -1)
        out.write(b);
      in.close();
      String s = new String(out.toByteArray(), "UTF-8");
      // One more line than newlines, so a trailing newline yields a final empty line, which
      // DataTable reads as a table end.
      int count = 1;
      for (int i = 0; i < s.length(); i++)
        if (s.charAt(i) == '\n')
          count++;
      String[] lines = new String[count];
      int start = 0;
      for (int i = 0; i < count; i++)
      {
        int end = s.indexOf('\n', start);
        if (end < 0)
          end = s.length();
        // Trimming drops a '\r' from CRLF files and turns space-only lines into empty ones.
        lines[i] = s.substring(start, end).trim();
        start = end + 1;
      }
      return lines;
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("readLines:").append(path).append(",").append(e.toString()).toString());
    }
    return new String[0];
  }

  public static final void loadTexts(String path)
  {
    texts = readLines(path);
  }

  public static final Image loadImage(String path)
  {
    try
    {
      return Image.createImage(path);
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("loadImage:").append(path).append(",").append(e.toString()).toString());
    }
    // Callers get null on any failure.
    return null;
  }

  /** Style 0 draws black, 1 white, 3 yellow; with outline a dark or light rim keeps it readable. */
  public static final void drawText(Graphics g, String s, short x, short y, int style, boolean outline)
  {
    // Any style other than 0 or 1 draws yellow, not only 3.
    int color = style == 0 ? 0x000000 : (style == 1 ? 0xffffff : 0xffee66);
    if (outline)
    {
      // The rim is one copy offset by one pixel down and right, drawn first so the text lies on
      // top.
      g.setColor(style == 0 ? 0xffffff : 0x000000);
      g.drawString(s, x + 1, y + 1, 0);
    }
    g.setColor(color);
    g.drawString(s, x, y, 0);
  }

  /** The box form: the text is cut to the box (x, y, w, h). */
  public static final void drawText(Graphics g, String s, short x, short y, short w, short h, int style, boolean outline)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    // clipRect intersects with the current clip, so the text never spills past it; the saved clip
    // is restored after.
    g.clipRect(x, y, w, h);
    drawText(g, s, x, y, style, outline);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /** Draws count frames of a strip of fw x fh frames side by side, from frame first. */
  public static final void drawFrame(Graphics g, Image img, int x, int y, int fw, int fh, int first, int count)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    for (int i = 0; i < count; i++)
    {
      g.clipRect(x + i * fw, y, fw, fh);
      // Shifts the strip so frame first + i falls in cell i. With fw 16 and first 2, cell 0 draws
      // the image at x - 32 and shows its pixels 32 to 47.
      g.drawImage(img, x + i * fw - (first + i) * fw, y, 0);
      // Restored every frame, since clipRect can only narrow.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  public static final void drawRegion(Image img, Graphics g, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
  {
    g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
  }

  /** Kind 0 draws that side's soft key label; any other kind draws nothing there. */
  public static final void drawSoftKeys(Graphics g, int left, int right)
  {
    short y = (short)(screenHeight - charHeight - 5);
    if (left == 0)
      drawText(g, texts[31], (short)5, y, 3, true);
    if (right == 0)
      drawText(g, texts[30], (short)(screenWidth - 5 - charWidth * 2), y, 3, true);
  }

  public static final void drawPanel(Graphics g, int x, int y, int w, int h)
  {
    g.setColor(0xf2ce97);
    g.fillRect(x, y, w, h);
    g.setColor(0x6b3e1c);
    g.drawRect(x, y, w - 1, h - 1);
    // A second rim inset by 2 px gives the double border.
    g.drawRect(x + 2, y + 2, w - 5, h - 5);
  }

  public static final void loadMusic()
  {
    // Loaded once; later calls keep the existing player.
    if (music != null)
      return;
    try
    {
      music = Manager.createPlayer(DrawUtil.class.getResourceAsStream("/music.mid"), "audio/midi");
      music.realize();
      // -1 loops without end.
      music.setLoopCount(-1);
    }
    catch (Exception e)
    {
      // After a failure music stays null, so play and pause do nothing and the next loadMusic
      // tries again.
      music = null;
      System.out.println(new StringBuffer().append("loadMusic:").append(e.toString()).toString());
    }
  }

  /** Plays the loaded music while sound is on; with sound off it keeps it quiet. */
  public static final void playMusic()
  {
    if (!soundOn)
    {
      pauseMusic();
      return;
    }
    try
    {
      if (music != null)
        music.start();
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("playMusic:").append(e.toString()).toString());
    }
  }

  public static final void pauseMusic()
  {
    try
    {
      if (music != null)
        music.stop();
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("pauseMusic:").append(e.toString()).toString());
    }
  }

  public static final void stopMusic()
  {
    pauseMusic();
    if (music != null)
      music.close();
    // Cleared so a later loadMusic builds a new player.
    music = null;
  }

  /** Sound on makes sure music is loaded; sound off silences it. */
  public static final void updateSound()
  {
    if (soundOn)
      loadMusic();
    else
      pauseMusic();
  }

  /** The game's progress as bytes; the first byte is a version, never -1 (an empty slot). */
  public static final byte[] buildSaveData()
  {
    try
    {
      Player player = GameCanvas.player;
      Dialog dialog = GameCanvas.dialog;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Version byte; restoreSave reads and ignores it.
      out.writeByte(1);
      out.writeShort(player.storyStage);
      out.writeShort(player.hp);
      out.writeShort(player.maxHp);
      out.writeShort(player.level);
      out.writeInt(money);
      // The quest count comes first so restore can size the array. Each quest is 16 shorts plus
      // its name; a null name is saved as "".
      out.writeShort(player.quests.length);
      for (int i = 0; i < player.quests.length; i++)
      {
        for (int j = 0; j < 16; j++)
          out.writeShort(player.quests[i][j]);
        out.writeUTF(player.questNames[i] == null ? "" : player.questNames[i]);
      }
      out.writeShort(player.questCount);
      // Per slot, in this order: bag key, extra row, quest key. restoreSave reads the same order,
      // so change both together.
      for (int i = 0; i < dialog.gridData.gridWidth; i++)
      {
        out.writeShort(dialog.gridData.getSelectDataAt(2, i));
        out.write(dialog.gridData.getExtraRow(i));
        out.writeShort(dialog.gridData.getSelectDataAt(4, i));
      }
      out.writeByte(dialog.progress);
      // Written raw; restore reads back into the existing arrays, so their sizes must match.
      for (int i = 0; i < player.targetStates.length; i++)
        out.write(player.targetStates[i]);
      out.close();
      return bytes.toByteArray();
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("buildSaveData:").append(e.toString()).toString());
    }
    // A failed build yields the empty-slot mark -1.
    return new byte[] { -1 };
  }

  /** Reads back slot Player.loadSlot of GameCanvas.saveStore into the player and the dialog. */
  public static final void restoreSave()
  {
    try
    {
      Player player = GameCanvas.player;
      Dialog dialog = GameCanvas.dialog;
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.saveStore.read(Player.loadSlot, (short)0)));
      in.readByte();
      player.storyStage = in.readShort();
      player.hp = in.readShort();
      player.maxHp = in.readShort();
      player.level = in.readShort();
      money = in.readInt();
      // The quest arrays are replaced with the saved size.
      player.quests = new short[in.readShort()][16];
      player.questNames = new String[player.quests.length];
      for (int i = 0; i < player.quests.length; i++)
      {
        for (int j = 0; j < 16; j++)
          player.quests[i][j] = in.readShort();
        player.questNames[i] = in.readUTF();
      }
      player.questCount = in.readShort();
      byte[] extra = new byte[dialog.gridData.extraLength];
      for (int i = 0; i < dialog.gridData.gridWidth; i++)
      {
        short key = in.readShort();
        in.readFully(extra);
        dialog.gridData.setSelectData(2, i, key, (short)i, extra);
        dialog.gridData.setSelectData(4, i, in.readShort(), (short)i, null);
      }
      dialog.progress = in.readByte();
      for (int i = 0; i < player.targetStates.length; i++)
        in.readFully(player.targetStates[i]);
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("restoreSave:").append(e.toString()).toString());
    }
  }
}
