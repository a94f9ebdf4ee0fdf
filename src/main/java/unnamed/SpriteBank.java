package unnamed;

public class SpriteBank
{

    public short size;
    public byte types[];
    public short ids[];
    public byte flags[];
    public short widths[];
    public short heights[];
    public RectBuffer box;
    public RectBuffer statBox;
    public boolean loaded;
    public RectBuffer tertiaryList;

    public SpriteBank(short bankSize)
    {
        size = bankSize;
        types = new byte[bankSize];
        ids = new short[bankSize];
        flags = new byte[bankSize];
        widths = new short[bankSize];
        heights = new short[bankSize];
        box = new RectBuffer();
        statBox = new RectBuffer();
        tertiaryList = new RectBuffer();
        loaded = false;
    }
}
