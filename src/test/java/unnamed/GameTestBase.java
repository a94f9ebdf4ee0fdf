package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

// Boots the game once in MicroEmulator, stops its loop, then drives its ticks and paints by hand.
public abstract class GameTestBase
{

    static GameScreen game;
    static Graphics screen;
    static int firstState = -1;

    @BeforeClass
    public static void boot()
        throws Exception
    {
        if(game == null)
        {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "com.dobetter.client.GameMidlet"});
            while(GameScreen.instance == null)
            {
                Thread.sleep(10);
            }
            game = GameScreen.instance;
            firstState = GameScreen.gameState;
            game.exitRequested = true;
            GameScreen.soundOn = false;
            Thread.sleep(200);
            screen = Image.createImage(240, 320).getGraphics();
        }
    }

    static void tick(int n)
    {
        for(int i = 0; i < n; i++)
        {
            game.tick();
            game.paint(screen);
        }
    }

    static void press(int keyCode)
    {
        game.keyPressed(keyCode);
        tick(1);
        game.keyReleased(keyCode);
    }

    static void confirm()
    {
        press(Canvas.KEY_NUM5);
    }

    // Runs script lines (a command code, then its arguments) through the interpreter as a script file would.
    static void runLines(String lines[])
    {
        Preferences.lines.removeAllElements();
        for(int i = 0; i < lines.length; i++)
        {
            Preferences.lines.addElement(lines[i]);
        }
        game.interpreter.lineIndex = 0;
        game.interpreter.setState(3);
        tick(1);
    }

    // A new game standing on the village map at tile col, row.
    static void newGameOnMap(int col, int row)
    {
        game.newGame();
        runLines(new String[] {"\u0008village.m", "\u0009" + col + "," + row + ",u,0,0", "\u0007"});
    }
}
