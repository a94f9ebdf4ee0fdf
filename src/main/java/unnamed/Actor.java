/*
 * Represents an actor drawn from a SpriteSheet. loadSprite fetches the sheet through
 * GameScreen.loadAction and caches its frame size. setAction restarts playback of one animation,
 * and drawFrame paints the current frame of the current animation. draw treats posX,posY as the
 * bottom centre of that frame. Advancing frames is left to subclasses, and release drops the sheet
 * and resets the playback counters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Actor
{

    SpriteSheet sheet;
    String name;
    int actorId;
    int flags;
    byte frameIndex;
    byte action;
    int targetX;
    int targetY;
    int frameWidth;
    int frameHeight;
    int posX;
    int posY;
    int velocityX;
    int velocityY;
    int frameTimer;
    boolean actionDone;
    int frameDuration;

    public Actor(int actorId)
    {
        frameDuration = 1;
        this.actorId = actorId;
    }

    /**
     * Image and palette names are comma-separated, and each part becomes one array entry, so "a,b"
     * gives {"a","b"}; a null paletteNames passes null palettes to loadAction.
     */
    void loadSprite(String sheetName, String imageNames, String paletteNames)
    {
        String imageList[] = GraphicsUtil.splitString(imageNames, ',');
        if(imageList == null)
        {
            imageList = new String[1];
            imageList[0] = imageNames;
        }
        if(paletteNames == null)
        {
            sheet = GameScreen.loadAction(sheetName, imageList, null);
        } else
        {
            String paletteList[] = GraphicsUtil.splitString(paletteNames, ',');
            if(paletteList == null)
            {
                paletteList = new String[1];
                paletteList[0] = paletteNames;
            }
            sheet = GameScreen.loadAction(sheetName, imageList, paletteList);
        }
        frameWidth = sheet.width;
        frameHeight = sheet.height;
    }

    /**
     * Restarts from frame 0 and clears actionDone, so a one-shot action set again by the same id
     * plays again.
     */
    void setAction(int actionId)
    {
        action = (byte)actionId;
        frameIndex = 0;
        frameTimer = 0;
        actionDone = false;
    }

    void release()
    {
        if(sheet != null)
        {
            sheet.release();
            sheet = null;
        }
        action = 0;
        frameIndex = 0;
        frameTimer = 0;
    }

    void drawFrame(Graphics gfx, int drawX, int drawY)
    {
        try
        {
            // Maps the current frame of the current animation to a sheet frame id. A null sheet or
            // an index out of range is caught below and logged with the actor id, action and
            // frame, so the paint goes on.
            short frameId = sheet.animations[action].frameIds[frameIndex];
            sheet.paintFrame(gfx, frameId, drawX, drawY, false);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println((new StringBuffer()).append("sprID=").append(actorId).toString());
            System.out.println((new StringBuffer()).append("currentAction=").append(action).toString());
            System.out.println((new StringBuffer()).append("currentFrame=").append(frameIndex).toString());
        }
    }

    void draw(Graphics gfx)
    {
        try
        {
            // Anchors at bottom centre: a 32x48 sheet at (100,200) draws its top-left at (84,152).
            drawFrame(gfx, posX - (sheet.width >> 1), posY - sheet.height);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println(actorId);
            System.out.println(action);
            System.out.println(frameIndex);
        }
    }
}
