package unnamed;

/**
 * Holds size entries as parallel arrays of image id, tile id, transform, width and height, plus
 * three new RectBuffers; loaded starts false. Each array is sized by the constructor argument, so
 * valid indices run from 0 to size-1.
 */
public class SpriteBank
{

    public short size;
    public byte imageIds[];
    public short tileIds[];
    public byte transforms[];
    public short widths[];
    public short heights[];
    public RectBuffer box;
    public RectBuffer statBox;
    public boolean loaded;
    public RectBuffer spareBox;

    public SpriteBank(short bankSize)
    {
        size = bankSize;
        imageIds = new byte[bankSize];
        tileIds = new short[bankSize];
        transforms = new byte[bankSize];
        widths = new short[bankSize];
        heights = new short[bankSize];
        box = new RectBuffer();
        statBox = new RectBuffer();
        spareBox = new RectBuffer();
        loaded = false;
    }
}
