import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level flow, one MIDlet run driven by keys; the methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowTest {
    /**
     * Key 0 opens weapon select, # gives control to the partner, and -7 is the pause key code.
     */
    private static final int FIRE = 53, RIGHT = 54, ZERO = 48, HASH = 35, PAUSE = -7;

    /** Waits until level world-level is playing, after its fade-in. */
    private static void waitLevel(int world, int level) throws Exception {
        GameHarness.waitFor(() -> GameScene.worldIndex == world && GameScene.levelInWorld == level, 15000);
        GameHarness.waitLevel();
    }

    private static void typeKeys(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // Each char widens to its own code, which for a digit is its keypad code ('0' is 48).
            GameHarness.press(keys.charAt(i));
        }
    }

    private static GameObject hero() {
        return GameScene.sceneNodes[GameScene.kaneIndex];
    }

    /** Pause, quit, yes: back in the main menu. */
    private static void quitToMenu() throws Exception {
        // Pause is menu 5, item 2 quits, menu 12 asks to confirm, and item 1 answers yes.
        GameHarness.press(PAUSE);
        GameHarness.waitMenu(5);
        GameHarness.choose(2);
        GameHarness.waitMenu(12);
        GameHarness.choose(1);
        GameHarness.waitFor(() -> GameView.state == GameView.STATE_MENU, 10000);
        GameHarness.waitMenu(0);
    }

    @Test
    public void a_playWalksThroughTheLevelAndTheNextOneIsSaved() throws Exception {
        GameHarness.playLevel();         // no save yet, so Play starts a new game at once
        assertEquals(0, GameScene.worldIndex);
        assertEquals(0, GameScene.levelInWorld);
        GameScene.cheatUnlocked = true;  // the walk fires no shot: the thugs' hits must not end it (GameplayTest fights)
        assertEquals(500, GameScene.ammoLeft);
        int thugs = 0;
        boolean message = false;
        GameView.instance.keyPressed(RIGHT);
        // Polls for up to 600 × 50 ms = 30 s while the first level lasts.
        for (int i = 0; i < 600 && GameScene.levelInWorld == 0; i++) {
            if (GameScene.currentState == 1) {   // the message box stops the game until closed
                message = true;
                GameView.instance.keyReleased(RIGHT);
                if (GameScene.menuSlide >= 256 && !GameScene.menuClosed) {
                    GameHarness.press(FIRE);
                }
                GameView.instance.keyPressed(RIGHT);
            }
            int n = 0;
            // sceneNodes can be null while the level changes. Thugs are counted in slots 40 to 79.
            for (int j = 40; GameScene.sceneNodes != null && j < 80; j++) {
                if (GameScene.sceneNodes[j] != null && GameScene.sceneNodes[j].state != null && GameScene.sceneNodes[j].state[0] == 2) {
                    n++;
                }
            }
            thugs = Math.max(thugs, n);
            Thread.sleep(50);
        }
        GameView.instance.keyReleased(RIGHT);
        assertTrue(message);
        // 500 + 125: the clip adds 125 rounds.
        assertEquals(625, GameScene.ammoLeft);   // the ammo clip was picked up
        assertEquals(2, thugs);                  // the trigger spawned the second thug
        waitLevel(0, 1);
        // Re-read from the record store: [0] set means a save exists, [1] is the world and [2] the
        // level, here 0-1.
        ResourceStore.readSaveGame();
        assertEquals(1, ResourceStore.saveGameValues[0]);
        assertEquals(0, ResourceStore.saveGameValues[1]);
        assertEquals(1, ResourceStore.saveGameValues[2]);
    }

    @Test
    public void b_weaponSelectPauseQuitAndContinue() throws Exception {
        GameHarness.press(ZERO);
        GameHarness.waitFor(() -> GameScene.currentState == 4, 5000);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> GameScene.currentState == 0, 5000);
        quitToMenu();
        // Overwrites the live level so that only the save can lead Continue to 0-1.
        GameScene.levelInWorld = 2;      // Continue must take the level from the save
        GameHarness.choose(0);
        GameHarness.waitMenu(1);
        GameHarness.choose(0);                       // continue
        waitLevel(0, 1);
    }

    @Test
    public void c_cheatsTypedWhileThePartnerIsControlled() throws Exception {
        GameHarness.press(HASH);
        GameHarness.waitFor(() -> GameScene.controlledIndex == GameScene.lynchIndex, 5000);
        typeKeys("0567580");             // next level
        waitLevel(0, 2);
        GameHarness.press(HASH);
        GameHarness.waitFor(() -> GameScene.controlledIndex == GameScene.lynchIndex, 5000);
        typeKeys("0567960");             // next world; world 1 follows world 0
        waitLevel(1, 0);
    }

    @Test
    public void d_finishingTheLastLevelShowsTheEndResetsTheSaveAndReturnsToTheMenu() throws Exception {
        quitToMenu();
        // A save at level 4-5, the last one, so Continue starts there and one next-level cheat
        // ends the game.
        ResourceStore.saveGameValues[1] = 4;
        ResourceStore.saveGameValues[2] = 5;
        ResourceStore.writeSaveGame();
        GameHarness.choose(0);
        GameHarness.waitMenu(1);
        GameHarness.choose(0);
        waitLevel(4, 5);
        GameHarness.press(HASH);
        GameHarness.waitFor(() -> GameScene.controlledIndex == GameScene.lynchIndex, 5000);
        typeKeys("0567580");
        GameHarness.waitFor(() -> GameScene.gameFinished, 10000);
        GameHarness.waitFor(() -> GameView.state == GameView.STATE_MENU, 10000);
        GameHarness.waitMenu(0);
        ResourceStore.readSaveGame();
        // Finishing the game clears the save flag.
        assertEquals(0, ResourceStore.saveGameValues[0]);
        assertEquals(0, GameScene.worldIndex);
        GameHarness.choose(0);                       // no save: a new game at level 0-0
        waitLevel(0, 0);
    }
}
