/*
 * Contract for a game screen: painting, per-step update, start and stop.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

interface Screen
{

    void paint(Graphics g);

    void update();

    void start();

    void stop();
}
