import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level flow, one MIDlet run driven by keys; the methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowTest {
    private static final int FIRE = 53, DOWN = 56, RIGHT = 54, ZERO = 48, HASH = 35, PAUSE = -7;

    private static void waitMenu(int menu) throws Exception {
        GameHarness.waitFor(() -> MenuScreen.currentMenu == menu && MenuScreen.transitionProgress == 0, 10000);
    }

    /** Waits until level world-level is playing, after its fade-in. */
    private static void waitLevel(int world, int level) throws Exception {
        GameHarness.waitFor(() -> GameView.state == GameView.STATE_IN_GAME && GameScene.worldIndex == world
                && GameScene.levelInWorld == level && GameScene.heroIndex != -1 && !GameScene.fadingOut
                && MenuScreen.transitionProgress == 0 && GameScene.currentState == 0, 15000);
        Thread.sleep(300);
    }

    private static void choose(int item) throws Exception {
        for (int i = 0; i < item; i++) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(FIRE);
    }

    private static void typeKeys(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            GameHarness.press(keys.charAt(i));
        }
    }

    private static GameObject hero() {
        return GameScene.sceneNodes[GameScene.kaneIndex];
    }

    /** Pause, quit, yes: back in the main menu. */
    private static void quitToMenu() throws Exception {
        GameHarness.press(PAUSE);
        waitMenu(5);
        choose(2);
        waitMenu(12);
        choose(1);
        GameHarness.waitFor(() -> GameView.state == GameView.STATE_MENU, 10000);
        waitMenu(0);
    }

    @Test
    public void a_playWalksThroughTheLevelAndTheNextOneIsSaved() throws Exception {
        GameHarness.start();
        GameHarness.waitFor(() -> GameView.state == GameView.STATE_SPLASH, 10000);
        GameHarness.press(FIRE);
        waitMenu(7);
        choose(0);
        waitMenu(8);
        choose(1);
        waitMenu(0);
        choose(0);                       // play; no save yet, so a new game starts at once
        waitLevel(0, 0);
        GameScene.cheatUnlocked = true;  // the walk fires no shot: the thugs' hits must not end it (GameplayTest fights)
        assertEquals(500, GameScene.timeLeft);
        int thugs = 0;
        boolean message = false;
        GameView.instance.keyPressed(RIGHT);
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
        assertEquals(625, GameScene.timeLeft);   // the ammo clip was picked up
        assertEquals(2, thugs);                  // the trigger spawned the second thug
        waitLevel(0, 1);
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
        GameScene.levelInWorld = 2;      // Continue must take the level from the save
        choose(0);
        waitMenu(1);
        choose(0);                       // continue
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
        ResourceStore.saveGameValues[1] = 4;
        ResourceStore.saveGameValues[2] = 5;
        ResourceStore.writeSaveGame();
        choose(0);
        waitMenu(1);
        choose(0);
        waitLevel(4, 5);
        GameHarness.press(HASH);
        GameHarness.waitFor(() -> GameScene.controlledIndex == GameScene.lynchIndex, 5000);
        typeKeys("0567580");
        GameHarness.waitFor(() -> GameScene.gameFinished, 10000);
        GameHarness.waitFor(() -> GameView.state == GameView.STATE_MENU, 10000);
        waitMenu(0);
        ResourceStore.readSaveGame();
        assertEquals(0, ResourceStore.saveGameValues[0]);
        assertEquals(0, GameScene.worldIndex);
        choose(0);                       // no save: a new game at level 0-0
        waitLevel(0, 0);
    }
}
