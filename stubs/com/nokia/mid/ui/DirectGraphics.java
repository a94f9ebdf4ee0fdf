/*
 * Stand-in for Nokia's DirectGraphics (com.nokia.mid.ui), which no registry serves.
 * Only the members the game calls, done with plain MIDP 2.0 on the Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics
{

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    // Nokia rotates counter-clockwise; MIDP's TRANS_ROT90 turns clockwise. The anchor is taken as TOP|LEFT.
    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        int transform;
        switch(manipulation)
        {
        case FLIP_HORIZONTAL:
            transform = Sprite.TRANS_MIRROR;
            break;

        case FLIP_VERTICAL:
            transform = Sprite.TRANS_MIRROR_ROT180;
            break;

        case ROTATE_90:
            transform = Sprite.TRANS_ROT270;
            break;

        case ROTATE_180:
            transform = Sprite.TRANS_ROT180;
            break;

        case ROTATE_270:
            transform = Sprite.TRANS_ROT90;
            break;

        // Nokia lets a caller combine flips and rotations with bitwise OR, but this stub matches
        // single constants only. Any combined value lands here and is drawn untransformed.
        default:
            transform = Sprite.TRANS_NONE;
            break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Reads back, as 0xAARRGGBB, what the Graphics' image holds (format 8888 only).
    public void getPixels(int pixels[], int offset, int scanlength, int x, int y, int width, int height, int format)
    {
        // Nokia's getPixels reads the format argument to choose the pixel layout. This stub never
        // reads it, so every call writes int ARGB values into pixels.
        Image img = ((DisplayGraphics)g).getImage();
        img.getRGB(pixels, offset, scanlength, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
    }

    // Fills the polygon with an ARGB colour, blended over what is there.
    public void fillPolygon(int xPoints[], int xOffset, int yPoints[], int yOffset, int nPoints, int argbColor)
    {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for(int i = 0; i < nPoints; i++)
        {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int w = right - left, h = bottom - top;
        if(w <= 0 || h <= 0)
            return;
        int mask[] = new int[w * h];
        Image shape = Image.createImage(w, h);
        Graphics sg = shape.getGraphics();
        sg.setColor(0);
        sg.fillRect(0, 0, w, h);
        sg.setColor(0xffffff);
        int xs[] = new int[nPoints], ys[] = new int[nPoints];
        for(int i = 0; i < nPoints; i++)
        {
            xs[i] = xPoints[xOffset + i] - left;
            ys[i] = yPoints[yOffset + i] - top;
        }
        for(int i = 1; i + 1 < nPoints; i++)
            sg.fillTriangle(xs[0], ys[0], xs[i], ys[i], xs[i + 1], ys[i + 1]);
        shape.getRGB(mask, 0, w, 0, 0, w, h);
        for(int i = 0; i < mask.length; i++)
            mask[i] = (mask[i] & 0xffffff) != 0 ? argbColor : 0;
        g.drawImage(Image.createRGBImage(mask, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
    }
}
