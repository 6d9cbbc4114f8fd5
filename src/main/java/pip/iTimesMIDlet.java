/*
 * The start class that the phone calls. startApp creates the game canvas, which builds the first
 * screen, loads the jar's sprite sets, restores the sprite cache that resetState saves, shows the
 * canvas and starts the game loop in a Thread. running keeps the loops going; exitGame stops them
 * and leaves the MIDlet. The settings (server address, proxy) are its application properties.
 */
package pip;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Dice;

public class iTimesMIDlet extends MIDlet {
    /**
     * Set before any resource load, since Dice.loadTileSet reads the jar through its class.
     */
    public static iTimesMIDlet instance;

    /**
     * Read by the Dice loop and PacketSender; true before those threads start.
     */
    public boolean running;

    public iTimesMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again when the phone resumes the MIDlet; the game is started only once.
        if (Dice.instance != null) {
            return;
        }
        Dice.display = Display.getDisplay(this);
        new Dice();
        Dice.loadResources();
        Dice.deserializeEntries(Dice.readRecord("cache"));
        Dice.display.setCurrent(Dice.instance);
        running = true;
        new Thread(Dice.instance).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void exitGame() {
        running = false;
        notifyDestroyed();
    }
}
