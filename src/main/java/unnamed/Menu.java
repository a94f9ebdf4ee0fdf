/*
 * Wraps a string into lines by pixel width and draws a window of visibleRows lines starting at
 * topLine. setText stores the layout and wraps at once when asked; otherwise lines stays null and
 * draw wraps on its first call, which clear also forces. visibleRows changes only when setText
 * wraps, so with wrap false the previous window height is kept.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A text box: the text wrapped to lineLimit pixels, visibleRows lines shown from topLine.
public class Menu
{

    String text;
    String lines[];
    int lineLimit;
    int originY;
    int visibleRows;
    int lineHeight;
    int scrollStep;
    int topLine;
    Font font;

    public Menu(String text, int width, int y, int lineHeight, int scrollStep, Font font)
    {
        setText(text, width, y, lineHeight, scrollStep, font, true);
    }

    void setText(String text, int width, int y, int lineHeight, int scrollStep, Font font, boolean wrap)
    {
        this.text = text;
        lineLimit = width;
        originY = y;
        this.lineHeight = lineHeight;
        this.scrollStep = scrollStep;
        this.font = font;
        lines = null;
        if(wrap)
        {
            lines = GameScreen.wrapText(text, width);
            // Initially the window is as tall as the whole wrapped text.
            visibleRows = lines.length;
        }
    }

    void reset()
    {
        topLine = 0;
    }

    void clear()
    {
        lines = null;
    }

    void draw(Graphics g, int x, int y, int color, int outlineColor, boolean clip)
    {
        if(lines == null)
        {
            // Wraps lazily after clear or a setText without wrapping, using the stored width.
            lines = GameScreen.wrapText(text, lineLimit);
        }
        g.setFont(font);
        if(clip)
        {
            // Clipping to the box keeps lines from spilling outside it; without clip the whole
            // 240x320 screen is drawable.
            g.setClip(x, y, lineLimit, visibleRows * lineHeight);
        } else
        {
            g.setClip(0, 0, 240, 320);
        }
        // Stops at whichever comes first, the end of the text or the bottom of the window.
        for(int i = topLine; i < lines.length && i < topLine + visibleRows; i++)
        {
            GraphicsUtil.drawOutlinedText(g, lines[i], x, y + (i - topLine) * lineHeight, color, outlineColor, (byte)1);
        }
    }
}
