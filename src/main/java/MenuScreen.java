/*
 * Runs the game's menu screens: a table of menu rows drives layout, keyboard navigation, animated
 * transitions and drawing, and item activation changes settings or moves to another menu or game
 * state. Callers run initialize once, then call update and render each frame; every other method
 * is reached from those three. A switch goes through requestMenu, which only records the target
 * id; update then fades the current menu out over several frames, saves the selection and the way
 * back, writes changed settings, calls prepareMenu for the new menu and fades it in. Ids with bit
 * 0x8000 set are game-state switches rather than menus; they get no layout and no fade-in.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
	/**
	 * Width of the white box behind each item; render centers it with (screenWidth - itemWidth) >>
	 * 1, which leaves a 10 pixel margin on each side.
	 */
	private static final int itemWidth = GameView.screenWidth - 20;
	
	// Each entry: width, y (both scaled by screen height >> 8), flags, headline string id (-1: none), item ids...
	private static int[][] menuData =
	{
		// 0: main
		{
			112,
			112,
			0x47B1,
			-1,
			5,
			7,
			6,
			9,
			8
		},
		
		// 1: continue saved game or start a new one
		{
			112,
			80,
			0xcf01,
			26,
			24,
			23
		},
		
		// 2: settings
		{
			112,
			2*GameView.screenHeight/5,
			0x4f25,
			7,
			49153,
			49154,
			20
		},
		
		// 3: text page
		{
			160,
			48,
			0x1802,
			6,
			10
		},
		
		// 4: text page with version
		{
			160,
			48,
			0x1802,
			9,
			0,
			32772,
			4
		},
		
		// 5: pause
		{
			176,
			48,
			0x4C41,
			28,
			16,
			7,
			17
		},
		
		// 6: yes/no question
		{
			112,
			64,
			0x4F01,
			18,
			3,
			2
		},
		
		// 7: language selection, built in initialize()
		null,
		
		// 8: sound setting question
		{
			112,
			48,
			0x4C01,
			19,
			2,
			3
		},
		
		// 9: yes/no question
		{
			160,
			64,
			0x1C401,
			25,
			2,
			3
		},
		
		// 10: confirm new game
		{
			112,
			96,
			0xcc01,
			27,
			2,
			3
		},
		
		// 11: in-game settings
		{
			144,
			2*GameView.screenHeight/5,
			0x4f25,
			7,
			49153,
			49154
		},
        
        // 12: exit to menu?
        {
            112,
            2*GameView.screenHeight/5,
            0x4f05,
            29,
            3,
            2
        }
	};

    /**
     * Set only by setMoreGames; activateItem ignores main menu item 34 while it is false.
     */
    public static boolean moreGamesEnabled = false;
    /**
     * The two main menu rows that setMoreGames puts into menuData[0]: row 1 is row 0 with item 34
     * added before item 8. prepareMenu reads itemCount from the row length, so the swap takes
     * effect the next time menu 0 is prepared.
     */
    public static int[][] menuDataAlt = 
    {
        {
            112,
            112,
            0x47B1,
            -1,
            5,
            7,
            6,
            9,
            8
        },
        {
            112,
            112,
            0x47B1,
            -1,
			5,
			7,
			6,
			9,
            34,
            8
        }
    };
    
    /**
     * Header for the language menu row that initialize builds: the two scaled sizes, the flags and
     * the headline id. Its flags include 0x8, which makes update apply a changed language when
     * this menu is left, and 0x1, which makes its items selectable.
     */
    private static final int[] extraMenuEntry = {160, 48, 19465, 20};
    /**
     * Item index last selected in each menu, indexed by menu id. update writes it when a menu is
     * left and reads it back when a request passes restoreSavedSelection true.
     */
    private static int[] savedSelections = new int[menuData.length];
    /**
     * For each menu id, the menu that led to it, or -1 if none is recorded; goBack follows this
     * link.
     */
    private static int[] returnMenuIds = new int[menuData.length];
    /**
     * Set by goBack so that the next switch stores neither the selection nor the return link.
     * Without it, going back would make the parent's return link point at the child it came from.
     */
    private static boolean skipSave = false;
    /**
     * Id of the menu on screen. Bit 0x8000 marks a state switch with nothing to draw; initialize
     * sets it to 32768 so that its first request differs and starts a transition.
     */
    public static int currentMenu;
    private static int requestedMenu;
    /**
     * Transition counter from 0 to 256 in steps of 32. It rises while the old menu closes, stays
     * at 256 for the switch, then falls while the new menu opens; requestMenu accepts requests
     * only while it is 0.
     */
    public static int transitionProgress;
    /**
     * Eased form of transitionProgress that drawing uses: 0 is fully open, and 256 collapses the
     * banners, the menu box and the clips to nothing.
     */
    private static int fadeLevel;
    /**
     * True while the old menu is closing and false while the new one opens; render blends the
     * backdrop and banner colors only while it is false.
     */
    private static boolean transitioning;
    /**
     * Set by requestMenu and used by update after the switch to choose between the saved selection
     * and item 0.
     */
    private static boolean restoreSelection;
    /**
     * Set when a closing settings menu has changed values; the next update writes them before
     * doing anything else.
     */
    private static boolean pendingSettingsWrite = false;
    private static int itemCount;
    private static int menuFlags;
    /**
     * Menu box height in pixels, scaled from row field 0. When a flag 0x20 menu fits, prepareMenu
     * shrinks it to the content height.
     */
    private static int menuHeight;
    /**
     * Top of the item list in pixels, scaled from row field 1 by screenHeight >> 8.
     */
    private static int menuY;
    private static int maxItemWidth;
    /**
     * Total pixel height of all items, or of the wrapped text on a text page, without the spacing
     * after the last line.
     */
    private static int contentHeight;
    /**
     * Current scroll in whole pixels; a negative value pushes short content down so that it is
     * centered in the box.
     */
    private static int scrollOffset;
    /**
     * Scroll in 8.8 fixed point; update eases it toward targetScroll, and scrollOffset is its
     * integer part.
     */
    private static int scrollPosition;
    /**
     * Scroll destination in 8.8 fixed point. Selectable menus recompute it each update from the
     * cursor; text pages move it with the keys.
     */
    private static int targetScroll;
    private static int selectedIndex;
    private static int cursorY;
    private static int highlightColor;
    /**
     * Position in a 0 to 512 cycle that update folds into a 0 to 256 to 0 triangle for the
     * highlight pulse; it is reset to -160 at each switch, which holds the highlight at its base
     * color for a while.
     */
    private static int pulsePhase;
    private static int minScroll;
    private static int maxScroll;
    /**
     * Scroll bar length proportional to the visible share of the content; scrollTrack is the
     * length it moves along.
     */
    private static int scrollThumb;
    private static int scrollTrack;
    private static int[] headlineText;
    /**
     * Encoded glyphs per item; on a text page, [0] holds the whole encoded text and [1] its
     * line-wrap data.
     */
    private static int[][] itemTexts;
    /**
     * Per-item countdown that staggers the items as they appear: each starts 32 higher than the
     * one before, drops by 32 each render, and the item is drawn only below 128.
     */
    private static int[] itemFade;
    private static AnimatedSprite topBanner;
    public static AnimatedSprite sideBanners;

    /**
     * Builds the language menu once, clears all return links, starts the first transition and
     * loads the two banner sprites. It must run before update or render, since both use the
     * sprites and the layout that the first switch prepares.
     */
    public static void initialize()
    {
        System.out.println("KMenu.initialize()");
        // Row 7 holds the extraMenuEntry header followed by one item per language; id 0x8100 |
        // index is resolved to the language name by getItemText. The null check keeps a second
        // initialize from building it again.
        if (menuData[7] == null)
        {
            menuData[7] = new int[extraMenuEntry.length + ResourceManager.languageCount()];
            int pos = 0;
            for (int i = 0; i < extraMenuEntry.length; ++i)
                menuData[7][pos++] = extraMenuEntry[i];
            for (int j = 0; j < ResourceManager.languageCount(); ++j)
                menuData[7][pos++] = 33024 | j;
        }
        for (int k = 0; k < returnMenuIds.length; ++k)
            returnMenuIds[k] = -1;
        // requestMenu ignores requests while a transition runs, so the counter is cleared before
        // the first request below.
        transitionProgress = 0;
        maxItemWidth = 0;
        currentMenu = 32768;
        // With GameView.running set, the flow starts at language selection, whose activation leads
        // to the sound question (menu 8); otherwise it starts at the main menu.
        if (GameView.running)
        	requestMenu(7, false);
        else
        	requestMenu(0, false);
        topBanner = (AnimatedSprite)GameView.menuPak.getResource("I0");
        sideBanners = (AnimatedSprite)GameView.menuPak.getResource("I3");
    }

    /**
     * Releases only the top banner; sideBanners stays referenced.
     */
    public static void cleanup()
    {
        if (topBanner != null)
        {
            topBanner.release();
            topBanner = null;
        }
    }

    /**
     * Lays out the menu it is given after update has made it current: it drops the old texts,
     * encodes the headline and items, and derives heights and scroll limits. State ids (bit
     * 0x8000) only switch GameView state here and leave the layout untouched.
     */
    private static void prepareMenu(final int menu)
    {
        maxItemWidth = 0;
        if (itemTexts != null)
        {
            for (int i = 0; i < itemTexts.length; ++i)
                itemTexts[i] = null;
            itemTexts = null;
            itemFade = null;
        }
        headlineText = null;
        switch (menu)
        {
            // Three state ids are handled here: 32769 exits, 32770 enters the game and 32771
            // returns to the menu state. Other ids with bit 0x8000, such as 32768, change nothing
            // here.
            case 32769:
            	GameView.setState(GameView.STATE_EXIT, true);
                break;
            case 32770:
                GameView.setState(GameView.STATE_IN_GAME, true);
                break;
            case 32771:
            	System.out.println("stop muzak! MENU 1");
            	System.out.println("KMenu.prepareMenu(): Fooooo");
                GameView.setState(GameView.STATE_MENU, true);
                break;
        }
        
        // ids with 0x8000 set are state switches, not menus
        if ((menu & 0x8000) == 0x0)
        {
            System.out.println("KMenu.prepareMenu() - setup menu variables");
            // The first four row fields are header fields, so everything after them is an item id.
            itemCount = menuData[menu].length - 4;
            // Both sizes are row values scaled by screenHeight >> 8. Example: on a 320 pixel
            // screen, menu 6's value 112 becomes 320 * 112 >> 8 = 140 pixels.
            menuHeight = (GameView.screenHeight * menuData[menu][0] >> 8);
            menuY = (GameView.screenHeight * menuData[menu][1] >> 8);
            menuFlags = menuData[menu][2];
            if (itemCount > 0)
            {
                contentHeight = 0;
                scrollOffset = 0;
                if (menuData[menu][3] != -1)
                {
                	// Without a loaded language no headline is encoded, and render then skips it.
                	if(ResourceManager.isLanguageLoaded())
                	{
                		if ((menuFlags & 0x8000) == 0x0)
                		{
                            TextRenderer.setFontStyle(128);
                			headlineText = TextRenderer.encodeGlyphs(getItemText(menuData[menu][3]));
                		}
                		else
                		{
                            TextRenderer.setFontStyle(128);
                			headlineText = TextRenderer.encodeGlyphs(getItemText(menuData[menu][3]));
                			System.out.println("headline: " + getItemText(menuData[menu][3]));
                		}
                    }
                	else
                	{
                		headlineText = null;
                	}
                    
                }
                else
                {
                    headlineText = null;
                }
                // Flag 0x2 marks a text page whose items form one wrapped text; every other menu
                // gets one selectable line per item.
                if ((menuFlags & 0x2) == 0x0)
                {
                    itemTexts = new int[itemCount][];
                    itemFade = new int[itemCount];
                    TextRenderer.setFontStyle(128);
                    // Start value for the staggered appearance. Item 0 starts at 384 and first
                    // drops below 128 on the ninth render (384 - 9 * 32 = 96); each later item
                    // appears one frame after the one before.
                    int y = 384;
                    System.out.println("KMenu.prepareMenu(): menuNumItems=" + itemCount);
                    for (int k = 0; k < itemCount; ++k)
                    {
                        itemFade[k] = y;
                        itemTexts[k] = TextRenderer.encodeGlyphs(getItemText(menuData[menu][k + 4]));
                        // Each item takes one line plus 5 pixels of gap, and update uses the same
                        // step to place the cursor.
                        contentHeight += TextRenderer.getLineHeight() + 5;
                        int width;
                        if ((width = TextRenderer.totalWidth(itemTexts[k])) > maxItemWidth)
                            maxItemWidth = width;
                        y += 32;
                    }
                }
                else
                {
                    // text page: all items joined into one wrapped text
                    itemTexts = new int[2][];
                    
                    // The text page wraps to screenWidth - 30 in font style 129, the style render
                    // uses to draw it.
                    TextRenderer.setFontStyle(129);
                    String text = "";
                    for (int i = 0; i < itemCount; ++i)
                    	text += getItemText(menuData[menu][i + 4]);
                    itemTexts[0] = TextRenderer.encodeGlyphs(text);
                    itemTexts[1] = TextRenderer.wrapText(itemTexts[0], text, GameView.screenWidth - 30);
                    contentHeight += TextRenderer.measureHeight(itemTexts[1], 5) + 5;
                    System.out.println("KMenu.prepareMenu(): menuContentsHeight=" + contentHeight);
                }
            }
            
            // Removes the gap after the last line. A menu with no items ends up at -5.
            contentHeight -= 5;
            // Flag 0x20: content that fits shrinks the box to itself plus 12 pixels, and content
            // that does not gets a scroll range and a scroll bar derived over menuHeight - 4.
            if ((menuFlags & 0x20) != 0x0)
            {
                if (contentHeight < menuHeight)
                {
                    minScroll = (maxScroll = scrollOffset);
                    menuHeight = contentHeight + 12;
                    scrollOffset = 0;
                }
                else
                {
                    minScroll = 0;
                    maxScroll = contentHeight - menuHeight + 12;
                    scrollOffset = 0;
                    // Thumb length is box height times track length over content height. Example:
                    // box 140, content 280, track 136 gives 140 * 136 / 280 = 68.
                    scrollThumb = menuHeight * (menuHeight - 4) / contentHeight;
                    scrollTrack = menuHeight - 4;
                }
            }
            else if (contentHeight < menuHeight)
            {
                // Short content is centered by a fixed negative offset. Example: box 140 and
                // content 29 give -((140 - 29 - 12) >> 1) = -49, which pins both limits there so
                // it cannot scroll.
                minScroll = (maxScroll = (scrollOffset = -(menuHeight - contentHeight - 12 >> 1)));
            }
            else
            {
                minScroll = 0;
                maxScroll = contentHeight - menuHeight + 12;
                scrollOffset = 0;
                scrollThumb = menuHeight * (menuHeight - 8) / contentHeight;
                scrollTrack = menuHeight - 8;
                System.out.println("KMenu.prepareMenu(): menuContentsHeight=" + contentHeight);
                System.out.println("KMenu.prepareMenu(): menuHeight=" + menuHeight);
                System.out.println("KMenu.prepareMenu(): menuMaxContentY=" + maxScroll);
            }
            // On a text page the target starts equal to the position so that it opens without a
            // glide; selectable menus get a new target on every update anyway.
            scrollPosition = (scrollOffset << 8);
            if ((menuFlags & 0x2) != 0x0)
                targetScroll = scrollPosition;
        }
    }

    /**
     * Advances the menu by one frame. In order, it writes pending settings, moves the highlight
     * pulse, runs the close or open step of a transition (performing the switch at its middle) or
     * otherwise reads keys, and then eases the scroll.
     */
    public static void update()
    {
    	// Settings flagged at the end of the previous close are written here under a one-phase
    	// progress display.
    	if(pendingSettingsWrite)
    	{
    		pendingSettingsWrite = false;
    		
            ResourceStore.beginProgress(1, true, false, false);
        	ResourceStore.writeSettings();
        	ResourceStore.endProgress();
    	}
        if ((currentMenu & 0x8000) == 0x0)
        {
            // The phase gains 26 per update and wraps at 512; values above 256 fold back, so the
            // blend weight runs 0 to 256 and back.
            pulsePhase += 26;
            if (pulsePhase > 512)
                pulsePhase -= 512;
            int pulse = pulsePhase;
            if (pulsePhase > 256)
                pulse = 512 - pulsePhase;
            // Below 85, including the negative values right after a switch, the highlight keeps
            // the base color 85. From -160 it takes ten updates to reach 85.
            if (pulsePhase >= 85)
                highlightColor = TextRenderer.blendColor(85, 16711680, pulse);
            else
                highlightColor = 85;
        }
        
        
        // The closing half takes eight updates (8 * 32 = 256); the switch itself happens on the
        // update after the counter reaches 256.
        if (requestedMenu != currentMenu)
        {
            if (transitionProgress != 256)
            {
                transitioning = true;
                // At full close the fades are pinned at 256 and the pulse restarts. Menus with
                // flag 0x4 are then checked for changed settings so that the next update writes
                // them.
                if ((transitionProgress += 32) >= 256)
                {
                    transitionProgress = 256;
                    fadeLevel = 256;
                    pulsePhase = -160;
                    // Settings changes are only detected here. The write happens on the next
                    // update through pendingSettingsWrite, under a progress display.
                    if((menuFlags & 0x4) != 0)// save to the fs if any of the settings is gonna be changed
                    {	
                    	if(ResourceStore.hasSettingsChanged())
                    	{
                    		pendingSettingsWrite = true;
                    	}
                    }
                }
                else
                    fadeLevel = TextRenderer.cubicEase(transitionProgress);
            }
            else
            {
                // Middle of the transition: the old menu is still current, so its selection and
                // the link back to it are stored under the ids before currentMenu is replaced.
                transitioning = false;
                GameScene.gameFinished = false;
                if (!skipSave)
                {
                    if (currentMenu < savedSelections.length && currentMenu >= 0)
                        savedSelections[currentMenu] = selectedIndex;
                    if (requestedMenu < returnMenuIds.length && requestedMenu >= 0)
                        returnMenuIds[requestedMenu] = currentMenu;
                }
                skipSave = false;
                // Menus leaving with flag 0x8 apply a changed language and menus with 0x4 or 0x8
                // write changed settings; num counts these steps for the progress display.
                if ((currentMenu & 0x8000) == 0x0 && (menuData[currentMenu][2] & 0xc) != 0x0)
                {
                	int num = 0;
                    // settingValues[2] holds the chosen language index, set by the language menu's
                    // activation.
                    if ((menuData[currentMenu][2] & 0x8) != 0x0 && (ResourceManager.languageIndex != ResourceStore.settingValues[2]))
                    	num++;
                    if((menuData[currentMenu][2] & 0xc) != 0x0 && ResourceStore.hasSettingsChanged())
                    	num++;

                    if(num > 0)
                    {
                    	ResourceStore.beginProgress(num, true, false, false);
                    	if((menuData[currentMenu][2] & 0x8) != 0x0 && (ResourceManager.languageIndex != ResourceStore.settingValues[2]))
                    	{
                    		ResourceStore.beginPhase(1);
                    		ResourceManager.setLanguage(ResourceStore.settingValues[2]);
                    	}
                    	if((menuData[currentMenu][2] & 0xc) != 0x0 && ResourceStore.hasSettingsChanged())
                    	{
                    		ResourceStore.beginPhase(1);
                    		ResourceStore.writeSettings();
                    	}
                    	ResourceStore.endProgress();
                    }
                }
                // The new id becomes current before prepareMenu runs, so later reads of menuData
                // use its row.
                currentMenu = requestedMenu;
                prepareMenu(currentMenu);
                // A state id has nothing to show, so the counter drops straight to 0 and new
                // requests are accepted at once; a real menu keeps 256 and opens in the branch
                // below.
                if ((currentMenu & 0x8000) != 0x0)
                    transitionProgress = 0;
                // Only ordinary menu ids may arrive here with restoreSelection true; a 0x8000 id
                // would index past savedSelections. Every call that passes true in this file
                // passes an ordinary id.
                if (restoreSelection)
                    selectedIndex = savedSelections[currentMenu];
                else
                    selectedIndex = 0;
            }
        }
        else if (transitionProgress != 0)
        {
            // The opening half mirrors the closing half: 32 per update down to 0, with fadeLevel
            // eased from the counter.
            if ((transitionProgress -= 32) < 0)
            {
                transitionProgress = 0;
                fadeLevel = 0;
            }
            else
                fadeLevel = TextRenderer.cubicEase(transitionProgress);
        }
        else if ((currentMenu & 0x8000) == 0x0)
        {
            // Flag 0x1 marks selectable menus: two key masks move the cursor with wrap-around and
            // three activate the item with direction 0, 1 or -1, the last two used by left/right
            // option items.
            if ((menuFlags & 0x1) != 0x0)
            {
                // hasSavedNewFlag is used for navigation and hasSavedFlag for text page scrolling,
                // so a text page scrolls while its key stays down.
                if (TextRenderer.hasSavedNewFlag(32776))
                    if (++selectedIndex >= itemCount)
                        selectedIndex = 0;
                if (TextRenderer.hasSavedNewFlag(516))
                    if (--selectedIndex < 0)
                        selectedIndex = itemCount - 1;
                
                if (TextRenderer.hasSavedNewFlag(4144))
                    activateItem(0);
                if (TextRenderer.hasSavedNewFlag(8194))
                    activateItem(1);
                if (TextRenderer.hasSavedNewFlag(0x801))
                    activateItem(-1);
            }
            else if ((menuFlags & 0x2) != 0x0)
            {
                // 1280 in 8.8 fixed point is 5 pixels of target movement per update.
                if (TextRenderer.hasSavedFlag(32776))
                    targetScroll += 1280;
                if (TextRenderer.hasSavedFlag(516))
                    targetScroll -= 1280;
            }
            
            // The back key: menus without flag 0x40 step back (except menus 0 and 9), while flag
            // 0x40 menus, in the table only the pause menu 5, unpause and leave the menu through
            // 32768.
            if(TextRenderer.hasSavedNewFlag(0x40))
            {
                if((menuFlags & 0x40) == 0x0)
                {
                    if(currentMenu != 0 && currentMenu != 9)
                        goBack();
                }
            	else
                {
                    if(currentMenu != 9)
                    {
                        requestMenu(32768, false);
                        GameScene.setPaused(false);
                    }
                }
            }
            
        }
        
        // Scrolling runs every update for real menus, including during transitions.
        if ((currentMenu & 0x8000) == 0x0)
        {
            TextRenderer.setFontStyle(128);
            // The line height is read in font style 128, the style used to measure the items.
            int lineHeight = TextRenderer.getLineHeight();
            // Cursor offset of the selected line inside the content, using the same line-plus-5
            // step as prepareMenu.
            cursorY = selectedIndex * (lineHeight + 5);
            if ((menuFlags & 0x1) != 0x0)
                targetScroll = cursorY - (menuHeight - lineHeight >> 1) + 6 << 8;
            // The clamp keeps centered short menus pinned, because their minScroll and maxScroll
            // are equal.
            if (targetScroll < minScroll << 8)
                targetScroll = minScroll << 8;
            if (targetScroll > maxScroll << 8)
                targetScroll = maxScroll << 8;
            // Moves a quarter of the remaining distance each update (64/256). Example: 40 pixels
            // remaining is 10240 in 8.8, so the step is 2560, which is 10 pixels.
            scrollPosition += 64 * (targetScroll - scrollPosition) >> 8;
            scrollOffset = scrollPosition >> 8;
        }
    }

    /**
     * Draws the current menu: its banners, backdrop, headline, items or wrapped text, and scroll
     * arrows, all collapsed toward their middles by fadeLevel, then the loading or finished
     * overlay. Clipping is reset at several points because each element leaves its own clip set.
     */
    public static void render(final Graphics g)
    {
    	if(GameView.state == GameView.STATE_MENU)
    	{
            g.setColor(0);
            g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
    	}
        if ((currentMenu & 0x8000) == 0x0)
        {
            if ((menuFlags & 1024) != 0x0)
            {
                // Bottom-left banner (flag 0x400, frame 1). Example: frame height 40 at fadeLevel
                // 128 clips to a 20 pixel band offset 10 from the frame top. The clip applies only
                // while a transition runs.
                int frameHeight = sideBanners.getFrameHeight(1);
                int frameWidth = sideBanners.getFrameWidth(1);
                int x = 0;
                int y = GameView.screenHeight - frameHeight;
                // The banner clip shrinks toward its middle with fadeLevel.
                int clipHeight = frameHeight * (256 - fadeLevel) >> 8;
                int clipWidth = frameWidth * (256 - fadeLevel) >> 8;
                int clipOffset = frameHeight - clipHeight >> 1;
                if (transitionProgress > 0)
                {
                    g.setClip(x + 1, y + clipOffset, clipWidth, clipHeight);
                }
                sideBanners.draw(g, x + 1, y, 1, false);
            }
            // Bottom-right banner (flag 0x800, frame 2), drawn only while GameView.running is
            // false.
            if ((menuFlags & 2048) != 0x0 && !GameView.running)
            {
                int frameHeight = sideBanners.getFrameHeight(2);
                int frameWidth = sideBanners.getFrameWidth(2);
                int x = GameView.screenWidth - frameWidth;
                int y = GameView.screenHeight - frameHeight;
                int clipHeight = frameHeight * (256 - fadeLevel) >> 8;
                int clipWidth = frameWidth * (256 - fadeLevel) >> 8;
                int clipOffset = frameHeight - clipHeight >> 1;
                if (transitionProgress > 0)
                {
                    g.setClip(x, y + clipOffset, clipWidth, clipHeight);
                }
                sideBanners.draw(g, x, y, 2, false);
            }
            // Top banner (flag 0x80), centered at y 10. While the menu opens, a full-width band
            // behind it is filled with a color blended by transitionProgress.
            if ((menuFlags & 0x80) != 0x0)
            {
                int frameHeight = topBanner.getFrameHeight(1);
                int frameWidth = topBanner.getFrameWidth(1);
                int x = (GameView.screenWidth - frameWidth >> 1);
                int clipHeight = frameHeight * (256 - fadeLevel) >> 8;
                int clipOffset = frameHeight - clipHeight >> 1;
                if (transitionProgress > 0)
                {
                    if (!transitioning)
                    {
                        g.setColor(TextRenderer.blendColor(0, 16777215, transitionProgress));
                        g.fillRect(0, 10 + clipOffset, GameView.screenWidth, clipHeight);
                    }
                    g.setClip(x, 10 + clipOffset, GameView.screenWidth, clipHeight);
                }
                topBanner.draw(g, x, 10, 1, false);
            }
            
            // Top of the backdrop: the row's scaled y minus two lines and 5 pixels, leaving room
            // for the headline above the items.
            int boxTop = (GameView.screenHeight * menuData[currentMenu][1] >> 8) - (TextRenderer.getLineHeight() * 2 + 5);
            // Open part of the box; visibleOffset keeps it centered, so the box opens and closes
            // from its middle.
            int visibleHeight = (256 - fadeLevel) * menuHeight >> 8;
            int visibleOffset = menuHeight - visibleHeight >> 1;
            // Only these four menus get a filled backdrop band; during the opening half its color
            // is blended by transitionProgress.
            if (currentMenu == 9 || currentMenu == 5 || currentMenu == 11 || currentMenu == 12)
            {
                int color = 1052688;
                if (!transitioning)
                    color = TextRenderer.blendColor(1052688, 16777215, transitionProgress);
                g.setColor(color);
                g.setClip(0, boxTop + visibleOffset - TextRenderer.getLineHeight() * 2, GameView.screenWidth, visibleHeight + (TextRenderer.getLineHeight() * 4 + 5));
                g.fillRect(0, boxTop, GameView.screenWidth, menuHeight + (TextRenderer.getLineHeight() * 4 + 5));
            }
            // Text color blended toward 0 by transitionProgress.
            int color = TextRenderer.blendColor(11854574, 0, transitionProgress);
            int textTop = boxTop + TextRenderer.getLineHeight() * 2;
            g.setColor(color);
            int lines = 0;
            // The full-screen clip lets the headline draw outside the shrinking box.
            if (headlineText != null)
            {
                g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
				TextRenderer.setFontStyle(128);
				// Flag 0x8000 headlines are wrapped to screenWidth - 35 and drawn as several
				// lines; flag 0x10000 is passed on as the scroll argument, and menu 9 uses a
				// different position and size.
				if ((menuFlags & 0x8000) != 0x0)
                {
					int[] wrapedHeadLine;
                    // The count of wrapped lines is kept because it moves the items 10 pixels
                    // lower below.
                    lines = (wrapedHeadLine = TextRenderer.wrapText(headlineText, ResourceManager.getMenuText(menuData[currentMenu][3]), GameView.screenWidth - 35)).length;
                    boolean scroll = (menuFlags & 0x10000) != 0x0;
                    if(currentMenu == 9)
                    	TextRenderer.drawWrappedLines(g, headlineText, wrapedHeadLine, 10, textTop - TextRenderer.getLineHeight() * 2, GameView.screenWidth - 20, GameView.screenHeight * 5 / 10, textTop - TextRenderer.getLineHeight() * 2, 5, scroll, headlineText.length);
					else
						TextRenderer.drawWrappedLines(g, headlineText, wrapedHeadLine, 10, textTop - TextRenderer.getLineHeight() * 2 - wrapedHeadLine.length * 8, GameView.screenWidth - 15, GameView.screenHeight * 7 / 10, textTop - TextRenderer.getLineHeight() * 2, 5, scroll, headlineText.length);
                } 
                else if(currentMenu == 5 || currentMenu == 11 || currentMenu == 12)
                {
                	// Single-line headlines slide left as the menu closes, by fadeLevel squared
                	// over 65536. Example: screen 240 and text 100 wide centers at 70; at
                	// fadeLevel 256 the offset is 170, which moves the text fully off the left
                	// edge.
                	int slideOffset = ((GameView.screenWidth - TextRenderer.totalWidth(headlineText) >> 1) + TextRenderer.totalWidth(headlineText)) * fadeLevel * fadeLevel >> 16;
					TextRenderer.drawGlyphs(g, (GameView.screenWidth - TextRenderer.totalWidth(headlineText) >> 1) - slideOffset - 3, textTop - TextRenderer.getLineHeight(), headlineText);
                }
                else
                {
					int slideOffset = ((GameView.screenWidth - TextRenderer.totalWidth(headlineText) >> 1) + TextRenderer.totalWidth(headlineText)) * fadeLevel * fadeLevel >> 16;
					TextRenderer.drawGlyphs(g, (GameView.screenWidth - TextRenderer.totalWidth(headlineText) >> 1) - slideOffset - 3, textTop - TextRenderer.getLineHeight() * 2, headlineText);
                }
            }
            
            // Font for items and text: 0x1000 wins over 0x2000, which wins over 0x4000; with none
            // of them set, the style from the headline step stays.
            if ((menuFlags & 0x1000) != 0x0)
            {
                TextRenderer.setFontStyle(129);
            }
            else if ((menuFlags & 0x2000) != 0x0)
            {
                TextRenderer.setFontStyle(128);
            }
            else if ((menuFlags & 0x4000) != 0x0)
            {
                TextRenderer.setFontStyle(130);
            }
            
            // Clips the content to the open part of the box, with 4 extra pixels once it is taller
            // than 8; when it is 1 or less the zero height hides the content.
            if (visibleHeight > 1)
                g.setClip(0, 1 + textTop + visibleOffset, GameView.screenWidth, visibleHeight - 1 + (visibleHeight > 8 ? 4 : 0));
            else
                g.setClip(0, 1 + textTop + visibleOffset, GameView.screenWidth, 0);
            if ((menuFlags & 2) == 0)
            {
                // Scroll moves the list up; a wrapped headline pushes it 10 pixels lower.
                int itemY = menuY - scrollOffset + 6 + (lines > 0 ? 10 : 0);
                int lineHeight = TextRenderer.getLineHeight();
                int itemYOffset = 0;
                // Wrapped-headline menus move their items 30 pixels lower on screens taller than
                // 220, else 15, and re-clip to match.
                if ((menuFlags & 0x8000) != 0x0)
                {
                	if(GameView.screenHeight > 220)
                		itemYOffset = 30;
                	else
                		itemYOffset = 15;
                    if (visibleHeight > 1)
                        g.setClip(0, 1 + textTop + visibleOffset + itemYOffset, GameView.screenWidth, visibleHeight - 1 + (lines > 0 ? 10 : 0));
                    else
                        g.setClip(0, 1 + textTop + visibleOffset + itemYOffset, GameView.screenWidth, 0);
                }
                for(int i = 0; i < itemCount; ++i)
                {
                    int textX = (GameView.screenWidth - TextRenderer.totalWidth(itemTexts[i]) >> 1);
                    // The selection test has no effect, since the last test alone decides; every
                    // counter above 0 drops by 32 per render.
                    if ((itemFade[i] > 0 || selectedIndex == i) && itemFade[i] > 0)
                    {
                        itemFade[i] -= 32;
                        if (itemFade[i] < 0)
                            itemFade[i] = 0;
                    }
                    if (itemTexts[i] != null && itemFade[i] < 128)
                    {
                        // The highlight box is 2 pixels larger than the white box on every side
                        // and is drawn first, so it shows as a border.
                        int boxX = (GameView.screenWidth - itemWidth >> 1);
                        if(selectedIndex == i)
                        {
                            g.setColor(highlightColor);
                            g.fillRect(boxX - 2, itemY - 4 + itemYOffset, itemWidth + 4, 14);
                        }
                        g.setColor(0x00FFFFFF);
                        g.fillRect(boxX, itemY - 2 + itemYOffset, itemWidth, 10);
                        TextRenderer.drawGlyphsLimited(g, textX, itemY + itemYOffset - 1, itemTexts[i], 65535);
                    }
                    itemY += lineHeight + 5;
                }
                
                // scroll arrows
                if (menuHeight < itemCount * (lineHeight + 5))
                {
                    // bounce cycles 0, 0, 1, 1, 2 over five frames. The first triangle points down
                    // and moves down with it; the second points up and moves up.
                    int bounce = GameView.frameCount % 5 >> 1;
                    int arrowY = menuHeight + menuY + 3;
                    g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    g.setColor(0x00FFFFFF);
                    g.fillTriangle((GameView.screenWidth >> 1) - 8, 5 + bounce + arrowY, (GameView.screenWidth >> 1) - 2, 5 + bounce + arrowY, (GameView.screenWidth >> 1) - 5, 9 + bounce + arrowY);
                    g.fillTriangle((GameView.screenWidth >> 1) + 8, 9 - bounce + arrowY, (GameView.screenWidth >> 1) + 2, 9 - bounce + arrowY, (GameView.screenWidth >> 1) + 5, 5 - bounce + arrowY);
                }
                
            }
            else
            {
            	// The text page reuses the content clip set above, shrunk by 1 pixel at the top
            	// and bottom.
            	int clipY = g.getClipY();
            	int clipHeight = g.getClipHeight();
            	int textY = menuY;
            	g.setClip(0, clipY + 1, GameView.screenWidth, clipHeight - 2);
                TextRenderer.setFontStyle(129);
				// The page draws starting 6 pixels below its top, moved up by the scroll.
				TextRenderer.drawWrappedLines(g, itemTexts[0], itemTexts[1], 4, textY, GameView.screenWidth - 4, menuHeight, -(scrollOffset - 6), 5, false, itemTexts[0].length);
				
                // The arrows show when the wrapped lines are taller than the shrunk clip, and are
                // placed 3 pixels below it.
                g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
				// scroll arrows
				if(clipHeight - 2 < itemTexts[1].length * TextRenderer.getLineHeight())
				{
				    int bounce = GameView.frameCount % 5 >> 1;
				    int arrowY = clipY + clipHeight + 3;
				    g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
				    g.setColor(0x00FFFFFF);
				    g.fillTriangle((GameView.screenWidth >> 1) - 8, 5 + bounce + arrowY, (GameView.screenWidth >> 1) - 2, 5 + bounce + arrowY, (GameView.screenWidth >> 1) - 5, 9 + bounce + arrowY);
				    g.fillTriangle((GameView.screenWidth >> 1) + 8, 9 - bounce + arrowY, (GameView.screenWidth >> 1) + 2, 9 - bounce + arrowY, (GameView.screenWidth >> 1) + 5, 5 - bounce + arrowY);
				}
				
            }
        }
        
        // Both overlays cover the whole screen after the menu is drawn, so they hide it
        // completely.
        if (GameScene.loadingLevel)
        {
            g.setColor(0);
            g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            
            String loadingText = ResourceManager.getMenuText(1);
            g.setColor(0x00FFFFFF);
            TextRenderer.drawString(g, GameView.screenWidth - TextRenderer.stringWidth(loadingText) >> 1, GameView.screenHeight >> 1, loadingText);
            
        }
        if (GameScene.gameFinished)
        {
            g.setColor(0);
            g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            
            TextRenderer.setFontStyle(128);
            String finishedText = ResourceManager.getMenuText(33);
            g.setColor(0x00FFFFFF);
            TextRenderer.drawString(g, GameView.screenWidth - TextRenderer.stringWidth(finishedText) >> 1, GameView.screenHeight >> 1, finishedText);
            
        }
    }

    /**
     * Records the target menu or state id for update to switch to. Requests made during a
     * transition are dropped, because only a resting counter of 0 accepts them.
     */
    public static void requestMenu(final int menu, final boolean restoreSavedSelection)
    {
        if (transitionProgress == 0)
        {
        	restoreSelection = restoreSavedSelection;
            requestedMenu = menu;
            // Each accepted request advances the shared generator twice, so its later values
            // depend on how many menu switches happened.
            Main.random.nextInt();
            Main.random.nextInt();
        }
    }

    /**
     * Returns to the menu that led here, only while GameView.running is false and a link exists.
     * The selection saved there is restored, and skipSave keeps this step from rewriting the
     * links.
     */
    private static void goBack()
    {
        if (returnMenuIds[currentMenu] != -1 && !GameView.running)
        {
            skipSave = true;
            requestMenu(returnMenuIds[currentMenu], true);
        }
    }

    /**
     * Re-encodes only the items with bit 0x8000, whose text comes from current settings, so that
     * toggles show their new state. Indices match itemTexts only on list menus.
     */
    private static void refreshDynamicItems()
    {
        for (int i = 0; i < itemCount; ++i)
        {
            if ((menuData[currentMenu][i + 4] & 0x8000) != 0x0)
                itemTexts[i] = TextRenderer.encodeGlyphs(getItemText(menuData[currentMenu][i + 4]));
        }
    }

    /**
     * Acts on the selected item. Option items (bit 0x4000) go to applyOption with any direction;
     * every other item reacts only to direction 0, through the current menu's switch.
     */
    private static void activateItem(final int direction)
    {
        if ((currentMenu & 0x8000) != 0x0)
            return;
        final int item;
        // The option item ids here all also carry 0x8000, so their labels are built by getItemText
        // and refreshed after each change.
        if (((item = menuData[currentMenu][selectedIndex + 4]) & 0x4000) != 0x0)
        {
            applyOption(item, direction);
            return;
        }
        if(direction != 0)
        	return;
        switch (currentMenu)
        {
            case 0:
               	switch(item)
                {
                    case 5:
                        // A nonzero saveGameValues[0] offers continue or new game (menu 1);
                        // otherwise a fresh save is written and the game starts straight away
                        // through 32770.
                        if(ResourceStore.saveGameValues[0] != 0)
                            requestMenu(1, false);
                        else
                        {
                            ResourceStore.resetSaveGame();
                            GameScene.levelInWorld = 0;
                            GameScene.worldIndex = 0;
                            ResourceManager.unlockedCount = 0;
                            Character.resetGlobals();
                            ResourceStore.writeSaveGame();
                            requestMenu(32770, false);
                            if(!moreGamesEnabled)
                                System.out.println("new Game");
                        }
                        break;
                    case 6:
                        requestMenu(3, false);
                        break;
                    case 7:
                        requestMenu(2, false);
                        break;
                    case 8:
                        requestMenu(6, false);
                        break;
                    case 9:
                        requestMenu(4, false);
                        break;
                    case 34:
                        // Item 34 exists only in the alternate main menu row, and acts only while
                        // more games is enabled.
                        if(moreGamesEnabled)
                        {
                    	    requestMenu(32769, false);
                    	    openMoreGames();
                        }
                    	break;
                }
                break;
            case 1:
                switch(item)
                {
                    case 23:
                        requestMenu(10, false);
                        break;
                    case 24:
                        // Loads the saved game first, then asks for the in-game state.
                        GameScene.loadGame();
                        requestMenu(32770, false);
                        break;
                }
                
                break;
            case 2:
            case 11:
                switch (item)
                {
                    case 20:
                        // The true argument makes update restore the language menu's saved
                        // selection.
                        requestMenu(7, true);
                        break;
                }
                break;
            case 5:
                switch (item)
                {
                    case 7:
                        requestMenu(11, false);
                        break;
                    case 16:
                    	GameScene.holdKey = true;
                    	GameScene.setPaused(false);
                    	requestMenu(32768, false);
                    	break;
                    case 17:
                        requestMenu(12, false);
                        break;
                }
                break;
            case 6:
                switch (item)
                {
                    case 2:
                        requestMenu(32769, false);
                        break;
                    case 3:
                        requestMenu(0, false);
                        break;
                }
                
                break;
            case 7:// language selection
                // Language items are 0x8100 | index, so the low byte is the language index stored
                // in settingValues[2]. Language 2 switches the main menu to the row with item 34.
                ResourceStore.settingValues[2] = item & 0xff;
                if(ResourceStore.settingValues[2] == 2)
                    setMoreGames(true);
                else
                    setMoreGames(false);
                	
                // In the startup flow (GameView.running set) the sound question comes next; from
                // settings, goBack returns to the menu that led here.
                if(GameView.running)
                	requestMenu(8, false);
                else
                	goBack();
                break;
            case 8:// sound setting question
                switch (item)
                {
                    case 2:
                        // Bit 0x80 of settingValues[0] is the sound flag that menu 49153 toggles;
                        // the low seven bits are kept.
                        ResourceStore.settingValues[0] |= 0x80;

                        break;
                    case 3:
                        ResourceStore.settingValues[0] &= 0x7f;

                        break;
                }
                // Clearing running ends the startup flow, so initialize and goBack then act as
                // they do for the plain menu.
                GameView.running = false;
                requestMenu(0, false);
            	break;
            case 9:
                switch(item)
                {
	            	case 2:
	            		// The flag makes render draw the loading overlay; it is set before
	            		// flushFrame and loadGame and cleared after the hero is revived.
	            		GameScene.loadingLevel = true;
	            		GameView.flushFrame();
	                    GameScene.loadGame();
	                    requestMenu(32768, false);
	                    GameScene.setHeroDead(false);
	                    GameScene.loadingLevel = false;
	                break;
	            	case 3:
	                    requestMenu(32771, false);
	                break;
                }
                break;
                
            case 10:
                switch(item)
                {
                	case 2:
	                    // reset the world and the level
	                    ResourceStore.resetSaveGame();
                        GameScene.levelInWorld = 0;
                        GameScene.worldIndex = 0;
                        ResourceManager.unlockedCount = 0;
                        Character.resetGlobals();
                        ResourceStore.writeSaveGame();
	                    // Same reset as starting without a save from the main menu, then the
	                    // in-game state.
	                    requestMenu(32770, false);
	                break;
                	case 3:
	                    requestMenu(0, false);
	                break;
                }
                break;
                
            case 12:
                switch(item)
                {
                	case 2:
                        GameScene.holdKey = true;
                        GameScene.setPaused(false);
                        requestMenu(32771, false);
                	break;
                	case 3:
                        requestMenu(5, false);
                	break;
                }
                break;
        }
    }

    /**
     * Applies an option item. Direction 0 toggles the on/off options, and directions 1 and -1 step
     * the ranged option; each change re-encodes the dynamic labels.
     */
    private static void applyOption(final int option, final int direction)
    {
        if (direction == 0)
            switch (option)
            {
                // 49153 flips only bit 0x80 of settingValues[0], leaving the low bits untouched.
                case 49153:
                    if ((ResourceStore.settingValues[0] & 0x80) == 0x0)
                    {
                        ResourceStore.settingValues[0] |= 0x80;
                        if (GameView.state == GameView.STATE_MENU)
                        {
                        }
                    }
                    else
                    {
                        ResourceStore.settingValues[0] &= 0x7f;
                    }
                    refreshDynamicItems();
                    break;
                case 49154:
                    // XOR flips the low bit of settingValues[1]; turning it on plays a 300, 50
                    // vibration as feedback.
                    ResourceStore.settingValues[1] = (ResourceStore.settingValues[1] ^ 0x1);
                    if (ResourceStore.settingValues[1] != 0)
                    {
                        Main.playVibra(300, 50);
                    }
                    refreshDynamicItems();
                    break;
                case 49160:
                    GameView.debugOverlay = !GameView.debugOverlay;
                    refreshDynamicItems();
                    break;
            }
        else
            switch (option)
            {
                // 57347 steps the low seven bits of settingValues[0], clamped to 0 through 2, and
                // keeps bit 0x80. Example: value 2 plus 1 gives 3, which is clamped back to 2.
                case 57347:
                {
                	int value = (ResourceStore.settingValues[0] & 0x7f) + direction;
                    if (value > 2)
                        value = 2;
                    if (value < 0)
                        value = 0;
                    ResourceStore.settingValues[0] &= 0x80;
                    ResourceStore.settingValues[0] |= value;
                    refreshDynamicItems();
                    break;
                }
            }
    }

    /**
     * Resolves an item or headline id to its text. Ids without 0x8000 are menu text ids, and ids
     * with it build text from current settings or language names.
     */
    private static String getItemText(final int dynamicId)
    {
        if ((dynamicId & 0x8000) != 0x0)
        {
            // Requires both bits 0x8000 and 0x100, so option ids such as 49153 (0xC001) fall
            // through to the switch.
            if((dynamicId & 0x8100) == 0x8100)
            	return ResourceManager.getLanguageName(dynamicId & 0xff);
        	
            switch (dynamicId)
            {
                case 57347:
                    // Shows the ranged setting plus 1, so its stored range 0 to 2 reads as 1 to 3.
                    return ResourceManager.getMenuText(15) + ((ResourceStore.settingValues[0] & 0x7) + 1);
                case 49153:
                    return ResourceManager.getMenuText((ResourceStore.settingValues[0] & 0x80) != 0x0 ? 12 : 11);
                case 49154:
                    return ResourceManager.getMenuText(ResourceStore.settingValues[1] != 0x0 ? 14 : 13);
                case 49160:
                	return "DEBUG INFO: " + (GameView.debugOverlay?"ON":"OFF"); 
                // settingValues[2] equal to 3 selects strVersionIta instead of strVersion.
                case 32772:
                	if(ResourceStore.settingValues[2] == 3)
                		return Main.strVersionIta;
                	else
                		return Main.strVersion;
                case 32773:
                	return "\n";
                // Dynamic ids with no case here get an error marker string instead of an
                // exception.
                default:
                	return "dynastring error";
            }
        }
        // Ordinary ids, including the headline ids in the rows.
        return ResourceManager.getMenuText(dynamicId);
    }
    
    /**
     * Hands the more-games URL to the platform through Main.instance; any exception is only
     * printed, so the menu flow goes on.
     */
    private final static void openMoreGames() {
		try
		{
			Main.instance.platformRequest(Main.strMoreGameURL);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

    /**
     * Enables more games only when a URL exists, and puts the matching main menu row into
     * menuData[0] by reference.
     */
    private static void setMoreGames(boolean flag)
    {
    	System.out.println(" more games: "+flag);
    	if(flag && Main.strMoreGameURL != null)
    	{
    		moreGamesEnabled = true;
    		menuData[0] = menuDataAlt[1];
    	}
    	else
    	{
    		moreGamesEnabled = false;
    		menuData[0] = menuDataAlt[0];
    	}
    }
 }
