package unnamed;

// A text that examining the tile at x, y shows (script command 19).
public class TextEntry
{

    int x;
    int y;
    String text;

    public TextEntry(int x, int y, String text)
    {
        this.x = x;
        this.y = y;
        this.text = text;
    }
}
