/*
 * Keeps a list of text rows with one selected index and a scroll window of visibleRows rows
 * starting at topIndex. Every key handler moves the selection through select, which shifts
 * topIndex so the selection stays visible. handleKeys moves up and down with wraparound;
 * handleCommandRing does the same with left and right, records a slide direction in BattleScene,
 * or passes the selection to the battle field on confirm. fitToContent and the centering methods
 * derive the geometry from the items and a 240x320 screen, so centering should follow fitToContent
 * because it reads width and visibleRows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// A list window: rows of text, one selected, scrolled to keep it in view.
public class ItemList
{

    String items[];
    int originX;
    int originY;
    int visibleRows;
    int width;
    int gap;
    int cellHeight;
    int selectedIndex;
    int topIndex;
    boolean interactive;
    boolean showFrame;
    boolean showMarker;
    boolean noBackground;
    boolean highlighted;
    boolean modal;
    boolean cursorHidden;

    public ItemList(String title, String items[], int x, int y, int rows, int columns, int width)
    {
        reset(title, items, x, y, rows, columns, width, 0);
    }

    void reset(String title, String items[], int x, int y, int rows, int columns, int width, int gap)
    {
        this.items = items;
        originX = x;
        originY = y;
        visibleRows = rows;
        this.width = width;
        this.gap = gap;
        // Each row is 17 pixels plus the gap, so the constructor, which passes gap 0, spaces rows
        // 17 pixels apart.
        cellHeight = 17 + gap;
        selectedIndex = 0;
        topIndex = 0;
        interactive = true;
    }

    void activate()
    {
        // Falls back to row 0 if the items array is now shorter than the stored selection, then
        // scrolls it into view.
        select(selectedIndex < items.length ? selectedIndex : 0);
    }

    void select(int index)
    {
        selectedIndex = index;
        if(selectedIndex < topIndex)
        {
            topIndex = selectedIndex;
        }
        // Example: with visibleRows 4 and topIndex 0, select(6) sets topIndex to 3, showing rows 3
        // to 6 with the selection last.
        if(selectedIndex >= topIndex + visibleRows)
        {
            topIndex = selectedIndex - visibleRows + 1;
        }
    }

    int getSelectedIndex()
    {
        return selectedIndex;
    }

    void handleKeys()
    {
        if(interactive)
        {
            handleKeysBasic();
        }
    }

    void handleKeysBasic()
    {
        if(GameScreen.isUpPressed())
        {
            // Up from row 0 wraps to the last row, and down from the last row wraps to row 0.
            select(selectedIndex > 0 ? selectedIndex - 1 : items.length - 1);
        }
        if(GameScreen.isDownPressed())
        {
            select(selectedIndex < items.length - 1 ? selectedIndex + 1 : 0);
        }
    }

    // The battle's command ring: left and right turn it, confirm runs the command.
    void handleCommandRing()
    {
        if(GameScreen.isLeftPressed())
        {
            select(selectedIndex > 0 ? selectedIndex - 1 : items.length - 1);
            // The else chain lets only one key act per call; 1 records a left turn and 2 a right
            // turn for BattleScene.
            BattleScene.slideDir = 1;
        } else
        if(GameScreen.isRightPressed())
        {
            select(selectedIndex < items.length - 1 ? selectedIndex + 1 : 0);
            BattleScene.slideDir = 2;
        } else
        if(GameScreen.isConfirmPressed())
        {
            GameScreen.instance.battleField.onAction(selectedIndex);
        }
    }

    void fitToContent()
    {
        int widest = 0;
        for(int i = 0; i < items.length; i++)
        {
            widest = Math.max(widest, GameScreen.smallFont.stringWidth(items[i]));
        }
        // The 16 pixels of padding cover the 3-pixel highlight inset and 6-pixel text inset that
        // paint uses.
        width = widest + 16;
        // Shrinks the window to the item count so the frame and centering leave no empty rows.
        visibleRows = Math.min(visibleRows, items.length);
    }

    void hideCursor()
    {
        cursorHidden = true;
    }

    void centerHorizontally()
    {
        // Example: width 100 gives originX (240 - 100) / 2 = 70.
        originX = (240 - width) / 2;
    }

    void centerVertically()
    {
        originY = (320 - visibleRows * cellHeight) / 2;
    }

    void paint(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.setFont(GameScreen.smallFont);
        for(int row = 0; row < visibleRows && topIndex + row < items.length; row++)
        {
            int i = topIndex + row;
            int y = originY + row * cellHeight;
            // Only an interactive list with its cursor shown marks a row as selected.
            boolean selected = i == selectedIndex && interactive && !cursorHidden;
            // When highlighted is set, the blue bar is skipped but the selected row still draws in
            // yellow.
            if(selected && !highlighted)
            {
                g.setColor(0x3060c0);
                g.fillRect(originX + 3, y, width - 6, cellHeight);
            }
            GraphicsUtil.drawOutlinedText(g, items[i], originX + 6, y + 1, selected ? 0xffff00 : 0xffffff, 0, (byte)1);
        }
        // Bit 4 of tickCount flips every four ticks, so the down-pointing triangle at the bottom
        // right blinks.
        if(showMarker && (GraphicsUtil.tickCount & 4) != 0)
        {
            int x = originX + width - 12;
            int y = originY + visibleRows * cellHeight - 2;
            g.setColor(0xffffff);
            g.fillTriangle(x, y, x + 8, y, x + 4, y + 5);
        }
    }

    void paintWindow(Graphics g)
    {
        if(showFrame)
        {
            // The panel extends 5 pixels above and below the rows, hence the -5 offset and +10
            // height.
            GameScreen.drawPanel(g, GameScreen.tileSet, originX, originY - 5, width, visibleRows * cellHeight + 10, 0, false);
        }
        paint(g);
    }
}
