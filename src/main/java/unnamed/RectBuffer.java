package unnamed;

// A frame's box, measured from the actor's feet: half widths left and right, heights above.
public class RectBuffer
{

    public short left;
    public short top;
    public short right;
    public short bottom;
}
