/*
 * Runs one level of a tile-based game on a pool of 96 scene nodes: GameObjects in slots 0-39,
 * Characters in 40-79 and ParticleEmitters in 80-95. startLevel builds the pool, and loadLevel
 * fills it from a level resource holding tiles, trigger rectangles, actor records and scripted
 * events. Each frame, update turns input into actions for Kane or for Lynch's aiming point, then
 * runs updateCamera, updateNodes (triggers, cooldowns, updates, collisions, removal) and
 * updateDependencies, which reacts to changed bits of the shared dependencyFlags word; render then
 * draws the scene. nextLevel and setHeroDead rebuild the pool, and saveGame and loadGame keep
 * progress in ResourceStore.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScene
{
	/**
	 * Checked in the play state's waiting branch: while it is set, input and node updates are
	 * skipped, and it is cleared on the next frame whose frameCount is a multiple of 5.
	 */
	public static boolean holdKey = false;
	public static boolean cheatUnlocked = false;
	public static boolean gameFinished = false;
	public static boolean loadingLevel = false;
	/**
	 * These three are tile-type codes compared against tileAt results: solidTileType when placing
	 * Lynch's aiming point, ladderTileType for Character.snapToTile, and hazardTileType for the
	 * half-tile rule in isBlocked.
	 */
	public static int solidTileType = 2;
	public static int ladderTileType = 4;
	public static int hazardTileType = 8;
	public static int drawnNodeCount; // number of nodes drawn during render()
	public static int listedNodeCount; // number of live nodes updated before collision detection
	public static int lootTotal; // value of the pickups collected
	public static int animFrame;
	/**
	 * collisionTests counts pairs that passed the cell-mask check in updateNodes, and
	 * collisionCount those whose rectangles also overlapped; both are reset on each pass and shown
	 * only in the debug overlay.
	 */
	public static int collisionTests;
	public static int collisionCount;
	/**
	 * Set to the trigger cursor when the polled trigger is entered, and to -1 when its condition
	 * holds but the position is outside it; only the debug overlay reads it.
	 */
	public static int insideSpawnRect;
	/**
	 * Ammo on a 0-1000 scale for the HUD line, where 1000 fills it. It goes back to 500 on respawn
	 * and when nextLevel enters world 2 or later, and it is stored in save slot 4.
	 */
	public static int ammoLeft = 500;
	/**
	 * Holds the keypad digits typed while Lynch is controlled; update trims it to cheatMaxLength
	 * characters and compares it with the cheat strings.
	 */
	private static String cheatBuffer = "";
	private static int cheatMaxLength = 7;
	/**
	 * Current level inside the current world, and the world number; together they name the
	 * resource "level<world>-<level>" read by loadLevel, and saveGame stores both.
	 */
	public static int levelInWorld = 0, worldIndex = 0;
	/**
	 * Number of levels in each world; the array length is the world count. nextLevel skips worlds
	 * with 0 levels, so with these values world 1 is followed by world 4.
	 */
	public final static int[] levelsPerWorld = { 3, 3, 0, 0, 6 };
	public final static int[] burstIntervals = { 99, 88, 77, 66, 55 };
	/**
	 * fadingOut opens the screen: loadLevel sets fadeAmount to GameView.centerY and update shrinks
	 * it. levelCompleteFade closes it: fadeAmount grows to centerY and then nextLevel runs. While
	 * either is set, render draws black bars fadeAmount+2 pixels tall at the top and bottom.
	 */
	public static boolean fadingOut = false;
	public static boolean levelCompleteFade = false;
	public static boolean deathPending = false;
	public static int fadeAmount = 0;
	/**
	 * Raised by loadLevel. While it is set, render paints only black; the first playable frame
	 * runs the type-0 (on-load) events and then clears it.
	 */
	public static boolean needsReload;
	/**
	 * Camera follow mode read by updateCamera: 0 leads to the left, 1 to the right, 2 leads
	 * downward, 3 follows Lynch's aiming point inside lynchBounds, and 4 is set by the ladder code
	 * and biases the camera vertically by the sign of the velocity. Any other value leaves the
	 * camera still.
	 */
	public static int cameraDirection = 1;
	/**
	 * currentState values in use: 0 play, 1 message box, 2 paused, 3 end of game, 4 weapon select,
	 * 5 hero dead. nextState is the requested state; update copies it into currentState once any
	 * menu transition has finished. previousState is restored by setPaused(false) and
	 * setHeroDead(false). The index fields are slots in sceneNodes.
	 */
	public static int currentState, nextState, previousState, heroIndex, kaneIndex, lynchIndex, controlledIndex;
	/**
	 * cameraPos minus the half-screen origin, in whole pixels, recomputed on each updateNodes
	 * pass; render uses it for the sub-tile scroll of the tile grid.
	 */
	public static int[] cameraOffset = new int[2];
	/**
	 * Camera centre in world units. It starts at cameraMin[2..3], is eased towards a target by
	 * updateCamera and is then clamped.
	 */
	public static int[] cameraPos = new int[2];
	/**
	 * Only fields 2 and 3 are set: half the screen in world units, e.g. a centerX of 120 gives
	 * 120<<4 = 1920. As the lowest camera centre, this keeps the view's left and top edges at the
	 * level edge.
	 */
	public static int[] cameraMin = new int[6];
	/**
	 * Camera clamp box for mode 3, built when control passes to Lynch: Lynch's position plus or
	 * minus tileSizeTwo, held inside the level limits (the right and bottom limits sit 6 px
	 * further in).
	 */
	public static int[] lynchBounds = new int[4];
	public static int[] crosshairBounds = new int[4];
	/**
	 * Fields 2 and 3 hold half a screen plus tileSizeTwo, and are passed with cameraPos whenever
	 * triggers or trigger actors are tested against the view; e.g. a centerX of 120 gives 1920 +
	 * 512 = 2432.
	 */
	public static int[] cameraRect = new int[4];
	/**
	 * Highest camera centre, set for each level by loadLevel from the map size.
	 */
	public static int[] cameraMax = new int[2];
	/**
	 * Slot followed by camera modes 0, 1, 2 and 4. It is -1 until the hero is inserted, which sets
	 * it to the hero's slot.
	 */
	public static int cameraTargetIndex;
	/**
	 * Positions carry tileShift (4) fractional bits, so one pixel is 16 units. tileShiftBig (8)
	 * converts units to tile indices, because a 16-pixel tile spans 256 units.
	 */
	public static int tileShift = 4;
	public static int tileShiftBig = 8;
	public static int tileSize = 16;
	/**
	 * Evaluates as (2*16)<<4 = 512 units, i.e. 32 pixels or two tiles; used as a margin around the
	 * camera and around Lynch.
	 */
	public static int tileSizeTwo = 2 * tileSize << tileShift;
	/**
	 * 32>>4 = 2 and 48>>4 = 3 pixels, matching the 32 and 48 units subtracted from every position
	 * read in loadLevel; render adds them back when aligning tiles.
	 */
	public static final int loadOffsetX = 32 >> tileShift;
	public static final int loadOffsetY = 48 >> tileShift;
	/**
	 * dependencyFlags is the level's shared word of script condition bits. Triggers and events set
	 * and clear bits, and updateDependencies compares the word with previousDependencyFlags once
	 * per frame, keeping the changed bits in dependencyChange while it reacts.
	 */
	public static int dependencyFlags, previousDependencyFlags, dependencyChange;
	/**
	 * Slot layout: 0-39 GameObjects from firstObjectSlot, 40-79 Characters from spawnStart, and at
	 * effectsIndex (80) the particle emitter used for shots and tile effects.
	 */
	public static int firstObjectSlot = 0, spawnStart = 40, effectsIndex = 80;
	public static GameObject[] sceneNodes = new GameObject[96];
	/**
	 * Built as the identity 0..95 in createNodes and cleared with the scene; updateNodes does
	 * nothing while it is null.
	 */
	public static int[] sortedIndices;
	public static int worldWidth, worldHeight;
	/**
	 * One short per tile, row-major (x + y*worldWidth). The low 7 bits are the tileset frame plus
	 * one (0 is empty) and bit 0x80 marks a blocking tile. The high byte holds a replacement tile
	 * from a sub-area, which spawnHitEffects moves into the low byte.
	 */
	public static short[] tileMap;
	/**
	 * Tiles drawn per row and per column: the screen size over 16, plus 2 for the partial tiles at
	 * both edges, e.g. 240/16 + 2 = 17.
	 */
	public static int viewTilesX;
	public static int viewTilesY;
	/**
	 * Set per level to (width>>5)<<8 for maps at least 32 tiles wide and to (width>>4)<<8
	 * otherwise; a width of 64 gives 512 and a width of 20 gives 256.
	 */
	public static int mapPitch;
	public final static int[] backgroundColors =
	{
		0xD8BEB7, 0x000000, 0x000000, 0x548E76, 0xF28E2E, 0x000000
	};
	/**
	 * Loaded from the world pak on each level load; supplies both the tile frames and the
	 * tileTypes table read by tileAt.
	 */
	public static AnimatedSprite levelTileset;
	/**
	 * Taken from the generic pak in startLevel; renderPauseOverlay draws the weapon icons from it.
	 */
	public static AnimatedSprite actorSprites;
	public static int actorCount;
	/**
	 * Trigger-owned actor records, 12 ints each, laid out like the record passed to
	 * insertSceneNode; field 0 stays 1 until the actor is spawned.
	 */
	public static int[] actorData = null;
	/**
	 * Reused buffer for map actors, which are inserted as they are read and need not be kept.
	 */
	private static int[] scratchActorData = new int[12];
	/**
	 * activeTriggerIndex is the data offset (not the trigger number) of the trigger containing the
	 * tracked position, or -1 if there is none. triggerCursor is the trigger polled this frame,
	 * and triggerData holds 13 ints per trigger.
	 */
	public static int activeTriggerIndex, activeTriggerType, triggerCursor, triggerCount;
	public static int[] triggerData = null;
	/**
	 * Set by spawnActor so that the next updateNodes pass sorts the Character slots at once
	 * instead of waiting for the 600-frame sort.
	 */
	public static boolean pendingSort = false;
	public static int eventCount;
	/**
	 * 7 ints per event: firing type, action, two short arguments, a mode word, a dependency mask
	 * and a flags value.
	 */
	public static int[] eventData = null;
	/**
	 * One row per Character type, read by applyActorTemplate when the type is below the row count.
	 * Columns 0 to 7 go to values 15, 18, 22, 19, 20, 21, 12 and 1, in that order.
	 */
	public final static int[][] actorTemplates =
	{
		{ 6, 252, 64, 192, 160, 204, 160, 61193 },
		{ 6, 252, 64, 192, 160, 204, 160, 93961 },
		{ 6, 248, 64, 192, 160, 204, 160, 32013 },
		{ 6, 240, 64, 192, 160, 204, 160, 32013 },
		{ 6, 248, 64, 192, 160, 204, 160, 32013 },
		{ 6, 248, 64, 192, 160, 204, 160, 32013 },
		{ 6, 252, 64, 192, 160, 204, 160, 2829 },
		{ 6, 252, 64, 192, 160, 204, 160, 2829 },
		{ 6, 248, 64, 192, 160, 204, 160, 265 },
		{ 6, 248, 64, 192, 160, 204, 160, 32009 },
		{ 6, 248, 64, 192, 160, 204, 160, 11529 },
		{ 6, 248, 64, 192, 160, 204, 160, 256 },
		{ 6, 252, 64, 192, 160, 204, 160, 769 },
		{ 6, 252, 64, 192, 160, 204, 160, 769 },
		{ 6, 248, 64, 192, 160, 204, 160, 257 },
		{ 6, 248, 64, 192, 160, 204, 160, 257 },
		{ 6, 248, 64, 192, 160, 204, 160, 265 },
		{ 6, 248, 64, 192, 160, 204, 160, 257 },
		{ 6, 248, 64, 192, 160, 204, 160, 2825 },
		{ 6, 248, 64, 192, 160, 204, 160, 12041 },
		{ 6, 248, 64, 192, 160, 204, 160, 12041 },
		{ 6, 248, 64, 192, 160, 204, 160, 2825 },
		{ 6, 248, 64, 192, 160, 204, 160, 3841 },
		{ 6, 248, 64, 192, 160, 204, 160, 3841 },
		{ 6, 248, 64, 192, 160, 204, 160, 3841 },
		{ 6, 248, 64, 192, 160, 204, 160, 3841 },
		{ 6, 248, 64, 192, 160, 204, 160, 3841 },
		{ 6, 248, 64, 192, 160, 204, 160, 3841 },
		{ 6, 248, 64, 192, 160, 204, 160, 3841 },
		{ 6, 248, 64, 192, 160, 204, 160, 3841 },
		{ 6, 248, 64, 192, 160, 204, 160, 3841 },
		{ 6, 248, 64, 192, 160, 204, 160, 3841 },
		{ 6, 248, 64, 192, 160, 204, 160, 3841 },
		{ 6, 248, 64, 192, 160, 204, 160, 3841 },
		{ 6, 248, 64, 192, 160, 204, 160, 3841 },
		{ 6, 248, 64, 192, 160, 204, 160, 3841 }
	};
	/**
	 * There are three ints per GameObject type, indexed by (type & 0x3F) * 3. They feed state
	 * 12, 14 and 1.
	 */
	public final static int[] animTable =
	{
		32, 16, 1, 0, 32, 9, 0, 32, 9, 32, 16, 1, 0, 32, 9, 0, 32, 9, 32, 16, 1, 0, 32, 9, 0, 32, 9, 32, 16, 1,
		32, 16, 1, 0, 32, 9, 0, 32, 9, 32, 16, 1, 0, 32, 9, 0, 32, 9, 32, 16, 1, 0, 32, 9, 0, 32, 9, 32, 16, 1
	};
	/**
	 * Eight countdowns in frames. runEvent action 3 starts one; when it reaches zero, updateNodes
	 * fires the type-2 events for that slot.
	 */
	public static int[] eventCooldowns = new int[8];
	/**
	 * menuClosed is false while the box slides in or shows text, and true while it slides out.
	 * menuOpen stays true until menuSlide is back at 0, and menuSlide runs from 0 to 256 in steps
	 * of 16.
	 */
	public static boolean menuClosed;
	public static boolean menuOpen;
	public static int menuSlide;
	/**
	 * menuKind chooses the layout and paging (kinds 0 and 2 page through a script, kind 1 shows
	 * one text); menuIndex picks the script or text, and menuItemIndex the page within it.
	 */
	public static int menuKind;
	public static int menuIndex;
	public static int menuItemIndex;
	/**
	 * Encoded glyphs and wrapped-line data for the current page; setting both to null makes
	 * updateMenu rebuild them on its next call.
	 */
	public static int[] menuTextLines;
	public static int[] menuLineWidths;
	/**
	 * Scroll values are in 1/256 pixel: menuScroll eases towards menuScrollTarget, which is
	 * clamped to 0..menuScrollMax.
	 */
	public static int menuLineCount, menuWidth, menuLineHeight, menuScroll, menuScrollTarget, menuScrollMax;
	public static boolean gameOver = false;
	/**
	 * Counts the tiles cleared in the current spread; it is reset whenever a deferred tile is
	 * resumed.
	 */
	private static int spreadStepCount = 0;
	/**
	 * Tile whose spread continues on the next frame; (0,0) stands for none pending.
	 */
	private static int[] pendingTile = new int[2];
	/**
	 * The bottom HUD strip is a seventh of the screen height, its health row two thirds of that,
	 * and the ammo line a quarter of it; e.g. a height of 320 gives 45, 30 and 11 pixels.
	 */
	private static final int bottomBarHeight = GameView.screenHeight / 7;
	private static final int barSegmentHeight = bottomBarHeight * 2 / 3;
	private static final int barLineHeight = bottomBarHeight / 4;

	static
	{
		// colour tables that are built but never used
		int[] altBackgroundColors = { 14922881, 0, 0, 10802622, 6720054, 0 };
		int[] spareColors = { 5149852, 4937412, 9849540, 2828651, 1580608, 3103356 };
	}

	/**
	 * Starts a level on a fresh pool. createNodes has to come first, because createEffectsNode
	 * casts slot 80 to ParticleEmitter. The camera is reset to its minimum at the end, which
	 * overrides the hero-centred position set while loadLevel inserted the hero.
	 */
	public static void startLevel()
	{
		sceneNodes = new GameObject[96];
		System.out.println("KGame.initialize()");
		nextState = 0;
		currentState = nextState;
		dependencyFlags = 0;
		previousDependencyFlags = 0;
		menuSlide = 0;
		menuOpen = false;
		menuClosed = true;
		heroIndex = -1;
		viewTilesX = GameView.screenWidth / tileSize + 2;
		viewTilesY = GameView.screenHeight / tileSize + 2;
		System.out.println("tileX: " + viewTilesX + " ,tileY: " + viewTilesY);
		cameraTargetIndex = -1;
		cameraMin[0] = 0;
		cameraMin[1] = 0;
		cameraMin[2] = GameView.centerX << tileShift;
		cameraMin[3] = GameView.centerY << tileShift;
		cameraRect[0] = 0;
		cameraRect[1] = 0;
		cameraRect[2] = cameraMin[2] + tileSizeTwo;
		cameraRect[3] = cameraMin[3] + tileSizeTwo;
		createNodes();
		loadLevel(worldIndex, levelInWorld);
		createEffectsNode();
		actorSprites = (AnimatedSprite) GameView.gameGenericPak.getResource("M0");
		cameraPos[0] = cameraMin[2];
		cameraPos[1] = cameraMin[3];
	}

	/**
	 * Frees the scene and the level arrays, and clears gameOver.
	 */
	public static void destroy()
	{
		clearScene();
		levelTileset = null;
		actorSprites = null;
		menuTextLines = null;
		menuLineWidths = null;
		sceneNodes = null;
		eventData = null;
		tileMap = null;
		System.out.println("KGame.destroy()");
		gameOver = false;
		System.gc();
	}

	/**
	 * Runs one frame of game logic. A requested state change is applied first: play (0) waits for
	 * both the menu transition and the message-box slide to end, pause (2) is applied at once, and
	 * other states wait for the transition. Then the handler for the current state runs.
	 */
	public static void update()
	{
		if (currentState != nextState)
		{
			switch (nextState)
			{
			case 0:
				if (MenuScreen.transitionProgress == 0 && menuSlide == 0)
				{
					currentState = nextState;
				}
				break;
			case 2:
				currentState = nextState;
				break;
			default:
				if (MenuScreen.transitionProgress == 0)
				{
					currentState = nextState;
				}
				break;
			}
		}
		switch (currentState)
		{
		case 0:
		{
			// Opening fade: each frame removes an eighth of the remaining bar height, at least 1;
			// e.g. 80 goes to 70, then 62, and so on, ending in single steps down to 0.
			if (fadingOut)
			{
				int step;
				if ((step = fadeAmount >> 3) < 1)
				{
					step = 1;
				}
				fadeAmount -= step;
				if (fadeAmount <= 0)
				{
					fadingOut = false;
				}
			}
			// Closing fade: the bars grow by an eighth of the distance left to centerY, at least
			// 1; e.g. with a centerY of 160, starting from 0 gives steps of 20, then 17. While it
			// runs the rest of the frame is skipped, and once the bars are full nextLevel loads
			// the next level.
			if (levelCompleteFade)
			{
				int step;
				if ((step = GameView.centerY - fadeAmount >> 3) < 1)
				{
					step = 1;
				}
				fadeAmount += step;
				if (fadeAmount >= GameView.centerY)
				{
					levelCompleteFade = false;
					nextLevel();
					if (worldIndex >= levelsPerWorld.length)
					{
						return;
					}
				}
				return;
			}
			// Waiting branch: during a menu transition with no reload pending, after the last
			// world, or while holdKey is set, nothing else runs this frame; break leaves the
			// switch and so also ends update.
			if ((MenuScreen.transitionProgress != 0 && !needsReload) || worldIndex >= levelsPerWorld.length || holdKey)
			{
				if (GameView.frameCount % 5 == 0)
				{
					holdKey = false;
					return;
				}
				break;
			}
			// Runs the type-0 events once, on the first playable frame after a load, once the
			// transition has finished.
			if (needsReload)
			{
				runEvents(0, 0);
				needsReload = false;
			}
			// Flag 64, tested with hasSavedNewFlag, opens the pause menu; setPaused acts only when
			// the game is not already paused and no transition is running.
			if (TextRenderer.hasSavedNewFlag(64))
			{
				setPaused(true);
			}
			// Kane is controlled: the input flags become Kane's actions and velocity. The whole
			// block is skipped while the hero is in action 11.
			if (controlledIndex == kaneIndex && !((Character)sceneNodes[heroIndex]).isAction(11))
			{
				if (heroIndex != -1)
				{
					// Flag 8194 pushes right while the hero is on the ground and not in action 9
					// or 10, and state[36] counts such frames. Outside actions 1 and 13, a hero
					// not in action 2 or 3 switches to action 1 and gains +32 velocity, while one
					// in action 2 or 3 gains only +1; in action 1 or 13 the hero gains +32.
					if (TextRenderer.hasSavedFlag(8194) && ((Character)sceneNodes[heroIndex]).onGround && !((Character)sceneNodes[heroIndex]).isAction(9) && !((Character)sceneNodes[heroIndex]).isAction(10))
					{
						((Character)sceneNodes[heroIndex]).state[36]++ ;
						if (!((Character)sceneNodes[heroIndex]).isAction(1) && !((Character)sceneNodes[heroIndex]).isAction(13))
						{
							if (!((Character)sceneNodes[heroIndex]).isAction(2) && !((Character)sceneNodes[heroIndex]).isAction(3))
							{
								((Character)sceneNodes[heroIndex]).setAction(1);
								sceneNodes[heroIndex].velocity[0] += 32;
							}
							else if (((Character)sceneNodes[heroIndex]).isAction(2) || ((Character)sceneNodes[heroIndex]).isAction(3))
							{
								sceneNodes[heroIndex].velocity[0]++ ;
							}
						}
						else
						{
							sceneNodes[heroIndex].velocity[0] += 32;
						}
					}
					// Mirror of the rightward block for flag 2049, subtracting instead of adding.
					if (TextRenderer.hasSavedFlag(2049) && ((Character)sceneNodes[heroIndex]).onGround && !((Character)sceneNodes[heroIndex]).isAction(9) && !((Character)sceneNodes[heroIndex]).isAction(10))
					{
						((Character)sceneNodes[heroIndex]).state[36]++ ;
						if (!((Character)sceneNodes[heroIndex]).isAction(1) && !((Character)sceneNodes[heroIndex]).isAction(13))
						{
							if (!((Character)sceneNodes[heroIndex]).isAction(2) && !((Character)sceneNodes[heroIndex]).isAction(3))
							{
								((Character)sceneNodes[heroIndex]).setAction(1);
								sceneNodes[heroIndex].velocity[0] -= 32;
							}
							else if (((Character)sceneNodes[heroIndex]).isAction(2) || ((Character)sceneNodes[heroIndex]).isAction(3))
							{
								sceneNodes[heroIndex].velocity[0]-- ;
							}
						}
						else
						{
							sceneNodes[heroIndex].velocity[0] -= 32;
						}
					}
					// The sign of the velocity sets facing bit 8 in state[2] (set for left) and
					// the camera lead direction; a zero velocity keeps both unchanged.
					if (((Character)sceneNodes[heroIndex]).velocity[0] > 0)
					{
						((Character)sceneNodes[heroIndex]).state[2] &= ~8;
						cameraDirection = 1;
					}
					else if (((Character)sceneNodes[heroIndex]).velocity[0] < 0)
					{
						((Character)sceneNodes[heroIndex]).state[2] |= 8;
						cameraDirection = 0;
					}
					// Flag 32776 clears the horizontal counter. A hero on the ground with a ladder
					// 50 pixels (800 units) below enters action 12; a hero already in action 7 on
					// a ladder moves down by 20; otherwise the hero enters action 2 unless in
					// action 3, 18, 20 or 12.
					if (TextRenderer.hasSavedFlag(32776) && !((Character)sceneNodes[heroIndex]).isAction(9) && !((Character)sceneNodes[heroIndex]).isAction(10) && !((Character)sceneNodes[heroIndex]).isAction(6) && !((Character)sceneNodes[heroIndex]).isAction(5))
					{
						((Character)sceneNodes[heroIndex]).state[36] = 0;
						if (Character.isOnLadder(sceneNodes[heroIndex].position[0], sceneNodes[heroIndex].position[1] + (50 << tileShift)) && !((Character)sceneNodes[heroIndex]).isAction(7) && !((Character)sceneNodes[heroIndex]).isAction(12) && ((Character)sceneNodes[heroIndex]).onGround)
						{
							System.out.println("KANE_ONTO_LADDER");
							((Character)sceneNodes[heroIndex]).setAction(12);
							cameraDirection = 4;
						}
						else if (((Character)sceneNodes[heroIndex]).isAction(7) && !((Character)sceneNodes[heroIndex]).isAction(12) && Character.isOnLadder(sceneNodes[heroIndex].position[0], sceneNodes[heroIndex].position[1]))
						{
							System.out.println("kravler ned!");
							sceneNodes[heroIndex].velocity[1] += 20;
							cameraDirection = 4;
						}
						else if (!((Character)sceneNodes[heroIndex]).isAction(3) && !((Character)sceneNodes[heroIndex]).isAction(18) && !((Character)sceneNodes[heroIndex]).isAction(20) && !((Character)sceneNodes[heroIndex]).isAction(12))
						{
							((Character)sceneNodes[heroIndex]).setAction(2);
						}
					}
					else if (!((Character)sceneNodes[heroIndex]).isAction(2) && !((Character)sceneNodes[heroIndex]).isAction(4) && !((Character)sceneNodes[heroIndex]).isAction(3))
					{
						// Without flag 32776: outside actions 2, 3 and 4, a still hero on the
						// ground returns to action 8; from action 2 the hero goes to action 4;
						// otherwise, once the current animation ends, the hero returns to action
						// 8.
						if (((Character)sceneNodes[heroIndex]).onGround && !((Character)sceneNodes[heroIndex]).isAction(3) && sceneNodes[heroIndex].velocity[0] == 0 && !((Character)sceneNodes[heroIndex]).isAction(9) && !((Character)sceneNodes[heroIndex]).isAction(10) && !((Character)sceneNodes[heroIndex]).isAction(12))
						{
							((Character)sceneNodes[heroIndex]).setAction(8);
						}
					}
					else if (((Character)sceneNodes[heroIndex]).isAction(2) && !((Character)sceneNodes[heroIndex]).isAction(3) && !((Character)sceneNodes[heroIndex]).isAction(9) && !((Character)sceneNodes[heroIndex]).isAction(10) && !((Character)sceneNodes[heroIndex]).isAction(12))
					{
						((Character)sceneNodes[heroIndex]).setAction(4);
					}
					else if (((Character)sceneNodes[heroIndex]).isAnimDone() && !((Character)sceneNodes[heroIndex]).isAction(3) && !((Character)sceneNodes[heroIndex]).isAction(9) && !((Character)sceneNodes[heroIndex]).isAction(10) && !((Character)sceneNodes[heroIndex]).isAction(12))
					{
						((Character)sceneNodes[heroIndex]).setAction(8);
					}
					// Flag 516 on a ladder outside action 12 enters action 7, moves up by 20 and
					// snaps to the ladder tile. On the ground it sets canJump with action 5 if
					// fewer than two horizontal frames were counted since the last 32776, and with
					// action 6 otherwise. From action 7 the hero goes to action 12, and in action
					// 12 the hero stays there.
					if (TextRenderer.hasSavedFlag(516) && !((Character)sceneNodes[heroIndex]).isAction(9) && !((Character)sceneNodes[heroIndex]).isAction(10))
					{
						if (Character.isOnLadder(sceneNodes[heroIndex].position[0], sceneNodes[heroIndex].position[1]) && !((Character)sceneNodes[heroIndex]).isAction(12))
						{
							((Character)sceneNodes[heroIndex]).setAction(7);
							sceneNodes[heroIndex].velocity[1] -= 20;
							((Character)sceneNodes[heroIndex]).snapToTile(ladderTileType);
							cameraDirection = 4;
						}
						else if (!((Character)sceneNodes[heroIndex]).isAction(2) && !((Character)sceneNodes[heroIndex]).isAction(5) && ((Character)sceneNodes[heroIndex]).onGround && !((Character)sceneNodes[heroIndex]).isAction(7) && !((Character)sceneNodes[heroIndex]).isAction(12))
						{
							if (((Character)sceneNodes[heroIndex]).state[36] < 2)
							{
								((Character)sceneNodes[heroIndex]).setAction(5);
								((Character)sceneNodes[heroIndex]).canJump = true;
							}
							else
							{
								((Character)sceneNodes[heroIndex]).setAction(6);
								((Character)sceneNodes[heroIndex]).canJump = true;
							}
						}
						else if (((Character)sceneNodes[heroIndex]).isAction(7) && !((Character)sceneNodes[heroIndex]).isAction(12))
						{
							System.out.println("KANE_ONTO_LADDER");
							((Character)sceneNodes[heroIndex]).setAction(12);
							((Character)sceneNodes[heroIndex]).advanceAnim(((Character)sceneNodes[heroIndex]).state[26], 1, true);
							sceneNodes[heroIndex].velocity[1] -= 20;
							cameraDirection = 4;
						}
						else if (((Character)sceneNodes[heroIndex]).isAction(12))
						{
							System.out.println("KANE_ONTO_LADDER");
							((Character)sceneNodes[heroIndex]).setAction(12);
							cameraDirection = 4;
						}
					}
					// Flags 256 and 1024 start action 6 with a sideways pendingDx of -64 or +64
					// and step the animation once; this is allowed only while canJump is false.
					if (TextRenderer.hasSavedFlag(256) && ((Character)sceneNodes[heroIndex]).onGround && !((Character)sceneNodes[heroIndex]).canJump)
					{
						((Character)sceneNodes[heroIndex]).setAction(6);
						((Character)sceneNodes[heroIndex]).canJump = true;
						((Character)sceneNodes[heroIndex]).pendingDx = -64;
						sceneNodes[heroIndex].advanceAnim(sceneNodes[heroIndex].state[26], 1, true);
					}
					if (TextRenderer.hasSavedFlag(1024) && ((Character)sceneNodes[heroIndex]).onGround && !((Character)sceneNodes[heroIndex]).canJump)
					{
						((Character)sceneNodes[heroIndex]).setAction(6);
						((Character)sceneNodes[heroIndex]).canJump = true;
						((Character)sceneNodes[heroIndex]).pendingDx = 64;
						sceneNodes[heroIndex].advanceAnim(sceneNodes[heroIndex].state[26], 1, true);
					}
					boolean switchUsed = false;
					int switchIndex;
					// A new press of flag 4112 while overlapping a type-14 Character that is not
					// marked in state[34] uses that switch; switchUsed stops the held test below
					// from also starting an action in the same frame.
					if (TextRenderer.hasSavedNewFlag(4112) && (switchIndex = findActorOfType(sceneNodes[heroIndex], 14)) != -1)
					{
						sceneNodes[switchIndex].useSwitch();
						switchUsed = true;
					}
					// Flag 4112 held outside the ladder actions and actions 9 and 10: a finished
					// action 2, or an ongoing action 3, continues as action 3. From action 1, a
					// state[28] below 3 gives action 13; otherwise the hero enters action 0 and
					// stops. Other idle states go to action 0.
					if (TextRenderer.hasSavedFlag(4112) && !switchUsed && !((Character)sceneNodes[heroIndex]).isAction(9) && !((Character)sceneNodes[heroIndex]).isAction(10) && !((Character)sceneNodes[heroIndex]).isAction(7) && !((Character)sceneNodes[heroIndex]).isAction(12))
					{
						if ((((Character)sceneNodes[heroIndex]).isAction(2) && ((Character)sceneNodes[heroIndex]).isAnimDone()) || ((Character)sceneNodes[heroIndex]).isAction(3))
						{
							((Character)sceneNodes[heroIndex]).setAction(3);
						}
						else if (((Character)sceneNodes[heroIndex]).isAction(1))
						{
							if (((Character)sceneNodes[heroIndex]).state[28] < 3)
							{
								((Character)sceneNodes[heroIndex]).setAction(13);
							}
							else
							{
								((Character)sceneNodes[heroIndex]).setAction(0);
								((Character)sceneNodes[heroIndex]).velocity[0] = 0;
							}
						}
						else if (!((Character)sceneNodes[heroIndex]).isAction(2) && !((Character)sceneNodes[heroIndex]).isAction(13) && !((Character)sceneNodes[heroIndex]).isAction(16) && !((Character)sceneNodes[heroIndex]).isAction(3) && !((Character)sceneNodes[heroIndex]).isAction(18) && !((Character)sceneNodes[heroIndex]).isAction(20))
						{
							((Character)sceneNodes[heroIndex]).setAction(0);
						}
						// animFrame cycles through the entries of ParticleEmitter.presets[0],
						// seven ints each; e.g. a 21-int preset gives frames 0, 1 and 2.
						animFrame++;
						if (animFrame >= ParticleEmitter.presets[0].length / 7)
						{
							animFrame = 0;
						}
					}
					else if (!((Character)sceneNodes[heroIndex]).isAction(13) && !((Character)sceneNodes[heroIndex]).isAction(16))
					{
						// With flag 4112 released, actions 3, 20 and 18 fall back to action 2; in
						// action 13 or 16 the hero's activate runs instead.
						if (((Character)sceneNodes[heroIndex]).isAction(3) || ((Character)sceneNodes[heroIndex]).isAction(20) || ((Character)sceneNodes[heroIndex]).isAction(18))
						{
							((Character)sceneNodes[heroIndex]).setActionAnim(2, true);
						}
					}
					else
					{
						((Character)sceneNodes[heroIndex]).activate();
					}
					// A new press of flag 262144 hands control to Lynch if Lynch is on the ground
					// and not in action 4. Kane is frozen in action 8 with state[30] cleared,
					// Lynch's velocity and state[27] are reset, and the camera switches to mode 3.
					if (TextRenderer.hasSavedNewFlag(262144) && !((Character)sceneNodes[lynchIndex]).isAction(4) && ((Character)sceneNodes[lynchIndex]).onGround)
					{
						System.out.println("change to lynch!");
						((Character)sceneNodes[heroIndex]).setActionAnim(8, false);
						((Character)sceneNodes[heroIndex]).advanceAnim(((Character)sceneNodes[heroIndex]).state[26], 1, false);
						sceneNodes[heroIndex].state[30] = -1;
						((Character)sceneNodes[lynchIndex]).setActionAnim(6, false);
						((Character)sceneNodes[lynchIndex]).advanceAnim(((Character)sceneNodes[lynchIndex]).state[26], 1, false);
						((Character)sceneNodes[lynchIndex]).velocity[0] = 0;
						((Character)sceneNodes[lynchIndex]).velocity[1] = 0;
						((Character)sceneNodes[lynchIndex]).state[27] = 0;
						controlledIndex = lynchIndex;
						((Character)sceneNodes[lynchIndex]).worldX = ((Character)sceneNodes[lynchIndex]).position[0]; ((Character)sceneNodes[lynchIndex]).worldY = ((Character)sceneNodes[lynchIndex]).position[1] - (24 << tileShift);
						if (tileAt(((Character)sceneNodes[lynchIndex]).worldX >> tileShiftBig, ((Character)sceneNodes[lynchIndex]).worldY >> tileShiftBig) == solidTileType || ((Character)sceneNodes[lynchIndex]).hasFlag(8))
						{
							((Character)sceneNodes[lynchIndex]).worldX = ((Character)sceneNodes[lynchIndex]).position[0]; ((Character)sceneNodes[lynchIndex]).worldY = ((Character)sceneNodes[lynchIndex]).position[1] - (24 << tileShift);
						}
						cameraDirection = 3;
						// Each lynchBounds edge is Lynch's position plus or minus tileSizeTwo,
						// clamped so the view stays inside the level; e.g. Lynch at x 2000 with a
						// centerX of 120 gives 1488, which is raised to 1920.
						lynchBounds[0] = sceneNodes[lynchIndex].position[0] - tileSizeTwo;
						if (lynchBounds[0] < 0 + (GameView.centerX << tileShift))
						{
							lynchBounds[0] = 0 + (GameView.centerX << tileShift);
						}
						lynchBounds[1] = sceneNodes[lynchIndex].position[1] - tileSizeTwo;
						if (lynchBounds[1] < 0 + (GameView.centerY << tileShift))
						{
							lynchBounds[1] = 0 + (GameView.centerY << tileShift);
						}
						lynchBounds[2] = sceneNodes[lynchIndex].position[0] + tileSizeTwo;
						if (lynchBounds[2] > (worldWidth << tileShiftBig) - (GameView.centerX + 6 << tileShift))
						{
							lynchBounds[2] = (worldWidth << tileShiftBig) - (GameView.centerX + 6 << tileShift);
						}
						lynchBounds[3] = sceneNodes[lynchIndex].position[1] + tileSizeTwo;
						if (lynchBounds[3] > (worldHeight << tileShiftBig) - (GameView.centerY + 6 << tileShift))
						{
							lynchBounds[3] = (worldHeight << tileShiftBig) - (GameView.centerY + 6 << tileShift);
						}
						// crosshairBounds bounds Lynch's free-move point instead: the same box widened
						// by half a screen and kept 12 to 18 pixels inside the world edge.
						crosshairBounds[0] = (sceneNodes[lynchIndex].position[0] - tileSizeTwo) - (GameView.centerX << tileShift);
						if (crosshairBounds[0] < 0)
						{
							crosshairBounds[0] = 0;
						}
						crosshairBounds[1] = (sceneNodes[lynchIndex].position[1] - tileSizeTwo) - (GameView.centerY << tileShift);
						if (crosshairBounds[1] < 0)
						{
							crosshairBounds[1] = 0;
						}
						crosshairBounds[2] = ((sceneNodes[lynchIndex].position[0] + tileSizeTwo) + (GameView.centerX << tileShift)) - (12 << tileShift);
						if (crosshairBounds[2] > (worldWidth << tileShiftBig) - (12 << tileShift))
						{
							crosshairBounds[2] = (worldWidth << tileShiftBig) - (12 << tileShift);
						}
						crosshairBounds[3] = ((sceneNodes[lynchIndex].position[1] + tileSizeTwo) + (GameView.centerY << tileShift)) - (12 << tileShift);
						if (crosshairBounds[3] > (worldHeight << tileShiftBig) - (18 << tileShift))
						{
							crosshairBounds[3] = (worldHeight << tileShiftBig) - (18 << tileShift);
						}
					}
					// A new press of flag 128 opens weapon select (state 4).
					if (TextRenderer.hasSavedNewFlag(128))
					{
						nextState = 4;
					}
				}
			}
			else if (heroIndex != -1)
			{
				// Lynch is controlled: each of the eight direction flags adds 32 to the aiming
				// point's velocity, and the diagonal flags add to both axes.
				if (TextRenderer.hasSavedFlag(516))
				{
					((Character)sceneNodes[lynchIndex]).crosshairVelocityY -= 32;
				}
				if (TextRenderer.hasSavedFlag(32776))
				{
					((Character)sceneNodes[lynchIndex]).crosshairVelocityY += 32;
				}
				if (TextRenderer.hasSavedFlag(2049))
				{
					((Character)sceneNodes[lynchIndex]).crosshairVelocityX -= 32;
				}
				if (TextRenderer.hasSavedFlag(8194))
				{
					((Character)sceneNodes[lynchIndex]).crosshairVelocityX += 32;
				}
				if (TextRenderer.hasSavedFlag(256))
				{
					((Character)sceneNodes[lynchIndex]).crosshairVelocityY -= 32; ((Character)sceneNodes[lynchIndex]).crosshairVelocityX -= 32;
				}
				if (TextRenderer.hasSavedFlag(1024))
				{
					((Character)sceneNodes[lynchIndex]).crosshairVelocityY -= 32; ((Character)sceneNodes[lynchIndex]).crosshairVelocityX += 32;
				}
				if (TextRenderer.hasSavedFlag(16384))
				{
					((Character)sceneNodes[lynchIndex]).crosshairVelocityX -= 32; ((Character)sceneNodes[lynchIndex]).crosshairVelocityY += 32;
				}
				if (TextRenderer.hasSavedFlag(65536))
				{
					((Character)sceneNodes[lynchIndex]).crosshairVelocityX += 32; ((Character)sceneNodes[lynchIndex]).crosshairVelocityY += 32;
				}
				// The point is clamped to crosshairBounds only while it moves; stopping at an edge
				// also zeroes that axis of the velocity.
				if (((Character)sceneNodes[lynchIndex]).crosshairVelocityX != 0 || ((Character)sceneNodes[lynchIndex]).crosshairVelocityY != 0)
				{
					if (crosshairBounds[0] > ((Character)sceneNodes[lynchIndex]).worldX)
					{
						((Character)sceneNodes[lynchIndex]).crosshairVelocityX = 0;
						((Character)sceneNodes[lynchIndex]).worldX = crosshairBounds[0];
					}
					if (crosshairBounds[1] > ((Character)sceneNodes[lynchIndex]).worldY)
					{
						((Character)sceneNodes[lynchIndex]).crosshairVelocityY = 0;
						((Character)sceneNodes[lynchIndex]).worldY = crosshairBounds[1];
					}
					if (crosshairBounds[2] < ((Character)sceneNodes[lynchIndex]).worldX)
					{
						((Character)sceneNodes[lynchIndex]).crosshairVelocityX = 0;
						((Character)sceneNodes[lynchIndex]).worldX = crosshairBounds[2];
					}
					if (crosshairBounds[3] < ((Character)sceneNodes[lynchIndex]).worldY)
					{
						((Character)sceneNodes[lynchIndex]).crosshairVelocityY = 0;
						((Character)sceneNodes[lynchIndex]).worldY = crosshairBounds[3];
					}
				}
				((Character)sceneNodes[lynchIndex]).updateWorldPosition();
				// Lynch's frame is set from the aim angle.
				sceneNodes[lynchIndex].animFrame = ((Character)sceneNodes[lynchIndex]).computeAngle();
				// Flag 4112 held fires once state[27] has run down: one emission at the aiming
				// point offset by 112 units (7 pixels), one 300 units above Lynch with random
				// drift, then a 40-frame cooldown counted down below.
				if (TextRenderer.hasSavedFlag(4112) && sceneNodes[lynchIndex].state[27] <= 0)
				{
					((ParticleEmitter)sceneNodes[effectsIndex]).emit(((Character)sceneNodes[lynchIndex]).worldX + 112, ((Character)sceneNodes[lynchIndex]).worldY + 112, 2, 0, 3, 14, 0, heroIndex);
					((ParticleEmitter)sceneNodes[effectsIndex]).emit(sceneNodes[lynchIndex].position[0], sceneNodes[lynchIndex].position[1] - 300, Main.random.nextInt() % 32, Main.random.nextInt() % 10, 25, 9, 0, heroIndex);
					sceneNodes[lynchIndex].state[27] = 40;
				}
				if (sceneNodes[lynchIndex].state[27] > 0)
				{
					sceneNodes[lynchIndex].state[27]-- ;
				}
				// Every 18th frame both velocities get a random nudge; nextInt()%20 lies in
				// -19..19.
				if (GameView.frameCount % 18 == 0)
				{
					((Character)sceneNodes[lynchIndex]).crosshairVelocityX += Main.random.nextInt() % 20;
					((Character)sceneNodes[lynchIndex]).crosshairVelocityY += Main.random.nextInt() % 20;
				}
				// Another press of 262144 returns control to Kane, copies the chosen weapon into
				// Kane's state[28], and picks the camera direction from Kane's facing bit 8.
				if (TextRenderer.hasSavedNewFlag(262144))
				{
					((Character)sceneNodes[heroIndex]).setActionAnim(1, true);
					((Character)sceneNodes[lynchIndex]).setActionAnim(0, true);
					controlledIndex = kaneIndex;
					System.out.println("change to kane!");
					sceneNodes[kaneIndex].state[28] = Character.selectedWeapon;
					if (((Character)sceneNodes[kaneIndex]).hasFlag(8))
					{
						cameraDirection = 0;
					}
					else
					{
						cameraDirection = 1;
					}
				}
				// collect key presses for the cheat codes
				if (TextRenderer.hasSavedNewFlag(4096))
				{
					cheatBuffer = (cheatBuffer + "5");
				}
				if (TextRenderer.hasSavedNewFlag(512))
				{
					cheatBuffer = (cheatBuffer + "2");
				}
				if (TextRenderer.hasSavedNewFlag(32768))
				{
					cheatBuffer = (cheatBuffer + "8");
				}
				if (TextRenderer.hasSavedNewFlag(2048))
				{
					cheatBuffer = (cheatBuffer + "4");
				}
				if (TextRenderer.hasSavedNewFlag(8192))
				{
					cheatBuffer = (cheatBuffer + "6");
				}
				if (TextRenderer.hasSavedNewFlag(256))
				{
					cheatBuffer = (cheatBuffer + "1");
				}
				if (TextRenderer.hasSavedNewFlag(1024))
				{
					cheatBuffer = (cheatBuffer + "3");
				}
				if (TextRenderer.hasSavedNewFlag(16384))
				{
					cheatBuffer = (cheatBuffer + "7");
				}
				if (TextRenderer.hasSavedNewFlag(65536))
				{
					cheatBuffer = (cheatBuffer + "9");
				}
				if (TextRenderer.hasSavedNewFlag(128))
				{
					cheatBuffer = (cheatBuffer + "0");
				}
				// Each new press appends its digit; once the buffer is longer than cheatMaxLength,
				// the oldest character is dropped.
				if (cheatBuffer.length() > cheatMaxLength)
				{
					cheatBuffer = cheatBuffer.substring(1);
				}
				// Changes the top bits of dependencyFlags, so the next updateDependencies sees a
				// change and runs the matching type-1 events and processAction.
				if (cheatBuffer.equals(new String("0567580")))
				{
					System.out.println("LOAD NEW LEVEL CHEAT!!!!");
					dependencyFlags -= 0x10000000;
					cheatBuffer = "";
				}
				else if (cheatBuffer.equals(new String("0567960")))
				{
					System.out.println("LOAD NEW WORLD CHEAT!!!!");
					// With levelInWorld at 20, the next nextLevel call counts 21 levels, more than
					// any world holds, so it moves on to the next world.
					levelInWorld = 20;
					dependencyFlags -= 0x10000000;
					cheatBuffer = "";
				}
				else if (cheatBuffer.equals(new String("0254860")))
				{
					// Unlocks weapon entries 0 and 1.
					Character.weaponUnlocked[0] = true;
					Character.weaponUnlocked[1] = true;
					cheatBuffer = "";
				}
				else if (cheatBuffer.equals(new String("0728260")))
				{
					// This code sets cheatUnlocked and leaves the buffer as it is.
					cheatUnlocked = true;
				}
				System.out.println("cheat: " + cheatBuffer);
			}
			// The camera moves first, so updateNodes derives cameraOffset and trigger visibility
			// from this frame's view; updateDependencies then sees the flag changes made by
			// triggers and events during this frame.
			updateCamera();
			updateNodes();
			updateDependencies();
			return;
		}
		// Message-box state: updateMenu runs and the camera lead is reset to the right, then
		// control falls through to state 2's return.
		case 1:
			updateMenu();
			cameraDirection = 1;
		case 2:
			return;
		case 4:
		{
			// Weapon select. Confirming only works on an unlocked entry. Left and right cycle
			// Character.selectedWeapon around the weaponUnlocked range.
			if (TextRenderer.hasSavedFlag(4112) && Character.weaponUnlocked[Character.selectedWeapon])
			{
				sceneNodes[kaneIndex].state[28] = Character.selectedWeapon;
				nextState = 0;
			}
			// Flag 2049 steps to the next weapon entry and 8194 to the previous one, wrapping
			// around; with two entries, 1 + 1 goes to 0 and 0 - 1 goes to 1.
			if (TextRenderer.hasSavedNewFlag(2049))
			{
				Character.selectedWeapon++;
				if (Character.selectedWeapon > Character.weaponUnlocked.length - 1)
				{
					Character.selectedWeapon = 0;
				}
			}
			if (TextRenderer.hasSavedNewFlag(8194))
			{
				Character.selectedWeapon--;
				if (Character.selectedWeapon < 0)
				{
					Character.selectedWeapon = Character.weaponUnlocked.length - 1;
				}
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Per-frame node pass: triggers, event cooldowns, updates, pairwise collisions, removal of
	 * nodes whose state went null, and then the pending tile spread.
	 */
	private static void updateNodes()
	{
		if (sceneNodes != null && sortedIndices != null)
		{
			listedNodeCount = 0;
			collisionTests = 0;
			collisionCount = 0;
			// Offset from the half-screen origin in pixels; e.g. a cameraPos[0] of 2560 with a
			// cameraMin[2] of 1920 gives 640>>4 = 40.
			cameraOffset[0] = cameraPos[0] - cameraMin[2] >> tileShift;
			cameraOffset[1] = cameraPos[1] - cameraMin[3] >> tileShift;
			// Triggers are tested against the node in slot 40, the first Character slot, which
			// after a sort holds the lowest-typed Character.
			updateTriggers(sceneNodes[spawnStart].position);
			// Each running cooldown drops by one per frame; reaching zero fires that slot's type-2
			// events once.
			for (int i = 0; i < eventCooldowns.length; i++ )
			{
				if (eventCooldowns[i] > 0)
				{
					eventCooldowns[i] -- ;
					if (eventCooldowns[i] <= 0)
					{
						runEvents(2, i);
					}
				}
			}
			// While Lynch aims, the other nodes update only on even frames, which halves the
			// world's speed, and Lynch is updated after them every frame (twice on even frames).
			if (controlledIndex != kaneIndex)
			{
				if (GameView.frameCount % 2 == 0)
				{
					for (int i = 0; i < sceneNodes.length; i ++ )
					{
						if (sceneNodes[i] != null)
						{
							if (sceneNodes[i].state != null)
							{
								listedNodeCount++;
							}
							sceneNodes[i].update();
						}
					}
				}
				sceneNodes[lynchIndex].update();
			}
			else
			{
				for (int i = 0; i < sceneNodes.length; i++)
				{
					if (sceneNodes[i] != null && sceneNodes[i].state != null)
					{
						if (sceneNodes[i].state != null)
						{
							listedNodeCount++;
						}
						sceneNodes[i].update();
					}
				}
			}
			// Collision pass over slots 0-79 for nodes with bit 0 of attribute 1. The inner loop
			// starts at slot 40 or at i+1, so two GameObjects are never paired. A pair is tested
			// only when their cellX and cellY masks share a bit, and on overlap both nodes receive
			// onCollide.
			for (int i = 0; i < spawnStart + 40; i++ )
			{
				if (sceneNodes[i] != null && (sceneNodes[i].getAttribute(1) & 1) != 0)
				{
					int j = 0;
					for (j = (i + 1 < spawnStart ? spawnStart : i + 1); j < spawnStart + 40; j++ )
					{
						if (sceneNodes[j] != null && (sceneNodes[j].getAttribute(1) & 1) != 0 && (sceneNodes[i].cellX & sceneNodes[j].cellX) != 0 && (sceneNodes[i].cellY & sceneNodes[j].cellY) != 0)
						{
							collisionTests++;
							if (TextRenderer.rectsOverlap(sceneNodes[i].position, sceneNodes[i].attackRect, sceneNodes[j].position, sceneNodes[j].attackRect))
							{
								collisionCount++;
								sceneNodes[i].onCollide(sceneNodes[j]);
								sceneNodes[j].onCollide(sceneNodes[i]);
							}
						}
					}
				}
			}
			for (int i = 0; i < sceneNodes.length; i++ )
			{
				// A node releases itself by nulling its state. The slot is only freed here,
				// after collisions, so indices stay stable during the pass.
				if (sceneNodes[i] != null && sceneNodes[i].state == null)
				{
					sceneNodes[i].release();
					sceneNodes[i] = null;
					System.gc();
				}
				if (sceneNodes[i] != null && sceneNodes[i].state != null)
				{
					sceneNodes[i].updateHitState();
				}
			}
			// Resumes a spread deferred by spawnHitEffects; the pending tile is cleared first so
			// that the call is not blocked by its own guard.
			if (pendingTile[0] != 0 || pendingTile[1] != 0)
			{
				int tx = pendingTile[0];
				int ty = pendingTile[1];
				pendingTile[0] = 0;
				pendingTile[1] = 0;
				spreadStepCount = 0;
				spawnHitEffects(tx, ty);
			}
		}
		// The Character slots are re-sorted every 600 frames, or once after spawnActor.
		if (GameView.frameCount % 600 == 0 || pendingSort)
		{
			sortNodes();
			pendingSort = false;
		}
	}

	/**
	 * Eases cameraPos towards a target chosen by cameraDirection, closing 160/512 of the gap per
	 * frame on x (>>9) and 160/1024 on y; e.g. a gap of 1000 moves 312 on x and 156 on y. It then
	 * clamps the result to the level, or in mode 3 to lynchBounds.
	 */
	private static void updateCamera()
	{
		switch (cameraDirection)
		{
		case 0:
		{
			// Modes 0 and 1 lead 288 units (18 px) ahead of the target in its direction and keep
			// the target 576 units (36 px) below the centre.
			cameraPos[0] += (sceneNodes[cameraTargetIndex].position[0] - 288 - cameraPos[0]) * 160 >> 9;
			cameraPos[1] += (sceneNodes[cameraTargetIndex].position[1] - 576 - cameraPos[1]) * 160 >> 10;
		}
			break;
		case 1:
		{
			cameraPos[0] += (sceneNodes[cameraTargetIndex].position[0] + 288 - cameraPos[0]) * 160 >> 9;
			cameraPos[1] += (sceneNodes[cameraTargetIndex].position[1] - 576 - cameraPos[1]) * 160 >> 10;
		}
			break;
		case 2:
		{
			// Mode 2 centres on x and leads 288 units downward, at the slower >>11 rate on y.
			cameraPos[0] += (sceneNodes[cameraTargetIndex].position[0] - cameraPos[0]) * 160 >> 9;
			cameraPos[1] += (sceneNodes[cameraTargetIndex].position[1] + 288 - cameraPos[1]) * 160 >> 11;
		}
			break;
		case 3:
		{
			// Mode 3 follows Lynch's aiming point, closing 160/256 of the gap per frame.
			cameraPos[0] += (((Character)sceneNodes[lynchIndex]).worldX - cameraPos[0]) * 160 >> 8;
			cameraPos[1] += (((Character)sceneNodes[lynchIndex]).worldY - cameraPos[1]) * 160 >> 8;
		}
			break;
		case 4:
		{
			// Mode 4 follows x slowly; y leads 288 units below the target when its velocity is
			// downward, 464 units above when it is upward, and centres on it otherwise.
			cameraPos[0] += (sceneNodes[cameraTargetIndex].position[0] - cameraPos[0]) * 160 >> 10;
			if (sceneNodes[cameraTargetIndex].velocity[1] > 0)
			{
				cameraPos[1] += (sceneNodes[cameraTargetIndex].position[1] + 288 - cameraPos[1]) * 160 >> 10;
			}
			else if (sceneNodes[cameraTargetIndex].velocity[1] < 0)
			{
				cameraPos[1] += (sceneNodes[cameraTargetIndex].position[1] - 464 - cameraPos[1]) * 160 >> 10;
			}
			else
			{
				cameraPos[1] += (sceneNodes[cameraTargetIndex].position[1] - cameraPos[1]) * 160 >> 10;
			}
		}
			break;
		default:
			break;
		}
		if (cameraDirection != 3)
		{
			if (cameraPos[0] < cameraMin[2])
			{
				cameraPos[0] = cameraMin[2];
			}
			if (cameraPos[1] < cameraMin[3])
			{
				cameraPos[1] = cameraMin[3];
			}
			if (cameraPos[0] > cameraMax[0])
			{
				cameraPos[0] = cameraMax[0];
			}
			if (cameraPos[1] > cameraMax[1])
			{
				cameraPos[1] = cameraMax[1];
			}
		}
		else
		{
			if (cameraPos[0] < lynchBounds[0])
			{
				cameraPos[0] = lynchBounds[0];
			}
			if (cameraPos[1] < lynchBounds[1])
			{
				cameraPos[1] = lynchBounds[1];
			}
			if (cameraPos[0] > lynchBounds[2])
			{
				cameraPos[0] = lynchBounds[2];
			}
			if (cameraPos[1] > lynchBounds[3])
			{
				cameraPos[1] = lynchBounds[3];
			}
		}
	}

	/**
	 * Copies the coordinates rather than keeping the array, so later moves of the node do not move
	 * the camera.
	 */
	private static void setCameraPos(int[] pos)
	{
		cameraPos[0] = pos[0];
		cameraPos[1] = pos[1];
	}

	public static void render(Graphics graphics)
	{
		// While a level loads, before the hero exists, or after the game has ended, only a black
		// screen is drawn.
		if (needsReload || heroIndex == -1 || gameOver)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
			return;
		}
		// backgroundColors is indexed by worldIndex, so it needs one entry per world.
		graphics.setColor(backgroundColors[worldIndex]);
		graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
		drawnNodeCount = 0;
		if (levelTileset != null)
		{
			// First visible tile column and row: the camera centre minus half a screen, plus the
			// 32/48 load offsets, in tiles; e.g. a cameraPos[0] of 2560 with a cameraMin[2] of
			// 1920 gives (2560+32-1920)>>8 = 2.
			int startX = cameraPos[0] + 32 - cameraMin[2] >> tileShiftBig;
			int startY = cameraPos[1] + 48 - cameraMin[3] >> tileShiftBig;
			int endX = startX + viewTilesX;
			int endY = startY + viewTilesY;
			// Pixel offset of the first tile, which is the part of the camera offset inside a
			// tile, negated; e.g. a cameraOffset of 40 gives -((40+2)&15) = -10.
			int offX = -(cameraOffset[0] + loadOffsetX & tileSize - 1);
			int offY = -(cameraOffset[1] + loadOffsetY & tileSize - 1);
			graphics.setColor(0xC0C020);
			// Rows and columns stop at the map edge, and cells outside the array are skipped.
			for (int ty = startY; ty < (endY < worldHeight ? endY : worldHeight); ty++)
			{
				int rowBase = ty * worldWidth;
				int px = offX;
				for (int tx = startX; tx < (endX < worldWidth ? endX : worldWidth); tx++)
				{
					int cell;
					if ((cell = rowBase + tx) >= 0 && cell < tileMap.length)
					{
						try
						{
							short tile = tileMap[cell];
							// Draws frame tile&0x7F; the debug overlay outlines blocking (0x80)
							// tiles.
							levelTileset.draw(graphics, px, offY, tile & 0x7F, false);
							if (GameView.debugOverlay && (tile & 0x80) != 0)
							{
								graphics.drawRect(px, offY, tileSize - 1, tileSize - 1);
							}
						}
						catch (Exception ex)
						{
							System.out.println("tileMap[cell]: " + tileMap[cell]);
							ex.printStackTrace();
						}
					}
					px += tileSize;
				}
				offY += tileSize;
			}
		}
		if (sceneNodes != null)
		{
			// Draw order: GameObjects 0-39, then the Characters from the top of their range down
			// to slot 40, so lower slots are painted later and appear on top; then the aiming
			// Lynch, then the effects in slots 80-95, then the fade bars.
			for (int i = 0; i < 40; i++)
			{
				if (sceneNodes[i] != null && sceneNodes[i].hasFlag(7))
				{
					drawnNodeCount++;
					sceneNodes[i].paint(graphics);
				}
			}
			for (int i = 80; i >= 40; i-- )
			{
				if (sceneNodes[i] != null && sceneNodes[i].hasFlag(6))
				{
					drawnNodeCount++;
					sceneNodes[i].paint(graphics);
				}
			}
			if (controlledIndex != kaneIndex)
			{
				sceneNodes[lynchIndex].paint(graphics);
			}
			for (int i = 80; i < 96; i++)
			{
				if (sceneNodes[i] != null && sceneNodes[i].hasFlag(7))
				{
					drawnNodeCount++;
					sceneNodes[i].paint(graphics);
				}
			}
			if (GameScene.fadingOut || GameScene.levelCompleteFade)
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameView.screenWidth, GameScene.fadeAmount + 2);
				graphics.fillRect(0, GameView.screenHeight - GameScene.fadeAmount - 2, GameView.screenWidth, GameScene.fadeAmount + 2);
			}
		}
		// The message box replaces the HUD while it is on screen; the HUD is also hidden while
		// paused, while fading, and while MenuScreen shows menu 9.
		if (menuOpen && menuSlide != 0)
		{
			TextRenderer.setFontStyle(129);
			renderMenu(graphics);
		}
		else if (currentState != 2 && !fadingOut && !levelCompleteFade && MenuScreen.currentMenu != 9)
		{
			renderHud(graphics);
		}
		// Weapon select draws its dial over the scene.
		if (currentState == 4)
		{
			renderPauseOverlay(graphics);
		}
		// Debug overlay: counters at the bottom left and the eight event cooldowns down the right
		// edge.
		if (GameView.debugOverlay)
		{
			graphics.setColor(0x808080);
			graphics.drawString("debugNumNodesPainted: " + drawnNodeCount, 0, GameView.screenHeight - 14, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("debugNumCollisionsDetected: " + collisionCount, 0, GameView.screenHeight - 28, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("debugNumCollisionTests: " + collisionTests, 0, GameView.screenHeight - 14 * 3, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("dependency: " + dependencyFlags, 0, GameView.screenHeight - 14 * 4, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("debugInsideSpawnRect: " + insideSpawnRect, 0, GameView.screenHeight - 14 * 5, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("debugNumNodesInList: " + listedNodeCount, 0, GameView.screenHeight - 14 * 6, Graphics.TOP | Graphics.LEFT);
			int y = 0;
			int x = GameView.screenWidth - 8 * 3;
			for (int i = 0; i < 8; i++)
			{
				graphics.drawString("" + GameScene.eventCooldowns[i], x, y, Graphics.TOP | Graphics.LEFT);
				y += 12;
			}
		}
	}

	/**
	 * Pausing records the current state, switches at once to state 2 and asks MenuScreen for menu
	 * 5. Unpausing only requests previousState, which update applies after the transition.
	 */
	public static void setPaused(boolean paused)
	{
		System.out.println("KGame.setPaused()");
		if (paused)
		{
			if (currentState != 2 && MenuScreen.transitionProgress == 0)
			{
				System.out.println("KGame.setPaused()");
				nextState = 2;
				previousState = currentState;
				currentState = nextState;
				MenuScreen.requestMenu(5, false);
			}
		}
		else if (currentState == 2)
		{
			nextState = previousState;
		}
	}

	/**
	 * Returns true for tiles off the map and for tiles with bit 0x80. A hazard tile without 0x80
	 * blocks only when dx and dy are not -1 and dx lies more than half a tile (128 units) past the
	 * tile's left edge; e.g. tile 3 has its edge at 768, so a dx of 900 (132 past) is blocked and
	 * 880 is not.
	 */
	public static boolean isBlocked(int tx, int ty, int dx, int dy)
	{
		if (tx < 0 || tx >= worldWidth || ty < 0 || ty >= worldHeight)
		{
			return true;
		}
		if (dx != -1 && dy != -1 && (tileMap[tx + ty * worldWidth] & 0x80) != 0x80 && tileAt(tx, ty) == hazardTileType && dx - (tx << tileShiftBig) > (1 << (tileShiftBig - 1)))
		{
			return true;
		}
		if ((tileMap[tx + ty * worldWidth] & 0x80) == 0x80)
		{
			return true;
		}
		return false;
	}

	/**
	 * Tileset index of a tile, which is the frame number minus one; empty (0) and off-map tiles
	 * give -1.
	 */
	private static int tileIndexAt(int tx, int ty)
	{
		if (tileMap != null && tx >= 0 && tx < worldWidth && ty >= 0 && ty < worldHeight)
		{
			return (tileMap[(tx + ty * worldWidth)] & 0x7F) - 1;
		}
		return -1;
	}

	/**
	 * Type code of a tile from levelTileset.tileTypes, or 0 for empty and off-map tiles; e.g. a
	 * stored 0x85 reads frame 5, which is index 4.
	 */
	public static int tileAt(int tx, int ty)
	{
		int index;
		if ((index = tileIndexAt(tx, ty)) != -1)
		{
			return levelTileset.tileTypes[index];
		}
		return 0;
	}

	/**
	 * When the flag word has changed since the last frame, the changed bits go first to the type-1
	 * events and then to each live node's processAction. Changes made by those events are folded
	 * into previousDependencyFlags at the end and do not start a second pass.
	 */
	private static void updateDependencies()
	{
		if (dependencyFlags != previousDependencyFlags)
		{
			System.out.println("KGame.updateDependencies(): **************");
			dependencyChange = dependencyFlags ^ previousDependencyFlags;
			System.out.println("KGame.updateDependencies(): dependencyChange=" + dependencyChange);
			runEvents(1, 0);
			int i = 0;
			for (i = 0; i < GameScene.sceneNodes.length; i++)
			{
				if (sceneNodes[i] != null && sceneNodes[i].state != null)
				{
					sceneNodes[i].processAction(dependencyChange);
				}
			}
			previousDependencyFlags = dependencyFlags;
			dependencyChange = 0;
		}
	}

	/**
	 * Bit 0x10000 of value selects the test: when it is clear, any bit of dependency being set is
	 * enough; when it is set, all of those bits must be set. E.g. flags 0110 with dependency 0011
	 * pass the first test and fail the second.
	 */
	private static boolean checkDependency(int dependency, int value)
	{
		if ((value & 0x10000) == 0x0)
		{
			if ((dependencyFlags & dependency) != 0)
			{
				return true;
			}
		}
		else if ((dependencyFlags & dependency) == dependency)
		{
			return true;
		}
		return false;
	}

	/**
	 * The low byte of value selects the rule: 1 requires checkDependency to pass, 2 requires it to
	 * fail, and 0 or any other code passes.
	 */
	private static boolean checkTriggerCondition(int dependency, int value)
	{
		int kind;
		if ((kind = value & 0xFF) != 0)
		{
			switch (kind)
			{
			case 1:
			{
				if (checkDependency(dependency, value))
				{
					return true;
				}
			}
				break;
			case 2:
			{
				if (!checkDependency(dependency, value))
				{
					return true;
				}
			}
				break;
			default:
			{
				return true;
			}
			}
			return false;
		}
		return true;
	}

	/**
	 * For actor records only code 3 is tested, and it requires checkDependency to pass; every
	 * other code passes.
	 */
	private static boolean checkActorCondition(int flag, int value)
	{
		int kind;
		if ((kind = value & 0xFF) != 0)
		{
			switch (kind)
			{
			case 3:
			{
				if (checkDependency(flag, value))
				{
					return true;
				}
				return false;
			}
			default:
			{
				return true;
			}
			}
		}
		return true;
	}

	/**
	 * Scans every event of the given firing type. Type 0 runs each one (on load); type 1 runs
	 * those whose mask in field 5 overlaps dependencyChange and whose condition holds; type 2 runs
	 * those whose field 4 low three bits name the expired cooldown slot.
	 */
	private static void runEvents(int type, int arg)
	{
		int i = 0;
		int entry = 0;
		for (entry = 0; entry < eventCount; entry++, i += 7)
		{
			if (eventData[i + 0] == type)
			{
				switch (type)
				{
				case 0:
				{
					runEvent(i);
				}
					break;
				case 1:
				{
					if ((dependencyChange & eventData[i + 5]) != 0)
					{
						if (checkDependency(eventData[i + 5], eventData[i + 4]))
						{
							runEvent(i);
						}
					}
				}
					break;
				case 2:
				{
					if (arg == (eventData[i + 4] & 0x07))
					{
						runEvent(i);
					}
				}
					break;
				}
			}
		}
	}

	/**
	 * Action codes: 0 opens a message of kind field 2 with index field 3; 1 sets and 2 clears the
	 * bits in field 6; 3 starts a cooldown; 5 starts the level-complete fade; 6 stops all
	 * cooldowns; 4 does nothing.
	 */
	private static void runEvent(int i)
	{
		switch (eventData[i + 1])
		{
		case 0:
		{
			triggerMenu(eventData[i + 2], eventData[i + 3]);
		}
			break;
		case 1:
		{
			dependencyFlags |= eventData[i + 6];
		}
			break;
		case 2:
		{
			dependencyFlags &= ~eventData[i + 6];
		}
			break;
		case 3:
		{
			// The slot is field 2 masked to 0-7, and the length is (field 3 + 1)*20 frames, e.g. 2
			// gives 60.
			int slot = eventData[i + 2] & 0x07;
			int cooldown = (eventData[i + 3] + 1) * 20;
			eventCooldowns[slot] = cooldown;
		}
			break;
		case 4:
		{
		}
			break;
		case 5:
		{
			System.out.println("KGame.gameEventExecuteAction(): GAME_EVENT_ACTION_LEVEL_COMPLETE");
			levelCompleteFade = true;
			fadeAmount = 0;
		}
			break;
		case 6:
		{
			for (int j = 0; j < eventCooldowns.length; j++ )
			{
				eventCooldowns[j] = 0;
			}
			return;
		}
		}
	}

	/**
	 * Polls one trigger per frame and cycles through all of them with triggerCursor, so with N
	 * triggers each is looked at every N frames. While one trigger is active no other can be
	 * entered, and it is released only when pos leaves its rectangle.
	 */
	private static void updateTriggers(int[] pos)
	{
		if (triggerData != null)
		{
			int triggerIndex = (triggerCursor * 13);
			if (activeTriggerIndex == -1)
			{
				// Field 0 is set to 0 for every trigger at load; field 9 is its dependency mask
				// and field 8 its mode word for checkTriggerCondition.
				if (triggerData[triggerIndex + 0] == 0)
				{
					int mode = triggerData[triggerIndex + 8];
					if (checkTriggerCondition(triggerData[triggerIndex + 9], mode))
					{
						int tx = triggerData[triggerIndex + 4];
						int ty = triggerData[triggerIndex + 5];
						int tw = triggerData[triggerIndex + 6];
						int th = triggerData[triggerIndex + 7];
						// Inside test against the rectangle's centre; e.g. x 0 with width 512 has
						// its centre at 256, so a pos x from 0 to 512 is inside.
						if (Math.abs(tx + (tw >> 1) - pos[0]) <= tw >> 1 && Math.abs(ty + (th >> 1) - pos[1]) <= th >> 1)
						{
							// When bits 8-15 of the mode equal 1, the bits in field 10 are added
							// to dependencyFlags on entry.
							if ((mode & 0xFF00) == 256)
							{
								dependencyFlags |= triggerData[triggerIndex + 10];
							}
							// Storing the data offset lets the exit test below read the active
							// trigger directly.
							activeTriggerIndex = triggerIndex;
							activeTriggerType = triggerData[triggerIndex + 1];
							insideSpawnRect = triggerCursor;
							activateTriggerActors(triggerIndex, true);
						}
						else
						{
							insideSpawnRect = -1;
						}
					}
				}
			}
			else
			{
				int tx = triggerData[activeTriggerIndex + 4];
				int ty = triggerData[activeTriggerIndex + 5];
				int tw = triggerData[activeTriggerIndex + 6];
				int th = triggerData[activeTriggerIndex + 7];
				if (Math.abs(tx + (tw >> 1) - pos[0]) > tw >> 1 || Math.abs(ty + (th >> 1) - pos[1]) > th >> 1)
				{
					activeTriggerType = -1;
					activeTriggerIndex = -1;
				}
			}
			// Any trigger but the active one whose rectangle overlaps the camera rectangle spawns
			// its on-screen actors.
			if (triggerIndex != activeTriggerIndex && triggerData[triggerIndex + 0] == 0)
			{
				int mode = triggerData[triggerIndex + 8];
				if (checkTriggerCondition(triggerData[triggerIndex + 9], mode))
				{
					int hw = triggerData[triggerIndex + 6] >> 1;
					int hh = triggerData[triggerIndex + 7] >> 1;
					int[] center = { triggerData[triggerIndex + 4] + hw, triggerData[triggerIndex + 5] + hh };
					int[] half =
					{
						0, 0, hw, hh
					};
					if (TextRenderer.rectsOverlap(GameScene.cameraPos, GameScene.cameraRect, center, half))
					{
						activateTriggerActors(triggerIndex, false);
					}
				}
			}
			triggerCursor++;
			if (triggerCursor >= triggerCount)
			{
				triggerCursor = 0;
			}
		}
	}

	/**
	 * Inserts the actors linked to the trigger at triggerIndex (index into actorData, count), 12 ints apiece.
	 * Entries whose first field is no longer 1 were already spawned and are skipped. When not
	 * entering, only actors inside the camera rectangle are spawned.
	 */
	public static void activateTriggerActors(int triggerIndex, boolean enter)
	{
		for (int index = triggerData[triggerIndex + 11], j = 0; j < triggerData[triggerIndex + 12]; j++, index += 12)
		{
			if (actorData[index + 0] == 1)
			{
				if (checkActorCondition(actorData[index + 7], actorData[index + 6]))
				{
					if (enter)
					{
						insertSceneNode(actorData, index, 1);
					}
					else
					{
						// Only actors within the camera's extent around cameraPos spawn on this
						// path; the rest wait for a later poll or for entry.
						if (TextRenderer.withinRange(actorData[index + 4], actorData[index + 5], GameScene.cameraPos[0], GameScene.cameraPos[1], GameScene.cameraRect[2], GameScene.cameraRect[3]))
						{
							insertSceneNode(actorData, index, 1);
						}
					}
				}
			}
		}
	}

	/**
	 * Clears slots 0-79, arms the opening fade and the reload, and stops the cooldowns. It then
	 * reads "level<world>-<level>" in this order: size, tiles, sub-area overlays, triggers, map
	 * actors (inserted at once), trigger actors and events. A read failure is reported through
	 * Main.alert and keeps what was read so far; a missing resource loads nothing.
	 */
	private static void loadLevel(int world, int level)
	{
		try
		{
			for (int i = 0; i < 80; i++ )
			{
				sceneNodes[i] = null;
			}
			System.gc();
			needsReload = true;
			deathPending = false;
			fadingOut = true;
			fadeAmount = GameView.centerY;
			levelCompleteFade = false;
			for (int i = 0; i < eventCooldowns.length; i++ )
			{
				eventCooldowns[i] = 0;
			}
			levelTileset = (AnimatedSprite) GameView.gameWorldPak.getResource("T0");
			DataInputStream dataInputStream;
			if ((dataInputStream = ResourceStore.openResource("level" + world + "-" + level)) != null)
			{
				// The sizes are signed bytes, so maps hold up to 127 tiles in each direction.
				worldWidth = dataInputStream.readByte();
				worldHeight = dataInputStream.readByte();
				if (worldWidth >= 32)
				{
					mapPitch = (worldWidth >> 5) << 8;
					System.out.println("big world");
				}
				else
				{
					mapPitch = (worldWidth >> 4) << 8;
					System.out.println("small world");
				}
				tileMap = new short[worldWidth * worldHeight];
				int idx = 0;
				for (int y = 0; y < worldHeight; y++)
				{
					ResourceStore.updateProgress((y << 8) / worldHeight);
					for (int x = 0; x < worldWidth; x++)
					{
						// Tile bytes are masked to 0-255, which leaves the high byte free for
						// overlays.
						tileMap[idx++] = (short) (dataInputStream.readByte() & 0xFF);
					}
				}
				ResourceStore.advanceStep();
				// Each sub-area is x, y, width and height bytes followed by width*height overlay
				// bytes, stored in the high byte of the matching cells.
				byte subAreas = (dataInputStream.readByte());
				System.out.println("Scene.loadLevel(): numSubAreas=" + subAreas);
				if (subAreas > 0)
				{
					for (int s = 0; s < subAreas; s++)
					{
						byte posX = (dataInputStream.readByte());
						byte posY = (dataInputStream.readByte());
						byte areaW = (dataInputStream.readByte());
						byte areaH = (dataInputStream.readByte());
						System.out.println("pos_x:" + posX + " pos_y: " + posY + " width: " + areaW + " height: " + areaH);
						for (int y = 0; y < areaH; y++)
						{
							for (int x = 0; x < areaW; x++)
							{
								int cell = (posY + y) * worldWidth + posX + x;
								int overlay = dataInputStream.readByte() & 0xFF;
								System.out.println("overlay: " + overlay);
								tileMap[cell] |= overlay << 8;
							}
						}
					}
				}
				ResourceStore.advanceStep();
				triggerCount = dataInputStream.readShort();
				if (triggerCount > 0)
				{
					// Per trigger: 0 status (0), 1 kind, 2-3 bytes, 4-5 position less 32 and 48,
					// 6-7 size, 8 mode, 9 dependency mask, and 10 flags set on entry; fields 11
					// and 12 are filled in later with the linked actor run.
					triggerData = new int[triggerCount * 13];
					activeTriggerIndex = -1;
					triggerCursor = 0;
					int t = 0;
					for (int i = 0; i < triggerCount; i++, t += 13)
					{
						triggerData[t + 0] = 0; triggerData[t + 1] = dataInputStream.readByte(); triggerData[t + 2] = dataInputStream.readByte(); triggerData[t + 3] = dataInputStream.readByte(); triggerData[t + 4] = (dataInputStream.readInt()) - 32; triggerData[t + 5] = (dataInputStream.readInt()) - 48; triggerData[t + 6] = dataInputStream.readInt(); triggerData[t + 7] = dataInputStream.readInt(); triggerData[t + 8] = dataInputStream.readInt(); triggerData[t + 9] = dataInputStream.readInt(); triggerData[t + 10] = dataInputStream.readInt();
					}
				}
				// Map actors come first and are spawned while reading; the trigger-owned actors
				// follow and are only stored.
				short actorNum = (dataInputStream.readShort());
				System.out.println("KGame.loadLevel() - numActorsInMap=" + actorNum);
				loadActors(dataInputStream, 0, actorNum);
				actorCount = (dataInputStream.readShort());
				if (actorCount > 0)
				{
					actorData = new int[actorCount * 12];
					loadActors(dataInputStream, 1, actorCount);
				}
				eventCount = dataInputStream.readShort();
				if (eventCount > 0)
				{
					eventData = new int[eventCount * 7];
					int t = 0;
					int e = 0;
					for (e = 0; e < eventCount; e++, t += 7)
					{
						eventData[t + 0] = dataInputStream.readByte(); eventData[t + 1] = dataInputStream.readByte(); eventData[t + 2] = dataInputStream.readShort(); eventData[t + 3] = dataInputStream.readShort(); eventData[t + 4] = dataInputStream.readInt(); eventData[t + 5] = dataInputStream.readInt(); eventData[t + 6] = dataInputStream.readInt();
					}
				}
				// link each trigger to the consecutive run of map actors sharing its kind
				if (triggerCount > 0 && actorCount > 0)
				{
					int t = 0;
					int k = 0;
					for (k = 0; k < triggerCount; k++, t += 13)
					{
						int kind = triggerData[t + 1];
						int actorOffset = 0;
						int firstIndex = -1;
						int count = 0;
						int a = 0;
						// E.g. record kinds 2, 2, 5, 5, 5 with trigger kind 5 give a first offset
						// of 24 and a count of 3; a trigger with no match gets a count of 0.
						for (a = 0; a < actorCount; a++, actorOffset += 12)
						{
							if (firstIndex == -1)
							{
								if (actorData[actorOffset + 1] == kind)
								{
									firstIndex = actorOffset;
									count++;
								}
							}
							else
							{
								if (actorData[actorOffset + 1] != kind)
								{
									break;
								}
								count++;
							}
						}
						if (firstIndex != -1)
						{
							System.out.println("KGame.loadLevel(): first node index=" + firstIndex);
							System.out.println("KGame.loadLevel(): actor count=" + count);
							triggerData[t + 11] = firstIndex;
							triggerData[t + 12] = count;
						}
						else
						{
							triggerData[t + 12] = 0;
						}
					}
				}
				// Highest camera centre: the map size in units minus half a screen and the load
				// offset; e.g. a map 40 tiles wide with a centerX of 120 gives 10240 - 1920 - 32 =
				// 8288.
				cameraMax[0] = (worldWidth << tileShiftBig) - cameraMin[2] - 32;
				cameraMax[1] = (worldHeight << tileShiftBig) - cameraMin[3] - 48;
				ResourceStore.closeResource(dataInputStream);
				Character.loadSprites();
			}
		}
		catch (Exception ex)
		{
			Main.alert("KGame.loadLevel() - " + ex, ex);
		}
	}

	/**
	 * Mode 0 reads map-actor records and inserts each one at once through scratchActorData; mode 1
	 * fills actorData. Both read the same 12-field layout: status 1, three bytes (kind, class,
	 * type), x-32, y-48, three ints and three unsigned bytes. Progress is reported for each
	 * record.
	 */
	private static void loadActors(DataInputStream stream, int mode, int count)
	{
		try
		{
			switch (mode)
			{
			case 0:
			{
				for (int i = 0; i < count; i++)
				{
					ResourceStore.updateProgress((i << 8) / count);
					scratchActorData[0] = 1;
					scratchActorData[1] = (stream.readByte());
					scratchActorData[2] = (stream.readByte());
					scratchActorData[3] = (stream.readByte());
					scratchActorData[4] = (stream.readInt()) - 32;
					scratchActorData[5] = (stream.readInt()) - 48;
					scratchActorData[6] = (stream.readInt());
					scratchActorData[7] = (stream.readInt());
					scratchActorData[8] = (stream.readInt());
					scratchActorData[9] = stream.readByte() & 0xFF;
					scratchActorData[10] = stream.readByte() & 0xFF;
					scratchActorData[11] = stream.readByte() & 0xFF;
					insertSceneNode(scratchActorData, 0, 0);
				}
			}
				break;
			case 1:
			{
				for (int i = 0, t = 0; i < count; i++, t += 12)
				{
					ResourceStore.updateProgress((i << 8) / count);
					actorData[t + 0] = 1; actorData[t + 1] = (stream.readByte()); actorData[t + 2] = (stream.readByte()); actorData[t + 3] = (stream.readByte()); actorData[t + 4] = (stream.readInt()) - 32; actorData[t + 5] = (stream.readInt()) - 48; actorData[t + 6] = (stream.readInt()); actorData[t + 7] = (stream.readInt()); actorData[t + 8] = (stream.readInt()); actorData[t + 9] = stream.readByte() & 0xFF; actorData[t + 10] = stream.readByte() & 0xFF; actorData[t + 11] = stream.readByte() & 0xFF;
				}
			}
				break;
			default:
				break;
			}
		}
		catch (Exception ex)
		{
			Main.alert("Scene::loadActors() - " + ex, ex);
		}
		ResourceStore.advanceStep();
	}

	/**
	 * Builds a Character record (class 1) of the given type at a position already in world units,
	 * and inserts it as a map actor, so it is not tied to any trigger.
	 */
	public static void spawnActor(int x, int y, int type)
	{
		int[] record = new int[12];
		record[0] = 1;
		record[1] = 0;
		record[2] = 1;
		record[3] = type;
		record[4] = x;
		record[5] = y;
		record[6] = 0;
		record[7] = 0;
		record[8] = 0;
		record[9] = 0;
		record[10] = 0;
		record[11] = 0;
		insertSceneNode(record, 0, 0);
		pendingSort = true;
	}

	/**
	 * Places one 12-int actor record into the first node slot whose state are null. Class 1
	 * goes to slots 40-79 and class 0 to slots 0-39. Returns the slot, or -1. When no slot is
	 * free, one evictable node is dropped to make room, but this call still returns -1.
	 */
	private static int insertSceneNode(int[] array, int index, int actorClassification)
	{
		try
		{
			// Only records with status 1 are inserted; the class in field 2 picks a Character (1)
			// or a GameObject (0).
			if (array[index + 0] == 1)
			{
				if (array[index + 2] == 1)
				{
					int slot = spawnStart;
					for (int n = 0; n < 40; n++, slot++)
					{
						if (sceneNodes[slot] == null)
						{
							sceneNodes[slot] = new Character();
						}
						if (sceneNodes[slot].state == null)
						{
							Character ch = (Character) sceneNodes[slot];
							// A type that has no feature flag is remapped through replacementTypes. A
							// mapping of -1 drops the spawn.
							if (GameView.featureFlags[array[index + 3] & 0x3F])
							{
								ch.loadType(array[index + 3] & 0x3F);
							}
							else
							{
								if (GameView.replacementTypes[array[index + 3] & 0x3F] == -1)
								{
									sceneNodes[slot] = null;
									return -1;
								}
								System.out.println("!!! insert another actor !!!");
								ch.loadType(GameView.replacementTypes[array[index + 3] & 0x3F]);
							}
							ch.initialize();
							// Type 0 becomes Kane and the controlled index; type 1 becomes Lynch.
							if ((array[index + 3] & 0x3F) == 0)
							{
								System.out.println("kaneIndex!");
								kaneIndex = slot;
								controlledIndex = kaneIndex;
							}
							if ((array[index + 3] & 0x3F) == 1)
							{
								System.out.println("lynchIndex!");
								lynchIndex = slot;
							}
							// Value 11 stores the node's own slot, which sortNodes updates, and
							// value 9 the record's kind field.
							ch.setValue(11, slot);
							ch.setValue(9, array[index + 1]);
							applyActorTemplate(ch);
							ch.setPosition(array[index + 4], array[index + 5], true);
							ch.setValue(5, array[index + 6]);
							ch.setValue(3, array[index + 7]);
							ch.setValue(4, array[index + 8]);
							ch.setValue(6, array[index + 9]);
							ch.setValue(7, array[index + 10]);
							ch.setValue(8, array[index + 11]);
							ch.resetState();
							// Trigger actors (classification 1) get bit 4 in state[1] and keep
							// their record offset in value 10. Map actors store -1, and a type-0
							// map actor becomes the hero and the camera target, with the camera
							// snapped to it.
							if (actorClassification == 1)
							{
								ch.state[1] |= 4;
								ch.setValue(10, index);
							}
							else
							{
								ch.setValue(10, -1);
								if ((array[index + 3] & 0x3F) == 0)
								{
									heroIndex = slot;
									cameraTargetIndex = slot;
									setCameraPos(ch.position);
									cameraDirection = 1;
									updateCamera();
								}
							}
							ch.addFlags(3);
							// The status becomes 3 (or 2 when type bit 0x40 is set), so the record
							// is not spawned again.
							array[index + 0] = 3;
							if ((array[index + 3] & 0x40) != 0)
							{
								array[index + 0] &= 0x02;
							}
							return slot;
						}
					}
				}
				if (array[index + 2] == 0)
				{
					int slot = firstObjectSlot;
					for (int n = 0; n < 40; n++, slot++)
					{
						if (sceneNodes[slot] == null)
						{
							sceneNodes[slot] = new GameObject();
						}
						if (sceneNodes[slot].state == null)
						{
							GameObject go = sceneNodes[slot];
							go.loadType(array[index + 3] & 0x3F);
							go.initialize();
							go.setValue(11, slot);
							go.setValue(9, array[index + 1]);
							go.setPosition(array[index + 4], array[index + 5], true);
							go.setValue(5, array[index + 6]);
							go.setValue(3, array[index + 7]);
							go.setValue(4, array[index + 8]);
							// GameObjects take their values 12, 14 and 1 from animTable at type*3;
							// type 2, for example, reads entries 6, 7 and 8.
							int a = (array[index + 3] & 0x3F) * 3;
							go.setValue(12, animTable[a + 0]);
							go.setValue(14, animTable[a + 1]);
							go.setValue(1, animTable[a + 2]);
							go.setValue(6, array[index + 9]);
							go.setValue(7, array[index + 10]);
							go.setValue(8, array[index + 11]);
							go.resetState();
							if (actorClassification == 1)
							{
								go.state[1] |= 4;
								go.setValue(10, index);
							}
							go.addFlags(3);
							array[index + 0] = 3;
							if ((array[index + 3] & 0x40) != 0)
							{
								array[index + 0] &= 0x02;
							}
							return slot;
						}
					}
				}
			}
			// no free slot: evict the highest-typed map actor that is not pinned
			int bestNodeIndex = -1;
			// Candidates are live nodes in slots 0-79 with kind 0, a type above 1 and team 1; the
			// one with the highest state[0] is dropped.
			for (int i = 0; i < 80; i++ )
			{
				if (sceneNodes[i] != null && sceneNodes[i].state != null && sceneNodes[i].state[9] == 0 && sceneNodes[i].state[0] > 1 && sceneNodes[i].team == 1)
				{
					if (bestNodeIndex == -1)
					{
						bestNodeIndex = i;
					}
					else if (sceneNodes[i].state[0] > sceneNodes[bestNodeIndex].state[0])
					{
						bestNodeIndex = i;
					}
				}
			}
			if (bestNodeIndex != -1)
			{
				System.out.println("map and remove: " + sceneNodes[bestNodeIndex].state[0]);
				sceneNodes[bestNodeIndex] = null;
				System.gc();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.out.println("KGame.insertSceneNode() - Exception");
			System.out.println("KGame.insertSceneNode(): array=" + array);
			System.out.println("KGame.insertSceneNode(): index=" + index);
			System.out.println("KGame.insertSceneNode(): actorClassification=" + actorClassification);
			System.out.println("KGame.insertSceneNode(): actorClassification=" + actorClassification);
			System.out.println("check actor/nodeSetup and numExtraVar[] in bothh KGameActor and KGameNode");
		}
		return -1;
	}

	/**
	 * Copies the template row for the Character's type (attribute 0) into its values; types beyond
	 * the table keep their earlier values.
	 */
	private static void applyActorTemplate(Character ch)
	{
		int template;
		if ((template = ch.getAttribute(0)) < actorTemplates.length)
		{
			ch.setValue(15, actorTemplates[template][0]);
			ch.setValue(1, actorTemplates[template][7]);
			ch.setValue(22, actorTemplates[template][2]);
			ch.setValue(19, actorTemplates[template][3]);
			ch.setValue(20, actorTemplates[template][4]);
			ch.setValue(18, actorTemplates[template][1]);
			ch.setValue(21, actorTemplates[template][5]);
			ch.setValue(12, actorTemplates[template][6]);
		}
	}

	/**
	 * Fills the pool in slot order with 40 GameObjects, 40 Characters and 16 ParticleEmitters, and
	 * builds the identity sortedIndices; the pool array must already exist.
	 */
	private static void createNodes()
	{
		sortedIndices = new int[96];
		for (int i = 0; i < 96; i++)
		{
			sortedIndices[i] = i;
		}
		int slot = 0;
		for (int i = 0; i < 40; i++, slot++ )
		{
			sceneNodes[slot] = new GameObject();
		}
		for (int i = 0; i < 40; i++, slot++ )
		{
			sceneNodes[slot] = new Character();
		}
		for (int i = 0; i < 16; i++, slot++ )
		{
			sceneNodes[slot] = new ParticleEmitter();
		}
	}

	/**
	 * Prepares the emitter in slot 80. It must run after createNodes, and after loadLevel for the
	 * same reason, since loadLevel clears only slots 0-79.
	 */
	private static void createEffectsNode()
	{
		try
		{
			ParticleEmitter emitter = (ParticleEmitter) sceneNodes[effectsIndex];
			emitter.allocate(64);
			emitter.loadType(0);
			emitter.addFlags(3);
			emitter.initialize();
			sceneNodes[effectsIndex] = emitter;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Opens a message box only when ResourceManager.messageEnabled is set for that index; the box
	 * appears once update moves to state 1.
	 */
	private static void triggerMenu(int kind, int index)
	{
		if (ResourceManager.messageEnabled[index])
		{
			nextState = 1;
			menuClosed = false;
			menuOpen = true;
			menuKind = kind;
			menuIndex = index;
			menuItemIndex = 0;
		}
	}

	/**
	 * While open, builds the page text if needed, slides in by 16 per frame, accepts input once
	 * fully open, and scrolls. When closed, slides out; on reaching 0 it returns to play and
	 * counts kind 2 boxes in ResourceManager.unlockedCount.
	 */
	private static void updateMenu()
	{
		if (!menuClosed)
		{
			if (menuTextLines == null)
			{
				TextRenderer.setFontStyle(129);
				switch (menuKind)
				{
				case 0:
				{
					// Kinds 0 and 2 read the page at messageScripts[menuIndex][menuItemIndex+1];
					// kind 1 reads menu text menuIndex directly.
					menuWidth = GameView.screenWidth - 30;
					menuLineHeight = 20;
					menuTextLines = TextRenderer.encodeGlyphs(ResourceManager.getMenuText(ResourceManager.messageScripts[menuIndex][menuItemIndex + 1]));
					menuLineWidths = TextRenderer.wrapText(menuTextLines, ResourceManager.getMenuText(ResourceManager.messageScripts[menuIndex][menuItemIndex + 1]), menuWidth);
				}
					break;
				case 1:
				{
					menuWidth = GameView.screenWidth - 20;
					menuLineHeight = 10;
					menuTextLines = TextRenderer.encodeGlyphs(ResourceManager.getMenuText(0 + menuIndex));
					menuLineWidths = TextRenderer.wrapText(menuTextLines, ResourceManager.getMenuText(0 + menuIndex), menuWidth);
				}
					break;
				case 2:
				{
					menuWidth = GameView.screenWidth - 40;
					menuLineHeight = 10;
					menuTextLines = TextRenderer.encodeGlyphs(ResourceManager.getMenuText(ResourceManager.messageScripts[menuIndex][menuItemIndex + 1]));
					menuLineWidths = TextRenderer.wrapText(menuTextLines, ResourceManager.getMenuText(ResourceManager.messageScripts[menuIndex][menuItemIndex + 1]), menuWidth);
				}
					break;
				default:
					break;
				}
				menuLineCount = TextRenderer.measureHeight(menuLineWidths, 0);
				menuScroll = 0;
				menuScrollTarget = 0;
				// The scroll limit is the text height beyond the half-screen area, in 1/256 px;
				// e.g. a height of 320 leaves 140 px, so 200 px of text gives (200-140)<<8 =
				// 15360.
				menuScrollMax = menuLineCount - ((GameView.screenHeight >> 1) - 20) << 8;
				if (menuScrollMax < 0)
				{
					menuScrollMax = 0;
				}
			}
			menuSlide += 16;
			// Input is accepted only once the slide passes 256, i.e. from the 17th frame.
			if (menuSlide > 256)
			{
				menuSlide = 256;
				// A new press of 4144 advances two entries per page (entries 1, 3, 5 and so on);
				// with a 4-entry script the second press closes the box. Kind 1 closes on the
				// first press, and flag 64 closes any kind.
				if (TextRenderer.hasSavedNewFlag(4144))
				{
					switch (menuKind)
					{
					case 0:
					case 2:
						if (menuItemIndex >= ResourceManager.messageScripts[menuIndex].length - 2)
						{
							menuClosed = true;
							break;
						}
						menuItemIndex += 2;
						menuTextLines = null;
						menuLineWidths = null;
						break;
					case 1:
					{
						menuClosed = true;
					}
						break;
					default:
						break;
					}
				}
				if (TextRenderer.hasSavedNewFlag(64))
				{
					menuClosed = true;
				}
			}
			// Flags 516 and 32776 move the target by 1024 (4 px) per frame, and menuScroll moves
			// 96/256 of the way to it.
			if (TextRenderer.hasSavedFlag(516))
			{
				menuScrollTarget -= 1024;
				if (menuScrollTarget < 0)
				{
					menuScrollTarget = 0;
				}
			}
			if (TextRenderer.hasSavedFlag(32776))
			{
				menuScrollTarget += 1024;
				if (menuScrollTarget >= menuScrollMax)
				{
					menuScrollTarget = menuScrollMax;
				}
			}
			menuScroll += (menuScrollTarget - menuScroll) * 96 >> 8;
			return;
		}
		menuSlide -= 16;
		if (menuSlide <= 0)
		{
			if (2 == menuKind)
			{
				ResourceManager.unlockedCount++;
			}
			menuSlide = 0;
			menuOpen = false;
			menuTextLines = null;
			menuLineWidths = null;
			nextState = 0;
		}
	}

	/**
	 * Draws the box. Kind 2 covers the screen in black; the other kinds are built from alternating
	 * scan lines sliding in from the left and right, barW wide. The clip reveals the text from the
	 * left while open and from the right while closing.
	 */
	private static void renderMenu(Graphics graphics)
	{
		int easedSlide;
		easedSlide = TextRenderer.cubicEase(menuSlide);
		graphics.setColor(TextRenderer.blendColor(0xFFFFFF, 0x000000, GameScene.menuSlide));
		// The box top is an eighth of the screen height and its height is 187/256 of it; e.g. a
		// height of 320 gives 40 and 233 lines.
		int barY = ((GameView.screenHeight * 32) >> 8);
		int barW = ((GameView.screenWidth * easedSlide) >> 8);
		int lineOffset = 0;
		if (menuKind == 2)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
		}
		else
		{
			for (int i = 0; i < (GameView.screenHeight * 187) >> 8; i++)
			{
				if ((lineOffset & 1) != 0)
				{
					graphics.drawLine(0, barY + i, barW, barY + i);
				}
				else
				{
					graphics.drawLine(GameView.screenWidth - barW, barY + i, GameView.screenWidth, barY + i);
				}
				lineOffset++ ;
			}
		}
		if (!menuClosed)
		{
			graphics.setClip(0, barY + 5, (((GameView.screenWidth * easedSlide) >> 8)), (((GameView.screenHeight * 128) >> 8) - 10));
		}
		else
		{
			graphics.setClip(GameView.screenWidth - ((((GameView.screenWidth * easedSlide) >> 8))), barY + 5, (((GameView.screenWidth * easedSlide) >> 8)), (((GameView.screenHeight * 128) >> 8) - 10));
		}
		if (menuTextLines != null)
		{
			if (menuKind == 0)
			{
				TextRenderer.setFontStyle(128);
				TextRenderer.setFontStyle(129);
				TextRenderer.drawWrappedLines(graphics, menuTextLines, menuLineWidths, menuLineHeight - 10, barY + 5 + 10, menuWidth, (GameView.screenHeight >> 1) - 20, -(menuScroll >> 8), 0, false, 10000);
				if ((GameView.screenHeight >> 1) - 20 < menuLineWidths.length * TextRenderer.getLineHeight())
				{
					// The arrows are shown when the text is taller than the area; phase =
					// (frameCount%5)>>1 bobs them by 0-2 px.
					int phase = GameView.frameCount % 5 >> 1;
					int arrowY = barY + 5 + (GameView.screenHeight >> 1) - 10;
					graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
					graphics.setColor(0xFFFFFF);
					graphics.fillTriangle((GameView.screenWidth >> 1) - 8, arrowY + 5 + phase, (GameView.screenWidth >> 1) - 2, arrowY + 5 + phase, (GameView.screenWidth >> 1) - 5, arrowY + 9 + phase);
					graphics.fillTriangle((GameView.screenWidth >> 1) + 8, arrowY + 9 - phase, (GameView.screenWidth >> 1) + 2, arrowY + 9 - phase, (GameView.screenWidth >> 1) + 5, arrowY + 5 - phase);
					graphics.setColor(0xFFFFFF);
					graphics.fillTriangle((GameView.screenWidth >> 1) - 8, arrowY + 5 + phase, (GameView.screenWidth >> 1) - 2, arrowY + 5 + phase, (GameView.screenWidth >> 1) - 5, arrowY + 9 + phase);
					graphics.fillTriangle((GameView.screenWidth >> 1) + 8, arrowY + 9 - phase, (GameView.screenWidth >> 1) + 2, arrowY + 9 - phase, (GameView.screenWidth >> 1) + 5, arrowY + 5 - phase);
				}
			}
			if (menuKind == 2)
			{
				barY = GameView.screenHeight >> 1;
				graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
				TextRenderer.setFontStyle(128);
				int top = 10 + TextRenderer.getLineHeight() + 5;
				TextRenderer.setFontStyle(128);
				TextRenderer.setFontStyle(129);
				TextRenderer.drawWrappedLines(graphics, menuTextLines, menuLineWidths, menuLineHeight - 3, top + 0 + 0 + 10, menuWidth, (GameView.screenHeight >> 1) - 20, -(menuScroll >> 8), 0, false, 10000);
				if ((GameView.screenHeight >> 1) - 20 < menuLineWidths.length * TextRenderer.getLineHeight())
				{
					int phase = GameView.frameCount % 5 >> 1;
					int arrowY = top + 0 + 0 + 6 + (GameView.screenHeight >> 1) - 10;
					graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
					graphics.setColor(0xFFFFFF);
					graphics.fillTriangle((GameView.screenWidth >> 1) - 8, arrowY + 5 + phase, (GameView.screenWidth >> 1) - 2, arrowY + 5 + phase, (GameView.screenWidth >> 1) - 5, arrowY + 9 + phase);
					graphics.fillTriangle((GameView.screenWidth >> 1) + 8, arrowY + 9 - phase, (GameView.screenWidth >> 1) + 2, arrowY + 9 - phase, (GameView.screenWidth >> 1) + 5, arrowY + 5 - phase);
				}
			}
			// Kind 1 re-encodes its text on every frame it is drawn.
			if (menuKind == 1)
			{
				menuWidth = GameView.screenWidth - 20;
				menuLineHeight = 10;
				menuTextLines = TextRenderer.encodeGlyphs(ResourceManager.getMenuText(0 + menuIndex));
				menuLineWidths = TextRenderer.wrapText(menuTextLines, ResourceManager.getMenuText(0 + menuIndex), menuWidth);
				TextRenderer.setFontStyle(129);
				TextRenderer.drawWrappedLines(graphics, menuTextLines, menuLineWidths, menuLineHeight, barY + 5, menuWidth, (GameView.screenHeight >> 1) - 10, -(menuScroll >> 8), 0, false, 10000);
			}
		}
		// Side-banner frames 1 and 2 sit in the bottom-left and bottom-right corners.
		if (MenuScreen.sideBanners != null)
		{
			graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
			int b1 = MenuScreen.sideBanners.getFrameHeight(1);
			int y1 = GameView.screenHeight - b1;
			MenuScreen.sideBanners.draw(graphics, 1, y1, 1, false);
			int b2 = MenuScreen.sideBanners.getFrameHeight(2);
			int w2 = MenuScreen.sideBanners.getFrameWidth(2);
			int x2 = GameView.screenWidth - w2;
			int y2 = GameView.screenHeight - b2;
			MenuScreen.sideBanners.draw(graphics, x2, y2, 2, false);
		}
	}

	/**
	 * Rebuilds the pool and advances levelInWorld, moving to the next non-empty world once the
	 * world's count is reached. Past the last world it ends the game, returns to the menu and
	 * resets the save. Otherwise it loads the level, recreates the emitter, saves, and snaps the
	 * camera to Kane.
	 */
	private static void nextLevel()
	{
		loadingLevel = true;
		GameView.flushFrame();
		clearScene();
		sceneNodes = null;
		System.gc();
		sceneNodes = new GameObject[96];
		createNodes();
		heroIndex = -1;
		System.out.println("currentLevel: " + levelInWorld);
		levelInWorld++;
		gameOver = false;
		loadingLevel = false;
		// E.g. at world 1, level 2, levelInWorld becomes 3, which equals levelsPerWorld[1], so the
		// world advances and the while loop skips worlds 2 and 3 to reach 4.
		if (levelsPerWorld[worldIndex] <= levelInWorld)
		{
			levelInWorld = 0;
			worldIndex++;
			if (worldIndex >= levelsPerWorld.length)
			{
				gameFinished = true;
				GameView.flushFrame();
				MenuScreen.requestMenu(32771, false);
				gameOver = true;
				currentState = 3;
				GameView.gameState = GameView.STATE_MENU;
				worldIndex = 0;
				levelInWorld = 0;
				System.out.println("back to menu!!! && endgame");
				ResourceStore.resetSaveGame();
				ResourceStore.writeSaveGame();
				return;
			}
			while (levelsPerWorld[worldIndex] == 0)
			{
				worldIndex++;
			}
			GameView.loadGameWorld();
			System.out.println("load new world!");
			// From world 2 on, Character globals and ammo are reset.
			if (worldIndex >= 2)
			{
				Character.resetGlobals();
				ammoLeft = 500;
			}
		}
		if (!gameOver)
		{
			System.out.println("load map: " + worldIndex + " , " + levelInWorld);
			loadLevel(worldIndex, levelInWorld);
			createEffectsNode();
			saveGame();
			if (sceneNodes != null && sceneNodes[kaneIndex] != null)
			{
				setCameraPos(sceneNodes[kaneIndex].position);
				setCameraPos(sceneNodes[kaneIndex].position);
			}
			cameraDirection = 1;
			updateCamera();
			currentState = 0;
		}
	}

	/**
	 * Save slots: 0 holds the marker 1, 1 the world, 2 the level, 3 whether the second weapon is
	 * unlocked, 4 the ammo and 5 unlockedCount. Saving happens after the level is loaded, so the
	 * stored level is the one just entered.
	 */
	private static void saveGame()
	{
		ResourceStore.saveGameValues[0] = 1;
		ResourceStore.saveGameValues[1] = worldIndex;
		ResourceStore.saveGameValues[2] = levelInWorld;
		ResourceStore.saveGameValues[3] = Character.weaponUnlocked[1] ? 1 : 0;
		ResourceStore.saveGameValues[4] = ammoLeft;
		ResourceStore.saveGameValues[5] = ResourceManager.unlockedCount;
		ResourceStore.writeSaveGame();
		System.out.print("GAME SAVED!");
	}

	/**
	 * Reads the slots written by saveGame; the selected weapon resets to 0 and only weapon entry 1
	 * is restored.
	 */
	public final static void loadGame()
	{
		ResourceStore.readSaveGame();
		worldIndex = ResourceStore.saveGameValues[1];
		levelInWorld = ResourceStore.saveGameValues[2];
		Character.selectedWeapon = 0;
		Character.weaponUnlocked[1] = ((ResourceStore.saveGameValues[3] & 1) != 0);
		ammoLeft = ResourceStore.saveGameValues[4];
		ResourceManager.unlockedCount = ResourceStore.saveGameValues[5];
		System.out.print("GAME LOADED!");
	}

	/**
	 * Releases every node, drops the pool and the level arrays, and zeroes the dependency words so
	 * that the next level starts with no flags.
	 */
	private static void clearScene()
	{
		if (sceneNodes != null)
		{
			for (int i = 0; i < sceneNodes.length; i++)
			{
				if (sceneNodes[i] != null)
				{
					sceneNodes[i].release();
					sceneNodes[i] = null;
				}
			}
			sceneNodes = null;
		}
		tileMap = null;
		sortedIndices = null;
		actorData = null;
		triggerData = null;
		eventData = null;
		dependencyFlags = 0;
		previousDependencyFlags = 0;
		dependencyChange = 0;
		System.gc();
	}

	/**
	 * With dead true, play freezes in state 5 and menu 9 is requested, unless the game is paused
	 * or in transition. With dead false the current level restarts: levelInWorld is lowered so
	 * that nextLevel raises it back (e.g. 2 to 1 to 2), and then the ammo, the fade and the
	 * previous state are restored.
	 */
	public final static void setHeroDead(boolean dead)
	{
		System.out.println("KGame.setHeroDead()");
		if (dead)
		{
			if (currentState != 2 && MenuScreen.transitionProgress == 0)
			{
				System.out.println("KGame.setHeroDead()");
				nextState = 5;
				previousState = currentState;
				currentState = nextState;
				MenuScreen.requestMenu(9, false);
			}
		}
		else
		{
			levelInWorld--;
			nextLevel();
			ammoLeft = 500;
			if (deathPending)
			{
				ResourceManager.unlockedCount--;
				deathPending = false;
			}
			fadeAmount = GameView.screenHeight >> 1;
			nextState = previousState;
			currentState = previousState;
		}
	}

	/**
	 * Insertion sort of the live Characters by type (attribute 0), ascending, packed into slots
	 * from 40 upward; the slots past them are emptied. The stored slot indices (state[11] is a
	 * node's own slot) move with their nodes.
	 */
	private static void sortNodes()
	{
		System.out.println("sort");
		Character[] actors = new Character[40];
		int count = 0;
		int out = 0;
		for (int i = spawnStart; i < spawnStart + 40; i++)
		{
			if (sceneNodes[i] != null && sceneNodes[i].state != null)
			{
				count++ ;
				actors[out++] = ((Character)sceneNodes[i]);
			}
		}
		if (actors.length > 1)
		{
			for (int i = 1; i < count; i++ )
			{
				Character cur = actors[i];
				int j;
				for (j = i; j > 0 && cur.state[0] < actors[j - 1].state[0]; j-- )
				{
					actors[j] = actors[j - 1];
				}
				actors[j] = cur;
			}
		}
		// newSlot maps each old slot 0-79 to its new slot, and slots that are not live Characters
		// map to themselves. E.g. live nodes at 41 (type 5) and 45 (type 0) move to 41 and 40, so
		// newSlot[45] = 40 and a kaneIndex of 45 becomes 40.
		int[] newSlot = new int[spawnStart + 40];
		for (int i = 0; i < newSlot.length; i++ )
		{
			newSlot[i] = i;
		}
		for (int i = 0; i < count; i++ )
		{
			newSlot[actors[i].state[11]] = spawnStart + i;
		}
		int k = 0;
		// actors is null past count, which empties the slots after the live ones.
		for (int i = 0; i < 40; i++ )
		{
			sceneNodes[spawnStart + i] = actors[k++];
		}
		kaneIndex = movedSlot(newSlot, kaneIndex);
		lynchIndex = movedSlot(newSlot, lynchIndex);
		heroIndex = movedSlot(newSlot, heroIndex);
		controlledIndex = movedSlot(newSlot, controlledIndex);
		cameraTargetIndex = movedSlot(newSlot, cameraTargetIndex);
		// Slot references stored in state[29] and state[30] are remapped too, and -1 stays -1.
		for (int i = 0; i < count; i++ )
		{
			actors[i].state[11] = spawnStart + i;
			actors[i].state[29] = movedSlot(newSlot, actors[i].state[29]);
			actors[i].state[30] = movedSlot(newSlot, actors[i].state[30]);
		}
	}

	/**
	 * Translates a slot through the table; values outside it, such as -1 or the effect slots
	 * 80-95, pass through unchanged.
	 */
	private static int movedSlot(int[] newSlot, int slot)
	{
		return slot >= 0 && slot < newSlot.length ? newSlot[slot] : slot;
	}

	/**
	 * Finds the nearest Character in slots 40-79 with a type from 2 to 10 and team 1 in the same
	 * tile row as pos; because the rows match, the distance is in effect horizontal. Returns -1 if
	 * there is none.
	 */
	public static int findNearestEnemy(int[] pos)
	{
		int bestDist = Integer.MAX_VALUE;
		int best = -1;
		for (int i = 40; i < 80; i++ )
		{
			if (sceneNodes[i] != null && sceneNodes[i].position != null && sceneNodes[i].state != null && sceneNodes[i].state[0] > 1 && sceneNodes[i].state[0] < 11 && sceneNodes[i].team == 1 && sceneNodes[i].position[1] >> 8 == pos[1] >> 8)
			{
				int dist = TextRenderer.approxDistance(pos[0], pos[1] >> 8, sceneNodes[i].position[0], sceneNodes[i].position[1] >> 8);
				if (bestDist > dist)
				{
					best = i;
					bestDist = dist;
				}
			}
		}
		return best;
	}

	/**
	 * Marks Characters of type 2 to 10, except type 8, by setting state[34] to 1; findActorOfType
	 * skips marked Characters.
	 */
	public static void markEnemies()
	{
		for (int i = 40; i < 80; i++)
		{
			if (sceneNodes[i] != null && sceneNodes[i].position != null && sceneNodes[i].state != null && sceneNodes[i].state[0] > 1 && sceneNodes[i].state[0] < 11 && sceneNodes[i].state[0] != 8)
			{
				((Character)sceneNodes[i]).state[34] = 1;
			}
		}
	}

	/**
	 * Returns the first unmarked Character of the given type whose rectangle overlaps go's, or -1.
	 */
	private static int findActorOfType(GameObject go, int type)
	{
		for (int i = 40; i < 80; i++ )
		{
			if (sceneNodes[i] != null && sceneNodes[i].position != null && sceneNodes[i].state != null && sceneNodes[i].state[0] == type && ((Character)sceneNodes[i]).state[34] == 0)
			{
				if (TextRenderer.rectsOverlap(go.position, go.attackRect, sceneNodes[i].position, sceneNodes[i].attackRect))
				{
					return i;
				}
			}
		}
		return -1;
	}

	// clears an overlay tile and spreads to neighbouring overlay tiles, deferring after a few steps
	public static void spawnHitEffects(int tx, int ty)
	{
		// A pending tile blocks a new spread.
		if (pendingTile[0] != 0 || pendingTile[1] != 0)
		{
			return;
		}
		int[][] dirs =
		{
			{ -1, 0 }, { 0, 1 }, { 1, 0 }, { 0, -1 }, { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 }, { 0, -2 }, { -1, -2 }, { 1, -2 }
		};
		// Only tiles with a non-zero high byte react, and the high byte replaces the tile, e.g.
		// 0x0312 becomes 0x0003. Since nextInt()%10 lies in -9..9, clears with a remainder above
		// -3 emit a particle, using preset 16 when a second remainder is positive and preset 17
		// otherwise.
		if (tx >= 0 && tx < worldWidth && ty >= 0 && ty < worldHeight && (tileMap[tx + ty * worldWidth] & 0xFF00) != 0)
		{
			tileMap[tx + ty * worldWidth] = (short) ((tileMap[tx + ty * worldWidth] & 0xFF00) >> 8);
			if (Main.random.nextInt() % 10 > -3)
			{
				int[] origin =
				{
					tx << tileShiftBig, ty << tileShiftBig
				};
				if (Main.random.nextInt() % 10 > 0)
				{
					((ParticleEmitter)sceneNodes[effectsIndex]).emit(origin[0] + ((Main.random.nextInt() % 16) << tileShift) + (ParticleEmitter.getX(21) >> 1), origin[1] - ParticleEmitter.getX(21) + ((Main.random.nextInt() % 16) << tileShift), 0, 0, 10, 16, Math.abs(Main.random.nextInt() % 10), 0);
				}
				else
				{
					((ParticleEmitter)sceneNodes[effectsIndex]).emit(origin[0] + ((Main.random.nextInt() % 16) << tileShift) + (ParticleEmitter.getX(21) >> 1), origin[1] - ParticleEmitter.getX(21) + ((Main.random.nextInt() % 16) << tileShift), 0, 0, 10, 17, Math.abs(Main.random.nextInt() % 10), 0);
				}
			}
			// spreadStepCount is post-incremented, so the first two clears recurse at once. From
			// the third on, the first neighbour with an overlay is stored in pendingTile and this
			// call returns; the pending-tile guard then stops the outer calls, and updateNodes
			// resumes the spread on the next frame.
			if (spreadStepCount++ > 1)
			{
				for (int i = 0; i < dirs.length; i++ )
				{
					int nx = tx + dirs[i][0];
					int ny = ty + dirs[i][1];
					if (nx >= 0 && nx < worldWidth && ny >= 0 && ny < worldHeight && (tileMap[nx + ny * worldWidth] & 0xFF00) != 0)
					{
						pendingTile[0] = nx;
						pendingTile[1] = ny;
						return;
					}
				}
			}
			// The neighbours are the 8 tiles around this one plus three tiles two rows up.
			for (int i = 0; i < dirs.length; i++ )
			{
				spawnHitEffects(tx + dirs[i][0], ty + dirs[i][1]);
			}
		}
	}

	/**
	 * Health bars are half the width times current over maximum (state 16/17). Kane's grows
	 * from the left and Lynch's from the right. The ammo line is full width at ammoLeft 1000.
	 */
	private static final void renderHud(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, GameView.screenHeight - bottomBarHeight, GameView.screenWidth, bottomBarHeight);
		g.setColor(0x444444);
		g.fillRect(2, GameView.screenHeight - bottomBarHeight + 2, (GameView.screenWidth - 4) >> 1, barSegmentHeight - 4);
		g.fillRect(((GameView.screenWidth + 4) >> 1), GameView.screenHeight - bottomBarHeight + 2, (GameView.screenWidth - 4) >> 1, barSegmentHeight - 4);
		g.fillRect(2, GameView.screenHeight - barLineHeight - 1, GameView.screenWidth - 10, barLineHeight - 2);
		g.setColor(0xC62127);
		// E.g. a width of 240 gives a half width of 118, so Kane at 50 of 100 draws 59 px from the
		// left; Lynch's bar is anchored at the right edge.
		g.fillRect(2, GameView.screenHeight - bottomBarHeight + 2, (((GameView.screenWidth - 4) >> 1) * sceneNodes[kaneIndex].state[16] / sceneNodes[kaneIndex].state[17]), barSegmentHeight - 4);
		int lynchW = (((GameView.screenWidth - 4) >> 1) * sceneNodes[lynchIndex].state[16] / sceneNodes[lynchIndex].state[17]);
		g.fillRect(GameView.screenWidth - lynchW, GameView.screenHeight - bottomBarHeight + 2, lynchW, barSegmentHeight - 4);
		g.setColor(0xF92626);
		g.fillRect((((GameView.screenWidth - 4) >> 1) * sceneNodes[kaneIndex].state[16] / sceneNodes[kaneIndex].state[17]), GameView.screenHeight - bottomBarHeight + 2, 2, barSegmentHeight - 4);
		g.fillRect(GameView.screenWidth - lynchW, GameView.screenHeight - bottomBarHeight + 2, 2, barSegmentHeight - 4);
		// The colour of the ammo line depends on Kane's state[28]: grey for weapon 0, blue
		// otherwise. A width of 240 with ammo at 500 gives 115 px.
		if (sceneNodes[kaneIndex].state[28] == 0)
		{
			g.setColor(0x656565);
			g.fillRect(2, GameView.screenHeight - barLineHeight - 1, (GameView.screenWidth - 10) * ammoLeft / 1000, barLineHeight - 2);
			g.setColor(0x888888);
			g.fillRect(2 + (GameView.screenWidth - 10) * ammoLeft / 1000, GameView.screenHeight - barLineHeight - 1, 2, barLineHeight - 2);
		}
		else
		{
			g.setColor(0x6591A4);
			g.fillRect(2, GameView.screenHeight - barLineHeight - 1, (GameView.screenWidth - 10) * ammoLeft / 1000, barLineHeight - 2);
			g.setColor(0x69B4D7);
			g.fillRect(2 + (GameView.screenWidth - 10) * ammoLeft / 1000, GameView.screenHeight - barLineHeight - 1, 2, barLineHeight - 2);
		}
		g.setColor(0xFFFFFF);
		g.fillTriangle(GameView.screenWidth - 8, GameView.screenHeight - barLineHeight - 1, GameView.screenWidth - 3, GameView.screenHeight - barLineHeight - 1, GameView.screenWidth - 6, GameView.screenHeight - 2);
		TextRenderer.setFontStyle(129);
		TextRenderer.drawString(g, 2, GameView.screenHeight - bottomBarHeight + 2, ResourceManager.getMenuText(21));
		TextRenderer.drawString(g, GameView.screenWidth - TextRenderer.stringWidth(ResourceManager.getMenuText(22)) - 3, GameView.screenHeight - bottomBarHeight + 2, ResourceManager.getMenuText(22));
	}

	/**
	 * Weapon dial: a half disc highlights the selected entry, starting at selectedWeapon*180-90
	 * degrees, so 0 lights the right half and 1 the left half. Icons use frame i+1 when unlocked
	 * and 3+i otherwise, placed at +10 and -25 px.
	 */
	private static final void renderPauseOverlay(Graphics g)
	{
		TextRenderer.setFontStyle(129);
		g.setColor(0);
		g.fillArc(GameView.centerX - 35, GameView.centerY - 35, 70, 70, 0, 360);
		g.setColor(0x69B4D7);
		g.fillArc(GameView.centerX - 34, GameView.centerY - 34, 68, 68, Character.selectedWeapon * 180 - 90, 180);
		int[][] icons =
		{
			{ 20, -8 }, { -50, -8 }
		};
		for (int i = 0; i < icons.length; i++ )
		{
			if (Character.weaponUnlocked[i])
			{
				actorSprites.draw(g, GameView.centerX + (icons[i][0] >> 1), GameView.centerY + (icons[i][1] >> 1), i + 1, false);
			}
			else
			{
				actorSprites.draw(g, GameView.centerX + (icons[i][0] >> 1), GameView.centerY + (icons[i][1] >> 1), 3 + i, false);
			}
		}
		g.setColor(0);
		g.fillArc(GameView.centerX - 7, GameView.centerY - 7, 15, 15, 0, 360);
		g.setColor(0x444444);
		g.fillArc(GameView.centerX - 4, GameView.centerY - 4, 9, 9, 0, 360);
	}

}
