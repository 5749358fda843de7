/*
 * Runs a menu front end on a MIDP Canvas: a title screen, a scrolling carousel of entries, and the
 * text, sound, save-slot and link screens the carousel opens. handleKey takes one key code and
 * render draws one frame, and both switch on the static screenState, so a key's state change shows
 * on the next render. A carousel move is animated over many renders through slideOffset and
 * slideTarget, and currentItem is only updated when that animation ends. Paged text shares static
 * layout fields: layoutText sizes the character grid and page count, drawWrappedText draws page
 * pageIndex from it, and handleKey turns pages against the pageCount left by the last layout.
 * Leaving the menu to play is signalled through GameCanvas.screenState and GameCanvas.loading.
 */
package unnamed;

import java.io.IOException;

import com.action.ResourceLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen
{
    /**
     * Background that paint() draws twice side by side, the second copy mirrored.
     */
    public Image menuBackImage;
    
    /**
     * Sub-state read by both handleKey and render: 0 title, 1 carousel, 2 three-part text sequence
     * that ends by starting the game, 4 five-row text list, 5 stacked info text, 6 sound toggle, 7
     * two save slots, 8 screen whose confirm calls MIDACT.openUrl.
     */
    public static byte screenState = 0;
    
    public Image titleImage;

    /**
     * Row background for the carousel; each row is this image plus a mirrored copy beside it, so
     * rows and labels are centred on twice its width.
     */
    public Image itemBackImage;
    
    public Image keyImage;

    /**
     * Drawn on both sides of the carousel row at y 108, the right copy mirrored; during a slide
     * the pair spreads apart by slideOffset, at rest it moves by animFrame / 2.
     */
    public Image selectorImage;
    
    public Image topBarImage;

    /**
     * Arrow used by the text list, paged text and save-slot screens; the same file is also loaded
     * into GameCanvas.arrowImage.
     */
    public Image cursorImage;
    
    /**
     * First and last phase of a carousel move, in steps of 2: UP or DOWN sets it to 2, render
     * raises it to 20 while slideTarget is not at 60 or -60, then lowers it back to 0 once
     * slideTarget is. Rows and labels shift by slideTarget only while it is 20 or more, and UP and
     * DOWN are accepted only when it is 0.
     */
    private byte slideOffset = 0;
    
    /**
     * Scroll distance and direction. At rest it is 60 or -60; UP sets 6 and DOWN -6, and with
     * slideOffset at 20 render moves it 6 further from zero each frame until it reaches 60 or -60.
     * A positive value moves rows down and, when the move ends, steps currentItem back; a negative
     * value does the opposite.
     */
    private byte slideTarget = 60;
    
    /**
     * Changes only by plus or minus 60 when a slide ends, or is reset to 0 in handleKey, so the
     * scrollOffset % 60 used in label positions stays 0.
     */
    private short scrollOffset = 0;
    
    /**
     * Six label images; render picks them by carousel entry, and with seven entries the entries
     * after 2 use the image one slot earlier.
     */
    private Image[] menuItemImages = new Image[6];
  
    /**
     * Entry drawn one row above the selector. The row under the selector, and the one handleKey
     * confirms, is currentItem + 1 wrapping to 0. After construction only render changes it, once
     * per finished slide.
     */
    private byte currentItem = 5;
    
    /**
     * Which of DrawUtil.texts[0..2] state 2 shows; handleKey advances it after the last page of
     * each text and starts the game after the third.
     */
    private byte helpPage = 0;
    
    /**
     * Title-screen counter cycling 0 to 5, one step per render in state 0.
     */
    private byte frameCounter = 0;

    /**
     * Cycles 0 to 5, one step per render call in every state; it offsets the selector and cursor
     * arrows so they move.
     */
    private byte animFrame;

    /**
     * Drawn at the top of the carousel and again, transformed with TRANS_MIRROR_ROT180, at y 210.
     */
    public Image menuArrowImage;

    /**
     * Stepped by UP and DOWN on the carousel and set to 0 when a screen returns to it; the drawn
     * rows and the confirmed entry come from currentItem instead.
     */
    public byte menuIndex;

    /**
     * Number of carousel entries: 7 when DrawUtil.flags[0] is 0, which adds the entry drawn with
     * continueImage at index 2, otherwise 6.
     */
    public byte itemCount;

    /**
     * Selected row of the five-row list in state 4, kept within 0 to 4; it picks which of
     * DrawUtil.texts[8..12] the opened page shows.
     */
    private byte subIndex = 0;

    /**
     * 0 while state 4 shows its list, 1 while it shows the chosen text.
     */
    private byte subMenuOpen = 0;

    /**
     * Top-left corner of the character grid, set by layoutText and read by drawWrappedText.
     */
    public static short textX = 0;

    public static short textY = 0;

    /**
     * Pages needed by the last text given to layoutText. handleKey limits page turns with it, so
     * it reflects whatever render laid out most recently.
     */
    public static byte pageCount = 0;

    public static byte linesPerPage = 0;

    public static byte charsPerLine = 0;

    /**
     * Current page, shared by every paged screen. handleKey sets it to 0 when opening a paged
     * screen, and drawWrappedText draws from line pageIndex * linesPerPage onward.
     */
    public static byte pageIndex = 0;

    /**
     * Drawn for carousel entry 2 when there are seven entries.
     */
    private Image continueImage;
    
    /**
     * Row chosen on the save-slot screen, 0 or 1.
     */
    private byte saveSlot = 0;

    /**
     * Passed to DrawUtil.drawFrame on the sound screen.
     */
    public Image soundIconImage;

    /**
     * Drawn at the top of state 2; its width and position also set the text area below it.
     */
    public Image helpBoxImage;
  
    /**
     * Loads the images, then sizes the carousel. currentItem starts at itemCount - 1, so the
     * highlighted entry, currentItem + 1, wraps round to entry 0.
     */
    public MenuScreen()
    {
        loadImages();
        // The same flag chooses the entry mapping in handleKey and render, so the count set here
        // has to match them.
        if (DrawUtil.flags[0] == 0)
        {
            this.itemCount = 7;
            this.currentItem = 6;
        }
        else
        {
            this.itemCount = 6;
            this.currentItem = 5;
        }
        try
        {
            // Read with Image.createImage from the application's resources, outside the
            // ResourceLoader resource; on IOException the trace is printed and continueImage stays
            // null.
            this.continueImage = Image.createImage("/gd.png");
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
        }
    }

    public final void loadImages()
    {
        // The loads below read from the resource opened here, so open comes before them and close
        // after.
        ResourceLoader.open("menu.MID");
        this.titleImage = ResourceLoader.loadImage("menu.png");
        this.itemBackImage = ResourceLoader.loadImage("bback.png");
        this.menuBackImage = ResourceLoader.loadImage("mback.png");
        this.menuArrowImage = ResourceLoader.loadImage("mjian.png");
        this.selectorImage = ResourceLoader.loadImage("mjian1.png");
        ResourceLoader.loadImage("gs1.png");
        ResourceLoader.loadImage("gs2.png");
        this.helpBoxImage = ResourceLoader.loadImage("gs3.png");
        this.soundIconImage = ResourceLoader.loadImage("word.png");
        this.menuItemImages[0] = ResourceLoader.loadImage("new.png");
        this.menuItemImages[1] = ResourceLoader.loadImage("load.png");
        this.menuItemImages[2] = ResourceLoader.loadImage("help.png");
        this.menuItemImages[3] = ResourceLoader.loadImage("about.png");
        this.menuItemImages[4] = ResourceLoader.loadImage("optin.png");
        this.menuItemImages[5] = ResourceLoader.loadImage("end.png");
        this.topBarImage = ResourceLoader.loadImage("top.png");
        this.keyImage = ResourceLoader.loadImage("key.png");
        ResourceLoader.loadImage("keyx1.png");
        ResourceLoader.loadImage("keyx2.png");
        ResourceLoader.loadImage("keyx3.png");
        ResourceLoader.loadImage("keyd.png");
        this.cursorImage = ResourceLoader.loadImage("wjian.png");
        // The same file as cursorImage, loaded a second time into the static
        // GameCanvas.arrowImage.
        GameCanvas.arrowImage = ResourceLoader.loadImage("wjian.png");
        ResourceLoader.close();
    }

    /**
     * Drops the image references. menuItemImages itself becomes null, and loadImages writes into
     * that array, so neither loadImages nor carousel rendering can follow on this instance;
     * GameCanvas.arrowImage is left set.
     */
    public final void unloadImages()
    {
        this.titleImage = null;
        this.itemBackImage = null;
        this.menuBackImage = null;
        this.menuArrowImage = null;
        this.selectorImage = null;
        this.helpBoxImage = null;
        this.soundIconImage = null;
        this.menuItemImages[0] = null;
        this.menuItemImages[1] = null;
        this.menuItemImages[2] = null;
        this.menuItemImages[3] = null;
        this.menuItemImages[4] = null;
        this.menuItemImages[5] = null;
        this.menuItemImages = null;
        this.topBarImage = null;
        this.keyImage = null;
        this.cursorImage = null;
        this.continueImage = null;
    }

    /**
     * Acts on one key for the current screenState. The first switch handles states 0, 8, 1 and 2
     * and returns; it has no default, so states 4 to 7 fall through to the second switch.
     */
    public final void handleKey(int keyCode)
    {
        byte[] saveData = null;
        switch (screenState)
        {
            case 0:
                // Any of the three codes KEY_NUM5, FIRE or -6 confirms throughout this class, and
                // -7 goes back. The title screen accepts only KEY_NUM5 and FIRE.
                if (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.FIRE)
                {
                    screenState = 1;
                    return;
                }
                return;
            case 8:
                if ((keyCode == -6) || (keyCode == Canvas.KEY_NUM5) || (keyCode == Canvas.FIRE))
                {
                    MIDACT.quit();
                    MIDACT.openUrl(DrawUtil.infoTexts[0]);
                }
                else if (keyCode == -7)
                {
                    screenState = 1;
                    this.menuIndex = 0;
                }
                return;
            case 1:
                // UP and DOWN start a slide only at rest, meaning slideOffset 0 and slideTarget at
                // 60 or -60. UP sets a positive target, which steps currentItem back when the
                // slide ends; DOWN sets a negative one, which steps it forward.
                if ((keyCode == Canvas.UP) && (this.slideOffset == 0) && ((this.slideTarget == 60) || (this.slideTarget == -60)))
                {
                    this.slideOffset = 2;
                    this.slideTarget = 6;
                    this.menuIndex--;
                    if (this.menuIndex < 0)
                    {
                        this.scrollOffset = 0;
                        this.menuIndex = (byte) (this.itemCount - 1);
                    }
                }
                else if ((keyCode == Canvas.DOWN) && (this.slideOffset == 0) && ((this.slideTarget == 60) || (this.slideTarget == -60)))
                {
                    this.slideOffset = 2;
                    this.slideTarget = -6;
                    this.menuIndex++;
                    if (this.menuIndex > this.itemCount)
                    {
                        this.menuIndex = 0;
                        this.scrollOffset = 0;
                    }
                }
                else if ((keyCode == Canvas.FIRE) || (keyCode == -6) || (keyCode == Canvas.KEY_NUM5))
                {
                    // Confirm acts on the row under the selector, currentItem + 1. Example: at
                    // start, with itemCount 7 and currentItem 6, this gives 7, which is above 6,
                    // so entry 0.
                    int selected = this.currentItem + 1;
                    if (selected > this.itemCount - 1)
                    {
                        selected = 0;
                    }
                    // With six entries they map straight to states 2, 7, 4, 5, 6 and quit. With
                    // seven, entry 2 opens state 8 and each later entry moves down one slot.
                    if (DrawUtil.flags[0] == 1)
                    {
                        switch (selected)
                        {
                            case 0:
                                pageIndex = 0;
                                screenState = 2;
                                break;
                            case 1:
                                screenState = 7;
                                break;
                            case 2:
                                pageIndex = 0;
                                screenState = 4;
                                break;
                            case 3:
                                pageIndex = 0;
                                screenState = 5;
                                break;
                            case 4:
                                screenState = 6;
                                break;
                            case 5:
                                MIDACT.quit();
                        }

                    }
                    else
                    {
                        switch (selected)
                        {
                            case 0:
                                pageIndex = 0;
                                screenState = 2;
                                break;
                            case 1:
                                screenState = 7;
                                break;
                            case 2:
                                screenState = 8;
                                break;
                            case 3:
                                pageIndex = 0;
                                screenState = 4;
                                break;
                            case 4:
                                pageIndex = 0;
                                screenState = 5;
                                break;
                            case 5:
                                screenState = 6;
                                break;
                            case 6:
                                MIDACT.quit();
                        }

                    }

                }

                return;
            case 2:
                // -7, KEY_NUM5 and FIRE advance: to the next page of the current text, else to the
                // first page of the next of the three texts, else out of the menu by setting
                // GameCanvas.screenState to 1 and GameCanvas.loading to true. -6 leaves at once.
                if ((keyCode == -7) || (keyCode == Canvas.KEY_NUM5) || (keyCode == Canvas.FIRE))
                {
                    if (pageIndex < pageCount - 1)
                    {
                        pageIndex++;
                    }
                    else if (helpPage < 2)
                    {
                        helpPage++;
                        pageIndex = 0;
                    }
                    else
                    {
                        GameCanvas.screenState = 1;
                        GameCanvas.loading = true;
                    }
                }
                else if (keyCode == -6)
                {
                    GameCanvas.screenState = 1;
                    GameCanvas.loading = true;
                }
                return;
        }
        switch (screenState)
        {
            case 4:
                // On the list, confirm opens the text for subIndex from page 0, UP and DOWN stop
                // at rows 0 and 4 rather than wrapping, and -7 returns to the carousel.
                if (this.subMenuOpen == 0)
                {
                    if ((keyCode == Canvas.FIRE) || (keyCode == -6) || (keyCode == Canvas.KEY_NUM5))
                    {
                        this.subMenuOpen = 1;
                        pageIndex = 0;
                        return;
                    }
                    if ((keyCode == Canvas.UP) && (this.subIndex > 0))
                    {
                        this.subIndex--;
                    }
                    else if ((keyCode == Canvas.DOWN) && (this.subIndex < 4))
                    {
                        this.subIndex++;
                    }
                    else if (keyCode == -7)
                    {
                        screenState = 1;
                        this.menuIndex = 0;
                    }
                    return;
                }
                // LEFT and RIGHT turn pages. They stop at the first page and at pageCount - 1, where
                // pageCount is the value left by the last layoutText() call.
                if ((keyCode == Canvas.LEFT) && (pageIndex != 0))
                {
                    pageIndex--;
                    return;
                }
                if ((keyCode == Canvas.RIGHT) && (pageIndex < pageCount - 1))
                {
                    pageIndex++;
                    return;
                }
                if (keyCode == -7)
                {
                    // Back to the list with subIndex kept, so the same row stays selected.
                    this.subMenuOpen = 0;
                }

                return;
            case 5:
                // Page turning works as in the opened list text; here pageCount comes from the
                // last block that state 5 laid out.
                if ((keyCode == Canvas.LEFT) && (pageIndex != 0))
                {
                    pageIndex--;
                    return;
                }
                if ((keyCode == Canvas.RIGHT) && (pageIndex < pageCount - 1))
                {
                    pageIndex++;
                    return;
                }
                if (keyCode == -7)
                {
                    screenState = 1;
                    this.menuIndex = 0;
                }

                return;
            case 6:
                if ((keyCode == -6) || (keyCode == Canvas.KEY_NUM5) || (keyCode == Canvas.FIRE))
                {
                    // Each confirm flips DrawUtil.soundOn. DrawUtil.updateSound runs both before
                    // and after the music is started or stopped, and the new value is printed to
                    // standard output.
                    DrawUtil.soundOn =  !DrawUtil.soundOn;
                    DrawUtil.updateSound();
                    if (DrawUtil.soundOn)
                    {
                        DrawUtil.playMusic();
                    }
                    else
                    {
                        DrawUtil.stopMusic();
                    }
                    DrawUtil.updateSound();
                    System.out.println(new StringBuffer().append("soundState=").append(DrawUtil.soundOn).toString());
                    return;
                }
                if (keyCode == -7)
                {
                    screenState = 1;
                    this.menuIndex = 0;
                }
                return;
            case 7:
                // UP moves only from slot 1 and DOWN only from slot 0, so the two rows do not
                // wrap.
                if ((keyCode == Canvas.UP) && (this.saveSlot == 1))
                {
                    this.saveSlot = 0;
                    return;
                }
                if ((keyCode == Canvas.DOWN) && (this.saveSlot == 0))
                {
                    this.saveSlot = 1;
                    return;
                }
                if ((keyCode == -6) || (keyCode == Canvas.KEY_NUM5) || (keyCode == Canvas.FIRE))
                {
                    // A first byte of -1 marks an empty slot, which render() labels as empty.
                    // Confirming an empty slot does nothing. Otherwise the slot is stored in
                    // Player.loadSlot and the game starts loading.
                    saveData = GameCanvas.saveStore.read(this.saveSlot, (short) 1);
                    if(saveData[0] != -1)
                    {
                        Player.loadSlot = this.saveSlot;
                        GameCanvas.screenState = 1;
                        GameCanvas.loading = true;
                    }
                }
                else if (keyCode == -7)
                {
                    screenState = 1;
                    return;
                }
        }
    }

    /**
     * Lays menuBackImage at the left and a mirrored copy starting at its right edge, giving a
     * symmetric background twice the image width.
     */
    public final void paint(Graphics g)
    {
        g.drawImage(this.menuBackImage, 0, 0, 0);
        DrawUtil.drawRegion(this.menuBackImage, g, 0, 0, this.menuBackImage.getWidth(), this.menuBackImage.getHeight(), Sprite.TRANS_MIRROR, this.menuBackImage.getWidth(), 0, 0);
    }

    /**
     * Draws one frame for screenState and also advances the animation state: animFrame on every
     * call, frameCounter on the title, and the carousel slide. Animation speed therefore follows
     * the rate at which render is called.
     */
    public final void render(Graphics g)
    {
        this.animFrame++;
        if (this.animFrame == 6)
        {
            this.animFrame = 0;
        }
        switch (screenState)
        {
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
                g.drawImage(this.titleImage, (DrawUtil.screenWidth - this.titleImage.getWidth()) / 2, (DrawUtil.screenHeight - this.titleImage.getHeight()) / 2, 0);
                // frameCounter / 3 is 0 for counts 0 to 2 and 1 for counts 3 to 5, so the value
                // passed alternates every three renders.
                DrawUtil.drawFrame(g, this.keyImage, (DrawUtil.screenWidth - 71) / 2, DrawUtil.screenHeight - 30, 71, 11, this.frameCounter / 3, 1);
                if (this.frameCounter < 5)
                {
                    this.frameCounter++;
                }
                else
                {
                    this.frameCounter = 0;
                }
                break;
            case 1:
                paint(g);
                // Left edge of the rows, centring the image-plus-mirror pair; labels are centred
                // within that same doubled width.
                int x = (DrawUtil.screenWidth - this.itemBackImage.getWidth() * 2) / 2;
                // previousTarget keeps slideTarget from before this frame's step. Comparing it with
                // the new value detects the single frame on which the target reaches +60 or -60.
                byte previousTarget = this.slideTarget;
                
                // While sliding, the two selector halves sit slideOffset pixels further out; at
                // rest they move out by animFrame / 2, which is 0 to 2 pixels.
                if (this.slideOffset != 0)
                {
                    g.drawImage(this.selectorImage, x - 13 - this.slideOffset, 108, 0);
                    DrawUtil.drawRegion(this.selectorImage, g, 0, 0, this.selectorImage.getWidth(), this.selectorImage.getHeight(), Sprite.TRANS_MIRROR, x + this.itemBackImage.getWidth() * 2 - 12 + this.slideOffset, 108, 0);
                }
                else
                {
                    g.drawImage(this.selectorImage, x - 13 - this.animFrame / 2, 108, 0);
                    DrawUtil.drawRegion(this.selectorImage, g, 0, 0, this.selectorImage.getWidth(), this.selectorImage.getHeight(), Sprite.TRANS_MIRROR, x + this.itemBackImage.getWidth() * 2 - 12 + this.animFrame / 2, 108, 0);
                }
                // Opening phase: slideOffset grows by 2 up to 20 while the target has not reached
                // 60 or -60.
                if ((this.slideOffset != 0) && (this.slideOffset < 20) && (this.slideTarget != 60) && (this.slideTarget != -60))
                {
                    this.slideOffset = (byte) (this.slideOffset + 2);
                }

                // Closing phase: once the target is at 60 or -60, slideOffset shrinks by 2 per
                // frame. Because this runs before the target step below, on the frame after the
                // target lands slideOffset is already 18, so the target is not pushed past 60 or
                // -60.
                if ((this.slideOffset > 0) && ((this.slideTarget == 60) || (this.slideTarget == -60)))
                {
                    this.slideOffset = (byte) (this.slideOffset - 2);
                }

                DrawUtil.drawRegion(this.menuArrowImage, g, 0, 0, this.menuArrowImage.getWidth(), this.menuArrowImage.getHeight(), Sprite.TRANS_NONE, (DrawUtil.screenWidth - 23) / 2, 0, 0);
                DrawUtil.drawRegion(this.menuArrowImage, g, 0, 0, this.menuArrowImage.getWidth(), this.menuArrowImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, (DrawUtil.screenWidth - 23) / 2, 210, 0);
                // The clip spans y 36 to 211 and hides rows outside that band. It stays set for
                // the rest of this frame.
                g.setClip(9, 36, 320, 175);

                // Six row backgrounds 60 pixels apart, at y -84, -24, 36, 96, 156 and 216, shifted
                // by slideTarget only once slideOffset has reached 20.
                for (int i = 0; i < 6; i++)
                {
                    if (this.slideOffset >= 20)
                    {
                        g.drawImage(this.itemBackImage, x, -84 + i * 60 + this.slideTarget, 0);
                        DrawUtil.drawRegion(this.itemBackImage, g, 0, 0, this.itemBackImage.getWidth(), this.itemBackImage.getHeight(), Sprite.TRANS_MIRROR, x + this.itemBackImage.getWidth(), -84 + i * 60 + this.slideTarget, 0);
                    }
                    else
                    {
                        g.drawImage(this.itemBackImage, x, -84 + i * 60, 0);
                        DrawUtil.drawRegion(this.itemBackImage, g, 0, 0, this.itemBackImage.getWidth(), this.itemBackImage.getHeight(), Sprite.TRANS_MIRROR, x + this.itemBackImage.getWidth(), -84 + i * 60, 0);
                    }
                }
                // Shared vertical shift for the labels; it is 0 except during the scrolling phase.
                int scrollTarget = 0;
                if (this.slideOffset >= 20)
                {
                    scrollTarget = this.slideTarget;
                }

                // Five labels are drawn 60 pixels apart, from the entry before currentItem at 48 -
                // 60 down to currentItem + 3 at 48 + 180, each plus scrollOffset % 60 and the
                // shift. The label at 108, level with the selector, is currentItem + 1.
                if (DrawUtil.flags[0] == 0)
                {
                    // Entry 2 shows the continue image; the entries after it use the item image one slot earlier.
                    int entry;
                    if ((entry = this.currentItem) < 2)
                    {
                        g.drawImage(this.menuItemImages[entry], x + (this.itemBackImage.getWidth() * 2 - this.menuItemImages[entry].getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12, 0);
                    }
                    else if (entry > 2)
                    {
                        g.drawImage(this.menuItemImages[(entry - 1)], x + (this.itemBackImage.getWidth() * 2 - this.menuItemImages[(entry - 1)].getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12, 0);
                    }
                    else
                    {
                        g.drawImage(this.continueImage, x + (this.itemBackImage.getWidth() * 2 - this.continueImage.getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12, 0);
                    }
                    entry++;
                    int next;
                    // Each following row is the previous entry plus one modulo itemCount. With
                    // itemCount 7 and currentItem 5 the rows show 5, 6, 0 and 1, and 4 above them.
                    if ((next = entry % this.itemCount) < 2)
                    {
                        g.drawImage(this.menuItemImages[next], x + (this.itemBackImage.getWidth() * 2 - this.menuItemImages[next].getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12 + 60, 0);
                    }
                    else if (next > 2)
                    {
                        g.drawImage(this.menuItemImages[(next - 1)], x + (this.itemBackImage.getWidth() * 2 - this.menuItemImages[(next - 1)].getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12 + 60, 0);
                    }
                    else
                    {
                        g.drawImage(this.continueImage, x + (this.itemBackImage.getWidth() * 2 - this.continueImage.getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12 + 60, 0);
                    }
                    next++;
                    if ((next = next % this.itemCount) < 2)
                    {
                        g.drawImage(this.menuItemImages[next], x + (this.itemBackImage.getWidth() * 2 - this.menuItemImages[next].getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12 + 120, 0);
                    }
                    else if (next > 2)
                    {
                        g.drawImage(this.menuItemImages[(next - 1)], x + (this.itemBackImage.getWidth() * 2 - this.menuItemImages[(next - 1)].getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12 + 120, 0);
                    }
                    else
                    {
                        g.drawImage(this.continueImage, x + (this.itemBackImage.getWidth() * 2 - this.continueImage.getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12 + 120, 0);
                    }
                    next++;
                    if ((next = next % this.itemCount) < 2)
                    {
                        g.drawImage(this.menuItemImages[next], x + (this.itemBackImage.getWidth() * 2 - this.menuItemImages[next].getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12 + 180, 0);
                    }
                    else if (next > 2)
                    {
                        g.drawImage(this.menuItemImages[(next - 1)], x + (this.itemBackImage.getWidth() * 2 - this.menuItemImages[(next - 1)].getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12 + 180, 0);
                    }
                    else
                    {
                        g.drawImage(this.continueImage, x + (this.itemBackImage.getWidth() * 2 - this.continueImage.getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12 + 180, 0);
                    }
                    // The row above uses the previous entry, wrapping from 0 to itemCount - 1.
                    if ((entry = this.currentItem - 1) < 0)
                    {
                        entry = this.itemCount - 1;
                    }
                    if (entry < 2)
                    {
                        g.drawImage(this.menuItemImages[entry], x + (this.itemBackImage.getWidth() * 2 - this.menuItemImages[entry].getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12 - 60, 0);
                    }
                    else if (entry > 2)
                    {
                        g.drawImage(this.menuItemImages[(entry - 1)], x + (this.itemBackImage.getWidth() * 2 - this.menuItemImages[(entry - 1)].getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12 - 60, 0);
                    }
                    else
                    {
                        g.drawImage(this.continueImage, x + (this.itemBackImage.getWidth() * 2 - this.continueImage.getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12 - 60, 0);
                    }
                }
                else
                {
                    // With six entries, every entry indexes menuItemImages directly and wraps with
                    // % 6.
                    int entry = this.currentItem;
                    g.drawImage(this.menuItemImages[entry], x + (this.itemBackImage.getWidth() * 2 - this.menuItemImages[entry].getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12, 0);
                    entry++;
                    int next;
                    g.drawImage(this.menuItemImages[(next = entry % 6)], x + (this.itemBackImage.getWidth() * 2 - this.menuItemImages[next].getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12 + 60, 0);
                    next++;
                    g.drawImage(this.menuItemImages[(next = next % 6)], x + (this.itemBackImage.getWidth() * 2 - this.menuItemImages[next].getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12 + 120, 0);
                    next++;
                    g.drawImage(this.menuItemImages[(next = next % 6)], x + (this.itemBackImage.getWidth() * 2 - this.menuItemImages[next].getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12 + 180, 0);
                    if ((entry = this.currentItem - 1) < 0)
                    {
                        entry = 5;
                    }
                    g.drawImage(this.menuItemImages[entry], x + (this.itemBackImage.getWidth() * 2 - this.menuItemImages[entry].getWidth()) / 2, this.scrollOffset % 60 + scrollTarget + 36 + 12 - 60, 0);
                }

                // Scrolling phase: while slideOffset is at 20, the target moves 6 further from
                // zero each frame. Example for DOWN: slideOffset climbs 2 per frame to 20,
                // slideTarget goes from -6 in steps of -6 to -60, currentItem goes up by one, and
                // slideOffset falls back by 2 per frame to 0. After that, keys are accepted again.
                if ((this.slideOffset >= 20) && ((this.slideTarget != 60) || (this.slideTarget != -60)))
                {
                    if (this.slideTarget > 0)
                    {
                        this.slideTarget += 6;
                    }
                    else if (this.slideTarget < 0)
                    {
                        this.slideTarget -= 6;
                    }
                    if ((this.slideTarget == 60) || (this.slideTarget == -60))
                    {
                        // Adding 60 or -60 leaves scrollOffset % 60 at 0; the visible shift is
                        // carried by the change to currentItem below.
                        this.scrollOffset = (short) (this.scrollOffset + this.slideTarget);
                    }

                }

                // This runs once per completed move. A positive previousTarget (moving up) steps
                // currentItem back by one, wrapping to itemCount - 1. A negative previousTarget
                // steps it forward, wrapping to 0.
                if (((previousTarget != 60) && (this.slideTarget == 60)) || ((previousTarget != -60) && (this.slideTarget == -60)))
                {
                    if (previousTarget > 0)
                    {
                        this.currentItem--;
                        if (this.currentItem < 0)
                        {
                            this.currentItem = (byte) (this.itemCount - 1);
                        }
                    }
                    else if (previousTarget < 0)
                    {
                        this.currentItem++;
                        if (this.currentItem > this.itemCount - 1)
                        {
                            this.currentItem = 0;
                        }
                    }
                }
                break;
            case 2:
                String s = "";

                paint(g);

                // The box sits at y 11; its text fills a band 55 pixels high from y 155, as wide
                // as the box.
                g.drawImage(this.helpBoxImage, (DrawUtil.screenWidth - this.helpBoxImage.getWidth()) / 2, 11, 0);

                if (helpPage == 0)
                {
                    s = DrawUtil.texts[0];
                }
                else if (helpPage == 1)
                {
                    s = DrawUtil.texts[1];
                }
                else if (helpPage == 2)
                {
                    s = DrawUtil.texts[2];
                }
                // Laid out every frame, so the pageCount that handleKey checks is that of the text
                // currently shown.
                layoutText(s.length(), (DrawUtil.screenWidth - this.helpBoxImage.getWidth()) / 2, 155, this.helpBoxImage.getWidth(), 55);
                drawWrappedText(g, s, 1);

                drawTitleBar(g);

                // Soft-key labels: texts[3] at the bottom left, and texts[4] at the bottom right,
                // placed to leave room for two characters plus a 5-pixel margin.
                DrawUtil.drawText(g, DrawUtil.texts[3], (short) 5, (short) (DrawUtil.screenHeight - DrawUtil.charHeight - 5), 3, true);
                DrawUtil.drawText(g, DrawUtil.texts[4], (short) (DrawUtil.screenWidth - DrawUtil.charWidth * 2 - 5), (short) (DrawUtil.screenHeight - DrawUtil.charHeight - 5), 3, true);
                break;
            case 4:

                paint(g);
                if (this.subMenuOpen == 0)
                {
                    // One centred column four characters wide. Rows are a seventh of the screen
                    // height, starting one row down, with the text centred in its row. Example:
                    // with a height of 320 and charHeight 12, rowHeight is 45 and the rows sit at
                    // y 61, 106, 151, 196 and 241.
                    int width = (DrawUtil.charWidth + 1) * 4;
                    x = (DrawUtil.screenWidth - width) / 2;
                    int rowHeight = DrawUtil.screenHeight / 7;
                    int firstRowY = rowHeight + (rowHeight - DrawUtil.charHeight) / 2;
                    DrawUtil.drawText(g, DrawUtil.texts[14], (short) x, (short) firstRowY, 3, true);
                    DrawUtil.drawText(g, DrawUtil.texts[15], (short) x, (short) (firstRowY + rowHeight), 3, true);
                    DrawUtil.drawText(g, DrawUtil.texts[16], (short) x, (short) (firstRowY + rowHeight * 2), 3, true);
                    DrawUtil.drawText(g, DrawUtil.texts[17], (short) x, (short) (firstRowY + rowHeight * 3), 3, true);
                    DrawUtil.drawText(g, DrawUtil.texts[18], (short) x, (short) (firstRowY + rowHeight * 4), 3, true);

                    // Cursors flank the selected row, the left one mirrored, and both move outward
                    // as animFrame grows.
                    DrawUtil.drawRegion(this.cursorImage, g, 0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight(), Sprite.TRANS_MIRROR, x - 23 - 5 - this.animFrame, firstRowY + rowHeight * this.subIndex + (DrawUtil.charHeight - this.cursorImage.getHeight()) / 2, 0);

                    g.drawImage(this.cursorImage, x + width + 5 + this.animFrame, firstRowY + rowHeight * this.subIndex, 0);
                    DrawUtil.drawSoftKeys(g, 0, 0);
                    return;
                }
                if (this.subIndex == 0)
                {
                    drawPage(g, DrawUtil.texts[8]);
                    return;
                }
                if (this.subIndex == 1)
                {
                    drawPage(g, DrawUtil.texts[9]);
                    return;
                }
                if (this.subIndex == 2)
                {
                    drawPage(g, DrawUtil.texts[10]);
                    return;
                }
                if (this.subIndex == 3)
                {
                    drawPage(g, DrawUtil.texts[11]);
                    return;
                }
                if (this.subIndex == 4)
                {
                    drawPage(g, DrawUtil.texts[12]);
                }

                break;
            case 5:
                // Stacks text blocks downward in an area 258 wide from x 31. Each layoutText
                // returns the lines its block takes, and usedLines moves the next block down by
                // that many rows of charHeight + 1. Example: blocks of 1 and 2 lines put the third
                // at y 32 + 3 × (charHeight + 1), plus layoutText's centring offset. Every block
                // is drawn at the same pageIndex.
                int usedLines = 0;

                paint(g);
                usedLines = layoutText("\u4ee3\u7406\u53d1\u884c:".length(), 31, 32, 258, 200);
                drawWrappedText(g, "\u4ee3\u7406\u53d1\u884c:", 1);
               
                usedLines += layoutText(DrawUtil.infoTexts[2].length(), 31, 32 + usedLines * (DrawUtil.charHeight + 1), 258, 200);
                drawWrappedText(g, DrawUtil.infoTexts[2], 1);
                usedLines += layoutText("\u5185\u5bb9\u63d0\u4f9b\uff1a".length(), 31, 32 + usedLines * (DrawUtil.charHeight + 1), 258, 200);
                drawWrappedText(g, "\u5185\u5bb9\u63d0\u4f9b\uff1a", 1);
                
                usedLines += layoutText("\u661f\u8fb0\u6e38\u620f\u5de5\u4f5c\u5ba4".length(), 31, 32 + usedLines * (DrawUtil.charHeight + 1), 258, 200);
                drawWrappedText(g, "\u661f\u8fb0\u6e38\u620f\u5de5\u4f5c\u5ba4", 1);

                // The last two blocks are drawn only when DrawUtil.flags[1] is 0.
                if (DrawUtil.flags[1] == 0)
                {
                    usedLines += layoutText("\u5ba2\u670d\u7535\u8bdd\uff1a".length(), 31, 32 + usedLines * (DrawUtil.charHeight + 1), 258, 200);
                    drawWrappedText(g, "\u5ba2\u670d\u7535\u8bdd\uff1a", 1);
                    usedLines += layoutText(DrawUtil.infoTexts[3].length(), 31, 32 + usedLines * (DrawUtil.charHeight + 1), 258, 200);
                    drawWrappedText(g, DrawUtil.infoTexts[3], 1);
                }
                DrawUtil.drawSoftKeys(g, 2, 0);
                break;
            case 6:
                paint(g);
                // The second drawFrame call passes 4 when DrawUtil.soundOn is true and 5
                // otherwise.
                DrawUtil.drawFrame(g, this.soundIconImage, (DrawUtil.screenWidth - 110) / 2 - 3, (DrawUtil.screenHeight - 22) / 2, 22, 22, 0, 4);
                if (DrawUtil.soundOn)
                {
                    DrawUtil.drawFrame(g, this.soundIconImage, (DrawUtil.screenWidth - 110) / 2 + 88 + 6, (DrawUtil.screenHeight - 22) / 2, 22, 22, 4, 1);
                }
                else
                {
                    DrawUtil.drawFrame(g, this.soundIconImage, (DrawUtil.screenWidth - 110) / 2 + 88 + 6, (DrawUtil.screenHeight - 22) / 2, 22, 22, 5, 1);
                }

                DrawUtil.drawSoftKeys(g, 2, 0);

                break;
            case 7:
                paint(g);
                // Labels are centred as if three characters wide, in two rows charHeight + 10
                // apart that are centred vertically.
                int labelX = (DrawUtil.screenWidth - (DrawUtil.charWidth + 1) * 3) / 2;
                
                int rowHeight = DrawUtil.charHeight + 10;

                int startY = (DrawUtil.screenHeight - rowHeight * 2) / 2;
                for (int i = 0; i < 2; i++)
                {
                    // Both slots are re-read through GameCanvas.saveStore on every frame, so the
                    // labels follow the stored data.
                    byte[] saveData = GameCanvas.saveStore.read(i, (short) 1);
                    if(saveData[0] == -1){
                        DrawUtil.drawText(g, new StringBuffer().append("存档").append(i+1).append("空").toString(), (short) labelX, (short) (startY + i * rowHeight), 3, true);
                    }
                    else{
                        DrawUtil.drawText(g , new StringBuffer().append("存档").append(i+1).toString() , (short) labelX,(short) (startY + i * rowHeight),3,true);
                    }
                }
                // Cursor to the left of the labels on row saveSlot, centred on the text height.
                DrawUtil.drawRegion(this.cursorImage, g, 0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight(), Sprite.TRANS_MIRROR, labelX - this.cursorImage.getWidth(), startY + this.saveSlot * rowHeight - (this.cursorImage.getHeight() - DrawUtil.charHeight) / 2, 0);
                DrawUtil.drawSoftKeys(g, 0, 0);
                break;
            case 8:
                // Lines are centred by character count at charWidth + 1 pixels per character; the
                // literal line counts as seven.
                DrawUtil.drawText(g, "更多游戏请登陆", (short) ((DrawUtil.screenWidth - (DrawUtil.charWidth + 1) * 7) / 2), (short) 32, 0, true);
                DrawUtil.drawText(g, DrawUtil.infoTexts[1], (short) ((DrawUtil.screenWidth - (DrawUtil.charWidth + 1) * DrawUtil.infoTexts[1].length()) / 2), (short) 62, 0, true);
                DrawUtil.drawSoftKeys(g, 0, 0);
        }
    }

    /**
     * Full-screen paged text in an area at (31, 32), 258 by 190. It shows page pageIndex, a left
     * arrow unless on the first page, a mirrored right arrow unless on the last, and a page
     * counter at the bottom. It lays out the text again on each call, so pageCount always matches
     * this text.
     */
    public final void drawPage(Graphics g, String text)
    {
        paint(g);
        layoutText(text.length(), 31, 32, 258, 190);
        drawWrappedText(g, text, 1);
        if (pageIndex != 0)
        {
            g.drawImage(this.cursorImage, 5 - this.animFrame, (DrawUtil.screenHeight - this.cursorImage.getHeight()) / 2, 0);
        }
  
        if (pageIndex < pageCount - 1)
        {
            DrawUtil.drawRegion(this.cursorImage, g, 0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight(), Sprite.TRANS_MIRROR, DrawUtil.screenWidth - 23 + this.animFrame, (DrawUtil.screenHeight - this.cursorImage.getHeight()) / 2, 0);
        }

        // Example: pageIndex 0 with pageCount 3 gives 1/3.
        text = new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString();
        DrawUtil.drawText(g, text, (short) ((DrawUtil.screenWidth - text.length() * DrawUtil.charWidth) / 2), (short) (DrawUtil.screenHeight - DrawUtil.charHeight - 5), 1, true);
        
        DrawUtil.drawSoftKeys(g, 2, 0);
    }

    /**
     * Sizes a fixed-pitch grid of cells charWidth + 1 by charHeight + 1 for dataLength characters,
     * stores it in the static fields for drawWrappedText and handleKey, and returns the number of
     * lines the whole text needs. Example: with 12-pixel characters a 258 by 190 area holds 19 per
     * line and 14 lines, 266 per page. 300 characters then give pageCount 2, textX 31 + (258 -
     * 247) / 2 = 36, and 16 lines.
     */
    public static final short layoutText(int dataLength, int areaX, int areaY, int areaWidth, int areaHeight)
    {
        // The area must fit at least one cell in each direction, because charsPerLine and
        // linesPerPage are divisors below; results above 127 do not fit the byte fields.
        charsPerLine = (byte) (areaWidth / (DrawUtil.charWidth + 1));
        linesPerPage = (byte) (areaHeight / (DrawUtil.charHeight + 1));
        // Two integer divisions give the floor of dataLength over characters per page, and the
        // check below rounds it up. Zero characters give zero pages.
        pageCount = (byte) (dataLength / charsPerLine / linesPerPage);
        if (pageCount * charsPerLine * linesPerPage < dataLength)
        {
            pageCount++;
        }
        // Centres the grid: the width and height left over after whole cells are split evenly
        // between both sides.
        textX = (short) (areaX + (areaWidth - charsPerLine * (DrawUtil.charWidth + 1)) / 2);
        textY = (short) (areaY + (areaHeight - linesPerPage * (DrawUtil.charHeight + 1)) / 2);
        int lineCount;
        // Rounds up the same way as the page count, so a partly filled last line counts as a line.
        if ((lineCount = dataLength / charsPerLine) * charsPerLine < dataLength)
        {
            lineCount++;
        }
        return (short) lineCount;
    }

    /**
     * Resets the clip to the full screen first, because state 1 leaves a narrower clip. Then it
     * draws the bar image four times, plain and with TRANS_MIRROR_ROT270, TRANS_MIRROR and
     * TRANS_ROT90, at the two upper corners.
     */
    public final void drawTitleBar(Graphics g)
    {
        g.setClip(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
        g.drawImage(this.topBarImage, 3, 5, 0);
        DrawUtil.drawRegion(this.topBarImage, g, 0, 0, this.topBarImage.getWidth(), this.topBarImage.getHeight(), Sprite.TRANS_MIRROR_ROT270, 3, 5, 0);
        DrawUtil.drawRegion(this.topBarImage, g, 0, 0, this.topBarImage.getWidth(), this.topBarImage.getHeight(), Sprite.TRANS_MIRROR, DrawUtil.screenWidth - this.topBarImage.getWidth() - 3, 5, 0);
        // Offset by getHeight(), which is the on-screen width of an image turned with TRANS_ROT90,
        // keeping this copy 3 pixels from the right edge.
        DrawUtil.drawRegion(this.topBarImage, g, 0, 0, this.topBarImage.getWidth(), this.topBarImage.getHeight(), Sprite.TRANS_ROT90, DrawUtil.screenWidth - this.topBarImage.getHeight() - 3, 5, 0);
    }

  /**
   * Draws page pageIndex of text on the grid from the last layoutText call, which must have been
   * made for this same text. Each line takes the next charsPerLine characters, and each character
   * goes in its own cell so the pitch stays fixed. Drawing stops after linesPerPage lines or after
   * the line that reaches the end of the text.
   */
  public final static void drawWrappedText(Graphics g, String text, int style)
  {
      try
      {
          String line;
          // Example: length 45 with 19 per line on page 0 gives lines of characters 0 to 18 and 19
          // to 37, then 38 to 44, and stops there.
          for (int lineIndex = pageIndex * linesPerPage; lineIndex < (pageIndex + 1) * linesPerPage; lineIndex++)
          {
              if ((lineIndex + 1) * charsPerLine > text.length())
              {
                  line = text.substring(lineIndex * charsPerLine, text.length());
              }
              else
              {
                  line = text.substring(lineIndex * charsPerLine, charsPerLine * (lineIndex + 1));
              }

              for (int i = 0; i < line.length(); i = i + 1)
              {
                  // The row is counted from the page's first line, so every page starts at textY.
                  DrawUtil.drawText(g, line.substring(i, i + 1), (short) (textX + i * (DrawUtil.charWidth + 1)), (short) (textY + (lineIndex - pageIndex * linesPerPage) * (DrawUtil.charHeight + 1)), style, true);
              }

              // Checked after drawing, so the short last line is still drawn before the loop ends.
              if ((lineIndex + 1) * charsPerLine > text.length())
              {
                  break;
              }
          }
      }
      catch (Exception ex) {
          // Any exception, for example from substring when the page starts beyond the end of the
          // text, is printed here and ends drawing for this call.
          System.out.println(new StringBuffer().append("text:").append(ex.toString()).toString());
    }
  }
}
