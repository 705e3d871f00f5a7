/*
 * Drives a single running MIDlet through its menus with simulated key presses, in test-name order,
 * so each test starts on the screen where the previous one stopped. The tests read MenuScreen's
 * private static fields by reflection to learn the cursor position, the scroll offset and the item
 * texts. GameHarness presses keys and waits for menu ids. The static events vector collects device
 * vibrations and emulator messages. a1 reaches the main menu with language 2, b switches to
 * language 3, d ends the MIDlet, and e boots it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The menu jobs, one MIDlet run driven by keys; the methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Key codes passed to GameHarness.press; choose relies on DOWN moving the cursor one item and
     * on FIRE confirming it.
     */
    private static final int FIRE = 53, DOWN = 56, BACK = -7;
    /**
     * Shared across tests: b logs vibrate calls into it and asserts its exact contents, and e
     * later appends message texts to it.
     */
    private static final Vector<String> events = new Vector<>();

    /**
     * Reads a MenuScreen field past private access; f.get(null) works only because each field read
     * here is static.
     */
    private static Object field(String name) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Moves the cursor down to item n (the menus wrap around) and chooses it. */
    private static void choose(int n) throws Exception {
        // Capped at 8 presses because the cursor wraps, so any index is reached within that many
        // steps; e.g. from 3 in a 5-item menu, target 1 takes 3 presses (4, 0, 1).
        for (int i = 0; i < 8 && ((Integer) field("selectedIndex")).intValue() != n; i++) {
            GameHarness.press(DOWN);
        }
        // Fails before FIRE if n was never reached, such as an index past the menu's end, so a
        // wrong item is never confirmed.
        assertEquals(n, ((Integer) field("selectedIndex")).intValue());
        GameHarness.press(FIRE);
    }

    /** Starts the MIDlet and goes through the start questions: language lang, sound off. */
    private static void startToMainMenu(int lang) throws Exception {
        GameHarness.start();
        // Set right after start; e waits for the platform-request message that carries exactly
        // this value.
        Main.strMoreGameURL = "http://localhost/more";
        // The splash may already be over, so either state is accepted, and only the splash needs
        // FIRE to leave it.
        GameHarness.waitFor(() -> GameView.state == GameView.STATE_SPLASH || GameView.state == GameView.STATE_MENU, 10000);
        if (GameView.state == GameView.STATE_SPLASH) {
            GameHarness.press(FIRE);
        }
        // The ids waited on in this class are 7 for the language question, 8 for the sound
        // question and 0 for the main menu.
        GameHarness.waitMenu(7);
        choose(lang);
        GameHarness.waitMenu(8);
        System.out.println("MenuTest: " + ResourceManager.getMenuText(19) + " " + ResourceManager.getMenuText(2) + "/" + ResourceManager.getMenuText(3));
        // Item 1 of the sound question leaves bit 0x80 of settingValues[0] clear, as a1 checks.
        choose(1);
        GameHarness.waitMenu(0);
    }

    @Test
    public void a1_startAsksLanguageThenSoundThenShowsTheMainMenu() throws Exception {
        startToMainMenu(2);
        // The sound question must already be in the chosen language, so the choice takes effect
        // before the next menu is built.
        assertEquals("ESPAÑOL", ResourceManager.getLanguageName(2));
        assertEquals(2, ResourceManager.languageIndex);
        assertEquals("¿ACTIVAR EL SONIDO?", ResourceManager.getMenuText(19));
        System.out.println("MenuTest: " + ResourceManager.getMenuText(5) + ", " + ResourceManager.getMenuText(7) + ", " + ResourceManager.getMenuText(34));
        assertEquals(0, ResourceStore.settingValues[0] & 0x80);
        assertTrue(MenuScreen.moreGamesEnabled);
    }

    /** Counts the pixels of the colour at (x, y) along its row (dx 1) or column (dx 0). */
    private static int run(int[] px, int w, int h, int x, int y, int dx) {
        // Counts every matching pixel on the whole row or column, not only the unbroken run around
        // (x, y); on a row where 40 pixels share the sample's colour it returns 40.
        int count = 0;
        for (int i = 0; i < (dx == 1 ? w : h); i++) {
            count += px[dx == 1 ? y * w + i : i * w + x] == px[y * w + x] ? 1 : 0;
        }
        return count;
    }

    @Test
    public void a2_mainMenuBannersShowWhole() throws Exception {
        // Renders the menu off screen at the screen's size so the pixels can be read back as ARGB
        // ints.
        int w = GameView.screenWidth, h = GameView.screenHeight;
        Image image = Image.createImage(w, h);
        MenuScreen.render(image.getGraphics());
        int[] px = new int[w * h];
        image.getRGB(px, 0, w, 0, 0, w, h);
        // The row at y 11 through the centre must hold as many pixels of that colour as frame 1 of
        // the top banner is wide, meaning the banner is drawn uncropped.
        assertEquals(((AnimatedSprite) field("topBanner")).getFrameWidth(1), run(px, w, h, w / 2, 11, 1));
        // The same check runs down column 2 from the bottom row, against the height of frame 1 of
        // the side banner.
        assertEquals(MenuScreen.sideBanners.getFrameHeight(1), run(px, w, h, 2, h - 1, 0));
    }

    @Test
    public void b_settingsAreWrittenAndReadAgain() throws Exception {
        Device device = DeviceFactory.getDevice();
        // Each vibrate call is logged with its first argument, and every call, vibrate included,
        // is then forwarded to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (p, m, a) -> {
            if (m.getName().equals("vibrate")) {
                events.addElement("vibrate " + a[0]);
            }
            return m.invoke(device, a);
        }));
        // Starts from the main menu left by a1; item 1 opens the settings menu, id 2.
        choose(1);
        GameHarness.waitMenu(2);
        choose(0);
        assertEquals(1, ResourceStore.settingValues[1]);
        choose(1);
        choose(1);
        choose(1);
        // Only one vibrate, of 300, occurs across the three confirmations of item 1.
        assertEquals("[vibrate 300]", events.toString());
        // Item 2 reopens the language question; picking index 3 returns to the settings menu.
        choose(2);
        GameHarness.waitMenu(7);
        choose(3);
        GameHarness.waitMenu(2);
        assertEquals(3, ResourceManager.languageIndex);
        GameHarness.press(BACK);
        GameHarness.waitMenu(0);
        System.out.println("MenuTest: " + ResourceManager.getMenuText(5) + ", " + ResourceManager.getMenuText(7) + ", " + ResourceManager.getMenuText(12));
        assertEquals("GIOCA", ResourceManager.getMenuText(5));
        // Rereads the stored settings, so these checks cover persisted values: the sound bit set,
        // setting 1 back to 0 and language 3 in setting 2.
        ResourceStore.readSettings();
        assertEquals(0x80, ResourceStore.settingValues[0] & 0x80);
        assertEquals(0, ResourceStore.settingValues[1]);
        assertEquals(3, ResourceStore.settingValues[2]);
    }

    @Test
    public void c_helpScrollsAndAboutShowsTheVersion() throws Exception {
        choose(2);
        GameHarness.waitMenu(3);
        // Captured before pressing; the poll below only needs the offset to rise above it at some
        // point within 2 s.
        int top = ((Integer) field("scrollOffset")).intValue();
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        GameHarness.waitFor(() -> ((Integer) field("scrollOffset")).intValue() > top, 2000);
        GameHarness.press(BACK);
        GameHarness.waitMenu(0);
        choose(3);
        GameHarness.waitMenu(4);
        // Texts 0 and 4 wrap the version string, and itemTexts[0] must hold one entry per
        // character of the joined page.
        String page = ResourceManager.getMenuText(0) + Main.strVersionIta + ResourceManager.getMenuText(4);
        System.out.println("MenuTest: " + page);
        assertEquals(page.length(), ((int[][]) field("itemTexts"))[0].length);
        GameHarness.press(BACK);
        GameHarness.waitMenu(0);
    }

    @Test
    public void d_exitNoGoesBackYesEndsTheMidlet() throws Exception {
        // Item 0 of the exit question returns to the main menu; item 1 ends the MIDlet, which sets
        // the state to exit and clears GameView.instance.
        choose(4);
        GameHarness.waitMenu(6);
        choose(0);
        GameHarness.waitMenu(0);
        choose(4);
        GameHarness.waitMenu(6);
        choose(1);
        GameHarness.waitFor(() -> GameView.state == GameView.STATE_EXIT && GameView.instance == null, 10000);
    }

    @Test
    public void e_moreGamesCallsPlatformRequest() throws Exception {
        // d ended the previous run, so the static instance is cleared before booting again.
        Main.instance = null;
        startToMainMenu(2);
        // Records each message text; the wait below looks for the one produced when the MIDlet
        // asks the platform to open the URL set in startToMainMenu.
        Message.addListener((level, title, text, t) -> events.addElement(text));
        choose(4);
        GameHarness.waitFor(() -> events.contains("MIDlet requests that the device handle the following URL: http://localhost/more"), 5000);
        // After that request, the MIDlet exits with no further key press.
        GameHarness.waitFor(() -> GameView.state == GameView.STATE_EXIT && GameView.instance == null, 10000);
    }
}
