import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/** Starts the game through Main in MicroEmulator's headless device, as the host does, and drives it by keys. */
final class GameHarness {
    private GameHarness() {
    }

    /** Starts the MIDlet once per JVM (surefire forks one JVM per test class) and waits for its canvas. */
    static synchronized void start() throws Exception {
        // The in-memory record store means every JVM, and so every test class, starts with no
        // save.
        if (Main.instance == null) {
            Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader", "Main"});
        }
        // Waits even when the MIDlet is already running, so every test class begins on a shown
        // canvas.
        waitFor(() -> GameView.instance != null && GameView.shown, 10000);
    }

    /** Presses and releases a key of the phone's keypad (key code, as the canvas receives it). */
    static void press(int keyCode) throws Exception {
        // Calls the canvas handlers from the test thread. The sleeps give the game loop frames to
        // see the press and then the release.
        GameView.instance.keyPressed(keyCode);
        Thread.sleep(60);
        GameView.instance.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Waits until menu is shown and its fade has ended. */
    static void waitMenu(int menu) throws Exception {
        waitFor(() -> MenuScreen.currentMenu == menu && MenuScreen.transitionProgress == 0, 10000);
    }

    /** Moves the cursor down to item and chooses it with 5. */
    static void choose(int item) throws Exception {
        for (int i = 0; i < item; i++) {
            // Key code 56 is key 8, used as down.
            press(56);
        }
        press(53);
    }

    /** Waits until a level is playing, after its fade-in. */
    static void waitLevel() throws Exception {
        waitFor(() -> GameView.state == GameView.STATE_IN_GAME && GameScene.heroIndex != -1 && !GameScene.fadingOut
                && MenuScreen.transitionProgress == 0 && GameScene.currentState == 0, 15000);
        // Extra settle time after the level is playing.
        Thread.sleep(300);
    }

    /** Starts the game and goes by keys from the splash through the start questions (language 0, no sound) and Play into level 0-0. */
    static void playLevel() throws Exception {
        start();
        waitFor(() -> GameView.state == GameView.STATE_SPLASH, 10000);
        press(53);
        // Menu 7 is the language question and menu 8 the sound question; item 1 there is "no".
        waitMenu(7);
        choose(0);
        waitMenu(8);
        choose(1);
        waitMenu(0);
        choose(0);
        waitLevel();
    }

    /** Waits until the condition holds, failing after timeoutMs. */
    static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // Polls every 20 ms. A timeout throws AssertionError, which fails the test; an exception
        // from the condition is passed on.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
