/*
 * Holds one animation as frameTotal parallel entries of frame id, delay and offset, all sized by
 * the constructor; modified starts false.
 */
package unnamed;

public class ActionData
{

  public short frameTotal;
  public short frameIds[];
  public short frameDelays[];
  public short frameOffsets[];
  public boolean modified;

  public ActionData(short size)
  {
    this.frameTotal = size;
    frameIds = new short[size];
    frameDelays = new short[size];
    frameOffsets = new short[size];
    modified = false;
  }
}
