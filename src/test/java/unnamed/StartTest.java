/*
 * Checks that the started midlet has the game canvas on screen with firstState 0, that the title
 * menu's first item appears after two ticks, and that key 8 and the UP action move the selection.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import com.dobetter.client.GameMidlet;

public class StartTest extends GameTestBase
{

    @Test(timeout = 30000)
    public void theMidletShowsTheGameAtItsTitleAndKeysReachIt()
    {
        assertEquals(0, firstState);
        assertSame(game, Display.getDisplay(GameMidlet.instance).getCurrent());
        game.showTitle();
        tick(2);
        assertEquals("新游戏", game.titleMenu.items[0]);
        press(Canvas.KEY_NUM8);
        assertEquals(1, game.titleMenu.getSelectedIndex());
        // getKeyCode turns the UP game action into this device's key code, so the step does not
        // depend on which key the device binds to UP.
        press(game.getKeyCode(Canvas.UP));
        assertEquals(0, game.titleMenu.getSelectedIndex());
    }
}
