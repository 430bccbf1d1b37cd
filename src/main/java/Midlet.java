/*
 * Entry point that builds the game canvas once, shows it on each start, and runs a loop that
 * repaints it about every 5 ms until the game quits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements Runnable {

    private CardGameCanvas game;

    public void startApp() {
        if (game == null) {
            game = new CardGameCanvas(this);
            game.startThreads();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        // Ends the canvas loop and this repaint loop.
        game.finished = true;
    }

    public void run() {
        while (!game.isQuit()) {
            // No repaint is done in states 10, 9 and 7.
            if (game.state != 10 && game.state != 9 && game.state != 7) {
                game.repaint();
                game.serviceRepaints();
            }
            try {
                Thread.sleep(5);
            } catch (Exception e) {}
        }
    }
}
