/*
 * Shows one short on-screen message at a time and holds one pending message behind it. show starts
 * a message at once, or queues it while a message with a type of 60 or less is on screen,
 * replacing any earlier pending one. paint must run every frame: it counts frames, fills the first
 * line for types 0..19, and draws by type. It then drops the message after 60 frames or during
 * auto-play and promotes the pending one. clear discards both.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageBox {
    /**
     * -1 means idle or not yet painted; paint increments it before drawing, so the first painted
     * frame is 0.
     */
    public byte frames;
    public byte type;
    /**
     * Pending message type, or -1 when nothing is queued.
     */
    public byte nextType;
    /**
     * paintLines calls equals on every entry, so all three must be non-null when it runs.
     */
    public String[] lines;
    public String[] nextLines;

    public MessageBox() {
        frames = -1;
        type = -1;
        nextType = -1;
        lines = new String[3];
        nextLines = new String[3];
    }

    public final void show(byte messageType, String line1, String line2, String line3) {
        // A message with a type up to 60 stays until it expires. An idle box or a higher type is
        // replaced at once, with frames reset so the new message gets its full time.
        if (type != -1 && type <= 60) {
            nextType = messageType;
            nextLines[0] = line1;
            nextLines[1] = line2;
            nextLines[2] = line3;
        } else {
            frames = -1;
            type = messageType;
            lines[0] = line1;
            lines[1] = line2;
            lines[2] = line3;
        }
    }

    public final void clear() {
        nextType = -1;
        type = -1;
        frames = -1;
        lines = new String[3];
        nextLines = new String[3];
    }

    /**
     * Call once per frame. Types 0..19 take their first line from DrawUtil.texts[75 + type],
     * e.g. type 3 uses texts[78].
     */
    public final void paint(Graphics graphics) {
        try {
            if (type != -1) {
                frames++;
                graphics.setColor(100, 100, 100);
                switch (type) {
                    case 0:
                        lines[0] = DrawUtil.texts[75];
                        break;
                    case 1:
                        lines[0] = DrawUtil.texts[76];
                        break;
                    case 2:
                        lines[0] = DrawUtil.texts[77];
                        break;
                    case 3:
                        lines[0] = DrawUtil.texts[78];
                        break;
                    case 4:
                        lines[0] = DrawUtil.texts[79];
                        break;
                    case 5:
                        lines[0] = DrawUtil.texts[80];
                        break;
                    case 6:
                        lines[0] = DrawUtil.texts[81];
                        break;
                    case 7:
                        lines[0] = DrawUtil.texts[82];
                        break;
                    case 8:
                        lines[0] = DrawUtil.texts[83];
                        break;
                    case 9:
                        lines[0] = DrawUtil.texts[84];
                        break;
                    case 10:
                        lines[0] = DrawUtil.texts[85];
                        break;
                    case 11:
                        lines[0] = DrawUtil.texts[86];
                        break;
                    case 12:
                        lines[0] = DrawUtil.texts[87];
                        break;
                    case 13:
                        lines[0] = DrawUtil.texts[88];
                        break;
                    case 14:
                        lines[0] = DrawUtil.texts[89];
                        break;
                    case 15:
                        lines[0] = DrawUtil.texts[90];
                        break;
                    case 16:
                        lines[0] = DrawUtil.texts[91];
                        break;
                    case 17:
                        lines[0] = DrawUtil.texts[92];
                        break;
                    case 18:
                        lines[0] = DrawUtil.texts[93];
                        break;
                    case 19:
                        lines[0] = DrawUtil.texts[94];
                        break;
                    default:
                        break;
                }
                // The clip is reset to the full screen so clipping left from earlier drawing
                // cannot cut off the box.
                graphics.setClip(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
                if (type == 50) {
                    paintLines(graphics);
                } else if (type == 51) {
                    // Centres one line, with each character taking charWidth + 1 pixels: screen
                    // 176 and 10 characters of width 7 give x = (176 - 80) / 2 = 48.
                    short x = (short) ((DrawUtil.screenWidth - (lines[0].length() * (DrawUtil.charWidth + 1))) / 2);
                    short y = (short) (DrawUtil.screenHeight / 3);
                    graphics.setColor(0, 0, 0);
                    DrawUtil.drawText(graphics, lines[0], x, y, 3, true);
                } else if (type == 52) {
                    paintLines(graphics);
                } else if (type == 53) {
                    paintLines(graphics);
                } else if (type > 80) {
                    graphics.setColor(0, 0, 0);
                    DrawUtil.drawText(graphics, lines[0], (short) 5, (short) 25, 3, true);
                } else {
                    // Any other type shows a single line, so the other two are blanked before the
                    // shared box layout.
                    lines[1] = "";
                    lines[2] = "";
                    paintLines(graphics);
                }
            }
            // frames starts at -1, so it passes 60 only on the 62nd paint.
            if (frames > 60 || GameCanvas.player.autoPlay) {
                type = -1;
                frames = -1;
                lines = new String[3];
            }
            // Promotion waits until the box is idle, and the promoted message starts again from
            // frame -1.
            if (frames == -1 && nextType != -1) {
                type = nextType;
                frames = -1;
                // lines takes over the pending array and nextLines gets a new one, so the two
                // never share storage.
                lines = nextLines;
                nextType = -1;
                nextLines = new String[3];
            }
        } catch (Exception ex) {
            System.out.println("paintMessger:" + ex.toString());
        }
    }

    /**
     * Panel height counts the non-empty lines and width follows the longest non-empty line, with a
     * 10-pixel margin on each side.
     */
    public final void paintLines(Graphics graphics) {
        int i = 0;
        short lineCount = 0;
        short maxLength = 0;
        // Types 52 and 53 reserve one row for a title and start the width at 6 characters, which
        // makes that the minimum panel width.
        if (type == 52 || type == 53) {
            lineCount = 1;
            maxLength = 6;
        }
        for (short j = 0; j < lines.length; j++) {
            if (!lines[j].equals("")) {
                lineCount++;
            }
            if (!(lines[j].equals("") || maxLength >= lines[j].length())) {
                maxLength = (short) lines[j].length();
            }
        }
        short boxWidth = (short) (20 + (maxLength * (DrawUtil.charWidth + 1)));
        short boxHeight = (short) (20 + (lineCount * (DrawUtil.charHeight + 1)));
        // Centres the panel: screen 176 and 12 characters of width 7 give content 96, x = (176 -
        // 96 - 20) / 2 = 30 and width 116.
        short boxX = (short) (((DrawUtil.screenWidth - (maxLength * (DrawUtil.charWidth + 1))) - 20) / 2);
        short boxY = (short) (((DrawUtil.screenHeight - (lineCount * (DrawUtil.charHeight + 1))) - 20) / 2);
        // Row where the next text line is drawn; a title takes the first row for types 52 and 53
        byte row = 0;
        DrawUtil.drawPanel(graphics, boxX, boxY - 3, boxWidth, boxHeight + 6);
        if (type == 52) {
            DrawUtil.drawText(graphics, DrawUtil.texts[95] + DrawUtil.texts[97], (short) (boxX + 10), (short) (boxY + 10 + (row * (DrawUtil.charHeight + 1))), boxWidth, (short) (DrawUtil.charHeight + 1), 0, true);
            row = 1;
        } else if (type == 53) {
            DrawUtil.drawText(graphics, DrawUtil.texts[96] + DrawUtil.texts[97], (short) (boxX + 10), (short) (boxY + 10 + (row * (DrawUtil.charHeight + 1))), boxWidth, (short) (DrawUtil.charHeight + 1), 0, true);
            row = 1;
        }
        // Empty lines use no row, so the text stays packed under the title.
        while (i < lines.length) {
            if (!lines[i].equals("")) {
                DrawUtil.drawText(graphics, lines[i], (short) (boxX + 10), (short) (boxY + 10 + (row * (DrawUtil.charHeight + 1))), boxWidth, (short) (DrawUtil.charHeight + 1), 0, true);
                row++;
            }
            i++;
        }
    }
}
