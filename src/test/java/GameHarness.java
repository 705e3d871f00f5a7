import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/** Starts the game through Main in MicroEmulator's headless device, as the host does, and drives it by keys. */
final class GameHarness {
    private GameHarness() {
    }

    /** Starts the MIDlet once per JVM (surefire forks one JVM per test class) and waits for its canvas. */
    static synchronized void start() throws Exception {
        if (Main.instance == null) {
            Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader", "Main"});
        }
        waitFor(() -> GameView.instance != null && GameView.shown, 10000);
    }

    /** Presses and releases a key of the phone's keypad (key code, as the canvas receives it). */
    static void press(int keyCode) throws Exception {
        GameView.instance.keyPressed(keyCode);
        Thread.sleep(60);
        GameView.instance.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Waits until the condition holds, failing after timeoutMs. */
    static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
