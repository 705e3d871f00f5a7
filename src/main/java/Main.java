/*
 * Starts the game as a MIDlet. The first startApp records the version strings and the more-games
 * link from the application properties, creates the game view, sets up audio and runs the game
 * loop on its own thread. When that loop returns or throws, the MIDlet is destroyed. Pausing and
 * destroying only signal the view through its static state.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable {
    public static Main instance;
    public static Random random = new Random();
    public static String strVersion;
    public static String strVersionIta;
    public static String strMoreGameURL;
    private GameView view;

    protected void startApp() {
        // After pauseApp the game loop is still running, so a second start only shows it again.
        if (view != null) {
            Display.getDisplay(this).setCurrent(view);
            return;
        }
        instance = this;
        String version = getAppProperty("MIDlet-Version");
        strVersion = "VERSION " + version;
        strVersionIta = "VERSIONE " + version;
        strMoreGameURL = getAppProperty("More-Games-URL");
        view = new GameView();
        GameView.initAudio();
        Display.getDisplay(this).setCurrent(view);
        // The loop runs on a new thread so that startApp can return to the platform at once.
        new Thread(this).start();
    }

    public void run() {
        try {
            view.gameLoop();
        } catch (Exception ex) {
            // An exception ends the loop and is printed, and the MIDlet still exits below.
            alert("Main.run(): " + ex, ex);
        }
        notifyDestroyed();
    }

    protected void pauseApp() {
        GameView.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        GameView.running = false;
    }

    public static void alert(String msg, Throwable t) {
        System.out.println(msg);
        if (t != null) {
            t.printStackTrace();
        }
    }

    public static void playVibra(int durationMs, int strength) {
        // Vibrates only when setting 1 is nonzero.
        if (ResourceStore.settingValues[1] != 0) {
            Display.getDisplay(instance).vibrate(durationMs);
        }
    }
}
