/*
 * Starts the MIDlet through GameHarness and waits up to 10 s for the loop to reach the splash
 * state.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void mainStartsTheLoopAndReachesTheSplash() throws Exception {
        GameHarness.start();
        GameHarness.waitFor(() -> GameView.state == GameView.STATE_SPLASH, 10000);
        assertEquals(GameView.STATE_SPLASH, GameView.state);
    }
}
