/*
 * Runs the game's screen flow as a state machine: logo states 60–62 lead to the title (0), main
 * menu (1), help pages (4), about (3), story scrolls (17, 18), play (16), level result (5), game
 * over (19) and pause (20). Key handlers and update request a state through setNextState. The
 * change takes effect only when applyStateChange runs, which resets frame and phase and loads what
 * the new state needs. paint then draws by state, and several drawing methods also advance
 * counters. Text and tile data come from indexed resource packs read through the static
 * openResource, seekResource and closeResource helpers.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 {
    /**
     * Current screen state; -1 until init's request for 60 is applied.
     */
    public int state;
    /**
     * Pending state, or -1 when none; applyStateChange reads it and clears it.
     */
    public int nextState = -1;
    /**
     * Per-state counter, reset to 0 on every state change; in the story scroll it is the index of
     * the text entry being typed.
     */
    public int frame;
    /**
     * Second per-state counter, also reset on each change; in the story scroll it counts
     * half-steps of the current character.
     */
    public int phase;
    /**
     * Selected item in the main and pause menus; the title and story screens reuse it as a
     * drawing-step flag.
     */
    private int menuIndex;
    /** Negative once init has loaded the resources; until then GameCanvas calls init. */
    public int loadState;
    private GameCanvas host;
    public Font font = Font.getFont(0, 0, 8);
    private static Random random;
    private Image titleImage;
    private Image footerImage;
    public DirectGraphics directGraphics;
    /** Manipulation for a sprite that moves left. */
    public int mirrored = DirectGraphics.FLIP_HORIZONTAL;
    /**
     * Scratch corner arrays for fillRectPolygon, overwritten on each call.
     */
    public int[] polyX = new int[4];
    public int[] polyY = new int[4];
    // character count of each line of copyrightText
    private byte[] lineLengths = new byte[]{9, 1, 7, 7, 10, 1, 15, 16};
    private String copyrightText = "007之勇救邦女郎 版本：V1.0中国大陆地区由示例软件公司独家发行 (C) ACMECO 2004Power by DEVTEAM";
    private String soundMenuText = " 继续游戏 音效   开 退出游戏 音效   关";
    private String menuLabels = "开始游戏游戏说明关  于退出游戏";
    /**
     * Pixel position of the next character in the story scroll's current row.
     */
    private int textOffset = 0;
    public GameWorld game;
    private TileSet menuTiles;
    public SoundPlayer menuSound;
    public SoundPlayer levelDoneSound;
    public SoundPlayer gameOverSound;
    public SoundPlayer buttonSound;
    public SoundPlayer effectSound;
    public SaveData saveData;
    private WrappedText dialogText;
    public WrappedText helpText;
    /**
     * Wrap result for the current help page: index 0 holds the row count and indexes 1 to 15 hold
     * the row end offsets.
     */
    private int[] lineBuffer;
    /**
     * First wrapped row to draw on the help page; reset to 0 whenever a page is wrapped.
     */
    private int lineScroll;
    /**
     * Index of the help text entry being shown.
     */
    private int pageIndex;
    /**
     * Stream positioned by seekResource, or null after closeResource; every loader shares it.
     */
    public static DataInputStream resourceStream;
    /**
     * Offset table of the pack last read by openResource; seekResource adds these offsets to the
     * header size.
     */
    private static int[] resourceOffsets;
    private static int resourceCount;

    public GameCanvas2(GameCanvas host) {
        this.host = host;
        GameCanvas.startPulse();
        this.state = -1;
        // The static generator is replaced on each construction, and randomInRange depends on it,
        // so that method must not be called before a GameCanvas2 exists.
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Returns a value in [min, max], bounds included; e.g. min 3 and max 5 take a non-negative
     * draw modulo 3 and add 3, giving 3, 4 or 5. Equal bounds skip the generator.
     */
    public static int randomInRange(int min, int max) {
        return min == max ? min : Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public void init() {
        this.saveData = new SaveData();
        this.onResume();
        this.titleImage = loadImage("/logo1.png");
        this.footerImage = loadImage("/logo2.png");
        TileMap.setViewSize(10, 8);
        // Reads the /b1 index, then reopens /b1 at entry 0; that stream stays open while the sound
        // players and GameWorld are built and is closed only afterwards.
        openResource("/b1");
        seekResource("/b1", 0);
        this.menuSound = new SoundPlayer();
        this.levelDoneSound = new SoundPlayer();
        this.gameOverSound = new SoundPlayer();
        this.buttonSound = new SoundPlayer();
        this.effectSound = new SoundPlayer();
        this.game = new GameWorld(this);
        closeResource();
        // Loads the /b0 index; the later seeks to entries 8, 9, 10 and 12 of /b0 depend on
        // resourceOffsets still holding this table.
        openResource("/b0");
        this.dialogText = new WrappedText();
        this.lineBuffer = new int[16];
        this.menuTiles = new TileSet("/b0", 13);
        this.menuTiles.setTransparent(this.menuTiles.transparent);
        this.helpText = new WrappedText();
        // Entry 8 of /b0 goes into helpText; the other text entries are loaded into dialogText
        // when their state starts.
        seekResource("/b0", 8);
        this.helpText.load(resourceStream);
        closeResource();
        // Starts the logo sequence; it takes effect at the next applyStateChange.
        this.setNextState(60);
        this.loadState = -100;
    }

    /**
     * Returns null instead of throwing when the image cannot be created.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws the width×height region of image that starts at (srcX, srcY), placing it at (x, y).
     * The clip limits drawing to the target and the image is shifted back by the source offset;
     * e.g. srcX 16 draws the image at x-16, so its columns from 16 on fill the clip. Afterwards
     * the clip is reset to the full screen, not to any clip the caller had.
     */
    public static void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 20);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Pause menu keys: three items (resume, sound toggle, back to menu) are chosen with left/right
     * keys that wrap between 0 and 2. -7 resumes at once, and -6 or 5 activates the selected item.
     */
    private void handlePauseKey(int key) {
        switch(key) {
            case -7:
                this.setNextState(16);
                break;
            case -6:
            case Canvas.KEY_NUM5:
                switch(this.menuIndex) {
                    case 0:
                        this.setNextState(16);
                        break;
                    case 1:
                        // Toggles between silent and defaultVolume; turning sound off stops
                        // whatever is playing, and turning it on plays the effect sound.
                        SoundPlayer.volume = SoundPlayer.volume != 0 ? 0 : SoundPlayer.defaultVolume;
                        if (SoundPlayer.volume == 0) {
                            SoundPlayer.stopCurrent();
                        } else {
                            this.effectSound.playOnce();
                        }
                        break;
                    case 2:
                        this.setNextState(1);
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                ++this.menuIndex;
                if (this.menuIndex > 2) {
                    this.menuIndex = 0;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    this.menuIndex = 2;
                }
        }

    }

    /**
     * Main menu keys: four items with up/down movement clamped at 0 and 3, without wrapping, and
     * -6 or 5 to activate.
     */
    private void handleMenuKey(int key) {
        switch(key) {
            case -6:
            case Canvas.KEY_NUM5:
                switch(this.menuIndex) {
                    case 0:
                        // A new game starts from weapon level 0 and first shows the intro story
                        // (state 17), which then starts level 1.
                        this.game.weaponLevel = 0;
                        this.setNextState(17);
                        break;
                    case 1:
                        this.setNextState(4);
                        break;
                    case 2:
                        this.setNextState(3);
                        break;
                    case 3:
                        // Item 3 asks the host to stop.
                        this.host.stop();
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                ++this.menuIndex;
                if (this.menuIndex > 3) {
                    this.menuIndex = 3;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    this.menuIndex = 0;
                }
        }

    }

    public void handleHeldKey(int key, int idleTicks) {
        switch(this.state) {
            default:
        }
    }

    public void handleKeyReleased(int key) {
        switch(this.state) {
            default:
        }
    }

    /**
     * Routes a key press by the current state; any state change requested here happens only at the
     * next applyStateChange.
     */
    public void handleKey(int key) {
        switch(this.state) {
            case 0:
                // Any key advances from the title; KEY_RELEASED means no key was pressed.
                if (key != GameCanvas.KEY_RELEASED) {
                    this.setNextState(1);
                }
                break;
            case 1:
                this.handleMenuKey(key);
                break;
            case 3:
                switch(key) {
                    case -7:
                        this.setNextState(1);
                    default:
                        break;
                }
                break;
            case 4:
                this.handleTextKey(key);
                break;
            case 5:
                // Level 4 is the last level. After it, -7 is ignored and -6 goes to the ending
                // story (18); after any other level, -6 starts the next level and -7 returns to
                // the menu.
                switch(key) {
                    case -7:
                        if (this.game.level == 4) {
                            return;
                        }

                        this.setNextState(1);
                        break;
                    case -6:
                        if (this.game.level == 4) {
                            this.setNextState(18);
                            return;
                        }

                        this.game.startLevel(this.game.level + 1);
                        this.setNextState(16);
                }
                break;
            case 16:
                this.game.handleCommand(key);
                break;
            case 17:
                // Skips the intro by pushing the entry index to 100, so the next scroll paint sees
                // frame >= lineCount when the intro has at most 100 entries and starts level 1.
                // While the border is still growing it only shortens that animation, because that
                // step counts frame up to 120 and then resets it to 0.
                if (key == -7) {
                    this.frame = 100;
                }
                break;
            case 19:
                switch(key) {
                    case -7:
                        this.setNextState(1);
                        break;
                    case -6:
                        // Retries the same level: startLevel with the current level, then restart,
                        // then back to play.
                        this.game.startLevel(this.game.level);
                        this.game.restart();
                        this.setNextState(16);
                }
                break;
            case 20:
                this.handlePauseKey(key);
        }

    }

    /**
     * Per-tick logic for the states that animate on their own; states without a case here do
     * nothing per tick.
     */
    public void update() {
        switch(this.state) {
            case 0:
                // Title: frame cycles 0..7 to drive the blinking prompt while phase is 0.
                if (this.phase == 0) {
                    ++this.frame;
                    this.frame &= 7;
                } else {
                    // A nonzero phase climbs by 6 until it is exactly 30, then opens the menu;
                    // e.g. from 6 it takes four ticks (12, 18, 24, 30).
                    this.phase += 6;
                    if (this.phase == 30) {
                        this.setNextState(1);
                    }
                }
                break;
            case 5:
                ++this.frame;
                this.frame &= 7;
                break;
            case 16:
                this.updatePlay();
                break;
            case 60:
                ++this.frame;
                // Logo hold: frame passes 20 after 21 ticks.
                if (this.frame > 20) {
                    this.setNextState(61);
                }
                break;
            case 61:
                // Footer animation in two halves of six ticks each: phase 0 slides the footer in
                // and phase 1 lets it drift, with frame restarting at 0 between them.
                if (this.phase == 0) {
                    ++this.frame;
                    if (this.frame > 5) {
                        this.phase = 1;
                        this.frame = 0;
                    }
                } else {
                    ++this.frame;
                    if (this.frame > 5) {
                        this.setNextState(62);
                    }
                }
                break;
            case 62:
                // Final logo hold of 20 ticks before the title screen.
                ++this.phase;
                if (this.phase == 20) {
                    this.setNextState(0);
                }
        }

    }

    /**
     * Applies a pending state. frame and phase are zeroed for every new state before its setup
     * runs, so each screen's counters start fresh.
     */
    public void applyStateChange() {
        if (this.nextState >= 0) {
            this.state = this.nextState;
            this.nextState = -1;
            this.frame = 0;
            this.phase = 0;
            switch(this.state) {
                case 0:
                    this.effectSound.playOnce();
                    // The logo images are not drawn from state 0 on, so their references are
                    // dropped.
                    this.titleImage = null;
                    this.footerImage = null;
                    this.menuIndex = 0;
                    GameCanvas.startFlash(50L);
                    break;
                case 1:
                    SoundPlayer.stopCurrent();
                    this.menuIndex = 0;
                    GameCanvas.startPulse();
                    break;
                case 2:
                    this.menuIndex = 0;
                    break;
                case 4:
                    // Loads help entry 10 and wraps its first page into lineBuffer at 110 px so
                    // drawTextPage has rows to show; closeResource releases the stream once it is
                    // loaded.
                    seekResource("/b0", 10);
                    this.dialogText.load(resourceStream);
                    closeResource();
                    this.lineScroll = 0;
                    this.pageIndex = 0;
                    this.dialogText.wrapLine(this.pageIndex, this.lineBuffer, 110, this.font);
                    break;
                case 16:
                    this.game.resumeTimer();
                    this.effectSound.playOnce();
                    break;
                case 17:
                    // Intro story text (entry 12); textOffset restarts the typed row at its left
                    // edge. menuIndex is not reset here, so the scroll relies on it still being 0
                    // from the menu choice.
                    seekResource("/b0", 12);
                    this.dialogText.load(resourceStream);
                    closeResource();
                    this.textOffset = 0;
                    break;
                case 18:
                    SoundPlayer.stopCurrent();
                    // The ending story (entry 9) starts with menuIndex 0, so drawStoryScroll
                    // begins with the growing border.
                    this.menuIndex = 0;
                    seekResource("/b0", 9);
                    this.dialogText.load(resourceStream);
                    closeResource();
                    this.textOffset = 0;
                    break;
                case 19:
                    SoundPlayer.stopCurrent();
                    // Stops the current sound and loops the game-over sound.
                    this.gameOverSound.playLooped();
                    break;
                case 20:
                    // Pause opens with the first item selected.
                    this.menuIndex = 0;
            }
        }

    }

    /**
     * Only records the request; a second call before applyStateChange runs replaces the earlier
     * request.
     */
    public void setNextState(int state) {
        this.nextState = state;
    }

    /**
     * Fills the rectangle through DirectGraphics, whose fillPolygon takes an ARGB color, so the
     * fill can carry an alpha byte. E.g. x 24, width 80, y 40, height 20 give corners 24..103
     * across and 40..60 down. paint must have set directGraphics first.
     */
    public void fillRectPolygon(int x, int y, int width, int height, int color) {
        this.polyX[0] = x;
        this.polyX[1] = x + width - 1;
        this.polyX[2] = x + width - 1;
        this.polyX[3] = x;
        this.polyY[0] = y;
        this.polyY[1] = y;
        this.polyY[2] = y + height;
        this.polyY[3] = y + height;
        this.directGraphics.fillPolygon(this.polyX, 0, this.polyY, 0, 4, color);
    }

    private void drawAboutScreen(Graphics g) {
        // Background first, then nested outlines at 0 and 2 px in two colors; the 1 px ring is
        // redrawn in the background color to leave a gap between them.
        g.setColor(1909567);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(5990025);
        g.drawRect(2, 2, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5);
        g.setColor(35071);
        g.drawRect(0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
        g.setColor(1909567);
        g.drawRect(1, 1, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3);
        g.setColor(16777215);
        int y = 10;
        int offset = 0;

        // Draws eight lines 13 px apart starting at y=10, taking each line's count from
        // lineLengths.
        for(int line = 0; line < 8; ++line) {
            g.drawSubstring(this.copyrightText, offset, this.lineLengths[line], 5, y, 20);
            y += 13;
            // Offsets accumulate, so the third line starts at 9 + 1 = 10 and the fourth at 17.
            offset += this.lineLengths[line];
        }

        this.drawRightSoftKey(g, "返回", 16777215);
    }

    private void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws the current state. Some states also advance counters here, so the number of paints
     * affects their timing.
     */
    public void paint(Graphics g) {
        if (this.directGraphics == null) {
            // The DirectGraphics wrapper is made from the first Graphics painted with and is
            // reused afterwards.
            this.directGraphics = DirectUtils.getDirectGraphics(g);
        }

        g.setFont(this.font);
        switch(this.state) {
            case 0:
                int y;
                int tile;
                int x;
                int count;
                // In the title state menuIndex marks the first paint. That paint lays the full 8×8
                // grid of 16 px tiles (tiles 0..63, row by row), and later paints only redraw
                // tiles 41..46 at y 80, the strip behind the blinking prompt.
                if (this.menuIndex == 0) {
                    y = 0;
                    tile = 0;

                    for(count = 0; count < 8; ++count) {
                        x = 0;

                        for(int column = 0; column < 8; ++tile) {
                            this.menuTiles.drawTile(g, x, y, 0, tile);
                            x += 16;
                            ++column;
                        }

                        y += 16;
                    }
                } else {
                    y = 80;
                    tile = 41;
                    x = 16;

                    for(count = 0; count < 6; ++count) {
                        this.menuTiles.drawTile(g, x, y, 0, tile);
                        x += 16;
                        ++tile;
                    }
                }

                this.menuIndex = 1;
                y = 81;
                // The prompt shows while frame is 0..3 of its 0..7 cycle; it is drawn in black at
                // four 1 px offsets and then in white on top, which gives it an outline.
                if (this.frame < 4) {
                    g.setColor(0);
                    g.drawString("按任意键开始", (GameCanvas.screenWidth >> 1) - 1, y, 17);
                    g.drawString("按任意键开始", (GameCanvas.screenWidth >> 1) + 1, y, 17);
                    g.drawString("按任意键开始", GameCanvas.screenWidth >> 1, y + 1, 17);
                    g.drawString("按任意键开始", GameCanvas.screenWidth >> 1, y - 1, 17);
                    g.setColor(16777215);
                    g.drawString("按任意键开始", GameCanvas.screenWidth >> 1, y, 17);
                }

                // The footer text gets a black copy one pixel right and down, then the white copy;
                // anchor 33 is BOTTOM|HCENTER.
                g.setColor(0);
                g.drawString("游戏站", (GameCanvas.screenWidth >> 1) + 1, GameCanvas.screenHeight - 13, 33);
                g.drawString("www.games.example", (GameCanvas.screenWidth >> 1) + 1, GameCanvas.screenHeight, 33);
                g.setColor(16777215);
                g.drawString("游戏站", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 14, 33);
                g.drawString("www.games.example", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 1, 33);
                break;
            case 1:
                // The menu background is drawn once per visit, on the paint where phase is 0;
                // later paints redraw only the item labels over it.
                if (this.phase == 0) {
                    y = 0;
                    tile = 0;

                    for(count = 0; count < 8; ++count) {
                        x = 0;

                        for(int column = 0; column < 8; ++tile) {
                            this.menuTiles.drawTile(g, x, y, 0, tile);
                            x += 16;
                            ++column;
                        }

                        y += 16;
                    }
                }

                this.phase = 1;
                this.drawMenuItems(g);
                break;
            case 2:
            default:
                break;
            case 3:
                this.drawAboutScreen(g);
                break;
            case 4:
                this.drawTextPage(g);
                break;
            case 5:
                this.drawLevelResult(g);
                break;
            case 16:
                this.drawLevel(g);
                break;
            case 17:
            case 18:
                this.drawStoryScroll(g);
                break;
            case 19:
                this.drawGameOver(g);
                break;
            case 20:
                this.drawPauseMenu(g);
                break;
            case 60:
                this.clearScreen(g, 16777215);
                // Anchor 20 is TOP|LEFT.
                g.drawImage(this.titleImage, 5, 5, 20);
                break;
            case 61:
                this.clearScreen(g, 16777215);
                g.drawImage(this.titleImage, 5, 5, 20);
                if (this.phase == 0) {
                    // Anchor 36 is BOTTOM|LEFT. In phase 0 the footer slides in 26 px per frame,
                    // and its left edge reaches 130 - width at frame 5.
                    g.drawImage(this.footerImage, this.frame * 26 - this.footerImage.getWidth(), GameCanvas.screenHeight, 36);
                } else {
                    // In phase 1 it moves one pixel left per frame and ends at 130 - width - 5,
                    // where state 62 then holds it.
                    g.drawImage(this.footerImage, 130 - this.footerImage.getWidth() - this.frame, GameCanvas.screenHeight, 36);
                }
                break;
            case 62:
                this.clearScreen(g, 16777215);
                g.drawImage(this.titleImage, 5, 5, 20);
                g.drawImage(this.footerImage, 130 - this.footerImage.getWidth() - 5, GameCanvas.screenHeight, 36);
        }

    }

    /**
     * Labels sit 13 px above the bottom edge, 6 px in from the left; the right-hand version
     * anchors at TOP|RIGHT.
     */
    public void drawLeftSoftKey(Graphics g, String label, int color) {
        g.setColor(color);
        g.drawString(label, 6, GameCanvas.screenHeight - 13, 20);
    }

    public void drawRightSoftKey(Graphics g, String label, int color) {
        g.setColor(color);
        g.drawString(label, GameCanvas.screenWidth - 6, GameCanvas.screenHeight - 13, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawPauseMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, GameCanvas.screenHeight - 16, GameCanvas.screenWidth, 16);
        // soundMenuText is split into 6-character slots at offsets 0, 6, 12 and 18; item 1 uses
        // slot 18 instead of 6 while volume is 0.
        int offset = this.menuIndex * 6;
        switch(this.menuIndex) {
            case 1:
                if (SoundPlayer.volume == 0) {
                    offset = 18;
                }
            // Case 1 falls through into this shared drawing code with the adjusted offset.
            default:
                g.setColor(16777096);
                g.drawSubstring(this.soundMenuText, offset, 6, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 14, 17);
                // frame is advanced here in paint, since update has no pause case; it cycles 0..7.
                ++this.frame;
                this.frame &= 7;
                if (this.frame > 4) {
                    g.setColor(16776960);
                }

                // The arrows start 7 px in and move toward the edges as frame grows; e.g. frame 3
                // puts the left pair at x 4 and 6. From frame 5 they turn yellow, and each arrow
                // is drawn twice, 2 px apart.
                offset = 7 - this.frame;
                g.drawString("<", offset, GameCanvas.screenHeight - 13, 20);
                g.drawString("<", offset + 2, GameCanvas.screenHeight - 13, 20);
                g.drawString(">", GameCanvas.screenWidth - offset, GameCanvas.screenHeight - 13, Graphics.TOP | Graphics.RIGHT);
                g.drawString(">", GameCanvas.screenWidth - offset - 2, GameCanvas.screenHeight - 13, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private void drawMenuItems(Graphics g) {
        int y = 52;
        int x = 57;
        y += 2;

        for(int item = 0; item < 4; ++item) {
            g.setColor(0);
            // Each label is four characters starting at item*4. A black copy one pixel right and
            // down is drawn first, then the label in white, or in 0x00CCFF for the selected item.
            // Rows are 14 px apart from y 54.
            g.drawSubstring(this.menuLabels, item << 2, 4, x + 11, y + 1, 20);
            g.setColor(16777215);
            if (this.menuIndex == item) {
                g.setColor(52479);
            }

            g.drawSubstring(this.menuLabels, item << 2, 4, x + 10, y, 20);
            y += 14;
        }

    }

    private void drawTextPage(Graphics g) {
        g.setColor(1909567);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(5990025);
        g.drawRect(2, 2, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5);
        g.setColor(35071);
        g.drawRect(0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
        g.setColor(1909567);
        g.drawRect(1, 1, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3);
        // The arrow hints appear only when a previous or next entry exists; each one is drawn
        // green twice with a black copy between.
        if (this.pageIndex > 0) {
            g.setColor(65280);
            g.drawString("<", 2, GameCanvas.screenHeight >> 1, 36);
            g.drawString("<", 4, GameCanvas.screenHeight >> 1, 36);
            g.setColor(0);
            g.drawString("<", 3, GameCanvas.screenHeight >> 1, 36);
        }

        if (this.pageIndex < this.dialogText.lineCount - 1) {
            g.setColor(65280);
            g.drawString(">", GameCanvas.screenWidth - 3, GameCanvas.screenHeight >> 1, 40);
            g.drawString(">", GameCanvas.screenWidth - 5, GameCanvas.screenHeight >> 1, 40);
            g.setColor(0);
            g.drawString(">", GameCanvas.screenWidth - 4, GameCanvas.screenHeight >> 1, 40);
        }

        g.setColor(16777215);
        // Shows up to eight wrapped rows, 13 px apart, from lineScroll onward, using the breaks
        // that wrapLine wrote into lineBuffer.
        this.dialogText.drawLines(g, 10, 7, this.lineBuffer, 8, this.lineScroll, 13, this.pageIndex);
        // The counter shows the 1-based entry number over the entry count.
        g.drawString("(" + (this.pageIndex + 1) + "/" + this.dialogText.lineCount + ")", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 14, 17);
        this.drawRightSoftKey(g, "返回", 16777215);
    }

    private void handleTextKey(int key) {
        switch(key) {
            case -7:
                this.setNextState(1);
                break;
            case -4:
            case Canvas.KEY_NUM6:
                // Turning a page rewraps the new entry at 110 px into lineBuffer and starts at its
                // first row; at the first or last entry the key is ignored.
                if (this.pageIndex < this.dialogText.lineCount - 1) {
                    ++this.pageIndex;
                    this.lineScroll = 0;
                    this.dialogText.wrapLine(this.pageIndex, this.lineBuffer, 110, this.font);
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (this.pageIndex > 0) {
                    --this.pageIndex;
                    this.lineScroll = 0;
                    this.dialogText.wrapLine(this.pageIndex, this.lineBuffer, 110, this.font);
                }
        }

    }

    private void drawLevelResult(Graphics g) {
        this.clearScreen(g, 0);
        g.setColor(16777215);
        // Level 4 gets the final summary with the total score and, when newRecord is set, a
        // new-record line.
        if (this.game.level == 4) {
            g.drawString("最终关 完成", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 20, 17);
            g.drawString("总得分 " + this.game.finalScore, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
            if (this.game.newRecord) {
                g.setColor(16776960);
                g.drawString("* 新纪录诞生 *", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 20, 17);
            }

            this.drawLeftSoftKey(g, "结束", 65280);
        } else {
            g.drawString("第 " + this.game.level + " 关 完成", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 20, 17);
            this.drawLeftSoftKey(g, "下一关", 65280);
            this.drawRightSoftKey(g, "主菜单", 65280);
        }

    }

    private void drawStoryScroll(Graphics g) {
        // Two steps, selected by menuIndex. Step 0 grows a border box 8 px per paint until its
        // height reaches 120; step 1 types the text one character at a time.
        switch(this.menuIndex) {
            case 0:
                this.clearScreen(g, 542981);
                this.frame += 8;
                g.setColor(65280);
                g.drawRect(4, 4, 119, this.frame);
                if (this.frame >= 120) {
                    this.menuIndex = 1;
                    this.frame = 0;
                }
                break;
            case 1:
                int top = 6;
                int charWidth;
                // frame indexes text entries. Once it is past the last one, the intro (17) starts
                // level 1 in play and the ending (18) returns to the title.
                if (this.frame >= this.dialogText.lineCount) {
                    switch(this.state) {
                        case 17:
                            this.game.startLevel(1);
                            this.game.restart();
                            this.game.phase = 0;
                            this.setNextState(16);
                        default:
                            break;
                        case 18:
                            this.setNextState(0);
                    }

                    return;
                }

                // Eight rows fit 14 px apart, so the screen is cleared only when a new group of
                // eight entries begins (frame 0, 8, 16...) and none of its characters has been
                // drawn yet.
                if (this.frame % 8 + this.phase == 0) {
                    this.clearScreen(g, 542981);
                }

                g.setColor(65280);
                g.drawRect(4, 4, 119, 119);
                g.setColor(16777215);
                int lineHeight = 14;
                // Each character spans two paints, and phase>>1 is its index. On the even paint it
                // is drawn with a '_' cursor after it; on the odd paint it is redrawn, textOffset
                // moves past it and the cursor is erased in the background color.
                charWidth = this.dialogText.drawCharAt(g, this.textOffset + 6, top + this.frame % 8 * lineHeight, this.frame, this.phase >> 1);
                if ((this.phase & 1) == 1) {
                    this.textOffset += charWidth;
                    g.setColor(542981);
                    g.drawChar('_', this.textOffset + 6, top + this.frame % 8 * lineHeight, 20);
                } else {
                    g.drawChar('_', this.textOffset + charWidth + 6, top + this.frame % 8 * lineHeight, 20);
                }

                ++this.phase;
                // The end of the entry is found on an even paint, where drawCharAt returned -1 and
                // the cursor went to textOffset + 5. That spot is erased and the next entry starts
                // at the left edge.
                if (charWidth < 0) {
                    g.setColor(542981);
                    g.drawChar('_', this.textOffset + 5, top + this.frame % 8 * lineHeight, 20);
                    ++this.frame;
                    this.phase = 0;
                    this.textOffset = 0;
                }

                // Only the intro shows the skip label; case 17 falls through into an empty case
                // 18.
                switch(this.state) {
                    case 17:
                        this.drawRightSoftKey(g, "跳过", 16777215);
                    case 18:
                }
        }

    }

    private void drawLevel(Graphics g) {
        this.game.paintGame(g);
    }

    /**
     * Player states 3, 5, 9 and 10 keep a held key working. Any other state releases it.
     */
    private void updatePlay() {
        // The world advances first, so the held-key check uses the player state after this tick.
        this.game.update();
        switch(this.game.player.state) {
            case 3:
            case 5:
            case 9:
            case 10:
                break;
            case 4:
            case 6:
            case 7:
            case 8:
            default:
                this.releaseHeldKey();
        }

    }

    private void drawGameOver(Graphics g) {
        // The banner is drawn only on the first paint after entering the state, because frame is
        // then set to 1; the soft-key bar below is redrawn on every paint.
        if (this.frame == 0) {
            // The box is 80×20, centred horizontally at y 40, and is filled through
            // fillRectPolygon with a rounded outline one pixel larger around it.
            this.fillRectPolygon((GameCanvas.screenWidth >> 1) - 40, 40, 80, 20, 2046754816);
            g.setColor(16777215);
            g.drawRoundRect((GameCanvas.screenWidth >> 1) - 40 - 1, 39, 81, 21, 10, 10);
            g.setColor(16777215);
            g.drawString("游戏结束", GameCanvas.screenWidth >> 1, 42, 17);
        }

        this.frame = 1;
        g.setColor(0);
        g.fillRect(0, GameCanvas.screenHeight - 16, GameCanvas.screenWidth, 16);
        this.drawLeftSoftKey(g, "重新开始", 16777096);
        this.drawRightSoftKey(g, "退出", 16777096);
    }

    public void onResume() {
    }

    public int getHeldKey() {
        // Returns the host's last key, which releaseHeldKey may have replaced with KEY_RELEASED.
        return this.host.lastKey;
    }

    public void releaseHeldKey() {
        // Only positive key codes are cleared; negative codes such as the -1 to -7 keys handled
        // above stay as they are.
        if (this.host.lastKey > 0) {
            this.host.lastKey = GameCanvas.KEY_RELEASED;
        }

    }

    public static void closeResource() {
        // Close errors are ignored, and the field is nulled either way so the next seek starts
        // from a fresh stream.
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
        }

        resourceStream = null;
    }

    public static void openResource(String path) {
        try {
            // Pack header: one unsigned byte holding the entry count, then that many 4-byte
            // offsets. Only the table is kept, the stream is closed at the end, and any read
            // failure is swallowed.
            resourceStream = new DataInputStream("".getClass().getResourceAsStream(path));
            resourceCount = resourceStream.readUnsignedByte();
            resourceOffsets = new int[resourceCount];

            for(int i = 0; i < resourceCount; ++i) {
                resourceOffsets[i] = resourceStream.readInt();
            }
        } catch (Exception e) {
        }

        closeResource();
    }

    public static void seekResource(String path, int index) {
        closeResource();

        try {
            resourceStream = new DataInputStream("".getClass().getResourceAsStream(path));
            // Skips the header (1 byte plus 4 per entry) and the entry's offset; e.g. 14 entries
            // and an offset of 500 skip 1 + 56 + 500 = 557 bytes. On failure the stream is closed
            // and left null.
            resourceStream.skip(1 + (resourceCount << 2) + resourceOffsets[index]);
        } catch (Exception e) {
            closeResource();
        }

    }
}
