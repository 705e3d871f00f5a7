/*
 * Checks aiming, a partner climbing a ladder and enemy pathing inside a running level, plus one
 * pure angle calculation. The tests share one level in name order: inLevel starts a level only
 * when none is in play, and it sets GameScene.cheatUnlocked on every call. place teleports a
 * Character by tile coordinates, and hold keeps a key down for a set time and then pauses. The
 * assertions poll actor fields from the test thread while the game loop runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0-0: floor on row 14 (feet on row 13), a ladder in column 6 up to a platform on row 10
 *  (x 7..12). Positions are feet, a tile is 256 units. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PathTest {
    static void inLevel() throws Exception {
        if (GameView.state != GameView.STATE_IN_GAME) {
            GameHarness.playLevel();
        }
        GameScene.cheatUnlocked = true; // health refilled, so the thugs cannot end the run
    }

    static Character actor(int slot) {
        return (Character) GameScene.sceneNodes[slot];
    }

    /**
     * Puts the feet at the middle of column tx and the lowest unit of row ty; tx 5, ty 13 gives x
     * 5*256+128 = 1408 and y 14*256-1 = 3583, and zeroed velocity and matching lastPosition carry
     * no motion over.
     */
    static void place(Character c, int tx, int ty) {
        c.velocity[0] = 0;
        c.position[0] = (tx << 8) + 128;
        c.position[1] = (ty + 1 << 8) - 1;
        c.velocity[1] = 0;
        c.lastPosition[0] = c.position[0];
        c.lastPosition[1] = c.position[1];
    }

    static void hold(int key, long ms) throws Exception {
        GameView.instance.keyPressed(key);
        Thread.sleep(ms);
        GameView.instance.keyReleased(key);
        // The pause after release lets the loop process the release before anything is asserted.
        Thread.sleep(200);
    }

    @Test
    public void a_crosshairMovesOnScreenAndTheAimSectorFollowsIt() throws Exception {
        inLevel();
        Character lynch = actor(GameScene.lynchIndex);
        GameHarness.waitFor(() -> lynch.onGround, 5000);
        // Hands control to lynch, confirmed by the wait; control goes back to kane at the end.
        GameHarness.press(35);
        GameHarness.waitFor(() -> GameScene.controlledIndex == GameScene.lynchIndex, 3000);
        hold(50, 400);
        assertEquals(3, lynch.animFrame);
        hold(56, 400);   // back below the head, so the sideways aims are level
        int x = lynch.screenX;
        // The crosshair must end up right of where it started and still inside the screen.
        hold(54, 1500);
        assertEquals(0, lynch.animFrame);
        assertTrue("crosshair on screen at " + lynch.screenX + "," + lynch.screenY,
                lynch.screenX > x && lynch.screenX < GameView.screenWidth
                && lynch.screenY >= 0 && lynch.screenY < GameView.screenHeight);
        hold(52, 2500);
        hold(56, 500);
        assertEquals(6, lynch.animFrame);
        GameHarness.press(35);
        GameHarness.waitFor(() -> GameScene.controlledIndex == GameScene.kaneIndex, 3000);
    }

    @Test
    public void b_partnerFollowsTheHeroUpTheLadder() throws Exception {
        inLevel();
        Character lynch = actor(GameScene.lynchIndex);
        // lynch stands beside the ladder in column 6, and kane is placed up on the platform, so
        // following him means climbing.
        place(lynch, 5, 13);
        place(actor(GameScene.kaneIndex), 8, 9);
        boolean climbed = false;
        // Up to 300 polls of 50 ms; it stops once lynch has been seen in action 4 and is standing
        // on row 9.
        for (int i = 0; i < 300 && !(climbed && lynch.onGround && lynch.position[1] >> 8 == 9); i++) {
            climbed |= lynch.isAction(4);
            Thread.sleep(50);
        }
        assertTrue("climbed", climbed);
        assertEquals(9, lynch.position[1] >> 8);
    }

    @Test
    public void c_enemyDropsFromThePlatformAndJumpsUpAStepTowardTheHero() throws Exception {
        inLevel();
        // Copies floor row 14 into row 13 at columns 18..20.
        for (int x = 18; x <= 20; x++) { // a step one tile high on the floor
            GameScene.tileMap[x + 13 * GameScene.worldWidth] = GameScene.tileMap[x + 14 * GameScene.worldWidth];
        }
        Character hero = actor(GameScene.kaneIndex);
        place(hero, 9, 9);
        // Spawns a type-3 actor on the platform, then scans slots 40..79 for it by state[0]; if
        // several match, the last one wins.
        GameScene.spawnActor((11 << 8) + 128, (10 << 8) - 1, 3);
        Character brute = null;
        for (int i = 40; i < 80; i++) {
            if (actor(i) != null && actor(i).state != null && actor(i).state[0] == 3) {
                brute = actor(i);
            }
        }
        Character b = brute;
        place(b, 11, 9);
        GameHarness.waitFor(() -> b.state[34] == 1, 5000);
        // With the hero on the floor, the brute must drop to row 13 along a completed path.
        place(hero, 16, 13);
        GameHarness.waitFor(() -> b.position[1] >> 8 == 13 && b.onGround, 15000);
        assertTrue(b.path.complete);
        // The hero is on top of the step, so the brute must reach row 12 at column 18 or beyond.
        place(hero, 20, 12);
        GameHarness.waitFor(() -> b.position[1] >> 8 == 12 && b.onGround && b.position[0] >> 8 >= 18, 15000);
    }

    @Test
    public void d_upwardDiagonalAimsKeepTheirSector() {
        // The feet sit 48<<4 = 768 units below 10000, so a target at worldY 9500 is 1268 up; 1000
        // to the left gives sector 5, and 1000 to the right gives 1.
        Character c = new Character();
        c.position[0] = 10000;
        c.position[1] = 10000 + (48 << 4);
        c.worldX = 10000 - 1000;
        c.worldY = 10000 - 500;
        assertEquals(5, c.computeAngle());
        c.worldX = 10000 + 1000;
        assertEquals(1, c.computeAngle());
    }
}
