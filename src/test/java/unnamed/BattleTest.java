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
        fight(enemy + ",2,,,yewai,1,0,0,0,0,9,0");
    }

    // Starts the battle that command 16 with these arguments sets up; its other enemies are unit 7.
    static void fight(String battle)
    {
        runLines(new String[] {"\u0024" + "7", "\u0019/won.s", "\u0010" + battle});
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
        assertNull(game.interpreter.findActor("韩擒虎"));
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
        game.interpreter.setParty(4, true);
        fight(6);
        GameScreen.itemCounts[7] = 1;
        GameScreen.unitStats[0][0] = 50;
        GameScreen.unitStats[4][0] = 50;
        command(3);
        confirm();
        assertEquals(250, GameScreen.unitStats[0][0]);
        assertEquals(250, GameScreen.unitStats[4][0]);
        assertEquals(0, GameScreen.itemCounts[7]);
        assertEquals(0, game.battleField.actionGauges[game.battleField.activeIndex]);
        assertEquals(25, BattleScene.state);
    }

    // With the leader down, a party item passes it by and is still used up, with two heroes standing or one.
    @Test(timeout = 60000)
    public void aPartyItemPassesTheFallenLeaderBy()
    {
        newGameOnMap(8, 17);
        game.interpreter.setParty(4, true);
        game.interpreter.setParty(5, true);
        fight(6);
        game.battleField.heroes[0].dead = true;
        GameScreen.unitStats[0][0] = 0;
        game.battleField.aliveHeroes = 2;
        GameScreen.itemCounts[7] = 1;
        GameScreen.unitStats[4][0] = 50;
        command(3);
        confirm();
        assertEquals(0, GameScreen.unitStats[0][0]);
        assertEquals(250, GameScreen.unitStats[4][0]);
        assertEquals(0, GameScreen.itemCounts[7]);

        // With one hero left standing, the item goes to that hero alone and is still used up.
        game.battleField.heroes[2].dead = true;
        game.battleField.aliveHeroes = 1;
        GameScreen.itemCounts[7] = 1;
        command(3);
        confirm();
        assertEquals(0, GameScreen.itemCounts[7]);
    }

    // A shield takes the whole of one hit, the hero's on the enemy and the enemy's on the hero, and goes with it.
    @Test(timeout = 60000)
    public void aShieldTakesAWholeHit()
    {
        startScriptedBattle();
        ActorStats enemy = game.battleField.enemies[0];
        enemy.shielded = true;
        enemy.statusTurns[5] = 3;
        int enemyHp = enemy.statValues[0];
        command(0);
        confirm();
        for(int i = 0; i < 200 && (enemy.shielded || BattleScene.state > 1); i++)
        {
            tick(1);
        }
        assertFalse(enemy.shielded);
        assertEquals(enemyHp, enemy.statValues[0]);

        ActorStats hero = game.battleField.heroes[0];
        hero.shielded = true;
        hero.statusTurns[5] = 3;
        enemy.statusTurns[5] = 0;
        int heroHp = GameScreen.unitStats[0][0];
        for(int i = 0; i < 1500 && (hero.shielded || BattleScene.state > 1); i++)
        {
            defendingTick();
        }
        assertFalse(hero.shielded);
        assertEquals(heroHp, GameScreen.unitStats[0][0]);
    }

    // An enemy's revive skill brings back its fallen ally and counts it among the living enemies.
    @Test(timeout = 60000)
    public void anEnemyRevivesItsFallenAlly()
    {
        newGameOnMap(8, 17);
        fight("6,2,,,yewai,2,0,0,0,0,9,100,6,1");
        ActorStats ally = game.battleField.enemies[1];
        ally.dead = true;
        ally.statValues[0] = 0;
        game.battleField.aliveEnemies = 1;
        game.battleField.enemies[0].statValues[2] = 0;
        for(int i = 0; i < 1500 && ally.dead; i++)
        {
            defendingTick();
        }
        assertFalse(ally.dead);
        assertEquals(ally.statValues[6] / 10, ally.statValues[0]);
        assertEquals(2, game.battleField.aliveEnemies);
        assertEquals(1, game.battleField.aliveHeroes);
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
            defendingTick();
        }
    }

    // One tick of battle, defending when the command ring is up.
    static void defendingTick()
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
