/*
 * Drives the shop through key presses, each test starting with 100 money. confirm picks, NUM8
 * moves down a list, and NUM6 raises the quantity. Each test then checks money, the money variable
 * and item counts after buying or selling.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShopTest extends GameTestBase
{

    // Opens the shop (script command 74) with 100 in the purse.
    static void openShop()
    {
        newGameOnMap(10, 20);
        game.interpreter.addMoney(100, false);
        runLines(new String[] {"\u004a"});
        assertEquals(109, GameScreen.gameState);
    }

    @Test(timeout = 30000)
    public void buyingTakesTheMoneyAndAddsTheItems()
    {
        openShop();
        confirm();
        assertEquals(112, GameScreen.gameState);
        confirm();
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM6);
        confirm();
        // Two NUM6 presses raise the quantity from 1 to 3, each charged at item 0's stat 5.
        assertEquals(100 - 3 * GameScreen.getItemStat(0, 5), game.money);
        assertEquals(game.money, Preferences.getVar("money"));
        assertEquals(3, GameScreen.itemCounts[0]);
    }

    @Test(timeout = 30000)
    public void buyingForMoreThanThePurseHoldsIsRefused()
    {
        openShop();
        confirm();
        // Two NUM8 presses pick item 2, which costs more than 100, so the purchase is refused and
        // nothing changes.
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        confirm();
        confirm();
        assertEquals(11, GameScreen.gameState);
        assertEquals("银两不足", GameScreen.itemNames[0]);
        assertEquals(100, game.money);
        assertEquals(0, GameScreen.itemCounts[2]);
    }

    @Test(timeout = 30000)
    public void sellingGivesHalfThePriceForNoMoreThanIsOwned()
    {
        openShop();
        // With no items owned, selling shows a message instead of a list.
        press(Canvas.KEY_NUM8);
        confirm();
        assertEquals(11, GameScreen.gameState);
        assertEquals("没有任何物品", GameScreen.itemNames[0]);
        confirm();

        GameScreen.itemCounts[1] = 2;
        runLines(new String[] {"\u004a"});
        press(Canvas.KEY_NUM8);
        confirm();
        assertEquals(112, GameScreen.gameState);
        confirm();
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM6);
        confirm();
        assertEquals(0, GameScreen.itemCounts[1]);
        // Each item sells for stat 5 halved with integer division, so an odd price rounds down
        // before the count multiplies it.
        assertEquals(100 + 2 * (GameScreen.getItemStat(1, 5) / 2), game.money);
    }
}
