package unnamed;

public class GameConfig
{

    // Which of GameScreen.downloadUrls the "more games" entry opens.
    static int urlIndex = 0;
}
