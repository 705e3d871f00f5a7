import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hero's moves, a fight and a death in level 0-0, one MIDlet run driven by keys; methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayTest {
    /**
     * Keypad codes as the canvas receives them: 5 fire, 2 up, 8 down, 6 right and 3 jump right.
     */
    private static final int FIRE = 53, UP = 50, DOWN = 56, RIGHT = 54, JUMP_RIGHT = 51;
    /**
     * Positions are held in sixteenths of a pixel, which is why y() shifts by 4 and walkTo
     * multiplies by PX.
     */
    private static final int PX = 16, FLOOR_Y = 223, PLATFORM_Y = 159;   // px: feet on the floor / on the ladder's platform

    private static GameObject hero() {
        return GameScene.sceneNodes[GameScene.kaneIndex];
    }

    private static int y() {
        return hero().position[1] >> 4;
    }

    /** The first live thug (Character type 2), or null. */
    private static GameObject thug() {
        // Checks scene slots 0 to 79 only.
        for (int j = 0; j < 80; j++) {
            GameObject o = GameScene.sceneNodes[j];
            if (o != null && o.team == 1 && o.state != null && o.state[0] == 2) {
                return o;
            }
        }
        return null;
    }

    /** Holds key 6 until the hero's x reaches px, closing the message box (which stops the game) on the way. */
    private static void walkTo(int px) throws Exception {
        // Gives up after 500 rounds without failing; the caller's later checks catch a hero that
        // did not arrive.
        for (int i = 0; i < 500 && hero().position[0] < px * PX; i++) {
            GameView.instance.keyPressed(RIGHT);
            closeMessage();
            Thread.sleep(20);
        }
        GameView.instance.keyReleased(RIGHT);
        Thread.sleep(500);
        closeMessage();
    }

    private static void closeMessage() throws Exception {
        // Fire closes the message box only once it has slid fully in (menuSlide 256) and is not
        // yet closed.
        for (int i = 0; i < 100 && GameScene.currentState == 1; i++) {
            GameView.instance.keyReleased(RIGHT);
            if (GameScene.menuSlide >= 256 && !GameScene.menuClosed) {
                GameHarness.press(FIRE);
            }
            Thread.sleep(50);
        }
    }

    /** Holds a key until the condition holds. */
    private static void hold(int key, java.util.concurrent.Callable<Boolean> until) throws Exception {
        GameView.instance.keyPressed(key);
        try {
            GameHarness.waitFor(until, 8000);
        } finally {
            // Released even on a timeout, so a later test never starts with the key held.
            GameView.instance.keyReleased(key);
        }
    }

    /** The hero's health is cut to one shot's worth; the thug's real shots then kill him, and no sprite (the partner's included) fails to draw. */
    private static void dieByThug(int px) throws Exception {
        // Main.alert prints stack traces to System.err, so capturing it shows any exception thrown
        // while drawing.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            hero().state[16] = 2;
            walkTo(px);
            // Menu 9 is the question shown after death; the thug may need up to 30 s to land the
            // shot.
            GameHarness.waitFor(() -> MenuScreen.currentMenu == 9 && MenuScreen.transitionProgress == 0, 30000);
        } finally {
            System.setErr(err);
        }
        assertEquals(0, hero().state[16]);
        assertFalse(printed.toString(), printed.toString().contains("Exception"));
    }

    @Test
    public void a_heroClimbsTheLadder() throws Exception {
        // Only this first test starts the game. The others go on from the state it leaves, relying
        // on the name order.
        GameHarness.playLevel();
        walkTo(102);                                      // at the ladder, column 6
        hold(UP, () -> hero().state[26] == 7);            // climbing
        // Held until the feet are at platform height and state 26 has left 12.
        hold(UP, () -> y() == PLATFORM_Y && hero().state[26] != 12);
        hold(DOWN, () -> hero().state[26] == 7);          // back onto the ladder
        hold(DOWN, () -> y() == FLOOR_Y);
    }

    @Test
    public void b_heroShootsTheThugUntilItDies() throws Exception {
        GameObject thug = thug();
        walkTo(170);                                      // the ammo clip, in the slot before the thug's, is picked up
        GameScene.pendingSort = true;                     // a sort, as after a spawn or every 600 frames
        GameHarness.waitFor(() -> !GameScene.pendingSort, 2000);
        int slots = 0;
        for (int j = 40; j < 80; j++) {
            if (GameScene.sceneNodes[j] == thug) {
                slots++;
                // After the sort the thug must sit in exactly one slot, and state[11] must name
                // that slot.
                assertEquals(j, thug.state[11]);          // its own slot moves with it
            }
        }
        assertEquals(1, slots);
        GameView.instance.keyPressed(FIRE);
        // First waits for a hit to land (health under 30 or the object gone), then for the thug to
        // disappear.
        GameHarness.waitFor(() -> thug.state == null || thug.state[16] < 30, 3000);
        GameHarness.waitFor(() -> thug() == null, 15000);
        GameView.instance.keyReleased(FIRE);
    }

    @Test
    public void c_heroJumpsUpAndDiagonally() throws Exception {
        walkTo(210);                                      // between the platforms: a jump under one hits it
        int[] top = {FLOOR_Y};
        GameView.instance.keyPressed(UP);                 // standing jump: the thrust comes on the jump's 3rd frame
        Thread.sleep(300);
        GameView.instance.keyReleased(UP);
        GameHarness.waitFor(() -> {
            top[0] = Math.min(top[0], y());
            return top[0] < FLOOR_Y && y() == FLOOR_Y;
        }, 5000);
        GameScene.sceneNodes[GameScene.lynchIndex].position[0] -= 48 * PX;   // the partner's body would push the hero back
        int x = hero().position[0];
        GameHarness.press(JUMP_RIGHT);
        GameHarness.waitFor(() -> y() < FLOOR_Y, 2000);
        GameHarness.waitFor(() -> y() == FLOOR_Y, 5000);
        // The diagonal jump must carry the hero more than 8 px to the right.
        assertTrue(hero().position[0] > x + 8 * PX);
    }

    @Test
    public void d_deathAsksToRetryYesRestartsTheLevelNoGoesToTheMenu() throws Exception {
        dieByThug(350);                                   // the trigger at column 19 spawns the second thug
        GameHarness.choose(0);                          // yes
        GameHarness.waitLevel();
        // A retried level restores full health (200) and puts the hero back near the start.
        assertEquals(200, hero().state[16]);
        assertTrue(hero().position[0] < 64 * PX);
        dieByThug(170);
        GameHarness.choose(1);                          // no
        GameHarness.waitFor(() -> GameView.state == GameView.STATE_MENU, 10000);
        GameHarness.waitMenu(0);
    }
}
