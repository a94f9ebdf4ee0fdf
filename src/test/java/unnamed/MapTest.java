package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MapTest extends GameTestBase
{

    static void hold(int keyCode, int ticks)
    {
        game.keyPressed(keyCode);
        tick(ticks);
        game.keyReleased(keyCode);
    }

    @Test(timeout = 30000)
    public void theHeroStopsAtAWallAndWalksOnFreeGround()
    {
        newGameOnMap(1, 5);
        assertEquals(18, GameScreen.gameState);
        hold(Canvas.KEY_NUM4, 5);
        assertEquals(16, GameScreen.player.x);
        assertEquals(2, GameScreen.player.facing);
        hold(Canvas.KEY_NUM8, 4);
        assertEquals(96, GameScreen.player.y);
    }

    @Test(timeout = 30000)
    public void theInterpreterMovesAnActorAndWaitsForIt()
    {
        newGameOnMap(10, 20);
        runLines(new String[] {"\u000b阿甲,6,d,,0,32,64,false", "\u000f阿甲,r,2,false", "\u0003met=1"});
        Sprite actor = game.interpreter.findActor("阿甲");
        tick(3);
        assertTrue(actor.moving);
        assertEquals(0, Preferences.getVar("met"));
        tick(10);
        assertEquals(64, actor.x);
        assertEquals(1, Preferences.getVar("met"));
    }

    @Test(timeout = 30000)
    public void talkingRunsTheActorsScriptAndExaminingShowsTheTileText()
    {
        newGameOnMap(5, 6);
        runLines(new String[] {"\u000b村长,9,d,/elder.s,0,80,80,false", "\u0013" + "10,2,石碑"});
        confirm();
        assertEquals(11, GameScreen.gameState);
        assertEquals("村长：孩子，你终于回来了。这些你拿着。", GameScreen.itemNames[0]);
        assertEquals(1, game.interpreter.findActor("村长").facing);

        newGameOnMap(10, 3);
        runLines(new String[] {"\u0013" + "10,2,石碑"});
        confirm();
        assertEquals("石碑", GameScreen.itemNames[0]);
    }

    @Test(timeout = 60000)
    public void touchingTheMonsterStartsABattleAndTheWinHidesIt()
    {
        newGameOnMap(10, 20);
        runLines(new String[] {"\u000b山贼,7,d,/monster.s,0,160,336,false"});
        Sprite monster = game.interpreter.findActor("山贼");
        hold(Canvas.KEY_NUM8, 2);
        assertEquals(15, GameScreen.gameState);
        for(int i = 0; i < 20 && BattleScene.state != 0; i++)
        {
            tick(1);
        }
        assertTrue(game.battleField.randomStart);
        game.battleField.killAllEnemies();
        for(int i = 0; i < 900 && GameScreen.gameState != 18; i++)
        {
            tick(1);
            if(GameScreen.gameState == 11)
            {
                confirm();
            }
        }
        assertEquals(18, GameScreen.gameState);
        assertFalse(monster.visible);
        assertEquals(4, monster.state);
        assertTrue(GameScreen.activeNpcs.contains(monster));
    }
}
