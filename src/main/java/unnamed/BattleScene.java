/*
 * Runs one turn-based battle from loading to teardown. start sets state 24, and update then calls
 * loadStage once per frame until the party, enemies, images and helper unit exist. In state 0,
 * each unit's gauge grows by twice its stat 4 every frame. A full gauge opens the command ring for
 * a hero or calls enemyTurn for an enemy. Player input flows through updateInput into the ring,
 * target, skill and item handlers, and the chosen action is animated through setState transitions
 * that record previousState. Hero stats live in the shared GameScreen.unitStats table by actor id,
 * while enemy stats live in each ActorStats.statValues, so damage is applied to two different
 * stores by drawEnemyBars and drawHeroBars, which run from drawScene and so need it called each
 * frame alongside update.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Turn-based battle scene: resource loading, drawing, input handling,
 * skill effects, damage and rewards.
 */
public class BattleScene
{
    // Multiplies the gold reward by ten when set to 1.
    int goldBoost = 0;

    /**
     * Current battle state read by update, updateInput and drawScene. setState is the usual way to
     * change it because it also keeps previousState, animTimer and actionTicks in step; start,
     * loadStage, beginExit, resetBattle and the tutorial code in drawScene and updateInput assign
     * it directly instead.
     */
    static byte state;

    /**
     * The state that was current before the last setState call. handleSelect's cancel and confirm
     * paths and the end of states 8 and 9 in update branch on it to tell whether the action came
     * from the command ring, the skill list, the item list, an enemy strike or a skill effect.
     */
    static byte previousState;

    /**
     * Switched on by loadStage when trialMode is set. While it is set and tutorialDone is false,
     * drawScene parks the battle in state 26 to show an overlay message, and onAction only accepts
     * the command that the current tutorialStep expects.
     */
    boolean tutorialActive = false;
    /**
     * Set by onAction when the player picks a command out of tutorial order; drawTutorial then
     * shows a short reminder instead of the step text, and drawScene skips the hero cards while it
     * is set. Cleared when the expected command is chosen.
     */
    boolean tutorialWaiting;
    /**
     * Tutorial progress: 0 attack, 1 defend, 2 skill, 3 item, 4 after the item is used, 5 closing
     * message. handleSelect, onAction, handleSkillMenu and handleItemMenu advance steps 0 to 4,
     * and setState moves 4 to 5 on the next return to state 0.
     */
    int tutorialStep = 0;
    /**
     * False while the state 26 overlay waits for a confirm press; updateInput sets it on that
     * press, and setState clears it again when step 5 is reached so the closing message appears as
     * a second overlay.
     */
    boolean tutorialDone = false;
    /**
     * State the battle returns to when the overlay is dismissed. drawScene stores it only while
     * the current state is not already 26, so later overlay frames do not overwrite it with 26
     * itself.
     */
    byte savedState = 0;

    // When set, the party always fights with a single hero.
    static boolean singleHero = false;

    // Screen positions of the enemy slots (left side).
    static int[][] enemyPositions = {{86, 209}, {30, 191}, {41, 248}};

    // Screen positions of the hero slots (right side).
    static int[][] heroPositions = {{162, 214}, {216, 184}, {201, 244}};

    // Size of the action gauge.
    final int maxGauge;
    static int unusedCounter;

    // Damage scaling percentage; zero means unscaled.
    int damageScale;

    /**
     * Command ring labels; their index is the case number handled by onAction (0 attack through 4
     * flee). initMenus replaces this static array with commandNamesFull in fast mode, and nothing
     * here puts the five-entry list back, so later battles keep six entries.
     */
    static String[] commandNames = {"攻击", "防御", "技能", "道具", "逃跑"};

    // Used when fastMode is enabled.
    static String[] commandNamesFull = {"攻击", "防御", "技能", "道具", "逃跑", "作弊"};
    /**
     * Learned skill ids per hero, indexed by actor id rather than battle slot; entries 0 through
     * skillCounts[actorId] are valid, and the skill menu, its description box and the cost display
     * all look skills up here through the selected menu row.
     */
    byte[][] skillIds;
    /**
     * Per actor id, the index of the last valid entry in skillIds rather than a count:
     * getSkillNames returns skillCounts+1 names and learnSkill writes to skillCounts+1. The fresh
     * array of zeros therefore makes slot 0 valid for every hero.
     */
    byte[] skillCounts;

    // Skill targeting: 0/1 enemy side, 2/3 party side, 4 revive.
    byte targetType;

    /**
     * Skill table row of the action in progress, 0 for a plain attack. useSkill and enemyTurn pass
     * the same value to startEffect, and updateEffect, drawEffect and finishEffect switch on it,
     * so skill ids double as effect ids.
     */
    int actionId;
    int resetCounter;

    // Index of the unit that is currently acting.
    int activeIndex;
    /**
     * Index of the unit being acted on, into enemies or heroes depending on the acting side and
     * targetsParty. drawEnemyBars and drawHeroBars overwrite it while walking every unit of an
     * all-target action, and startEffect sets it to 0 for such actions.
     */
    int targetIndex;

    // Charge progress for each hero.
    int[] actionGauges;

    // Charge progress for each enemy.
    int[] enemyGauges;
    /**
     * Living heroes; decremented once per hero when drawHeroBars first finds its health at or
     * below zero and incremented by a revive in finishEffect. Zero ends the battle without
     * victory.
     */
    int aliveHeroes;
    /**
     * Living enemies, decremented by drawEnemyBars, drawScene's helper damage in state 22 and
     * killAllEnemies; reaching zero sets victory and battleOver.
     */
    int aliveEnemies;

    // Skills the special enemy may use.
    int[] enemyActions;
    /**
     * Index into enemyActions drawn by enemyTurn; it is redrawn while it names a revive skill and
     * every enemy is still alive.
     */
    int skillChoice;

    // Enemy count for the current encounter.
    int enemyCount;

    // Item handed out after a won battle; -1 means a random drop.
    int rewardItem;

    // Settings of the special enemy: healing and skill use.
    private int specialUsed;
    /**
     * Percent chance, compared with a roll of 1 to 100, that the special enemy uses one of
     * enemyActions on a turn when it does not heal; 0 turns skill use off. exitStep resets it
     * after each battle.
     */
    int skillChance;
    /**
     * Health threshold in percent of maximum under which the special enemy heals; specialMode 1
     * checks the enemy itself, 2 checks its allies. loadStage sets 50 for scripted battles, so
     * with a maximum of 400 the heal triggers under 200.
     */
    int hpPercent;
    /**
     * Amount restored by a special-enemy heal. Healing is only considered while this is positive,
     * and computeDamage copies it into damageBase for enemy heals.
     */
    int healPower;
    /**
     * Heal pattern of the special enemy: 1 heals itself, 2 heals an ally under the threshold;
     * other values never heal.
     */
    int specialMode;
    /**
     * Maximum number of heals in one battle; specialUsed counts them and exitStep resets both.
     */
    int specialLimit;

    // When positive, the battle ends after this many enemy turns.
    int endHits;
    /**
     * Counts turns taken by units whose actor id equals enemyTypeId; setState ends the battle once
     * it reaches a positive endHits.
     */
    private int turnHits;

    // Fixed experience reward; zero means the sum of the enemies' rewards.
    int fixedExp;

    // Actor id of the special enemy.
    int enemyTypeId;
    /**
     * Amount produced by computeDamage: final damage for physical strikes, or the skill's power
     * (or healPower) for skills, which drawEnemyBars and drawHeroBars then turn into damage
     * against the acting and target stats.
     */
    int damageBase;
    /**
     * Per-state frame counter: setState sets it to 0 and update adds 1 each frame outside states
     * 15, 23 and 24. updateEffect overwrites it with effect progress, states 8, 9 and 22 use it
     * for an eight-frame damage roll, and computeRewards and updateResults reuse it as the
     * countdown of result pages.
     */
    private int animTimer;
    /**
     * Last progress value of the current effect; update leaves states 7 and 13 through
     * finishEffect once animTimer exceeds it, and drawScene's state 25 returns to state 0 when
     * animTimer equals it.
     */
    private int animLimit;

    // Move timeout counter.
    int actionTicks;

    /**
     * Loaded from backgroundName only while null, so one image serves until exitStep clears it;
     * finishEffect reloads it after effects 14 to 16.
     */
    Image backgroundImage;

    // Vertical shake offset of the background.
    int scrollY;
    /**
     * Strip of 25 by 14 pixel status icons: x 0 marks an active statusTurns[0], and x 25 or 50
     * marks statusTurns[1] for a non-negative or negative buffValues[1].
     */
    Image buffImage;

    // Possible monsters for a random encounter.
    int[] enemyPool;

    int[] statBuffer;

    /**
     * Read by handleLevelUp after the last chapter: when set, the battle moves to state 13 instead
     * of rebuilding the command ring.
     */
    boolean endAfterLevel;

    // Whether the current action targets the player's side.
    boolean targetsParty;

    // Random encounter; fleeing is only possible here.
    boolean randomStart;
    /**
     * Set only by a successful flee in onAction; exitStep then loads no defeat script. loadStage
     * clears it for the next battle.
     */
    boolean fled;
    /**
     * Set when aliveEnemies reaches zero or by killAllEnemies; it picks the reward or defeat path
     * in computeRewards, updateResults, finishBattle and exitStep, and exitStep's last step clears
     * it.
     */
    boolean victory;

    // Triple-damage attack state.
    boolean critical;
    /**
     * The four tint flags choose the colour drawScene sets before drawing; with blankBackground
     * that colour fills the screen in place of the background image. drawEffect sets
     * blankBackground and blackTint on every frame of an effect, and finishEffect clears all four
     * through clearFlags.
     */
    boolean yellowTint;
    boolean blackTint;
    boolean redTint;
    boolean blankBackground;
    /**
     * Result of rollCrit for the current hero strike; it raises physical damage by four fifths and
     * makes drawScene flash the screen in state 4.
     */
    private boolean criticalHit;
    static boolean ambushFlag;

    // Set for healing actions.
    private boolean healing;

    // Set for damaging actions.
    private boolean attackMode;

    // Set for actions that hit every unit of one side.
    private boolean allTargets;
    /**
     * Set when a side has no living units, when endHits is reached, or by killAllEnemies. While
     * set, the bar routines apply nothing and update's state 0 waits for death animations before
     * calling computeRewards.
     */
    boolean battleOver;
    /**
     * When set, a hero whose gauge fills attacks a random enemy through autoAttack without opening
     * the ring or receiving the formation mana bonus; the cancel key clears it.
     */
    boolean autoBattle;

    /**
     * One row per skill id, read only through stat. Columns used here: 0 compared with 17 for
     * party skills that need no target, 1 damage kind (1 uses stats 9 and 10 instead of 2 and 3),
     * 2 target type, 3 area (2 hits every unit), 4 mana cost, 5 power, 8 amount taken from the
     * caster's stat 5.
     */
    static short[][] skillTable;

    // Messages waiting to be shown on the result screen.
    static Vector pendingMessages = new Vector(3);
    /**
     * Result page contents built by computeRewards from pendingMessages, the rewards and the
     * level-ups; updateResults turns each into a result menu when animTimer reaches its page, and
     * exitStep clears them.
     */
    private String[] messageLines;
    private String[] rewardLines;
    private String[] levelLines;
    String tipText;
    String noteText;
    /**
     * Script loaded by exitStep after a won battle, then cleared.
     */
    String endScript;
    String backgroundName;

    static final String[] frameNames = {"fr11", "fr31", "fr21"};
    static final String[][] frameNameGroups = {{"fr11"}, {"fr31"}, {"fr21"}};

    /**
     * The command ring. onAction, handleSelect and useSkill null it once an action commits, and
     * update's state 0 rebuilds it through initMenus before the next hero turn in state 1.
     */
    ItemList commandMenu;
    /**
     * Skill list shown in state 6; it must exist before setState(6), which reads its selected row
     * to pick the description.
     */
    ItemList skillMenu;
    ItemList resultMenu;
    /**
     * loadStage always allocates three slots but fills only the first enemyCount, which is why
     * loops over enemies stop at enemyCount.
     */
    ActorStats[] enemies;
    /**
     * One entry per party member, or one in singleHero mode. Heroes' health, mana and combat stats
     * live in GameScreen.unitStats under each entry's actorId, so damage to heroes outlasts the
     * battle; these objects hold position, action, dead flag and status counters.
     */
    static ActorStats[] heroes;
    /**
     * Parallel to heroes; an entry exists only when that hero's hasHitEffect is set, and each
     * access here is guarded by that flag.
     */
    ActorStats[] heroEffects;
    ActorStats[] enemyEffects;
    /**
     * Sprites of multi-part effects: three copies, one per unit slot, for most area effects, and
     * thirty-two for effect 7. startEffect releases the previous group before building a new one.
     */
    Effect[] effectGroup;
    /**
     * Single-sprite effect of the current skill or item; startEffect releases it and the item
     * paths drop it before building a new one.
     */
    Effect effect;
    /**
     * The "attack" sprite drawn on the target during the first eight frames of a damage roll;
     * update rewinds it when states 8 and 9 end.
     */
    Actor hitEffect;
    GameScreen game;

    static String[] heroNames = {"张小盒", "莉莉盒", "何小酷"};
    /**
     * Set when a skill takes a positive amount from the caster's stat 5, and by the triple strike
     * in state 17.
     */
    boolean skillUsed;

    // Saved target position for effects that move back to it.
    int effectX;
    int effectY;

    Image panelImage;
    Image tileImage;
    Image[] enemyImages;

    // Helper unit that joins the battle from time to time.
    static boolean policeEnabled = false;
    /**
     * Helper unit built in every battle by loadStage even when policeEnabled is false, because
     * update and exitStep call update and release on it without a check.
     */
    ActorStats policeUnit;
    static int policeId = 0;
    /**
     * Damage of one helper strike, read from actor value 4 of policeId; drawScene's state 22
     * applies it to the target over eight frames.
     */
    int policeDamage;
    /**
     * Grows by policeSpeed on each idle frame of state 0; above 400 the helper attacks and it
     * restarts at 0. loadStage seeds it with 0 to 249, so at speed 10 the first strike comes after
     * 16 to 41 idle frames.
     */
    int policeTimer;
    int policeSpeed;

    Image frameImage;
    Image zhanImage;
    Image enemySignImage;
    Image[] heroSignImages;
    Image t1Image;
    Image t2Image;
    Image t3Image;
    Image jiaoImage;
    Image wordImage;
    Image[] roleHeadImages;
    Image nameImage;
    Image numImage;
    Image button3Image;
    /**
     * Name strip drawn on every hero card in trial mode instead of a row of nameImage.
     */
    Image nameqImage;

    // Ring menu positions with six commands.
    static int[][] dialPositions = {{107, 62}, {142, 83}, {142, 123}, {107, 141}, {72, 123}, {72, 83}};

    // Ring menu positions with five commands.
    static int[][] wheelPositions = {{108, 63}, {145, 91}, {132, 133}, {83, 133}, {70, 91}};
    Image button4Image;
    Image button5Image;
    Image iconImage;
    Image menuImage;

    // Damage comes from the skill table instead of the attack stats.
    static boolean skillDamage = false;
    /**
     * Makes loadStage use a separate head image for actor 0 and switch the tutorial on, and makes
     * drawHeroCards show nameqImage in place of the name strip.
     */
    static boolean trialMode = false;
    /**
     * Digit image for damage numbers; number6Image is used for healing amounts.
     */
    Image number5Image;
    Image number6Image;
    /**
     * Loading step of loadStage; start resets it to 0, step 0 only advances it, and steps 1 to 6
     * each run on their own frame.
     */
    int stageStep;
    /**
     * Enemy type passed to start and handed to loadStage on every loading frame; 0 means a random
     * encounter.
     */
    int requestedEnemyTypeId;
    /**
     * Teardown step of exitStep; beginExit resets it, and step 0 does nothing but advance.
     */
    int endStep;
    /**
     * Scroll offset of the loading stripes, 0 to 60 in steps of 3.
     */
    int idleTicks;
    /**
     * Frames elapsed in the current ring rotation; drawCommandRing ends the rotation once it
     * reaches slideLength+1.
     */
    int slideTicks;
    int slideLength;

    // Ring menu rotation: 0 none, 1 and 2 the two directions.
    static int slideDir = 0;
    /**
     * Row of GameScreen.formationBonuses used by the party, -1 for none. Copied from
     * GameScreen.activeFormation at load; when party morale hits zero it becomes -1, which stops
     * the mana bonus, further morale loss and the formation part of elementMultiplier.
     */
    static int heroFormation = -1;
    /**
     * Morale taken from the enemy side per landed hero hit and per kill (formation column 9);
     * enemyBreak is the same for enemy hits on the party.
     */
    static int heroBreak = 0;
    /**
     * Mana added at the start of each manual hero turn while a formation is active (formation
     * column 10), capped at the hero's stat 7.
     */
    static int heroMpBonus = 0;
    static int enemyFormation = -1;
    static int enemyBreak = 0;
    static int enemyMpBonus = 0;
    /**
     * Morale and its maximum per side; drawScene scales both bars to 100 pixels with them. The
     * enemy side starts each battle at 100, the party at 100 with a formation and 0 without.
     */
    static int enemyMoraleMax = 100;
    static int heroMoraleMax = 100;
    static int enemyMorale = 100;
    static int heroMorale = 100;
    static int unusedW = 0;
    static int unusedX = 0;
    Actor heroFormationActor;
    Actor enemyFormationActor;
    String[] spriteNames;
    int[] spawnX;
    int[] spawnY;

    // Hero ids in the order of the status cards.
    int[] heroOrder;
    /**
     * Frames counted by effect 7 in updateEffect.
     */
    int effectFrames;
    /**
     * Horizontal speed of each effect 7 sprite, 9 to 14 pixels a frame, negated for sprites that
     * start on the right.
     */
    int[] effectSpeeds;
    /**
     * Step counter of effects 11 and 21; both change sprite or animation at step 5 and move only
     * before it.
     */
    int effectCounter;
    /**
     * Step counter of effect 10, copied into animTimer.
     */
    int frameTick;
    /**
     * Positions of effect 10's sixty-four falling particles, each drawn with the single effect
     * sprite; effectVelocities holds their movement per frame.
     */
    int[][] effectPositions;
    int[][] effectVelocities;
    /**
     * Completed steps of effects 15 and 16; animTimer follows it.
     */
    int hitIndex;
    /**
     * Ten particle positions of effects 15 and 16, moved 15 pixels per frame while the effect
     * plays an even action.
     */
    int[][] particlePositions;
    /**
     * Step counter of effects 18, 19 and 23, copied into animTimer.
     */
    int skillCounter;
    /**
     * Left edge of the 90-pixel band inside which effect 23's sprites are drawn.
     */
    int spawnBase;
    /**
     * Skill row highlighted on the previous frame; handleSkillMenu rebuilds the description only
     * when the row changes, and setState(6) resets it to 0.
     */
    int lastSkill;
    int defaultLevel;


    /**
     * Sets numeric defaults only; images, units and menus are created later by loadStage.
     */
    public BattleScene(GameScreen game)
    {
        // Gauge size: a unit acts when its gauge reaches it, and drawHeader maps 0 to 300 onto 100
        // pixels of the timeline.
        maxGauge = 300;
        damageScale = 0;
        skillCounts = new byte[6];
        actionTicks = 0;
        scrollY = 0;
        statBuffer = new int[5];

        endAfterLevel = false;
        critical = false;
        // Default background image name; loadStage loads it only when backgroundImage is null.
        backgroundName = "yewai";
        skillUsed = false;
        // Default helper damage; loadStage replaces it with the helper's actor value.
        policeDamage = 300;
        policeTimer = 0;
        policeSpeed = 10;
        idleTicks = 0;
        slideTicks = 0;
        slideLength = 5;
        spriteNames = new String[]
            { "fz1", "fz1", "fz3", "fz2"
        };
        spawnX = new int[]
            { 50, 200
        };
        spawnY = new int[]
            { 180, 200
        };
        effectFrames = 0;
        effectCounter = 0;
        frameTick = 0;
        hitIndex = 0;
        skillCounter = 0;
        spawnBase = 0;
        lastSkill = 0;
        defaultLevel = 4;
        this.game = game;
    }

    /**
     * Enters the battle: switches the interpreter and the game to battle mode and sets state 24,
     * so update calls loadStage on each following frame until step 6 enters state 0. pEnemyTypeId
     * 0 requests a random encounter.
     */
    void start(int pEnemyTypeId)
    {
        requestedEnemyTypeId = pEnemyTypeId;
        game.interpreter.setState(4);
        GameScreen.inBattle = true;
        GameScreen.gameState = 15;
        stageStep = 0;
        state = 24;
    }

    /**
     * Runs one loading step per call and then advances stageStep; drawScene keeps showing the
     * loading stripes because state stays 24 until step 6. Steps rely on earlier ones, such as
     * step 6 reading the heroes built in step 4.
     */
    void loadStage(int pEnemyTypeId)
    {
        // Step 1 drops the field map's cached tiles; exitStep step 3 marks the map dirty and
        // refreshes it on the way out.
        if(stageStep==1)
        {
            game.collisionMap.mapCache = null;
            game.collisionMap.tileImage = null;
        }
        else if(stageStep==2)
        {
            // Step 2 resets per-battle turn flags before any unit exists.
            slideDir = 0;
            slideTicks = 0;
            activeIndex = 0;
            targetIndex = 0;
            healing = false;
            fled = false;
            resetCounter = 0;
            endAfterLevel = false;
            ambushFlag = false;

            // Images are loaded only when the field is null, so one kept from a previous battle is
            // reused; exitStep sets them back to null at the end.
            if(backgroundImage==null)
            {
                backgroundImage = GameScreen.loadImage( backgroundName, 4 ,null );
            }
        }
        else if(stageStep==3)
        {
            if(buffImage==null)
            {
                buffImage = GameScreen.loadImage( "buff", 1 ,null );
            }

            if(number5Image==null)
            {
                number5Image = GameScreen.loadImage( "number_5", 1 ,null );
            }

            if(number6Image==null)
            {
                number6Image = GameScreen.loadImage( "number_6", 1 ,null );
            }

            if(frameImage==null)
            {
                frameImage = GameScreen.loadImage( "kuang1", 4 ,null );
            }

            if(zhanImage==null)
            {
                zhanImage = GameScreen.loadImage( "zhan", 4 ,null );
            }

            if(enemySignImage==null)
            {
                enemySignImage = GameScreen.loadImage( "enemysign", 4 ,null );
            }

            // Six sign images indexed by actor id, used by drawHeader for the party's gauge
            // markers.
            if(heroSignImages==null)
            {
                heroSignImages = new Image[6];
                for(int index = 0;index<6;++index)
                {
                    heroSignImages[index] = GameScreen.loadImage( "rolesign"+index, 4 ,null );
                }
            }

            if(roleHeadImages==null)
            {
                roleHeadImages = new Image[6];
                for(int index = 0;index<6;++index)
                {
                    // In trial mode the head of actor 0 comes from a separate image.
                    if(trialMode&&index==0)
                    {
                        roleHeadImages[ index] = GameScreen.loadImage( "rolehead111", 4 ,null );
                    }
                    else
                    {
                        roleHeadImages[ index] = GameScreen.loadImage( "rolehead"+index, 4 ,null );
                    }
                }
            }

            // nameqImage is loaded on every trial battle without a null check.
            if(trialMode)
            {
                tutorialActive = true;
                nameqImage = GameScreen.loadImage( "nameq", 4 ,null );
            }

            if(t1Image==null)
            {
                t1Image = GameScreen.loadImage( "t1", 4 ,null );
            }

            if(t2Image==null)
            {
                t2Image = GameScreen.loadImage( "t2", 4 ,null );
            }

            if(t3Image==null)
            {
                t3Image = GameScreen.loadImage( "t3", 4 ,null );
            }

            if(jiaoImage==null)
            {
                jiaoImage = GameScreen.loadImage( "jiao", 4 ,null );
            }

            if(wordImage==null)
            {
                wordImage = GameScreen.loadImage( "word01", 4 ,null );
            }

            if(nameImage==null)
            {
                nameImage = GameScreen.loadImage( "name2", 4 ,null );
            }

            if(numImage==null)
            {
                numImage = GameScreen.loadImage( "num1", 4 ,null );
            }

            if(button4Image==null)
            {
                button4Image = GameScreen.loadImage( "button4", 4 ,null );
            }

            if(button5Image==null)
            {
                button5Image = GameScreen.loadImage( "button5", 4 ,null );
            }

            if(iconImage==null)
            {
                iconImage = GameScreen.loadImage( "iconf", 4 ,null );
            }

            if(menuImage==null)
            {
                menuImage = GameScreen.loadImage( "menuf", 4 ,null );
            }

            if(button3Image==null)
            {
                button3Image = GameScreen.loadImage( "button3", 4 ,null );
            }

            // The hit sprite is rebuilt on every load.
            hitEffect = new Actor(0);
            hitEffect.loadSprite( "attack","attack" , null);
        }
        else if(stageStep==4)
        {
            // Step 4 builds the party: one ActorStats per entry of heroList, or only the first in
            // singleHero mode, placed on the fixed slot positions.
            int size;
            if(!singleHero)
            {
                size = GameScreen.heroList.size();
            }
            else
            {
                size = 1;
            }

            actionGauges = new int[ size ];
            aliveHeroes = size;
            heroes = new ActorStats[ size ];
            heroEffects = new ActorStats[ size ];

            // Without a formation the party's morale is 0, which drawScene shows as an empty bar.
            heroFormation = GameScreen.activeFormation;
            if(heroFormation==-1)
            {
                heroMorale = 0;
                heroMoraleMax = 100;
            }
            else
            {
                // Formation column 10 is the mana bonus per turn and column 9 the morale damage
                // dealt per hit.
                heroMpBonus = GameScreen.formationBonuses[ heroFormation][10];
                heroBreak = GameScreen.formationBonuses[ heroFormation][9];

                heroFormationActor = new Actor(heroFormation);
                heroMorale = 100;
                heroMoraleMax = 100;
            }

            for(int sub = 0;sub<size;++sub)
            {
                // heroList holds EffectInfo entries whose id is the actor id used for stats, sign
                // images and heads.
                int actorId = ( (EffectInfo)GameScreen.heroList.elementAt( sub ) ).id;
                heroes[sub] = new ActorStats(actorId);

                if(heroes[sub].hasHitEffect)
                {
                    // The hit sprite's actor id is ActorStats.totalCount + hitEffectId - 1.
                    heroEffects[sub] = new ActorStats(ActorStats.totalCount + heroes[sub].hitEffectId - 1);
                }

                // heroPositions has three rows, so the party may hold at most three heroes.
                heroes[sub].posX = heroPositions[ sub ][0];
                heroes[sub].posY = heroPositions[ sub ][1];
            }
        }
        else if(stageStep==5)
        {
            // Step 5 builds the enemies. A random encounter picks formation 0 to 10, two or three
            // enemies all drawn from enemyPool, and no fixed reward item.
            if(pEnemyTypeId ==0)
            {
                enemyFormation = Math.abs( GameScreen.random.nextInt() % 11 );
                rewardItem = -1;
                enemyTypeId = 0;

                randomStart = true;
                // nextInt() % 2 is -1, 0 or 1, so the absolute value is 0 or 1 and the count is 2
                // or 3.
                enemyCount = Math.abs( GameScreen.random.nextInt() % 2 ) + 2;
            }
            else
            {
                // A scripted battle uses enemyFormation, enemyCount and enemyPool as they already
                // are, puts the requested type in slot 0 and sets the heal threshold to 50
                // percent.
                randomStart = false;
                enemyTypeId = pEnemyTypeId;
                hpPercent = 50;
            }

            enemyFormationActor = new Actor(enemyFormation);

            enemyMoraleMax = 100;
            enemyMorale = 100;

            aliveEnemies = enemyCount;
            enemies = new ActorStats[3];
            enemyEffects = new ActorStats[3];

            for(int index = 0;index<enemyCount;++index)
            {
                // Slot 0 of a scripted battle is the special enemy that enemyTurn recognises by
                // enemyTypeId; the remaining slots are random pool members.
                if(index==0&&!randomStart)
                {
                    enemies[0] = new ActorStats(enemyTypeId);
                }
                else
                {
                    int poolIndex = Math.abs( GameScreen.random.nextInt() % enemyPool.length );
                    enemies[index] = new ActorStats(enemyPool[ poolIndex ]);
                }

                // Scales each enemy by its formation bonuses in percent. Stat pairs 0/6 and 1/7
                // are current and maximum values, so both receive the scaled number: 200 with a
                // bonus of 20 becomes 200*120/100 = 240 in both.
                enemies[index].statValues[6] = enemies[index].statValues[0] = enemies[index].statValues[0] * ( 100 + GameScreen.formationBonuses[ enemyFormation][2] ) / 100;
                enemies[index].statValues[7] = enemies[index].statValues[1] = enemies[index].statValues[1] * ( 100 + GameScreen.formationBonuses[ enemyFormation][3] ) / 100;

                // Stats 2 and 3, which computeDamage uses as attack and defence, scale by
                // formation columns 4 and 5; stats 9 and 10 by columns 6 and 7; stat 4, the gauge
                // rate, by column 8.
                enemies[index].statValues[2] = enemies[index].statValues[2] * ( 100 + GameScreen.formationBonuses[ enemyFormation][4] ) / 100;
                enemies[index].statValues[3] = enemies[index].statValues[3] * ( 100 + GameScreen.formationBonuses[ enemyFormation][5] ) / 100;

                enemies[index].statValues[9] = enemies[index].statValues[9] * ( 100 + GameScreen.formationBonuses[ enemyFormation][6] ) / 100;
                enemies[index].statValues[10] = enemies[index].statValues[10] * ( 100 + GameScreen.formationBonuses[ enemyFormation][7] ) / 100;

                enemies[index].statValues[4] = enemies[index].statValues[4] * ( 100 + GameScreen.formationBonuses[ enemyFormation][8] ) / 100;

                // The same formation values are written on every pass; they belong to the side,
                // not to one enemy.
                enemyBreak = GameScreen.formationBonuses[ enemyFormation][9];
                enemyMpBonus = GameScreen.formationBonuses[ enemyFormation][10];

                enemies[index].posX = enemyPositions[ index ][0];
                enemies[index].posY = enemyPositions[ index ][1];

                if(enemies[index].hasHitEffect)
                {
                    enemyEffects[index] = new ActorStats(ActorStats.totalCount + enemies[index].hitEffectId - 1);
                }
            }

            // Gauges start at 0, 20 and 40 by slot, so enemies with equal rates do not fill on the
            // same frame.
            enemyGauges = new int[ 3 ];
            for(int index = 0;index<3;++index)
            {
                enemyGauges[ index] = 20 * index;
            }
        }
        else if(stageStep==6)
        {
            // Step 6 creates the helper, starts the music and sets the card order, then the turn
            // loop begins in state 0.
            policeUnit = new ActorStats(policeId);

            policeDamage = GameScreen.getActorValue( policeId ,4 );
            // The absolute value of nextInt() % 250 is 0 to 249.
            policeTimer = Math.abs( GameScreen.random.nextInt() % 250 );

            game.playMusic( 2 );
            // Cards start in party order; drawHeroCards swaps entries later.
            heroOrder = new int[ heroes.length ];
            for(int index = 0;index<heroOrder.length;++index)
            {
                heroOrder[index] = heroes[index].actorId;
            }

            state = 0;
        }

        // Runs after every step, including step 6, so stageStep ends at 7 and loadStage is not
        // called again once the state leaves 24.
        stageStep++;
    }

    void clearFlags()
    {
        yellowTint = false;
        redTint = false;
        blackTint = false;
        blankBackground = false;
    }

    /**
     * Rebuilds the command ring for the hero about to act. In fast mode the static commandNames is
     * replaced by the six-entry list for good, and drawCommandRing switches to the six-slot layout
     * to match.
     */
    void initMenus()
    {
        if(GameScreen.fastMode)
        {
            commandNames = commandNamesFull;
        }

        commandMenu = new ItemList( null,commandNames , 200, 15, 5, 1, 50 );
        commandMenu.reset( null,commandNames , 200, 150, 5, 1, 40 ,-2 );

        commandMenu.activate();
    }

    void drawScene(Graphics pScreen)
    {
        // States 24 (loading) and 23 (teardown) show only moving stripes and a loading label.
        if(state==24||state==23)
        {
            // Stripes move down 3 pixels per frame and wrap at 60, the height of one dark and one
            // light band, so the pattern scrolls without a jump.
            idleTicks+=3;
            if(idleTicks>60)
            {
                idleTicks = 0;
            }

            pScreen.setColor( 0 );
            pScreen.fillRect( 0, 0, 240, 320 );

            // Seven 60-pixel band pairs starting 60 pixels above the screen cover all 320 rows at
            // any offset.
            for(int index = 0;index<7;++index)
            {
                pScreen.setColor( 0,26,42 );
                pScreen.fillRect( 0, index *60-60+idleTicks, 240, 30);
                pScreen.setColor( 14,49,68 );
                pScreen.fillRect( 0, index *60-30+idleTicks, 240, 30);
            }

            pScreen.setColor( 255,164,15 );

            String loadingText = "载入中...";
            // The label is right-aligned 10 pixels above the bottom edge.
            GraphicsUtil.drawOutlinedText(pScreen, loadingText, 240-GameScreen.smallFont.stringWidth( loadingText ), 320-GameScreen.fontHeight-10, 0xffa40f, 0, (byte)2);
            return;
        }
        else
        {
            // The colour chosen here only shows when blankBackground fills the screen; with no
            // tint flag the colour left from earlier drawing is used.
            if( blackTint )
            {
                pScreen.setColor( GameScreen.blackColor );
            }
            else if( redTint )
            {
                pScreen.setColor( GameScreen.redColor );
            }
            else if( yellowTint )
            {
                pScreen.setColor( GameScreen.textColor );
            }

            if(!blankBackground)
            {
                // scrollY is the vertical shake that drawEffect sets for effects 14 to 16 and
                // finishEffect resets.
                pScreen.drawImage( backgroundImage, 0, 0+scrollY, 0);
            }
            else
            {
                pScreen.fillRect( 0, 0, 240, 320 );
            }

            pScreen.setFont( GameScreen.smallFont );

            this.drawHeader(pScreen);

            // Enemy morale bar.
            for(int index = 0;index<20;++index)
            {
                GraphicsUtil.drawRotatedClipped(pScreen, t2Image, 5, 0, 5, 12, 2, 10 + index * 5, 30);
            }

            GraphicsUtil.drawRotatedClipped(pScreen, t2Image, 0, 0, 5, 12, 0, 10, 30);
            GraphicsUtil.drawRotatedClipped(pScreen, t2Image, 0, 0, 5, 12, 2, 110, 30);
            // The clip limits the fill to the morale share: 60 of 100 leaves a window 60 pixels
            // wide over the 100-pixel strip of t3 tiles.
            pScreen.setClip(13, 30, 100 * enemyMorale / enemyMoraleMax, 12);

            for(int index = 0;index<10;++index)
            {
                pScreen.drawImage( t3Image, 13 + index * 10, 33, 0 );
            }

            GraphicsUtil.drawImageWithRotation( pScreen, jiaoImage, 5, 37, 3);
            GraphicsUtil.drawImageWithRotation( pScreen, jiaoImage, 95, 37, 1);

            GameScreen.drawOutlinedString(pScreen, "士气值", 100, 45, 0, 0xffff00, GameScreen.smallFont);

            // Hero morale bar.
            for(int index = 0;index<20;++index)
            {
                GraphicsUtil.drawRotatedClipped(pScreen, t2Image, 5, 0, 5, 12, 2, 128 + index * 5, 30);
            }

            GraphicsUtil.drawRotatedClipped(pScreen, t2Image, 0, 0, 5, 12, 0, 128, 30);
            GraphicsUtil.drawRotatedClipped(pScreen, t2Image, 0, 0, 5, 12, 2, 228, 30);
            // The party bar empties from its left side: with morale 30 of 100 the clip starts at
            // 131+70 = 201 and is 30 wide, so the right end stays filled.
            pScreen.setClip(131 + 100 * (heroMoraleMax - heroMorale) / heroMoraleMax, 30, 100 * heroMorale / heroMoraleMax, 12);

            for(int index = 0;index<10;++index)
            {
                pScreen.drawImage( t3Image, 131 + index * 10, 33, 0 );
            }

            GraphicsUtil.drawImageWithRotation( pScreen, jiaoImage, 123, 37, 3);
            GraphicsUtil.drawImageWithRotation( pScreen, jiaoImage, 213, 37, 1);

            // Enemies are drawn in slot order 1, 0, 2 when there are three and 1, 0 when there are
            // two; by the slot coordinates that is top to bottom (y 191, 209, 248), so lower units
            // overlap higher ones.
            for(int index = 0;index<enemyCount;++index)
            {
                int slot = 0;
                if(enemyCount==3)
                {
                    if(index==0)
                    {
                        slot = 1;
                    }
                    else if(index==2)
                    {
                        slot = 2;
                    }
                    else if(index==1)
                    {
                        slot = 0;
                    }
                }
                else if(enemyCount==2)
                {
                    if(index==0)
                    {
                        slot = 1;
                    }
                    else if(index==1)
                    {
                        slot = 0;
                    }
                }
                else
                {
                    slot = index;
                }

                // In state 11 the attacking enemy is left out here and drawn after the heroes, so
                // it appears over its target.
                if(state==11&&slot==activeIndex)
                {
                    continue;
                }

                // A dead enemy stays visible until its death action reports actionDone.
                if(!enemies[slot].dead||!enemies[slot].actionDone)
                {
                    enemies[slot].draw(pScreen);
                    // Status icons: the first sits at the unit position, and the second drops 12
                    // pixels when the first is shown; the icon for statusTurns[1] is chosen by the
                    // sign of buffValues[1].
                    if(enemies[slot].statusTurns[0]>0)
                    {
                        GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 0, 0, 25, 14, 0, enemies[slot].posX, enemies[slot].posY);
                    }

                    if(enemies[slot].statusTurns[1]>0)
                    {
                        if(enemies[slot].statusTurns[0]>0)
                        {
                            if(enemies[slot].buffValues[1]<0)
                            {
                                GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 50, 0, 25, 14, 0, enemies[slot].posX, enemies[slot].posY + 12);
                            }
                            else
                            {
                                GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 25, 0, 25, 14, 0, enemies[slot].posX, enemies[slot].posY + 12);
                            }
                        }
                        else
                        {
                            if(enemies[slot].buffValues[1]<0)
                            {
                                GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 50, 0, 25, 14, 0, enemies[slot].posX, enemies[slot].posY);
                            }
                            else
                            {
                                GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 25, 0, 25, 14, 0, enemies[slot].posX, enemies[slot].posY);
                            }
                        }
                    }
                }

                // The enemy's hit sprite is drawn whenever its strike action 3 plays, outside the
                // visibility check above.
                if(enemies[slot].hasHitEffect&&enemies[slot].action==3)
                {
                    enemyEffects[slot].draw(pScreen);
                }
            }

            // Heroes are drawn in slot order 2, 0, 1 when there are three, otherwise in plain slot
            // order.
            for(int index = 0;index<heroes.length;++index)
            {
                int slot = 0;
                if(heroes.length==3)
                {
                    if(index==0)
                    {
                        slot = 2;
                    }
                    else if(index==2)
                    {
                        slot = 1;
                    }
                    else if(index==1)
                    {
                        slot = 0;
                    }
                }
                else
                {
                    slot = index;
                }

                // In state 11 the hero being hit is left out here and drawn on top afterwards.
                if(state==11&&slot==targetIndex)
                {
                }
                else
                {
                    heroes[slot].draw(pScreen);

                    if(heroes[slot].statusTurns[0]>0)
                    {
                        GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 0, 0, 25, 14, 0, heroes[slot].posX, heroes[slot].posY);
                    }

                    if(heroes[slot].statusTurns[1]>0)
                    {
                        if(heroes[slot].statusTurns[0]>0)
                        {
                            if(heroes[slot].buffValues[1]<0)
                            {
                                GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 50, 0, 25, 14, 0, heroes[slot].posX, heroes[slot].posY + 12);
                            }
                            else
                            {
                                GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 25, 0, 25, 14, 0, heroes[slot].posX, heroes[slot].posY + 12);
                            }
                        }
                        else
                        {
                            if(heroes[slot].buffValues[1]<0)
                            {
                                GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 50, 0, 25, 14, 0, heroes[slot].posX, heroes[slot].posY);
                            }
                            else
                            {
                                GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 25, 0, 25, 14, 0, heroes[slot].posX, heroes[slot].posY);
                            }
                        }
                    }

                    // Actions 3 and 7 are the normal strike and the triple strike of state 17.
                    if(heroes[slot].hasHitEffect&& ( heroes[slot].action==3||heroes[slot].action==7 ) )
                    {
                        heroEffects[slot].draw(pScreen);
                    }
                }
            }

            // Redraws the target hero and then the attacking enemy with their status icons, so the
            // attacker ends up on top.
            if(state==11)
            {
                heroes[targetIndex].draw(pScreen);
                enemies[activeIndex].draw(pScreen);

                if(enemies[activeIndex].statusTurns[0]>0)
                {
                    GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 0, 0, 25, 14, 0, enemies[activeIndex].posX, enemies[activeIndex].posY);
                }

                if(enemies[activeIndex].statusTurns[1]>0)
                {
                    if(enemies[activeIndex].statusTurns[0]>0)
                    {
                        if(enemies[activeIndex].buffValues[1]<0)
                        {
                            GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 50, 0, 25, 14, 0, enemies[activeIndex].posX, enemies[activeIndex].posY + 12);
                        }
                        else
                        {
                            GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 25, 0, 25, 14, 0, enemies[activeIndex].posX, enemies[activeIndex].posY + 12);
                        }
                    }
                    else
                    {
                        if(enemies[activeIndex].buffValues[1]<0)
                        {
                            GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 50, 0, 25, 14, 0, enemies[activeIndex].posX, enemies[activeIndex].posY);
                        }
                        else
                        {
                            GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 25, 0, 25, 14, 0, enemies[activeIndex].posX, enemies[activeIndex].posY);
                        }
                    }
                }

                if(heroes[targetIndex].statusTurns[0]>0)
                {
                    GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 0, 0, 25, 14, 0, heroes[targetIndex].posX, heroes[targetIndex].posY);
                }

                if(heroes[targetIndex].statusTurns[1]>0)
                {
                    if(heroes[targetIndex].statusTurns[0]>0)
                    {
                        if(heroes[targetIndex].buffValues[1]<0)
                        {
                            GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 50, 0, 25, 14, 0, heroes[targetIndex].posX, heroes[targetIndex].posY + 12);
                        }
                        else
                        {
                            GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 25, 0, 25, 14, 0, heroes[targetIndex].posX, heroes[targetIndex].posY + 12);
                        }
                    }
                    else
                    {
                        if(heroes[targetIndex].buffValues[1]<0)
                        {
                            GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 50, 0, 25, 14, 0, heroes[targetIndex].posX, heroes[targetIndex].posY);
                        }
                        else
                        {
                            GraphicsUtil.drawRotatedClipped(pScreen, buffImage, 25, 0, 25, 14, 0, heroes[targetIndex].posX, heroes[targetIndex].posY);
                        }
                    }
                }

                if(enemies[activeIndex].hasHitEffect && enemies[activeIndex].action==3 )
                {
                    enemyEffects[activeIndex].draw(pScreen);
                }
            }

            // The helper is visible only during its run, strike, damage and return states.
            if(state==19||state==20||state==21||state==22)
            {
                policeUnit.draw(pScreen);
            }

            // While the tutorial overlay is pending, every frame forces state 26; the first such
            // frame stores the interrupted state, which updateInput restores on confirm.
            if(tutorialActive&&tutorialActive&&!tutorialDone)
            {
                if(state!=26)
                {
                    savedState = state;
                }

                state = 26;
            }

            switch(state)
            {
                case 1:
                {
                    if(commandMenu!=null)
                    {
                        drawCommandRing( pScreen );
                    }

                    break;
                }
                case 2:
                {
                    if(targetsParty)
                    {
                        // The arrow sits above the target's slot, raised by the bottom of its
                        // first sprite part's box plus the arrow height.
                        GameScreen.drawClipped(pScreen, GameScreen.arrowImage, heroPositions[ targetIndex ][0] - ( GameScreen.arrowImage.getWidth() >> 1 ), heroPositions[ targetIndex ][1] - heroes[targetIndex].sheet.parts[0].box.bottom - GameScreen.arrowImage.getHeight(), 0, 0, GameScreen.arrowImage.getWidth(), GameScreen.arrowImage.getHeight());
                    }
                    else
                    {
                        GameScreen.drawClipped(pScreen, GameScreen.arrowImage, enemyPositions[ targetIndex ][0] - ( GameScreen.arrowImage.getWidth() >> 1 ), enemyPositions[ targetIndex ][1] - enemies[targetIndex].sheet.parts[0].box.bottom - GameScreen.arrowImage.getHeight(), 0, 0, GameScreen.arrowImage.getWidth(), GameScreen.arrowImage.getHeight());
                    }

                    break;
                }

                case 4:
                {
                    // Flash the screen on a critical hit.
                    if(criticalHit&&animTimer<5&&animTimer%3==1)
                    {
                        // Only frames 1 and 4 pass the test (below 5 with remainder 1 by 3), so
                        // the screen flashes twice.
                        pScreen.setColor( GameScreen.textColor );
                        pScreen.setClip( 0, 0, 240, 320 );
                        pScreen.fillRect( 0, 0, 240, 320 );
                    }
                    break;
                }

                case 6:
                {
                    // Skill list: five button rows with the selected row highlighted, the
                    // description box and the mana cost of the selected skill.
                    if(skillMenu!=null)
                    {
                        GameScreen.drawPanelFrame(pScreen, frameImage, 5, 5, 100, 100, 100, 0, GameScreen.frameStyle);
                        for(int index = 0;index<5;++index)
                        {
                            GraphicsUtil.drawRotatedClipped(pScreen, button3Image, 0, 0, 50, 17, 0, 10, 85 + index * 18 + 20);
                            GraphicsUtil.drawRotatedClipped(pScreen, button3Image, 0, 0, 50, 17, 0, 50, 85 + index * 18 + 20);
                            if(index==skillMenu.selectedIndex)
                            {
                                GraphicsUtil.drawRotatedClipped(pScreen, button3Image, 0, 17, 50, 17, 0, 10, 85 + index * 18 + 20);
                                GraphicsUtil.drawRotatedClipped(pScreen, button3Image, 0, 17, 50, 17, 0, 50, 85 + index * 18 + 20);
                            }
                        }

                        // The menu layout is set again on every frame before painting, overriding
                        // the values it was built with.
                        skillMenu.highlighted = true;
                        skillMenu.originX = 10;
                        skillMenu.originY = 105;
                        skillMenu.gap = -2;
                        skillMenu.visibleRows = 5;
                        skillMenu.cellHeight = 20;
                        skillMenu.paint(pScreen);

                        GameScreen.drawPanelFrame(pScreen, frameImage, 5, 105, 100, 130, 100, 0, GameScreen.frameStyle);

                        // The description is rewrapped to 100 pixels on every frame.
                        game.infoBox.reset();
                        game.infoBox.clear();
                        game.infoBox.lineLimit = 100;
                        game.infoBox.originY = 70;
                        game.infoBox.setText( game.infoBox.text, 100, 70, GameScreen.smallFont.getHeight(), 1, GameScreen.smallFont, true );
                        game.infoBox.lines = GameScreen.wrapText( game.infoBox.text, 100 );
                        game.infoBox.draw(pScreen, 113, 105, 0xefef, 0, true);

                        // skillIds is indexed by actor id, not by the hero's slot.
                        int cost = skillCost( skillIds[ heroes[activeIndex].actorId][skillMenu.getSelectedIndex() ] );
                        GameScreen.drawOutlinedString(pScreen, "耗费法力:" + cost, 115, 178, 0, 0xffff00, GameScreen.smallFont);
                    }
                    break;
                }
                case 7:
                case 13:
                {
                    // Both the hero skill state 7 and the enemy skill state 13 draw through
                    // drawEffect.
                    this.drawEffect(pScreen, state);
                    break;
                }
                case 8:
                {
                    // States 8 and 9 draw and also apply the damage: 8 to enemies, 9 to heroes.
                    this.drawEnemyBars(pScreen);
                    break;
                }
                case 9:
                {
                    this.drawHeroBars(pScreen);
                    break;
                }
                case 15:
                {
                    if(resultMenu!=null)
                    {
                        resultMenu.showFrame = true;
                        resultMenu.paintWindow(pScreen);
                    }
                    break;
                }
                case 18:
                {
                    this.drawItemBar(pScreen);
                    break;
                }

                case 22:
                {
                    // Helper strike: the number rises one pixel per frame while the damage is
                    // taken in sevenths.
                    String damageText = "-" + policeDamage;
                    int textHalf = GameScreen.smallFont.stringWidth( damageText ) >> 1;

                    int slice = policeDamage / 7;
                    int numberX = enemyPositions[ targetIndex ][0] - textHalf;
                    // barY is the slot's y less the bottom of the first part's statBox, the height
                    // where the bar and numbers start.
                    int barY = enemyPositions[ targetIndex ][1] - enemies[targetIndex].sheet.parts[0].statBox.bottom;

                    GameScreen.drawNumber(pScreen, number5Image, policeDamage, numberX, barY - animTimer - 20, 5);
                    // The amount is split into seven slices of a seventh and a remainder: 100
                    // damage gives slices of 14, and the frame at animTimer 8 takes the last 2.
                    // The parts sum to the full damage only if this runs on seven frames below 8
                    // and once at 8.
                    if(animTimer<8)
                    {
                        enemies[ targetIndex].statValues[0] -= slice;
                    }
                    else
                    {
                        enemies[ targetIndex].statValues[0] -= policeDamage - ( slice * 7 );
                    }

                    // The !dead test makes the counter drop once per enemy even though this runs
                    // every frame.
                    if(!enemies[ targetIndex].dead&&enemies[ targetIndex].statValues[0]<=0)
                    {
                        enemies[ targetIndex].dead = true;
                        enemies[targetIndex].setAction( 6 );
                        --aliveEnemies;
                    }

                    enemies[targetIndex].setAction( 5 );

                    // Bar width is the sheet width plus 10, scaled by current over maximum health:
                    // a 40-pixel sheet at 50 of 200 gives 50*50/200 = 12 pixels.
                    int barWidth = ( ( enemies[ targetIndex].sheet.width + 10 ) * enemies[ targetIndex].statValues[0] ) / enemies[ targetIndex].statValues[6];

                    pScreen.setColor( 0xffff00 );
                    pScreen.setClip( enemyPositions[ targetIndex][0] - ( enemies[ targetIndex].sheet.width >> 1 ) - 6, barY - 8, enemies[ targetIndex].sheet.width + 12, 8 );
                    pScreen.drawRoundRect( enemyPositions[ targetIndex][0] - ( enemies[ targetIndex].sheet.width >> 1 ) - 6, barY - 8, enemies[ targetIndex].sheet.width + 11, 7, 3, 3 );
                    pScreen.setColor( 0xff0000 );

                    pScreen.fillRoundRect( enemyPositions[ targetIndex][0] - ( enemies[ targetIndex].sheet.width >> 1 ) - 5, barY - 7, barWidth, 6, 2, 2 );

                    if(aliveEnemies<=0)
                    {
                        victory = true;
                        battleOver = true;
                    }

                    break;
                }

                case 25:
                {
                    // Item effect of state 25: it advances one frame every frameDuration+1 ticks
                    // and returns to state 0 when animTimer equals animLimit.
                    if(effect.frameIndex<animLimit)
                    {
                        if(effect.frameTimer<effect.frameDuration)
                        {
                            ++effect.frameTimer;
                        }
                        else
                        {
                            effect.frameTimer = 0;
                            ++effect.frameIndex;
                        }

                        animTimer = effect.frameIndex;
                    }

                    effect.draw(pScreen);
                    // setState is called from drawing here, so the state changes between update
                    // calls.
                    if(animTimer==animLimit)
                    {
                        this.setState( (byte)0 );
                    }

                    break;
                }
                case 26:
                {
                    // The overlay text depends on whether the tutorial has reached its last step.
                    if(tutorialStep!=5)
                    {
                        this.drawMessage(pScreen, "现在进入战斗教程，请您仔细观看。" );
                        break;
                    }

                    this.drawMessage(pScreen, "教程结束，请您击败韩擒虎。试玩期间可免费使用“灭”一击必杀。" );
                    break;
                }
                default:
                    break;
            }

            // Hero cards are hidden while a tutorial reminder is shown.
            if(!tutorialWaiting)
            {
                drawHeroCards(pScreen);
            }

            // While an enemy target is being chosen, a bottom panel shows its name and current
            // health.
            if(state==2&&!targetsParty)
            {
                GameScreen.drawPanel(pScreen, GameScreen.tileSet, 0, 250,240, 70, 0, false);
                pScreen.setClip( 0, 0, 240, 320 );
                String nameText = "名字：" + enemies[targetIndex].name;
                String hpText = "当前生命：" + enemies[targetIndex].statValues[0];
                GraphicsUtil.drawPlainText(pScreen, nameText, ( 240-GameScreen.smallFont.stringWidth( nameText ) ) / 2, 260, 0xffff00, 0);
                GraphicsUtil.drawPlainText(pScreen, hpText, ( 240-GameScreen.smallFont.stringWidth( hpText ) ) / 2, 260+GameScreen.smallFont.getHeight(), 0xffff00, 0);
            }

            if(state==1&&tutorialActive)
            {
                this.drawTutorial(pScreen);
            }

            // The auto-battle hint blinks, shown on the first five of every ten animTimer values.
            if(autoBattle&&animTimer%10<5)
            {
                String hint = "右软键取消自动攻击";
                // Shift binds looser than minus, so this is (240 - width) / 2, a centred x.
                GameScreen.drawOutlinedString(pScreen, hint, 240-GameScreen.smallFont.stringWidth( hint ) >>1, 320-GameScreen.fontHeight-32, -1, GameScreen.redColor, GameScreen.smallFont);
            }
        }
    }

    /**
     * The item list is drawn by game.drawBar just below the menu top.
     */
    void drawItemBar(Graphics pScreen)
    {
        game.drawBar( pScreen, GameScreen.menuTop+3, 6 );
    }

    /**
     * Draws the command ring. After a rotation starts (slideDir 1 or 2), every button slides from
     * its slot toward a neighbour over slideLength frames; updateInput ignores ring keys until
     * slideDir is back to 0.
     */
    void drawCommandRing(Graphics pScreen)
    {
        if(slideDir!=0)
        {
            ++slideTicks;
            // Ticks run 1 to 5 while the slide is drawn; on the sixth call the rotation ends and
            // the buttons sit on their slots again.
            if(slideTicks==slideLength+1)
            {
                slideTicks = 0;
                slideDir = 0;
            }
        }

        if(GameScreen.fastMode)
        {
            // Fast mode switches the static layout to six slots, matching the six commands.
            wheelPositions = dialPositions;
        }

        for(int index = 0;index<wheelPositions.length;++index)
        {
            int sub = index;

            // Neighbour slot the button slides towards while rotating.
            if(slideDir==1)
            {
                // Direction 1 slides towards the previous slot and 2 towards the next, both
                // wrapping around the ring.
                --sub;
                if(sub<0)
                {
                    sub = wheelPositions.length-1;
                }
            }
            else if(slideDir==2)
            {
                ++sub;
                if(sub>wheelPositions.length-1)
                {
                    sub = 0;
                }
            }

            int posX = wheelPositions[ index ][0];
            int posY = wheelPositions[ index ][1];

            if(slideDir!=0)
            {
                // Integer division rounds each per-tick step: from slot 0 (108, 63) towards slot 1
                // (145, 91), x moves -37/5 = -7 per tick, so after five ticks the button sits at
                // 143, two pixels short, until it snaps back.
                posX -= ( ( wheelPositions[ index ][0] - wheelPositions[ sub ][0] ) /slideLength )*slideTicks;
                posY -= ( ( wheelPositions[ index ][1] - wheelPositions[ sub ][1] ) /slideLength )*slideTicks;
            }

            GraphicsUtil.drawRotatedClipped(pScreen, button5Image, 0, 0, 31, 31, 0, posX, posY);
            // Slot 0 is the front position and gets the highlight overlay.
            if(index==0)
            {
                GraphicsUtil.drawRotatedClipped(pScreen, button5Image, 31, 0, 31, 31, 0, posX, posY);
            }

            int rawIndex;
            // Slot 0 shows the selected command and slot i shows command (selected + length - i)
            // mod length: with five commands and command 1 selected, slot 1 shows 0 and slot 2
            // shows 4.
            if(index==0)
            {
                rawIndex = 0+commandMenu.selectedIndex;
            }
            else
            {
                rawIndex = ( wheelPositions.length-index )+commandMenu.selectedIndex;
                if(rawIndex>wheelPositions.length-1)
                {
                    rawIndex-=wheelPositions.length;
                }
            }

            int iconSlot = rawIndex;

            // During a rotation the icon index is offset by one, plus for direction 1 and minus
            // for 2, wrapping at the ends.
            if(slideDir==1)
            {
                iconSlot = rawIndex+1;
                if(iconSlot>wheelPositions.length-1)
                {
                    iconSlot = 0;
                }
            }

            if(slideDir==2)
            {
                iconSlot = rawIndex-1;
                if(iconSlot<0)
                {
                    iconSlot = wheelPositions.length-1;
                }
            }

            // Command icons are 21-pixel columns of iconImage, and the centre label picks 35-pixel
            // columns of menuImage by the selected command.
            GraphicsUtil.drawRotatedClipped(pScreen, iconImage, 0+iconSlot*21, 0, 21, 21, 0, posX+6, posY+5);
        }

        GraphicsUtil.drawImageWithRotation( pScreen, button4Image, 102, 96, 0);
        GraphicsUtil.drawRotatedClipped(pScreen, menuImage, 0+35*commandMenu.selectedIndex, 0, 35, 28, 0, 105, 102);
    }

    /**
     * Applies a hero's damage, or an enemy skill's healing, to enemies while drawing the numbers
     * and health bars; it runs on every frame of state 8. A single-target action handles
     * targetIndex once and returns, while an all-target action walks each living enemy and leaves
     * targetIndex on the last one.
     */
    void drawEnemyBars(Graphics pScreen)
    {
        // Once battleOver is set, nothing is applied or drawn.
        if(battleOver)
        {
            return;
        }

        for(int index = 0;index<enemyCount;++index)
        {
            if(!enemies[index].dead)
            {
                // For all-target actions the loop index becomes the target.
                if(allTargets)
                {
                    targetIndex = index;
                }

                int numberX = enemyPositions[ targetIndex][0] - 10;
                int barY = enemyPositions[ targetIndex][1] - enemies[targetIndex].sheet.parts[0].statBox.bottom;

                // damageBase is final for physical strikes; for skills it is recomputed below
                // against the stats.
                int dmg = this.damageBase;

                if(skillDamage)
                {
                    // Skill damage is power percent of the hero's stat minus the enemy's defence,
                    // at least 1: power 150, hero stat 2 of 40 and enemy stat 3 of 20 give
                    // 150*40/100-20 = 40. Kind 1 uses stats 9 and 10 instead.
                    if(stat( actionId, 1 ) == 1)
                    {
                        dmg = this.damageBase * GameScreen.unitStats[ heroes[activeIndex].actorId][9] / 100 - enemies[ targetIndex].statValues[10];
                    }
                    else
                    {
                        dmg = this.damageBase * GameScreen.unitStats[ heroes[activeIndex].actorId][2] / 100 - enemies[ targetIndex].statValues[3];
                    }

                    if(dmg<1)
                    {
                        dmg = 1;
                    }
                }

                // elementMultiplier scales by the formations: 40 at 110 percent becomes 44.
                int total = dmg * elementMultiplier(heroFormation,enemyFormation) / 100;
                int slice = total / 7;

                // Healing ignores the damage above and spreads healPower instead.
                if(healing)
                {
                    slice = healPower / 7;
                }

                if(attackMode)
                {
                    GameScreen.drawNumber(pScreen, number5Image, total, numberX, barY - animTimer - 20, 5);
                }

                if(healing)
                {
                    GameScreen.drawNumber(pScreen, number6Image, healPower, numberX, barY - animTimer - 20, 5);
                }

                if(healing)
                {
                    if(animTimer<8)
                    {
                        enemies[ targetIndex].statValues[0] += slice;
                    }
                    else
                    {
                        enemies[ targetIndex].statValues[0] += healPower - ( slice * 7 );
                    }

                    if(enemies[ targetIndex].statValues[0]>enemies[ targetIndex].statValues[6])
                    {
                        enemies[ targetIndex].statValues[0] = enemies[ targetIndex].statValues[6];
                    }
                }

                if(attackMode)
                {
                    // A shielded target absorbs this hit.
                    if(!enemies[ targetIndex].dead&&enemies[ targetIndex].shielded)
                    {
                        // A shield stays on through the first eight frames and drops on the frame
                        // at 8, and no health is taken during that hit; the flag stays off until
                        // updateEnemyStatus sets it on a later turn.
                        enemies[ targetIndex].shielded = animTimer<8;
                    }
                    else
                    {
                        if(animTimer<8)
                        {
                            // Actor 9 is not knocked back.
                            if(enemies[ targetIndex].actorId!=9)
                            {
                                // Knockback shrinks each frame, 8 pixels at frame 0 down to 1 at
                                // frame 7 and half as much vertically; the frame at 8 snaps the
                                // enemy back to its slot.
                                enemies[ targetIndex].posX -= 8 - animTimer;
                                enemies[ targetIndex].posY -= ( 8 - animTimer )/2;
                            }

                            hitEffect.drawFrame(pScreen, enemies[ targetIndex].posX, enemies[ targetIndex].posY - 10);
                            short frameCount = hitEffect.sheet.animations[0].frameTotal;

                            // The hit sprite advances one frame every frameDuration+1 ticks and
                            // holds its last frame; update rewinds it when the state ends.
                            if(hitEffect.frameIndex<frameCount-1)
                            {
                                if(hitEffect.frameTimer<hitEffect.frameDuration)
                                {
                                    ++hitEffect.frameTimer;
                                }
                                else
                                {
                                    hitEffect.frameTimer = 0;
                                    ++hitEffect.frameIndex;
                                }
                            }

                            // Same seven-slice split as the helper strike: 100 damage takes 14 on
                            // each early frame and the remaining 2 on the frame at 8.
                            enemies[ targetIndex].statValues[0] -= slice;
                        }
                        else
                        {
                            enemies[ targetIndex].posX = enemyPositions[ targetIndex][0];
                            enemies[ targetIndex].posY = enemyPositions[ targetIndex][1];

                            enemies[ targetIndex].statValues[0] -= total - ( slice * 7 );
                            // Morale drops once when the hit lands and again if it kills; reaching
                            // zero removes the enemy formation.
                            if(heroFormation!=-1&&enemyFormation!=-1)
                            {
                                enemyMorale -= heroBreak;
                                if(enemyMorale<=0)
                                {
                                    enemyMorale = 0;
                                    enemyFormation = -1;
                                }
                            }
                        }

                        if(!enemies[ targetIndex].dead&&enemies[ targetIndex].statValues[0]<=0)
                        {
                            enemies[ targetIndex].dead = true;
                            enemies[targetIndex].setAction( 6 );
                            --aliveEnemies;

                            if(heroFormation!=-1&&enemyFormation!=-1)
                            {
                                enemyMorale -= heroBreak;
                                if(enemyMorale<=0)
                                {
                                    enemyMorale = 0;
                                    enemyFormation = -1;
                                }
                            }
                        }
                    }

                    if(enemies[ targetIndex].action!=5)
                    {
                        enemies[targetIndex].setAction( 5 );
                    }
                }

                int barWidth = ( ( enemies[ targetIndex].sheet.width + 10 ) * enemies[ targetIndex].statValues[0] ) / enemies[ targetIndex].statValues[6];

                pScreen.setColor( 0xffff00 );
                pScreen.setClip( enemyPositions[ targetIndex][0] - ( enemies[ targetIndex].sheet.width >> 1 ) - 6, barY - 8, enemies[ targetIndex].sheet.width + 12, 8 );
                pScreen.drawRoundRect( enemyPositions[ targetIndex][0] - ( enemies[ targetIndex].sheet.width >> 1 ) - 6, barY - 8, enemies[ targetIndex].sheet.width + 11, 7, 3, 3 );
                pScreen.setColor( 0xff0000 );
                pScreen.fillRoundRect( enemyPositions[ targetIndex][0] - ( enemies[ targetIndex].sheet.width >> 1 ) - 5, barY - 7, barWidth, 6, 2, 2 );

                // A win stops processing at once, so no further enemy is handled.
                if(aliveEnemies<=0)
                {
                    victory = true;
                    battleOver = true;
                    return;
                }

                // Single-target actions stop after the first pass, which handles targetIndex
                // rather than the loop's own enemy.
                if(!allTargets)
                {
                    return;
                }
            }
        }
    }

    /**
     * Party counterpart of drawEnemyBars, run in state 9 for enemy attacks and hero heals. Hero
     * health is GameScreen.unitStats[actorId][0] with maximum [6], so losses outlast the battle,
     * and knockback goes right instead of left.
     */
    void drawHeroBars(Graphics pScreen)
    {
        if(battleOver)
        {
            return;
        }

        for(int index = 0;index<heroes.length;++index)
        {
            if(!heroes[index].dead)
            {
                if(allTargets)
                {
                    targetIndex = index;
                }

                int numberX = heroPositions[ targetIndex][0] - 20;
                int barY = heroPositions[ targetIndex][1] - heroes[targetIndex].sheet.parts[0].statBox.bottom;

                int dmg = this.damageBase;
                if(skillDamage)
                {
                    // Kind 1 with target type 2, a party heal by a hero, uses the caster's stat 9
                    // with no defence; other kind 1 skills use the enemy's stat 9 minus the hero's
                    // stat 10, and other skills stat 2 minus stat 3.
                    if(stat( actionId, 1 ) == 1)
                    {
                        if(stat( actionId, 2 ) == 2)
                        {
                            dmg = this.damageBase * GameScreen.unitStats[ heroes[activeIndex].actorId][9] / 100;
                        }
                        else
                        {
                            dmg = this.damageBase * enemies[ activeIndex].statValues[9] / 100 - GameScreen.unitStats[ heroes[targetIndex].actorId][10];
                        }
                    }
                    else
                    {
                        dmg = this.damageBase * enemies[ activeIndex].statValues[2] / 100 - GameScreen.unitStats[ heroes[targetIndex].actorId][3];
                    }

                    // Healing uses the acting hero's stat 9: power 120 with stat 9 of 50 restores
                    // 60.
                    if(healing)
                    {
                        dmg = this.damageBase * GameScreen.unitStats[ heroes[activeIndex].actorId][9] / 100;
                    }

                    if(dmg<1)
                    {
                        dmg = 1;
                    }
                }

                // The multiplier is taken enemy against party here.
                int total = dmg * elementMultiplier(enemyFormation,heroFormation) / 100;
                int slice = total / 7;

                if(attackMode)
                {
                    GameScreen.drawNumber(pScreen, number5Image, total, numberX, barY - animTimer - 20, 5);
                }

                if(healing)
                {
                    GameScreen.drawNumber(pScreen, number6Image, total, numberX, barY - animTimer - 20, 5);
                }

                if(attackMode)
                {
                    // A shielded target absorbs this hit.
                    if(!heroes[targetIndex].dead&&heroes[targetIndex].shielded)
                    {
                        // Shields behave as on the enemy side: the whole hit is absorbed and the
                        // flag clears at frame 8.
                        heroes[targetIndex].shielded = animTimer<8;
                    }
                    else
                    {
                        if(animTimer<8)
                        {
                            // Heroes are pushed right, away from the enemy side, by the same
                            // shrinking amounts.
                            heroes[targetIndex].posX += 8 - animTimer;
                            heroes[targetIndex].posY += ( 8 - animTimer )/2;

                            hitEffect.drawFrame(pScreen, heroes[targetIndex].posX-5, heroes[targetIndex].posY - 10);
                            short frameCount = hitEffect.sheet.animations[0].frameTotal;

                            if(hitEffect.frameIndex<frameCount-1)
                            {
                                if(hitEffect.frameTimer<hitEffect.frameDuration)
                                {
                                    ++hitEffect.frameTimer;
                                }
                                else
                                {
                                    hitEffect.frameTimer = 0;
                                    ++hitEffect.frameIndex;
                                }
                            }

                            GameScreen.unitStats[ heroes[targetIndex].actorId][0] -= slice;
                        }
                        else
                        {
                            heroes[targetIndex].posX = heroPositions[ targetIndex][0];
                            heroes[targetIndex].posY = heroPositions[ targetIndex][1];

                            // Party morale drops once per landed hit and again on a death; at zero
                            // the party formation is dropped.
                            if(heroFormation!=-1&&enemyFormation!=-1)
                            {
                                heroMorale -= enemyBreak;
                                if(heroMorale<=0)
                                {
                                    heroMorale = 0;
                                    heroFormation = -1;
                                }
                            }

                            GameScreen.unitStats[ heroes[targetIndex].actorId][0] -= total - ( slice * 7 );
                        }

                        // A downed hero is snapped home, clamped to 0 health and plays action 6.
                        if(!heroes[targetIndex].dead&&GameScreen.unitStats[ heroes[targetIndex].actorId][0]<=0)
                        {
                            heroes[targetIndex].posX = heroPositions[ targetIndex][0];
                            heroes[targetIndex].posY = heroPositions[ targetIndex][1];

                            GameScreen.unitStats[ heroes[targetIndex].actorId][0] = 0;
                            heroes[targetIndex].dead = true;
                            heroes[targetIndex].setAction( 6 );
                            --aliveHeroes;

                            if(heroFormation!=-1&&enemyFormation!=-1)
                            {
                                heroMorale -= enemyBreak;
                                if(heroMorale<=0)
                                {
                                    heroMorale = 0;
                                    heroFormation = -1;
                                }
                            }
                        }
                    }

                    // Living targets play action 5 while hit.
                    if(!heroes[targetIndex].dead)
                    {
                        heroes[targetIndex].setAction( 5 );
                    }
                }

                // Healing is spread the same way and capped at the hero's maximum health.
                if(healing)
                {
                    if(animTimer<8)
                    {
                        GameScreen.unitStats[ heroes[targetIndex].actorId][0] += slice;
                    }
                    else
                    {
                        GameScreen.unitStats[ heroes[targetIndex].actorId][0] += total - ( slice * 7 );
                    }

                    if(GameScreen.unitStats[ heroes[targetIndex].actorId][0]>GameScreen.unitStats[ heroes[targetIndex].actorId][6])
                    {
                        GameScreen.unitStats[ heroes[targetIndex].actorId][0] = GameScreen.unitStats[ heroes[targetIndex].actorId][6];
                    }
                }

                // No living heroes ends the battle without victory.
                if(aliveHeroes<=0)
                {
                    aliveHeroes = 0;
                    battleOver = true;
                    return;
                }

                if(!allTargets)
                {
                    return;
                }
            }
        }
    }

    /**
     * Prepares effect pEffectId for a skill. For damaging or healing skills it first computes
     * damageBase (side 1 in the enemy skill state 13); then it frees cached effect resources and
     * previous effect objects and builds the sprites with their positions and animLimit. useSkill
     * calls it after setState(7), enemyTurn after setState(13) and prepareAttack.
     */
    void startEffect(int pEffectId)
    {
        // Both branches make the same call; skills that neither damage nor heal compute nothing.
        if(attackMode)
        {
            int side = 0;
            if(state==13)
            {
                side = 1;
            }

            computeDamage( side, true );
        }
        else if(healing)
        {
            int side = 0;
            if(state==13)
            {
                side = 1;
            }

            computeDamage( side, true );
        }

        // Removes each effect's ".p" image and ".an" animation entries from resourceCache before
        // new effects are built.
        for(int index = 0;index<Effect.animNames.length;++index)
        {
            GameScreen.resourceCache.remove( "/action/" + Effect.imageNames[index] + ".p" );
            GameScreen.resourceCache.remove( "/action/" + Effect.animNames[index] + ".an" );
        }

        // effect is set to null here, so the later null checks always build a new Effect.
        if(effect!=null)
        {
            effect.release();
            effect = null;
        }

        if(effectGroup!=null)
        {
            for(int index = 0;index<effectGroup.length;++index)
            {
                effectGroup[index].release();
            }

            effectGroup = null;
        }

        // All-target effects are anchored on slot 0.
        if(allTargets)
        {
            targetIndex = 0;
        }

        int originX;
        int originY;
        // The origin follows the side that is hit. targetsParty means the caster's own side, so in
        // state 13 it points at the enemies and otherwise at the heroes; the caster's own side is
        // raised by the sprite box height, the opposing side uses the plain slot position.
        if(state==13)
        {
            if(targetsParty)
            {
                originX = enemyPositions[ targetIndex][0];
                originY = enemyPositions[ targetIndex][1] - enemies[targetIndex].sheet.parts[0].statBox.bottom;
            }
            else
            {
                originX = heroPositions[ targetIndex][0];
                originY = heroPositions[ targetIndex][1];
            }
        }
        else if(targetsParty)
        {
            originX = heroPositions[ targetIndex][0];
            originY = heroPositions[ targetIndex][1] - heroes[targetIndex].sheet.parts[0].statBox.bottom;
        }
        else
        {
            originX = enemyPositions[ targetIndex][0];
            originY = enemyPositions[ targetIndex][1];
        }

        switch(pEffectId)
        {
            case 0:
            case 3:
            case 5:
            case 6:
            case 8:
            case 12:
            case 20:
            case 22:
                if(effect==null)
                {
                    effect = new Effect(pEffectId,0);
                }

                // animLimit is the last frame index of animation 0, so the effect ends after one
                // full pass.
                animLimit = effect.sheet.animations[0].frameTotal - 1;
                effect.action = 0;
                effect.posX = originX;
                effect.posY = originY;
                break;

            case 1:
            case 9:
            case 13:
            case 28:
            case 31:
                // One copy per slot: on the enemy slots in the hero skill state 7, on the hero
                // slots otherwise.
                effectGroup = new Effect[3];
                for(int index = 0;index<3;++index)
                {
                    effectGroup[index] = new Effect(pEffectId,0);
                    effectGroup[index].action = 0;
                    if(state==7)
                    {
                        effectGroup[index].posX = enemyPositions[ index][0];
                        effectGroup[index].posY = enemyPositions[ index][1];
                    }
                    else
                    {
                        effectGroup[index].posX = heroPositions[ index][0];
                        effectGroup[index].posY = heroPositions[ index][1];
                    }
                }

                animLimit = effectGroup[0].sheet.animations[0].frameTotal - 1;
                break;

            case 4:
                effectGroup = new Effect[3];
                for(int index = 0;index<3;++index)
                {
                    effectGroup[index] = new Effect(pEffectId,0);
                    effectGroup[index].action = 0;
                    // Effect 4 tests state 13 instead, so a hero's effect 4 lands on the hero
                    // slots and an enemy's on the enemy slots.
                    if(state==13)
                    {
                        effectGroup[index].posX = enemyPositions[ index][0];
                        effectGroup[index].posY = enemyPositions[ index][1];
                    }
                    else
                    {
                        effectGroup[index].posX = heroPositions[ index][0];
                        effectGroup[index].posY = heroPositions[ index][1];
                    }
                }

                animLimit = effectGroup[0].sheet.animations[0].frameTotal - 1;
                break;

            case 7:
            {
                // A grid of sprites that flies across the screen.
                int columns = 4;
                // Thirty-two sprites in 4 columns and 8 rows, 60 by 30 pixels apart from (30, 60),
                // start a screen width (240) off one side and cross at 9 to 14 pixels per frame;
                // the effect runs until animTimer passes 20.
                int count = columns * 8;
                effectGroup = new Effect[ count ];
                effectSpeeds = new int[ count ];
                for(int index = 0;index<count;++index)
                {
                    if(state==13)
                    {
                        effectGroup[index] = new Effect(pEffectId,0);
                    }
                    else
                    {
                        effectGroup[index] = new Effect(pEffectId,1);
                    }

                    effectGroup[index].posX = 30 + 60 * ( index % columns );
                    effectGroup[index].posY = 60 + index / columns * 30;
                    effectSpeeds[index] = Math.abs( GameScreen.random.nextInt() % 6 ) + 9;
                    if(state==13)
                    {
                        effectGroup[index].posX -= 240;
                    }
                    else
                    {
                        effectGroup[index].posX += 240;
                        effectSpeeds[index] *= -1;
                    }
                }

                effectFrames = 0;
                animLimit = 20;
                break;
            }

            case 10:
            {
                // Falling particles drawn with a single effect.
                if(effect==null)
                {
                    effect = new Effect(pEffectId,0);
                }

                // Sixty-four particles in 8 columns, 30 pixels apart, start 200 pixels above and a
                // screen width to one side; each moves 2 to 9 pixels across and 2 to 7 down per
                // frame, and the effect lasts 15 steps.
                animLimit = 15;
                int columns = 8;
                int count = columns * 8;
                effectPositions = new int[ count ][2];
                effectVelocities = new int[ count ][2];
                for(int index = 0;index<count;++index)
                {
                    effectPositions[index][0] = 30 + 30 * ( index % columns );
                    effectPositions[index][1] = 60 + index / columns * 30 - 200;
                    effectVelocities[index][0] = Math.abs( GameScreen.random.nextInt() % 8 ) + 2;
                    effectVelocities[index][1] = Math.abs( GameScreen.random.nextInt() % 6 ) + 2;
                    if(state==13)
                    {
                        effectPositions[index][0] -= 240;
                    }
                    else
                    {
                        effectPositions[index][0] += 240;
                        effectVelocities[index][0] *= -1;
                    }
                }

                frameTick = 0;
                break;
            }

            case 11:
                if(effect==null)
                {
                    effect = new Effect(pEffectId,0);
                }

                // Effect 11 starts 150 pixels out on the caster's side of the target and 20 pixels
                // higher; updateEffect moves it in and then plays animation 2.
                animLimit = effect.sheet.animations[2].frameTotal - 1;
                if(state==13)
                {
                    effect.posX = originX - 150;
                    effect.action = 1;
                }
                else
                {
                    effect.posX = originX + 150;
                    effect.action = 0;
                }

                effect.posY = originY - 20;
                effectCounter = 0;
                break;

            case 14:
                if(effect==null)
                {
                    effect = new Effect(pEffectId,0);
                }

                animLimit = effect.sheet.animations[0].frameTotal - 1;
                effect.action = 0;
                effect.posX = originX + 30;
                effect.posY = originY;
                break;

            case 15:
            case 16:
                if(state==13)
                {
                    // Effects 15 and 16 are built with a different constructor argument per side
                    // and start at (120, 200); ten particles are spread 30 pixels apart in rows of
                    // four from (120, 70) with up to 9 pixels of jitter.
                    effect = new Effect(pEffectId,3);
                }
                else
                {
                    effect = new Effect(pEffectId,1);
                }

                animLimit = effect.sheet.animations[1].frameTotal - 1;
                effect.posX = 120;
                effect.posY = 200;
                hitIndex = 0;
                particlePositions = new int[10][2];
                for(int index = 0;index<10;++index)
                {
                    particlePositions[index][0] = 30 * ( index % 4 ) + 120 + Math.abs( GameScreen.random.nextInt() % 10 );
                    particlePositions[index][1] = 30 * ( index / 4 ) + 70 + Math.abs( GameScreen.random.nextInt() % 10 );
                }
                break;

            case 17:
                if(effect==null)
                {
                    effect = new Effect(pEffectId,0);
                }

                animLimit = effect.sheet.animations[0].frameTotal - 1;
                effect.action = 0;
                effect.posX = originX;
                effect.posY = originY + 20;
                break;

            case 18:
                if(effect==null)
                {
                    effect = new Effect(pEffectId,0);
                }

                // Effect 18 plays animation 0 and then animation 1, so its limit is the sum of
                // both last frame indices.
                animLimit = effect.sheet.animations[0].frameTotal - 1 + effect.sheet.animations[1].frameTotal - 1;
                effect.posX = originX;
                effect.posY = originY - 20;
                skillCounter = 0;
                break;

            case 19:
                effectGroup = new Effect[3];
                for(int index = 0;index<3;++index)
                {
                    effectGroup[index] = new Effect(pEffectId,0);
                    // Effect 19 places its copies 20 pixels above each slot, on the enemies in
                    // state 7.
                    if(state==7)
                    {
                        effectGroup[index].posX = enemyPositions[ index][0];
                        effectGroup[index].posY = enemyPositions[ index][1] - 20;
                    }
                    else
                    {
                        effectGroup[index].posX = heroPositions[ index][0];
                        effectGroup[index].posY = heroPositions[ index][1] - 20;
                    }
                }

                animLimit = effectGroup[0].sheet.animations[0].frameTotal - 1 + effectGroup[0].sheet.animations[1].frameTotal - 1;
                skillCounter = 0;
                break;

            case 21:
                if(effect==null)
                {
                    effect = new Effect(pEffectId,0);
                }

                // Effect 21 starts with the "m14-1" sprite 150 pixels out on the caster's side and
                // switches to "m14" at step 5.
                effect.loadSprite( "m14-1", "m14-1", null );
                animLimit = 12;
                if(state==13)
                {
                    effect.posX = originX - 150;
                    effect.action = 1;
                }
                else
                {
                    effect.posX = originX + 150;
                    effect.action = 0;
                }

                effect.posY = originY;
                effectCounter = 0;
                break;

            case 23:
                effectGroup = new Effect[3];
                for(int index = 0;index<3;++index)
                {
                    effectGroup[index] = new Effect(pEffectId,0);
                    effectGroup[index].action = 0;
                    // Effect 23's three sprites start 90, 120 and 150 pixels right of the origin,
                    // the middle one 10 pixels lower, and move 15 pixels left per step; drawEffect
                    // shows only those within 90 pixels right of spawnBase.
                    effectGroup[index].posX = originX + 30 * index + 90;
                    effectGroup[index].posY = originY + index % 2 * 10 - 20;
                }

                spawnBase = originX;
                animLimit = 15;
                skillCounter = 0;
                break;

            case 24:
                if(effect==null)
                {
                    effect = new Effect(pEffectId,0);
                }

                animLimit = effect.sheet.animations[0].frameTotal - 1;
                effect.action = 0;
                effect.posX = originX;
                effect.posY = originY + 20;
                break;

            case 25:
                if(effect==null)
                {
                    effect = new Effect(pEffectId,0);
                }

                // The sprite variant is chosen by side: "m28-1" for an enemy caster, "m28-2" for a
                // hero.
                if(state==13)
                {
                    effect.loadSprite( "m28-1", "m28", null );
                }
                else
                {
                    effect.loadSprite( "m28-2", "m28", null );
                }

                animLimit = effect.sheet.animations[0].frameTotal - 1;
                effect.action = 0;
                effect.posX = originX;
                effect.posY = originY - 20;
                break;

            case 26:
                if(effect==null)
                {
                    effect = new Effect(pEffectId,0);
                }

                if(state==13)
                {
                    effect.loadSprite( "m28-1", "m28", null );
                }
                else
                {
                    effect.loadSprite( "m28-2", "m28", null );
                }

                animLimit = effect.sheet.animations[0].frameTotal - 1;
                effect.action = 0;
                effect.posX = originX;
                effect.posY = originY - 20;
                break;

            case 27:
                if(effect==null)
                {
                    effect = new Effect(pEffectId,1);
                }

                // Effect 27 starts at (100, 135); effectX and effectY keep the target spot it
                // jumps to at step 9.
                animLimit = 9;
                effect.posX = 100;
                effect.posY = 135;
                effectX = originX;
                effectY = originY;
                break;

            case 29:
                effectGroup = new Effect[3];
                for(int index = 0;index<3;++index)
                {
                    effectGroup[index] = new Effect(pEffectId,0);
                    // Same per-side sprite choice with "m19"; the copies go on enemy slots in
                    // state 7 and on hero slots otherwise.
                    if(state==13)
                    {
                        effectGroup[index].loadSprite( "m19-1", "m19", null );
                    }
                    else
                    {
                        effectGroup[index].loadSprite( "m19-2", "m19", null );
                    }

                    effectGroup[index].action = 0;
                    if(state==7)
                    {
                        effectGroup[index].posX = enemyPositions[ index][0];
                        effectGroup[index].posY = enemyPositions[ index][1];
                    }
                    else
                    {
                        effectGroup[index].posX = heroPositions[ index][0];
                        effectGroup[index].posY = heroPositions[ index][1];
                    }
                }

                animLimit = effectGroup[0].sheet.animations[0].frameTotal - 1;
                break;

            case 30:
                effectGroup = new Effect[3];
                for(int index = 0;index<3;++index)
                {
                    effectGroup[index] = new Effect(pEffectId,0);
                    if(state==13)
                    {
                        effectGroup[index].loadSprite( "m28-1", "m28", null );
                    }
                    else
                    {
                        effectGroup[index].loadSprite( "m28-2", "m28", null );
                    }

                    effectGroup[index].action = 0;
                    if(state==7)
                    {
                        effectGroup[index].posX = enemyPositions[ index][0];
                        effectGroup[index].posY = enemyPositions[ index][1];
                    }
                    else
                    {
                        effectGroup[index].posX = heroPositions[ index][0];
                        effectGroup[index].posY = heroPositions[ index][1];
                    }
                }

                animLimit = effectGroup[0].sheet.animations[0].frameTotal - 1;
                break;

            default:
                break;
        }
    }

    /**
     * Advances the current effect by one tick and copies its progress into animTimer. update also
     * adds 1 to animTimer every frame, so once an effect stops copying because its frame reached
     * the limit, the increment pushes animTimer past animLimit and update calls finishEffect.
     */
    private void updateEffect()
    {
        switch(actionId)
        {
            case 0:
            case 3:
            case 5:
            case 6:
            case 8:
            case 12:
            case 14:
            case 17:
            case 20:
            case 22:
            case 24:
            case 25:
            case 26:
                // Each animation frame lasts frameDuration+1 ticks: frameTimer counts up to
                // frameDuration before the frame advances.
                if(effect.frameIndex<animLimit)
                {
                    if(effect.frameTimer<effect.frameDuration)
                    {
                        ++effect.frameTimer;
                    }
                    else
                    {
                        effect.frameTimer = 0;
                        ++effect.frameIndex;
                    }

                    animTimer = effect.frameIndex;
                }
                break;

            case 1:
            case 4:
            case 9:
            case 13:
            case 28:
            case 29:
            case 30:
            case 31:
                // The three copies advance together, and animTimer ends up with the last copy's
                // frame.
                for(int index = 0;index<3;++index)
                {
                    if(effectGroup[index].frameIndex<animLimit)
                    {
                        if(effectGroup[index].frameTimer<effectGroup[index].frameDuration)
                        {
                            ++effectGroup[index].frameTimer;
                        }
                        else
                        {
                            effectGroup[index].frameTimer = 0;
                            ++effectGroup[index].frameIndex;
                        }

                        animTimer = effectGroup[index].frameIndex;
                    }
                }
                break;

            // Effect 7 loops its animation and moves every sprite; animTimer is left to update's
            // own increment, so the effect ends once animTimer passes 20.
            case 7:
                for(int index = 0;index<effectGroup.length;++index)
                {
                    if(effectGroup[index].frameTimer<effectGroup[index].frameDuration)
                    {
                        ++effectGroup[index].frameTimer;
                    }
                    else
                    {
                        ++effectGroup[index].frameIndex;
                    }

                    if(effectGroup[index].frameIndex>effectGroup[index].sheet.animations[0].frameTotal - 1)
                    {
                        effectGroup[index].frameIndex = 0;
                    }

                    effectGroup[index].posX += effectSpeeds[index];
                }

                ++effectFrames;
                break;

            // Particles move every tick; the step counter advances every frameDuration+1 ticks
            // until it reaches 15.
            case 10:
                for(int index = 0;index<effectPositions.length;++index)
                {
                    effectPositions[index][0] += effectVelocities[index][0];
                    effectPositions[index][1] += effectVelocities[index][1];
                }

                if(effect.frameIndex<animLimit)
                {
                    if(effect.frameTimer<effect.frameDuration)
                    {
                        ++effect.frameTimer;
                    }
                    else
                    {
                        effect.frameTimer = 0;
                        ++frameTick;
                    }

                    animTimer = frameTick;
                }
                break;

            case 11:
                // Each completed step moves the sprite 40 pixels toward the target while it plays
                // action 0 or 1; at step 5 it drops 20 pixels and switches to animation 2, which
                // stays in place.
                if(animTimer<animLimit)
                {
                    if(effect.frameTimer<effect.frameDuration)
                    {
                        ++effect.frameTimer;
                    }
                    else
                    {
                        effect.frameTimer = 0;
                        ++effect.frameIndex;
                        if(effect.frameIndex>effect.sheet.animations[ effect.action].frameTotal - 1)
                        {
                            effect.frameIndex = 0;
                        }

                        ++effectCounter;
                        if(effectCounter==5)
                        {
                            effect.posY += 20;
                            effect.setAction( 2 );
                        }

                        if(effect.action<2)
                        {
                            if(state==13)
                            {
                                effect.posX += 40;
                            }
                            else
                            {
                                effect.posX -= 40;
                            }
                        }
                    }

                    animTimer = effectCounter;
                }
                break;

            case 15:
            case 16:
                // Effects 15 and 16 count steps in hitIndex; after as many steps as animation 1
                // has frames minus one, they switch to action 2 for an enemy caster or 0 for a
                // hero.
                if(effect.frameTimer<effect.frameDuration)
                {
                    ++effect.frameTimer;
                }
                else
                {
                    effect.frameTimer = 0;
                    ++effect.frameIndex;
                    ++hitIndex;
                    if(hitIndex==effect.sheet.animations[1].frameTotal - 1)
                    {
                        if(state==13)
                        {
                            effect.setAction( 2 );
                        }
                        else
                        {
                            effect.setAction( 0 );
                        }
                    }
                }

                // Frames wrap within the current action's animation.
                if(effect.frameIndex>effect.sheet.animations[ effect.action].frameTotal - 1)
                {
                    effect.frameIndex = 0;
                }

                animTimer = hitIndex;
                break;

            case 18:
                // Effect 18 switches to action 1 after as many steps as animation 0 has frames
                // minus one.
                if(effect.frameTimer<effect.frameDuration)
                {
                    ++effect.frameTimer;
                }
                else
                {
                    effect.frameTimer = 0;
                    ++effect.frameIndex;
                    ++skillCounter;
                    if(skillCounter==effect.sheet.animations[0].frameTotal - 1)
                    {
                        effect.setAction( 1 );
                    }
                }

                if(effect.frameIndex>effect.sheet.animations[ effect.action].frameTotal - 1)
                {
                    effect.frameIndex = 0;
                }

                animTimer = skillCounter;
                break;

            case 19:
                // Only copy 0 advances skillCounter, so the count is per step rather than per
                // copy.
                for(int index = 0;index<3;++index)
                {
                    if(effectGroup[index].frameTimer<effectGroup[index].frameDuration)
                    {
                        ++effectGroup[index].frameTimer;
                    }
                    else
                    {
                        effectGroup[index].frameTimer = 0;
                        ++effectGroup[index].frameIndex;
                        if(index==0)
                        {
                            ++skillCounter;
                        }

                        if(skillCounter==effectGroup[index].sheet.animations[0].frameTotal - 1)
                        {
                            effectGroup[index].setAction( 1 );
                        }
                    }

                    if(effectGroup[index].frameIndex>effectGroup[index].sheet.animations[ effectGroup[index].action].frameTotal - 1)
                    {
                        effectGroup[index].frameIndex = 0;
                    }
                }

                animTimer = skillCounter;
                break;

            case 21:
                // Steps 1 to 4 move the sprite 40 pixels toward the target; step 5 swaps in the
                // "m14" sprite from frame 0.
                if(animTimer<animLimit)
                {
                    if(effect.frameTimer<effect.frameDuration)
                    {
                        ++effect.frameTimer;
                    }
                    else
                    {
                        effect.frameTimer = 0;
                        ++effect.frameIndex;
                        if(effect.frameIndex>effect.sheet.animations[ effect.action].frameTotal - 1)
                        {
                            effect.frameIndex = 0;
                        }

                        ++effectCounter;
                        if(effectCounter==5)
                        {
                            effect.loadSprite( "m14", "m14", null );
                            effect.frameIndex = 0;
                        }

                        if(effectCounter<5)
                        {
                            if(state==13)
                            {
                                effect.posX += 40;
                            }
                            else
                            {
                                effect.posX -= 40;
                            }
                        }
                    }

                    animTimer = effectCounter;
                }
                break;

            case 23:
                // Each step moves all three sprites 15 pixels left, and copy 0 counts the steps.
                for(int index = 0;index<3;++index)
                {
                    if(effectGroup[index].frameTimer<effectGroup[index].frameDuration)
                    {
                        ++effectGroup[index].frameTimer;
                    }
                    else
                    {
                        effectGroup[index].frameTimer = 0;
                        ++effectGroup[index].frameIndex;
                        effectGroup[index].posX -= 15;
                        if(index==0)
                        {
                            ++skillCounter;
                        }
                    }

                    if(effectGroup[index].frameIndex>effectGroup[index].sheet.animations[ effectGroup[index].action].frameTotal - 1)
                    {
                        effectGroup[index].frameIndex = 0;
                    }
                }

                animTimer = skillCounter;
                break;

            case 27:
                // Effect 27 advances a frame every tick; when animTimer reaches 9 through update's
                // increment it switches to action 0 on the saved target spot.
                ++effect.frameIndex;
                if(animTimer==9)
                {
                    effect.setAction( 0 );
                    effect.posX = effectX;
                    effect.posY = effectY;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Ends a skill effect: applies what the skill itself does (revive, background reload, stat
     * buffs), clears shake and tints, then moves on. Damage and healing are not applied here but
     * in state 8 or 9 by the bar routines; other skills end the caster's turn directly.
     */
    void finishEffect(int pState)
    {
        animTimer = 0;
        // The random value is discarded.
        GraphicsUtil.randomInRange( 1, 100 );
        ActorStats target;
        // The target is resolved as startEffect resolves its origin: targetsParty means the
        // caster's own side.
        if(state==13)
        {
            if(targetsParty)
            {
                target = enemies[targetIndex];
            }
            else
            {
                target = heroes[targetIndex];
            }
        }
        else if(targetsParty)
        {
            target = heroes[targetIndex];
        }
        else
        {
            target = enemies[targetIndex];
        }

        scrollY = 0;
        clearFlags();
        switch(actionId)
        {
            // Revive restores a tenth of maximum health, 30 for a maximum of 300, clears the dead
            // flag and counts the unit as living again.
            case 5:
                if(state==13)
                {
                    target.statValues[0] = target.statValues[6] / 10;
                    ++aliveEnemies;
                }
                else
                {
                    GameScreen.unitStats[ target.actorId][0] = GameScreen.unitStats[ target.actorId][6] / 10;
                    ++aliveHeroes;
                }
                target.dead = false;
                target.setAction( 0 );
                break;

            case 14:
            case 15:
            case 16:
                // Effects 14 to 16 reload the background image from backgroundName.
                backgroundImage = null;
                backgroundImage = GameScreen.loadImage( backgroundName, 4, null );
                break;

            case 17:
                // Effect 17 changes actor 0's stats for three turns: stat 3 down 30 percent (delta
                // kept in heroes[0].buffValues[1]) and stat 2 up 30 percent (delta kept in the
                // target's buffValues[0]); stat 3 of 50 loses 15. While the target's
                // statusTurns[0] still runs, only the turn counts are refreshed.
                if(target.statusTurns[0]==0)
                {
                    heroes[0].buffValues[1] = -GameScreen.unitStats[0][3] * 30 / 100;
                    GameScreen.unitStats[0][3] += heroes[0].buffValues[1];
                    heroes[0].statusTurns[1] = 3;
                    target.buffValues[0] = GameScreen.unitStats[0][2] * 30 / 100;
                    GameScreen.unitStats[0][2] += target.buffValues[0];
                    target.statusTurns[0] = 3;
                    break;
                }

                heroes[0].statusTurns[0] = 3;
                heroes[0].statusTurns[1] = 3;
                break;

            case 24:
                // Effect 24 adds 30 percent to the target's stats 3 and 10 for three turns,
                // keeping the deltas in buffValues 1 and 2, so 40 becomes 52; a running buff only
                // gets its turns refreshed.
                if(target.statusTurns[2]==0)
                {
                    target.buffValues[1] = GameScreen.unitStats[ target.actorId][3] * 30 / 100;
                    GameScreen.unitStats[ target.actorId][3] += target.buffValues[1];
                    target.statusTurns[1] = 3;
                    target.buffValues[2] = GameScreen.unitStats[ target.actorId][10] * 30 / 100;
                    GameScreen.unitStats[ target.actorId][10] += target.buffValues[2];
                    target.statusTurns[2] = 3;
                    break;
                }

                target.statusTurns[1] = 3;
                target.statusTurns[2] = 3;
                break;

            default:
                break;
        }

        switch(pState)
        {
            // After a hero skill, healing goes to state 9 (heroes), damage to state 8 (enemies),
            // and anything else ends the hero's turn.
            case 7:
                if(healing)
                {
                    this.setState( (byte)9 );
                    break;
                }

                if(attackMode)
                {
                    this.setState( (byte)8 );
                    break;
                }

                actionGauges[activeIndex] = 0;
                this.setState( (byte)0 );
                break;

            case 13:
                // After an enemy skill, healing goes to state 8 (enemies); non-damaging skills
                // other than 22 end the enemy's turn; damage and skill 22 go to state 9.
                if(healing)
                {
                    this.setState( (byte)8 );
                    break;
                }

                if(!attackMode&&actionId!=22)
                {
                    enemyGauges[activeIndex] = 0;
                    this.setState( (byte)0 );
                    break;
                }

                this.setState( (byte)9 );
                break;

            default:
                break;
        }
    }

    /**
     * Draws the current effect for pState's skill. While it runs, every frame replaces the
     * background with a black fill until finishEffect clears the flags.
     */
    private void drawEffect(Graphics pScreen, int pState)
    {
        blankBackground = true;
        blackTint = true;
        switch(actionId)
        {
            case 0:
            case 3:
            case 5:
            case 6:
            case 8:
            case 12:
            case 17:
            case 18:
            case 20:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
                effect.draw(pScreen);
                break;

            case 1:
            case 9:
            case 13:
            case 19:
            case 28:
            case 29:
            case 30:
            case 31:
                // Copies are drawn only over living units, and a copy's index is its slot, so the
                // group needs as many entries as the slots looped over.
                if(state==7)
                {
                    for(int index = 0;index<enemyCount;++index)
                    {
                        if(!enemies[index].dead)
                        {
                            effectGroup[index].draw(pScreen);
                        }
                    }
                    break;
                }

                for(int index = 0;index<heroes.length;++index)
                {
                    if(!heroes[index].dead)
                    {
                        effectGroup[index].draw(pScreen);
                    }
                }
                break;

            case 4:
                // For effect 4 the side again follows state 13, as in startEffect.
                if(state==13)
                {
                    for(int index = 0;index<enemyCount;++index)
                    {
                        if(!enemies[index].dead)
                        {
                            effectGroup[index].draw(pScreen);
                        }
                    }
                    break;
                }

                for(int index = 0;index<heroes.length;++index)
                {
                    if(!heroes[index].dead)
                    {
                        effectGroup[index].draw(pScreen);
                    }
                }
                break;

            case 7:
                for(int index = 0;index<effectGroup.length;++index)
                {
                    effectGroup[index].draw(pScreen);
                }
                break;

            case 10:
                for(int index = 0;index<effectPositions.length;++index)
                {
                    // One sprite is drawn at every particle position.
                    effect.posX = effectPositions[index][0];
                    effect.posY = effectPositions[index][1];
                    effect.draw(pScreen);
                }
                break;

            case 11:
            case 21:
                effect.draw(pScreen);
                break;

            case 14:
                // Screen shake: the background moves down by randomInRange(0, 15) pixels each
                // frame.
                scrollY = GraphicsUtil.randomInRange( 0, 15 );
                effect.draw(pScreen);
                break;

            case 15:
            case 16:
                scrollY = GraphicsUtil.randomInRange( 0, 15 );
                // On odd actions only the main sprite shows; on even ones every particle moves 15
                // pixels down and 15 sideways each frame and is drawn.
                if(effect.action%2==1)
                {
                    effect.draw(pScreen);
                    break;
                }

                for(int index = 0;index<particlePositions.length;++index)
                {
                    if(state==13)
                    {
                        particlePositions[index][0] += 15;
                    }
                    else
                    {
                        particlePositions[index][0] -= 15;
                    }

                    particlePositions[index][1] += 15;
                    effect.posX = particlePositions[index][0];
                    effect.posY = particlePositions[index][1];
                    effect.draw(pScreen);
                }
                break;

            case 23:
                for(int index = 0;index<effectGroup.length;++index)
                {
                    // Sprites outside the 90-pixel band right of spawnBase are not drawn, so they
                    // appear only while passing over the target area.
                    if(effectGroup[index].posX>=spawnBase&&effectGroup[index].posX<=spawnBase+90)
                    {
                        effectGroup[index].draw(pScreen);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws one status card per hero from the last card to card 0, so card 0 lies on top.
     * heroOrder holds actor ids; before drawing, the acting hero (state 1) or the hero being hit
     * (state 11, or an enemy skill aimed at the party in state 13) is swapped into card 0.
     */
    void drawHeroCards(Graphics pScreen)
    {
        int cardY = 255;

        // Keep the acting hero's card in front.
        if(state==1&&heroOrder[0]!=heroes[activeIndex].actorId)
        {
            // If the id is not found, found stays 0 and the swap changes nothing.
            int found = 0;
            for(int index = 0;index<heroOrder.length;++index)
            {
                if(heroOrder[index]==heroes[activeIndex].actorId)
                {
                    found = index;
                }
            }

            int swap = heroOrder[found];
            heroOrder[found] = heroOrder[0];
            heroOrder[0] = swap;
        }

        if((state==11||state==13&&!targetsParty)&&!healing)
        {
            int found = 0;
            for(int index = 0;index<heroOrder.length;++index)
            {
                if(heroOrder[index]==heroes[targetIndex].actorId)
                {
                    found = index;
                }
            }

            int swap = heroOrder[found];
            heroOrder[found] = heroOrder[0];
            heroOrder[0] = swap;
        }

        for(int card = heroOrder.length-1;card>-1;--card)
        {
            // Cards are 52 pixels apart and 135 wide, so each overlaps the next.
            GameScreen.drawPanelFrame(pScreen, frameImage, 5, 0 + card * 52, cardY, 135, 65, 0, GameScreen.frameStyle);
            GameScreen.drawPanelFrame(pScreen, frameImage, 5, 2 + card * 52, 2 + cardY, 131, 61, 0, GameScreen.frameStyle);
            GraphicsUtil.drawImageWithRotation(pScreen, jiaoImage, 0 + card * 53, cardY - 3, 3);
            GraphicsUtil.drawImageWithRotation(pScreen, jiaoImage, 112 + card * 52, cardY - 3, 1);
            GameScreen.drawPanelFrame(pScreen, frameImage, 5, 45 + card * 52, 22 + cardY, 83, 39, 0, GameScreen.frameStyle);
            GraphicsUtil.drawRotatedClipped(pScreen, wordImage, 0, 0, 22, 10, 0, 52 + card * 52, 30 + cardY);
            GraphicsUtil.drawRotatedClipped(pScreen, wordImage, 22, 0, 22, 10, 0, 52 + card * 52, 44 + cardY);
            for(int sub = 0;sub<8;++sub)
            {
                GraphicsUtil.drawRotatedClipped(pScreen, t1Image, 5, 0, 5, 10, 0, 76 + card * 52 + sub * 5, 30 + cardY);
                GraphicsUtil.drawRotatedClipped(pScreen, t1Image, 5, 0, 5, 10, 0, 76 + card * 52 + sub * 5, 30 + cardY + 15);
            }

            GraphicsUtil.drawRotatedClipped(pScreen, t1Image, 0, 0, 5, 10, 0, 76 + card * 52, 30 + cardY);
            GraphicsUtil.drawRotatedClipped(pScreen, t1Image, 0, 0, 5, 10, 2, 76 + card * 52 + 40, 30 + cardY);
            GraphicsUtil.drawRotatedClipped(pScreen, t1Image, 0, 0, 5, 10, 0, 76 + card * 52, 30 + cardY + 15);
            GraphicsUtil.drawRotatedClipped(pScreen, t1Image, 0, 0, 5, 10, 2, 76 + card * 52 + 40, 30 + cardY + 15);
            if(trialMode)
            {
                GraphicsUtil.drawImageWithRotation(pScreen, nameqImage, 76 + card * 52, cardY + 8, 0);
            }
            else
            {
                // Name rows are 14 pixels high and picked by actor id.
                GraphicsUtil.drawRotatedClipped(pScreen, nameImage, 0, 14 * heroOrder[card], 53, 14, 0, 76 + card * 52, cardY + 8);
            }

            GraphicsUtil.drawImageWithRotation(pScreen, roleHeadImages[ heroOrder[card]], card * 52, cardY + 6, 0);
            // Stat 8, shown at the top of the card, is the level that computeRewards caps at 50.
            GameScreen.drawNumber(pScreen, numImage, GameScreen.unitStats[ heroOrder[card]][8], 60 + card * 52, cardY + 10, 4);
            for(int sub = 0;sub<5;++sub)
            {
                // Bars are clipped to 40 times current over maximum: 75 of 300 health gives 10
                // pixels; the second bar uses stats 1 and 7.
                pScreen.setClip(78 + card * 52, 32 + cardY, 40 * GameScreen.unitStats[ heroOrder[card]][0] / GameScreen.unitStats[ heroOrder[card]][6], 50);
                pScreen.drawImage(t3Image, 78 + card * 52 + sub * 10, 32 + cardY, 0);
                pScreen.setClip(78 + card * 52, 32 + cardY + 15, 40 * GameScreen.unitStats[ heroOrder[card]][1] / GameScreen.unitStats[ heroOrder[card]][7], 50);
                pScreen.drawImage(t3Image, 78 + card * 52 + sub * 10, 32 + cardY + 15, 0);
            }

            GameScreen.drawNumber(pScreen, numImage, GameScreen.unitStats[ heroOrder[card]][0], 85 + card * 52, 25 + cardY, 4);
            GameScreen.drawNumber(pScreen, numImage, GameScreen.unitStats[ heroOrder[card]][1], 85 + card * 52, cardY + 40, 4);
        }
    }

    // Draws the turn timeline with the gauge markers of every unit.
    void drawHeader(Graphics pScreen)
    {
        GameScreen.drawPanelFrame(pScreen, frameImage, 5, 10, 10, 223, 10, 0, null);
        GraphicsUtil.drawImageWithRotation(pScreen, zhanImage, 110, 5, 0);
        for(int index = 0;index<enemyCount;++index)
        {
            if(!enemies[index].dead)
            {
                // Markers move right from x 22 by 100*gauge/maxGauge pixels, so a gauge of 150 of
                // 300 places the marker 50 pixels in.
                GraphicsUtil.drawImageWithRotation(pScreen, enemySignImage, 22 - ( enemySignImage.getWidth() >> 1 ) + 100 * enemyGauges[index] / maxGauge, 5, 0);
            }
        }

        for(int index = 0;index<heroes.length;++index)
        {
            if(!heroes[index].dead)
            {
                int actorId = ( (EffectInfo)GameScreen.heroList.elementAt( index ) ).id;
                // Party markers run the other way, leftwards from x 222, using the sign image of
                // the hero's actor id.
                GraphicsUtil.drawImageWithRotation(pScreen, heroSignImages[actorId], 222 - ( heroSignImages[actorId].getWidth() >> 1 ) - 100 * actionGauges[index] / maxGauge, 5, 0);
            }
        }
    }

    // Side 1 is an enemy acting, side 0 a hero acting.
    void computeDamage(int pSide, boolean pFromSkill)
    {
        if(pSide==1)
        {
            // With skillDamage false, the bar routines take damageBase as final; the skill
            // branches set it true and leave the stat calculation to them.
            skillDamage = false;

            if(pFromSkill)
            {
                skillDamage = true;
                if(healing)
                {
                    damageBase = healPower;
                }
                else if(attackMode)
                {
                    damageBase = this.skillPower( actionId );
                }
            }
            else
            {
                // Physical enemy strike: the hero's stat 3 times 90 to 100 percent (nextInt() % 6
                // is -5 to 5), a quarter more when the attacker's slot index equals the target's,
                // subtracted from the enemy's stat 2 times 91 to 109 percent. Attack 60 against
                // defence 20 with no variation gives 40.
                int defense = GameScreen.unitStats[ heroes[targetIndex].actorId][3] * ( 95 +GameScreen.random.nextInt()%6 )/100;
                if(activeIndex==targetIndex)
                {
                    defense += defense/4;
                }

                damageBase = enemies[ activeIndex].statValues[2] * ( 100 +GameScreen.random.nextInt()%10 )/100 - defense;
            }

            // A result of zero or less becomes nextInt() % 10 + 10, which is 1 to 19.
            if(damageBase<=0)
            {
                damageBase = GameScreen.random.nextInt() % 10 + 10;
            }

            // damageScale 50 comes from the defend command and halves enemy damage (40 becomes 20)
            // until onAction clears it at the next hero command.
            if(damageScale!=0)
            {
                damageBase = damageBase * damageScale /100;
            }
        }
        else
        {
            skillDamage = false;

            if(pFromSkill)
            {
                this.damageBase = this.skillPower( actionId );
                skillDamage = true;
            }
            else
            {
                // Hero physical strike: the hero's stat 2 times 91 to 109 percent minus the
                // enemy's stat 3 times 90 to 100 percent, with the same 1 to 19 fallback.
                this.rollCrit();
                this.damageBase = GameScreen.unitStats[ heroes[activeIndex].actorId][2] * ( 100 +GameScreen.random.nextInt()%10 )/100 - enemies[ targetIndex].statValues[3] * ( 95 +GameScreen.random.nextInt()%6 )/100;

                if(this.damageBase<=0)
                {
                    damageBase = GameScreen.random.nextInt() % 10 + 10;
                }

                // A critical hit adds four fifths, 40 becoming 72; the triple strike then
                // multiplies by three, so both together give 216.
                if(criticalHit)
                {
                    damageBase += damageBase*4/5;
                }

                if(critical)
                {
                    damageBase *= 3;
                }
            }
        }
    }

    /**
     * Sets targetsParty, healing, attackMode and allTargets from the skill row of actionId.
     * Targets are relative to the caster, so targetsParty means the caster's own side for heroes
     * and enemies alike. Types 0, 3 and 4 set neither damage nor healing, so finishEffect ends the
     * turn once the effect is over.
     */
    void prepareAttack()
    {
        targetsParty = false;
        healing = false;
        attackMode = false;

        targetType = (byte)stat( actionId, 2 );
        if(targetType<2)
        {
            if(targetType==1)
            {
                attackMode = true;
            }
        }
        else
        {
            targetsParty = true;
            if(targetType==2)
            {
                healing = true;
            }
        }

        // Column 3 equal to 2 marks a skill that hits every unit of a side.
        allTargets = stat( actionId, 3 ) == 2;
    }

    static int stat(int id, int column)
    {
        return skillTable[ id][column];
    }

    int skillCost(int id)
    {
        return stat( id, 4 );
    }

    int skillPower(int id)
    {
        return stat( id, 5 );
    }

    // Counts down the status turns of a hero; slots 0-2 are stat buffs, 3-6 conditions.
    void updateHeroStatus(int pIndex)
    {
        for(int sub = 0;sub<7;++sub)
        {
            if(sub<3)
            {
                // A buff slot counts down and is removed on the call where its counter is zero:
                // the recorded delta comes off stat 2, 3 or 10 (slot 2 maps to 10) and is cleared,
                // so later calls subtract 0. A 12-point buff on stat 2 from effect 17 is taken
                // back this way.
                if(heroes[pIndex].statusTurns[sub]>0)
                {
                    --heroes[pIndex].statusTurns[sub];
                }

                if(heroes[pIndex].statusTurns[sub] == 0)
                {
                    int slot;
                    if(sub==2)
                    {
                        slot = 8;
                    }
                    else
                    {
                        slot = sub;
                    }

                    GameScreen.unitStats[ heroes[pIndex].actorId][slot + 2] -= heroes[pIndex].buffValues[sub];
                    heroes[pIndex].buffValues[sub] = 0;
                }
            }
            else if(heroes[pIndex].statusTurns[sub]>0)
            {
                // Conditions count down first, so one with a single turn left sets its flag for
                // this turn and clears it on the next call.
                --heroes[pIndex].statusTurns[sub];
                switch(sub)
                {
                    case 3:
                        heroes[pIndex].stunned = true;
                        break;

                    case 4:
                        heroes[pIndex].sleeping = true;
                        break;

                    case 5:
                        heroes[pIndex].shielded = true;
                        break;

                    case 6:
                        heroes[pIndex].silenced = true;
                        break;

                    default:
                        break;
                }
            }
            else
            {
                switch(sub)
                {
                    case 3:
                        heroes[pIndex].stunned = false;
                        break;

                    case 4:
                        heroes[pIndex].sleeping = false;
                        break;

                    case 5:
                        heroes[pIndex].shielded = false;
                        break;

                    case 6:
                        heroes[pIndex].silenced = false;
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Enemy counterpart applied to the enemy's own statValues. Here a buff delta is subtracted on
     * a call where the counter is already zero, slot n from stat n+2; buffValues is then zeroed,
     * so later calls subtract nothing more.
     */
    void updateEnemyStatus(int pIndex)
    {
        for(int sub = 0;sub<7;++sub)
        {
            if(sub<3)
            {
                if(enemies[ pIndex].statusTurns[sub]>0)
                {
                    --enemies[ pIndex].statusTurns[sub];
                }
                else
                {
                    enemies[ pIndex].statValues[sub+2] -= enemies[ pIndex].buffValues[sub];
                    enemies[ pIndex].buffValues[sub] = 0;
                }
            }
            else if(enemies[ pIndex].statusTurns[sub]>0)
            {
                --enemies[ pIndex].statusTurns[sub];
                switch(sub)
                {
                    case 3:
                        enemies[ pIndex].stunned = true;
                        break;

                    case 4:
                        enemies[ pIndex].sleeping = true;
                        break;

                    case 5:
                        enemies[ pIndex].shielded = true;
                        break;

                    case 6:
                        enemies[ pIndex].silenced = true;
                        break;

                    default:
                        break;
                }
            }
            else
            {
                switch(sub)
                {
                    case 3:
                        enemies[ pIndex].stunned = false;
                        break;

                    case 4:
                        enemies[ pIndex].sleeping = false;
                        break;

                    case 5:
                        enemies[ pIndex].shielded = false;
                        break;

                    case 6:
                        enemies[ pIndex].silenced = false;
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Drops both menus and prints free memory; called on every frame of updateResults and when
     * fleeing.
     */
    void release()
    {
        skillMenu = null;
        commandMenu = null;
        GraphicsUtil.printFreeMemory();
    }

    /**
     * Sets targetIndex to the lowest-index living unit of the chosen side. At least one unit must
     * be alive or the loop never ends.
     */
    void nextAlive(boolean pIsEnemy)
    {
        boolean searching = true;
        int idx = 0;
        ActorStats[] group;
        if(pIsEnemy)
        {
            group = enemies;
        }
        else
        {
            group = heroes;
        }

        while( searching )
        {
            if(!group[idx].dead)
            {
                targetIndex = idx;
                searching = false;
                continue;
            }

            ++idx;
            if(pIsEnemy)
            {
                if(idx>enemyCount-1)
                {
                    idx = 0;
                }
                continue;
            }

            if(idx>heroes.length-1)
            {
                idx = 0;
            }
        }
    }

    void updateInput()
    {
        // A confirm press while the tutorial overlay is up dismisses it and restores the saved
        // state; after the last step it also ends the tutorial and reselects the first command.
        if(state!=24&&!tutorialDone&&tutorialActive&&GameScreen.isConfirmPressed())
        {
            tutorialDone = true;
            if(tutorialStep==5)
            {
                tutorialActive = false;
                commandMenu.selectedIndex = 0;
            }

            state = savedState;
        }

        // The cancel key turns auto battle off in any state.
        if(autoBattle&&GameScreen.isCancelPressed())
        {
            autoBattle = false;
        }

        switch(state)
        {
            case 1:
            {
                // Ring keys are ignored while a rotation is sliding or the menu is not
                // interactive.
                if(commandMenu!=null&&commandMenu.interactive&&slideDir==0)
                {
                    commandMenu.handleCommandRing();
                }

                break;
            }

            case 2:
            {
                if(!targetsParty)
                {
                    this.handleSelect( enemies );
                    break;
                }

                this.handleSelect( heroes );
                break;
            }

            case 6:
            {
                this.handleSkillMenu();
                break;
            }

            case 14:
            {
                this.handleLevelUp();
                break;
            }

            case 15:
            {
                // Skip ahead to the next result page.
                if(animTimer>40)
                {
                    // Each press jumps to the next page boundary, where updateResults builds that
                    // page (40 or 20) or, at 0, ends the results: 57 becomes 40.
                    animTimer = 40;
                    break;
                }

                if(animTimer>20)
                {
                    animTimer = 20;
                    break;
                }

                if(animTimer>0)
                {
                    animTimer = 0;
                }

                break;
            }

            case 18:
            {
                this.handleItemMenu();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Input for the battle item list. Confirm either opens target selection (state 2) for a
     * single-target item with more than one living hero, or applies the item at once, ends the
     * turn and plays effect 3 over the target in state 25.
     */
    void handleItemMenu()
    {
        // Cancel returns to the ring, but the rest of the method still runs in the same call.
        if(GameScreen.isCancelPressed())
        {
            this.clearHeroMenu();
            this.setState( (byte)1 );
        }

        GameScreen.leftMenu.handleKeysBasic();
        // equipSlot follows the highlighted row and picks the entry of GameScreen.itemSlots to
        // use.
        game.equipSlot = (byte)GameScreen.leftMenu.selectedIndex;
        if(GameScreen.isConfirmPressed())
        {
            if(tutorialActive&&tutorialStep==3)
            {
                tutorialStep = 4;
                tutorialWaiting = false;
            }

            game.showItemInfo = false;

            // Confirm acts only when game.animFrame is 0.
            if(game.animFrame==0)
            {
                targetsParty = true;

                // The first living hero is the default target.
                this.nextAlive( false );

                byte itemCode = GameScreen.itemSlots[ game.equipSlot];

                // Items whose stat 2 is 9 are refused in battle.
                if(GameScreen.getItemStat( itemCode, 2) == 9)
                {
                    game.interpreter.startDialog( "战斗中无法使用", 0, true, false );
                    return;
                }

                if(aliveHeroes>1)
                {
                    // Types 5 and 7 go to every living hero; other types need a chosen target.
                    // With one living hero, every item goes to the default target.
                    if(GameScreen.getItemStat( itemCode, 2) != 5&&GameScreen.getItemStat( itemCode, 2) != 7)
                    {
                        this.nextAlive( false );
                        this.setState( (byte)2 );
                        return;
                    }
                    else
                    {
                        for(int index = 0;index<heroes.length;++index)
                        {
                            if(!heroes[index].dead)
                            {
                                game.useItem( heroes[index].actorId, itemCode);
                            }
                        }
                    }
                }
                else
                {
                    System.out.println( "asdfads" );
                    game.useItem( heroes[targetIndex].actorId, itemCode);
                }

                // useItem leaves a whole-party item to be counted here, once.
                if(GameScreen.getItemStat( itemCode, 2) == 5||GameScreen.getItemStat( itemCode, 2) == 7)
                {
                    --GameScreen.itemCounts[itemCode];
                }

                // Zeroing the gauge ends this hero's turn.
                actionGauges[activeIndex] = 0;

                this.clearHeroMenu();
                // A fresh effect 3 plays over the target hero; state 25 returns to state 0 when it
                // ends.
                effect = null;

                if(effect==null)
                {
                    effect = new Effect(3,0);
                }

                animLimit = effect.sheet.animations[0].frameTotal - 1;
                effect.action = 0;
                effect.posX = heroes[targetIndex].posX;
                effect.posY = heroes[targetIndex].posY;
                animTimer = 0;

                this.setState( (byte)25 );
            }
        }
    }

    /**
     * abs(nextInt() % 100) is 0 to 99, and values up to the hero's stat 4 count as critical, so
     * stat 4 of 10 gives 11 chances in 100. Stat 4 also sets the hero's gauge rate in update.
     */
    void rollCrit()
    {
        criticalHit = false;
        if(Math.abs( GameScreen.random.nextInt() % 100 ) <= GameScreen.unitStats[ heroes[activeIndex].actorId][4])
        {
            criticalHit = true;
        }
    }

    /**
     * Auto-battle strike on a random living enemy; at least one must be alive for the loop to end.
     * Heroes with a hit sprite strike from their slot in state 4, others run to the target in
     * state 3.
     */
    void autoAttack()
    {
        targetIndex = Math.abs( GameScreen.random.nextInt() % enemyCount );
        while( enemies[ targetIndex].dead )
        {
            targetIndex = Math.abs( GameScreen.random.nextInt() % enemyCount );
        }

        attackMode = true;
        targetsParty = false;
        allTargets = false;

        if(heroes[activeIndex].hasHitEffect)
        {
            this.setState( (byte)4 );
            heroes[activeIndex].setAction( 3 );
        }
        else
        {
            this.setState( (byte) 3 );
            heroes[activeIndex].setAction( 1 );
        }
    }

    /**
     * Handles the command chosen on the ring, pIndex being its position in commandNames.
     * damageScale is cleared first, so a defend lasts only until the hero's next command.
     */
    void onAction(int pIndex)
    {
        damageScale = 0;
        switch(pIndex)
        {
            case 0:
            {
                // During the tutorial only the command of the current step is accepted; another
                // choice sets tutorialWaiting and does nothing else.
                if(tutorialActive)
                {
                    if(tutorialStep!=0)
                    {
                        tutorialWaiting = true;
                        return;
                    }

                    tutorialWaiting = false;
                }

                // Attack: the ring stops taking input, and target selection starts on the first
                // living enemy.
                commandMenu.interactive = false;
                commandMenu.activate();

                targetsParty = false;
                attackMode = true;
                healing = false;
                actionId = 0;
                allTargets = false;
                this.nextAlive( true );
                this.setState( (byte)2 );
                break;
            }

            case 1:
            {
                if(tutorialActive)
                {
                    if(tutorialStep!=1)
                    {
                        tutorialWaiting = true;
                        return;
                    }

                    tutorialStep = 2;
                    tutorialWaiting = false;
                }

                // Defend: ends the turn and halves enemy damage through damageScale.
                actionGauges[activeIndex] = 0;
                damageScale = 50;
                this.setState( (byte)0 );
                break;
            }

            case 2:
            {
                if(tutorialActive)
                {
                    if(tutorialStep!=2)
                    {
                        tutorialWaiting = true;
                        return;
                    }

                    tutorialWaiting = false;
                }

                this.showSkillList( activeIndex );
                break;
            }

            case 3:
            {
                if(tutorialActive)
                {
                    if(tutorialStep!=3)
                    {
                        tutorialWaiting = true;
                        return;
                    }

                    tutorialWaiting = false;
                }

                this.openItemMenu();
                break;
            }

            case 4:
            {
                if(tutorialActive)
                {
                    if(tutorialStep!=4)
                    {
                        tutorialWaiting = true;
                        return;
                    }

                    tutorialWaiting = false;
                }

                // Flee: scripted battles refuse. Otherwise a roll of 0 to 29 fails and ends the
                // turn, so 70 of 100 rolls succeed, revive downed heroes and leave the battle.
                int roll = Math.abs( GameScreen.random.nextInt() % 100 );
                if(!randomStart)
                {
                    game.interpreter.startDialog( GameScreen.fleeTexts[1], 500, true, false );
                    break;
                }

                if(roll<30)
                {
                    game.interpreter.startDialog( GameScreen.fleeTexts[0], 500, true, false );
                    actionGauges[activeIndex] = 0;
                    this.release();
                    this.setState( (byte) 0 );
                    break;
                }

                this.reviveHeroes();
                this.release();
                fled = true;
                this.beginExit();
                GraphicsUtil.printFreeMemory();
                break;
            }

            case 5:
            {
                if(tutorialActive)
                {
                    tutorialWaiting = true;
                    return;
                }

                // The sixth command kills every enemy unless GameScreen.hasRevive is set, which
                // shows tip 4 instead.
                if(GameScreen.hasRevive)
                {
                    game.setTipText( 4 );
                    break;
                }

                this.killAllEnemies();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Target selection over the three slots. Left cycles 0, 2, 1 and right 0, 1, 2; slots past
     * enemyCount clamp or wrap, and dead units are skipped unless the skill's target type is 4,
     * revive. A selectable unit must exist or the loops never end.
     */
    void handleSelect(ActorStats[] pList)
    {
        if(GameScreen.isLeftPressed())
        {
            boolean needSearch = true;
            while( needSearch )
            {
                if(targetIndex==0)
                {
                    targetIndex = 2;
                }
                else if(targetIndex==2)
                {
                    targetIndex = 1;
                }
                else if(targetIndex==1)
                {
                    targetIndex = 0;
                }

                if(pList==enemies)
                {
                    // Moving left past the last enemy lands on the last one; moving right wraps to
                    // 0.
                    if(targetIndex>enemyCount-1)
                    {
                        targetIndex = enemyCount-1;
                    }
                }
                else if(targetIndex>pList.length-1)
                {
                    targetIndex = 0;
                }

                // Dead units can only be picked by revive skills.
                if( pList[targetIndex].dead&& (byte) stat( actionId, 2 ) != 4)
                {
                    continue;
                }

                needSearch = false;
            }
        }

        if(GameScreen.isRightPressed())
        {
            boolean needSearch = true;
            while( needSearch )
            {
                if(targetIndex==0)
                {
                    targetIndex = 1;
                }
                else if(targetIndex==1)
                {
                    targetIndex = 2;
                }
                else if(targetIndex==2)
                {
                    targetIndex = 0;
                }

                if(pList==enemies)
                {
                    if(targetIndex>enemyCount-1)
                    {
                        targetIndex = 0;
                    }
                }
                else if(targetIndex>pList.length-1)
                {
                    targetIndex = 0;
                }

                if( pList[targetIndex].dead&& (byte) stat( actionId, 2 ) != 4)
                {
                    continue;
                }

                needSearch = false;
            }
        }

        if(GameScreen.isCancelPressed())
        {
            // Cancel goes back to where the selection came from, known through previousState:
            // skill list, ring or item list.
            if(previousState==6)
            {
                actionId = 0;
                skillMenu.interactive = true;
                skillMenu.activate();
                this.setState( (byte)6 );
            }
            else if(previousState==1)
            {
                if(critical)
                {
                    // Backing out to the ring also drops a pending triple strike.
                    critical = false;
                }

                commandMenu.activate();
                commandMenu.interactive = true;
                this.setState( (byte)1 );
            }
            else if(previousState==18)
            {
                this.setState( (byte)18 );
            }
        }

        if(GameScreen.isConfirmPressed())
        {
            if(tutorialActive&&tutorialStep==0)
            {
                tutorialStep = 1;
            }

            // Reviving a living target is refused.
            if( !pList[targetIndex].dead&& (byte) stat( actionId, 2 ) == 4&&previousState==6)
            {
                game.interpreter.startDialog( "这个同学还活着！", 500, true, false );
                return;
            }

            // From the ring, damage is computed and the hero strikes from its slot (state 4) or
            // runs to the target (state 3). With critical set, heroes with a hit sprite go
            // straight to the triple strike of state 17, while others run first and update's state
            // 3 turns the arrival into state 17.
            if(previousState==1)
            {
                commandMenu = null;

                computeDamage( 0, false );

                if(!critical)
                {
                    if(heroes[activeIndex].hasHitEffect)
                    {
                        this.setState( (byte)4 );
                        heroes[activeIndex].setAction( 3 );
                    }
                    else
                    {
                        this.setState( (byte) 3 );
                        heroes[activeIndex].setAction( 1 );
                    }
                }
                else
                {
                    commandMenu = null;
                    if(heroes[activeIndex].hasHitEffect)
                    {
                        critical = false;
                        this.setState( (byte)17 );
                        heroes[activeIndex].setAction( 7 );
                    }
                    else
                    {
                        critical = true;
                        this.setState( (byte) 3 );
                        heroes[activeIndex].setAction( 1 );
                    }
                }
            }
            else if(previousState==6)
            {
                // From the skill list, the skill plays in state 7.
                this.setState( (byte) 7 );
                heroes[activeIndex].setAction( 4 );

                this.useSkill();
            }
            else if(previousState==18)
            {
                // From the item list, the chosen item is used on the target and effect 3 plays in
                // state 25.
                byte itemCode = GameScreen.itemSlots[ game.equipSlot];
                game.useItem( heroes[targetIndex].actorId, itemCode);
                actionGauges[activeIndex] = 0;

                this.clearHeroMenu();
                effect = null;

                if(effect==null)
                {
                    effect = new Effect(3,0);
                }

                animLimit = effect.sheet.animations[0].frameTotal - 1;
                effect.action = 0;
                effect.posX = heroes[targetIndex].posX;
                effect.posY = heroes[targetIndex].posY;
                animTimer = 0;

                this.setState( (byte)25 );
            }
        }
    }

    /**
     * Input for the battle skill list. Confirm compares mana (stat 1) with the cost and then plays
     * the skill at once (all-target), opens enemy target selection, or opens party target
     * selection; without enough mana a message is shown. Moving the highlight refreshes the
     * description, and cancel returns to the ring.
     */
    void handleSkillMenu()
    {
        if(GameScreen.isConfirmPressed())
        {
            if(tutorialActive&&tutorialStep==2)
            {
                tutorialStep = 3;
            }

            actionId = skillIds[ heroes[activeIndex].actorId][skillMenu.getSelectedIndex() ];
            if(GameScreen.unitStats[ heroes[activeIndex].actorId][1]>=this.skillCost( actionId ))
            {
                this.prepareAttack();

                skillMenu.interactive = false;
                skillMenu.activate();

                if(allTargets)
                {
                    this.setState( (byte)7 );
                    heroes[activeIndex].setAction( 4 );
                    this.useSkill();
                }
                else if(!targetsParty)
                {
                    this.nextAlive( true );
                    this.setState( (byte)2 );
                }
                else
                {
                    this.nextAlive( false );
                    // With several heroes a party skill needs a target unless its column 0 is 17;
                    // a lone hero casts party skills on itself, except revive.
                    if(heroes.length>1)
                    {
                        if( (byte) stat( actionId, 0 ) == 17)
                        {
                            this.setState( (byte)7 );
                            heroes[activeIndex].setAction( 4 );
                            this.useSkill();
                            return;
                        }

                        this.setState( (byte)2 );
                    }
                    else
                    {
                        if( (byte) stat( actionId, 2 ) == 4)
                        {
                            game.interpreter.startDialog( "自己复活自己！ 哦！ 怎么想的？", 1000, true, false );
                            return;
                        }

                        this.setState( (byte)7 );
                        heroes[activeIndex].setAction( 4 );
                        this.useSkill();
                    }
                }
                return;
            }

            skillMenu.interactive = false;
            game.interpreter.startDialog( "法力不足，无法使用该技能！", 500, true, false );
        }

        skillMenu.handleKeys();
        int selected = skillMenu.getSelectedIndex();

        // The description menu is rebuilt only when the highlighted row changes.
        if(lastSkill!=selected)
        {
            lastSkill = selected;

            actionId = skillIds[ heroes[activeIndex].actorId][lastSkill];
            game.infoBox = new Menu( Effect.skillDescriptions[ actionId], 100, 90, GameScreen.smallFont.getHeight(), 1, GameScreen.smallFont );
            game.infoBox.visibleRows = 10;
        }

        if(GameScreen.isCancelPressed())
        {
            game.skillInfo = null;
            skillMenu = null;

            commandMenu.activate();
            this.setState( (byte)1 );
            return;
        }
    }

    /**
     * Two confirm presses. The first sets levelPending, with levelStage 2 if at least two chapter
     * names remain after chapterIndex and 1 otherwise. The second clears them, advances
     * chapterIndex by two and, past the last chapter, returns to battle in state 1 or 13.
     */
    void handleLevelUp()
    {
        if(GameScreen.isConfirmPressed())
        {
            if(!game.levelPending)
            {
                game.levelPending = true;

                if(GameScreen.chapterNames.length-game.chapterIndex>=2)
                {
                    game.levelStage = 2;
                }
                else
                {
                    game.levelStage = 1;
                }
            }
            else
            {
                game.levelPending = false;
                game.chapterIndex += 2;
                game.levelStage = 0;
                game.rewardTimer = 0;
                if(game.chapterIndex>=GameScreen.chapterNames.length)
                {
                    GameScreen.mapIndex = 15;

                    game.interpreter.setState(3);
                    this.setState( (byte)1 );

                    if(endAfterLevel)
                    {
                        this.setState( (byte)13 );
                    }
                    else
                    {
                        this.initMenus();
                    }
                }
            }
        }
    }

    void openItemMenu()
    {
        // getAvailableItems returns null when nothing can be used.
        GameScreen.itemSlots = game.getAvailableItems();
        if(GameScreen.itemSlots==null)
        {
            game.interpreter.startDialog( "无可用物品", 0, true, false );
        }
        else
        {
            if(GameScreen.itemImage2==null)
            {
                GameScreen.itemImage2 = GameScreen.loadImage( "button3", 4 ,null );
            }

            if(GameScreen.num1Image==null)
            {
                GameScreen.num1Image = GameScreen.loadImage( "num1", 4 ,null );
            }

            if(GameScreen.battleImage==null)
            {
                GameScreen.battleImage = GameScreen.loadImage( "battle", 4 ,null );
            }

            // The list is queried again to build the item names for the left menu.
            byte[] items = game.getAvailableItems();
            if(items!=null)
            {
                String[] names = new String[ items.length ];
                for(int index = 0;index<names.length;++index)
                {
                    names[index] = GameScreen.goodNames[ items[index] ];
                }

                GameScreen.leftMenu = new ItemList( null, null, 0, 0, 1, 1, 10 );
                GameScreen.leftMenu.reset( null,names , 15, GameScreen.menuTop+102, 4, 1, 78, 2);
            }

            // The main menu is built with a blank string as its text.
            GameScreen.mainMenu = new Menu( "                   ", 95, 165, GameScreen.smallFont.getHeight(), 1, GameScreen.smallFont );
            this.setState( (byte) 18 );
        }
    }

    void clearHeroMenu()
    {
        game.heroDetail = null;
    }

    /**
     * Plays the skill's effect first, so damage is computed before the cost is paid; then takes
     * the mana cost from stat 1 and column 8 from stat 5, and drops both menus.
     */
    void useSkill()
    {
        this.startEffect( actionId );

        GameScreen.unitStats[ heroes[activeIndex].actorId][1] -= this.skillCost( actionId );
        GameScreen.unitStats[ heroes[activeIndex].actorId][5] -= stat( actionId, 8 );

        if(stat( actionId, 8 ) > 0)
        {
            skillUsed = true;
        }

        skillMenu = null;
        commandMenu = null;
    }

    /**
     * Chooses the acting enemy's move. A random living hero is the default target, so some hero
     * must be alive. The special enemy, recognised by enemyTypeId, may heal or use one of
     * enemyActions; other enemies use their default skill on 29 of 100 rolls; everything else is a
     * physical strike.
     */
    private void enemyTurn()
    {
        targetIndex = Math.abs( GameScreen.random.nextInt() % heroes.length );

        while( heroes[targetIndex].dead )
        {
            targetIndex = Math.abs( GameScreen.random.nextInt() % heroes.length );
        }

        boolean attackSelected = false;
        healing = false;

        if(enemies[ activeIndex].actorId == enemyTypeId)
        {
            // Every turn of a unit with this actor id counts toward endHits.
            ++turnHits;

            if(healPower>0&&specialUsed<specialLimit)
            {
                if(specialMode==1)
                {
                    // Heal itself when its health drops below the threshold.
                    if(enemies[ activeIndex].statValues[0]<enemies[ activeIndex].statValues[6]*hpPercent/100)
                    {
                        // Action 3 is the self-heal; specialUsed counts it against specialLimit.
                        actionId = 3;
                        attackSelected = true;
                        healing = true;

                        ++specialUsed;
                    }
                }
                else if(specialMode==2)
                {
                    // Heal the first wounded ally.
                    int sub = 0;
                    while( sub < enemyCount)
                    {
                        if(enemies[sub].dead||enemies[sub].statValues[0]>=enemies[sub].statValues[6]*hpPercent/100)
                        {
                            ++sub;
                            continue;
                        }

                        // Action 4 heals an ally; the ally target is picked below among living
                        // enemies.
                        actionId = 4;
                        attackSelected = true;
                        healing = true;

                        ++specialUsed;
                        break;
                    }
                }
            }

            if(!healing)
            {
                int chance = Math.abs( GameScreen.random.nextInt() % 100 ) + 1;
                // chance is 1 to 100, so a skillChance of 25 uses a skill on 25 of 100 rolls.
                if(skillChance>0&&chance<=skillChance)
                {
                    skillChoice = Math.abs( GameScreen.random.nextInt() % enemyActions.length );

                    if( stat( enemyActions[skillChoice], 2 ) != 4)
                    {
                        actionId = enemyActions[skillChoice];
                    }
                    else
                    {
                        // Revive skills are only used while allies are down.
                        if(aliveEnemies==enemyCount)
                        {
                            // The redraw needs at least one non-revive entry in enemyActions.
                            while( stat( enemyActions[skillChoice], 2 ) == 4)
                            {
                                skillChoice = Math.abs( GameScreen.random.nextInt() % enemyActions.length );
                            }
                        }

                        actionId = enemyActions[skillChoice];
                    }

                    attackSelected = true;
                }
            }
        }
        else if(Math.abs( GameScreen.random.nextInt() % 100 ) + 1<30)
        {
            actionId = ActorStats.defaultSkills[ enemies[activeIndex].actorId];
            attackSelected = true;
        }

        if(attackSelected)
        {
            // startEffect runs computeDamage again after prepareAttack has set the healing and
            // attack flags for this skill, and that second result is the one the bars use.
            computeDamage( 1, true );
            this.setState( (byte)13 );
            this.prepareAttack();

            if(targetsParty)
            {
                // A skill on the enemies' own side targets a random enemy whose dead flag matches
                // the revive type: living for heals and buffs, dead for revive.
                targetIndex = Math.abs( GameScreen.random.nextInt() % enemyCount );
                while( enemies[targetIndex].dead!=(targetType==4) )
                {
                    targetIndex = Math.abs( GameScreen.random.nextInt() % enemyCount );
                }
            }

            this.startEffect( actionId );
            enemies[activeIndex].setAction( 4 );
        }
        else
        {
            // Physical strike: enemies with a hit sprite strike from their slot (state 11), others
            // run to the hero first (state 10).
            attackMode = true;
            allTargets = false;

            if(enemies[activeIndex].hasHitEffect)
            {
                computeDamage( 1, false );
                this.setState( (byte) 11 );
                enemies[activeIndex].setAction( 3 );
            }
            else
            {
                computeDamage( 1, false );
                this.setState( (byte)10 );
                enemies[activeIndex].setAction( 1 );
            }
        }
    }

    /**
     * Changes state: runs cleanup keyed on previousState and setup for newState, then records the
     * old state and resets animTimer and actionTicks.
     */
    void setState(byte newState)
    {
        actionTicks = 0;
        // previousState here still holds the state before the current one; it is overwritten only
        // after both switches.
        switch(previousState)
        {
            case 4:
                if(heroes[activeIndex].hasHitEffect)
                {
                    heroEffects[activeIndex].frameIndex = 0;
                }
                break;

            case 6:
                game.infoBox = null;
                break;

            case 11:
                if(enemies[activeIndex].hasHitEffect)
                {
                    enemyEffects[activeIndex].frameIndex = 0;
                }
                break;

            case 12:
            case 13:
                // The battle ends on the return to state 0 once the special enemy has had endHits
                // turns.
                if(state==0&&endHits>0&&turnHits>=endHits)
                {
                    battleOver = true;
                }
                break;

            default:
                break;
        }

        switch(newState)
        {
            case 0:
                // The return to state 0 after the tutorial's item step shows the closing overlay.
                if(tutorialActive&&tutorialStep==4)
                {
                    tutorialStep = 5;
                    tutorialDone = false;
                    tutorialWaiting = false;
                }

                healing = false;
                break;

            case 1:
                targetIndex = 0;
                break;

            case 6:
                lastSkill = 0;
                // State 6 needs skillMenu built; the description shown is that of the selected
                // skill.
                actionId = skillIds[ heroes[activeIndex].actorId][skillMenu.getSelectedIndex()];
                game.infoBox = new Menu( Effect.skillDescriptions[ actionId], 100, 90, GameScreen.smallFont.getHeight(), 1, GameScreen.smallFont );
                game.infoBox.visibleRows = 10;
                break;

            default:
                break;
        }

        previousState = state;
        state = newState;
        animTimer = 0;
    }

    // Picks a drop item weighted by item stat 14; -1 when nothing is picked.
    private int rollDropItem()
    {
        int itemId = -1;
        int weightedCount = 0;
        int totalWeight = 0;
        for(int item = 0;item<game.itemCount;++item)
        {
            if(GameScreen.getItemStat( item, 14 ) != 0)
            {
                ++weightedCount;
            }
        }

        // Each weighted item gets a half-open range [start, end) as wide as its weight: weights 3
        // and 5 give [0, 3) and [3, 8).
        int[][] ranges = new int[ weightedCount ][3];
        int filled = 0;
        for(int item = 0;item<game.itemCount;++item)
        {
            if(GameScreen.getItemStat( item, 14 ) != 0)
            {
                ranges[filled][0] = item;
                ranges[filled][1] = totalWeight;
                ranges[filled][2] = totalWeight + GameScreen.getItemStat( item, 14 );
                ++filled;
                totalWeight += GameScreen.getItemStat( item, 14 );
            }
        }

        // The roll runs from 0 to totalWeight inclusive, so a roll of 8 in the example above picks
        // nothing; with no weighted items the roll is 0 and -1 is returned.
        int roll = Math.abs( GameScreen.random.nextInt() ) % ( totalWeight + 1 );
        for(int range = 0;range<filled;++range)
        {
            if(roll>=ranges[range][1]&&roll<ranges[range][2])
            {
                itemId = ranges[range][0];
                break;
            }
        }

        return itemId;
    }

    /**
     * Clears every dead flag; heroes at 0 health or less get a fifth of their maximum, 50 for a
     * maximum of 250.
     */
    void reviveHeroes()
    {
        for(int index = 0;index<heroes.length;++index)
        {
            heroes[index].dead = false;
            if(GameScreen.unitStats[ heroes[index].actorId][0]<=0)
            {
                GameScreen.unitStats[ heroes[index].actorId][0] = GameScreen.unitStats[ heroes[index].actorId][6] / 5;
            }
        }
    }

    /**
     * Restores the battle for another round with the same units: state 0, no result menu, every
     * hero standing, and buff and equipment bonuses taken back out of stats 2, 3 and 10.
     */
    void resetBattle()
    {
        GameScreen.gameState = 15;
        state = 0;
        battleOver = false;
        autoBattle = false;
        resultMenu = null;
        aliveHeroes = heroes.length;
        for(int index = 0;index<heroes.length;++index)
        {
            heroes[index].dead = false;
            heroes[index].setAction( 0 );
            for(int sub = 0;sub<3;++sub)
            {
                if(sub<2)
                {
                    // Slots 0 and 1 come off stats 2 and 3; slot 2 comes off stat 10.
                    GameScreen.unitStats[ heroes[index].actorId][sub + 2] -= heroes[index].buffValues[sub];
                    GameScreen.unitStats[ heroes[index].actorId][sub + 2] -= heroes[index].equipBonus[sub];
                }
                else
                {
                    GameScreen.unitStats[ heroes[index].actorId][10] -= heroes[index].buffValues[sub];
                    GameScreen.unitStats[ heroes[index].actorId][10] -= heroes[index].equipBonus[sub];
                }

                System.out.println( "asdfasdf  dafsdfasdf" );
                heroes[index].buffValues[sub] = 0;
                heroes[index].equipBonus[sub] = 0;
                heroes[index].statusTurns[sub] = 0;
                heroes[index].bonusTurns[sub] = 0;
            }
        }

        game.pendingBattle = null;
    }

    /**
     * Adds pSkill to the hero's list if it is not learned yet. It goes into the slot after
     * skillCounts when there is room; the learned flag is set even when the list is full, and
     * pAnnounce appends a line to GameScreen.noticeText.
     */
    void learnSkill(int pHero, byte pSkill, boolean pAnnounce)
    {
        if(!game.learnedSkills[pHero][pSkill])
        {
            // next is the slot after the last valid one.
            int next = skillCounts[pHero];
            ++next;
            if(next<skillIds[pHero].length)
            {
                skillIds[pHero][next] = pSkill;
                ++skillCounts[pHero];
            }

            game.learnedSkills[pHero][pSkill] = true;
            if(pAnnounce)
            {
                if(GameScreen.noticeText!=null)
                {
                    GameScreen.noticeText = GameScreen.noticeText + "\n" + Sprite.nameTable[pHero] + "领悟了新技能—" + Effect.skillNames[pSkill];
                }
                else
                {
                    GameScreen.noticeText = Sprite.nameTable[pHero] + "领悟了新技能—" + Effect.skillNames[pSkill];
                }
            }
        }
    }

    /**
     * Removes pSkill from the hero's list if learned: entries after it move left by one and
     * skillCounts drops by one; the learned flag is cleared even when the id is not in the list.
     */
    void forgetSkill(int pHero, byte pSkill)
    {
        if(game.learnedSkills[pHero][pSkill])
        {
            int found = -1;
            for(int index = 0;index<skillIds[pHero].length;++index)
            {
                if(pSkill==skillIds[pHero][index])
                {
                    found = index;
                    break;
                }
            }

            if(found>-1)
            {
                for(int index = found;index<skillIds[pHero].length;++index)
                {
                    if(index+1<skillIds[pHero].length&&skillIds[pHero][index]>=0)
                    {
                        skillIds[pHero][index] = skillIds[pHero][index+1];
                    }
                }

                --skillCounts[pHero];
            }

            game.learnedSkills[pHero][pSkill] = false;
            return;
        }
    }

    /**
     * Enters the result state and, on victory, works out experience and gold, the item drop,
     * experience lines per hero, level-ups and health top-ups, then sets animTimer to the total
     * length of the result pages. Gold bonuses multiply: 30 gold with goldBonus 1 and goldBoost 1
     * gives 30*2*10 = 600.
     */
    void computeRewards()
    {
        // setState resets animTimer to 0; the page length set at the end overrides it.
        this.setState( (byte)15 );
        if(victory)
        {
            int exp = 0;
            if(fixedExp>0)
            {
                exp = fixedExp;
            }
            else
            {
                for(int index = 0;index<enemyCount;++index)
                {
                    exp += enemies[index].expReward;
                }
            }

            // expBonus 1 doubles experience and 2 multiplies it by five.
            switch(game.expBonus)
            {
                case 1:
                    exp *= 2;
                    break;

                case 2:
                    exp *= 5;
                    break;

                default:
                    break;
            }

            int gold = 0;
            for(int index = 0;index<enemyCount;++index)
            {
                gold += enemies[index].goldReward;
            }

            if(game.goldBonus==1)
            {
                gold *= 2;
            }
            else if(game.goldBonus==2)
            {
                gold *= 5;
            }

            if(this.goldBoost==1)
            {
                gold *= 10;
            }

            game.interpreter.addMoney( gold, false );
            int line = 0;
            if(rewardItem>=0)
            {
                // A fixed reward item is counted up to 99 and listed in either case.
                rewardLines = new String[ GameScreen.heroList.size() + 2 ];
                if(GameScreen.itemCounts[rewardItem]<99)
                {
                    GameScreen.itemCounts[rewardItem]++;
                }

                rewardLines[line++] = "得到金钱：" + gold;
                rewardLines[line++] = "得到：" + GameScreen.goodNames[rewardItem];
            }
            else
            {
                // A drop is attempted unless roll is 100 or more; the second random value is
                // discarded.
                int roll = GraphicsUtil.randomInRange( 1, 100 );
                GraphicsUtil.randomInRange( 5, 10 );
                if(roll<100)
                {
                    rewardLines = new String[ GameScreen.heroList.size() + 2 ];
                    rewardLines[line++] = "得到金钱：" + gold;
                    int dropItem = this.rollDropItem();
                    // Counts stop at 99; a full stack gets a message instead of the item name.
                    if(dropItem>=0)
                    {
                        if(GameScreen.itemCounts[dropItem]<99)
                        {
                            GameScreen.itemCounts[dropItem]++;
                            rewardLines[line++] = "得到：" + GameScreen.goodNames[dropItem];
                        }
                        else
                        {
                            rewardLines[line++] = "所得物品数量已满";
                        }
                    }
                }
                else
                {
                    rewardLines = new String[ GameScreen.heroList.size() + 1 ];
                    rewardLines[line++] = "得到金钱：" + gold;
                }
            }

            // A single hero gets one experience line. With more, each hero has the slot index +
            // line; downed heroes under the level cap leave that slot null, which wrapLines drops.
            if(heroes.length==1)
            {
                rewardLines[line++] = "经验：+" + exp;
            }
            else
            {
                for(int index = 0;index<heroes.length;++index)
                {
                    if(GameScreen.unitStats[ heroes[index].actorId][8]<50)
                    {
                        if(!heroes[index].dead)
                        {
                            rewardLines[index + line] = heroes[index].name + " " + "经验：" + "+" + exp;
                        }
                    }
                    else
                    {
                        rewardLines[index + line] = heroes[index].name + " " + "已达最高等级";
                    }
                }
            }

            Vector levelMessages = new Vector();
            GameScreen.noticeText = null;
            for(int index = 0;index<heroes.length;++index)
            {
                if(heroes[index].dead)
                {
                    // Downed heroes come back with 10 health and 10 mana and gain no experience.
                    GameScreen.unitStats[ heroes[index].actorId][1] = 10;
                    GameScreen.unitStats[ heroes[index].actorId][0] = 10;
                }
                else
                {
                    int actorId = heroes[index].actorId;
                    if(GameScreen.unitStats[actorId][8]<50)
                    {
                        int oldLevel = GameScreen.unitStats[actorId][8];

                        // Experience is granted in chunks of 500 so several level-ups can happen.
                        for(int chunk = 0;chunk<=exp/500;++chunk)
                        {
                            // 1200 experience runs chunks 0, 1 and 2, adding 500, 500 and the
                            // remaining 200 and checking the level threshold experience[1] after
                            // each.
                            if(chunk==exp/500)
                            {
                                GameScreen.experience[actorId][0] += exp % 500;
                            }
                            else
                            {
                                GameScreen.experience[actorId][0] += 500L;
                            }

                            if(GameScreen.experience[actorId][0]>=GameScreen.experience[actorId][1])
                            {
                                // Before each level-up, every hero's running buffs are taken out
                                // of the stat table.
                                for(int hero = 0;hero<heroes.length;++hero)
                                {
                                    for(int sub = 0;sub<3;++sub)
                                    {
                                        int slot;
                                        if(sub==2)
                                        {
                                            slot = 8;
                                        }
                                        else
                                        {
                                            slot = sub;
                                        }

                                        GameScreen.unitStats[ heroes[hero].actorId][slot + 2] -= heroes[hero].buffValues[sub];
                                        heroes[hero].buffValues[sub] = 0;
                                    }
                                }

                                game.levelUp( actorId );
                                if(GameScreen.noticeText!=null)
                                {
                                    game.interpreter.startDialog( GameScreen.noticeText, 250, true, false );
                                    GameScreen.mapIndex = 15;
                                }
                            }
                            else if(GameScreen.unitStats[actorId][0]>1)
                            {
                                if(GameScreen.unitStats[actorId][0]<GameScreen.unitStats[actorId][6]/2)
                                {
                                    GameScreen.unitStats[actorId][0] += GameScreen.unitStats[actorId][6]*3/20;
                                    if(GameScreen.unitStats[actorId][0]>=GameScreen.unitStats[actorId][6]/2)
                                    {
                                        GameScreen.unitStats[actorId][0] = GameScreen.unitStats[actorId][6]/2;
                                    }
                                }

                                if(GameScreen.unitStats[actorId][1]<GameScreen.unitStats[actorId][7]*2/5)
                                {
                                    GameScreen.unitStats[actorId][1] += GameScreen.unitStats[actorId][7]*16/100;
                                    if(GameScreen.unitStats[actorId][1]>=GameScreen.unitStats[actorId][7]*2/5)
                                    {
                                        GameScreen.unitStats[actorId][1] = GameScreen.unitStats[actorId][7]*2/5;
                                    }
                                }
                            }
                            else
                            {
                                // Heroes at 1 health or less are set to 10 health and 10 mana.
                                GameScreen.unitStats[actorId][1] = 10;
                                GameScreen.unitStats[actorId][0] = 10;
                            }
                        }

                        String prefix = "";
                        // Level lines carry the hero's name only when the party has more than one
                        // member.
                        if(oldLevel<GameScreen.unitStats[actorId][8])
                        {
                            if(heroes.length>1)
                            {
                                prefix = heroes[index].name + " ";
                            }

                            levelMessages.addElement( prefix + "升级至：" + GameScreen.unitStats[actorId][8] );
                        }
                    }
                }
            }

            // animTimer selects the result pages: 60, 40 and 20 frames each.
            animTimer = 20;
            // Pages: 20 with rewards only, 40 with level-ups, and 20 more when pending messages
            // exist, which are copied out and cleared.
            if(levelMessages.size()>0)
            {
                levelLines = new String[ levelMessages.size() ];
                for(int index = 0;index<levelMessages.size();++index)
                {
                    levelLines[index] = (String) levelMessages.elementAt( index );
                }

                animTimer = 40;
            }

            if(pendingMessages.size()>0)
            {
                messageLines = new String[ pendingMessages.size() ];
                for(int index = 0;index<pendingMessages.size();++index)
                {
                    messageLines[index] = (String) pendingMessages.elementAt( index );
                }

                animTimer += 20;
                pendingMessages.removeAllElements();
            }
        }
        else
        {
            animTimer = 20;
        }
    }

    /**
     * Runs each frame of state 15: drops menus, builds the result page due at this animTimer,
     * counts down and calls finishBattle at zero. With all three page kinds, rewards show at 60,
     * level-ups at 40 and messages at 20.
     */
    void updateResults()
    {
        this.release();
        if(victory)
        {
            if(messageLines!=null&&levelLines!=null&&rewardLines!=null)
            {
                if(animTimer==60)
                {
                    resultMenu = this.createResultMenu( rewardLines );
                }
                else if(animTimer==40)
                {
                    resultMenu = this.createResultMenu( levelLines );
                }
                else if(animTimer==20)
                {
                    resultMenu = this.createResultMenu( messageLines );
                }
            }
            else if((levelLines!=null||messageLines!=null)&&rewardLines!=null)
            {
                if(animTimer==40)
                {
                    resultMenu = this.createResultMenu( rewardLines );
                }
                else if(animTimer==20)
                {
                    resultMenu = this.createResultMenu( levelLines!=null ? levelLines : messageLines );
                }
            }
            else if(rewardLines!=null)
            {
                if(animTimer==20)
                {
                    resultMenu = this.createResultMenu( rewardLines );
                }
            }
            else if(animTimer==20)
            {
                String[] lines = new String[1];
                lines[0] = "战斗胜利";
                resultMenu = this.createResultMenu( lines );
            }
        }
        else if(animTimer==20)
        {
            String[] lines = new String[1];
            lines[0] = "战斗失败";
            resultMenu = this.createResultMenu( lines );
        }

        // The countdown reaches 0 once, and finishBattle then moves to the teardown state.
        if(animTimer>0)
        {
            --animTimer;
        }
        else
        {
            animTimer = 0;
            this.finishBattle();
        }
    }

    /**
     * A victory revives downed heroes and leaves the battle; a defeat ends the game except against
     * enemy types 11, 83, 66, 33, 60 and 74, where the battle is left normally.
     */
    void finishBattle()
    {
        if(victory)
        {
            this.reviveHeroes();
            this.beginExit();
        }
        else if(enemyTypeId!=11&&enemyTypeId!=83&&enemyTypeId!=66&&enemyTypeId!=33&&enemyTypeId!=60&&enemyTypeId!=74)
        {
            game.gameOver();
        }
        else
        {
            this.beginExit();
        }
    }

    /**
     * Starts the teardown; exitStep then runs one step per frame in state 23 while drawScene shows
     * the loading screen.
     */
    void beginExit()
    {
        endStep = 0;
        state = 23;
    }

    // Leaves the battle over several frames, one step per call.
    void exitStep()
    {
        // Step 1 releases effects, images, menus and units. The image arrays must exist, so
        // loadStage must have reached step 3.
        if(endStep==1)
        {
            this.game.infoBox = null;
            if(effect!=null)
            {
                effect.release();
                effect = null;
            }

            if(effectGroup!=null)
            {
                for(int index = 0;index<effectGroup.length;++index)
                {
                    effectGroup[index].release();
                }

                effectGroup = null;
            }

            tipText = null;
            noteText = null;
            buffImage = null;
            number5Image = null;
            number6Image = null;
            frameImage = null;
            zhanImage = null;
            enemySignImage = null;
            for(int index = 0;index<6;++index)
            {
                heroSignImages[index] = null;
            }

            heroSignImages = null;
            for(int index = 0;index<6;++index)
            {
                roleHeadImages[index] = null;
            }

            roleHeadImages = null;
            t1Image = null;
            t2Image = null;
            t3Image = null;
            jiaoImage = null;
            wordImage = null;
            nameImage = null;
            numImage = null;
            button4Image = null;
            button5Image = null;
            iconImage = null;
            menuImage = null;
            button3Image = null;
            this.game.overlayImage = null;
            backgroundImage = null;
            resultMenu = null;
            commandMenu = null;
            skillMenu = null;
            messageLines = null;
            levelLines = null;
            rewardLines = null;
            tipText = null;
            noteText = null;
            actionGauges = null;
            enemyGauges = null;
            enemyActions = null;
            policeUnit.release();
            panelImage = null;
            tileImage = null;
            enemyImages = null;
            number6Image = null;
            number5Image = null;
            for(int index = 0;index<heroes.length;++index)
            {
                for(int sub = 0;sub<3;++sub)
                {
                    int slot;
                    if(sub==2)
                    {
                        slot = 8;
                    }
                    else
                    {
                        slot = sub;
                    }

                    // Running buffs come out of the shared stat table before the heroes are
                    // released, so they do not carry into the field.
                    GameScreen.unitStats[ heroes[index].actorId][slot + 2] -= heroes[index].buffValues[sub];
                    heroes[index].buffValues[sub] = 0;
                }
            }

            for(int index = 0;index<heroes.length;++index)
            {
                heroes[index].release();
                if(heroes[index].hasHitEffect)
                {
                    heroEffects[index].release();
                }
            }

            heroes = null;
            heroEffects = null;
            for(int index = 0;index<enemyCount;++index)
            {
                enemies[index].release();
                if(enemies[index].hasHitEffect)
                {
                    enemyEffects[index].release();
                }
            }

            enemies = null;
            enemyEffects = null;
        }
        else if(endStep==2)
        {
            // Step 2 finishes a triggered map event: the actor named by eventKey, if in state 1,
            // is hidden, moved to state 4 and queued in activeNpcs with the current time; then the
            // resource cache is emptied.
            if(this.game.eventTriggered||this.game.eventPending)
            {
                this.game.eventPending = false;
                this.game.eventTriggered = false;
                Sprite npc = this.game.interpreter.findActor( this.game.eventKey );
                this.game.eventKey = null;
                if(npc!=null&&npc.state==1)
                {
                    npc.state = 4;
                    npc.visible = false;
                    npc.startTime = System.currentTimeMillis();
                    GameScreen.activeNpcs.addElement( npc );
                }
            }

            GameScreen.resourceCache.clear();
        }
        else if(endStep==3)
        {
            // Step 3 rebuilds the field map dropped in loadStage's first step and switches music.
            this.game.collisionMap.dirty = true;
            this.game.collisionMap.refresh();
            this.game.playMusic( 1 );
        }
        else if(endStep==4)
        {
            // Step 4 hands control back to the script interpreter, loading the end script after a
            // victory or "/end.s" after a defeat that was not a flight, then resets per-battle
            // settings and leaves battle mode.
            this.game.interpreter.setState(3);
            if(victory)
            {
                if(endScript!=null)
                {
                    this.game.interpreter.loadScript( endScript );
                }
            }
            else if(!fled)
            {
                this.game.interpreter.loadScript( "/end.s" );
            }

            endScript = null;
            GameScreen.inBattle = false;
            autoBattle = false;
            battleOver = false;
            skillChance = 0;
            specialUsed = 0;
            fixedExp = 0;
            turnHits = 0;
            healPower = 0;
            specialLimit = 0;
            specialUsed = 0;
            hpPercent = 0;
            specialMode = 0;
            endHits = 0;
            aliveHeroes = 0;
            aliveEnemies = 0;
            victory = false;
            GameScreen.gameState = 18;
        }

        endStep++;
    }

    public String[] getSkillNames(int pHero)
    {
        // Returns skillCounts+1 names, one per valid slot, so a value of 2 gives three names; a
        // negative value gives null.
        byte last = skillCounts[pHero];
        String[] names = null;
        if(last>=0)
        {
            names = new String[ last + 1 ];
            for(int index = 0;index<last+1;++index)
            {
                names[index] = Effect.skillNames[ skillIds[pHero][index] ];
            }
        }

        return names;
    }

    /**
     * Opens the skill list for the hero in slot pHeroIndex: on the field as the field skill menu
     * (game state 12), in battle as state 6. A hero without skills gets a message instead.
     */
    void showSkillList(int pHeroIndex)
    {
        int actorId = heroes[pHeroIndex].actorId;
        String[] names = this.getSkillNames( actorId );
        if(names!=null)
        {
            if(!GameScreen.inBattle)
            {
                skillMenu = new ItemList( null, names, 20, 228, 4, 1, 90 );
                skillMenu.reset( null, names, 20, 228, 4, 1, 90, 2 );
                this.game.skillHeroId = (byte) actorId;
                GameScreen.gameState = 12;
            }
            else
            {
                skillMenu = new ItemList( null, names, 10, 0, 4, 1, 90 );
                skillMenu.reset( null, names, 10, 0, 4, 1, 90, 2 );
                skillMenu.fitToContent();
                GameScreen.gameState = 15;
                this.setState( (byte)6 );
            }

            skillMenu.activate();
            skillMenu.interactive = true;
            skillMenu.showFrame = true;
        }
        else
        {
            this.game.interpreter.startDialog( "无可用技能", 0, true, false );
        }
    }

    // Splits every line that is wider than 200 pixels.
    String[] wrapLines(String[] pLines)
    {
        Vector wrapped = new Vector();
        for(int index = 0;index<pLines.length;++index)
        {
            // Null entries are dropped, which removes the empty slots left in rewardLines.
            if(pLines[index]!=null)
            {
                if(GameScreen.smallFont.stringWidth( pLines[index] ) > 200)
                {
                    String[] parts = GameScreen.wrapText( pLines[index], 200 );
                    for(int sub = 0;sub<parts.length;++sub)
                    {
                        wrapped.addElement( parts[sub] );
                    }
                }
                else
                {
                    wrapped.addElement( pLines[index] );
                }
            }
        }

        String[] result = new String[ wrapped.size() ];
        for(int index = 0;index<wrapped.size();++index)
        {
            result[index] = (String) wrapped.elementAt( index );
        }

        return result;
    }

    /**
     * Builds a framed, modal, non-interactive list sized to the wrapped lines, with the cursor
     * hidden.
     */
    ItemList createResultMenu(String[] pLines)
    {
        String[] lines = this.wrapLines( pLines );
        ItemList menu = new ItemList( null, lines, 20, 20, lines.length, 1, 140 );
        menu.fitToContent();
        menu.hideCursor();
        menu.showFrame = true;
        menu.modal = true;
        menu.interactive = false;
        return menu;
    }

    /**
     * Per-frame battle logic: advances the current state, then, outside the result, teardown and
     * loading states, updates every unit and the helper and adds 1 to animTimer.
     */
    void update()
    {
        switch(state)
        {
            case 0:
                if(battleOver)
                {
                    // Wait for every death animation before showing the results.
                    int allDone = 1;
                    // Enemies are waited for only while a hero lives, heroes only when none do.
                    for(int index = 0;index<enemyCount;++index)
                    {
                        if(!enemies[index].actionDone&&aliveHeroes>0)
                        {
                            allDone = 0;
                            break;
                        }
                    }

                    for(int index = 0;index<heroes.length;++index)
                    {
                        if(!heroes[index].actionDone&&aliveHeroes<1)
                        {
                            allDone = 0;
                            break;
                        }
                    }

                    if(allDone==1)
                    {
                        this.computeRewards();
                    }
                    break;
                }

                // The helper strikes when its timer passes 400; it starts from the hero slot with
                // the same index as its random living enemy target.
                if(policeEnabled)
                {
                    policeTimer += policeSpeed;
                    if(policeTimer>400)
                    {
                        System.out.println( "哈哈 黑猫警长出动了~~" );
                        policeTimer = 0;
                        do
                        {
                            targetIndex = Math.abs( GameScreen.random.nextInt() % enemyCount );
                        }
                        while( enemies[targetIndex].dead );

                        policeUnit.posX = heroPositions[targetIndex][0];
                        policeUnit.posY = heroPositions[targetIndex][1];
                        this.setState( (byte)19 );
                        return;
                    }
                }

                // Heroes are checked before enemies and the method returns when one acts, so a
                // hero whose gauge fills on the same frame as an enemy's goes first, and at most
                // one unit starts a turn per frame.
                for(int index = 0;index<heroes.length;++index)
                {
                    ActorStats hero = heroes[index];
                    if(!hero.dead)
                    {
                        if(hero.action!=0)
                        {
                            hero.setAction( 0 );
                        }

                        // Gauges grow by twice stat 4 per frame: 15 gives 30, so a full 300 takes
                        // 10 frames.
                        actionGauges[index] += GameScreen.unitStats[ heroes[index].actorId][4] * 2;
                        if(actionGauges[index]>=maxGauge)
                        {
                            actionGauges[index] = maxGauge;
                            // Status counters tick once at the start of each turn.
                            this.updateHeroStatus( index );
                            activeIndex = index;
                            if(!autoBattle)
                            {
                                // A manual turn with a formation grants the mana bonus, capped at
                                // maximum mana, stat 7.
                                if(heroFormation!=-1)
                                {
                                    GameScreen.unitStats[ hero.actorId][1] += heroMpBonus;
                                    if(GameScreen.unitStats[ hero.actorId][1]>GameScreen.unitStats[ hero.actorId][7])
                                    {
                                        GameScreen.unitStats[ hero.actorId][1] = GameScreen.unitStats[ hero.actorId][7];
                                    }
                                }

                                this.initMenus();
                                this.setState( (byte)1 );
                            }
                            else
                            {
                                this.autoAttack();
                            }
                            return;
                        }
                    }
                }

                for(int index = 0;index<enemyCount;++index)
                {
                    ActorStats enemy = enemies[index];
                    if(!enemy.dead)
                    {
                        if(enemy.action!=0)
                        {
                            enemy.setAction( 0 );
                        }

                        enemyGauges[index] += enemy.statValues[4] * 2;
                        if(enemyGauges[index]>=maxGauge)
                        {
                            enemyGauges[index] = maxGauge;
                            this.updateEnemyStatus( index );
                            // A sleeping, stunned or shielded enemy loses the turn, and its gauge
                            // goes back to 0.
                            if(!enemies[index].sleeping&&!enemies[index].stunned&&!enemies[index].shielded)
                            {
                                activeIndex = index;
                                this.enemyTurn();
                                break;
                            }

                            enemyGauges[index] = 0;
                            break;
                        }
                    }
                }
                break;

            case 3:
            {
                // Hero runs towards the target.
                ++actionTicks;
                int step = 20;
                int movingX = 1;
                int movingY = 1;
                // The hero stops at the enemy's x plus both sprites' box widths, snapping there
                // once within one step.
                int reach = enemies[targetIndex].sheet.parts[0].statBox.right + heroes[activeIndex].sheet.parts[3].statBox.right;
                if(heroes[activeIndex].posX>enemies[targetIndex].posX + reach + step)
                {
                    heroes[activeIndex].posX -= step;
                }
                else if(heroes[activeIndex].posX<enemies[targetIndex].posX + reach - step)
                {
                    heroes[activeIndex].posX += step;
                }
                else
                {
                    heroes[activeIndex].posX = enemies[targetIndex].posX + reach;
                    movingX = 0;
                }

                int distance = Math.abs( enemyPositions[targetIndex][0] - heroPositions[activeIndex][0] ) + 12;
                // Vertical speed follows the vertical gap: from hero slot 0 (162, 214) to enemy
                // slot 0 (86, 209), the distance is 76+12 = 88 and the gap is |209-214-6| = 11, so
                // 11*20/88 = 2 pixels per frame.
                int stepY = Math.abs( enemyPositions[targetIndex][1] - heroPositions[activeIndex][1] - 6 ) * step / ( distance == 0 ? 2 : distance );
                if(heroes[activeIndex].posY>enemies[targetIndex].posY + 6 + stepY)
                {
                    heroes[activeIndex].posY -= stepY;
                }
                else if(heroes[activeIndex].posY<enemies[targetIndex].posY + 6 - stepY)
                {
                    heroes[activeIndex].posY += stepY;
                }
                else
                {
                    heroes[activeIndex].posY = enemies[targetIndex].posY + 6;
                    movingY = 0;
                }

                // Arrival on both axes, or 25 frames, moves on to the strike; a pending triple
                // strike goes to state 17 instead.
                if(movingX==0&&movingY==0||actionTicks>25)
                {
                    if(critical)
                    {
                        this.setState( (byte)17 );
                        heroes[activeIndex].setAction( 7 );
                        break;
                    }

                    this.setState( (byte)4 );
                    heroes[activeIndex].setAction( 3 );
                }
                break;
            }

            case 4:
                if(heroes[activeIndex].hasHitEffect)
                {
                    // The hit sprite plays at the target one frame every second tick and then
                    // reports done; both it and the hero's action must finish before state 8.
                    if(!heroEffects[activeIndex].actionDone)
                    {
                        heroEffects[activeIndex].posX = enemyPositions[targetIndex][0];
                        heroEffects[activeIndex].posY = enemyPositions[targetIndex][1];
                        short frameCount = heroEffects[activeIndex].sheet.animations[0].frameTotal;
                        if(heroEffects[activeIndex].frameIndex<frameCount-1)
                        {
                            if(heroEffects[activeIndex].frameTimer<1)
                            {
                                ++heroEffects[activeIndex].frameTimer;
                            }
                            else
                            {
                                heroEffects[activeIndex].frameTimer = 0;
                                ++heroEffects[activeIndex].frameIndex;
                            }
                        }
                        else
                        {
                            heroEffects[activeIndex].actionDone = true;
                        }
                    }

                    if(heroes[activeIndex].actionDone&&heroEffects[activeIndex].actionDone)
                    {
                        heroEffects[activeIndex].actionDone = false;
                        this.setState( (byte)8 );
                    }
                    break;
                }

                if(heroes[activeIndex].actionDone)
                {
                    this.setState( (byte)8 );
                }
                break;

            case 5:
            {
                // Hero returns to its slot.
                ++actionTicks;
                int step = 20;
                if(heroes[activeIndex].posX<=heroPositions[activeIndex][0] - step)
                {
                    heroes[activeIndex].posX += step;
                }
                else if(heroes[activeIndex].posX>=heroPositions[activeIndex][0] + step)
                {
                    heroes[activeIndex].posX -= step;
                }
                else
                {
                    heroes[activeIndex].posX = heroPositions[activeIndex][0];
                }

                // The vertical step divides by the horizontal gap between the two slots: hero slot
                // 0 and enemy slot 0 give 5*20/76 = 1.
                int stepY = Math.abs( heroPositions[activeIndex][1] - enemyPositions[targetIndex][1] ) * step / ( heroPositions[activeIndex][0] - enemyPositions[targetIndex][0] );
                if(heroes[activeIndex].posY>=heroPositions[activeIndex][1] + stepY)
                {
                    heroes[activeIndex].posY -= stepY;
                }
                else if(heroes[activeIndex].posY<=heroPositions[activeIndex][1] - stepY)
                {
                    heroes[activeIndex].posY += stepY;
                }
                else
                {
                    heroes[activeIndex].posY = heroPositions[activeIndex][1];
                }

                // The hero's turn ends on arrival or after 25 frames.
                if(heroes[activeIndex].posX==heroPositions[activeIndex][0]&&heroes[activeIndex].posY==heroPositions[activeIndex][1]||actionTicks>25)
                {
                    this.setState( (byte)0 );
                    actionGauges[activeIndex] = 0;
                    heroes[activeIndex].setAction( 0 );
                }
                break;
            }

            case 7:
            case 13:
                // Effects advance until animTimer passes animLimit, then finishEffect picks the
                // next state.
                if(animTimer<=animLimit)
                {
                    this.updateEffect();
                    break;
                }

                this.finishEffect( state );
                break;

            case 8:
            case 9:
                // Damage states last until animTimer reaches 8, matching the eight-frame roll in
                // the bar routines; previousState tells which action led here.
                if(animTimer==8)
                {
                    hitEffect.frameIndex = 0;
                    switch(previousState)
                    {
                        case 4:
                            // A hero strike from its slot ends the turn at once; a hero that ran
                            // returns home in state 5.
                            if(heroes[activeIndex].hasHitEffect)
                            {
                                this.setState( (byte)0 );
                                actionGauges[activeIndex] = 0;
                                heroes[activeIndex].setAction( 0 );
                            }
                            else
                            {
                                this.setState( (byte)5 );
                                heroes[activeIndex].setAction( 2 );
                            }

                            if(!enemies[targetIndex].dead)
                            {
                                enemies[targetIndex].setAction( 0 );
                                break;
                            }

                            enemies[targetIndex].setAction( 6 );
                            break;

                        case 7:
                            heroes[activeIndex].setAction( 0 );
                            // After a hero skill, surviving enemies go back to idle unless it was
                            // a heal.
                            if(!healing)
                            {
                                for(int index = 0;index<enemyCount;++index)
                                {
                                    if(!enemies[index].dead)
                                    {
                                        enemies[index].setAction( 0 );
                                    }
                                }
                            }

                            this.setState( (byte)0 );
                            actionGauges[activeIndex] = 0;
                            break;

                        case 11:
                            // An enemy strike from its slot ends its turn; an enemy that ran
                            // returns in state 12.
                            if(enemies[activeIndex].hasHitEffect)
                            {
                                this.setState( (byte)0 );
                                enemyGauges[activeIndex] = 0;
                                enemies[activeIndex].setAction( 0 );
                            }
                            else
                            {
                                this.setState( (byte)12 );
                                enemies[activeIndex].setAction( 2 );
                            }

                            if(heroes[targetIndex].dead)
                            {
                                heroes[targetIndex].setAction( 6 );
                                break;
                            }

                            heroes[targetIndex].setAction( 0 );
                            break;

                        case 13:
                            enemies[activeIndex].setAction( 0 );
                            if(!healing)
                            {
                                if(heroes[targetIndex].dead)
                                {
                                    heroes[targetIndex].setAction( 6 );
                                }
                                else
                                {
                                    heroes[targetIndex].setAction( 0 );
                                }
                            }

                            this.setState( (byte)0 );
                            enemyGauges[activeIndex] = 0;
                            break;

                        case 17:
                            // The triple strike flag is cleared once its damage has landed.
                            critical = false;
                            if(heroes[activeIndex].hasHitEffect)
                            {
                                this.setState( (byte)0 );
                                actionGauges[activeIndex] = 0;
                                heroes[activeIndex].setAction( 0 );
                            }
                            else
                            {
                                this.setState( (byte)5 );
                                heroes[activeIndex].setAction( 2 );
                            }

                            if(!enemies[targetIndex].dead)
                            {
                                enemies[targetIndex].setAction( 0 );
                                break;
                            }

                            enemies[targetIndex].setAction( 6 );
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 10:
            {
                // Enemy runs towards the target hero.
                ++actionTicks;
                int step = 20;
                int movingX = 1;
                int movingY = 1;
                // Enemy counterpart of state 3, stopping the box widths to the left of the hero.
                int reach = enemies[activeIndex].sheet.parts[0].statBox.right + heroes[targetIndex].sheet.parts[3].statBox.right;
                if(enemies[activeIndex].posX>heroes[targetIndex].posX - reach + step)
                {
                    enemies[activeIndex].posX -= step;
                }
                else if(enemies[activeIndex].posX<heroes[targetIndex].posX - reach - step)
                {
                    enemies[activeIndex].posX += step;
                }
                else
                {
                    enemies[activeIndex].posX = heroes[targetIndex].posX - reach;
                    movingX = 0;
                }

                int distance = Math.abs( enemyPositions[activeIndex][0] - heroPositions[targetIndex][0] ) + 12;
                int stepY = Math.abs( enemyPositions[activeIndex][1] - heroPositions[targetIndex][1] - 6 ) * step / ( distance == 0 ? 2 : distance );
                if(enemies[activeIndex].posY>heroes[targetIndex].posY - 6 + stepY)
                {
                    enemies[activeIndex].posY -= stepY;
                }
                else if(enemies[activeIndex].posY<heroes[targetIndex].posY - 6 - stepY)
                {
                    enemies[activeIndex].posY += stepY;
                }
                else
                {
                    enemies[activeIndex].posY = heroes[targetIndex].posY - 6;
                    movingY = 0;
                }

                if(movingX==0&&movingY==0||actionTicks>25)
                {
                    this.setState( (byte)11 );
                    enemies[activeIndex].setAction( 3 );
                }
                break;
            }

            case 11:
                if(enemies[activeIndex].hasHitEffect)
                {
                    if(!enemyEffects[activeIndex].actionDone)
                    {
                        enemyEffects[activeIndex].posX = heroPositions[targetIndex][0];
                        enemyEffects[activeIndex].posY = heroPositions[targetIndex][1];
                        short frameCount = enemyEffects[activeIndex].sheet.animations[0].frameTotal;
                        if(enemyEffects[activeIndex].frameIndex<frameCount-1)
                        {
                            if(enemyEffects[activeIndex].frameTimer<1)
                            {
                                ++enemyEffects[activeIndex].frameTimer;
                            }
                            else
                            {
                                enemyEffects[activeIndex].frameTimer = 0;
                                ++enemyEffects[activeIndex].frameIndex;
                            }
                        }
                        else
                        {
                            enemyEffects[activeIndex].actionDone = true;
                        }
                    }

                    if(enemies[activeIndex].actionDone&&enemyEffects[activeIndex].actionDone)
                    {
                        enemyEffects[activeIndex].actionDone = false;
                        this.setState( (byte)9 );
                    }
                    break;
                }

                if(enemies[activeIndex].actionDone)
                {
                    this.setState( (byte)9 );
                }
                break;

            case 12:
            {
                // Enemy returns to its slot.
                ++actionTicks;
                int step = 20;
                if(enemies[activeIndex].posX>=enemyPositions[activeIndex][0] + step)
                {
                    enemies[activeIndex].posX -= step;
                }
                else
                {
                    enemies[activeIndex].posX = enemyPositions[activeIndex][0];
                }

                // The divisor is the horizontal slot gap less the enemy's sheet width.
                int stepY = Math.abs( enemyPositions[activeIndex][1] - heroPositions[targetIndex][1] ) * step / ( heroPositions[targetIndex][0] - enemyPositions[activeIndex][0] - enemies[activeIndex].sheet.width );
                if(enemies[activeIndex].posY>=enemyPositions[activeIndex][1] + stepY)
                {
                    enemies[activeIndex].posY -= stepY;
                }
                else if(enemies[activeIndex].posY<=enemyPositions[activeIndex][1] - stepY)
                {
                    enemies[activeIndex].posY += stepY;
                }
                else
                {
                    enemies[activeIndex].posY = enemyPositions[activeIndex][1];
                }

                if(enemies[activeIndex].posX==enemyPositions[activeIndex][0]&&enemies[activeIndex].posY==enemyPositions[activeIndex][1]||actionTicks>25)
                {
                    this.setState( (byte)0 );
                    enemyGauges[activeIndex] = 0;
                    enemies[activeIndex].setAction( 0 );
                }
                break;
            }

            case 14:
                // blinkTimer cycles through 0 to 4 on the level-up screen.
                if(game.blinkTimer++>3)
                {
                    game.blinkTimer = 0;
                }
                break;

            case 15:
                this.updateResults();
                break;

            case 17:
                // The triple strike empties stat 5 on every frame it runs.
                GameScreen.unitStats[ heroes[activeIndex].actorId][5] = 0;
                skillUsed = true;
                if(heroes[activeIndex].hasHitEffect)
                {
                    if(!heroEffects[activeIndex].actionDone)
                    {
                        heroEffects[activeIndex].posX = enemyPositions[targetIndex][0];
                        heroEffects[activeIndex].posY = enemyPositions[targetIndex][1] - 10;
                        short frameCount = heroEffects[activeIndex].sheet.animations[0].frameTotal;
                        if(heroEffects[activeIndex].frameIndex<frameCount-1)
                        {
                            if(heroEffects[activeIndex].frameTimer<1)
                            {
                                ++heroEffects[activeIndex].frameTimer;
                            }
                            else
                            {
                                heroEffects[activeIndex].frameTimer = 0;
                                ++heroEffects[activeIndex].frameIndex;
                            }
                        }
                        else
                        {
                            heroEffects[activeIndex].frameIndex = 0;
                            // The hit sprite keeps looping until animTimer is past 9 when it
                            // reaches its last frame.
                            if(animTimer>9)
                            {
                                heroEffects[activeIndex].actionDone = true;
                            }
                        }
                    }

                    if(heroes[activeIndex].actionDone&&heroEffects[activeIndex].actionDone)
                    {
                        heroEffects[activeIndex].actionDone = false;
                        this.setState( (byte)8 );
                    }
                    break;
                }

                if(heroes[activeIndex].actionDone)
                {
                    this.setState( (byte)8 );
                }
                break;

            case 19:
            {
                // Helper unit runs towards the target.
                ++actionTicks;
                int step = 20;
                int movingX = 1;
                int movingY = 1;
                // The helper runs like a hero, stopping 18 pixels below the enemy's y.
                int reach = enemies[targetIndex].sheet.parts[0].statBox.right + policeUnit.sheet.parts[3].statBox.right;
                if(policeUnit.posX>enemies[targetIndex].posX + reach + step)
                {
                    policeUnit.posX -= step;
                }
                else if(policeUnit.posX<enemies[targetIndex].posX + reach - step)
                {
                    policeUnit.posX += step;
                }
                else
                {
                    policeUnit.posX = enemies[targetIndex].posX + reach;
                    movingX = 0;
                }

                // Both position tables are read with the enemy's index here.
                int distance = Math.abs( enemyPositions[targetIndex][0] - heroPositions[targetIndex][0] ) + 12;
                int stepY = Math.abs( enemyPositions[targetIndex][1] - heroPositions[targetIndex][1] - 6 ) * step / ( distance == 0 ? 2 : distance );
                if(policeUnit.posY>enemies[targetIndex].posY + 18 + stepY)
                {
                    policeUnit.posY -= stepY;
                }
                else if(policeUnit.posY<enemies[targetIndex].posY + 18 - stepY)
                {
                    policeUnit.posY += stepY;
                }
                else
                {
                    policeUnit.posY = enemies[targetIndex].posY + 18;
                    movingY = 0;
                }

                if(movingX==0&&movingY==0||actionTicks>25)
                {
                    // State 21 waits for the strike animation, then state 22 applies the damage.
                    this.setState( (byte)21 );
                    policeUnit.setAction( 3 );
                }
                break;
            }

            case 20:
            {
                // Helper unit returns.
                ++actionTicks;
                int step = 20;
                if(policeUnit.posX<=heroPositions[targetIndex][0] - step)
                {
                    policeUnit.posX += step;
                }
                else if(policeUnit.posX>=heroPositions[targetIndex][0] + step)
                {
                    policeUnit.posX -= step;
                }
                else
                {
                    policeUnit.posX = heroPositions[targetIndex][0];
                }

                int stepY = Math.abs( heroPositions[targetIndex][1] - enemyPositions[targetIndex][1] ) * step / ( heroPositions[targetIndex][0] - enemyPositions[targetIndex][0] );
                if(policeUnit.posY>=heroPositions[targetIndex][1] + stepY)
                {
                    policeUnit.posY -= stepY;
                }
                else if(policeUnit.posY<=heroPositions[targetIndex][1] - stepY)
                {
                    policeUnit.posY += stepY;
                }
                else
                {
                    policeUnit.posY = heroPositions[targetIndex][1];
                }

                if(policeUnit.posX==heroPositions[targetIndex][0]&&policeUnit.posY==heroPositions[targetIndex][1]||actionTicks>25)
                {
                    this.setState( (byte)0 );
                    policeUnit.setAction( 0 );
                }
                break;
            }

            case 21:
                if(policeUnit.actionDone)
                {
                    this.setState( (byte)22 );
                }
                break;

            case 22:
                // After the eight-frame damage roll the helper returns and the target goes idle or
                // dies.
                if(animTimer==8)
                {
                    this.setState( (byte)20 );
                    policeUnit.setAction( 2 );
                    if(!enemies[targetIndex].dead)
                    {
                        enemies[targetIndex].setAction( 0 );
                        break;
                    }

                    enemies[targetIndex].setAction( 6 );
                }
                break;

            case 23:
                this.exitStep();
                break;

            case 24:
                this.loadStage( requestedEnemyTypeId );
                break;

            default:
                break;
        }

        // Units and animTimer stand still during results, teardown and loading.
        if(state!=15&&state!=24&&state!=23)
        {
            for(int index = 0;index<heroes.length;++index)
            {
                heroes[index].update();
            }

            for(int index = 0;index<enemyCount;++index)
            {
                enemies[index].update();
            }

            policeUnit.update();
            ++animTimer;
        }
    }

    // Damage percentage of an attacker element against a defender element; -1 means none.
    public int elementMultiplier(int pAttacker, int pDefender)
    {
        // With no formation on either side the multiplier is 100.
        if(pAttacker==-1&&pDefender==-1)
        {
            return 100;
        }

        if(pAttacker==-1)
        {
            // Against a side without formation, the formation level (column 1) counts ten percent
            // each: level 2 gives 120 when attacking and 80 when defending.
            return 100 - GameScreen.formationBonuses[pDefender][1] * 10;
        }

        if(pDefender==-1)
        {
            return 100 + GameScreen.formationBonuses[pAttacker][1] * 10;
        }

        // Equal formation rows are neutral.
        if(pAttacker==pDefender)
        {
            return 100;
        }

        int advantage = 0;
        int attackerType = GameScreen.formationBonuses[pAttacker][0];
        int defenderType = GameScreen.formationBonuses[pDefender][0];
        // Types form a cycle in which 1 beats 2, 2 beats 3 and 3 beats 1; equal types are neutral.
        if(attackerType==1&&defenderType==2||attackerType==2&&defenderType==3||attackerType==3&&defenderType==1)
        {
            advantage = 1;
        }
        else if(attackerType==2&&defenderType==1||attackerType==3&&defenderType==2||attackerType==1&&defenderType==3)
        {
            advantage = -1;
        }

        // The swing is 10 percent per level of difference plus one: type 1 at level 2 against type
        // 2 at level 0 gives 100+10*(2+1) = 130, and the reverse gives 70.
        return 100 + 10 * advantage * ( Math.abs( GameScreen.formationBonuses[pAttacker][1] - GameScreen.formationBonuses[pDefender][1] ) + 1 );
    }

    /**
     * Marks every living enemy dead with its death action and sets the win; update's state 0 then
     * waits for the death animations before computeRewards.
     */
    public void killAllEnemies()
    {
        victory = true;
        battleOver = true;
        for(int index = 0;index<enemyCount;++index)
        {
            if(!enemies[index].dead)
            {
                enemies[index].dead = true;
                enemies[index].setAction( 6 );
                --aliveEnemies;
            }
        }

        this.setState( (byte)0 );
    }

    /**
     * Tutorial hint box. While tutorialWaiting is set, a short reminder names the expected
     * command; otherwise the step text is shown and the ring selection is forced onto the expected
     * command each frame.
     */
    void drawTutorial(Graphics pScreen)
    {
        if(tutorialActive&&tutorialWaiting)
        {
            pScreen.setClip( 20, 175, 195, 68 );
            // Choosing the sixth command during the tutorial gets its own message.
            if(commandMenu.selectedIndex==5)
            {
                this.drawMessage(pScreen, "教程中不可以使用灭。" );
                return;
            }

            switch(tutorialStep)
            {
                case 0:
                    this.drawMessage(pScreen, "请按方向键选择攻击。" );
                    break;

                case 1:
                    this.drawMessage(pScreen, "请按方向键选择防御。" );
                    break;

                case 2:
                    this.drawMessage(pScreen, "请按方向键选择魔法。" );
                    break;

                case 3:
                    this.drawMessage(pScreen, "请按方向键选择物品。" );
                    break;

                default:
                    break;
            }
            return;
        }

        switch(tutorialStep)
        {
            case 0:
                this.drawMessage(pScreen, "首先请使用普通攻击来攻击敌人。请按方向键选择攻击，按确认键使用。" );
                if(commandMenu!=null)
                {
                    commandMenu.select( 0 );
                }
                break;

            case 1:
                this.drawMessage(pScreen, "敌人有时过于强大，请按方向键选择防御，按确认键使用。" );
                if(commandMenu!=null)
                {
                    commandMenu.select( 1 );
                }
                break;

            case 2:
                this.drawMessage(pScreen, "游戏中可以使用法术给敌人造成巨大的伤害。请按方向键选择法术，按确认键使用。" );
                if(commandMenu!=null)
                {
                    commandMenu.select( 2 );
                }
                break;

            case 3:
                this.drawMessage(pScreen, "当体力不支时请及时使用药品进行恢复。请按方向键选择物品，按确认键使用。" );
                if(commandMenu!=null)
                {
                    commandMenu.select( 3 );
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws a full-width message box with the text wrapped at 210 pixels. In the overlay state 26
     * it is centred vertically, otherwise it sits 20 pixels above the bottom.
     */
    void drawMessage(Graphics pScreen, String pMessage)
    {
        String[] lines = GameScreen.wrapText( pMessage, 210 );
        int height = pScreen.getFont().getHeight();
        int left = 0;
        // Shift binds looser than minus: two lines of 12 pixels give (320-24)>>1 = 148 when
        // centred, or 320-24-20 = 276 at the bottom.
        int top = 320 - height * lines.length >> 1;
        int width = 240;
        if(state!=26)
        {
            top = 320 - height * lines.length - 20;
        }

        GameScreen.drawPanel(pScreen, GameScreen.tileSet, left, top, width, height * lines.length + 20, 0, false);
        pScreen.setColor( -1 );
        pScreen.setClip( left + 5, top + 8, width + 25, height * lines.length + 12 );
        for(int index = 0;index<lines.length;++index)
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            pScreen.drawString( lines[index], left + 5, top + ( height + 1 ) * index + 8, 20 );
        }
    }
}
