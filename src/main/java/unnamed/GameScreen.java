/*
 * Runs the game on one canvas: run() calls tick() and then a blocking repaint about every 50 ms,
 * and tick() latches the keys pressed since the last tick, updates the screen that gameState
 * names, then steps the script interpreter up to 200 times while it is in state 3. paint() draws
 * the same gameState, and overlay screens first paint the screen saved in mapIndex beneath them.
 * Most state is static and shared with BattleScene, ItemMenu and Preferences; newGame() must build
 * the party, battle scene, shop and interpreter before the map, battle or save screens run. Saves
 * write and read the same fields in one fixed order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: the tick loop, the keys, every screen but the battle, the map and the data tables.
 */
public class GameScreen extends Canvas implements Runnable
{

    /**
     * Set by the constructor to the one running canvas.
     */
    static GameScreen instance;

    // Screens of gameState: 0 title, 1 choice, 2 location banner, 3 formations, 4 save slots, 10 story page,
    // 11 dialog, 12 skill list, 15 battle, 18 map, 23 script command 46, 24 prologue, 109 and 112 the shop.
    static int gameState;
    /**
     * The screen an overlay (options, dialog, save slots, splash) paints beneath itself and
     * returns to; closeDialog also tests it for 15, 109 and 112 to keep the script paused.
     */
    static int mapIndex;
    static int elapsed;
    /**
     * tick() only ever increments this; the dialog timeout and the prologue's first-tick setup
     * both compare against it.
     */
    static int timer;

    /**
     * One bit per logical key, so several keys can be OR-ed into pendingKeys, pressedKeys and
     * heldKeys.
     */
    static final int KEY_UP = 1;
    static final int KEY_DOWN = 2;
    static final int KEY_LEFT = 4;
    static final int KEY_RIGHT = 8;
    static final int KEY_CONFIRM = 16;
    static final int KEY_CANCEL = 32;
    static final int KEY_SKILLS = 64;
    static final int KEY_FORMATIONS = 128;
    /**
     * Presses since the last tick, set from the event thread; tick() moves them into pressedKeys
     * and clears this, so a tap shorter than a tick is still seen once.
     */
    static int pendingKeys;
    /**
     * This tick's presses; every is*Pressed test reads only this.
     */
    static int pressedKeys;
    /**
     * Keys down right now; map movement reads this, so holding a direction keeps walking.
     */
    static int heldKeys;

    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Line pitch used for text layouts, such as the prologue height and the story page rows.
     */
    static int fontHeight = smallFont.getHeight();
    static int blackColor = 0;
    static int redColor = 0xff0000;
    static int textColor = 0xffff00;
    static int panelWidth = 240;
    static int menuTop = 60;
    /**
     * ARGB fill for the inside of drawPanel frames; the top byte is the alpha.
     */
    static int frameStyle[] = {0xd0102040};
    static Random random = GraphicsUtil.random;
    /**
     * Maps resource paths to loaded .an bytes or images; loadAction fills it and nothing here
     * removes entries, so each resource is read once.
     */
    static Hashtable resourceCache = new Hashtable();

    static Image tileSet;
    static Image arrowImage;
    static Image itemImage2;
    static Image num1Image;
    static Image battleImage;
    /**
     * Indexes 0 and 1 are the splash backgrounds picked by splashPosition; index 2 is the stage-0
     * picture slid along by splashLength.
     */
    static Image splashImages[] = new Image[3];
    /**
     * In splash stage 0 a countdown of ticks; in stage 5 the prologue's total height in pixels.
     */
    static int splashLength;
    /**
     * In splash stage 0 the background index; in stage 5 the scroll offset in pixels.
     */
    static int splashPosition;
    static int splashStage;
    static Menu prologueText;
    /**
     * drawBar reuses this to show the selected item's count.
     */
    static Menu mainMenu;
    static ItemList leftMenu;
    /**
     * Item ids for leftMenu's rows, looked up by its selected row.
     */
    static byte itemSlots[];

    static Sprite player;
    /**
     * Every sprite on the current map, the player first after enterMap; it is both the collision
     * set for actorAt and the draw order for drawMap.
     */
    static Vector actorList = new Vector();
    /**
     * Sprites waiting to return: once 15 s have passed since their startTime and the hero is off
     * their tile, updateMap makes them visible again in state 1.
     */
    static Vector activeNpcs = new Vector();
    /**
     * The party's hero ids; element 0 chooses the map sprite when a save is loaded.
     */
    static Vector heroList = new Vector();
    /**
     * A second id list, saved and loaded like heroList; newGame seeds it with hero 0 as well.
     */
    static Vector enemyList = new Vector();
    /**
     * Formation ids the formation menu offers; each indexes formationBonuses and formationNames.
     */
    static Vector formationList = new Vector();
    static String animActorName;
    /**
     * Pixel offset subtracted from the map cache and every sprite when drawing.
     */
    static int offsetX;
    static int offsetY;
    /**
     * While true, held direction keys do not move the hero.
     */
    static boolean blocked;
    static boolean inBattle;
    static boolean canSave;
    static boolean canRide;
    /**
     * Lets the player pass blocked tiles in isFree; other sprites and actors still block.
     */
    static boolean flying;
    static boolean fastMode;
    static boolean hasRevive;
    static boolean fireEffect;
    static boolean showHitBoxes;
    static boolean sceneHidden;
    static boolean isTutorialDone;
    static boolean isLoading;
    static boolean isSoundPlaying;
    static boolean soundOn = true;
    static String defaultAction;
    /**
     * Both arrays hold 32 values and are saved and loaded in pairs, flags[i] then counters[i].
     */
    static int flags[] = new int[32];
    static int counters[] = new int[32];
    /**
     * Counts map entries; enterMap raises it once per load.
     */
    static int mapSeed;
    /**
     * Music file under /music/ for every kind except battle; a save stores null as an empty
     * string.
     */
    static String bgmPath;
    /**
     * The one music player; playMusic closes it before opening another.
     */
    static Player audio;

    static String noticeText;
    /**
     * X of the banner text; it slides right 12 px per tick until centred.
     */
    static int noticeX;
    /**
     * Ticks the banner still slides; while above 0 on the banner screen, tick() does not step the
     * script.
     */
    static int noticeTime;
    /**
     * Lines listed under the title on the story page.
     */
    static String chapterNames[];
    static String itemNames[];

    /**
     * Quantity being chosen in the shop; buying says whether the quantity step is active.
     */
    static int buyCount;
    static boolean buying;
    /**
     * Scratch list of item ids; getAvailableItems fills its front, and the shop list maps its row
     * to an item through it, with shopPrices in parallel.
     */
    static byte shopItems[] = new byte[57];
    static int shopPrices[] = new int[57];
    /**
     * The inventory, one count per item id; 57 matches the rows of itemTable and goodNames.
     */
    static int itemCounts[] = new int[57];
    /**
     * Snapshot of itemCounts taken by refreshItems.
     */
    static int displayCounts[] = new int[57];
    /**
     * Formation whose bonuses are currently added to the party's stats, or -1 for none.
     */
    static int activeFormation = -1;
    /**
     * One row of 11 columns per hero, laid out as in heroStats.
     */
    static int unitStats[][];
    /**
     * Per hero: column 1 starts at 100 and levelUp raises it by 100 times each new level; column 0
     * is saved beside it.
     */
    static long experience[][];

    Preferences interpreter;
    BattleScene battleField;
    ItemMenu shop;
    /**
     * The loaded map, or null before any map; null sends the story page back to the banner.
     */
    TileMap collisionMap;
    ItemList dialogPanel;
    ItemList optionMenu;
    ItemList titleMenu;
    ItemList archiveMenu;
    ItemList formationMenu;
    Menu infoBox;
    /**
     * Ends the run loop when set.
     */
    boolean exitRequested;
    /**
     * True when the save slots were opened from the title to load, false when opened to save.
     */
    boolean loadingSave;

    // Script state.
    String notice;
    /**
     * While the script waits in state 4, these name the actors whose move and animation it waits
     * for.
     */
    String moverName;
    String ownerName;
    String mapScript;
    String storyTitle;
    String optionTitle;
    String optionItems[];
    String prologueSource;
    Image bannerTopImage;
    Image bannerBottomImage;
    Image storyImage;
    Image overlayImage;
    int dialogTime;
    boolean canSave2;
    int hitCount;
    int direction;
    int scrollX;
    boolean confirmStep;
    int cursorX;
    int cursorY;
    int lineHeight;
    int menuIndex;
    int menuCount;
    boolean bossActive;
    int pageOffset;
    int listHeight;
    boolean flashActive;
    boolean flashing;
    boolean listChanged;

    // The purse (money and keys) and the hero's spot kept by a save.
    int money;
    int keyCount;
    int cameraX;
    int cameraY;
    /**
     * Filled by loadGame and kept until the loaded script puts the hero back; the live values are
     * player.x, player.y, offsetX, offsetY, cameraX and cameraY.
     */
    int savedX;
    int savedY;
    byte savedFacing;
    int savedOffsetX;
    int savedOffsetY;
    int savedCameraX;
    int savedCameraY;

    // Battle state.
    boolean battlePending;
    boolean eventTriggered;
    boolean eventPending;
    String eventKey;
    boolean learnedSkills[][];
    int expBonus;
    int goldBonus;
    /**
     * Number of item ids getAvailableItems scans.
     */
    int itemCount = 57;
    byte equipSlot;
    int animFrame;
    boolean showItemInfo;
    Object heroDetail;
    Object skillInfo;
    Object pendingBattle;
    byte skillHeroId;
    int blinkTimer;
    boolean levelPending;
    int levelStage;
    int chapterIndex;
    int rewardTimer;
    String downloadUrls[] = {
        "http://localhost/games"
    };

    public GameScreen()
    {
        instance = this;
        tileSet = loadImage("panel", 4, null);
        arrowImage = loadImage("arrow", 4, null);
        // Only the title is ready now; the party, interpreter, shop and battle scene exist only
        // after newGame.
        showTitle();
    }

    public void run()
    {
        // Each pass is one tick followed by a blocking repaint, until exitRequested is set.
        while(!exitRequested)
        {
            long start = System.currentTimeMillis();
            tick();
            repaintNow();
            // Sleeps what is left of a 50 ms frame but at least 5 ms: a 30 ms tick sleeps 20 ms,
            // and a 60 ms tick still sleeps 5 ms.
            long rest = 50 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(rest > 5 ? rest : 5);
            }
            catch(InterruptedException e)
            {
                // An interrupt ends the loop and the thread.
                return;
            }
        }
    }

    void repaintNow()
    {
        repaint();
        // Blocks until paint has run, so this tick's frame is drawn before the next tick starts.
        serviceRepaints();
    }

    // ---------------------------------------------------------------- keys

    protected void keyPressed(int code)
    {
        // A press sets both the one-tick latch and the held mask; unmapped codes give 0 and change
        // nothing.
        int key = keyOf(code);
        pendingKeys |= key;
        heldKeys |= key;
    }

    protected void keyReleased(int code)
    {
        // Release clears only the held bit; a press latched earlier is still seen on the next
        // tick.
        heldKeys &= ~keyOf(code);
    }

    // Arrows and 2/4/6/8 move, fire, 5 and the left soft key confirm, the right soft key and 0 cancel, 1 skills, 3 formations.
    int keyOf(int code)
    {
        // Number keys are checked first, so they keep their fixed meanings on any device; other
        // codes fall through to getGameAction.
        switch(code)
        {
        case KEY_NUM2:
            return KEY_UP;

        case KEY_NUM8:
            return KEY_DOWN;

        case KEY_NUM4:
            return KEY_LEFT;

        case KEY_NUM6:
            return KEY_RIGHT;

        case KEY_NUM5:
        // The raw codes -6 and -7 are matched directly, not through getGameAction.
        case -6:
            return KEY_CONFIRM;

        case KEY_NUM0:
        case -7:
            return KEY_CANCEL;

        case KEY_NUM1:
            return KEY_SKILLS;

        case KEY_NUM3:
            return KEY_FORMATIONS;
        }
        // getGameAction throws IllegalArgumentException for a code that is not a valid key; that
        // is caught, and the code maps to 0.
        try
        {
            switch(getGameAction(code))
            {
            case UP:
                return KEY_UP;

            case DOWN:
                return KEY_DOWN;

            case LEFT:
                return KEY_LEFT;

            case RIGHT:
                return KEY_RIGHT;

            case FIRE:
                return KEY_CONFIRM;
            }
        }
        catch(IllegalArgumentException e)
        {
        }
        // 0 adds no bit, so an unknown key is ignored.
        return 0;
    }

    /**
     * Drops both the latch and this tick's presses, so nothing later in the tick or on the next
     * tick acts on them.
     */
    static void clearPending()
    {
        pendingKeys = 0;
        pressedKeys = 0;
    }

    static boolean isConfirmPressed()
    {
        return (pressedKeys & KEY_CONFIRM) != 0;
    }

    static boolean isCancelPressed()
    {
        return (pressedKeys & KEY_CANCEL) != 0;
    }

    static boolean isLeftPressed()
    {
        return (pressedKeys & KEY_LEFT) != 0;
    }

    static boolean isRightPressed()
    {
        return (pressedKeys & KEY_RIGHT) != 0;
    }

    static boolean isUpPressed()
    {
        return (pressedKeys & KEY_UP) != 0;
    }

    static boolean isDownPressed()
    {
        return (pressedKeys & KEY_DOWN) != 0;
    }

    // ---------------------------------------------------------------- the tick

    void tick()
    {
        // The event thread's presses become this tick's input and the latch starts again, so each
        // press counts in one tick only.
        pressedKeys = pendingKeys;
        pendingKeys = 0;
        GraphicsUtil.tick();
        elapsed++;
        switch(gameState)
        {
        case 0:
            // handleKeys moves the cursor first, so confirm acts on the row shown after this
            // tick's movement.
            titleMenu.handleKeys();
            if(isConfirmPressed())
            {
                chooseTitleEntry(titleMenu.items[titleMenu.getSelectedIndex()]);
            }
            break;

        case 1:
            optionMenu.handleKeys();
            if(isConfirmPressed())
            {
                // Stores the chosen row in the script variable "option", then resumes the script
                // (state 3) on the screen saved in mapIndex.
                Preferences.setVar("option", optionMenu.getSelectedIndex());
                optionMenu = null;
                gameState = mapIndex;
                interpreter.setState(3);
            }
            break;

        case 2:
            if(noticeTime > 0)
            {
                noticeTime--;
                // The banner text stops at the centred position: on the 240 px screen a 100 px
                // string stops at x 70.
                int centre = (240 - smallFont.stringWidth(notice)) / 2;
                noticeX = Math.min(centre, noticeX + 12);
            }
            break;

        case 3:
            updateFormationMenu();
            break;

        case 4:
            updateArchiveMenu();
            break;

        case 10:
            if(isConfirmPressed())
            {
                storyImage = null;
                // The story page returns to the map if one is loaded, else to the banner.
                gameState = collisionMap != null ? 18 : 2;
                interpreter.setState(3);
            }
            break;

        case 11:
            timer++;
            // The timeout applies only when dialogTime is positive; with 0 the dialog waits for
            // confirm or cancel. With dialogTime 40 and timer starting at 0, it closes on the 40th
            // tick.
            if(dialogTime > 0 && timer >= dialogTime || isConfirmPressed() || isCancelPressed())
            {
                closeDialog();
            }
            break;

        case 12:
            battleField.skillMenu.handleKeys();
            // Cancel drops the skill list and the hero stats openSkillList built for it.
            if(isCancelPressed())
            {
                battleField.skillMenu = null;
                BattleScene.heroes = null;
                gameState = 18;
            }
            break;

        case 15:
            battlePending = false;
            // Input reaches the battle only on ticks with a press, but the battle updates every
            // tick.
            if(pressedKeys != 0)
            {
                battleField.updateInput();
            }
            battleField.update();
            break;

        case 18:
            updateMap();
            break;

        case 23:
            // State 23 lasts one tick: it returns to the map and resumes the script.
            gameState = 18;
            interpreter.setState(3);
            break;

        case 24:
            updateSplash();
            break;

        case 109:
            shop.listMenu.handleKeys();
            if(isConfirmPressed())
            {
                // The chosen row becomes filterMode, which updateShopList reads as buy (0) or sell
                // (1).
                shop.filterMode = shop.listMenu.getSelectedIndex();
                shop.openSelectedItem();
            } else
            if(isCancelPressed())
            {
                shop.listMenu = null;
                gameState = 18;
                interpreter.setState(3);
            }
            break;

        case 112:
            updateShopList();
            break;
        }
        // Steps the script only while it is in state 3, at most 200 steps per tick, and not while
        // the banner text is still sliding.
        for(int i = 0; i < 200 && Preferences.state == 3 && !(gameState == 2 && noticeTime > 0); i++)
        {
            interpreter.step();
        }
    }

    void closeDialog()
    {
        dialogPanel = null;
        // Clears the interpreter's waiting flag before the screen switches back.
        Preferences.waiting = false;
        gameState = mapIndex;
        // Over a battle or shop screen the script stays paused; over any other screen it resumes
        // in state 3.
        if(mapIndex != 15 && mapIndex != 109 && mapIndex != 112)
        {
            interpreter.setState(3);
        }
    }

    // ---------------------------------------------------------------- title, new game, game over

    void showTitle()
    {
        Vector entries = new Vector();
        entries.addElement("新游戏");
        // The continue entry appears only when some record store exists.
        if(hasSave())
        {
            entries.addElement("继续游戏");
        }
        entries.addElement("更多游戏");
        String names[] = new String[entries.size()];
        entries.copyInto(names);
        titleMenu = new ItemList(null, names, 0, 170, names.length, 1, 120);
        titleMenu.centerHorizontally();
        titleMenu.showFrame = true;
        gameState = 0;
    }

    void chooseTitleEntry(String entry)
    {
        // Entries are matched by text, since the continue entry may be missing and shift the rows
        // after it.
        if(entry.equals("新游戏"))
        {
            newGame();
            // newGame must come first: it creates the interpreter that loads the starting script.
            interpreter.loadScript("/start.s");
        } else
        if(entry.equals("继续游戏"))
        {
            // Opens the slots in load mode; cancel there goes back to the title.
            openArchiveMenu(true);
        } else
        {
            // Any other entry is the last one; it builds a MainScreen and starts and stops it at
            // once.
            Screen link = new MainScreen(this);
            link.start();
            link.stop();
        }
    }

    void newGame()
    {
        // Six heroes, each row a copy of heroStats, so later stat changes never touch the table.
        unitStats = new int[6][];
        experience = new long[6][2];
        learnedSkills = new boolean[6][32];
        battleField = new BattleScene(this);
        battleField.skillIds = new byte[6][];
        for(int h = 0; h < 6; h++)
        {
            unitStats[h] = new int[11];
            System.arraycopy(heroStats[h], 0, unitStats[h], 0, 11);
            // Column 1 starts at 100; levelUp adds 100 times each new level, making it 300 after
            // level 2.
            experience[h][1] = 100;
            battleField.skillIds[h] = new byte[10];
            for(int s = 0; s < 10; s++)
            {
                // -1 marks an empty slot among each hero's 10 skill slots.
                battleField.skillIds[h][s] = -1;
            }
            // skillCounts is set to -1 before learnSkill adds the starting skills from
            // startSkills.
            battleField.skillCounts[h] = -1;
            for(int s = 0; s < startSkills[h].length; s++)
            {
                // Starting skills pass false; levelUp passes true for skills learned later.
                battleField.learnSkill(h, startSkills[h][s], false);
            }
        }
        // A new array, not a cleared one, holds the fresh inventory.
        itemCounts = new int[57];
        money = 0;
        keyCount = 0;
        activeFormation = -1;
        flying = false;
        heroList.removeAllElements();
        enemyList.removeAllElements();
        formationList.removeAllElements();
        activeNpcs.removeAllElements();
        EffectInfo hero = new EffectInfo();
        hero.id = 0;
        heroList.addElement(hero);
        // Hero 0 is the only member of both lists at the start.
        enemyList.addElement(hero);
        // The map sprite starts as hero 0; loadGame replaces it when the saved party leads with
        // another hero.
        player = new Sprite(0);
        player.name = Sprite.nameTable[0];
        // No map yet, so the story page returns to the banner until enterMap runs.
        collisionMap = null;
        battlePending = false;
        shop = new ItemMenu(this);
        // A new interpreter each game drops any script state left from the last game.
        interpreter = new Preferences(this);
        interpreter.run();
        // The game starts on the banner screen with a blank notice.
        gameState = 2;
        notice = " ";
    }

    // After a lost battle: leaves the battle and goes back to the game's start.
    void gameOver()
    {
        // Marks the battle as fled, then runs its five exit steps (0..4) here within one call.
        battleField.fled = true;
        battleField.beginExit();
        for(int step = 0; step <= 4; step++)
        {
            battleField.exitStep();
        }
        // In state 5 tick() no longer steps the script, so nothing runs behind the title.
        interpreter.setState(5);
        // The music stops because the title plays none.
        if(audio != null)
        {
            audio.close();
            audio = null;
        }
        showTitle();
    }

    // ---------------------------------------------------------------- the map

    void enterMap(String name)
    {
        try
        {
            // If loading fails the constructor throws before the assignment, so the old map and
            // actors stay as they were.
            collisionMap = new TileMap(name);
        }
        catch(IOException e)
        {
            GraphicsUtil.printError(e);
            return;
        }
        // Remembers the script that entered this map; writeSave stores it and loadGame runs it
        // again to rebuild the map.
        mapScript = Preferences.scriptName;
        // The actor list restarts with only the player; other sprites must be added after this
        // call.
        actorList.removeAllElements();
        actorList.addElement(player);
        activeNpcs.removeAllElements();
        mapSeed++;
        refreshView();
        // Kind 1 plays bgmPath; only kind 2 picks the battle tune.
        playMusic(1);
    }

    // Centres the camera on the hero, a tile at a time.
    void refreshView()
    {
        // Top-left tile of a 240x320 view with the hero's tile centre in the middle: with 16 px
        // tiles, x 200 gives (200 + 8 - 120) / 16 = 5. Near the left or top edge the result can be
        // negative.
        collisionMap.col = (player.x + collisionMap.tileWidth / 2 - 120) / collisionMap.tileWidth;
        collisionMap.row = (player.y + collisionMap.tileHeight / 2 - 160) / collisionMap.tileHeight;
        collisionMap.refresh();
    }

    /**
     * isFree at the sprite's current spot.
     */
    boolean placeSprite(Sprite sprite)
    {
        return isFree(sprite, sprite.x, sprite.y);
    }

    // Whether the sprite's foot box fits at x, y: no blocked tile (unless flying) and no other visible actor.
    boolean isFree(Sprite sprite, int x, int y)
    {
        // w and h are the last pixel offsets inside one tile, so the four corner tests cover a
        // one-tile foot box: with 16 px tiles, corners at x and x + 15.
        int w = collisionMap.tileWidth - 1;
        int h = collisionMap.tileHeight - 1;
        if(!(flying && sprite == player) && (collisionMap.isBlocked(x, y) || collisionMap.isBlocked(x + w, y) || collisionMap.isBlocked(x, y + h) || collisionMap.isBlocked(x + w, y + h)))
        {
            return false;
        }
        // Actors are tested with the full tile size, w + 1 by h + 1; flying does not let the hero
        // pass through actors.
        return actorAt(sprite, x, y, w + 1, h + 1) == null;
    }

    Sprite actorAt(Sprite self, int x, int y, int w, int h)
    {
        // Returns the first visible overlapping actor in list order, skipping self; invisible
        // actors never block and cannot be talked to.
        for(int i = 0; i < actorList.size(); i++)
        {
            Sprite other = (Sprite)actorList.elementAt(i);
            if(other != self && other.visible && other.overlaps(x, y, w, h))
            {
                return other;
            }
        }
        return null;
    }

    void setFlyMode(boolean fly)
    {
        flying = fly;
    }

    void updateMap()
    {
        int dir = -1;
        // Movement is read only while the script is in state 5 and blocked is false; up wins over
        // down, down over left and left over right when several are held.
        if(Preferences.state == 5 && !blocked)
        {
            if((heldKeys & KEY_UP) != 0)
            {
                dir = 0;
            } else
            if((heldKeys & KEY_DOWN) != 0)
            {
                dir = 1;
            } else
            if((heldKeys & KEY_LEFT) != 0)
            {
                dir = 2;
            } else
            if((heldKeys & KEY_RIGHT) != 0)
            {
                dir = 3;
            }
        }
        if(dir >= 0)
        {
            // Facing turns even when the move is refused, so pushing into a wall still turns the
            // hero.
            player.facing = (byte)dir;
            // The spot tested is one step of STEP_X or STEP_Y times stepDivisor away in the held
            // direction.
            int nx = player.x + Sprite.STEP_X[dir] * player.stepDivisor;
            int ny = player.y + Sprite.STEP_Y[dir] * player.stepDivisor;
            Sprite other = actorAt(player, nx, ny, collisionMap.tileWidth, collisionMap.tileHeight);
            // An actor in state 1 at that spot is met as a monster instead of being walked into.
            if(other != null && other.state == 1)
            {
                meetMonster(other);
            } else
            if(isFree(player, nx, ny))
            {
                // Sets up one step of movement; the player's update in the loop below carries it
                // out.
                player.moveDir = (byte)dir;
                player.moveStep = 0;
                player.moveDistance = 1;
                player.moving = true;
                player.stayFacing = false;
            }
        }
        // Every actor, the player included, is updated on each map tick.
        for(int i = 0; i < actorList.size(); i++)
        {
            ((Sprite)actorList.elementAt(i)).update(this);
        }
        // The view is re-centred only on ticks with a direction, after the player's update has
        // moved it.
        if(dir >= 0)
        {
            refreshView();
        }
        // Walks backwards so removeElementAt does not skip the next entry.
        for(int i = activeNpcs.size() - 1; i >= 0; i--)
        {
            Sprite npc = (Sprite)activeNpcs.elementAt(i);
            // A sprite returns only after 15000 ms and when its tile would not overlap the hero's.
            if(System.currentTimeMillis() - npc.startTime > 15000 && !npc.overlaps(player.x, player.y, collisionMap.tileWidth, collisionMap.tileHeight))
            {
                npc.state = 1;
                npc.visible = true;
                activeNpcs.removeElementAt(i);
            }
        }
        // State 4 is the script waiting on the map: once the named mover has stopped and the named
        // actor has finished animating, or neither exists, the script resumes in state 3.
        if(Preferences.state == 4)
        {
            Sprite mover = interpreter.findActor(moverName);
            Sprite actor = interpreter.findActor(animActorName);
            if(mover == null || !mover.moving)
            {
                moverName = null;
            }
            if(actor == null || !actor.animating)
            {
                animActorName = null;
            }
            if(moverName == null && animActorName == null)
            {
                interpreter.setState(3);
            }
        } else
        if(Preferences.state == 5)
        {
            // Free roaming: confirm talks, key 1 opens skills, key 3 opens formations, one action
            // per tick in that order.
            if(isConfirmPressed())
            {
                talk();
            } else
            if((pressedKeys & KEY_SKILLS) != 0)
            {
                openSkillList();
            } else
            if((pressedKeys & KEY_FORMATIONS) != 0)
            {
                openFormationMenu();
            }
        }
    }

    // A monster's script runs first; its end starts the random battle (battlePending).
    void meetMonster(Sprite monster)
    {
        // eventKey and eventTriggered record which monster started this.
        eventKey = monster.name;
        eventTriggered = true;
        battlePending = true;
        // When loadScript returns false the battle starts at once with start(0).
        if(!interpreter.loadScript(monster.eventScript))
        {
            battleField.start(0);
        }
    }

    // Confirm on the map: the actor in front runs its script, else the tile in front shows its text.
    void talk()
    {
        // The spot in front is one whole tile away in the facing direction.
        int fx = player.x + Sprite.STEP_X[player.facing] * collisionMap.tileWidth;
        int fy = player.y + Sprite.STEP_Y[player.facing] * collisionMap.tileHeight;
        Sprite other = actorAt(player, fx, fy, collisionMap.tileWidth, collisionMap.tileHeight);
        if(other != null && other.eventScript != null)
        {
            // The actor turns to face the hero unless it keeps its facing or its facing is
            // negative; facing ^ 1 swaps 0 with 1 and 2 with 3, so up turns to down and left to
            // right.
            if(!other.stayFacing && other.facing >= 0)
            {
                other.facing = (byte)(player.facing ^ 1);
            }
            interpreter.loadScript(other.eventScript);
            return;
        }
        // With no actor there, the spot in front is rounded to the nearest tile and looked up in
        // the interpreter's text entries: x 100 with 16 px tiles gives (100 + 8) / 16 = 6.
        String text = interpreter.getEntry((fx + collisionMap.tileWidth / 2) / collisionMap.tileWidth, (fy + collisionMap.tileHeight / 2) / collisionMap.tileHeight);
        if(text != null)
        {
            interpreter.startDialog(text, 0, true, false);
        }
    }

    // The first party hero's skills, outside battle.
    void openSkillList()
    {
        // Fresh ActorStats for every party hero; cancel on the skill list (state 12) clears
        // BattleScene.heroes again.
        BattleScene.heroes = new ActorStats[heroList.size()];
        for(int i = 0; i < heroList.size(); i++)
        {
            BattleScene.heroes[i] = new ActorStats(((EffectInfo)heroList.elementAt(i)).id);
        }
        battleField.showSkillList(0);
    }

    void openFormationMenu()
    {
        String names[] = new String[formationList.size() + 1];
        for(int i = 0; i < formationList.size(); i++)
        {
            int id = ((EffectInfo)formationList.elementAt(i)).id;
            // Each row is the formation's name plus its grade 1..3 from id % 3, with a star on the
            // one in use: id 4 shows grade 2.
            names[i] = formationNames[id] + "第" + (id % 3 + 1) + "层" + (id == activeFormation ? " ＊" : "");
        }
        // The extra last row means no formation.
        names[formationList.size()] = "不用阵法";
        // At most 8 rows show at once.
        formationMenu = new ItemList(null, names, 0, 60, Math.min(names.length, 8), 1, 150);
        formationMenu.centerHorizontally();
        formationMenu.showFrame = true;
        gameState = 3;
    }

    // Using a formation takes the old one's bonuses off and puts the new one's on.
    void updateFormationMenu()
    {
        formationMenu.handleKeys();
        if(isConfirmPressed())
        {
            int index = formationMenu.getSelectedIndex();
            // The old bonuses come off before the new ones go on, so bonuses never stack.
            if(activeFormation >= 0)
            {
                applyStatBonuses(activeFormation, -1);
                activeFormation = -1;
            }
            // The last row only removes the current formation.
            if(index < formationList.size())
            {
                activeFormation = ((EffectInfo)formationList.elementAt(index)).id;
                applyStatBonuses(activeFormation, 1);
            }
        }
        // Confirm or cancel both close the menu; only confirm changes stats.
        if(isConfirmPressed() || isCancelPressed())
        {
            formationMenu = null;
            gameState = 18;
        }
    }

    // Columns 2..8 of a formation are percent bonuses to max HP, max MP, ATK, DEF, MATK, MDEF and SPD of the party; slot -1 is none.
    static void applyStatBonuses(int slot, int sign)
    {
        if(slot < 0)
        {
            return;
        }
        // Stat columns in the order of formationBonuses columns 2..8.
        int columns[] = {6, 7, 2, 3, 9, 10, 4};
        for(int i = 0; i < heroList.size(); i++)
        {
            int stats[] = unitStats[((EffectInfo)heroList.elementAt(i)).id];
            for(int c = 0; c < columns.length; c++)
            {
                int percent = formationBonuses[slot][c + 2];
                // Adding takes a percent of the current value; removing first recovers the value
                // before the bonus by dividing by 100 + percent. Max HP 320 with 10%: adding gives
                // +32, to 352; removing gives base 352 * 10000 / 110 = 32000, then 32000 / 100 *
                // 10 / 100 = 32 comes off.
                int base = sign > 0 ? stats[columns[c]] * 100 : stats[columns[c]] * 100 * 100 / (100 + percent);
                stats[columns[c]] += sign * (base / 100 * percent / 100);
            }
            // Current HP and MP are capped at the new maximums, which matters when a bonus comes
            // off.
            stats[0] = Math.min(stats[0], stats[6]);
            stats[1] = Math.min(stats[1], stats[7]);
        }
    }

    /**
     * Updates one actor, chosen by its index in actorList.
     */
    void step(int actorIndex)
    {
        ((Sprite)actorList.elementAt(actorIndex)).update(this);
    }

    // ---------------------------------------------------------------- script screens

    void updateSplash()
    {
        // timer counts this screen's ticks.
        timer++;
        // Confirm ends either stage at once.
        boolean done = isConfirmPressed();
        if(splashStage == 0)
        {
            // Stage 0 counts splashLength down each tick and ends at 0; background 0 shows while
            // more than 90 ticks remain, then background 1.
            done |= --splashLength <= 0;
            splashPosition = splashLength > 90 ? 0 : 1;
        } else
        if(splashStage == 5)
        {
            // On the first tick the prologue is cleared and limited to 8 visible rows.
            if(timer == 1)
            {
                prologueText.clear();
                prologueText.visibleRows = 8;
            }
            // Each tick scrolls scrollStep pixels; the top line is the offset over lineHeight, and
            // the stage ends once the offset reaches splashLength.
            splashPosition += prologueText.scrollStep;
            prologueText.topLine = splashPosition / prologueText.lineHeight;
            done |= splashPosition >= splashLength;
        }
        if(done)
        {
            // Drops the splash images and text, so the next splash must load its own.
            splashImages = new Image[3];
            prologueText = null;
            Preferences.waiting = false;
            gameState = mapIndex;
            interpreter.setState(3);
        }
    }

    // The prologue's text scrolls until all its lines have passed.
    void wrapPrologueText()
    {
        splashPosition = 0;
        // Height in pixels: the number of lines wrapped at 160 px times the font height, so 12
        // lines at 14 px scroll 168 px.
        splashLength = wrapText(prologueSource, 160).length * fontHeight;
    }

    void showOptionMenu()
    {
        // Remembers the screen underneath, which state 1 paints first and goes back to.
        mapIndex = gameState;
        optionMenu = new ItemList(null, optionItems, 0, 0, optionItems.length, 1, 160);
        optionMenu.centerHorizontally();
        optionMenu.centerVertically();
        optionMenu.showFrame = true;
        gameState = 1;
        // State 4 holds the script until a row is chosen.
        interpreter.setState(4);
    }

    void showConfirmDialog()
    {
        // No title line; row 0 is yes and row 1 is no, stored in "option" when chosen.
        optionTitle = null;
        optionItems = new String[] {
            "是", "否"
        };
        showOptionMenu();
    }

    void setLineHeight(int height)
    {
        lineHeight = height;
    }

    void loadBannerImages()
    {
        bannerTopImage = loadImage("loading1", 4, null);
        bannerBottomImage = loadImage("loading2", 4, null);
    }

    // Refuses the battle's one-hit command while a revive is pending (the only caller, with 4).
    void setTipText(int id)
    {
        interpreter.startDialog("现在无法使用这个命令", 0, true, false);
        // mapIndex 15 makes the dialog paint over the battle and keeps closeDialog from resuming
        // the script.
        mapIndex = 15;
    }

    void playMusic(int kind)
    {
        // The old player closes first even when nothing new plays, so sound off or a null path
        // leaves silence.
        if(audio != null)
        {
            audio.close();
            audio = null;
        }
        String name = kind == 2 ? "battle.mid" : bgmPath;
        if(!soundOn || name == null)
        {
            return;
        }
        try
        {
            audio = Manager.createPlayer(getClass().getResourceAsStream("/music/" + name), "audio/midi");
            // A loop count of -1 repeats without end.
            audio.setLoopCount(-1);
            audio.start();
        }
        catch(Exception e)
        {
            // A failed load leaves audio null, so the next call has nothing to close.
            GraphicsUtil.printError(e);
            audio = null;
        }
    }

    // ---------------------------------------------------------------- the shop

    void openMedicineShop()
    {
        openShop(0);
    }

    void openEquipmentShop()
    {
        openShop(1);
    }

    void openShop(int mode)
    {
        // mode 0 comes from openMedicineShop and 1 from openEquipmentShop.
        shop.mode = mode;
        shop.openStoreMenu();
        // The script waits while the shop is open; cancel on its first list (state 109) resumes
        // it.
        interpreter.setState(4);
    }

    void refreshItems()
    {
        // displayCounts becomes a snapshot of the inventory.
        System.arraycopy(itemCounts, 0, displayCounts, 0, itemCounts.length);
    }

    // Up and down pick, confirm starts counting, left and right change the count, confirm buys or sells it.
    void updateShopList()
    {
        ItemList list = shop.itemMenu;
        // Read before handleKeys, but only the quantity step uses them, and there the cursor does
        // not move.
        int item = shopItems[list.getSelectedIndex()];
        int price = shopPrices[list.getSelectedIndex()];
        if(!buying)
        {
            list.handleKeys();
            if(isConfirmPressed())
            {
                buying = true;
                buyCount = 1;
            } else
            if(isCancelPressed())
            {
                shop.itemMenu = null;
                gameState = 109;
            }
            return;
        }
        // Selling allows at most what is owned and buying up to 99; left and right step by one
        // within 1..most.
        int most = shop.filterMode == 1 ? itemCounts[item] : 99;
        if(isLeftPressed() && buyCount > 1)
        {
            buyCount--;
        }
        if(isRightPressed() && buyCount < most)
        {
            buyCount++;
        }
        if(isCancelPressed())
        {
            buying = false;
        } else
        if(isConfirmPressed())
        {
            buying = false;
            if(shop.filterMode == 0)
            {
                // A purchase is paid in full or not at all: 5 at price 20 needs 100 money,
                // otherwise a dialog refuses it and nothing changes.
                if(price * buyCount > money)
                {
                    interpreter.startDialog("银两不足", 0, true, false);
                    return;
                }
                money -= price * buyCount;
                itemCounts[item] += buyCount;
            } else
            {
                money += price * buyCount;
                itemCounts[item] -= buyCount;
            }
            interpreter.syncMoney();
            // The list is rebuilt after each trade and can shrink when a sold item runs out, so
            // the cursor goes back to the same row or to the last one.
            int selected = list.getSelectedIndex();
            shop.openSelectedItem();
            if(shop.itemMenu != null && gameState == 112)
            {
                shop.itemMenu.select(Math.min(selected, shop.itemMenu.items.length - 1));
            }
        }
    }

    // ---------------------------------------------------------------- saves

    static boolean hasSave()
    {
        // Any record store counts, whatever its name or content; the slot labels check each store
        // on its own.
        String stores[] = RecordStore.listRecordStores();
        return stores != null && stores.length > 0;
    }

    void showArchiveMenu()
    {
        interpreter.setState(4);
        openArchiveMenu(false);
    }

    void openArchiveMenu(boolean load)
    {
        loadingSave = load;
        // Three slots, kept in the record stores named "save" plus 0, 1 or 2.
        String names[] = new String[3];
        for(int i = 0; i < 3; i++)
        {
            // A slot gets the empty mark when readSave finds no record.
            names[i] = "存档" + (i + 1) + (readSave(i) == null ? "  （空）" : "");
        }
        archiveMenu = new ItemList(null, names, 0, 110, 3, 1, 140);
        archiveMenu.centerHorizontally();
        archiveMenu.showFrame = true;
        // Only save mode records the screen underneath; load mode paints the title beneath the
        // slots and goes back to it.
        if(!load)
        {
            mapIndex = gameState;
        }
        gameState = 4;
    }

    void updateArchiveMenu()
    {
        archiveMenu.handleKeys();
        int slot = archiveMenu.getSelectedIndex();
        if(isCancelPressed())
        {
            archiveMenu = null;
            if(loadingSave)
            {
                gameState = 0;
            } else
            {
                gameState = mapIndex;
                interpreter.setState(3);
            }
        } else
        if(isConfirmPressed())
        {
            if(loadingSave)
            {
                byte data[] = readSave(slot);
                // An empty slot ignores confirm in load mode.
                if(data != null)
                {
                    archiveMenu = null;
                    loadGame(data);
                }
            } else
            {
                archiveMenu = null;
                // gameState is restored before the save and the success dialog.
                gameState = mapIndex;
                writeSave(slot);
                interpreter.startDialog("存档成功", 0, true, false);
            }
        }
    }

    byte[] readSave(int slot)
    {
        try
        {
            // Opening with false never creates a store; a missing store or record throws and
            // yields null. Record 1 holds the whole save.
            RecordStore store = RecordStore.openRecordStore("save" + slot, false);
            byte data[] = store.getRecord(1);
            store.closeRecordStore();
            return data;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    void writeSave(int slot)
    {
        try
        {
            // The field order here must match loadGame exactly; a new field must go in at the same
            // place in both.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The varCount script variables come first, then the text entries as a count and x, y,
            // text triples.
            for(int i = 0; i < Preferences.varCount; i++)
            {
                out.writeInt(Preferences.varValues[i]);
            }
            out.writeInt(interpreter.entries.size());
            for(int i = 0; i < interpreter.entries.size(); i++)
            {
                TextEntry entry = (TextEntry)interpreter.entries.elementAt(i);
                out.writeInt(entry.x);
                out.writeInt(entry.y);
                out.writeUTF(entry.text);
            }
            for(int h = 0; h < 6; h++)
            {
                for(int c = 0; c < 11; c++)
                {
                    out.writeInt(unitStats[h][c]);
                }
                out.writeLong(experience[h][0]);
                out.writeLong(experience[h][1]);
                // Each hero's skill slots are written raw, 10 bytes, and readFully reads back the
                // same length.
                out.write(battleField.skillIds[h]);
                out.writeByte(battleField.skillCounts[h]);
                for(int s = 0; s < 32; s++)
                {
                    out.writeBoolean(learnedSkills[h][s]);
                }
            }
            for(int i = 0; i < itemCounts.length; i++)
            {
                out.writeInt(itemCounts[i]);
            }
            out.writeInt(money);
            out.writeInt(keyCount);
            writeIds(out, heroList);
            writeIds(out, enemyList);
            writeIds(out, formationList);
            out.writeInt(activeFormation);
            for(int i = 0; i < 32; i++)
            {
                out.writeInt(flags[i]);
                out.writeInt(counters[i]);
            }
            out.writeUTF(mapScript);
            // writeUTF cannot take null, so a missing music path is stored as an empty string.
            out.writeUTF(bgmPath == null ? "" : bgmPath);
            out.writeInt(player.x);
            out.writeInt(player.y);
            out.writeByte(player.facing);
            out.writeInt(offsetX);
            out.writeInt(offsetY);
            out.writeInt(cameraX);
            out.writeInt(cameraY);
            byte data[] = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save" + slot, true);
            // A new store gets its first record with addRecord; an existing store has record 1
            // overwritten.
            if(store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            } else
            {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            // Failures are printed and not rethrown.
            GraphicsUtil.printError(e);
        }
    }

    static void writeIds(DataOutputStream out, Vector list)
        throws IOException
    {
        // The count first, then each id as an int, which readIds reads back the same way.
        out.writeInt(list.size());
        for(int i = 0; i < list.size(); i++)
        {
            out.writeInt(((EffectInfo)list.elementAt(i)).id);
        }
    }

    static void readIds(DataInputStream in, Vector list)
        throws IOException
    {
        // Clears the list first, so the saved list replaces it rather than adding to it.
        list.removeAllElements();
        for(int n = in.readInt(); n > 0; n--)
        {
            EffectInfo info = new EffectInfo();
            info.id = in.readInt();
            list.addElement(info);
        }
    }

    // Reads a save back and runs its map's script, whose command 7 puts the hero back on the saved spot.
    void loadGame(byte data[])
    {
        // newGame first rebuilds every array and object the save is read into, so fields the save
        // does not hold get new-game values.
        newGame();
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for(int i = 0; i < Preferences.varCount; i++)
            {
                Preferences.varValues[i] = in.readInt();
            }
            for(int n = in.readInt(); n > 0; n--)
            {
                // setEntry adds each saved text entry back to the interpreter.
                interpreter.setEntry(in.readInt(), in.readInt(), in.readUTF());
            }
            for(int h = 0; h < 6; h++)
            {
                for(int c = 0; c < 11; c++)
                {
                    unitStats[h][c] = in.readInt();
                }
                experience[h][0] = in.readLong();
                experience[h][1] = in.readLong();
                // Fills the 10-byte slot array newGame created for this hero.
                in.readFully(battleField.skillIds[h]);
                battleField.skillCounts[h] = in.readByte();
                for(int s = 0; s < 32; s++)
                {
                    learnedSkills[h][s] = in.readBoolean();
                }
            }
            for(int i = 0; i < itemCounts.length; i++)
            {
                itemCounts[i] = in.readInt();
            }
            money = in.readInt();
            keyCount = in.readInt();
            readIds(in, heroList);
            readIds(in, enemyList);
            readIds(in, formationList);
            activeFormation = in.readInt();
            for(int i = 0; i < 32; i++)
            {
                flags[i] = in.readInt();
                counters[i] = in.readInt();
            }
            // The map script is held back and loaded last, after every field is read.
            String script = in.readUTF();
            bgmPath = in.readUTF();
            // The hero's spot goes into the saved fields, since the player is placed only once the
            // script has built the map.
            savedX = in.readInt();
            savedY = in.readInt();
            savedFacing = in.readByte();
            savedOffsetX = in.readInt();
            savedOffsetY = in.readInt();
            savedCameraX = in.readInt();
            savedCameraY = in.readInt();
            // The lead party hero picks the map sprite; hero 0 keeps the one newGame made.
            int hero = ((EffectInfo)heroList.elementAt(0)).id;
            if(hero != 0)
            {
                player = new Sprite(hero);
                player.name = Sprite.nameTable[hero];
            }
            // pendingRestore is set before the script loads, so the interpreter can tell this load
            // is a restore.
            interpreter.pendingRestore = true;
            interpreter.loadScript(script);
        }
        catch(IOException e)
        {
            GraphicsUtil.printError(e);
        }
    }

    // ---------------------------------------------------------------- heroes and items

    void levelUp(int hero)
    {
        int stats[] = unitStats[hero];
        // The level, column 8, goes up first so skillLevels is matched against the new level.
        stats[8]++;
        for(int c = 0; c < 11; c++)
        {
            // Growth for current HP, MP and level is 0; current HP and MP are then refilled to the
            // new maximums.
            stats[c] += heroGrowth[hero][c];
        }
        stats[0] = stats[6];
        stats[1] = stats[7];
        // The threshold grows by 100 times the new level: from 100, reaching level 2 makes it 300
        // and level 3 makes it 600.
        experience[hero][1] += 100 * stats[8];
        // Every skillLevels entry for this hero at exactly the new level is learned; rising two
        // levels takes two calls.
        for(int i = 0; i < skillLevels.length; i++)
        {
            if(skillLevels[i][0] == hero && skillLevels[i][2] == stats[8])
            {
                battleField.learnSkill(hero, skillLevels[i][1], true);
            }
        }
    }

    byte[] getAvailableItems()
    {
        int count = 0;
        // Collects owned item ids, in id order, into the front of shopItems, which the shop list
        // also reads, then copies them out; gives null when nothing is owned.
        for(int i = 0; i < itemCount; i++)
        {
            if(itemCounts[i] > 0)
            {
                shopItems[count++] = (byte)i;
            }
        }
        if(count == 0)
        {
            return null;
        }
        byte items[] = new byte[count];
        System.arraycopy(shopItems, 0, items, 0, count);
        return items;
    }

    // Columns 3 and 4 restore HP and MP; an item for the whole party (5, 7) is counted once, by its caller.
    void useItem(int hero, int item)
    {
        int stats[] = unitStats[hero];
        // Restores are capped at the maximums: 100 HP on a hero at 280 of 300 heals 20.
        stats[0] = Math.min(stats[6], stats[0] + getItemStat(item, 3));
        stats[1] = Math.min(stats[7], stats[1] + getItemStat(item, 4));
        int use = getItemStat(item, 2);
        if(use != 5 && use != 7)
        {
            itemCounts[item]--;
        }
    }

    static int getItemStat(int item, int column)
    {
        return itemTable[item][column];
    }

    static int getActorValue(int actor, int column)
    {
        return unitTable[actor][column];
    }

    // ---------------------------------------------------------------- loaders

    static Image loadImage(String name, int kind, String palette)
    {
        // Without a palette the image comes from /pic/<name>.p; with one, the same .p is
        // recoloured from /pic/<palette>.pal.
        if(palette == null)
        {
            return GraphicsUtil.loadPngResource("/pic/" + name + ".p");
        }
        return GraphicsUtil.loadPngWithPalette("/pic/" + name + ".p", "/pic/" + palette + ".pal");
    }

    // Reads /action/<anName>.an and its images /action/<png>.p, keeping both in resourceCache under those paths.
    static SpriteSheet loadAction(String anName, String pngNames[], String palNames[])
    {
        try
        {
            String key = "/action/" + anName + ".an";
            byte data[] = (byte[])resourceCache.get(key);
            if(data == null)
            {
                data = GraphicsUtil.readAllBytes(GameScreen.class.getResourceAsStream(key));
                resourceCache.put(key, data);
            }
            Image images[] = new Image[pngNames.length];
            for(int i = 0; i < pngNames.length; i++)
            {
                String png = "/action/" + pngNames[i] + ".p";
                images[i] = (Image)resourceCache.get(png);
                if(images[i] == null)
                {
                    // With palettes, palNames[i] pairs with pngNames[i], so both arrays need the
                    // same length.
                    images[i] = palNames == null ? GraphicsUtil.loadPngResource(png) : GraphicsUtil.loadPngWithPalette(png, "/action/" + palNames[i] + ".pal");
                    resourceCache.put(png, images[i]);
                }
            }
            return new SpriteSheet(data, images);
        }
        catch(IOException e)
        {
            // A read failure is printed and gives null instead of an exception.
            GraphicsUtil.printError(e);
            return null;
        }
    }

    // Splits at '\n' and wherever a line would be wider than width pixels.
    static String[] wrapText(String text, int width)
    {
        Vector lines = new Vector();
        String paragraphs[] = GraphicsUtil.splitString(text, '\n');
        for(int p = 0; p < paragraphs.length; p++)
        {
            String line = paragraphs[p];
            int start = 0;
            // Grows each line one character at a time; when the span from start gets wider than
            // width, the line ends before the last character, which starts the next line. A single
            // character is never split off, so one too-wide character stays on its own line.
            for(int end = start + 1; end <= line.length(); end++)
            {
                if(end - start > 1 && smallFont.substringWidth(line, start, end - start) > width)
                {
                    lines.addElement(line.substring(start, end - 1));
                    start = end - 1;
                }
            }
            // The rest of the paragraph, possibly empty, becomes its last line, so a blank
            // paragraph still counts as one line.
            lines.addElement(line.substring(start));
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // ---------------------------------------------------------------- drawing helpers

    static void drawClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h)
    {
        GraphicsUtil.drawRotatedClipped(g, img, srcX, srcY, w, h, 0, x, y);
    }

    // The image holds the digits 0..9 side by side.
    static void drawNumber(Graphics g, Image img, int value, int x, int y, int gap)
    {
        // Only the magnitude is drawn; no sign ever shows.
        String digits = String.valueOf(Math.abs(value));
        int w = img.getWidth() / 10;
        for(int i = 0; i < digits.length(); i++)
        {
            // Digit d is cut from x = d * w: in a 100 px image each digit is 10 px wide and 7
            // starts at 70.
            drawClipped(g, img, x + i * (w + gap), y, (digits.charAt(i) - '0') * w, 0, w, img.getHeight());
        }
    }

    static void drawOutlinedString(Graphics g, String text, int x, int y, int outlineColor, int color, Font font)
    {
        // Resets the clip to the full 240x320 screen first, so an earlier clip cannot cut the
        // text.
        g.setClip(0, 0, 240, 320);
        g.setFont(font);
        GraphicsUtil.drawOutlinedText(g, text, x, y, color, outlineColor, (byte)0);
    }

    static void drawPanel(Graphics g, Image img, int x, int y, int w, int h, int style, boolean flag)
    {
        // Always draws with 5 px pieces and the shared frameStyle fill.
        drawPanelFrame(g, img, 5, x, y, w, h, style, frameStyle);
    }

    // A border of piece-sized cells from the image's 3x3 grid; fill[0], when given, is the inside's ARGB colour.
    static void drawPanelFrame(Graphics g, Image img, int piece, int x, int y, int w, int h, int style, int fill[])
    {
        if(fill != null)
        {
            // The fill covers only the inside, inset one piece on each side.
            GraphicsUtil.fillRectAlpha(g, fill[0], x + piece, y + piece, w - 2 * piece, h - 2 * piece);
        }
        // Edges repeat the middle pieces of the top, bottom and side rows, the last one cut short:
        // w 23 with 5 px pieces draws 5, 5 and 3 px.
        for(int i = piece; i < w - piece; i += piece)
        {
            int len = Math.min(piece, w - piece - i);
            GraphicsUtil.drawRotatedClipped(g, img, piece, 0, len, piece, 0, x + i, y);
            GraphicsUtil.drawRotatedClipped(g, img, piece, 2 * piece, len, piece, 0, x + i, y + h - piece);
        }
        for(int i = piece; i < h - piece; i += piece)
        {
            int len = Math.min(piece, h - piece - i);
            GraphicsUtil.drawRotatedClipped(g, img, 0, piece, piece, len, 0, x, y + i);
            GraphicsUtil.drawRotatedClipped(g, img, 2 * piece, piece, piece, len, 0, x + w - piece, y + i);
        }
        // Corners go on last, over the ends of the edges.
        GraphicsUtil.drawRotatedClipped(g, img, 0, 0, piece, piece, 0, x, y);
        GraphicsUtil.drawRotatedClipped(g, img, 2 * piece, 0, piece, piece, 0, x + w - piece, y);
        GraphicsUtil.drawRotatedClipped(g, img, 0, 2 * piece, piece, piece, 0, x, y + h - piece);
        GraphicsUtil.drawRotatedClipped(g, img, 2 * piece, 2 * piece, piece, piece, 0, x + w - piece, y + h - piece);
        g.setClip(0, 0, 240, 320);
    }

    // The battle's item list: its header image, the list and the chosen item's count.
    void drawBar(Graphics g, int y, int rows)
    {
        g.setClip(0, 0, 240, 320);
        g.drawImage(battleImage, 0, y, 20);
        // The frame starts 8 px above the list and is rows * cellHeight - 16 tall.
        drawPanel(g, tileSet, 8, leftMenu.originY - 8, 224, rows * leftMenu.cellHeight - 16, 0, false);
        leftMenu.paint(g);
        // Shows the count of the item in the selected row, looked up through itemSlots.
        mainMenu.text = "数量：" + itemCounts[itemSlots[leftMenu.getSelectedIndex()]];
        mainMenu.clear();
        mainMenu.draw(g, 120, leftMenu.originY, 0xffffff, 0, false);
    }

    // ---------------------------------------------------------------- painting

    protected void paint(Graphics g)
    {
        paintState(g, gameState);
    }

    void paintState(Graphics g, int state)
    {
        // Each state paints the whole screen; overlay states recurse into paintState for the
        // screen beneath them.
        g.setClip(0, 0, 240, 320);
        g.setFont(smallFont);
        switch(state)
        {
        case 0:
            g.setColor(0x101830);
            g.fillRect(0, 0, 240, 320);
            titleMenu.paintWindow(g);
            break;

        case 1:
            paintState(g, mapIndex);
            if(optionTitle != null)
            {
                // The title sits 30 px above the option menu.
                drawOutlinedString(g, optionTitle, (240 - smallFont.stringWidth(optionTitle)) / 2, optionMenu.originY - 30, 0, 0xffffff, smallFont);
            }
            optionMenu.paintWindow(g);
            break;

        case 2:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if(bannerTopImage != null)
            {
                g.drawImage(bannerTopImage, 0, 0, 20);
            }
            if(bannerBottomImage != null)
            {
                g.drawImage(bannerBottomImage, 0, 160, 20);
            }
            if(notice != null)
            {
                drawOutlinedString(g, notice, noticeX, 152, 0, 0xffffff, smallFont);
            }
            break;

        case 3:
            drawMap(g);
            formationMenu.paintWindow(g);
            break;

        case 4:
            // Load mode paints the title beneath the slots; save mode paints the screen they were
            // opened from.
            paintState(g, loadingSave ? 0 : mapIndex);
            archiveMenu.paintWindow(g);
            break;

        case 10:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            drawOutlinedString(g, storyTitle, (240 - smallFont.stringWidth(storyTitle)) / 2, 20, 0, 0xffff00, smallFont);
            int top = 50;
            if(storyImage != null)
            {
                g.drawImage(storyImage, (240 - storyImage.getWidth()) / 2, top, 20);
                top += storyImage.getHeight() + 10;
            }
            for(int i = 0; i < chapterNames.length; i++)
            {
                drawOutlinedString(g, chapterNames[i], 20, top + i * (fontHeight + 2), 0, 0xffffff, smallFont);
            }
            break;

        case 11:
            // A dialog paints its background screen first, unless that screen is 11 itself, which
            // would recurse without end.
            if(mapIndex != 11)
            {
                paintState(g, mapIndex);
            }
            dialogPanel.paintWindow(g);
            break;

        case 12:
            drawMap(g);
            battleField.skillMenu.paintWindow(g);
            // The description and MP cost follow the skill in the selected row for hero
            // skillHeroId.
            int skill = battleField.skillIds[skillHeroId][battleField.skillMenu.getSelectedIndex()];
            drawPanel(g, tileSet, 20, 160, 200, 58, 0, false);
            new Menu(Effect.skillDescriptions[skill], 180, 167, fontHeight, 1, smallFont).draw(g, 30, 167, 0xefef, 0, true);
            drawOutlinedString(g, "耗费法力:" + battleField.skillCost(skill), 30, 197, 0, 0xffff00, smallFont);
            break;

        case 15:
            battleField.drawScene(g);
            break;

        case 18:
        case 23:
            drawMap(g);
            break;

        case 24:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if(splashStage == 5)
            {
                // Centred on the 240 px width by lineLimit.
                prologueText.draw(g, (240 - prologueText.lineLimit) / 2, prologueText.originY, 0xffffff, 0, true);
            } else
            {
                // Here splashPosition is the background index, 0 or 1.
                if(splashImages[splashPosition] != null)
                {
                    g.drawImage(splashImages[splashPosition], 0, 0, 20);
                }
                if(splashStage == 0)
                {
                    // Stage 0's third picture moves left as splashLength counts down.
                    g.drawImage(splashImages[2], 20 + splashLength, 250, 20);
                }
            }
            break;

        case 109:
            drawMap(g);
            shop.listMenu.paintWindow(g);
            break;

        case 112:
            drawMap(g);
            shop.itemMenu.paintWindow(g);
            // The quantity shows only while one is being chosen.
            String purse = "银两：" + money + (buying ? "    数量：" + buyCount : "");
            drawPanel(g, tileSet, 0, 280, 240, 40, 0, false);
            drawOutlinedString(g, purse, 12, 292, 0, 0xffffff, smallFont);
            break;
        }
    }

    void drawMap(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // With no map, or a hidden scene, the screen stays black.
        if(collisionMap == null || sceneHidden)
        {
            return;
        }
        // The cached map image is rebuilt when it has been dropped.
        if(collisionMap.mapCache == null)
        {
            collisionMap.refresh();
        }
        g.drawImage(collisionMap.mapCache, -offsetX, -offsetY, 20);
        for(int i = 0; i < actorList.size(); i++)
        {
            Sprite sprite = (Sprite)actorList.elementAt(i);
            if(sprite.visible)
            {
                // Each sprite is anchored at the middle of its tile's bottom edge, shifted by the
                // view offset.
                sprite.posX = sprite.x + collisionMap.tileWidth / 2 - offsetX;
                sprite.posY = sprite.y + collisionMap.tileHeight - offsetY;
                sprite.draw(g);
            }
        }
        g.setClip(0, 0, 240, 320);
        // A flash lasts one frame: the flag is cleared as the white screen is drawn.
        if(flashActive)
        {
            flashActive = false;
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 320);
        }
    }

    // ---------------------------------------------------------------- tables

    // Heroes: 0 HP, 1 MP, 2 ATK, 3 DEF, 4 SPD, 5 special points, 6 max HP, 7 max MP, 8 level, 9 MATK, 10 MDEF.
    static final int heroStats[][] = {
        {320, 80, 40, 20, 12, 0, 320, 80, 1, 30, 15},
        {260, 120, 30, 15, 14, 0, 260, 120, 1, 40, 20},
        {240, 150, 25, 12, 15, 0, 240, 150, 1, 45, 25},
        {300, 90, 38, 18, 11, 0, 300, 90, 1, 28, 15},
        {280, 60, 42, 22, 10, 0, 280, 60, 1, 20, 12},
        {290, 70, 36, 20, 13, 0, 290, 70, 1, 25, 14}
    };
    /**
     * Added to each hero's stats per level, in heroStats' columns.
     */
    static final int heroGrowth[][] = {
        {0, 0, 6, 3, 1, 0, 40, 10, 0, 4, 2},
        {0, 0, 4, 2, 1, 0, 30, 15, 0, 6, 3},
        {0, 0, 3, 2, 1, 0, 28, 18, 0, 7, 3},
        {0, 0, 5, 3, 1, 0, 36, 12, 0, 4, 2},
        {0, 0, 6, 4, 1, 0, 38, 8, 0, 3, 2},
        {0, 0, 5, 3, 1, 0, 35, 9, 0, 4, 2}
    };
    /**
     * Skill ids each hero knows at the start, indexes into Effect's tables and
     * BattleScene.skillTable.
     */
    static final byte startSkills[][] = {
        {0, 3}, {2, 4}, {3, 6}, {8}, {11}, {12}
    };
    // Hero, skill, the level that teaches it.
    static final byte skillLevels[][] = {
        {0, 1, 2}, {0, 24, 3}, {0, 7, 4}, {1, 9, 2}, {1, 5, 3}, {2, 5, 2}, {2, 10, 3}, {3, 14, 2}, {4, 17, 2}, {5, 28, 2}
    };
    // Battle units: 1 effect sheet (1..10, 0 none), 2 HP, 3 MP, 4 ATK, 5 DEF, 6 SPD, 7 MATK, 8 MDEF.
    static final int unitTable[][] = {
        {0, 1, 0, 0, 40, 0, 0, 0, 0},
        {0, 0, 0, 0, 30, 0, 0, 0, 0},
        {0, 3, 0, 0, 25, 0, 0, 0, 0},
        {0, 0, 0, 0, 38, 0, 0, 0, 0},
        {0, 0, 0, 0, 42, 0, 0, 0, 0},
        {0, 0, 0, 0, 36, 0, 0, 0, 0},
        {0, 2, 250, 200, 26, 15, 8, 26, 15},
        {0, 0, 80, 30, 22, 8, 7, 18, 8},
        {0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 300, 100, 45, 20, 14, 30, 15}
    };
    // 0 element 1..3, 1 grade, 2..8 percent to HP, MP, ATK, DEF, MATK, MDEF, SPD, 9 morale break, 10 MP per turn.
    static final int formationBonuses[][] = {
        {1, 1, 10, 0, 5, 0, 0, 0, 0, 5, 2},
        {1, 2, 15, 0, 10, 0, 0, 0, 5, 8, 3},
        {1, 3, 20, 0, 15, 5, 0, 0, 10, 10, 4},
        {2, 1, 0, 10, 0, 5, 10, 5, 0, 5, 2},
        {2, 2, 0, 15, 0, 10, 15, 10, 0, 8, 3},
        {2, 3, 5, 20, 0, 15, 20, 15, 0, 10, 4},
        {3, 1, 10, 10, 0, 10, 0, 10, 0, 5, 2},
        {3, 2, 15, 15, 5, 15, 5, 15, 0, 8, 3},
        {3, 3, 20, 20, 10, 20, 10, 20, 5, 10, 4},
        {1, 1, 5, 5, 5, 5, 5, 5, 5, 3, 1},
        {2, 1, 5, 5, 5, 5, 5, 5, 5, 3, 1}
    };
    /**
     * Indexed by formation id; ids 0..8 are three grades per element.
     */
    static final String formationNames[] = {
        "风阵", "风阵", "风阵", "火阵", "火阵", "火阵", "水阵", "水阵", "水阵", "鹤翼阵", "鱼鳞阵"
    };
    static final String fleeTexts[] = {
        "逃跑失败！", "这场战斗无法逃跑！"
    };
    /**
     * Row 0 buys and row 1 sells, matching filterMode.
     */
    static final String medicineShopMenu[] = {
        "购买药品", "出售药品"
    };
    static final String equipmentShopMenu[] = {
        "购买装备", "出售装备"
    };
    /**
     * Indexed by item id: 57 names for itemTable's 57 rows.
     */
    static final String goodNames[] = {
        "金创药", "止血散", "大还丹", "回春丹", "清心丸", "凝神散", "九转丹", "百草露", "醒神香", "人参",
        "灵芝", "雪莲", "当归", "甘草", "黄芪", "茯苓", "川芎", "麝香", "熊胆", "鹿茸",
        "铁矿石", "木材", "兽皮", "丝绸", "玉石", "铜钱串", "竹简", "地图", "火折子", "绳索",
        "干粮", "酒葫芦", "茶叶", "香囊", "信物", "令牌", "兵书", "药方", "铜镜", "玉佩",
        "铁剑", "钢刀", "长枪", "短弓", "羽箭", "皮甲", "铁甲", "头盔", "护腕", "战靴",
        "披风", "盾牌", "马鞍", "缰绳", "战旗", "号角", "白马令"
    };
    // Items: 2 use (1 a hero, 5 and 7 the whole party, 9 not in battle), 3 HP, 4 MP, 5 price, 14 drop weight.
    static final int itemTable[][] = {
        {0, 0, 1, 100, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 30},
        {0, 0, 1, 300, 0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 15},
        {0, 0, 1, 800, 0, 150, 0, 0, 0, 0, 0, 0, 0, 0, 5},
        {0, 0, 1, 1500, 0, 300, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 1, 0, 50, 30, 0, 0, 0, 0, 0, 0, 0, 0, 20},
        {0, 0, 1, 0, 150, 80, 0, 0, 0, 0, 0, 0, 0, 0, 8},
        {0, 0, 1, 0, 400, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 5, 200, 0, 120, 0, 0, 0, 0, 0, 0, 0, 0, 3},
        {0, 0, 7, 0, 100, 120, 0, 0, 0, 0, 0, 0, 0, 0, 3},
        {0, 0, 1, 60, 20, 40, 0, 0, 0, 0, 0, 0, 0, 0, 5},
        {0, 0, 1, 60, 20, 40, 0, 0, 0, 0, 0, 0, 0, 0, 5},
        {0, 0, 1, 60, 20, 40, 0, 0, 0, 0, 0, 0, 0, 0, 5},
        {0, 0, 1, 60, 20, 40, 0, 0, 0, 0, 0, 0, 0, 0, 5},
        {0, 0, 1, 60, 20, 40, 0, 0, 0, 0, 0, 0, 0, 0, 5},
        {0, 0, 1, 60, 20, 40, 0, 0, 0, 0, 0, 0, 0, 0, 5},
        {0, 0, 1, 60, 20, 40, 0, 0, 0, 0, 0, 0, 0, 0, 5},
        {0, 0, 1, 60, 20, 40, 0, 0, 0, 0, 0, 0, 0, 0, 5},
        {0, 0, 1, 60, 20, 40, 0, 0, 0, 0, 0, 0, 0, 0, 5},
        {0, 0, 1, 60, 20, 40, 0, 0, 0, 0, 0, 0, 0, 0, 5},
        {0, 0, 1, 60, 20, 40, 0, 0, 0, 0, 0, 0, 0, 0, 5},
        {0, 0, 9, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 250, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 300, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 180, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 400, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 120, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 120, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 160, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 300, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 250, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 9, 0, 0, 800, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    /**
     * Fills the tables of BattleScene and ActorStats when this class is first loaded.
     */
    static
    {
        // Skills: 0 kind, 1 magic, 2 target (1 enemy, 2 heal, 3 buff, 4 revive), 3 all when 2, 4 MP cost, 5 power percent, 8 special points.
        BattleScene.skillTable = new short[][] {
            {0, 0, 1, 0, 5, 150, 0, 0, 0}, {1, 0, 1, 2, 15, 100, 0, 0, 0}, {2, 1, 1, 0, 8, 160, 0, 0, 0}, {3, 1, 2, 0, 10, 200, 0, 0, 0},
            {4, 1, 2, 2, 25, 150, 0, 0, 0}, {5, 1, 4, 0, 30, 0, 0, 0, 0}, {6, 1, 1, 0, 10, 180, 0, 0, 0}, {7, 0, 1, 2, 20, 120, 0, 0, 0},
            {8, 1, 1, 0, 12, 200, 0, 0, 0}, {9, 1, 1, 2, 22, 130, 0, 0, 0}, {10, 1, 1, 2, 30, 150, 0, 0, 0}, {11, 0, 1, 0, 10, 220, 0, 0, 0},
            {12, 0, 1, 0, 10, 200, 0, 0, 0}, {13, 1, 1, 2, 25, 140, 0, 0, 0}, {14, 0, 1, 0, 20, 260, 0, 0, 0}, {15, 1, 1, 2, 40, 180, 0, 0, 0},
            {16, 1, 1, 2, 40, 180, 0, 0, 0}, {17, 0, 3, 2, 15, 0, 0, 0, 0}, {18, 0, 1, 0, 15, 240, 0, 0, 0}, {19, 0, 1, 2, 30, 160, 0, 0, 0},
            {20, 1, 1, 0, 18, 250, 0, 0, 0}, {21, 0, 1, 0, 20, 280, 0, 0, 0}, {22, 0, 1, 0, 16, 230, 0, 0, 0}, {23, 0, 1, 0, 22, 260, 0, 0, 0},
            {24, 0, 3, 0, 12, 0, 0, 0, 0}, {25, 0, 1, 0, 20, 240, 0, 0, 0}, {26, 0, 1, 0, 20, 250, 0, 0, 0}, {27, 0, 1, 0, 24, 300, 0, 0, 0},
            {28, 0, 1, 2, 35, 170, 0, 0, 0}, {29, 1, 1, 2, 35, 170, 0, 0, 0}, {30, 0, 1, 2, 45, 200, 0, 0, 0}, {31, 1, 1, 2, 50, 220, 0, 0, 0}
        };
        // Battle units 0..5 are the heroes, 6, 7 and 11 enemies (a loss to 11 does not end the game), 8..10 unused.
        ActorStats.totalCount = 12;
        // Twelve names, one per battle unit id 0..11.
        ActorStats.actorNames = new String[] {
            "陈隐", "张小盒", "莉莉盒", "何小酷", "白马兵", "陈家将", "韩擒虎", "山贼", "", "", "", "老道"
        };
        // Sheet names per unit; ids 8..11 share one.
        ActorStats.sheetNames = new String[] {
            "u0", "u1", "u2", "u3", "u4", "u5", "u6", "u7", "u11", "u11", "u11", "u11"
        };
        // The same array as sheetNames, so a unit's sheet and image share a name.
        ActorStats.imageNames = ActorStats.sheetNames;
        // Default skill per unit id: unit 6 gets 6, every other unit 0.
        ActorStats.defaultSkills = new int[] {
            0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0
        };
    }
}
