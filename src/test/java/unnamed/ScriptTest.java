package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScriptTest extends GameTestBase
{

    @Test(timeout = 30000)
    public void variablesIfBlocksAndADialogThatWaitsForAKey()
    {
        game.newGame();
        runLines(new String[] {"\u0003met=2", "\u0000met=2", "\u0003joined=1", "\u0001", "\u0000met=1", "\u0003taught=1", "\u0001", "\u0003taught=7%0",
            "\u0012你好,0,true,false", "\u0003boss=met+1"});
        assertEquals(2, Preferences.getVar("met"));
        assertEquals(1, Preferences.getVar("joined"));
        assertEquals(0, Preferences.getVar("taught"));
        assertEquals(11, GameScreen.gameState);
        tick(30);
        assertEquals(11, GameScreen.gameState);
        assertEquals(0, Preferences.getVar("boss"));
        confirm();
        assertEquals(3, Preferences.getVar("boss"));
        assertEquals(2, GameScreen.gameState);
    }

    @Test(timeout = 30000)
    public void theChosenOptionDecidesWhatTheScriptDoes()
    {
        game.newGame();
        runLines(new String[] {"\u001b去哪里？,村口,村长家", "\u0000option=1", "\u0003entry=5", "\u0001"});
        assertEquals(1, GameScreen.gameState);
        press(Canvas.KEY_NUM8);
        confirm();
        assertEquals(5, Preferences.getVar("entry"));
        assertEquals(2, GameScreen.gameState);
    }

    // A hero who joins under a formation carries its bonus exactly until the formation is dropped.
    @Test(timeout = 30000)
    public void aHeroWhoJoinsUnderAFormationLosesItsBonusWithIt()
    {
        newGameOnMap(8, 17);
        runLines(new String[] {"\u0046true,0"});
        confirm();
        press(Canvas.KEY_NUM3);
        confirm();
        runLines(new String[] {"\u0023" + "4,true"});
        assertEquals(308, GameScreen.unitStats[4][6]);
        press(Canvas.KEY_NUM3);
        press(Canvas.KEY_NUM8);
        confirm();
        assertEquals(280, GameScreen.unitStats[4][6]);
        assertEquals(320, GameScreen.unitStats[0][6]);
    }
}
