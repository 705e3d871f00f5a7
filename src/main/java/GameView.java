/*
 * Runs a full-screen MIDP game loop around a small state machine with splash, menu, in-game and
 * exit states. gameLoop() ticks at about 28 frames a second. Each tick it calls updateState() to
 * advance the current state and flushFrame() to draw it through render() into the off-screen
 * buffer. setState() only records the requested state; on later ticks updateState() optionally
 * plays a striped fade, unloads the old state's packs, loads the new state's packs and initialises
 * its screen. All state lives in static fields shared with GameScene, MenuScreen, ResourceStore
 * and TextRenderer, and key events are folded into TextRenderer bit masks.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {
    public static final boolean[] featureFlags = {true, true, true, true, true, false, true, true, true, false, false, true, true, true, true, true, true, true, true, false, false, false, true, false, false, true, false, true, false, false, true, true, true, true, true, true, true};
    static final int STATE_SPLASH = 5;
    static final int STATE_MENU = 3;
    static final int STATE_IN_GAME = 4;
    static final int STATE_LOADING = 2;
    static final int STATE_EXIT = 6;
    static final int STATE_DUMMY = 0;
    private static final int FPS = 28;
    public static final int[] replacementTypes = {0, 1, 2, 2, 2, 2, -1, -1, -1, 2, 2, 11, 12, 13, 14, 15, 16, -1, 18, -1, -1, -1, 22, 22, 25, 25, -1, 27, -1, -1, 30, 31, 32, 33, 34, 35, 36};
    public static GameView instance = null;
    public static boolean debugOverlay = false;
    private static Graphics canvasGraphics;
    private static Display display;
    public static boolean shown = false;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int frameCount;
    public static ResourceStore splashPak;
    public static ResourceStore genericPak;
    public static ResourceStore gameGenericPak;
    public static ResourceStore gameWorldPak;
    public static ResourceStore menuPak;
    public static long lastTimeMillis;
    public static long deltaTime;
    public static long frameTime;
    public static long updateTime;
    public static long paintTime;
    /**
     * 1000 / 28 in integer arithmetic gives a 35 ms target frame time, which gameLoop() uses to
     * size its sleep.
     */
    private static int frameInterval = 1000 / FPS;
    public static AnimatedSprite splashSprite;
    public static int splashIndex;
    public static long splashStartTime;
    public static boolean running;
    public static int state;
    public static int gameState; // set when the game is finished; the switch to the menu goes through MenuScreen
    /**
     * Requested state; updateState() compares it with state and carries out the switch on a later
     * frame, so a request takes effect only after any fade has finished.
     */
    private static int nextState;
    public static boolean transitioning;
    /**
     * Fade progress from 0 to 256, reset by setState() and raised by 12 per frame while
     * transitioning; render() turns it into stripe count, stripe width and colour.
     */
    public static int fadeLevel;
    public static int fadeColor;
    public static int backgroundColor;
    public static Sound sound;

    public GameView() {
        // Passing false keeps key events enabled, so keyPressed() and keyReleased() below receive
        // them.
        super(false);
        setFullScreenMode(true);
        instance = this;
        debugOverlay = false;
        shown = false;
        running = true;
    }

    /**
     * Must run before any setState(STATE_EXIT), because that call reads display set here; on
     * failure it shows an alert and returns false.
     */
    public static boolean initAudio() {
        try {
            state = STATE_DUMMY;
            nextState = STATE_DUMMY;

            byte[] sndData = new byte[17];
            ResourceStore.readResource(ResourceStore.openResource("p.ott"), sndData);
            sound = new Sound(sndData, Sound.FORMAT_TONE);
            display = Display.getDisplay(Main.instance);
            return true;
        } catch (Exception ex) {
            Main.alert(ex.toString(), ex);
        }
        return false;
    }

    private static void release() {
        instance = null;
        canvasGraphics = null;
    }

    public final void gameLoop() throws Exception {
        try {
            try {
                Thread.sleep(200L);
            } catch (Exception ex) {
            }
            canvasGraphics = getGraphics();
            screenWidth = getWidth();
            screenHeight = getHeight();
            centerX = screenWidth >> 1;
            centerY = screenHeight >> 1;

            // Starting from STATE_DUMMY with nextState set to 1 makes the first updateState() see
            // a change, enter state 1, and from there request the splash.
            state = STATE_DUMMY;
            nextState = 1;
            shown = false;
            boolean isFirstFrame = true;
            do {

                // Negating the previous timestamp and adding the new one yields the elapsed
                // milliseconds without a temporary; on the first frame there is no previous time,
                // so it is forced to 0.
                deltaTime = -lastTimeMillis;
                lastTimeMillis = System.currentTimeMillis();
                if (!isFirstFrame) {
                    deltaTime += lastTimeMillis;
                } else {
                    isFirstFrame = false;
                    deltaTime = 0;
                }

                // Edge detection on visibility: losing visibility pauses the game once, and
                // regaining it only marks the canvas shown, leaving any pause to be resumed by the
                // game itself.
                if (!isShown() && shown) {
                    shown = false;
                    System.out.println("KManager.main() - isShown");
                    pauseGame();
                } else if (isShown() && !shown) {
                    shown = true;
                }
                long timeBefore = System.currentTimeMillis();
                TextRenderer.commitFlags();
                long timeBeforeUpdate = System.currentTimeMillis();
                // While hidden, neither update nor drawing runs, but the timing and sleep below
                // still do, so the loop keeps polling for the canvas to come back.
                if (shown) {
                    updateState();
                }
                long timeAfterPaint;
                long timeAfterUpdate = System.currentTimeMillis();
                if (shown) {
                    flushFrame();
                }
                paintTime = (timeAfterPaint = System.currentTimeMillis()) - timeAfterUpdate;
                updateTime = timeAfterUpdate - timeBeforeUpdate;
                frameTime = timeAfterPaint - timeBefore;
                try {
                    // With a 35 ms interval, a 10 ms frame sleeps 25 ms; any frame of 30 ms or
                    // more still sleeps 5 ms so other threads get time.
                    Thread.sleep(frameTime < frameInterval - 5 ? frameInterval - frameTime : 5L);
                } catch (Exception ex) {
                }
            } while (state != STATE_EXIT);
            // Dropping the instance and graphics makes later flushFrame() calls draw nothing after
            // the loop ends.
            release();
        } catch (Exception ex2) {
            Main.alert(new StringBuffer().append("Midlet failure - exception: ").append(ex2).toString(), ex2);
            ex2.printStackTrace();
        }
    }

    /**
     * Only records the request; with transition true, updateState() first runs the stripe fade for
     * about 22 frames before switching.
     */
    public static void setState(int newState, boolean transition) {
        System.out.println(new StringBuffer().append("KManager.setState(): newState=").append(newState).toString());
        transitioning = transition;
        fadeLevel = 0;
        // On exit the stripes blend toward the display's background colour instead of a game
        // colour.
        if (newState == STATE_EXIT) {
            // On exit the fade blends toward the display's background colour.
            backgroundColor = display.getColor(Display.COLOR_BACKGROUND);
        }
        nextState = newState;
    }

    private static void updateState() throws Exception {
        frameCount++;
        if (state != nextState) {
            // fadeLevel climbs 0, 12, 24 … and is capped at 256 on the 22nd frame; the switch
            // happens on the following frame, when the cap fails the < 256 test.
            if (transitioning && fadeLevel < 256) {
                fadeLevel += 12;
                if (fadeLevel > 256) {
                    fadeLevel = 256;
                }
            } else {
                transitioning = false;
                // The outgoing state's packs are unloaded and garbage collection requested before
                // the incoming state loads its own, so both sets are not held at once.
                switch (state) {
                    case STATE_IN_GAME:
                        GameScene.destroy();
                        if (gameWorldPak != null) {
                            gameWorldPak.unload();
                            gameWorldPak = null;
                        }
                        if (gameGenericPak != null) {
                            gameGenericPak.unload();
                            gameGenericPak = null;
                        }
                        System.gc();
                        break;
                    case STATE_MENU:
                        MenuScreen.cleanup();
                        if (menuPak != null) {
                            menuPak.unload();
                            menuPak = null;
                            System.gc();
                        }
                        break;
                    // Splash resources are released unconditionally, so leaving the splash state
                    // relies on splashPak and splashSprite having been loaded when it was entered.
                    case STATE_SPLASH:
                        splashPak.unload();
                        splashPak = null;
                        splashSprite.release();
                        System.gc();
                }
                state = nextState;
                System.out.println(new StringBuffer().append("KManager.update(): state=").append(state).toString());
                switch (state) {
                    case STATE_SPLASH: {
                        ResourceStore.beginProgress(5, true, false, false);
                        ResourceStore.readSettings();
                        ResourceStore.readSaveGame();
                        ResourceManager.init();
                        // A stored language value of -1 leaves the language chosen by
                        // ResourceManager.init() in place.
                        if (ResourceStore.settingValues[2] != -1) {
                            ResourceManager.setLanguage(ResourceStore.settingValues[2]);
                        }
                        DataInputStream resInStream = ResourceStore.openResource("generic.pak");
                        genericPak = new ResourceStore(resInStream);
                        ResourceStore.closeResource(resInStream);
                        resInStream = ResourceStore.openResource("splash.pak");
                        splashPak = new ResourceStore(resInStream);
                        ResourceStore.closeResource(resInStream);
                        ResourceStore.endProgress();
                        splashSprite = (AnimatedSprite) splashPak.getResource("0");
                        splashStartTime = System.currentTimeMillis();
                        splashIndex = 0;
                        // Slots 0 and 1 share the same small font sprite, and slot 2 holds the
                        // black variant.
                        TextRenderer.glyphSets = new AnimatedSprite[3];
                        TextRenderer.glyphSets[1] = (AnimatedSprite) genericPak.getResource("fSmall.s2");
                        TextRenderer.glyphSets[0] = TextRenderer.glyphSets[1];
                        TextRenderer.glyphSets[2] = (AnimatedSprite) genericPak.getResource("fSmallBlack.s2");
                        break;
                    }
                    case STATE_MENU:
                        // The menu pak is kept if it is still loaded, so only a menu entered after
                        // leaving the menu or game state reads it again.
                        if (menuPak == null) {
                            ResourceStore.beginProgress(1, true, false, false);
                            DataInputStream resInStream = ResourceStore.openResource("menu.pak");
                            menuPak = new ResourceStore(resInStream);
                            ResourceStore.closeResource(resInStream);
                            ResourceStore.endProgress();
                        }
                        MenuScreen.initialize();
                        break;
                    case STATE_IN_GAME:
                        // Only missing packs are counted and read, so a world already loaded by
                        // loadGameWorld() is reused and the progress total matches the real number
                        // of reads.
                        int resourceCount = 0;
                        if (gameGenericPak == null) {
                            resourceCount++;
                        }
                        if (gameWorldPak == null) {
                            resourceCount++;
                        }
                        if (resourceCount > 0) {
                            ResourceStore.beginProgress(resourceCount, true, false, false);
                            DataInputStream resInStream;
                            if (gameGenericPak == null) {
                                resInStream = ResourceStore.openResource("gameGeneric.pak");
                                gameGenericPak = new ResourceStore(resInStream);
                                ResourceStore.closeResource(resInStream);
                            }
                            if (gameWorldPak == null) {
                                // The world pak name is built from GameScene.worldIndex, so index
                                // 2 opens gameWorld2.pak.
                                resInStream = ResourceStore.openResource(new StringBuffer().append("gameWorld").append(GameScene.worldIndex).append(".pak").toString());
                                gameWorldPak = new ResourceStore(resInStream);
                                ResourceStore.closeResource(resInStream);
                            }
                            ResourceStore.endProgress();
                        }
                        GameScene.startLevel();
                        break;
                    // State 1 holds no resources; entering it immediately requests the splash
                    // without a fade.
                    case 1:
                        setState(STATE_SPLASH, false);
                        break;
                }
            }
        }
        // Per-state update runs only when no fade is in progress; during a fade the screen shows
        // just the stripes.
        if (!transitioning) {
            switch (state) {
                // Draws the black frame of state 1 and repeats the splash request, so state 1
                // lasts at most one tick.
                case 1:
                    flushFrame();
                    setState(STATE_SPLASH, false);
                    return;
                case STATE_IN_GAME:
                    // In game the menu is updated after the scene so its overlay can react in the
                    // same frame.
                    GameScene.update();
                    MenuScreen.update();
                    break;
                case STATE_MENU:
                    MenuScreen.update();
                    break;
                case STATE_SPLASH:
                    // Each splash image stays up for 4000 ms before the index advances.
                    if (System.currentTimeMillis() - splashStartTime > 4000L) {
                        splashStartTime = System.currentTimeMillis();
                        splashIndex++;
                    }
                    // The splash ends after its last image, or early when bit 4096 is set, which
                    // key codes -5 and 53 produce.
                    if (splashIndex >= splashSprite.frameTotal || TextRenderer.hasSavedNewFlag(4096)) {
                        setState(STATE_MENU, false);
                    }
            }
        }
    }

    public static void flushFrame() {
        if (instance != null && canvasGraphics != null) {
            render(canvasGraphics);
            instance.flushGraphics();
        }
    }

    /**
     * All drawing goes through the off-screen graphics and flushGraphics() in flushFrame(); a host
     * whose flushGraphics() repaints through paint() gets the off-screen buffer from the default.
     */
    public final void paint(Graphics gfx) {
        super.paint(gfx);
    }

    private static void render(Graphics gfx) {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        if (transitioning) {
            int topStripeY = 0;
            int bottomStripeY = screenHeight - 2;
            // Applying the cubic ease twice sharpens the curve that sets stripe width, while
            // stripe count and colour still follow the linear fadeLevel.
            int easedFadeLevel = TextRenderer.cubicEase(fadeLevel);
            easedFadeLevel = TextRenderer.cubicEase(easedFadeLevel);
            // With a 208-pixel screen at fadeLevel 128, 208 * 128 >> 10 gives 26 stripes from each
            // edge. At 256 it gives height / 4, so for a height divisible by four the top rows at
            // multiples of four interleave with the bottom rows two rows away.
            int stripeCount = screenHeight * fadeLevel >> 10;
            int stripeWidth = screenWidth * easedFadeLevel >> 8;
            gfx.setColor(TextRenderer.blendColor(fadeColor, backgroundColor, fadeLevel));
            int i = 0;
            while (i < stripeCount) {
                gfx.fillRect(0, topStripeY, stripeWidth, 2);
                // Top stripes grow from the left edge and bottom stripes from the right, stepping
                // 4 pixels inward each time.
                gfx.fillRect(screenWidth - stripeWidth, bottomStripeY, stripeWidth, 2);
                topStripeY += 4;
                bottomStripeY -= 4;
                i++;
            }
            return;
        } else {
            switch (state) {
                case 1:
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                case STATE_IN_GAME:
                    GameScene.render(gfx);
                    MenuScreen.render(gfx);
                    break;
                case STATE_MENU:
                    MenuScreen.render(gfx);
                    break;
                case STATE_SPLASH:
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    // Splash images are drawn from sprite frame splashIndex + 1, so frame 0 is
                    // never shown and the index stays below frameTotal here.
                    if (splashIndex < splashSprite.frameTotal) {
                        int splashHeight = splashSprite.getFrameHeight(splashIndex + 1);
                        int splashWidth = splashSprite.getFrameWidth(splashIndex + 1);
                        splashSprite.draw(gfx, screenWidth - splashWidth >> 1, screenHeight - splashHeight >> 1, splashIndex + 1, false);
                    }
                    break;
                case STATE_LOADING:
                    // The bar spans 240/256 of the width; for a 176-pixel screen that is 165
                    // pixels starting at x = 5, and it fills fully when ResourceStore.progress
                    // reaches 65536.
                    int barWidth = 240 * screenWidth >> 8;
                    int barX = screenWidth - barWidth >> 1;
                    int barY = 240 * screenHeight >> 8;
                    gfx.setColor(0xFFFFFF);
                    gfx.drawRect(barX - 1, barY - 1, barWidth + 2, 4);
                    gfx.fillRect(barX, barY, barWidth * ResourceStore.progress >> 16, 3);
                    break;
            }
        }
        if (debugOverlay) {
            gfx.setClip(0, 0, screenWidth, screenHeight);
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            gfx.setFont(font);
            gfx.setColor(8421504);
            // Shows paint, update and whole-frame times in milliseconds from the previous loop
            // tick.
            gfx.drawString(new StringBuffer().append("Pai: ").append(paintTime).toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
            gfx.drawString(new StringBuffer().append("Upd: ").append(updateTime).toString(), 0, font.getHeight(), Graphics.TOP | Graphics.LEFT);
            gfx.drawString(new StringBuffer().append("All: ").append(frameTime).toString(), 0, font.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
        }
        gfx.setColor(0xf0f0f0);
    }

    public static void pauseGame() {
        // Pauses the scene only in game and only when GameScene.currentState is not 5; clearing
        // the key flags stops keys held while hidden from acting on return.
        if (state == STATE_IN_GAME && GameScene.currentState != 5) {
            GameScene.setPaused(true);
        }
        TextRenderer.clearFlags();
    }

    /**
     * A release sets the action bit in pendingBits and newBits, while a later press on the same
     * action clears it from pendingBits; synchronized keeps these read-modify-write updates from
     * interleaving between key events.
     */
    public final synchronized void keyReleased(int key) {
        int actionBit = mapKeyToAction(key);
        TextRenderer.pendingBits |= actionBit;
        TextRenderer.newBits |= actionBit;
    }

    public final synchronized void keyPressed(int key) {
        int actionBit = mapKeyToAction(key);
        TextRenderer.flags |= actionBit;
        if ((TextRenderer.pendingBits & actionBit) != 0) {
            TextRenderer.pendingBits &= ~actionBit;
        }
    }

    /**
     * Digit keys 48 to 57 and 35 are the standard MIDP number and pound codes; several negative
     * codes share a bit with a digit, for example -5 and 53 both give 4096. Unmapped keys give 0
     * and so change no flags.
     */
    private static int mapKeyToAction(int key) {
        switch (key) {
            case -7:
                return 64;
            case -6:
                return 32;
            case -5:
            case 53:
                return 4096;
            case -4:
            case 54:
                return 8192;
            case -3:
            case 52:
                return 2048;
            case -2:
            case 56:
                return 32768;
            case -1:
            case 50:
                return 512;
            case 35:
                return 262144;
            case 48:
                return 128;
            case 49:
                return 256;
            case 51:
                return 1024;
            case 55:
                return 16384;
            case 57:
                return 65536;
            default:
                return 0;
        }

    }

    /**
     * Pauses and clears key flags as soon as the platform hides the canvas, without waiting for
     * the loop's own visibility check.
     */
    public final void hideNotify() {
        pauseGame();
        TextRenderer.clearFlags();
    }

    public final void showNotify() {
    }

    public static void playSound(Sound sndItem) {
        // Sound plays only when bit 0x80 of the first setting is set, and a tone still playing is
        // never restarted or queued.
        if ((ResourceStore.settingValues[0] & 0x80) != 0 && sndItem.getState() == Sound.SOUND_STOPPED) {
            sndItem.play(1);
        }
    }

    /**
     * Reads the current world pak with its own progress display, replacing gameWorldPak; entering
     * the game state then skips reading it again.
     */
    public static void loadGameWorld() {
        ResourceStore.beginProgress(1, true, true, true);
        DataInputStream resInStream = ResourceStore.openResource(new StringBuffer().append("gameWorld").append(GameScene.worldIndex).append(".pak").toString());
        gameWorldPak = new ResourceStore(resInStream);
        ResourceStore.closeResource(resInStream);
        ResourceStore.endProgress();
    }
}
