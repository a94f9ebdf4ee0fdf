/*
 * Parses a packed animation resource into actions and frames and draws a frame from its pieces.
 * The constructor reads in a fixed order: frame size, actions with frame ids and delays, then
 * frames with their pieces and two boxes. The caller supplies the images array, which is indexed
 * by each piece's image id. release drops only the images and keeps the parsed data.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{

    short width;
    short height;
    ActionData animations[];
    SpriteBank parts[];
    Image images[];

    // The .an layout: frame size; the actions with their frame ids and delays; each frame's pieces and boxes.
    public SpriteSheet(byte data[], Image images[])
        throws IOException
    {
        this.images = images;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        width = in.readShort();
        height = in.readShort();
        // Counts are read as signed bytes, so one above 127 reads as negative.
        animations = new ActionData[in.readByte()];
        for(int i = 0; i < animations.length; i++)
        {
            animations[i] = new ActionData(in.readByte());
            for(int f = 0; f < animations[i].frameTotal; f++)
            {
                animations[i].frameIds[f] = in.readShort();
                animations[i].frameDelays[f] = in.readShort();
            }
        }
        parts = new SpriteBank[in.readByte()];
        for(int i = 0; i < parts.length; i++)
        {
            SpriteBank part = new SpriteBank(in.readByte());
            for(int p = 0; p < part.size; p++)
            {
                part.imageIds[p] = in.readByte();
                part.tileIds[p] = in.readShort();
                part.transforms[p] = in.readByte();
                part.widths[p] = in.readShort();
                part.heights[p] = in.readShort();
            }
            // Each frame ends with two boxes, each read by readBox as left, top, right, bottom.
            readBox(in, part.box);
            readBox(in, part.statBox);
            part.loaded = true;
            parts[i] = part;
        }
        in.close();
    }

    static void readBox(DataInputStream in, RectBuffer box)
        throws IOException
    {
        box.left = in.readShort();
        box.top = in.readShort();
        box.right = in.readShort();
        box.bottom = in.readShort();
    }

    // Each piece is a cell of its image, drawn at the frame's top left; flip mirrors it.
    void paintFrame(Graphics g, int frameId, int x, int y, boolean flip)
    {
        // frameId indexes parts directly, not an action's list of frame ids.
        SpriteBank part = parts[frameId];
        for(int p = 0; p < part.size; p++)
        {
            // flip replaces the piece's own transform with 2 rather than combining with it.
            GraphicsUtil.drawTile(g, images[part.imageIds[p]], part.tileIds[p], part.widths[p], part.heights[p], flip ? 2 : part.transforms[p], x, y);
        }
    }

    void release()
    {
        images = null;
    }
}
