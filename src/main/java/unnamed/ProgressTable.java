package unnamed;

/**
 * Holds a private ten-entry table rising from 0 to 1024, and nothing more.
 */
public final class ProgressTable
{

    private static final int progressSteps[] = {
        0, 178, 350, 512, 658, 784, 887, 962, 1008, 1024
    };

    public ProgressTable()
    {
    }
}
