package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The map: tiles drawn from one tile image, a blocked flag per tile, the camera's tile col and row.
public class TileMap
{

    int cols;
    int rows;
    int tileWidth;
    int tileHeight;
    byte tiles[];
    boolean blocked[];
    String tileName;
    int col;
    int row;
    int tileId;
    boolean dirty;
    Image tileImage;
    Image mapCache;

    // "/map/<name>": UTF tile image name, byte tile width and height, short cols and rows, a tile byte and a blocked byte per tile.
    public TileMap(String name)
        throws IOException
    {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map/" + name));
        tileName = in.readUTF();
        tileWidth = in.readByte();
        tileHeight = in.readByte();
        cols = in.readShort();
        rows = in.readShort();
        tiles = new byte[cols * rows];
        in.readFully(tiles);
        blocked = new boolean[cols * rows];
        for(int i = 0; i < blocked.length; i++)
        {
            blocked[i] = in.readByte() != 0;
        }
        in.close();
    }

    void setBlocked(int col, int row, boolean value)
    {
        blocked[row * cols + col] = value;
    }

    // Outside the map counts as blocked.
    boolean isBlocked(int x, int y)
    {
        if(x < 0 || y < 0 || x >= cols * tileWidth || y >= rows * tileHeight)
        {
            return true;
        }
        return blocked[(y / tileHeight) * cols + x / tileWidth];
    }

    // Draws the map into mapCache when it is missing or dirty, and moves the camera to col, row.
    void refresh()
    {
        if(tileImage == null)
        {
            tileImage = GameScreen.loadImage(tileName, 4, null);
        }
        if(mapCache == null || dirty)
        {
            mapCache = Image.createImage(cols * tileWidth, rows * tileHeight);
            Graphics g = mapCache.getGraphics();
            for(int i = 0; i < tiles.length; i++)
            {
                GraphicsUtil.drawTile(g, tileImage, tiles[i], tileWidth, tileHeight, 0, (i % cols) * tileWidth, (i / cols) * tileHeight);
            }
            dirty = false;
        }
        GameScreen.offsetX = Math.max(0, Math.min(col * tileWidth, cols * tileWidth - 240));
        GameScreen.offsetY = Math.max(0, Math.min(row * tileHeight, rows * tileHeight - 320));
    }
}
