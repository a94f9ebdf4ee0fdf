package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest extends GameTestBase
{

    @Test(timeout = 30000)
    public void aSaveBringsBackTheMoneyItemsAndTheHerosSpot()
    {
        game.newGame();
        game.interpreter.loadScript("/village.s");
        tick(2);
        assertEquals(18, GameScreen.gameState);
        game.interpreter.addMoney(77, false);
        GameScreen.itemCounts[3] = 4;
        GameScreen.player.x = 48;
        GameScreen.player.y = 96;
        GameScreen.player.facing = 2;
        runLines(new String[] {"\u0033"});
        assertEquals(4, GameScreen.gameState);
        confirm();
        assertEquals("存档成功", GameScreen.itemNames[0]);
        confirm();
        assertEquals(18, GameScreen.gameState);

        // 77 - 70 leaves 7, so reading 77 after loading shows the save restored the money.
        game.interpreter.addMoney(-70, false);
        GameScreen.itemCounts[3] = 0;
        game.showTitle();
        assertEquals("继续游戏", game.titleMenu.items[1]);
        game.titleMenu.select(1);
        confirm();
        assertEquals(4, GameScreen.gameState);
        confirm();
        tick(2);
        assertEquals(18, GameScreen.gameState);
        assertEquals(77, game.money);
        assertEquals(77, Preferences.getVar("money"));
        assertEquals(4, GameScreen.itemCounts[3]);
        assertEquals(48, GameScreen.player.x);
        assertEquals(96, GameScreen.player.y);
        assertEquals(2, GameScreen.player.facing);
    }
}
