import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The packs load through the game's own code and their sprites draw in the splash, the menus and a level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpriteTest {
    /**
     * Set once for both tests, so the later check also sees the earlier test's output.
     */
    private static ByteArrayOutputStream errors;

    private static void start() throws Exception {
        if (errors == null) {
            // Drawing and loading faults are caught by the game and printed as stack traces.
            errors = new ByteArrayOutputStream();
            // Autoflush makes traces appear in errors as soon as they are printed.
            System.setErr(new PrintStream(errors, true));
        }
        GameHarness.start();
    }

    @Test
    public void splashShowsItsFramesAndKey5SkipsToTheMenuWithGlyphText() throws Exception {
        start();
        GameHarness.waitFor(() -> GameView.state == GameView.STATE_SPLASH && GameView.splashSprite != null, 10000);
        assertEquals(2, GameView.splashSprite.frameTotal);
        assertEquals(0, GameView.splashIndex);
        GameHarness.press(53);
        GameHarness.waitFor(() -> GameView.state == GameView.STATE_MENU, 5000);
        Thread.sleep(500);
        // Menu text is measured on the glyph sprites: 5 px glyphs, 3 px "I", 2 px "!", 1 px spacing.
        assertEquals(6 + 4 + 3, TextRenderer.stringWidth("Hi!"));
        assertFalse(errors.toString(), errors.toString().contains("Exception"));
    }

    @Test
    public void thenALevelDrawsTilesActorsLegsCrosshairParticlesAndWeaponSelect() throws Exception {
        start();
        // Key 5 skips the splash and picks the first item of each menu until the level runs.
        long end = System.currentTimeMillis() + 20000;
        // Also waits for a hero index, because the state changes before the actors exist.
        while (GameView.state != GameView.STATE_IN_GAME || GameScene.heroIndex == -1) {
            assertTrue("level not reached", System.currentTimeMillis() < end);
            GameHarness.press(53);
            Thread.sleep(600);
        }
        // Lets the level draw some frames before tile types are checked and keys pressed.
        Thread.sleep(1500);
        int[] types = GameScene.levelTileset.tileTypes;
        assertEquals(2, types[0]);
        assertEquals(GameScene.ladderTileType, types[1]);
        assertEquals(GameScene.hazardTileType, types[2]);
        GameHarness.press(35);   // the partner aims: crosshair
        for (int i = 0; i < 4; i++) {
            GameHarness.press(53);   // shots: particles
        }
        GameHarness.press(35);
        GameHarness.press(48);   // weapon select
        Thread.sleep(500);
        GameHarness.press(48);
        for (int i = 0; i < 6; i++) {
            GameHarness.press(54);
        }
        // Weapon select and the presses of 6 must leave the level running.
        assertEquals(GameView.STATE_IN_GAME, GameView.state);
        assertFalse(errors.toString(), errors.toString().contains("Exception"));
    }
}
