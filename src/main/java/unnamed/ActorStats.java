/*
 * Extends Actor with battle stats and frame stepping. Ids below totalCount are characters whose
 * name, sprite and stats come from the static tables and GameScreen.getActorValue. Ids at or above
 * totalCount index the effect tables and load only an effect sheet. update advances the current
 * animation once per call: actions 0, 1 and 4 loop, while 2, 3, 5, 6 and 7 stop on their last
 * frame and set actionDone. The static name tables must be filled before any instance is built,
 * because the constructor loads at once.
 */
package unnamed;

public class ActorStats extends Actor
{

    int hitEffectId;
    int statValues[];
    static int totalCount;
    int expReward;
    int goldReward;
    int buffValues[];
    int equipBonus[];
    int bonusTurns[];
    int statusTurns[];
    boolean hasHitEffect;
    boolean dead;
    boolean stunned;
    boolean sleeping;
    boolean shielded;
    boolean silenced;
    static final String effectImageNames[][] = {
        {
            "f2_2"
        }, {
            "f4_1"
        }, {
            "f19_1"
        }, {
            "f29-1"
        }, 
        {
            "f30_1"
        }, {
            "f31_1"
        }, {
            "f25_1"
        }, {
            "f31_1"
        }, {
            "f33_1"
        }, {
            "f34_1"
        }
    };
    static final String effectSheetNames[] = {
        "f2_2", "f4_1", "f19_1", "f29-1", "f30_1", "f31_1", "f25_1", "f31_1", "f33_1", "f34_1"
    };
    static String sheetNames[];
    static String imageNames[];
    static String actorNames[];
    static int defaultSkills[];

    public ActorStats(int actorId)
    {
        super(actorId);
        statValues = new int[11];
        buffValues = new int[3];
        equipBonus = new int[3];
        bonusTurns = new int[3];
        statusTurns = new int[7];
        loadAnimation();
    }

    void loadAnimation()
    {
        if(actorId < totalCount)
        {
            name = actorNames[actorId];
            // Ids 0 to 2 skip loading a sprite while GameScreen.canSave is set, and every other
            // character id loads its sheet.
            if(!GameScreen.canSave || actorId > 2)
            {
                loadSprite(sheetNames[actorId], imageNames[actorId], null);
            }
            hitEffectId = GameScreen.getActorValue(actorId, 1);
            // A positive actor value 1 marks that this actor has a hit effect.
            hasHitEffect = hitEffectId > 0;
            // Only ids above 5 read stats from the table; ids 0 to 5 keep the zeros from the
            // constructor.
            if(actorId > 5)
            {
                statValues[0] = GameScreen.getActorValue(actorId, 2);
                statValues[1] = GameScreen.getActorValue(actorId, 3);
                // Slots 6 and 7 start equal to slots 0 and 1.
                statValues[6] = statValues[0];
                statValues[7] = statValues[1];
                statValues[2] = GameScreen.getActorValue(actorId, 4);
                statValues[3] = GameScreen.getActorValue(actorId, 5);
                statValues[4] = GameScreen.getActorValue(actorId, 6);
                statValues[9] = GameScreen.getActorValue(actorId, 7);
                statValues[10] = GameScreen.getActorValue(actorId, 8);
                // Rewards come from slot 6 by integer division: 250 gives 75 exp and 50 gold.
                expReward = statValues[6] * 30 / 100;
                goldReward = statValues[6] * 20 / 100;
            }
        } else
        {
            // Effect id totalCount+k uses entry k of both effect tables. The sheet is assigned
            // directly, so frameWidth and frameHeight are not set.
            sheet = GameScreen.loadAction(effectSheetNames[actorId - totalCount], effectImageNames[actorId - totalCount], null);
        }
    }

    void update()
    {
        short frameTotal = sheet.animations[action].frameTotal;
        switch(action)
        {
        default:
            break;

        case 0:
        case 1:
        case 4:
            // Looping: each frame lasts frameDuration+1 calls and wraps to 0 after the last. With
            // frameDuration 1 and 3 frames, successive calls show 0,0,1,1,2,2,0.
            if(frameTimer < frameDuration)
                frameTimer++;
            else
            {
                frameTimer = 0;
                frameIndex = frameIndex < frameTotal - 1 ? (byte)(frameIndex + 1) : 0;
            }
            break;

        case 2:
        case 3:
        case 5:
        case 6:
        case 7:
            // One-shot: once the last frame is reached, the next call sets actionDone and
            // frameIndex stays there until setAction is called.
            if(frameIndex < frameTotal - 1)
            {
                if(frameTimer < frameDuration)
                    frameTimer++;
                else
                {
                    frameTimer = 0;
                    frameIndex++;
                }
            } else
            {
                actionDone = true;
            }
            break;
        }
    }

    void release()
    {
        if(sheet != null)
        {
            sheet.release();
            sheet = null;
        }
        action = 0;
        frameIndex = 0;
        frameTimer = 0;
    }

}
