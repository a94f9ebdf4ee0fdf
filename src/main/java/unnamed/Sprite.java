/*
 * Moves and animates one map actor per call to update, in pixel coordinates. A scripted move has
 * first claim, then a wait, then walking back home (behavior 1) or a random one-tile wander
 * (behavior 6). Each step covers stepDivisor pixels, so a move lasts moveDistance steps. Once the
 * position is settled, the frame is chosen: a one-shot animation first, then the wait pose, then
 * the walk or stand cycle for the facing direction. placeAt and overlaps read the hero and
 * collision map through GameScreen's statics.
 */
package unnamed;

// An actor on the map: the hero, the people and the monsters that the scripts place.
// x, y is the top left of its foot box, one tile in size; directions are 0 up, 1 down, 2 left, 3 right.
public class Sprite extends Actor
{

    static final String nameTable[] = {
        "陈隐", "张小盒", "莉莉盒", "何小酷", "白马兵", "陈家将"
    };
    static final String spriteIds[] = {
        "s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9"
    };
    /**
     * The same array as spriteIds, so loadSprite gets the same string twice and kind must lie in 0
     * to 9.
     */
    static final String spriteSlots[] = spriteIds;
    // Kind 7 is the monster that starts a battle when the hero touches it.
    static final int MONSTER = 7;
    /**
     * Unit steps indexed by direction: up is y -1, down y +1, left x -1, right x +1.
     */
    static final int STEP_X[] = {0, 0, -1, 1};
    static final int STEP_Y[] = {-1, 1, 0, 0};

    int x;
    int y;
    byte facing;
    byte behavior;
    int homeX;
    int homeY;
    int wanderRange;
    int stepDivisor;
    String eventScript;
    int listIndex;
    byte moveDir;
    int moveStep;
    int moveDistance;
    boolean moving;
    boolean stayFacing;
    int waitTime;
    boolean waiting;
    int waitAction;
    int animState;
    boolean animating;
    int afterAnimation;
    boolean visible;
    int state;
    long startTime;

    public Sprite(int kind)
    {
        super(kind);
        loadSprite(spriteIds[kind], spriteSlots[kind], null);
        // Four pixels a step; with a 16-pixel tile, one tile takes 16 / 4 = 4 steps.
        stepDivisor = 4;
        facing = 1;
        visible = true;
        if(kind == MONSTER)
        {
            state = 1;
        }
    }

    void setDirection(int direction)
    {
        // Values 0 to 3 turn the actor; anything larger is a pose, and facing -1 keeps update from
        // replacing that action with a facing.
        if(direction < 4)
        {
            facing = (byte)direction;
        } else
        {
            setAppearance(direction);
            facing = -1;
        }
    }

    void setAppearance(int pose)
    {
        setAction(pose);
    }

    // Plays an action once at the given frame delay, then turns to the given direction (command 71).
    void setAnimation(int actionId, int delay, int after)
    {
        setAction(actionId);
        frameDuration = delay;
        facing = -1;
        animating = true;
        afterAnimation = after;
    }

    // Command 60: puts the actor distance tiles from the hero in the given direction, facing the hero if asked.
    void placeAt(boolean faceHero, int direction, int distance)
    {
        Sprite hero = GameScreen.player;
        TileMap map = GameScreen.instance.collisionMap;
        x = hero.x + STEP_X[direction] * distance * map.tileWidth;
        y = hero.y + STEP_Y[direction] * distance * map.tileHeight;
        if(faceHero)
        {
            // XOR with 1 swaps 0 with 1 and 2 with 3, so an actor placed to the right (3) faces
            // left (2), toward the hero.
            facing = (byte)(direction ^ 1);
        }
    }

    boolean overlaps(int ox, int oy, int w, int h)
    {
        TileMap map = GameScreen.instance.collisionMap;
        // Strict comparisons, so boxes that only touch at an edge don't count as overlapping.
        return ox < x + map.tileWidth && x < ox + w && oy < y + map.tileHeight && y < oy + h;
    }

    // One tick: a scripted move, a wait, returning home or wandering, and the frame animation.
    void update(GameScreen game)
    {
        TileMap map = game.collisionMap;
        boolean walking = false;
        if(moving)
        {
            x += STEP_X[moveDir] * stepDivisor;
            y += STEP_Y[moveDir] * stepDivisor;
            if(!stayFacing)
            {
                facing = moveDir;
            }
            walking = true;
            // moveDistance counts steps, not tiles or pixels.
            if(++moveStep >= moveDistance)
            {
                moving = false;
            }
        } else
        if(waiting)
        {
            if(--waitTime <= 0)
            {
                waiting = false;
            }
        } else
        if(behavior == 1 && (x != homeX || y != homeY))
        {
            // Clamped to one step per tick, with x handled first: dy is used only once x matches
            // home. For example, 10 px left and 3 up with step 4 moves x by -4, -4, -2, then y by
            // -3.
            int dx = Math.max(-stepDivisor, Math.min(stepDivisor, homeX - x));
            int dy = dx != 0 ? 0 : Math.max(-stepDivisor, Math.min(stepDivisor, homeY - y));
            x += dx;
            y += dy;
            facing = (byte)(dx < 0 ? 2 : dx > 0 ? 3 : dy < 0 ? 0 : 1);
            walking = true;
        } else
        if(behavior == 6 && visible && Math.abs(GameScreen.random.nextInt() % 40) == 0)
        {
            int dir = Math.abs(GameScreen.random.nextInt() % 4);
            int nx = x + STEP_X[dir] * map.tileWidth;
            int ny = y + STEP_Y[dir] * map.tileHeight;
            // The target must stay within wanderRange pixels of home on each axis and be free
            // according to game.isFree.
            if(Math.abs(nx - homeX) <= wanderRange && Math.abs(ny - homeY) <= wanderRange && game.isFree(this, nx, ny))
            {
                moveDir = (byte)dir;
                moveStep = 0;
                // Derived from tileWidth even for up and down moves.
                moveDistance = map.tileWidth / stepDivisor;
                moving = true;
                stayFacing = false;
            }
        }
        if(animating)
        {
            // The timer counts up to frameDuration before advancing, so each frame shows for
            // frameDuration + 1 ticks; with a delay of 2, that is 3 ticks.
            if(frameTimer < frameDuration)
            {
                frameTimer++;
            } else
            {
                frameTimer = 0;
                if(frameIndex < sheet.animations[action].frameTotal - 1)
                {
                    frameIndex++;
                } else
                {
                    // afterAnimation goes through setDirection, so it can be a direction or a
                    // further pose.
                    animating = false;
                    setDirection(afterAnimation);
                }
            }
        } else
        if(waiting)
        {
            // While waiting, the wait pose is held on its first frame.
            action = (byte)waitAction;
            frameIndex = 0;
        } else
        if(facing >= 0)
        {
            action = facing;
            // Walking frames also last frameDuration + 1 ticks and wrap with the modulo; standing
            // snaps back to frame 0.
            if(walking && ++frameTimer > frameDuration)
            {
                frameTimer = 0;
                frameIndex = (byte)((frameIndex + 1) % sheet.animations[action].frameTotal);
            } else
            if(!walking)
            {
                frameIndex = 0;
            }
        }
    }
}
