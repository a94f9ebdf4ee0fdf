/*
 * Ties a skill id to its battle animation: the constructor loads the sprite sheet and image named
 * by the id's entry and starts it on the given action. The skill list screen reads the description
 * table by the same id.
 */
package unnamed;

// A skill's animation in battle.
public class Effect extends Actor
{

    /**
     * All these tables are indexed by skill id 0..31, the same ids as the 32 rows of
     * BattleScene.skillTable.
     */
    static final String skillNames[] = {
        "劈空斩", "流星剑", "烈火咒", "回春术", "甘霖术", "还魂术", "寒冰咒", "万剑诀", "雷霆击", "风卷残云",
        "天火降", "猛虎扑", "千钧踏", "落石阵", "地裂斩", "山崩", "海啸", "战意", "魅影", "影分身",
        "烈日", "铁骑冲阵", "破军", "天罗地网", "护体", "铁壁", "剑气", "飞鹰", "千军辟易", "流光",
        "白马冲锋", "长虹贯日"
    };
    static final String skillDescriptions[] = {
        "对单个敌人造成伤害。", "对所有敌人造成伤害。", "以火攻击单个敌人。", "恢复一名同伴的生命。", "恢复全体同伴的生命。", "复活一名倒下的同伴。", "以冰攻击单个敌人。", "万剑齐发，攻击全体敌人。", "以雷攻击单个敌人。", "以风攻击全体敌人。",
        "天火落下，攻击全体敌人。", "猛扑单个敌人。", "重踏单个敌人。", "落石攻击全体敌人。", "斩裂大地，攻击单个敌人。", "山崩地裂，攻击全体敌人。", "海浪汹涌，攻击全体敌人。", "提升攻击，降低防御。", "魅影一击。", "分身攻击单个敌人。",
        "烈日照射单个敌人。", "铁骑冲入敌阵。", "破敌一击。", "三道剑光攻击敌人。", "提升一名同伴的防御。", "铁壁护身。", "剑气伤敌。", "飞鹰扑击。", "横扫全体敌人。", "流光攻击全体敌人。",
        "白马军冲锋。", "长虹贯日，攻击全体敌人。"
    };
    static final String animNames[] = {
        "m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9",
        "m10", "m11", "m12", "m13", "m14", "m15", "m16", "m17", "m18", "m19",
        "m20", "m21", "m22", "m23", "m24", "m25", "m26", "m27", "m28", "m29",
        "m30", "m31"
    };
    /**
     * Shares animNames itself, so each effect's sheet and image carry one name.
     */
    static final String imageNames[] = animNames;

    public Effect(int skillId, int firstAction)
    {
        super(skillId);
        loadSprite(animNames[skillId], imageNames[skillId], null);
        setAction(firstAction);
    }
}
