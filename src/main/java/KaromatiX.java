/*
 * Wires a BoardCanvas game into the MIDlet lifecycle: the constructor initializes it, startApp
 * shows it and starts its thread, and destroyApp pauses it before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KaromatiX extends MIDlet {
    BoardCanvas game = new BoardCanvas(this);
    Display display = Display.getDisplay(this);

    public KaromatiX() { game.initGame(); }

    public void startApp() {
        display.setCurrent(game);
        game.startThread();
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        game.pauseGame();
        notifyDestroyed();
    }
}
