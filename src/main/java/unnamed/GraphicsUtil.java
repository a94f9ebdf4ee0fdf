/*
 * Static helpers for drawing, text, random numbers, streams and image loading, built on the Nokia
 * DirectGraphics extension of MIDP. Tile and rotated draws clip to the destination rectangle and
 * offset the whole source image so only the wanted region shows, and they leave that clip set. The
 * PNG loaders rebuild a full image from a resource whose fixed leading and trailing bytes are
 * supplied here and whose body is stored in reversed 100-byte blocks; one variant also patches the
 * palette. The static initializer seeds random and samples blankPixel when the class loads.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil
{

    public static int drawMode = 3;
    /**
     * 20 is Graphics.TOP | Graphics.LEFT, so every x,y passed with it is a top-left corner.
     */
    public static int defaultAnchor = 20;
    /**
     * Copied to the start of every buffer the PNG loaders assemble; pngTrailer fills the last 12
     * bytes.
     */
    public static final byte pngHeader[] = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 
        0, 13, 73, 72, 68, 82
    };
    public static final byte pngTrailer[] = {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
        96, -126
    };
    public static int tickCount = 0;
    public static Random random;
    public static int blankPixel;
    public static final byte paletteTag[] = {
        80, 76, 84, 69
    };
    public static int transparentColor = 6435074;

    public static void initBlankPixel()
    {
        // Records the ARGB value a fresh mutable image returns for an unpainted pixel.
        blankPixel = getImagePixels(Image.createImage(1, 1), 0, 0, 1, 1)[0];
    }

    public static void tick()
    {
        // tickCount sets the phase of drawWavyText.
        tickCount++;
    }

    public static int mapRotation(int rotation)
    {
        // Swaps 0 with 2 and 1 with 3; 4 and any other value map to 0.
        int mapped = 0;
        switch(rotation)
        {
        case 0:
            mapped = 2;
            break;

        case 1:
            mapped = 3;
            break;

        case 2:
            mapped = 0;
            break;

        case 3:
            mapped = 1;
            break;

        case 4:
        default:
            break;
        }
        return mapped;
    }

    public static void drawRotatedClipped(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int dstX, int dstY)
    {
        // From 4 upward the clip is height by width; for the quarter turns 5 and 6 this matches
        // the rotated region.
        if(transform < 4)
            g.setClip(dstX, dstY, width, height);
        else
            g.setClip(dstX, dstY, height, width);
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g);
        switch(transform)
        {
        case 1:
            // Each case shifts the whole image so the flipped or rotated source region lands at
            // dstX,dstY. For a vertical flip of a 100-high image with a 20-high region at srcY 10,
            // the image top goes to dstY-70, and the flipped region then starts at dstY.
            directgraphics.drawImage(image, dstX - srcX, dstY - (image.getHeight() - height - srcY), defaultAnchor, DirectGraphics.FLIP_VERTICAL);
            break;

        case 2:
            directgraphics.drawImage(image, dstX - (image.getWidth() - width - srcX), dstY - srcY, defaultAnchor, DirectGraphics.FLIP_HORIZONTAL);
            break;

        case 3:
            directgraphics.drawImage(image, dstX - (image.getWidth() - width - srcX), dstY - (image.getHeight() - height - srcY), defaultAnchor, DirectGraphics.ROTATE_180);
            break;

        case 5:
            directgraphics.drawImage(image, dstX - (image.getHeight() - height - srcY), dstY - srcX, defaultAnchor, DirectGraphics.ROTATE_270);
            break;

        case 6:
            directgraphics.drawImage(image, dstX - srcY, dstY - (image.getWidth() - width - srcX), defaultAnchor, DirectGraphics.ROTATE_90);
            break;

        case 4:
        default:
            // Transform 0, 4 and any unknown value draw unflipped, offset by the source position.
            g.drawImage(image, dstX - srcX, dstY - srcY, defaultAnchor);
            break;
        }
        directgraphics = null;
    }

    public static int[] getImagePixels(Image img, int x, int y, int width, int height)
    {
        // Draws img shifted by -x,-y onto a fresh width by height image and reads it back row by
        // row as 8888 ARGB; any area outside img keeps the blank fill.
        int buf[] = new int[width * height];
        Graphics g = Image.createImage(width, height).getGraphics();
        g.drawImage(img, -x, -y, defaultAnchor);
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g);
        directgraphics.getPixels(buf, 0, width, 0, 0, width, height, 8888);
        directgraphics = null;
        return buf;
    }

    public static void drawTile(Graphics g, Image img, int tileIdx, int tileW, int tileH, int rotate, int dstX, int dstY)
    {
        // Tiles are numbered row by row across the image: with a 64-wide image and 16-wide tiles,
        // index 5 is column 1, row 1, giving source (16, tileH).
        int perRow = img.getWidth() / tileW;
        drawRotatedClipped(g, img, (tileIdx % perRow) * tileW, (tileIdx / perRow) * tileH, tileW, tileH, rotate, dstX, dstY);
    }

    public static void drawImageWithRotation(Graphics g, Image img, int x, int y, int rotate)
    {
        if(rotate == 0)
        {
            g.setClip(x, y, img.getWidth(), img.getHeight());
            g.drawImage(img, x, y, defaultAnchor);
        } else
        {
            drawRotatedClipped(g, img, 0, 0, img.getWidth(), img.getHeight(), rotate, x, y);
        }
    }

    public static int randomInRange(int min, int max)
    {
        // Returns a value from min up to max-1, so (3,7) gives 3 to 6; an empty or inverted range
        // returns -1.
        if(max <= min)
        {
            return -1;
        } else
        {
            return Math.abs(random.nextInt()) % (max - min) + min;
        }
    }

    public static String[] splitString(String str, char delim)
    {
        // Keeps empty parts and never returns null: "a,,b" gives {"a","","b"} and "" gives {""}. A
        // null str throws a NullPointerException.
        int startPos = 0;
        int i = 0;
        Vector parts = new Vector();
        do
        {
            i = str.indexOf(delim, startPos);
            if(i == -1)
            {
                parts.addElement(str.substring(startPos));
                String result[] = new String[parts.size()];
                parts.copyInto(result);
                return result;
            }
            parts.addElement(str.substring(startPos, i));
            startPos = i + 1;
        } while(true);
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, byte style)
    {
        // A negative outlineColor skips the outline. Style 0 draws four copies one pixel up, down,
        // left and right, style 1 draws one copy down-right, and style 2 draws none. The main text
        // goes last so it sits on top.
        if(outlineColor >= 0)
        {
            g.setColor(outlineColor);
            switch(style)
            {
            case 0:
                g.drawString(text, x, y - 1, defaultAnchor);
                g.drawString(text, x, y + 1, defaultAnchor);
                g.drawString(text, x - 1, y, defaultAnchor);
                g.drawString(text, x + 1, y, defaultAnchor);
                break;

            case 1:
                g.drawString(text, x + 1, y + 1, defaultAnchor);
                break;

            case 2:
                break;
            }
        }
        g.setColor(color);
        g.drawString(text, x, y, defaultAnchor);
    }

    public static void drawPlainText(Graphics g, String text, int x, int y, int color, int outlineColor)
    {
        drawOutlinedText(g, text, x, y, color, outlineColor, (byte)0);
    }

    public static void drawWavyText(Graphics g, String text, int x, int y, int color, int outlineColor, int amplitude, byte style)
    {
        if(amplitude == 0)
        {
            drawOutlinedText(g, text, x, y, color, outlineColor, style);
            return;
        }
        Font font = g.getFont();
        int w = 0;
        int offsetAtPhase[] = {
            -amplitude, 0, amplitude, 0
        };
        for(int i = 0; i < text.length(); i++)
        {
            w = font.substringWidth(text, 0, i);
            // Each character is placed at the width of the text before it and bobbed by a
            // four-step phase; + binds tighter than &, so the mask applies to tickCount+i. With
            // amplitude 2 the offsets cycle -2,0,2,0, neighbouring letters are one step apart, and
            // the wave moves one step per tick.
            drawOutlinedText(g, text.substring(i, i + 1), x + w, y + offsetAtPhase[tickCount + i & 3], color, outlineColor, style);
        }

    }

    public static void drawWavyTextPlain(Graphics g, String text, int x, int y, int color, int outlineColor, int amplitude)
    {
        drawWavyText(g, text, x, y, color, outlineColor, amplitude, (byte)0);
    }

    public static void fillRectAlpha(Graphics g, int argbColor, int x, int y, int w, int h)
    {
        // The clip is set before the alpha test, so even a fully transparent colour leaves the
        // clip on this rectangle.
        g.setClip(x, y, w, h);
        int alpha = argbColor >>> 24;
        if(alpha == 0)
            return;
        if(alpha == 255)
        {
            g.setColor(argbColor & 0xffffff);
            g.fillRect(x, y, w, h);
            return;
        } else
        {
            // Partial alpha draws a four-corner polygon in the ARGB colour through DirectGraphics,
            // which blends it; alpha 255 above uses a plain opaque fill instead.
            DirectUtils.getDirectGraphics(g).fillPolygon(new int[] {
                x, x + w, x + w, x
            }, 0, new int[] {
                y, y, y + h, y + h
            }, 0, 4, argbColor);
            return;
        }
    }

    public static void printFreeMemory()
    {
        System.gc();
        System.out.println((new StringBuffer()).append("FreeMemory = ").append(Runtime.getRuntime().freeMemory()).toString());
    }

    public static boolean rectsIntersect(int a_row, int a_col, int a_h, int a_w, int b_row, int b_col, int b_h, int b_w)
    {
        // Edges are inclusive, so rectangles that only touch count as intersecting: a at col 0
        // with width 10 and b at col 10 overlap.
        return b_col + b_w >= a_col && b_col <= a_col + a_w && b_row + b_h >= a_row && b_row <= a_row + a_h;
    }

    public static byte[] readAllBytes(InputStream in)
        throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int totalRead = 0;
        int readLen = 0;
        byte buf[] = new byte[64];
        // Reads 64-byte chunks until end of stream, and closes the given input stream before
        // returning.
        while((readLen = in.read(buf)) != -1) 
        {
            totalRead += readLen;
            baos.write(buf, 0, readLen);
        }
        buf = baos.toByteArray();
        baos.close();
        in.close();
        return buf;
    }

    public static void printError(Exception e)
    {
        e.printStackTrace();
    }

    // The resource holds a 4-byte body length followed by the PNG body in 100-byte blocks, last block first.
    public static Image loadPngResource(String path)
    {
        try
        {
            DataInputStream in = null;
            in = new DataInputStream(GraphicsUtil.class.getResourceAsStream(path));
            byte lengthBytes[] = new byte[4];
            in.readFully(lengthBytes);
            // Big-endian length of the body that follows.
            int bodyLength = ((lengthBytes[0] & 0xff) << 24) + ((lengthBytes[1] & 0xff) << 16) + ((lengthBytes[2] & 0xff) << 8) + (lengthBytes[3] & 0xff);
            byte data[] = new byte[pngHeader.length + bodyLength + pngTrailer.length];
            System.arraycopy(pngHeader, 0, data, 0, pngHeader.length);
            System.arraycopy(pngTrailer, 0, data, data.length - pngTrailer.length, pngTrailer.length);
            int n = bodyLength / 100;
            int rem = bodyLength % 100;
            // Blocks are stored last first, so the buffer is filled backwards. A 250-byte body
            // reads its 50-byte tail into offsets 216 to 265, then 100 bytes at 116 and 100 at 16.
            int offset = pngHeader.length + bodyLength;
            if(rem != 0)
            {
                offset -= rem;
                in.readFully(data, offset, rem);
            }
            for(int i = n - 1; i >= 0; i--)
            {
                offset -= 100;
                in.readFully(data, offset, 100);
            }

            in.close();
            in = null;
            return Image.createImage(data, 0, data.length);
        }
        catch(Throwable t)
        {
            // Any failure, including a missing resource, reaches the caller unchecked.
            throw rethrow(t);
        }
    }

    // Same as loadPngResource, then overwrites the palette entries with those from the palette resource.
    public static Image loadPngWithPalette(String pngPath, String palettePath)
    {
        try
        {
            DataInputStream in = null;
            in = new DataInputStream(GraphicsUtil.class.getResourceAsStream(pngPath));
            byte lengthBytes[] = new byte[4];
            in.readFully(lengthBytes);
            int bodyLength = ((lengthBytes[0] & 0xff) << 24) + ((lengthBytes[1] & 0xff) << 16) + ((lengthBytes[2] & 0xff) << 8) + (lengthBytes[3] & 0xff);
            byte data[] = new byte[pngHeader.length + bodyLength + pngTrailer.length];
            System.arraycopy(pngHeader, 0, data, 0, pngHeader.length);
            System.arraycopy(pngTrailer, 0, data, data.length - pngTrailer.length, pngTrailer.length);
            int n = bodyLength / 100;
            int rem = bodyLength % 100;
            int offset = pngHeader.length + bodyLength;
            if(rem != 0)
            {
                offset -= rem;
                in.readFully(data, offset, rem);
            }
            for(int i = n - 1; i >= 0; i--)
            {
                offset -= 100;
                in.readFully(data, offset, 100);
            }

            in.close();
            in = null;
            byte palData[] = readAllBytes(GraphicsUtil.class.getResourceAsStream(palettePath));
            // Skips the palette resource's first 4 bytes and copies the rest over the assembled
            // image from byte 41 on, so the palette's length must fit the image it patches.
            System.arraycopy(palData, 4, data, 41, palData.length - 4);
            return Image.createImage(data, 0, data.length);
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    public static int countDigits(int value)
    {
        int digits;
        // Counts decimal digits of a non-negative value: 0 gives 1 and 1234 gives 4; any negative
        // value also gives 1.
        for(digits = 0; value > 9; digits++)
            value /= 10;

        return digits + 1;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
        throws T
    {
        // The cast to the type variable lets a checked Throwable escape without a throws clause,
        // and the declared return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    static 
    {
        // Runs on first use of the class, so random is seeded from the clock and blankPixel is
        // sampled before any helper runs.
        random = new Random(System.currentTimeMillis());
        initBlankPixel();
    }
}
