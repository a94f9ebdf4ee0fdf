package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest extends GameTestBase
{

    // A scripted battle against unit 6 that runs /won.s when won.
    static void startScriptedBattle()
    {
        startScriptedBattle(6);
    }

    static void startScriptedBattle(int enemy)
    {
        newGameOnMap(8, 17);
        fight(enemy);
    }

    static void fight(int enemy)
    {
        runLines(new String[] {"\u0024" + "7", "\u0019/won.s", "\u0010" + enemy + ",2,,,yewai,1,0,0,0,0,9,0"});
        assertEquals(15, GameScreen.gameState);
        for(int i = 0; i < 20 && BattleScene.state != 0; i++)
        {
            tick(1);
        }
        assertEquals(0, BattleScene.state);
    }

    static void waitForCommands()
    {
        for(int i = 0; i < 400 && BattleScene.state != 1; i++)
        {
            tick(1);
        }
        assertEquals(1, BattleScene.state);
    }

    @Test(timeout = 60000)
    public void attackingWinsTheBattleAndRunsItsEndScript()
    {
        startScriptedBattle();
        game.battleField.enemies[0].statValues[0] = 5;
        GameScreen.experience[0][0] = 90;
        long expBefore = GameScreen.experience[0][0];
        waitForCommands();
        confirm();
        assertEquals(2, BattleScene.state);
        confirm();
        for(int i = 0; i < 900 && (GameScreen.gameState == 15 || GameScreen.mapIndex == 15); i++)
        {
            tick(1);
        }
        assertTrue(GameScreen.experience[0][0] > expBefore);
        assertEquals(2, GameScreen.unitStats[0][8]);
        assertEquals(1, GameScreen.itemCounts[2]);
        assertEquals(1, Preferences.getVar("boss"));
        assertNull(game.messageBox.findActor("韩擒虎"));
        assertEquals(11, GameScreen.gameState);
        confirm();
        assertEquals(24, GameScreen.gameState);
        confirm();
        assertEquals(18, GameScreen.gameState);
    }

    // Turns the command ring to the given command and runs it.
    static void command(int index)
    {
        waitForCommands();
        for(int i = 0; i < index; i++)
        {
            press(javax.microedition.lcdui.Canvas.KEY_NUM6);
            tick(BattleSceneSlide);
        }
        confirm();
    }

    static final int BattleSceneSlide = 6;

    @Test(timeout = 60000)
    public void aSkillCostsItsManaAndIsRefusedWithoutEnough()
    {
        startScriptedBattle();
        GameScreen.unitStats[0][1] = 12;
        command(2);
        assertEquals(6, BattleScene.state);
        confirm();
        assertEquals(2, BattleScene.state);
        confirm();
        assertEquals(7, BattleScene.state);
        assertEquals(12 - BattleScene.skillTable[0][4], GameScreen.unitStats[0][1]);

        GameScreen.unitStats[0][1] = 3;
        command(2);
        confirm();
        assertEquals(11, GameScreen.gameState);
        assertEquals("法力不足，无法使用该技能！", GameScreen.itemNames[0]);
        assertEquals(3, GameScreen.unitStats[0][1]);
    }

    @Test(timeout = 60000)
    public void anItemHealsTheHeroAndIsUsedUp()
    {
        startScriptedBattle();
        GameScreen.itemCounts[0] = 2;
        GameScreen.unitStats[0][0] = 50;
        command(3);
        assertEquals(18, BattleScene.state);
        confirm();
        assertEquals(150, GameScreen.unitStats[0][0]);
        assertEquals(1, GameScreen.itemCounts[0]);
        assertEquals(25, BattleScene.state);
    }

    // Item 7 heals the whole party: the last one still reaches every hero, and it ends the turn.
    @Test(timeout = 60000)
    public void theLastPartyItemHealsEveryHero()
    {
        newGameOnMap(8, 17);
        game.messageBox.setParty(4, true);
        fight(6);
        GameScreen.itemCounts[7] = 1;
        GameScreen.unitStats[0][0] = 50;
        GameScreen.unitStats[4][0] = 50;
        command(3);
        confirm();
        assertEquals(250, GameScreen.unitStats[0][0]);
        assertEquals(250, GameScreen.unitStats[4][0]);
        assertEquals(0, GameScreen.itemCounts[7]);
        assertEquals(0, game.battleField.actionGauges[game.battleField.activeHero]);
        assertEquals(25, BattleScene.state);
    }

    @Test(timeout = 60000)
    public void fleeingIsRefusedInAScriptedBattle()
    {
        startScriptedBattle();
        command(4);
        assertEquals(11, GameScreen.gameState);
        assertEquals(GameScreen.fleeTexts[1], GameScreen.itemNames[0]);
        confirm();
        assertEquals(15, GameScreen.gameState);
    }

    @Test(timeout = 60000)
    public void aLostBattleEndsTheGame()
    {
        loseBattle(6, 0);
        assertEquals(0, GameScreen.gameState);
        assertFalse(GameScreen.inBattle);
    }

    // Unit 11 is one of the enemies whose victory leaves the battle and runs /end.s, which heals the party.
    @Test(timeout = 60000)
    public void aLostStoryBattleRunsTheEndScriptAndHealsTheParty()
    {
        loseBattle(11, 11);
        assertEquals("你被打败了……休整之后再出发吧。", GameScreen.itemNames[0]);
        confirm();
        assertEquals(18, GameScreen.gameState);
        assertFalse(GameScreen.inBattle);
        assertEquals(GameScreen.unitStats[0][6], GameScreen.unitStats[0][0]);
        assertEquals(GameScreen.unitStats[0][7], GameScreen.unitStats[0][1]);
    }

    // Fights the enemy with one HP left, defending, until the game reaches the given state.
    static void loseBattle(int enemy, int until)
    {
        startScriptedBattle(enemy);
        GameScreen.unitStats[0][0] = 1;
        game.battleField.enemies[0].statValues[2] = 500;
        for(int i = 0; i < 1500 && GameScreen.gameState != until; i++)
        {
            if(BattleScene.state == 1)
            {
                press(javax.microedition.lcdui.Canvas.KEY_NUM6);
                tick(BattleSceneSlide);
                confirm();
            }
            tick(1);
        }
    }
}
