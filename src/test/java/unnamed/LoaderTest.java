/*
 * Checks resource loading and action playback on the game booted by GameTestBase. The first test
 * loads sheet u6, checks that both of its files land in the resource cache and that its parsed
 * sizes are right, then paints frame 1 on white and samples pixels. The second test plays a
 * looping action and a one-shot action on a fresh unit.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LoaderTest extends GameTestBase
{

    @Test(timeout = 30000)
    public void aSheetLoadsIntoTheCacheAndPaintsItsFrame()
    {
        GameScreen.resourceCache.clear();
        SpriteSheet sheet = GameScreen.loadAction("u6", new String[] {"u6"}, null);
        assertTrue(GameScreen.resourceCache.containsKey("/action/u6.an"));
        assertTrue(GameScreen.resourceCache.containsKey("/action/u6.p"));
        assertEquals(32, sheet.width);
        assertEquals(8, sheet.animations.length);
        assertEquals(48, sheet.parts[3].statBox.bottom);

        Image canvas = Image.createImage(100, 100);
        Graphics g = canvas.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 100, 100);
        sheet.paintFrame(g, 1, 10, 20, false);
        int pixels[] = GraphicsUtil.getImagePixels(canvas, 0, 0, 100, 100);
        int white = pixels[0];
        // Pixel (20, 30) is 10 px right of and below the draw point (10, 20) and lies inside frame
        // 1; (50, 30) and (20, 75) lie outside it and stay white.
        assertTrue(pixels[30 * 100 + 20] != white);
        assertEquals(white, pixels[30 * 100 + 50]);
        assertEquals(white, pixels[75 * 100 + 20]);

        Image arrow = GameScreen.loadImage("arrow", 4, null);
        assertEquals(16, arrow.getWidth());
        assertEquals(12, arrow.getHeight());
    }

    @Test(timeout = 30000)
    public void loopingActionsRepeatAndOneShotActionsFinish()
    {
        ActorStats unit = new ActorStats(6);
        unit.setAction(0);
        for(int i = 0; i < 20; i++)
        {
            unit.update();
        }
        // Twenty updates leave action 0 still running, but action 3 ends and rests on frame 1.
        assertFalse(unit.actionDone);
        unit.setAction(3);
        for(int i = 0; i < 20; i++)
        {
            unit.update();
        }
        assertTrue(unit.actionDone);
        assertEquals(1, unit.frameIndex);
    }
}
