/*
 * Runs the game as a MIDlet: the first startApp builds the GameScreen, shows it full screen and
 * starts its loop on a new thread. The static instance lets other code open a URL through the
 * platform or end the application.
 */
package com.dobetter.client;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class GameMidlet extends MIDlet
{

    public static GameMidlet instance;
    GameScreen screen;

    public GameMidlet()
    {
        instance = this;
    }

    protected void startApp()
    {
        // The null check stops a resumed MIDlet from building a second screen and loop thread.
        if(screen == null)
        {
            screen = new GameScreen();
            screen.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public void openUrl(String url)
    {
        try
        {
            platformRequest(url);
        }
        catch(ConnectionNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    public static void exit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
