/*
 * Shows a text panel with a portrait that slides in from the bottom, then pages or scrolls its
 * text, and for some dialog types offers a two-way choice. show stores the text and type, has
 * layout compute a fixed-width character grid, and sets a negative animSpeed. Each paint call then
 * moves slideOffset toward 0 and draws the portrait, panel, text and choice buttons; once a
 * positive animSpeed carries slideOffset to 80 or beyond, the panel is hidden. handleKey ignores
 * input until slideOffset is 0, then pages, moves the selection or runs the action tied to the
 * player's current target, and starts the slide-out by setting animSpeed to 2. Because layout
 * branches on dialogType, show assigns the type before calling it.
 */
package unnamed;

import com.action.ResourceLoader;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextDialog {

    public Image dialogImage;
    public Image dialogImageAlt;
    public Image choiceImageB;
    public Image choiceImageA;
    /**
     * A strip of 38x38 portrait frames, chosen by iconIndex or by getIconIndex; frameImage is
     * drawn behind it.
     */
    public Image avatarImage;
    public Image frameImage;
    /**
     * Portrait frame to draw; -1 means it is derived from the player's current target through
     * getIconIndex, and hiding the panel resets it to -1.
     */
    public byte iconIndex;
    public boolean visible;
    private String text;
    /**
     * Vertical pixel shift of the type 1 scrolling text; it drops by one pixel per frame, so a
     * negative value means lines have moved above textY.
     */
    private short scrollOffset;
    private short textX;
    private short textY;
    /**
     * For type 1 the number of rows visible in the window; for every other type layout stores the
     * number of pages here, which handleKey compares against pageIndex.
     */
    private byte lineCount;
    /**
     * For type 1 the total number of text lines; for every other type the number of rows per page,
     * which drawPage uses to find a page's first line.
     */
    private byte pageCount;
    private byte charsPerLine;
    private byte pageIndex;
    /**
     * 0 plain pages, 1 scrolling text, 2 and 3 a choice whose confirm acts on the current target,
     * 4 pages followed by an event check, 5 a two-way choice that only closes.
     */
    private byte dialogType;
    /**
     * 0 centres the text and waits 40 frames before scrolling; 1 starts the text one box height
     * below the top so it rolls in.
     */
    private byte scrollMode;
    private byte scrollDelay;
    /**
     * 0 is the left choice and 1 the right; show resets it to 0.
     */
    public byte selection;
    /**
     * Row of GameCanvas.player.targetStates checked by type 4 after its last page; show keeps the
     * previous value when passed -1.
     */
    public byte target;
    /**
     * Pixel distance the panel is pushed off screen: 70 at construction, 0 when fully shown, and
     * clamped to 0..110 by paint.
     */
    public byte slideOffset;
    /**
     * Negative slides the panel in, positive slides it out; paint grows its magnitude by 4 per
     * frame until it reaches 50.
     */
    public byte animSpeed;

    /**
     * Starts hidden and pushed 70 pixels out. If loading throws, the stack trace is printed, and
     * any image not yet loaded stays null.
     */
    public TextDialog() {
        iconIndex = -1;
        visible = false;
        text = "";
        textX = 0;
        textY = 0;
        lineCount = 0;
        pageCount = 0;
        charsPerLine = 0;
        pageIndex = 0;
        scrollOffset = 0;
        scrollDelay = 0;
        selection = 0;
        slideOffset = 70;
        animSpeed = 2;
        try {
            // The images are read from the opened archive, so open must come before the loads and
            // close after them.
            ResourceLoader.open("dialog.MID");
            avatarImage = ResourceLoader.loadImage("touxiang.png");
            frameImage = ResourceLoader.loadImage("kuang.png");
            dialogImage = ResourceLoader.loadImage("dialog.png");
            dialogImageAlt = ResourceLoader.loadImage("dialog1.png");
            choiceImageA = ResourceLoader.loadImage("word3.png");
            choiceImageB = ResourceLoader.loadImage("word4.png");
            ResourceLoader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every branch that finishes the dialog sets animSpeed to 2, which paint turns into the
     * slide-out.
     */
    public final void handleKey(int key) {
        // keys are only accepted once the panel has fully slid in
        if (!visible || slideOffset != 0) {
            return;
        }
        if (dialogType == 0) {
            if (key == Canvas.FIRE || key == -6) {
                // Example: three pages give lineCount 3, so presses move pageIndex from 0 to 1 to
                // 2, and the next press starts the slide-out.
                if (pageIndex < lineCount - 1) {
                    pageIndex++;
                } else {
                    animSpeed = 2;
                }
                return;
            }
        } else if (dialogType == 1) {
            if (key == Canvas.FIRE || key == -7) {
                animSpeed = 2;
                return;
            }
        } else if (dialogType == 2 || dialogType == 3) {
            // LEFT picks the first choice and RIGHT the second. Each press is consumed without
            // confirming anything.
            if (key == Canvas.LEFT && selection != 0) {
                selection = 0;
                return;
            }
            if (key == Canvas.RIGHT && selection != 1) {
                selection = 1;
                return;
            }
            if (key == -7) {
                animSpeed = 2;
                return;
            }
            // The confirm action depends on the group and index of the player's current target.
            // The panel is closed afterwards whatever branch runs, including when none matches.
            if (key == Canvas.FIRE || key == -6) {
                if (GameCanvas.itemList.getGroup(GameCanvas.player.targetId) == 13 && GameCanvas.itemList.getIndex(GameCanvas.player.targetId) == 4) {
                    if (selection == 0) {
                        GameCanvas.dialog.triggerEvent((byte) 0);
                    } else {
                        GameCanvas.dialog.triggerEvent((byte) 16);
                    }
                } else if (GameCanvas.itemList.getGroup(GameCanvas.player.targetId) == 13 && GameCanvas.itemList.getIndex(GameCanvas.player.targetId) == 3) {
                    if (selection == 0) {
                        GameCanvas.dialog.triggerEvent((byte) 2);
                    } else if (selection == 1) {
                        GameCanvas.dialog.triggerEvent((byte) 3);
                    }
                } else if (GameCanvas.itemList.getGroup(GameCanvas.player.targetId) == 13 && GameCanvas.itemList.getIndex(GameCanvas.player.targetId) == 5) {
                    if (selection == 0) {
                        GameCanvas.dialog.triggerEvent((byte) 4);
                    } else if (selection == 1) {
                        GameCanvas.dialog.triggerEvent((byte) 5);
                    }
                } else if (GameCanvas.itemList.getGroup(GameCanvas.player.targetId) == 16) {
                    GameCanvas.dialog.triggerEvent((byte) 6);
                } else if (GameCanvas.itemList.getGroup(GameCanvas.player.targetId) == 13 && GameCanvas.itemList.getIndex(GameCanvas.player.targetId) == 6) {
                    if (selection == 0) {
                        GameCanvas.dialog.triggerEvent((byte) 12);
                    } else if (selection == 1) {
                        GameCanvas.dialog.triggerEvent((byte) 13);
                    }
                } else if (GameCanvas.itemList.getGroup(GameCanvas.player.targetId) == 19) {
                    if (selection == 0) {
                        GameCanvas.dialog.triggerEvent((byte) 14);
                    } else if (selection == 1) {
                        GameCanvas.dialog.triggerEvent((byte) 15);
                    }
                } else if (GameCanvas.itemList.getGroup(GameCanvas.player.targetId) == 13 && GameCanvas.itemList.getIndex(GameCanvas.player.targetId) == 8) {
                    if (selection == 0) {
                        // Healing costs 5 money per missing point: with maxHp 100 and hp 70 it
                        // costs 150. Full health sets hint type 13 and too little money sets hint
                        // type 0; in both cases hp and money stay unchanged.
                        if (GameCanvas.player.hp == GameCanvas.player.maxHp) {
                            GameCanvas.hintBox.type = 13;
                        } else if (DrawUtil.money < (GameCanvas.player.maxHp - GameCanvas.player.hp) * 5) {
                            GameCanvas.hintBox.type = 0;
                        } else {
                            DrawUtil.money -= (GameCanvas.player.maxHp - GameCanvas.player.hp) * 5;
                            GameCanvas.player.hp = GameCanvas.player.maxHp;
                        }
                    }
                } else if (GameCanvas.itemList.getGroup(GameCanvas.player.targetId) == 28) {
                    if (selection == 0) {
                        // This target switches between maps "cw" and "lc"; only the trip to "cw"
                        // sets spawnPoint 31.
                        if (DrawUtil.currentMap.equals("cw")) {
                            GameCanvas.player.sceneChanging = true;
                            DrawUtil.currentMap = "lc";
                        } else {
                            GameCanvas.player.sceneChanging = true;
                            DrawUtil.currentMap = "cw";
                            GameCanvas.player.spawnPoint = 31;
                        }
                    } else {
                        animSpeed = 2;
                    }
                } else if (GameCanvas.itemList.getGroup(GameCanvas.player.targetId) == 17) {
                    if (selection == 0) {
                        GameCanvas.player.activateTarget();
                    } else {
                        animSpeed = 2;
                    }
                } else if (GameCanvas.itemList.getGroup(GameCanvas.player.targetId) == 32) {
                    if (selection == 0) {
                        GameCanvas.dialog.triggerEvent((byte) 8);
                    } else if (selection == 1) {
                        GameCanvas.dialog.triggerEvent((byte) 9);
                    }
                }
                animSpeed = 2;
                return;
            }
        } else if (dialogType == 4) {
            if (key == Canvas.FIRE || key == -6) {
                if (pageIndex < lineCount - 1) {
                    pageIndex++;
                } else if (GameCanvas.player.targetStates[target][1] == 0) {
                    animSpeed = 2;
                    GameCanvas.dialog.startEvent(GameCanvas.dialog.eventIndex, target);
                } else {
                    animSpeed = 2;
                    // show sets animSpeed back to -2 while slideOffset is already 0, so the panel
                    // stays up with the new text instead of sliding out.
                    show(DrawUtil.texts[185], (byte) 5, target);
                }
                return;
            }
        } else if (dialogType == 5) {
            if (key == Canvas.LEFT && selection != 0) {
                selection = 0;
                return;
            }
            if (key == Canvas.RIGHT && selection != 1) {
                selection = 1;
                return;
            }
            if (key == -7) {
                // Cancel also forces selection to 1, so the closed dialog reports the second
                // choice.
                animSpeed = 2;
                selection = 1;
                return;
            }
            if (key == Canvas.FIRE || key == -6) {
                // Confirm closes and leaves selection as it was chosen.
                animSpeed = 2;
                return;
            }
        }
    }

    /**
     * Resets paging and selection, then lays the text out in a box at x 10, y screenHeight-62,
     * screenWidth-20 wide and 54 high.
     */
    public final void show(String str, byte dialogType, byte target) {
        text = str;
        pageIndex = 0;
        visible = true;
        animSpeed = -2;
        this.dialogType = dialogType;
        selection = 0;
        // Passing -1 keeps the previous target, so a follow-up dialog can reuse it.
        if (target != -1) {
            this.target = target;
        }
        layout(str.length(), 10, DrawUtil.screenHeight - 62, DrawUtil.screenWidth - 20, 54);
        // Unless the player is already in walkMode, action 12 or action 2, the player is switched
        // to action 12.
        if (GameCanvas.player.getAction() != Player.walkMode && GameCanvas.player.getAction() != 12 && GameCanvas.player.getAction() != 2) {
            GameCanvas.player.setAction(0, GameCanvas.player.actionIndex(12), 0);
        }
    }

    public final void layout(int textLength, int x, int y, int width, int height) {
        // Each cell is one pixel wider than a glyph: a width of 156 with charWidth 11 gives 156/12
        // = 13 characters per line. A width below one cell gives 0, and the divisions that follow
        // throw ArithmeticException.
        charsPerLine = (byte) (width / (DrawUtil.charWidth + 1));
        if (dialogType == 1) {
            // Ceiling division: 30 characters at 13 per line give 2, and since 26 < 30 the count
            // rises to 3 lines.
            pageCount = (byte) (textLength / charsPerLine);
            if (charsPerLine * pageCount < textLength) {
                pageCount++;
            }
            lineCount = (byte) (height / (DrawUtil.charHeight + 1));
            textX = (short) (x + (width - (DrawUtil.charWidth + 1) * charsPerLine) / 2);
            if (scrollMode == 0) {
                scrollOffset = 0;
                scrollDelay = 0;
                // The space left over after whole rows is split equally above and below, which
                // centres the block.
                textY = (short) (y + (height - (DrawUtil.charHeight + 1) * (height / (DrawUtil.charHeight + 1))) / 2);
            } else if (scrollMode == 1) {
                textY = (short) y;
                // Starting the offset at the box height places the first line just below the
                // window.
                scrollOffset = (short) height;
            }
        } else {
            // With height 54 and charHeight 12, 54/13 gives 4 rows per page.
            pageCount = (byte) (height / (DrawUtil.charHeight + 1));
            // Pages come from ceiling division: 120 characters at 13 per line and 4 rows give
            // 120/13/4 = 2, and because 2*52 = 104 < 120 the result is 3 pages. An empty text
            // gives 0 pages.
            lineCount = (byte) (textLength / charsPerLine / pageCount);
            if (lineCount * charsPerLine * pageCount < textLength) {
                lineCount++;
            }
            // Centres the character grid inside the box on both axes.
            textX = (short) (x + (width - charsPerLine * (DrawUtil.charWidth + 1)) / 2);
            textY = (short) (y + (height - pageCount * (DrawUtil.charHeight + 1)) / 2);
        }
    }

    public final void paint(Graphics g) {
        try {
            if (visible) {
                // negative speed slides the panel in, positive slides it out; both accelerate
                if (animSpeed < 0 && animSpeed > -50) {
                    animSpeed -= 4;
                } else if (animSpeed > 0 && animSpeed < 50) {
                    animSpeed += 4;
                }
                if (animSpeed < 0 && slideOffset > 0) {
                    slideOffset = (byte) (slideOffset + animSpeed);
                } else if (animSpeed > 0) {
                    if (slideOffset < 80) {
                        slideOffset = (byte) (slideOffset + animSpeed);
                    } else {
                        iconIndex = -1;
                        visible = false;
                    }
                }
                if (slideOffset < 0) {
                    slideOffset = 0;
                } else if (slideOffset > 110) {
                    slideOffset = 110;
                }
                if (dialogType != 1) {
                    // The backing frame is drawn only when there is an override icon or the target
                    // maps to one. The portrait moves left by slideOffset while the panel moves
                    // down by it.
                    if (iconIndex != -1 || GameCanvas.player.targetId != -1 && getIconIndex(GameCanvas.itemList.getGroup(GameCanvas.player.targetId), GameCanvas.itemList.getIndex(GameCanvas.player.targetId)) != -1) {
                        g.drawImage(frameImage, -slideOffset, DrawUtil.screenHeight - 70 - 50, 0);
                    }
                    if (iconIndex != -1) {
                        DrawUtil.drawFrame(g, avatarImage, -slideOffset + 7, DrawUtil.screenHeight - 70 - 50 + 8, 38, 38, iconIndex, 1);
                    } else if (GameCanvas.player.targetId != -1) {
                        DrawUtil.drawFrame(g, avatarImage, -slideOffset + 7, DrawUtil.screenHeight - 70 - 50 + 8, 38, 38, getIconIndex(GameCanvas.itemList.getGroup(GameCanvas.player.targetId), GameCanvas.itemList.getIndex(GameCanvas.player.targetId)), 1);
                    }
                    DrawUtil.drawPanel(g, 0, slideOffset + DrawUtil.screenHeight - 70, DrawUtil.screenWidth, 70);
                    drawPage(g);
                    // Only types 2 and 5 draw choice buttons. Type 3 shares type 2's keys but
                    // draws none, and a group 16 target draws none either.
                    if (dialogType == 2) {
                        if (GameCanvas.itemList.getGroup(GameCanvas.player.targetId) == 16) {
                        } else if (GameCanvas.itemList.getGroup(GameCanvas.player.targetId) == 13 && GameCanvas.itemList.getIndex(GameCanvas.player.targetId) == 8 || GameCanvas.itemList.getGroup(GameCanvas.player.targetId) == 35 || GameCanvas.itemList.getGroup(GameCanvas.player.targetId) == 17 || GameCanvas.itemList.getGroup(GameCanvas.player.targetId) == 28) {
                            if (selection == 0) {
                                // The selected choice uses the 18x18 image, moved one pixel left
                                // and two up; the other uses the 16x15 image. The frame numbers
                                // pick the labels from each strip.
                                DrawUtil.drawFrame(g, choiceImageB, DrawUtil.screenWidth - 90 - 1, slideOffset + DrawUtil.screenHeight - 28 - 2, 18, 18, 0, 1);
                                DrawUtil.drawFrame(g, choiceImageA, DrawUtil.screenWidth - 40, slideOffset + DrawUtil.screenHeight - 28, 16, 15, 1, 1);
                            } else {
                                DrawUtil.drawFrame(g, choiceImageA, DrawUtil.screenWidth - 90, slideOffset + DrawUtil.screenHeight - 28, 16, 15, 0, 1);
                                DrawUtil.drawFrame(g, choiceImageB, DrawUtil.screenWidth - 40 - 1, slideOffset + DrawUtil.screenHeight - 28 - 2, 18, 18, 1, 1);
                            }
                        } else if (GameCanvas.itemList.getGroup(GameCanvas.player.targetId) == 13 && GameCanvas.itemList.getIndex(GameCanvas.player.targetId) == 4) {
                            if (selection == 0) {
                                DrawUtil.drawFrame(g, choiceImageB, DrawUtil.screenWidth - 95 - 1, slideOffset + DrawUtil.screenHeight - 28 - 2, 18, 18, 3, 1);
                                DrawUtil.drawFrame(g, choiceImageB, DrawUtil.screenWidth - 95 - 1 + 18, slideOffset + DrawUtil.screenHeight - 28 - 2, 18, 18, 13, 1);
                                DrawUtil.drawFrame(g, choiceImageA, DrawUtil.screenWidth - 45, slideOffset + DrawUtil.screenHeight - 28, 16, 15, 14, 2);
                            } else {
                                DrawUtil.drawFrame(g, choiceImageA, DrawUtil.screenWidth - 95, slideOffset + DrawUtil.screenHeight - 28, 16, 15, 3, 1);
                                DrawUtil.drawFrame(g, choiceImageA, DrawUtil.screenWidth - 95 + 16, slideOffset + DrawUtil.screenHeight - 28, 16, 15, 13, 1);
                                DrawUtil.drawFrame(g, choiceImageB, DrawUtil.screenWidth - 45 - 1, slideOffset + DrawUtil.screenHeight - 28 - 2, 18, 18, 14, 2);
                            }
                        }
                    } else if (dialogType == 5) {
                        if (selection == 0) {
                            DrawUtil.drawFrame(g, choiceImageB, DrawUtil.screenWidth - 95 - 1, slideOffset + DrawUtil.screenHeight - 28 - 2, 18, 18, 9, 2);
                            DrawUtil.drawFrame(g, choiceImageA, DrawUtil.screenWidth - 45, slideOffset + DrawUtil.screenHeight - 28, 16, 15, 11, 2);
                        } else {
                            DrawUtil.drawFrame(g, choiceImageA, DrawUtil.screenWidth - 95, slideOffset + DrawUtil.screenHeight - 28, 16, 15, 9, 2);
                            DrawUtil.drawFrame(g, choiceImageB, DrawUtil.screenWidth - 45 - 1, slideOffset + DrawUtil.screenHeight - 28 - 2, 18, 18, 11, 2);
                        }
                    }
                } else if (dialogType == 1) {
                    drawScrollingText(g);
                }
            }
        } catch (Exception e) {
            // Any exception ends this frame's drawing and is only printed, so it does not reach
            // the caller.
            System.out.println(new StringBuffer().append("paintDialog:").append(e.toString()).toString());
        }
    }

    public final void drawPage(Graphics g) {
        try {
            String line = null;
            for (int curLine = pageIndex * pageCount; curLine < (pageIndex + 1) * pageCount; curLine++) {
                // The last line of the text may be short, so it ends at text.length(); after it is
                // drawn the method returns and skips the remaining rows.
                if ((curLine + 1) * charsPerLine > text.length()) {
                    line = text.substring(curLine * charsPerLine, text.length());
                } else {
                    line = text.substring(curLine * charsPerLine, charsPerLine * (curLine + 1));
                }
                for (int c = 0; c < line.length(); c++) {
                    DrawUtil.drawText(g, line.substring(c, c + 1), (short) (textX + c * (DrawUtil.charWidth + 1)), (short) (slideOffset + textY + (curLine - pageIndex * pageCount) * (DrawUtil.charHeight + 1)), 0, true);
                }
                if ((curLine + 1) * charsPerLine > text.length()) {
                    return;
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("text:").append(e.toString()).toString());
        }
    }

    public final void drawScrollingText(Graphics g) {
        try {
            String line = null;
            g.setClip(textX, textY, charsPerLine * (DrawUtil.charWidth + 1), lineCount * (DrawUtil.charHeight + 1));
            if (textY + (pageCount + 1) * (DrawUtil.charHeight + 1) + scrollOffset > textY) {
                if (dialogType == 1 && scrollMode == 0) {
                    // hold the text still for a while before scrolling starts
                    if (scrollDelay < 40) {
                        scrollDelay++;
                    } else {
                        scrollOffset--;
                    }
                } else {
                    scrollOffset--;
                }
            } else {
                scrollOffset = (short) ((lineCount + 1) * (DrawUtil.charHeight + 1));
            }
            int firstLine = 0;
            if (scrollOffset < 0) {
                firstLine = Math.abs(scrollOffset / (DrawUtil.charHeight + 1));
            }
            // Up to lineCount+1 lines are drawn so that a partly scrolled-in bottom row is filled;
            // the clip hides whatever falls outside the window.
            for (int curLine = firstLine; curLine <= firstLine + lineCount && curLine * charsPerLine <= text.length() - 1; curLine++) {
                if ((curLine + 1) * charsPerLine > text.length()) {
                    line = text.substring(curLine * charsPerLine, text.length());
                } else {
                    line = text.substring(curLine * charsPerLine, charsPerLine * (curLine + 1));
                }
                for (int c = 0; c < line.length(); c++) {
                    DrawUtil.drawText(g, line.substring(c, c + 1), (short) (textX + c * (DrawUtil.charWidth + 1)), (short) (textY + curLine * (DrawUtil.charHeight + 1) + scrollOffset), 0, true);
                }
                if ((curLine + 1) * charsPerLine > text.length()) {
                    break;
                }
            }
            // The clip is restored to the full screen so later drawing is not cut off.
            g.setClip(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("text:").append(e.toString()).toString());
        }
    }

    /**
     * Maps a target's group and index to a portrait frame; -1 means no portrait, as for group 13
     * indices not listed.
     */
    public final byte getIconIndex(short itemGroup, short itemIndex) {
        byte icon = -1;
        if (itemGroup == 13) {
            switch (itemIndex) {
                case 8:
                    icon = 7;
                    break;
                case 7:
                    icon = 12;
                    break;
                case 6:
                    icon = 4;
                    break;
                case 5:
                    icon = 3;
                    break;
                case 4:
                    icon = 2;
                    break;
                case 3:
                    icon = 1;
                    break;
                case 2:
                    icon = 9;
                    break;
                case 1:
                    icon = 13;
                    break;
                case 0:
                    icon = 13;
                    break;
            }
        } else if (itemGroup == 0) {
            icon = 0;
        } else if (itemGroup == 16) {
            icon = 5;
        } else if (itemGroup == 19) {
            icon = 6;
        } else if (itemGroup == 20) {
            icon = 8;
        } else if (itemGroup == 22) {
            icon = 10;
        } else if (itemGroup == 15) {
            icon = 11;
        } else if (itemGroup == 17) {
            icon = 14;
        } else if (itemGroup == 23) {
            icon = 3;
        }
        // This also clears iconIndex; paint only calls it when iconIndex is already -1, so no
        // override is lost there.
        this.iconIndex = -1;
        return icon;
    }
}
