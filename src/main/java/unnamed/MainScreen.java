package unnamed;

import com.dobetter.client.GameMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * A Screen that draws and updates nothing: start opens the configured download URL through the
 * midlet and exits, and stop sets game.exitRequested.
 */
class MainScreen implements Screen
{

    private final GameScreen game;

    MainScreen(GameScreen game)
    {
        this.game = game;
    }

    public void paint(Graphics g)
    {
    }

    public void update()
    {
    }

    public void start()
    {
        GameMidlet.instance.openUrl(game.downloadUrls[GameConfig.urlIndex]);
        GameMidlet.exit();
    }

    public void stop()
    {
        game.exitRequested = true;
    }
}
