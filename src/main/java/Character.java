/*
 * Runs every in-game actor as one class: the two heroes, the enemies, guns, doors, switches,
 * spawners and the chain with its crate. Each actor keeps an int array `state` with its type in
 * slot 0, its current action in slot 26 and per-type tuning values in the other slots. `loadType`
 * allocates that array and picks the sprite, and `resetState` fills the type's slots and builds a
 * `Path` for types that walk. `update` then runs once per frame: gravity and friction, a per-type
 * action machine, and finally velocity integration with tile collision through `resolveMove`,
 * `resolveX` and `resolveY`, which calls `onLand` when a fall ends. `paint` draws body, legs,
 * rope, energy pips and crosshair from the same state, skipping the two shared overlay sprites
 * until `loadSprites` has loaded them. The scene array, tile queries, dependency flags and the
 * ammo pool come from `GameScene` globals.
 */
import javax.microedition.lcdui.Graphics;

public final class Character extends GameObject {
    /**
     * Unlock flags per weapon, in the same index order as ammoCost; resetGlobals restores the
     * first entry as unlocked and the second as locked.
     */
    public static boolean[] weaponUnlocked = { true, false };
    // ammo drained from the shared pool per shot, indexed by the carried item
    public static final int[]     ammoCost      = { 0, 12 };
    /**
     * Static, so every Character shares one selection; the type-0 reset puts it back to 0 for all
     * of them at once.
     */
    public static int             selectedWeapon     = 0;
    /**
     * How far, in fixed-point units, the type-6 sniper slides out of cover. resetState derives it
     * from the height of sprite frame 1 shifted left by GameScene.tileShift, and paint shifts it
     * back right to get its clip window size in pixels.
     */
    private int sniperRange = 0;
    /**
     * How far the sniper currently stands from its cover position. Actions 0 and 1 move it by 16
     * units per frame, and paint uses it to move the clip window along with the sprite.
     */
    private int sniperOffset = 0;

    // muzzle box per carried item (Kane)
    public static int[][] itemMuzzleBoxes = {
        { 55, 24 },
        { 58, 18 }
    };

    // muzzle box per actor type
    public static int[][] muzzleBoxes = {
        { 0, 0 },
        { 0, 0 },
        { 56, 18 },
        { 57, 28 },
        { 59, 17 },
        { 55, 17 },
        { 0, 20 },
        { 0, 18 },
        { 21, 21 },
        { 50, 30 },
        { 12, 34 }
    };

    // extra state slots per actor type
    public static final int[] extraSlots = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1
    };

    /**
     * Set by resolveY on a landing. Cleared by a bounce, by a ceiling hit, by type 0's jumps, and
     * by any integration step where collision is enabled and resolveMove resolves nothing. Jump,
     * walk and path code of most types test it before acting.
     */
    public boolean onGround;

    /* flags / movement */
    public boolean canJump        = false;
    /**
     * While true, the type-1 path follower and the enemies' path step handlers ignore the current
     * path. Landings of the walking types and the end of some actions set it back to false.
     */
    public boolean pathInvalid    = false;
    /**
     * Horizontal speed handed in from outside for type 0's action 6. It is copied to velocity[0]
     * once and then cleared, so it affects a single jump start.
     */
    public int     pendingDx      = 0;
    /**
     * Per-actor flag for the three-pip bar that paint draws for types up to 9. Resets turn it off,
     * and the per-type update code turns it off again once slot 35 has counted below zero.
     */
    public boolean showEnergyBar       = true;

    /* jump flags set by the path follower */
    private boolean climbJumpArmed = false;
    private boolean gapJumpArmed   = false;
    /**
     * Last movement kind taken from the path: 0 walk, 2 drop, 3 gap jump, 5 climb jump, 7 ladder
     * up, 8 ladder down. The walking code of types 2 and 4 will not accelerate while it is 2, and
     * type 1 skips its length-based jump arming while it is 7 or 8.
     */
    private byte    moveMode       = 0;

    /* shared overlay sprites */
    private static AnimatedSprite legSprite;
    /**
     * Both overlay sprites are static and shared by every Character. loadSprites fills them once,
     * and paint skips the leg overlay and the crosshair while they are still null.
     */
    private static AnimatedSprite crosshairSprite;

    /**
     * Crosshair position in world fixed-point units. It is moved by updateWorldPosition and read
     * by computeAngle and by paint.
     */
    public int worldX = 0;
    public int worldY = 0;

    /**
     * Crosshair position in screen pixels, recomputed from worldX and worldY each time paint draws
     * the crosshair.
     */
    public int screenX = 0;
    public int screenY = 0;

    /**
     * Per-call crosshair speed. updateWorldPosition adds it to worldX and worldY, then shrinks it
     * with a right shift by 2 and zeroes it once its size is below 6.
     */
    public int crosshairVelocityX = 0;
    public int crosshairVelocityY = 0;

    /* misc counters */
    public static int burstCount = 0;
    /**
     * Counts consecutive still frames of type 0 in action 1. It is compared with slot 27 to decide
     * when to switch to action 8, and any horizontal motion sets it back to 0.
     */
    private int waitTicks        = 0;

    /* overlay offset */
    private int legOffsetX = 0;
    /**
     * Leg overlay frame offset in pixels, taken from the leg sprite in paint. It is added to the
     * body position, the energy bar height and the muzzle y, and resetState clears both offsets.
     */
    private int legOffsetY = 0;

    /* per-actor pathfinder object */
    public Path path = null;

    /* -------------------------------------------------------------------- */
    public Character() {
        // Team 1 is the value update checks for its first-call rule, so every Character starts
        // under that rule.
        team = 1;
    }

    public final void release() {
        // Delegates wholly to GameObject.release.
        super.release();
    }

    /**
     *  Full type-specific reset of the actor's state array.
     */
    public final void resetState() {
        // Animation, leg offsets, velocity, blinking and the started flag are cleared for every
        // type before the type switch. A reset actor therefore starts still and visible, and
        // update may run once again.
        animFrame = 0;
        animTimer = 0;
        legOffsetX = 0;
        legOffsetY = 0;
        velocity[0] = 0;
        velocity[1] = 0;
        blinking = false;
        started = false;

        // Slot 0 holds the type written by loadType, so loadType must have run first. Types
        // without a case get only the common reset above and the sort request at the end.
        switch (state[0]) {

            /* ===== Kane ===== */
            case 0:
                // These slots are read later by update: 23 as the speed dead zone, 24 as top
                // horizontal speed, 25 as the ladder speed cap, 27 as the idle limit before action
                // 8, 28 as the carried item, and 16 and 17 as current and maximum energy.
                setValue(23, 13);
                setValue(24, 38);
                setValue(25, 31);
                setValue(27, 136);
                setValue(28, 0);
                setValue(33, -1);
                setValue(16, 200);
                setValue(17, 200);

                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                System.out.println("reset Kane!");
                showEnergyBar = false;
                // A negative slot 35 means the energy bar timer has already run out. The update
                // code decrements it and clears showEnergyBar once it goes below zero.
                state[35] = -100;
                // selectedWeapon is static, so resetting type 0 also resets the selection seen by
                // every other Character.
                selectedWeapon = 0;
                break;

            /* ===== Lynch ===== */
            case 1:
                // Type 1 gets the hero index in slot 29 as the actor to follow, 8000 in slot 31 as
                // the follow distance and 15000 in slot 32. Six times the follow distance, 48000,
                // is where update teleports him.
                setValue(24, 38);
                setValue(25, 31);
                setValue(29, GameScene.heroIndex);
                setValue(31, 8000);
                setValue(32, 15000);
                setValue(33, -1);
                setValue(16, 125);
                setValue(17, 125);

                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                System.out.println("reset Lynch!");
                showEnergyBar = false;
                state[35] = -100;
                setAction(0);

                // A new Path sized to the world replaces any earlier one. The byte passed to init
                // is 0 here and 1 or 2 for the enemy types.
                path = new Path();
                path.init(GameScene.worldWidth, GameScene.worldHeight, (byte) 0);
                break;

            /* ===== Thug ===== */
            case 2:
                // Enemy types store the hero index in slot 30 as their target, their engage range
                // in slot 32 (17000 here) and -1 in slot 34. Brute-style update code reads that -1
                // as not yet engaged.
                setValue(24, 32);
                setValue(30, GameScene.heroIndex);
                setValue(32, 17000);
                setValue(16, 30);
                setValue(17, 30);
                setValue(34, -1);

                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                setAction(0);
                System.out.println("reset Thug!");

                path = new Path();
                path.init(GameScene.worldWidth, GameScene.worldHeight, (byte) 1);
                break;

            /* ===== Brute ===== */
            case 3:
                // The Brute's 30000 range makes its melee trigger in update, a sixth of the range,
                // equal to 5000.
                setValue(24, 32);
                setValue(30, GameScene.heroIndex);
                setValue(32, 30000);
                setValue(16, 60);
                setValue(17, 60);
                setValue(34, -1);

                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                setAction(0);
                System.out.println("reset Brute!");

                path = new Path();
                path.init(GameScene.worldWidth, GameScene.worldHeight, (byte) 2);
                break;

            /* ===== Shielded soldier ===== */
            case 4:
                setValue(24, 32);
                setValue(30, GameScene.heroIndex);
                setValue(32, 25000);
                setValue(16, 50);
                setValue(17, 50);
                setValue(34, -1);

                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                setAction(0);

                path = new Path();
                path.init(GameScene.worldWidth, GameScene.worldHeight, (byte) 1);
                System.out.println("reset Shielded Soldier!");
                break;

            /* ===== Yakuza ===== */
            case 5:
                // Type 5 gets no setAction here, so it keeps whatever action it had before the
                // reset.
                setValue(24, 32);
                setValue(30, GameScene.heroIndex);
                setValue(32, 25000);
                setValue(16, 60);
                setValue(17, 60);
                setValue(34, -1);

                animSeq = 0;
                animFrame = 0;
                animTimer = 0;

                path = new Path();
                path.init(GameScene.worldWidth, GameScene.worldHeight, (byte) 2);
                System.out.println("reset YAKUZA!");
                break;

            /* ===== Sniper ===== */
            case 6:
                // The sniper's range of 60000 bounds its shooting check in action 2, and action 0
                // starts its slide out of cover.
                setValue(24, 16);
                setValue(30, GameScene.heroIndex);
                setValue(32, 60000);
                setValue(16, 20);
                setValue(17, 20);
                setValue(34, -1);
                setAction(0);

                if (state[6] > 2) { }
                // sniperRange is the height of sprite frame 1 scaled to fixed point. With a
                // 32-pixel frame and a tileShift of 4 it would be 512, so the slide covers the
                // frame's own height.
                sniperRange  = sprite.getFrameHeight(1) << GameScene.tileShift;
                sniperOffset = 0;

                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                velocity[0] = 0;
                velocity[1] = 0;
                System.out.println("reset Sniper!");
                break;

            /* ===== Rappel sniper ===== */
            case 7:
                setValue(24, 19);
                setValue(30, GameScene.heroIndex);
                setValue(32, 60000);
                setValue(16, 60);
                setValue(17, 60);
                setValue(34, -1);

                state[33] = position[1]; // rope target y, the actor starts at the top
                // From world y 0 the actor then descends toward the stored y in update's action 0,
                // and paint draws the rope down to it.
                position[1] = 0;
                velocity[0] = 0;
                velocity[1] = 0;
                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                System.out.println("reset Rappel Sniper!");
                break;

            case 8:
                // updateActivationState sets slot 34 from the dependency flags, and the starting
                // action follows it: 1 when active, 0 otherwise.
                updateActivationState();

                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                clearFlag(8);

                if (state[34] == 1)
                    setAction(1);
                else
                    setAction(0);

                advanceAnim(state[26], 1, true);
                break;

            case 9:
                // Type 9 gets 135 energy and a 30000 range, read by the Brute-style engage and
                // melee logic it runs in update.
                setValue(24, 19);
                setValue(30, GameScene.heroIndex);
                setValue(32, 30000);
                setValue(16, 135);
                setValue(17, 135);
                setValue(34, -1);

                path = new Path();
                path.init(GameScene.worldWidth, GameScene.worldHeight, (byte) 2);

                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                break;

            case 10:
                // Type 10 starts with slot 34 at 1, so its timed fire in update needs no
                // activation. Slot 6 sets the facing: 1 clears flag 8 and 2 sets it.
                setValue(24, 19);
                setValue(30, GameScene.heroIndex);
                setValue(32, 25000);
                setValue(16, 20);
                setValue(17, 20);
                setValue(34, 1);

                animSeq = 0;
                animFrame = 0;
                animTimer = 0;

                if (state[6] == 1)
                    clearFlag(8);

                if (state[6] == 2)
                    addFlags(8);

                velocity[0] = 0;
                velocity[1] = 0;
                break;

            case 11:
                // Type 11 takes slot 34 from the dependency flags and clears the static
                // burstCount, which re-enables the two shared bursts for every type-11 actor.
                updateActivationState();

                animSeq = 0;
                animFrame = 0;
                animTimer = 0;

                showEnergyBar = false;
                clearFlag(8);
                velocity[0] = 0;
                velocity[1] = 0;
                burstCount = 0;
                break;

            /* ===== door ===== */
            case 12:
                // Doors compute slot 34 first. Bit 1 of slot 2 then picks action 0 for a closed
                // door and action 2 otherwise, whatever slot 34 says.
                updateActivationState();

                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                showEnergyBar = false;
                velocity[0] = 0;
                velocity[1] = 0;

                if ((state[2] & 1) != 0) {
                    System.out.println("door closed");
                    setAction(0);
                    break;
                }
                System.out.println("door disabled");
                setAction(2);
                break;

            case 13:
                // Type 13 only takes slot 34 from the dependency flags; update maps it to action 0
                // or 1 every frame.
                updateActivationState();

                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                showEnergyBar = false;
                velocity[0] = 0;
                velocity[1] = 0;
                clearFlag(8);
                break;

            /* ===== switches ===== */
            case 14:
                // Types 14 and 15 take slot 34 from updateSwitchState, so any matching dependency
                // bit turns them on.
                showEnergyBar = false;
                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                velocity[0] = 0;
                velocity[1] = 0;
                clearFlag(8);
                updateSwitchState();
                break;

            case 15:
                showEnergyBar = false;
                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                velocity[0] = 0;
                velocity[1] = 0;
                clearFlag(8);
                updateSwitchState();
                break;

            // Types 16 and 17 get the common reset plus clearing flag 8; slot 34 is not touched.
            case 16:
                showEnergyBar = false;
                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                velocity[0] = 0;
                velocity[1] = 0;
                clearFlag(8);
                break;

            case 17:
                showEnergyBar = false;
                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                velocity[0] = 0;
                velocity[1] = 0;
                clearFlag(8);
                break;

            case 18:
                // Type 18 sets its energy and timer and then falls into the shared reset of types
                // 22 to 29. That reset clears motion and animation but leaves flag 8 alone.
                setValue(16, 16);
                setValue(17, 16);
                state[35] = -100;
                /* fall-through to shared init */
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                showEnergyBar = false;
                animSeq    = 0;
                animFrame  = 0;
                animTimer  = 0;
                velocity[0] = 0;
                velocity[1] = 0;
                break;

            case 19:
                // Type 19 sets its own values and then repeats the shared reset, also clearing
                // flag 8.
                setValue(24, 48);
                setValue(16, 5);
                setValue(17, 5);
                state[35] = -100;

                showEnergyBar = false;
                animSeq    = 0;
                animFrame  = 0;
                animTimer  = 0;
                velocity[0] = 0;
                velocity[1] = 0;
                clearFlag(8);
                break;

            /* ===== chain crate ===== */
            case 20:
                setValue(16, 3);
                setValue(17, 3);
                // The crate starts with slot 34 at 0, which update reads as held. While it is 0
                // the vertical speed is zeroed every frame, so the crate hangs in place.
                setValue(34, 0);
                setValue(35, -100);

                showEnergyBar = false;
                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                velocity[0] = 0;
                velocity[1] = 0;
                clearFlag(8);
                setAction(0);
                System.out.println("chain_crate");
                break;

            /* ===== chain ===== */
            case 21:
                System.out.println("chain");
                setValue(16, 3);
                setValue(17, 3);
                state[35] = -100;

                showEnergyBar = false;
                animSeq = 0;
                animFrame = 0;
                animTimer = 0;
                velocity[0] = 0;
                velocity[1] = 0;
                clearFlag(8);
                setAction(0);

                // The chain spawns its crate at its own position, then stores the index found by
                // findNearestActor(20) in slot 29. That search only accepts actors with exactly
                // the chain's x, the x the spawn call is given.
                GameScene.spawnActor(position[0], position[1], 20);
                setValue(29, findNearestActor(20));
                break;

            default:
                break;
        }

        // Every reset asks GameScene to re-sort its actors.
        GameScene.pendingSort = true;
    }

    /* ===== UPDATE HELPERS ===== */
    private void updateActivationState() {
        // Slot 3 is a dependency mask and slot 5 its mode. With mode bit 1 the actor is active
        // only when every mask bit is set in GameScene.dependencyFlags; with bit 2 it is active
        // only while not every bit is set; with neither bit, slot 34 is left unchanged. An empty
        // mask makes the actor active. Example: mask 5 with flags 4 leaves bit 1 unmet, so mode 1
        // gives 0 and mode 2 gives 1.
        if ((state[3] & ~0) != 0) {
            if ((state[5] & 1) != 0) {
                if ((state[3] & GameScene.dependencyFlags) != state[3]) {
                    state[34] = 0;
                    return;
                }
            } else {
                if ((state[5] & 2) == 0) {
                    return;
                }
                if ((state[3] & GameScene.dependencyFlags) == state[3]) {
                    state[34] = 0;
                    return;
                }
            }
        }
        state[34] = 1;
    }

    private void updateSwitchState() {
        // A switch is on when any bit of slot 4 appears in GameScene.dependencyFlags. Mask 6 with
        // flags 2 gives on, and a mask of 0 gives off whatever the flags.
        if ((state[4] & GameScene.dependencyFlags) == 0) {
            state[34] = 0;
            System.out.println("knap off");
            return;
        }
        state[34] = 1;
        System.out.println("knap on");
    }

    /**
     *  Behaviour and movement logic for every actor type.
     */
    public final void update() {
        // With team 1, only the first update call does work; later calls return at once. Type
        // 1 (Lynch) is the exception and keeps updating every frame. The constructor sets this
        // mode for every Character.
        if (state != null && team == 1) {
            if (started && state[0] != 1) {
                return;
            }
            started = true;
        }
        // Attribute 1 is a bit set. Bit 0x100 gates all of the physics and behaviour below, 0x400
        // gravity and facing, 0x2000 friction and 0x800 tile collision. An actor without 0x100
        // neither moves nor changes action here.
        int contact = getAttribute(1);
        if ((contact & 0x100) != 0) {

            /* gravity and facing */
            if ((contact & 0x400) != 0) {
                // Bit 8 of slot 2 follows the sign of horizontal speed: moving right clears it,
                // moving left sets it, and standing still keeps the last facing.
                if (velocity[0] > 0)
                    state[2] &= ~8;
                else if (velocity[0] < 0)
                    state[2] |= 8;

                switch (state[0]) {
                    case 0:
                        // On ladders (type 0 in action 7 or 12, type 1 in action 4 or 9) gravity
                        // is replaced by halving the vertical speed each frame. For example 40
                        // becomes 20, then 10, then 5. All other types and actions add slot 15
                        // every frame.
                        if (state[26] != 7 && state[26] != 12) {
                            velocity[1] += state[15];
                            break;
                        }
                        velocity[1] >>= 1;
                        break;

                    case 1:
                        if (state[26] != 4 && state[26] != 9) {
                            velocity[1] += state[15];
                            break;
                        }
                        velocity[1] >>= 1;
                        break;

                    default:
                        velocity[1] += state[15];
                        break;
                }
            }
            /* air friction */
            if ((contact & 0x2000) != 0 && !onGround) {
                // While airborne, speed is scaled by slot 18 as an 8.8 factor. Negative values are
                // scaled as positive and then negated so both directions shrink alike: -100 with
                // factor 200 gives -78, whereas shifting -20000 directly would give -79.
                velocity[0] = velocity[0] > 0
                            ? velocity[0] * state[18] >> 8
                            : -(-velocity[0] * state[18] >> 8);
                velocity[1] = velocity[1] > 0
                            ? velocity[1] * state[18] >> 8
                            : -(-velocity[1] * state[18] >> 8);
            }

            switch (state[0]) {

                /* ---------------- Kane ---------------- */
                case 0:
                    // With the cheat on, energy is refilled to the maximum every frame before
                    // anything else runs.
                    if (GameScene.cheatUnlocked) state[16] = state[17];
                    // The player-driven branch runs only while GameScene.controlledIndex equals
                    // GameScene.kaneIndex; otherwise the self-driving branch below takes over.
                    if (GameScene.controlledIndex == GameScene.kaneIndex) {
                        switch (state[26]) {

                            case 0:
                                // Firing actions 0, 3, 13 and 14 to 20 all advance the animation
                                // and call fireWeapon, which emits shots on the frames its carried
                                // item allows.
                                advanceAnim(state[26], 1, false);
                                canJump = false;
                                state[36] = 0;
                                fireWeapon();
                                break;

                            case 1:
                                canJump = false;
                                advanceAnim(state[26], 1, false);
                                if (velocity[0] == 0) {
                                    // Slot 27 acts here as an idle limit. With 136 from the reset,
                                    // waitTicks is compared before it increments, so the switch to
                                    // action 8 comes on the 138th consecutive still frame. A limit
                                    // of 0 or less disables the switch.
                                    if (state[27] > 0 && waitTicks++ > state[27]) {
                                        waitTicks = 0;
                                        setAction(8);
                                    }
                                    break;
                                }
                                waitTicks = 0;
                                break;

                            case 2:
                                state[36] = 0;
                                advanceAnim(state[26], 1, true);
                                // Actions 2 and 3 set camera direction 2, and action 4 picks 0 or
                                // 1 from flag 8; GameScene.cameraDirection is read outside this
                                // class.
                                GameScene.cameraDirection = 2;
                                break;

                            case 3:
                                state[36] = 0;
                                advanceAnim(state[26], 1, false);
                                GameScene.cameraDirection = 2;
                                fireWeapon();
                                break;

                            case 4:
                                state[36] = 0;
                                if (hasFlag(8))
                                    GameScene.cameraDirection = 0;
                                else
                                    GameScene.cameraDirection = 1;
                                advanceAnim(state[26], 1, true);
                                break;

                            case 5:
                                state[36] = 0;
                                // The -74 jump impulse is applied only on animation frame 2 while
                                // canJump is set, and canJump is cleared at once, so the impulse
                                // is given a single time per jump.
                                if (animFrame == 2 && canJump) {
                                    velocity[1] -= 74;
                                    onGround = false;
                                    canJump = false;
                                }
                                System.out.println("jump!!!");
                                advanceAnim(state[26], 1, true);
                                break;

                            case 6:
                                state[36] = 0;
                                // A pending horizontal speed is applied once at the start of
                                // action 6 and cleared. Then the same -74 impulse as in action 5
                                // follows if canJump allows.
                                if (pendingDx != 0) {
                                    velocity[0] = pendingDx;
                                    pendingDx = 0;
                                }
                                if (canJump) {
                                    velocity[1] -= 74;
                                    onGround = false;
                                    canJump = false;
                                }
                                advanceAnim(state[26], 1, true);
                                break;

                            /* climbing a ladder */
                            case 7:
                                state[36] = 0;
                                // While climbing, horizontal speed is held at 0 and vertical speed
                                // clamped to plus or minus slot 25 (31 after reset). The animation
                                // step is a tenth of the vertical speed, so 31 gives 3 and a stop
                                // freezes the climb animation.
                                velocity[0] = 0;
                                if (velocity[1] > state[25])
                                    velocity[1] = state[25];
                                else if (velocity[1] < -state[25])
                                    velocity[1] = -state[25];

                                advanceAnim(state[26], Math.abs(velocity[1]) / 10, false);

                                // Leaving the ladder in mid-air turns the climb into action 5 with
                                // no horizontal speed.
                                if (!isOnLadder(position[0], position[1]) && !onGround) {
                                    velocity[0] = 0;
                                    setAction(5);
                                    advanceAnim(state[26], 1, true);
                                }
                                break;

                            case 8:
                                state[36] = 0;
                                canJump = false;
                                if (velocity[0] == 0) {
                                    advanceAnim(state[26], 1, false);
                                    break;
                                }
                                setAction(1);
                                break;

                            case 9:
                                state[36] = 0;
                                if (isAnimDone()) {
                                    setAction(8);
                                    canJump = false;
                                }
                                advanceAnim(state[26], 1, true);
                                break;

                            case 10:
                                state[36] = 0;
                                advanceAnim(state[26], 1, true);
                                if (state[27]++ > 5) {
                                    setAction(8);
                                    state[27] = 0;
                                }
                                break;

                            case 11:
                                if (isAnimDone() && state[16] <= 0)
                                    GameScene.setHeroDead(true);
                                advanceAnim(state[26], 1, true);
                                System.out.println("kane dead!");
                                break;

                            case 12:
                                System.out.println("KANE_ONTO_LADDER");
                                state[36] = 0;
                                // While mounting a ladder, x is snapped to the nearest ladder tile
                                // every frame. When the animation ends, upward speed leads to
                                // standing action 8 raised 7 pixels; otherwise the climb goes on
                                // downward in action 7 at speed 74, placed 16 pixels lower and
                                // snapped again.
                                setAction(12);
                                snapToTile(GameScene.ladderTileType);
                                velocity[0] = 0;

                                if (isAnimDone()) {
                                    System.out.println("2");
                                    if (velocity[1] < 0) {
                                        setAction(8);
                                        velocity[1] = 0;
                                        position[1] -= 7 << GameScene.tileShift;
                                    } else {
                                        setAction(7);
                                        velocity[1] = 74;
                                        position[1] += 16 << GameScene.tileShift;
                                        snapToTile(GameScene.ladderTileType);
                                    }
                                }
                                // While moving up during the mount, speed is pinned at -20 and the
                                // actor is raised 3 more pixels per frame.
                                if (velocity[1] < 0) {
                                    velocity[1] = -20;
                                    position[1] -= 3 << GameScene.tileShift;
                                }
                                advanceAnim(state[26], 1, true);
                                break;

                            case 13:
                                advanceAnim(state[26], 1, false);
                                canJump = false;
                                state[36] = 0;
                                fireWeapon();
                                break;

                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                                advanceAnim(state[26], 1, false);
                                fireWeapon();
                                break;

                            default:
                                break;
                        }
                    } else { // ---------- Kane not controlled by the player ----------
                        // Without player control, type 0 fights on its own: the default branch
                        // picks a target, action 0 fires at it, and death in action 11 works as in
                        // the player branch.
                        switch (state[26]) {

                            case 0:
                                if (state[30] != -1) {
                                    // Shots leave only on odd animation frames, from the muzzle
                                    // offset mirrored by bit 8 of slot 2, spread along x by
                                    // Main.random.nextInt() % 8 pixels. Every third global frame a
                                    // second emit with random x and y speed follows from the same
                                    // height.
                                    if (animFrame % 2 == 1) {
                                        int[] anchor = getMuzzleOffset();
                                        ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                                                .emit((state[2] & 8) != 0
                                                ? position[0] + (anchor[0] << GameScene.tileShift) - (Main.random.nextInt() % 8 << GameScene.tileShift)
                                                : position[0] - (anchor[0] << GameScene.tileShift) + (Main.random.nextInt() % 8 << GameScene.tileShift),
                                                position[1] - (anchor[1] << GameScene.tileShift), hasFlag(8) ? -112 : 112, 0, 40, 2, 0, GameScene.heroIndex);
                                        if (GameView.frameCount % 3 == 0) {
                                            ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                                                    .emit(position[0], position[1] - (anchor[1] << GameScene.tileShift),
                                                    Main.random.nextInt() % 32, Main.random.nextInt() % 10, 25, 6, 0,
                                                    GameScene.heroIndex);
                                        }
                                    }
                                    // The burst ends when its animation is done, or at once when
                                    // slot 30 holds no target.
                                    if (isAnimDone()) setAction(8);
                                } else {
                                    setAction(8);
                                }
                                advanceAnim(state[26], 1, true);
                                break;

                            case 11:
                                if (isAnimDone() && state[16] <= 0)
                                    GameScene.setHeroDead(true);
                                advanceAnim(state[26], 1, true);
                                System.out.println("kane dead!");
                                break;

                            default:
                                /* idle scanner */
                                state[28] = 0;
                                if (GameView.frameCount % 100 == 0) {
                                    state[30] = GameScene.findNearestEnemy(position);
                                    System.out.println("index: " + state[30]);
                                    break;
                                }
                                if (state[30] != -1
                                        && GameScene.sceneNodes[state[30]] != null
                                        && GameScene.sceneNodes[state[30]].state != null
                                        && GameView.frameCount % 33 == 0) {
                                    if (position[0] > GameScene.sceneNodes[state[30]].position[0])
                                        addFlags(8);
                                    else
                                        clearFlag(8);
                                    setAction(0);
                                    advanceAnim(state[26], 1, true);
                                }
                                break;
                        }
                    }

                    /* common airborne check */
                    if (!onGround && !isOnLadder(position[0], position[1])
                            && !isAction(7)
                            && !isAction(12)
                            && !isAction(11))
                        setAction(6);
                    break;

                /* ---------------- Lynch ---------------- */
                case 1: {
                    if (GameScene.cheatUnlocked) state[16] = state[17];
                    // Every third frame, while not in action 6, 4 or 9 and with a usable path,
                    // Lynch mirrors the followed actor: when it is in action 2 or 3, he enters
                    // action 1 with his counter at 0.
                    if (!isAction(6) && !isAction(4) && !isAction(9) && !pathInvalid
                            && GameScene.sceneNodes[state[29]] != null
                            && (((Character) GameScene.sceneNodes[state[29]]).isAction(2)
                                || ((Character) GameScene.sceneNodes[state[29]]).isAction(3))
                            && GameView.frameCount % 3 == 0) {
                        setAction(1);
                        advanceAnim(state[26], 1, true);
                        state[27] = 0;
                    }
                    switch (state[26]) {
                        case 0: {
                            if (GameScene.sceneNodes[state[29]] != null) {
                                /* teleport if lost */
                                if (TextRenderer.approxDistance(position[0], position[1],
                                        GameScene.sceneNodes[state[29]].position[0],
                                        GameScene.sceneNodes[state[29]].position[1]) > state[31] * 6) {
                                    // Beyond six times the follow distance (48000 with slot 31 at
                                    // 8000), Lynch is placed 3 pixels above the followed actor
                                    // with vertical speed cleared.
                                    position[0] = GameScene.sceneNodes[state[29]].position[0];
                                    position[1] = GameScene.sceneNodes[state[29]].position[1]
                                                - (3 << GameScene.tileShift);
                                    velocity[1] = 0;
                                    System.out.println("replace actor (in walk): ");
                                }

                                // Closer than that, he walks toward the last entry of the path
                                // when farther than slot 31, on the ground and not already in that
                                // entry's cell. Speed is added only when not already moving the
                                // other way, and the integration step clamps it to slot 24.
                                if (TextRenderer.approxDistance(position[0], position[1],
                                            GameScene.sceneNodes[state[29]].position[0],
                                            GameScene.sceneNodes[state[29]].position[1]) > state[31]
                                        && path.length >= 1 && onGround
                                        && !TextRenderer.sameCell(path.cellX[path.length - 1],
                                                path.cellY[path.length - 1], position[0], position[1])) {
                                    // Path cells are turned back into fixed point by shifting left
                                    // by tileShiftBig before being compared with x.
                                    if (path.cellX[path.length - 1] << GameScene.tileShiftBig < position[0] && velocity[0] <= 0)
                                        velocity[0] -= state[24];
                                    else if (path.cellX[path.length - 1] << GameScene.tileShiftBig > position[0] && velocity[0] >= 0)
                                        velocity[0] += state[24];
                                }
                            }

                            // gapJumpArmed marks a gap step on the path. If the tile 10 px ahead
                            // and 10 px below is open, he jumps across with vy -74.
                            if (gapJumpArmed && onGround) {
                                int probeX = hasFlag(8) ? position[0] - (10 << GameScene.tileShift)
                                                        : position[0] + (10 << GameScene.tileShift);
                                if (!isSolidAt(probeX, position[1] + (10 << GameScene.tileShift))) {
                                    velocity[1] = -74;
                                    setAction(3);
                                    gapJumpArmed = false;
                                }
                            }

                            // climbJumpArmed marks a climb step. He jumps only if there is a wall 29
                            // px ahead at foot level and the tile 36 px up is open, meaning the
                            // ledge can be reached.
                            if (climbJumpArmed && onGround) {
                                int probeX = hasFlag(8) ? position[0] - (29 << GameScene.tileShift)
                                                        : position[0] + (29 << GameScene.tileShift);
                                if (isSolidAt(probeX, position[1] - (2 << GameScene.tileShift))
                                        && !isSolidAt(probeX, position[1] - (36 << GameScene.tileShift))) {
                                    velocity[1] = -74;
                                    setAction(3);
                                    climbJumpArmed = false;
                                }
                            }

                            // Any horizontal speed keeps the walk animation going. At rest, Lynch
                            // switches to action 5 unless he is in action 6.
                            if (Math.abs(velocity[0]) > 0) {
                                advanceAnim(state[26], 1, false);
                                break;
                            }
                            if (!isAction(6)) {
                                setAction(5);
                                advanceAnim(state[26], 1, false);
                            }
                            break;
                        }

                        case 1:
                            if (!((Character) GameScene.sceneNodes[state[29]]).isAction(2)
                                    && !((Character) GameScene.sceneNodes[state[29]]).isAction(3))
                                setAction(1);

                            // Slot 27 restarts at 0 on entry, so the move to action 2 comes on the
                            // 22nd frame of action 1, and it also clears pathInvalid so following
                            // resumes.
                            if (state[27]++ > 20) {
                                setAction(2);
                                pathInvalid = false;
                            }
                            advanceAnim(state[26], 1, true);
                            break;

                        case 2:
                            if (isAnimDone()) setAction(0);
                            advanceAnim(state[26], 1, true);
                            break;

                        case 3:
                            advanceAnim(state[26], 1, true);
                            break;

                        /* ladder: up or down depending on the path */
                        case 4:
                            // On a ladder, moveMode 7 climbs at -20 until the tile one pixel above
                            // is no longer the ladder tile. Any other mode climbs down at 20 until
                            // ground is reached. While a ladder is found, x stays on the ladder
                            // column.
                            if (moveMode == 7) {
                                velocity[1] = -20;
                                if (GameScene.tileAt(position[0] >> GameScene.tileShiftBig,
                                        position[1] - (1 << GameScene.tileShift) >> GameScene.tileShiftBig)
                                        != GameScene.ladderTileType)
                                    setAction(0);
                                advanceAnim(state[26], 1, false);
                            } else {
                                velocity[1] = 20;
                                if (onGround) setAction(0);
                                advanceAnim(state[26], 1, false);
                            }
                            if (isOnLadder(position[0], position[1]))
                                snapToTile(GameScene.ladderTileType);
                            break;

                        case 5:
                            // When path.searchSteps exceeds 8 and Lynch is grounded, he teleports
                            // if far, returns to walking and gets a brand-new Path searched from
                            // his cell to the followed actor's cell.
                            if (path.searchSteps > 8 && onGround) {
                                if (TextRenderer.approxDistance(position[0], position[1],
                                        GameScene.sceneNodes[state[29]].position[0],
                                        GameScene.sceneNodes[state[29]].position[1]) > state[31] * 6) {
                                    velocity[0] = 0;
                                    velocity[1] = 0;
                                    position[0] = GameScene.sceneNodes[state[29]].position[0];
                                    position[1] = GameScene.sceneNodes[state[29]].position[1]
                                                - (3 << GameScene.tileShift);
                                    System.out.println("repos actor to: " + position[1]
                                                        + " , follow"
                                                        + GameScene.sceneNodes[state[29]].position[1]);
                                }
                                setAction(0);
                                System.out.println("force walk!");
                                path = new Path();
                                path.init(GameScene.worldWidth, GameScene.worldHeight, (byte) 0);
                                path.findPath((short) (position[0] >> GameScene.tileShiftBig),
                                        (short) (position[1] >> GameScene.tileShiftBig),
                                        (short) (GameScene.sceneNodes[state[29]].position[0] >> GameScene.tileShiftBig),
                                        (short) (GameScene.sceneNodes[state[29]].position[1] >> GameScene.tileShiftBig));
                                System.out.println("repos actor2 to: " + position[1]
                                                        + " , follow"
                                                        + GameScene.sceneNodes[state[29]].position[1]);
                            }
                            advanceAnim(state[26], 1, true);
                            break;

                        // Action 7 is the landing set by onLand; when it ends, walking starts with
                        // the animation reset.
                        case 7:
                            if (isAnimDone())
                                setActionAnim(0, true);
                            advanceAnim(state[26], 1, true);
                            break;

                        // A dead Lynch with no energy left reports the hero dead once the
                        // animation ends. setAction refuses changes while he is in action 8, so he
                        // stays in this action.
                        case 8:
                            if (isAnimDone() && state[16] <= 0)
                                GameScene.setHeroDead(true);
                            advanceAnim(state[26], 1, true);
                            System.out.println("lynch dead!");
                            break;

                        case 9:
                            if (isAnimDone())
                                setAction(4);
                            velocity[1] = 20;
                            // Entering a ladder downwards moves Lynch 100 fixed units per frame on
                            // top of speed 20, and action 4 takes over when the animation ends.
                            position[1] += 100;
                            if (isOnLadder(position[0], position[1]))
                                snapToTile(GameScene.ladderTileType);
                            advanceAnim(state[26], 1, true);
                            break;

                        default:
                            break;
                    }

                    /* keep the path to the followed actor up to date */
                    if (state[16] > 0) {
                        // While he is alive, the path is searched again every frame from his cell
                        // to the followed actor's cell. A missing followed actor makes him follow
                        // the hero index instead.
                        if (GameScene.sceneNodes[state[29]] != null)
                            path.findPath((short) (position[0] >> GameScene.tileShiftBig),
                                    (short) (position[1] >> GameScene.tileShiftBig),
                                    (short) (GameScene.sceneNodes[state[29]].position[0] >> GameScene.tileShiftBig),
                                    (short) (GameScene.sceneNodes[state[29]].position[1] >> GameScene.tileShiftBig));
                        else
                            state[29] = GameScene.heroIndex;

                        // If the search is incomplete while the followed actor is grounded and
                        // path.status is 0, the Path is replaced and searched again from scratch.
                        if (!path.complete && ((Character) GameScene.sceneNodes[state[29]]).onGround
                                && path.status == 0) {
                            path = new Path();
                            path.init(GameScene.worldWidth, GameScene.worldHeight, (byte) 0);
                            path.findPath((short) (position[0] >> GameScene.tileShiftBig),
                                    (short) (position[1] >> GameScene.tileShiftBig),
                                    (short) (GameScene.sceneNodes[state[29]].position[0] >> GameScene.tileShiftBig),
                                    (short) (GameScene.sceneNodes[state[29]].position[1] >> GameScene.tileShiftBig));
                            System.out.println("new pathfinder init!!");
                        }
                    }

                    /*--- path following ---*/
                    if (!pathInvalid
                        && state[16] > 0
                        && !isAction(1)
                        && !isAction(2))
                    {
                        // The step acted on is the last entry when there is more than one. With a
                        // single entry the index is 1, and with none it is 0.
                        int step;
                        if (path.length > 1) {
                            step = path.length - 1;
                        } else {
                            step = path.length;
                        }

                        // Step types: 0/1 walk, 2 drop, 3/4 gap jump, 5/6 climb jump, 7 ladder up,
                        // 8 ladder down. Jump types only arm the jump flags, which the walking
                        // state acts on.
                        switch (path.stepTypes[step]) {
                            // Walk steps put Lynch back in action 0 unless he is in action 6 or on
                            // a ladder.
                            case 0:
                            case 1:
                                if (!isAction(6) && !isAction(4)) {
                                    setAction(0);
                                    moveMode = 0;
                                }
                                break;

                            case 2:
                                moveMode = 2;
                                break;

                            case 3:
                            case 4:
                                moveMode = 3;
                                gapJumpArmed = true;
                                break;

                            case 5:
                            case 6:
                                moveMode = 5;
                                climbJumpArmed = true;
                                break;

                            /* ladder up */
                            case 7:
                                // A ladder-up step is taken only from action 0 or 5, and only if
                                // the tile one pixel above is the ladder tile. Lynch then stops
                                // and climbs with moveMode 7.
                                switch (state[26]) {
                                    case 0:
                                    case 5:
                                        if (GameScene.tileAt(position[0] >> GameScene.tileShiftBig,
                                                position[1] - (1 << GameScene.tileShift) >> GameScene.tileShiftBig)
                                                == GameScene.ladderTileType) {
                                            setAction(4);
                                            advanceAnim(state[26], 1, false);
                                            moveMode = 7;
                                            velocity[0] = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            /* ladder down */
                            case 8:
                                switch (state[26]) {
                                    case 0:
                                    case 5:
                                        // A ladder-down step needs the ladder tile 3 pixels below.
                                        // Lynch then drops 100 fixed units and enters action 9,
                                        // the action isSpecialTile lets pass through the
                                        // ladder-top tile.
                                        if (GameScene.tileAt(position[0] >> GameScene.tileShiftBig,
                                                position[1] + (3 << GameScene.tileShift) >> GameScene.tileShiftBig)
                                                == GameScene.ladderTileType) {
                                            setAction(9);
                                            advanceAnim(state[26], 1, false);
                                            position[1] += 100;
                                            velocity[0] = 0;
                                            moveMode = 8;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            default:
                                break;
                        }

                        // Outside ladder moves, the jump flags are also armed from path.length
                        // itself: 3 or 4 entries arm a gap jump and 5 or 6 a climb jump. The
                        // walking state's probes then decide whether a jump happens.
                        if (!isAction(4)
                            && moveMode != 7
                            && moveMode != 8)
                        {
                            switch (path.length) {
                                case 3:
                                case 4:
                                    moveMode = 3;
                                    gapJumpArmed = true;
                                    break;

                                case 5:
                                case 6:
                                    moveMode = 5;
                                    climbJumpArmed = true;
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                    break;
                }

                /* ---------------- Thug ---------------- */
                case 2:
                    // Type 2 acts only while GameView.featureFlags[2] is set. A blinking thug
                    // outside its death action ends through endAction, and the return also skips
                    // the movement step at the end of update.
                    if (GameView.featureFlags[2]) {
                        if (blinking && state[26] != 3) {
                            endAction();
                            return;
                        }

                        // showEnergyBar shows the energy bar. It stays on while slot 35 counts down
                        // from the value set when the actor was hit, then turns off.
                        if (showEnergyBar && state[35]-- < 0)
                            showEnergyBar = false;

                        switch (state[26]) {

                            case 0:
                                // All combat logic needs a live target in slot 30; without one the
                                // thug keeps its current action.
                                if (GameScene.sceneNodes[state[30]] != null) {
                                    int distance = TextRenderer.approxDistance(
                                            GameScene.sceneNodes[state[30]].position[0],
                                            GameScene.sceneNodes[state[30]].position[1],
                                            position[0], position[1]);
                                    Math.abs(GameScene.sceneNodes[state[30]].position[1] - position[1]);
                                    // The thug walks when the target is out of range but the thug
                                    // is alerted (slot 34 is 1), or when the target is in range
                                    // but on a different y. Walking also needs a complete path,
                                    // ground contact and a moveMode other than 2.
                                    if (distance > state[32] && state[34] == 1
                                            || distance < state[32]
                                            && position[1] != GameScene.sceneNodes[state[30]].position[1]) {
                                        /* approach target on foot */
                                        if (path.length >= 1 && moveMode != 2 && onGround && path.complete) {
                                            if (path.cellX[path.length - 1] << GameScene.tileShiftBig > position[0]
                                                    && velocity[0] >= 0) {
                                                velocity[0] += state[24];
                                            } else if (path.cellX[path.length - 1] << GameScene.tileShiftBig < position[0]
                                                    && velocity[0] <= 0) {
                                                velocity[0] -= state[24];
                                            }
                                        }
                                    } else if (distance < state[32]
                                            && position[1] == GameScene.sceneNodes[state[30]].position[1]) {
                                        // In range and at the same y, the thug becomes alerted and
                                        // rolls modulo 30. If the target is not in action 2, 3 or
                                        // 4, a roll above 28 picks action 4 and above 10 picks
                                        // shooting action 1. Otherwise, at least a third of the
                                        // range away, rolls 9 to 14 pick action 4 and lower rolls
                                        // change nothing; any higher roll or a closer target
                                        // shoots.
                                        state[34] = 1;
                                        int targetAction = GameScene.sceneNodes[state[30]].state[26];
                                        int roll = Main.random.nextInt() % 30;
                                        if (targetAction != 2 && targetAction != 3 && targetAction != 4) {
                                            if (roll > 28) {
                                                setAction(4);
                                                advanceAnim(state[26], 1, true);
                                                state[27] = 0;
                                            } else if (roll > 10) {
                                                setAction(1);
                                                advanceAnim(state[26], 1, true);
                                            }
                                        } else if (roll <= 14 && distance >= state[32] / 3) {
                                            if (roll > 8) {
                                                setAction(4);
                                                advanceAnim(state[26], 1, true);
                                                state[27] = 0;
                                            }
                                        } else {
                                            setAction(1);
                                            advanceAnim(state[26], 1, true);
                                        }
                                    }
                                    // The walk animation advances only while the thug moves on the
                                    // ground.
                                    if (velocity[0] != 0 && onGround)
                                        advanceAnim(state[26], 1, false);
                                }
                                break;

                            /* shooting */
                            case 1:
                                if (GameScene.sceneNodes[state[30]] != null) {
                                    // Shooting turns toward the target and stops horizontal motion
                                    // only when both stand on exactly the same y.
                                    if (position[1] == GameScene.sceneNodes[state[30]].position[1]) {
                                        if (position[0] > GameScene.sceneNodes[state[30]].position[0]) {
                                            state[2] |= 8;
                                            velocity[0] = 0;
                                        } else {
                                            state[2] &= ~8;
                                            velocity[0] = 0;
                                        }
                                    }
                                    int distance = TextRenderer.approxDistance(
                                            GameScene.sceneNodes[state[30]].position[0],
                                            GameScene.sceneNodes[state[30]].position[1],
                                            position[0], position[1]);

                                    // Out of range the thug goes back to walking and returns,
                                    // which skips this frame's movement and collision step.
                                    if (distance > state[32]) {
                                        setAction(0);
                                        advanceAnim(state[26], 1, false);
                                        return;
                                    }
                                    // A fresh roll modulo 20 keeps firing for values 2 to 9, and a
                                    // target closer than a third of the range (below 5666 with
                                    // 17000) keeps firing whatever the roll. Shots leave on odd
                                    // animation frames.
                                    int roll = Main.random.nextInt() % 20;
                                    if (1 < roll && roll < 10 || distance < state[32] / 3) {
                                        advanceAnim(state[26], 1, false);
                                        if (animFrame % 2 == 1) {
                                            int[] anchor = getMuzzleOffset();
                                            ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                                                    .emit((state[2] & 8) != 0 ? position[0] + (anchor[0] << GameScene.tileShift)
                                                    : position[0] - (anchor[0] << GameScene.tileShift),
                                                    position[1] - (anchor[1] << GameScene.tileShift),
                                                    hasFlag(8) ? -112 : 112, 0, 40, 2, 0, 0);
                                        }
                                        break;
                                    }
                                    setAction(0);
                                }
                                break;

                            case 2:
                                // When the landing animation ends, it is advanced three extra
                                // steps before walking resumes.
                                if (isAnimDone()) {
                                    setAction(0);
                                    advanceAnim(state[26], 1, false);
                                    advanceAnim(state[26], 1, false);
                                    advanceAnim(state[26], 1, false);
                                    break;
                                }
                                advanceAnim(state[26], 1, true);
                                break;

                            /* dying */
                            case 3:
                                // Death counts up slot 27, starts blinking on its first frame, and
                                // ends the actor when the animation finishes.
                                state[27]++;
                                if (isAnimDone()) {
                                    endAction();
                                    return;
                                }
                                advanceAnim(state[26], 1, true);
                                if (!blinking) {
                                    state[27] = 0;
                                    blinking = true;
                                }
                                break;

                            case 4:
                                if (GameScene.sceneNodes[state[30]] != null) {
                                    int distance = TextRenderer.approxDistance(
                                            GameScene.sceneNodes[state[30]].position[0],
                                            GameScene.sceneNodes[state[30]].position[1],
                                            position[0], position[1]);
                                    // Once the animation has ended, slot 27 counts on, and on the
                                    // 17th such frame a roll modulo 15 is made. Above 13, or with
                                    // a close target, it picks action 5; 8 to 13 picks action 6;
                                    // anything else stays in action 4 and rolls again next frame.
                                    if (isAnimDone() && state[27]++ > 15) {
                                        int roll = Main.random.nextInt() % 15;
                                        if (roll <= 13 && distance >= state[32] / 3) {
                                            if (roll > 7) {
                                                setAction(6);
                                                state[27] = 0;
                                            }
                                        } else {
                                            setAction(5);
                                            state[27] = 0;
                                        }
                                    }
                                    advanceAnim(state[26], 1, true);
                                }
                                break;

                            case 5:
                                // Action 5 fires on odd animation frames. From the 12th frame on,
                                // a roll above 7 returns to action 4 and a roll of 1 to 7 moves to
                                // action 6; other rolls keep firing with the counter still rising.
                                if (animFrame % 2 == 1) {
                                    int[] anchor = getMuzzleOffset();
                                    ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                                            .emit((state[2] & 8) != 0 ? position[0] + (anchor[0] << GameScene.tileShift)
                                            : position[0] - (anchor[0] << GameScene.tileShift),
                                            position[1] - (anchor[1] << GameScene.tileShift),
                                            hasFlag(8) ? -112 : 112, 0, 40, 2, 0, 0);
                                }
                                advanceAnim(state[26], 1, false);
                                if (state[27]++ > 10) {
                                    int roll = Main.random.nextInt() % 15;
                                    if (roll > 7) {
                                        setAction(4);
                                        advanceAnim(state[26], 1, true);
                                        state[27] = 0;
                                        break;
                                    }
                                    if (roll > 0) {
                                        setAction(6);
                                        advanceAnim(state[26], 1, true);
                                        state[27] = 0;
                                    }
                                }
                                break;

                            case 6:
                                if (isAnimDone()) setAction(0);
                                advanceAnim(state[26], 1, true);
                                break;

                            default:
                                break;
                        }

                        /*--- path following ---*/
                        if (Main.random.nextInt() % 10 > 6 && onGround && !blinking && isAction(0)) {
                            // On frames where a roll modulo 10 exceeds 6, a grounded, non-blinking
                            // thug in action 0 searches its path to the target again and applies
                            // the latest step. Walk steps set moveMode 0 and drop steps set
                            // moveMode 2, which stops the path-driven acceleration above.
                            if (GameScene.sceneNodes[state[30]] != null) {
                                path.findPath((short) (position[0] >> GameScene.tileShiftBig),
                                        (short) (position[1] >> GameScene.tileShiftBig),
                                        (short) (GameScene.sceneNodes[state[30]].position[0] >> GameScene.tileShiftBig),
                                        (short) (GameScene.sceneNodes[state[30]].position[1] >> GameScene.tileShiftBig));
                            }

                            if (!pathInvalid && onGround) {
                                int step;
                                if (path.length > 1) {
                                    step = path.length - 1;
                                } else {
                                    step = path.length;
                                }

                                switch (path.stepTypes[step]) {
                                    case 0:
                                    case 1:
                                        setAction(0);
                                        moveMode = 0;
                                        break;

                                    case 2:
                                        setAction(0);
                                        moveMode = 2;
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    break;

                /* ---------------- Brute ---------------- */
                case 3:
                    // Type 3 runs only with GameView.featureFlags[3]. Its death action is 4, so
                    // blinking in any other action ends it through endAction.
                    if (GameView.featureFlags[3]) {
                        if (blinking && state[26] != 4) {
                            endAction();
                            return;
                        }

                        if (showEnergyBar && state[35]-- < 0)
                            showEnergyBar = false;

                        switch (state[26]) {

                            case 0:
                                if (GameScene.sceneNodes[state[30]] != null) {
                                    int kaneDistance = TextRenderer.approxDistance(
                                            GameScene.sceneNodes[GameScene.kaneIndex].position[0],
                                            GameScene.sceneNodes[GameScene.kaneIndex].position[1],
                                            position[0], position[1]);
                                    int lynchDistance = TextRenderer.approxDistance(
                                            GameScene.sceneNodes[GameScene.lynchIndex].position[0],
                                            GameScene.sceneNodes[GameScene.lynchIndex].position[1],
                                            position[0], position[1]);
                                    int dy = Math.abs(GameScene.sceneNodes[state[30]].position[1] - position[1]);
                                    int distance = kaneDistance > lynchDistance ? lynchDistance : kaneDistance;

                                    // The Brute measures to both heroes and uses the nearer one,
                                    // but the vertical gap, facing and melee alignment use its
                                    // slot-30 target. It engages once the nearer hero is within
                                    // slot 32 and less than 368 fixed units above or below. After
                                    // that, slot 34 is no longer -1, so it stays engaged at any
                                    // distance.
                                    if (distance < state[32] && dy < 368 || state[34] != -1) {
                                        state[34] = 1;
                                        // Melee starts within a sixth of the range (5000 with the
                                        // reset's 30000) and only at exactly the target's y.
                                        if (distance < state[32] / 6
                                                && position[1] == GameScene.sceneNodes[state[30]].position[1]) {
                                            setAction(2);
                                            advanceAnim(state[26], 1, false);
                                        }

                                        if (TextRenderer.approxDistance(position[0], position[1],
                                                GameScene.sceneNodes[state[30]].position[0],
                                                GameScene.sceneNodes[state[30]].position[1]) > state[31]
                                                && path.length >= 1 && onGround && path.complete) {
                                            if (path.cellX[path.length - 1] << GameScene.tileShiftBig < position[0] && velocity[0] <= 0) {
                                                velocity[0] -= state[24];
                                            } else if (path.cellX[path.length - 1] << GameScene.tileShiftBig > position[0] && velocity[0] >= 0) {
                                                velocity[0] += state[24];
                                            }
                                        }

                                        // Gap jump: if the spot 10 pixels ahead in the facing
                                        // direction and 10 pixels below the feet is open, the
                                        // Brute jumps with -74 into action 1. The flag is cleared
                                        // only when the jump actually happens.
                                        if (gapJumpArmed && onGround) {
                                            int probeX = hasFlag(8) ? position[0] - (10 << GameScene.tileShift)
                                                                    : position[0] + (10 << GameScene.tileShift);
                                            if (!isSolidAt(probeX, position[1] + (10 << GameScene.tileShift))) {
                                                velocity[1] = -74;
                                                setAction(1);
                                                gapJumpArmed = false;
                                            }
                                        }

                                        // Climb jump: a wall 2 pixels above the feet 29 pixels
                                        // ahead, with free space 36 pixels up at that x, means a
                                        // reachable ledge, so the Brute jumps. Otherwise the flag
                                        // stays armed for a later frame.
                                        if (climbJumpArmed && onGround) {
                                            int probeX = hasFlag(8) ? position[0] - (29 << GameScene.tileShift)
                                                                    : position[0] + (29 << GameScene.tileShift);
                                            if (isSolidAt(probeX, position[1] - (2 << GameScene.tileShift))
                                                    && !isSolidAt(probeX, position[1] - (36 << GameScene.tileShift))) {
                                                velocity[1] = -74;
                                                setAction(1);
                                                climbJumpArmed = false;
                                            }
                                        }

                                        if (velocity[0] != 0)
                                            advanceAnim(state[26], 1, false);
                                    }
                                }
                                break;

                            case 1:
                                advanceAnim(state[26], 1, true);
                                break;

                            /* melee: knocks back whoever the punch reaches */
                            case 2:
                                // The punch is tested on each update at animation frame 3. The
                                // muzzle point, mirrored by facing, is checked against the Kane
                                // scene node first and against Lynch's only on a miss, so at most
                                // one hero is hit per update. A hit pushes the hero 296 units,
                                // negative while bit 8 of slot 2 is set, lifts it with -37, sets
                                // its action 5 and deals 15 damage.
                                if (animFrame == 3) {
                                    int[] anchor = getMuzzleOffset();
                                    if (TextRenderer.pointInSprite(
                                            (state[2] & 8) != 0 ? position[0] + (anchor[0] << GameScene.tileShift)
                                            : position[0] - (anchor[0] << GameScene.tileShift),
                                            position[1] - (anchor[1] << GameScene.tileShift),
                                            GameScene.sceneNodes[GameScene.kaneIndex])) {
                                        GameScene.sceneNodes[GameScene.kaneIndex].velocity[0] = (state[2] & 8) != 0 ? -296 : 296;
                                        GameScene.sceneNodes[GameScene.kaneIndex].velocity[1] = -37;
                                        ((Character) GameScene.sceneNodes[GameScene.kaneIndex]).setAction(5);
                                        GameScene.sceneNodes[GameScene.kaneIndex].applyDamage(15);
                                    } else if (TextRenderer.pointInSprite(
                                            (state[2] & 8) != 0 ? position[0] + (anchor[0] << GameScene.tileShift)
                                            : position[0] - (anchor[0] << GameScene.tileShift),
                                            position[1] - (anchor[1] << GameScene.tileShift),
                                            GameScene.sceneNodes[GameScene.lynchIndex])) {
                                        GameScene.sceneNodes[GameScene.lynchIndex].velocity[0] = (state[2] & 8) != 0 ? -296 : 296;
                                        GameScene.sceneNodes[GameScene.lynchIndex].velocity[1] = -37;
                                        ((Character) GameScene.sceneNodes[GameScene.lynchIndex]).setAction(5);
                                        GameScene.sceneNodes[GameScene.lynchIndex].applyDamage(15);
                                    }
                                }
                                // Walking resumes with the animation reset on the 22nd counted
                                // frame after the punch animation ends.
                                if (isAnimDone() && state[27]++ > 20) {
                                    setActionAnim(0, true);
                                    state[27] = 0;
                                }
                                advanceAnim(state[26], 1, true);
                                break;

                            case 3:
                                if (isAnimDone()) setAction(0);
                                advanceAnim(state[26], 1, true);
                                break;

                            /* dying */
                            case 4:
                                state[27]++;
                                if (isAnimDone()) {
                                    endAction();
                                    return;
                                }
                                advanceAnim(state[26], 1, true);
                                if (!blinking) {
                                    state[27] = 0;
                                    blinking = true;
                                }
                                break;

                            default:
                                break;
                        }

                        /*--- path following ---*/
                        if (Main.random.nextInt() % 10 > 6 && onGround && !blinking && isAction(0)) {
                            if (GameScene.sceneNodes[state[30]] != null) {
                                path.findPath((short) (position[0] >> GameScene.tileShiftBig),
                                        (short) (position[1] >> GameScene.tileShiftBig),
                                        (short) (GameScene.sceneNodes[state[30]].position[0] >> GameScene.tileShiftBig),
                                        (short) (GameScene.sceneNodes[state[30]].position[1] >> GameScene.tileShiftBig));
                            }

                            if (!pathInvalid && onGround) {
                                int step;
                                if (path.length > 1) {
                                    step = path.length - 1;
                                } else {
                                    step = path.length;
                                }
                                // The Brute also acts on jump step types, arming gapJumpArmed or
                                // climbJumpArmed for its walking state. Walk steps do not
                                // interrupt a melee in progress.
                                switch (path.stepTypes[step]) {
                                    case 0:
                                    case 1:
                                        if (!isAction(2)) {
                                            setAction(0);
                                            moveMode = 0;
                                        }
                                        break;
                                    case 2:
                                        moveMode = 2;
                                        break;
                                    case 3:
                                    case 4:
                                        moveMode = 3;
                                        gapJumpArmed = true;
                                        break;
                                    case 5:
                                    case 6:
                                        moveMode = 5;
                                        climbJumpArmed = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    break;

                /* ---------------- Shielded soldier ---------------- */
                case 4:
                    // Type 4 runs only with GameView.featureFlags[4] and uses the same approach
                    // rules as type 2, with death in action 4.
                    if (GameView.featureFlags[4]) {
                        if (blinking && state[26] != 4) {
                            endAction();
                            return;
                        }

                        if (showEnergyBar && state[35]-- < 0)
                            showEnergyBar = false;

                        switch (state[26]) {

                            case 0:
                                if (GameScene.sceneNodes[state[30]] != null) {
                                    int distance = TextRenderer.approxDistance(
                                            GameScene.sceneNodes[state[30]].position[0],
                                            GameScene.sceneNodes[state[30]].position[1],
                                            position[0], position[1]);
                                    Math.abs(GameScene.sceneNodes[state[30]].position[1] - position[1]);
                                    if (distance > state[32] && state[34] == 1
                                            || distance < state[32]
                                            && position[1] != GameScene.sceneNodes[state[30]].position[1]) {
                                        if (path.length >= 1 && moveMode != 2 && onGround && path.complete) {
                                            if (path.cellX[path.length - 1] << GameScene.tileShiftBig > position[0]
                                                    && velocity[0] >= 0) {
                                                velocity[0] += state[24];
                                            } else if (path.cellX[path.length - 1] << GameScene.tileShiftBig < position[0]
                                                    && velocity[0] <= 0) {
                                                velocity[0] -= state[24];
                                            }
                                        }
                                    } else if (distance < state[32]
                                            && position[1] == GameScene.sceneNodes[state[30]].position[1]) {
                                        // In range and at the same y, the shielded soldier rolls
                                        // modulo 20 and starts shooting action 2 for values above
                                        // 10.
                                        state[34] = 1;
                                        int roll = Main.random.nextInt() % 20;
                                        if (roll > 10) {
                                            setAction(2);
                                        }
                                    }
                                    if (velocity[0] != 0 && onGround)
                                        advanceAnim(state[26], 1, false);
                                }
                                break;

                            /* shooting */
                            case 2:
                                if (GameScene.sceneNodes[state[30]] != null) {
                                    // Unlike the thug, the shielded soldier turns toward its
                                    // target on every shooting frame, whatever the y difference.
                                    if (position[0] > GameScene.sceneNodes[state[30]].position[0]) {
                                        state[2] |= 8;
                                        velocity[0] = 0;
                                    } else {
                                        state[2] &= ~8;
                                        velocity[0] = 0;
                                    }
                                    int distance = TextRenderer.approxDistance(
                                            GameScene.sceneNodes[state[30]].position[0],
                                            GameScene.sceneNodes[state[30]].position[1],
                                            position[0], position[1]);
                                    // Out of range, shooting ends only once its animation is done,
                                    // so a started burst plays out first.
                                    if (distance > state[32]) {
                                        if (isAnimDone()) {
                                            setAction(0);
                                            System.out.println("changeState to WALK");
                                            return;
                                        }
                                    } else {
                                        // In range, a roll of 8 or less at least a third of the
                                        // range away ends the burst when the animation finishes;
                                        // otherwise the soldier keeps firing.
                                        int roll = Main.random.nextInt() % 20;
                                        if (roll <= 8 && distance >= state[32] / 3) {
                                            if (isAnimDone()) {
                                                setAction(0);
                                                System.out.println("changeState to WALK");
                                            }
                                        } else {
                                            // Frame 3 is pulled back to 2 while the counter in
                                            // slot 27 was below 6 before incrementing, so frames 2
                                            // and 3 repeat up to six times. Shots are emitted
                                            // while the frame is 2, passing 19 and slot 11 to
                                            // emit.
                                            if (animFrame == 3 && state[27]++ < 6) {
                                                animFrame = 2;
                                            }
                                            if (animFrame == 2 || animFrame == 3 && state[27] < 6) {
                                                int[] anchor = getMuzzleOffset();
                                                ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                                                        .emit((state[2] & 8) != 0 ? position[0] + (anchor[0] << GameScene.tileShift)
                                                        : position[0] - (anchor[0] << GameScene.tileShift),
                                                        position[1] - (anchor[1] << GameScene.tileShift),
                                                        hasFlag(8) ? -112 : 112, 0, 40, 19, 0, state[11]);
                                                if (animFrame == 3) {
                                                    state[27] = 0;
                                                }
                                            }
                                        }
                                    }
                                    advanceAnim(state[26], 1, false);
                                }
                                break;

                            case 3:
                                if (isAnimDone()) setAction(0);
                                advanceAnim(state[26], 1, true);
                                break;

                            /* dying */
                            case 4:
                                state[27]++;
                                if (isAnimDone()) {
                                    endAction();
                                    return;
                                }
                                advanceAnim(state[26], 1, true);
                                if (!blinking) {
                                    state[27] = 0;
                                    blinking = true;
                                }
                                break;

                            default:
                                break;
                        }

                        /*--- path following ---*/
                        if (Main.random.nextInt() % 10 > 6 && onGround && !blinking && isAction(0)) {
                            if (GameScene.sceneNodes[state[30]] != null) {
                                path.findPath((short) (position[0] >> GameScene.tileShiftBig),
                                        (short) (position[1] >> GameScene.tileShiftBig),
                                        (short) (GameScene.sceneNodes[state[30]].position[0] >> GameScene.tileShiftBig),
                                        (short) (GameScene.sceneNodes[state[30]].position[1] >> GameScene.tileShiftBig));
                            }

                            if (!pathInvalid && onGround) {
                                int step;
                                if (path.length > 1) {
                                    step = path.length - 1;
                                } else {
                                    step = path.length;
                                }
                                switch (path.stepTypes[step]) {
                                    case 0:
                                    case 1:
                                        setAction(0);
                                        moveMode = 0;
                                        break;
                                    case 2:
                                        setAction(0);
                                        moveMode = 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    break;

                /* ---------------- Yakuza ---------------- */
                case 5:
                    // Type 5 runs only with GameView.featureFlags[5]. Like the Brute, it takes the
                    // nearer of its target and Lynch and stays engaged once slot 34 leaves -1.
                    if (GameView.featureFlags[5]) {
                        if (blinking && state[26] != 6) {
                            endAction();
                            return;
                        }

                        if (showEnergyBar && state[35]-- < 0)
                            showEnergyBar = false;

                        switch (state[26]) {

                            case 0:
                                if (GameScene.sceneNodes[state[30]] != null) {
                                    int distance = TextRenderer.approxDistance(
                                            GameScene.sceneNodes[state[30]].position[0],
                                            GameScene.sceneNodes[state[30]].position[1],
                                            position[0], position[1]);
                                    int lynchDistance = TextRenderer.approxDistance(
                                            GameScene.sceneNodes[GameScene.lynchIndex].position[0],
                                            GameScene.sceneNodes[GameScene.lynchIndex].position[1],
                                            position[0], position[1]);
                                    int dy = Math.abs(GameScene.sceneNodes[state[30]].position[1] - position[1]);
                                    int nearest = distance > lynchDistance ? lynchDistance : distance;

                                    // In range and level, the Yakuza shoots in action 4. Otherwise
                                    // it tries an armed gap jump, then an armed climb jump, and
                                    // only then walks toward the slot-29 actor along the path, so
                                    // at most one of these runs per frame.
                                    if (nearest < state[32] && dy < 368 || state[34] != -1) {
                                        state[34] = 1;
                                        if (nearest < state[32]
                                                && position[1] == GameScene.sceneNodes[state[30]].position[1]) {
                                            setAction(4);
                                            advanceAnim(state[26], 1, false);
                                        } else if (gapJumpArmed && onGround) {
                                            int probeX = hasFlag(8) ? position[0] - (10 << GameScene.tileShift)
                                                                    : position[0] + (10 << GameScene.tileShift);
                                            if (!isSolidAt(probeX, position[1] + (10 << GameScene.tileShift))) {
                                                velocity[1] = -74;
                                                setAction(3);
                                                gapJumpArmed = false;
                                            }
                                        } else if (climbJumpArmed && onGround) {
                                            int probeX = hasFlag(8) ? position[0] - (29 << GameScene.tileShift)
                                                                    : position[0] + (29 << GameScene.tileShift);
                                            if (isSolidAt(probeX, position[1] - (2 << GameScene.tileShift))
                                                    && !isSolidAt(probeX, position[1] - (36 << GameScene.tileShift))) {
                                                velocity[1] = -74;
                                                setAction(3);
                                                climbJumpArmed = false;
                                            }
                                        } else if (GameScene.sceneNodes[state[29]] != null) {
                                            if (TextRenderer.approxDistance(position[0], position[1],
                                                    GameScene.sceneNodes[state[29]].position[0],
                                                    GameScene.sceneNodes[state[29]].position[1]) > state[31]) {
                                                if (path.length >= 1 && onGround && path.complete) {
                                                    if (path.cellX[path.length - 1] << GameScene.tileShiftBig < position[0] && velocity[0] <= 0) {
                                                        velocity[0] -= state[24];
                                                    } else if (path.cellX[path.length - 1] << GameScene.tileShiftBig > position[0] && velocity[0] >= 0) {
                                                        velocity[0] += state[24];
                                                    }
                                                }
                                            } else if (nearest < state[32]
                                                    && position[1] == GameScene.sceneNodes[state[30]].position[1]) {
                                                state[34] = 1;
                                                int targetAction = GameScene.sceneNodes[state[30]].state[26];
                                                int roll = Main.random.nextInt() % 30;
                                                if (targetAction != 2 && targetAction != 3 && targetAction != 4) {
                                                    if (roll > 28) {
                                                        setAction(1);
                                                        advanceAnim(state[26], 1, true);
                                                        state[27] = 0;
                                                    } else if (roll > 10) {
                                                        setAction(4);
                                                        advanceAnim(state[26], 1, true);
                                                    }
                                                } else if (roll > 14) {
                                                    setAction(4);
                                                    advanceAnim(state[26], 1, true);
                                                } else if (roll > 8) {
                                                    setAction(1);
                                                    advanceAnim(state[26], 1, true);
                                                    state[27] = 0;
                                                }
                                            }
                                        }

                                        if (velocity[0] != 0)
                                            advanceAnim(state[26], 1, false);
                                    }
                                }
                                break;

                            case 1:
                                // A target nearer than half the range (12500 with 25000) moves the
                                // Yakuza to burst action 7. On the 17th counted frame after the
                                // animation ends, a roll above 13 also gives action 7 and 8 to 13
                                // gives action 2.
                                if (GameScene.sceneNodes[state[30]] != null) {
                                    if (TextRenderer.approxDistance(
                                            GameScene.sceneNodes[state[30]].position[0],
                                            GameScene.sceneNodes[state[30]].position[1],
                                            position[0], position[1]) < state[32] / 2) {
                                        setAction(7);
                                        state[27] = 0;
                                    }

                                    if (isAnimDone() && state[27]++ > 15) {
                                        int roll = Main.random.nextInt() % 15;
                                        if (roll > 13) {
                                            setAction(7);
                                            state[27] = 0;
                                        } else if (roll > 7) {
                                            setAction(2);
                                            state[27] = 0;
                                        }
                                    }
                                    advanceAnim(state[26], 1, true);
                                }
                                break;

                            case 2:
                                // Action 2 ends in walking and clears pathInvalid.
                                if (isAnimDone()) {
                                    setAction(0);
                                    pathInvalid = false;
                                }
                                advanceAnim(state[26], 1, true);
                                break;

                            case 3:
                                // Action 3 is the jump; it switches to shooting on the next global
                                // frame that is a multiple of 5.
                                if (GameView.frameCount % 5 == 0) {
                                    setAction(4);
                                }
                                advanceAnim(state[26], 1, true);
                                break;

                            /* shooting */
                            case 4:
                                // Action 4 faces the target and fires every frame. Once the
                                // counter passes 5, a roll modulo 15 above 0 returns to walking
                                // with the animation advanced.
                                if (GameScene.sceneNodes[state[30]] != null) {
                                    if (position[0] > GameScene.sceneNodes[state[30]].position[0]) {
                                        state[2] |= 8;
                                        velocity[0] = 0;
                                    } else {
                                        state[2] &= ~8;
                                        velocity[0] = 0;
                                    }
                                    int[] anchor = getMuzzleOffset();
                                    ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                                            .emit((state[2] & 8) != 0 ? position[0] + (anchor[0] << GameScene.tileShift)
                                            : position[0] - (anchor[0] << GameScene.tileShift),
                                            position[1] - (anchor[1] << GameScene.tileShift),
                                            hasFlag(8) ? -112 : 112, 0, 40, 2, 0, 0);
                                    advanceAnim(state[26], 1, false);
                                    if (state[27]++ > 5 && Main.random.nextInt() % 15 > 0) {
                                        setAction(0);
                                        advanceAnim(state[26], 1, true);
                                        state[27] = 0;
                                    }
                                }
                                break;

                            case 5:
                                if (isAnimDone()) {
                                    setActionAnim(0, true);
                                }
                                advanceAnim(state[26], 1, true);
                                break;

                            /* dying */
                            case 6:
                                // Death returns on every path, so a dying Yakuza skips path
                                // following and the movement step. setAction(6) keeps it in this
                                // action.
                                state[27]++;
                                if (isAnimDone()) {
                                    endAction();
                                    return;
                                }
                                setAction(6);
                                advanceAnim(state[26], 1, true);
                                if (!blinking) {
                                    state[27] = 0;
                                    blinking = true;
                                }
                                return;

                            case 7: {
                                int[] anchor = getMuzzleOffset();
                                ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                                        .emit((state[2] & 8) != 0 ? position[0] + (anchor[0] << GameScene.tileShift)
                                        : position[0] - (anchor[0] << GameScene.tileShift),
                                        position[1] - (anchor[1] << GameScene.tileShift),
                                        hasFlag(8) ? -112 : 112, 0, 40, 2, 0, 0);
                                advanceAnim(state[26], 1, false);
                                // Burst action 7 fires every frame. From the 37th counted frame
                                // on, a roll above 7 goes to action 1 and 1 to 7 to action 2;
                                // other rolls keep firing.
                                if (state[27]++ > 35) {
                                    int roll = Main.random.nextInt() % 15;
                                    if (roll > 7) {
                                        setAction(1);
                                        advanceAnim(state[26], 1, true);
                                        state[27] = 0;
                                        break;
                                    }
                                    if (roll > 0) {
                                        setAction(2);
                                        advanceAnim(state[26], 1, true);
                                        state[27] = 0;
                                    }
                                }
                                break;
                            }

                            default:
                                break;
                        }

                        /*--- path following ---*/
                        if (Main.random.nextInt() % 10 > 6 && onGround && isAction(0) && !blinking && !isAction(6)) {
                            // Yakuza path following also skips the death action and arms the jump
                            // flags from jump steps. Walk steps do not interrupt shooting.
                            if (GameScene.sceneNodes[state[30]] != null) {
                                path.findPath((short) (position[0] >> GameScene.tileShiftBig),
                                        (short) (position[1] >> GameScene.tileShiftBig),
                                        (short) (GameScene.sceneNodes[state[30]].position[0] >> GameScene.tileShiftBig),
                                        (short) (GameScene.sceneNodes[state[30]].position[1] >> GameScene.tileShiftBig));
                            }

                            if (!pathInvalid && onGround) {
                                int step;
                                if (path.length > 1) {
                                    step = path.length - 1;
                                } else {
                                    step = path.length;
                                }
                                switch (path.stepTypes[step]) {
                                    case 0:
                                    case 1:
                                        if (!isAction(4)) {
                                            setAction(0);
                                            moveMode = 0;
                                        }
                                        break;
                                    case 2:
                                        moveMode = 2;
                                        break;
                                    case 3:
                                    case 4:
                                        moveMode = 3;
                                        gapJumpArmed = true;
                                        break;
                                    case 5:
                                    case 6:
                                        moveMode = 5;
                                        climbJumpArmed = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    break;

                /* ---------------- Sniper ---------------- */
                case 6:
                    // Type 6 runs only with GameView.featureFlags[6]. It cycles through slide out
                    // (0), slide back (1) and shoot (2), with 3 as its death action.
                    if (GameView.featureFlags[6]) {
                        if (blinking && state[26] != 3) {
                            endAction();
                            return;
                        }
                        if (showEnergyBar && state[35]-- < 0) {
                            showEnergyBar = false;
                        }
                        switch (state[26]) {
                            /* slide out of cover */
                            case 0:
                                // Slot 6 sets the slide direction: 1 moves left, 2 right and 3
                                // down, 16 fixed units per frame while the offset is at most
                                // sniperRange. With sniperRange 512 the slide takes 33 frames and
                                // ends at offset 528. Any other slot-6 value leaves the offset
                                // unchanged, so the sniper stays in action 0.
                                if (sniperOffset <= sniperRange) {
                                    if (state[6] == 1) {
                                        position[0] -= 16;
                                        sniperOffset += 16;
                                        break;
                                    }
                                    if (state[6] == 2) {
                                        position[0] += 16;
                                        sniperOffset += 16;
                                        break;
                                    }
                                    if (state[6] == 3) {
                                        position[1] += 16;
                                        sniperOffset += 16;
                                    }
                                    break;
                                }
                                // Once fully out, a positive Main.random.nextInt() starts the
                                // slide back; otherwise the check repeats next frame.
                                if (Main.random.nextInt() > 0) {
                                    setAction(1);
                                }
                                break;

                            /* slide back into cover */
                            case 1:
                                // Sliding back mirrors the slide out and runs while the offset is
                                // 0 or more, so from 528 it takes 34 frames and ends at -16.
                                if (sniperOffset >= 0) {
                                    if (state[6] == 1) {
                                        position[0] += 16;
                                        sniperOffset -= 16;
                                        break;
                                    }
                                    if (state[6] == 2) {
                                        position[0] -= 16;
                                        sniperOffset -= 16;
                                        break;
                                    }
                                    if (state[6] == 3) {
                                        position[1] -= 16;
                                        sniperOffset -= 16;
                                    }
                                    break;
                                }
                                if (Main.random.nextInt() > 0) {
                                    setAction(2);
                                    state[27] = 0;
                                }
                                break;

                            case 2:
                                if (GameScene.sceneNodes[state[30]] != null) {
                                    int distance = TextRenderer.approxDistance(position[0], position[1],
                                            GameScene.sceneNodes[state[30]].position[0],
                                            GameScene.sceneNodes[state[30]].position[1]);
                                    // Shooting lasts while the counter was below 2 before
                                    // incrementing and the target is within range. Aimed shots
                                    // toward the Kane scene node leave only on even global frames,
                                    // so the two shooting frames yield one shot or two.
                                    if (state[27]++ < 2 && distance < state[32]) {
                                        getMuzzleOffset();
                                        int[] direction = getTargetDirection();
                                        if (GameView.frameCount % 2 == 0) {
                                            ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                                                    .emit(position[0], position[1], direction[0], direction[1], 40, 15, 0, state[11]);
                                        }
                                        break;
                                    }
                                    // After that, a positive random value restarts the slide out
                                    // with the counter cleared. This also sits inside the target
                                    // check, so without a target the sniper waits in action 2.
                                    if (state[27] >= 2 && Main.random.nextInt() > 0) {
                                        state[27] = 0;
                                        setAction(0);
                                    }
                                }
                                break;

                            /* dying */
                            case 3:
                                state[27]++;
                                if (isAnimDone()) {
                                    endAction();
                                    return;
                                }
                                advanceAnim(state[26], 1, true);
                                if (!blinking) {
                                    state[27] = 0;
                                    blinking = true;
                                }
                                return;

                            default:
                                break;
                        }
                        if (showEnergyBar && state[35] < 0) {
                            showEnergyBar = false;
                        }
                    }
                    break;

                /* ---------------- Rappel sniper ---------------- */
                case 7:
                    // Type 7 runs only with GameView.featureFlags[7]; it rappels down in action 0,
                    // shoots in action 1 and dies in action 2.
                    if (GameView.featureFlags[7]) {
                        if (blinking && state[26] != 2) {
                            endAction();
                            return;
                        }
                        if (showEnergyBar && state[35]-- < 0) {
                            showEnergyBar = false;
                        }
                        switch (state[26]) {

                            case 0: {
                                /* descend until the rope target is reached */
                                if (state[33] > 0) {
                                    // While slot 33 is positive the actor descends 8 fixed units
                                    // per frame. On reaching or passing the stored y, slot 33 is
                                    // negated, which ends the descent while paint still gets the
                                    // rope length through Math.abs. A stored y of 0 or less skips
                                    // the descent.
                                    position[1] += 8;
                                    if (state[33] <= position[1]) {
                                        state[33] = -state[33];
                                    }
                                    break;
                                }
                                // From the 11th waiting frame on, a roll whose Math.abs modulo 10
                                // exceeds 4 starts action 1 with its animation reset.
                                if (state[27]++ >= 10 && Math.abs(Main.random.nextInt() % 10) > 4) {
                                    setActionAnim(1, true);
                                    state[27] = 0;
                                }
                                break;
                            }

                            case 1:
                                if (GameScene.sceneNodes[state[30]] != null) {
                                    int distance = TextRenderer.approxDistance(position[0], position[1],
                                            GameScene.sceneNodes[state[30]].position[0],
                                            GameScene.sceneNodes[state[30]].position[1]);
                                    if (state[33] != -1) {
                                        setActionAnim(0, true);
                                    }
                                    // During the first two counted frames in range, shots aimed at
                                    // the Kane scene node leave from muzzle height on even global
                                    // frames. From 20 counted frames on, a positive random value
                                    // returns to action 0.
                                    if (state[27]++ < 2 && distance < state[32]) {
                                        int[] anchor = getMuzzleOffset();
                                        int[] direction = getTargetDirection();
                                        if (GameView.frameCount % 2 == 0) {
                                            ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                                                    .emit(position[0], position[1] - (anchor[1] << GameScene.tileShift),
                                                    direction[0], direction[1], 40, 15, 0, state[11]);
                                        }
                                        break;
                                    }
                                    if (state[27] >= 20 && Main.random.nextInt() > 0) {
                                        state[27] = 0;
                                        setAction(0);
                                    }
                                }
                                break;

                            /* dying */
                            case 2:
                                state[27]++;
                                if (isAnimDone()) {
                                    endAction();
                                    return;
                                }
                                if (!blinking) {
                                    state[27] = 0;
                                    blinking = true;
                                }
                                advanceAnim(state[26], 1, true);
                                return;

                            default:
                                break;
                        }
                        // Every action except death advances the animation here, after its switch
                        // case.
                        advanceAnim(state[26], 1, true);
                        if (showEnergyBar && state[35] < 0) {
                            showEnergyBar = false;
                        }
                    }
                    break;

                /* ---------------- Gun ---------------- */
                case 8:
                    // Type 8 runs only with GameView.featureFlags[8]. It waits in action 0 until
                    // slot 34 is 1, then waits in action 1 and fires in action 2.
                    if (GameView.featureFlags[8]) {
                        if (showEnergyBar && state[35]-- < 0) {
                            showEnergyBar = false;
                        }
                        if (state[26] == 0) {
                            if (state[34] == 1) {
                                setAction(1);
                                System.out.print("GUN ACTIVATED!");
                            }
                        } else {
                            switch (state[26]) {
                                case 1:
                                    // From action 1 it fires on the next global frame divisible by
                                    // 25.
                                    if (GameView.frameCount % 25 == 0) {
                                        setAction(2);
                                    }
                                    break;

                                case 2:
                                    if (GameScene.sceneNodes[state[30]] != null) {
                                        // It fires for 10 counted frames, emitting on even global
                                        // frames from the unmirrored muzzle offset toward the Kane
                                        // scene node. Then it drops back to action 1 with the
                                        // animation reset and the counter cleared.
                                        if (state[27]++ < 10) {
                                            int[] anchor = getMuzzleOffset();
                                            int[] direction = getTargetDirection();
                                            if (GameView.frameCount % 2 == 0) {
                                                ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                                                        .emit(position[0] + (anchor[0] << GameScene.tileShift),
                                                        position[1] - (anchor[1] << GameScene.tileShift),
                                                        direction[0], direction[1], 40, 2, 0, state[11]);
                                            }
                                            break;
                                        }
                                        setActionAnim(1, true);
                                        state[27] = 0;
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                        advanceAnim(state[26], 1, true);
                    }
                    break;

                case 9:
                    // Type 9 runs only with GameView.featureFlags[9] and mixes the Brute's melee
                    // with shooting. The nearer hero decides engagement as for type 3, and death
                    // is action 8.
                    if (GameView.featureFlags[9]) {
                        if (blinking && state[26] != 8) {
                            endAction();
                            return;
                        }

                        switch (state[26]) {
                            case 0:
                                if (GameScene.sceneNodes[state[30]] != null) {
                                    int kaneDistance = TextRenderer.approxDistance(
                                            GameScene.sceneNodes[GameScene.kaneIndex].position[0],
                                            GameScene.sceneNodes[GameScene.kaneIndex].position[1],
                                            position[0], position[1]);
                                    int lynchDistance = TextRenderer.approxDistance(
                                            GameScene.sceneNodes[GameScene.lynchIndex].position[0],
                                            GameScene.sceneNodes[GameScene.lynchIndex].position[1],
                                            position[0], position[1]);
                                    int dy = Math.abs(GameScene.sceneNodes[state[30]].position[1] - position[1]);
                                    int distance = kaneDistance > lynchDistance ? lynchDistance : kaneDistance;
                                    if (distance < state[32] && dy < 368 || state[34] != -1) {
                                        state[34] = 1;
                                        if (distance < state[32] / 6
                                                && position[1] == GameScene.sceneNodes[state[30]].position[1]) {
                                            setAction(4);
                                            advanceAnim(state[26], 1, false);
                                        }
                                        // After the melee check, a roll modulo 15 above 5, at the
                                        // target's exact y and within range, switches to shooting
                                        // action 5. When both checks apply in one frame, this
                                        // later one wins.
                                        if (Main.random.nextInt() % 15 > 5
                                                && position[1] == GameScene.sceneNodes[state[30]].position[1]
                                                && distance < state[32]) {
                                            setAction(5);
                                            advanceAnim(state[26], 1, false);
                                        }

                                        if (TextRenderer.approxDistance(position[0], position[1],
                                                GameScene.sceneNodes[state[30]].position[0],
                                                GameScene.sceneNodes[state[30]].position[1]) > state[31]
                                                && path.length >= 1 && onGround) {
                                            if (path.cellX[path.length - 1] << GameScene.tileShiftBig < position[0] && velocity[0] <= 0) {
                                                velocity[0] -= state[24];
                                            } else if (path.cellX[path.length - 1] << GameScene.tileShiftBig > position[0] && velocity[0] >= 0) {
                                                velocity[0] += state[24];
                                            }
                                        }
                                        if (gapJumpArmed && onGround) {
                                            int probeX = hasFlag(8) ? position[0] - (10 << GameScene.tileShift)
                                                                    : position[0] + (10 << GameScene.tileShift);
                                            if (!isSolidAt(probeX, position[1] + (10 << GameScene.tileShift))) {
                                                velocity[1] = -74;
                                                setAction(3);
                                                gapJumpArmed = false;
                                            }
                                        }
                                        if (climbJumpArmed && onGround) {
                                            int probeX = hasFlag(8) ? position[0] - (29 << GameScene.tileShift)
                                                                    : position[0] + (29 << GameScene.tileShift);
                                            if (isSolidAt(probeX, position[1] - (2 << GameScene.tileShift))
                                                    && !isSolidAt(probeX, position[1] - (36 << GameScene.tileShift))) {
                                                velocity[1] = -74;
                                                setAction(3);
                                                climbJumpArmed = false;
                                            }
                                        }
                                        if (velocity[0] != 0) {
                                            advanceAnim(state[26], 1, true);
                                        }
                                    }
                                }
                                break;

                            case 3:
                                advanceAnim(state[26], 1, true);
                                break;

                            /* melee: knocks back whoever the punch reaches */
                            case 4:
                                if (GameScene.sceneNodes[state[30]] != null) {
                                    if (animFrame == 3) {
                                        int[] anchor = getMuzzleOffset();
                                        if (TextRenderer.pointInSprite(
                                                (state[2] & 8) != 0 ? position[0] + (anchor[0] << GameScene.tileShift)
                                                : position[0] - (anchor[0] << GameScene.tileShift),
                                                position[1] - (anchor[1] << GameScene.tileShift),
                                                GameScene.sceneNodes[GameScene.kaneIndex])) {
                                            // Type 9's punch uses the same Kane-first test and -37
                                            // lift as the Brute, with 444 units of push and 25
                                            // damage.
                                            GameScene.sceneNodes[GameScene.kaneIndex].velocity[0] = (state[2] & 8) != 0 ? -444 : 444;
                                            GameScene.sceneNodes[GameScene.kaneIndex].velocity[1] = -37;
                                            ((Character) GameScene.sceneNodes[GameScene.kaneIndex]).setAction(5);
                                            GameScene.sceneNodes[GameScene.kaneIndex].applyDamage(25);
                                        } else if (TextRenderer.pointInSprite(
                                                (state[2] & 8) != 0 ? position[0] + (anchor[0] << GameScene.tileShift)
                                                : position[0] - (anchor[0] << GameScene.tileShift),
                                                position[1] - (anchor[1] << GameScene.tileShift),
                                                GameScene.sceneNodes[GameScene.lynchIndex])) {
                                            GameScene.sceneNodes[GameScene.lynchIndex].velocity[0] = (state[2] & 8) != 0 ? -444 : 444;
                                            GameScene.sceneNodes[GameScene.lynchIndex].velocity[1] = -37;
                                            ((Character) GameScene.sceneNodes[GameScene.lynchIndex]).setAction(5);
                                            GameScene.sceneNodes[GameScene.lynchIndex].applyDamage(25);
                                        }
                                    }
                                    if (isAnimDone()) {
                                        setActionAnim(0, true);
                                    }
                                    advanceAnim(state[26], 1, true);
                                }
                                break;

                            /* shooting */
                            case 5:
                                if (GameScene.sceneNodes[state[30]] != null) {
                                    if (position[1] == GameScene.sceneNodes[state[30]].position[1]) {
                                        if (position[0] > GameScene.sceneNodes[state[30]].position[0]) {
                                            state[2] |= 8;
                                            velocity[0] = 0;
                                        } else {
                                            state[2] &= ~8;
                                            velocity[0] = 0;
                                        }
                                    }
                                    if (TextRenderer.approxDistance(
                                            GameScene.sceneNodes[state[30]].position[0],
                                            GameScene.sceneNodes[state[30]].position[1],
                                            position[0], position[1]) > state[32]) {
                                        setAction(0);
                                        advanceAnim(state[26], 1, false);
                                        return;
                                    }
                                    // Each frame a roll modulo 20 above 3 fires one shot from the
                                    // mirrored muzzle; any other roll ends shooting.
                                    if (3 < Main.random.nextInt() % 20) {
                                        advanceAnim(state[26], 1, false);
                                        int[] anchor = getMuzzleOffset();
                                        ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                                                .emit((state[2] & 8) != 0 ? position[0] + (anchor[0] << GameScene.tileShift)
                                                : position[0] - (anchor[0] << GameScene.tileShift),
                                                position[1] - (anchor[1] << GameScene.tileShift),
                                                hasFlag(8) ? -112 : 112, 0, 40, 19, 0, 0);
                                        break;
                                    }
                                    setAction(0);
                                }
                                break;

                            case 7:
                                if (isAnimDone()) setAction(0);
                                advanceAnim(state[26], 1, true);
                                break;

                            /* dying */
                            case 8:
                                state[27]++;
                                if (isAnimDone()) {
                                    endAction();
                                    return;
                                }
                                advanceAnim(state[26], 1, true);
                                if (!blinking) {
                                    state[27] = 0;
                                    blinking = true;
                                }
                                break;

                            default:
                                break;
                        }

                        /*--- path following ---*/
                        if (Main.random.nextInt() % 10 > 4 && onGround && !blinking && !isAction(4) && !isAction(5) && !blinking) {
                            // Path following runs on frames where a roll modulo 10 exceeds 4, a
                            // lower bar than the other enemy types use, and not during melee or
                            // shooting.
                            if (GameScene.sceneNodes[state[30]] != null) {
                                path.findPath((short) (position[0] >> GameScene.tileShiftBig),
                                        (short) (position[1] >> GameScene.tileShiftBig),
                                        (short) (GameScene.sceneNodes[state[30]].position[0] >> GameScene.tileShiftBig),
                                        (short) (GameScene.sceneNodes[state[30]].position[1] >> GameScene.tileShiftBig));
                            }

                            if (!pathInvalid && onGround) {
                                int step;
                                if (path.length > 1) {
                                    step = path.length - 1;
                                } else {
                                    step = path.length;
                                }
                                switch (path.stepTypes[step]) {
                                    case 0:
                                    case 1:
                                        if (!isAction(5) && !isAction(4)) {
                                            setAction(0);
                                            moveMode = 0;
                                        }
                                        break;
                                    case 2:
                                        moveMode = 2;
                                        break;
                                    case 3:
                                    case 4:
                                        moveMode = 3;
                                        gapJumpArmed = true;
                                        break;
                                    case 5:
                                    case 6:
                                        moveMode = 5;
                                        climbJumpArmed = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    break;

                case 10:
                    // With GameView.featureFlags[10] set, slot 27 counts up every frame. When it
                    // exceeds 90 while slot 34 is 1, the actor fires and the counter restarts, so
                    // it fires every 92nd frame. The counter keeps rising while inactive, so an
                    // actor activated late fires on its first active frame.
                    if (GameView.featureFlags[10] && state[27]++ > 90 && state[34] == 1) {
                        // Type 10's emit is mirrored the other way from the other shooters: with
                        // bit 8 of slot 2 set it offsets left and shoots at +112, and it adds a
                        // vertical speed of -32.
                        int[] anchor = getMuzzleOffset();
                        ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                                .emit((state[2] & 8) != 0
                                ? position[0] - (anchor[0] << GameScene.tileShift) - (Main.random.nextInt() % 8 << GameScene.tileShift)
                                : position[0] + (anchor[0] << GameScene.tileShift) + (Main.random.nextInt() % 8 << GameScene.tileShift),
                                position[1] - (anchor[1] << GameScene.tileShift), hasFlag(8) ? 112 : -112, -32, 40, 20, 0, 0);
                        ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                                .emit(position[0], position[1] - (anchor[1] << GameScene.tileShift),
                                Main.random.nextInt() % 32, Main.random.nextInt() % 10, 25, 7, 0, 0);
                        state[27] = 0;
                    }
                    break;

                case 11:
                    // The interval of type 11 comes from GameScene.burstIntervals for the current
                    // world. Only two bursts are allowed in total, because burstCount is static
                    // and shared by all type-11 actors, and only the type-11 reset clears it.
                    if (state[34] == 1 && GameView.frameCount % GameScene.burstIntervals[GameScene.worldIndex] == 0) {
                        if (burstCount < 2) {
                            burstCount++;
                            setAction(1);
                        }
                    } else if (isAction(1)) {
                        if (isAnimDone()) {
                            // When the opening animation ends, a type-2 actor is spawned at this
                            // position and the spawner returns to action 0. The scene is re-sorted
                            // because a new actor was added.
                            GameScene.spawnActor(position[0], position[1], 2);
                            setAction(0);
                            GameScene.pendingSort = true;
                        }
                    } else if (state[34] == 0) {
                        // While inactive, the spawner is set to action 0 every frame and switched
                        // to action 2 whenever the current animation reports done.
                        setAction(0);
                        if (isAnimDone()) {
                            setAction(2);
                        }
                    }
                    advanceAnim(state[26], 1, true);
                    break;

                case 12:
                    // Activating a door in action 2 puts it in action 0 with the animation reset.
                    // A door in action 1 counts slot 27 down each frame and returns to action 0
                    // once the value before the decrement is 0 or below.
                    if (state[34] == 1 && isAction(2)) {
                        setActionAnim(0, true);
                    } else if (isAction(1) && state[27]-- <= 0) {
                        setAction(0);
                    }
                    advanceAnim(state[26], 1, true);
                    break;

                case 13:
                    // Type 13 shows action 0 while active and 1 otherwise, set again every frame.
                    if (state[34] == 1) {
                        setAction(0);
                    } else {
                        setAction(1);
                    }
                    advanceAnim(state[26], 1, true);
                    break;

                case 14:
                case 15:
                    // Switches show action 1 while on and 0 while off.
                    if (state[34] == 1) {
                        setAction(1);
                    } else {
                        setAction(0);
                    }
                    advanceAnim(state[26], 1, true);
                    break;

                case 18:
                    showEnergyBar = false;
                    break;

                case 19:
                    showEnergyBar = false;
                    break;

                /* chain crate */
                case 20:
                    // A held crate has its vertical speed zeroed after gravity was added this
                    // frame, so it hangs still. Once no type-21 chain shares its x, slot 34 turns
                    // to 1 and gravity acts from the next frame.
                    if (state[34] == 0) {
                        velocity[1] = 0;
                    }
                    if (findNearestActor(21) == -1) {
                        state[34] = 1;
                    }
                    showEnergyBar = false;
                    break;

                /* chain: carries the crate below it */
                case 21:
                    if (state[26] == 0) {
                        // In action 0 the crate is kept 15 pixels below the chain. The slot-29
                        // index is found again through findNearestActor(20) each frame, and only a
                        // node of type 20 is moved. Exceptions from bad indices are printed
                        // instead of leaving update.
                        try {
                            if (state[29] > 0 && GameScene.sceneNodes[state[29]] != null && state[29] != -1
                                    && GameScene.sceneNodes[state[29]].state != null
                                    && GameScene.sceneNodes[state[29]].state[0] == 20) {
                                setValue(29, findNearestActor(20));
                                if (state[29] != -1) {
                                    GameScene.sceneNodes[state[29]].position[1] = position[1] + (15 << GameScene.tileShift);
                                }
                            }
                        } catch (Exception e) {
                            System.out.println("index" + state[29]);
                            e.printStackTrace();
                        }
                    }
                    // When the release animation ends, the crate in slot 29 is set active so it
                    // starts falling. The chain then ends itself and skips the movement step.
                    if (state[26] == 1 && isAnimDone()) {
                        if (state[29] > 0 && GameScene.sceneNodes[state[29]] != null && state[29] != -1
                                && GameScene.sceneNodes[state[29]].state != null
                                && GameScene.sceneNodes[state[29]].state[0] == 20) {
                            GameScene.sceneNodes[state[29]].state[34] = 1;
                        }
                        endAction();
                        return;
                    }
                    advanceAnim(state[26], 1, true);
                    showEnergyBar = false;
                    break;

                default:
                    break;
            }

            /* integrate velocity and resolve collisions */
            try {
                // Horizontal speed smaller in size than slot 23 is zeroed, then clamped to plus or
                // minus slot 24. For type 0 with 13 and 38, a speed of 10 becomes 0 and 50 becomes
                // 38.
                if (Math.abs(velocity[0]) < state[23]) {
                    velocity[0] = 0;
                }
                if (velocity[0] > state[24]) {
                    velocity[0] = state[24];
                } else if (velocity[0] < -state[24]) {
                    velocity[0] = -state[24];
                }
                // Position moves by the full velocity before collisions are resolved against the
                // cells crossed since lastPosition.
                position[0] += velocity[0];
                position[1] += velocity[1];
                // With collision enabled, a frame where resolveMove resolves nothing clears
                // onGround. A grounded actor sits on the last unit of its cell, so under gravity
                // the next downward step enters the blocked cell again and lands again.
                if ((contact & 0x800) != 0 && !resolveMove(state[19], state[20])) {
                    onGround = false;
                }
                if ((contact & 0x2000) != 0 && onGround && state != null) {
                    // Ground friction uses slot 21 as an 8.8 factor with the same sign handling as
                    // air friction, and vertical speed is zeroed while grounded.
                    velocity[0] = velocity[0] > 0 ? velocity[0] * state[21] >> 8 : -(-velocity[0] * state[21] >> 8);
                    velocity[1] = 0;
                }
                // lastPosition is stored only after collision handling, so next frame's
                // resolveMove sees exactly this frame's movement.
                lastPosition[0] = position[0];
                lastPosition[1] = position[1];
                // cellX and cellY are maskW and maskH shifted left by the position divided by
                // GameScene.mapPitch. Types 12 and 13 use a y shift one smaller.
                cellX = maskW << position[0] / GameScene.mapPitch;
                cellY = maskH << position[1] / GameScene.mapPitch;
                if (state != null && (state[0] == 12 || state[0] == 13)) {
                    cellY = maskH << position[1] / GameScene.mapPitch - 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the actor from the state that update left. The three sniper cases return after their
     * own clipped draw, so they get no legs, energy bar, crosshair or debug overlay.
     */
    public final void paint(Graphics g) {
        // while blinking only every other frame is drawn
        if (blinking && GameView.frameCount % 2 == 0 || !blinking) {
            // Bit 8 of slot 2 is the mirror flag for every draw below except those that pass true
            // or false explicitly.
            boolean flip = (state[2] & 8) != 0;

            /* rappel rope */
            if (state[0] == 7) {
                // The rappel rope is a 2-pixel-wide black bar from the screen top down to the
                // stored y. Math.abs is needed because slot 33 is negated on arrival.
                g.setColor(0x000000);
                g.fillRect(screenPos[0] - anchorOffset[0] + (sprite.frameOffsets[0][1] >> 1), 0, 2,
                        (Math.abs(state[33]) >> GameScene.tileShift) - GameScene.cameraPos[1]);
            }

            /* sniper sliding out of cover, clipped to the cover opening */
            if (state[0] == 6 && state[6] == 1) {
                // For sniper direction 1, the clip window is sniperRange pixels square and starts
                // at an x that grows with sniperOffset, so the visible part follows the slide. The
                // clip is set back to the full screen after drawing.
                g.setClip(screenPos[0] - anchorOffset[0] + (sniperOffset + sniperRange + 2 >> GameScene.tileShift),
                          screenPos[1] - anchorOffset[1] + sprite.anchor[1],
                          sniperRange >> GameScene.tileShift,
                          sniperRange >> GameScene.tileShift);
                sprite.draw(g,
                            screenPos[0] - anchorOffset[0] + legOffsetX,
                            screenPos[1] - anchorOffset[1] + legOffsetY,
                            sprite.sequences[animSeq][animFrame],
                            true);
                g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                return;
            }

            if (state[0] == 6 && state[6] == 2) {
                // Direction 2 mirrors that: the window's x shrinks as sniperOffset grows, and the
                // sprite is drawn unmirrored.
                g.setClip(screenPos[0] - anchorOffset[0] + (sniperRange + 2 - sniperOffset >> GameScene.tileShift),
                          screenPos[1] - anchorOffset[1] + sprite.anchor[1],
                          sniperRange >> GameScene.tileShift,
                          sniperRange >> GameScene.tileShift);
                sprite.draw(g,
                            screenPos[0] - anchorOffset[0] + legOffsetX,
                            screenPos[1] - anchorOffset[1] + legOffsetY,
                            sprite.sequences[animSeq][animFrame],
                            false);
                g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                return;
            }

            if (state[0] == 6 && state[6] == 3) {
                // For direction 3 the extra y term reduces to minus sniperOffset shifted right by
                // tileShift, so the window moves up as the sniper slides down.
                g.setClip(screenPos[0] - anchorOffset[0] + sprite.anchor[0],
                          screenPos[1] - anchorOffset[1] + sprite.anchor[1]
                          + (-sniperRange - sniperOffset + sniperRange >> GameScene.tileShift),
                          sniperRange >> GameScene.tileShift,
                          sniperRange >> GameScene.tileShift);
                sprite.draw(g,
                            screenPos[0] - anchorOffset[0] + legOffsetX,
                            screenPos[1] - anchorOffset[1] + legOffsetY,
                            sprite.sequences[animSeq][animFrame],
                            flip);
                g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                return;
            }

            /* legs drawn as a separate overlay */
            if ((state[1] & 0x4000) != 0 && legSprite != null) {
                // Legs are drawn when bit 0x4000 of slot 1 is set. sprite.legSequences maps the
                // body sequence to a leg sequence, and that leg frame's offsets become legOffsetX
                // and legOffsetY. Those offsets then shift the body, the energy bar and the muzzle
                // y drawn after.
                byte legSequence = 0;
                try {
                    if (sprite.legSequences != null || sprite.legSequences.length < animSeq || animSeq > -1) {
                        legSequence = sprite.legSequences[animSeq];
                        legOffsetX = legSprite.frameOffsets[legSprite.sequences[legSequence][animFrame]][0];
                        legOffsetY = legSprite.frameOffsets[legSprite.sequences[legSequence][animFrame]][1];

                        // Standing enemies of types 2 to 9 in action 0 show leg frame 1 instead of
                        // the animated leg frame.
                        if (state[0] > 1 && state[0] <= 9 && velocity[0] == 0 && isAction(0)) {
                            legSprite.draw(g,
                                           screenPos[0] - anchorOffset[0] + legOffsetX,
                                           screenPos[1] - anchorOffset[1] + legOffsetY,
                                           1,
                                           flip);
                        } else if (!blinking
                                && (state[0] != 0 || !isAction(11))
                                && (state[0] != 1 || !isAction(8))) {
                            // Living, non-blinking actors draw the animated legs at the plain
                            // anchor; only the blinking or dead case below adds the offsets.
                            legSprite.draw(g,
                                           screenPos[0] - anchorOffset[0],
                                           screenPos[1] - anchorOffset[1],
                                           legSprite.sequences[legSequence][animFrame],
                                           flip);
                        } else {
                            legSprite.draw(g,
                                           screenPos[0] - anchorOffset[0] + legOffsetX,
                                           screenPos[1] - anchorOffset[1] + legOffsetY,
                                           legSprite.sequences[legSequence][animFrame],
                                           flip);
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Error painting legs: " + legSequence);
                    e.printStackTrace();
                }
                // The drawn leg rect is a copy of bodyRect with y moved by the current leg offset.
                // bodyRect itself stays unchanged.
                int[] shiftedRect = new int[4];
                for (int i = 0; i < shiftedRect.length; i++) {
                    shiftedRect[i] = bodyRect[i];
                }
                shiftedRect[1] = bodyRect[1] + (legOffsetY << GameScene.tileShift);
                // setAttackRect receives the shifted copy. Shifting by tileShift turns the pixel
                // leg offset into fixed point.
                setAttackRect(shiftedRect);
            }

            /* Kane's body */
            if (sprite != null
                    && screenPos != null
                    && anchorOffset != null
                    && sprite.sequences != null
                    && 0 == state[0]
                    && state[26] != 7
                    && state[26] != 12
                    && state[26] != 11)
            {
                try {
                    // Type 0's body uses the frame 2 higher when slot 28, the carried item, is not
                    // 0. Ladder, ladder-mount and death actions are drawn by the generic branch
                    // below instead, without that shift.
                    if (state[28] == 0) {
                        sprite.draw(g,
                                    screenPos[0] - anchorOffset[0] + legOffsetX,
                                    screenPos[1] - anchorOffset[1] + legOffsetY,
                                    sprite.sequences[animSeq][animFrame],
                                    flip);
                    } else {
                        sprite.draw(g,
                                    screenPos[0] - anchorOffset[0] + legOffsetX,
                                    screenPos[1] - anchorOffset[1] + legOffsetY,
                                    sprite.sequences[animSeq][animFrame] + 2,
                                    flip);
                    }
                } catch (Exception e) {
                    System.out.println("animSeq: " + animSeq + " animCurrentFrame: " + animFrame);
                    e.printStackTrace();
                }
            }
            else if (state[0] == 1 && state[26] == 6)
            {
                // Lynch in action 6 is drawn with mirroring off, whatever his facing.
                sprite.draw(g,
                            screenPos[0] - anchorOffset[0] + legOffsetX,
                            screenPos[1] - anchorOffset[1] + legOffsetY,
                            sprite.sequences[animSeq][animFrame],
                            false);
            }
            else if (sprite != null
                    && screenPos != null
                    && anchorOffset != null
                    && sprite.sequences != null)
            {
                try {
                    sprite.draw(g,
                                screenPos[0] - anchorOffset[0] + legOffsetX,
                                screenPos[1] - anchorOffset[1] + legOffsetY,
                                sprite.sequences[animSeq][animFrame],
                                flip);
                } catch (Exception e) {
                    System.out.println("type: " + state[0] + "animSeq: " + animSeq + " animCurrentFrame: " + animFrame);
                    e.printStackTrace();
                }
            } else {
                sprite.draw(g,
                            screenPos[0] - anchorOffset[0] + legOffsetX,
                            screenPos[1] - anchorOffset[1] + legOffsetY,
                            1,
                            false);
            }

            /* three-pip energy bar */
            if (showEnergyBar && state[0] <= 9) {
                // Three pips sit 6 pixels apart (i * 4 * 3 / 2 gives 0, 6 and 12) at x offsets 9,
                // 15 and 21. Each lit black 4x4 box gets a 2x2 core that alternates white and red
                // on every other frame.
                for (int i = 0; i < 3; i++) {
                    g.setColor(0x000000);
                    g.fillRect(screenPos[0] - anchorOffset[0] + i * 4 * 3 / 2 + 9,
                            screenPos[1] - anchorOffset[1] + legOffsetY + 4 - 8,
                            4, 4);

                    int fill = 0;
                    if (state[17] != 0) {
                        // Energy is a percentage of slot 17, and pip i lights above i * 33. At 20
                        // of 30 the fill is 66, so pips 0 and 1 light and pip 2 does not. A
                        // maximum of 0 leaves every pip dark.
                        fill = state[16] * 100 / state[17];
                    }
                    if (fill > i * 33) {
                        if (GameView.frameCount % 2 == 0) {
                            g.setColor(0xFFFFFF);
                        } else {
                            g.setColor(0xFF0000);
                        }
                        g.fillRect(screenPos[0] - anchorOffset[0] + i * 4 * 3 / 2 + 10,
                                screenPos[1] - anchorOffset[1] + legOffsetY + 4 - 7,
                                2, 2);
                    }
                }
            }

            /* crosshair, revealed from the top as the action timer runs */
            if ((state[1] & 0x10000) != 0 && crosshairSprite != null && state[26] == 6) {
                // The crosshair is drawn when bit 0x10000 of slot 1 is set and the actor is in
                // action 6. World units are converted to pixels and the camera offset is
                // subtracted.
                screenX = (worldX >> GameScene.tileShift) - GameScene.cameraOffset[0];
                screenY = (worldY >> GameScene.tileShift) - GameScene.cameraOffset[1];

                // Frame 2 is drawn whole, then frame 1 only from revealHeight down, inside a
                // 50-pixel clip. With a 40-pixel frame and slot 27 at 10 the cut is 10 pixels
                // down; at 40 it reaches the full frame height.
                int revealHeight = crosshairSprite.getFrameHeight(1) * state[27] / 40;

                crosshairSprite.draw(g, screenX, screenY, 2, flip);
                g.setClip(screenX, screenY + revealHeight, 50, 50);
                crosshairSprite.draw(g, screenX, screenY, 1, flip);
                g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            }

            if (GameView.debugOverlay) {
                /* path nodes */
                if (state[0] == 1) {
                    // For type 1 each path cell is drawn as a 3-pixel dot, converted from cells to
                    // pixels. Every actor then gets a blue anchor dot, a green hit rectangle and,
                    // when set, a red attack rectangle.
                    g.setColor(0xFF9999);
                    for (int i = 0; i < path.length; i++) {
                        g.fillRect((path.cellX[i] << GameScene.tileShiftBig >> GameScene.tileShift) - GameScene.cameraPos[0],
                                (path.cellY[i] << GameScene.tileShiftBig >> GameScene.tileShift) - GameScene.cameraPos[1],
                                3, 3);
                    }
                }

                g.setColor(0x4040FF);
                g.fillRect(screenPos[0] - 1, screenPos[1] - 1, 3, 3);

                g.setColor(0x40FF40);
                TextRenderer.drawCenteredRect(g, screenPos, hitRect);
                if (attackRect != null) {
                    g.setColor(0xFF4040);
                    TextRenderer.drawCenteredRect(g, screenPos, attackRect);
                }
            }
        }
    }

    /* -------------------------------------------------------------------- */
    public final void loadType(int type) {
        // Allocates a zeroed state array of 37 slots plus extraSlots[type]; every listed entry is
        // 1, so arrays have 38 slots. Any slot resetState does not set therefore starts at 0.
        state = new int[37 + extraSlots[type]];
        setValue(0, type);

        // The sprite is looked up as "A" followed by the type number, first in the generic pack
        // and then in the world pack.
        sprite = (AnimatedSprite) GameView.gameGenericPak.getResource("A" + type);
        if (sprite == null) {
            sprite = (AnimatedSprite) GameView.gameWorldPak.getResource("A" + type);
        }

        // Types 0 and 16 start in action 1; types 1 to 15, 17 to 19 and 36 start in action 0. Type
        // 1 falls through to the type-36 case with the same result. Other types keep slot 26 at 0
        // from the fresh array.
        switch (type) {
            case 0:
                System.out.println("create kane");
                setAction(1);
                return;
            case 1:
                System.out.println("create lynch");
            case 36:
                setAction(0);
                break;
            case 2:
                setAction(0);
                return;
            case 3:
                setAction(0);
                return;
            case 4:
                setAction(0);
                return;
            case 5:
                setAction(0);
                return;
            case 6:
                setAction(0);
                return;
            case 7:
                setAction(0);
                return;
            case 8:
                setAction(0);
                return;
            case 9:
                setAction(0);
                return;
            case 10:
                setAction(0);
                return;
            case 11:
                setAction(0);
                return;
            case 12:
                setAction(0);
                return;
            case 13:
                setAction(0);
                return;
            case 14:
                setAction(0);
                return;
            case 15:
                setAction(0);
                return;
            case 16:
                setAction(1);
                return;
            case 17:
                setAction(0);
                return;
            case 18:
                setAction(0);
                return;
            case 19:
                setAction(0);
                return;
            default:
                break;
        }
    }

    /**
     * Loads the two shared overlay sprites from the generic pack on first call; later calls change
     * nothing while both are set.
     */
    public static void loadSprites() {
        /* leg overlay */
        if (legSprite == null) {
            System.out.println("Loading Legs!!! LOADING LEGS!");
            legSprite = (AnimatedSprite) GameView.gameGenericPak.getResource("L0");
        }

        /* aim reticle */
        if (crosshairSprite == null) {
            System.out.println("Loading crossHair!!!!!");
            crosshairSprite = (AnimatedSprite) GameView.gameGenericPak.getResource("A36");
        }
    }

    /**
     * A bitwise test: any tile value sharing a bit with GameScene.ladderTileType counts as ladder,
     * unlike the equality tests used elsewhere.
     */
    public static boolean isOnLadder(int x, int y) {
        // checks the tile just above the feet
        if ((GameScene.tileAt(x >> GameScene.tileShiftBig, (y >> GameScene.tileShiftBig) - 1) & GameScene.ladderTileType) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Writes slot 26 only and leaves the animation alone. Once type 0 is in action 11 or type 1 in
     * action 8, every change is refused, which keeps the heroes dead; setActionAnim does not make
     * this check.
     */
    public final void setAction(int action) {
        if (state != null) {
            if (state[0] == 0 && isAction(11) || state[0] == 1 && isAction(8)) {
                System.out.println("kane or lynch dead!");
                return;
            }
            state[26] = action;
        }
    }

    /**
     * Writes slot 26 with no death or null check. With resetAnim, the sequence becomes the
     * action's own index and the frame that sequence's last index (5 for a 6-frame sequence), with
     * the timer cleared. The sequence must exist in sprite.sequences.
     */
    public final void setActionAnim(int action, boolean resetAnim) {
        state[26] = action;
        if (resetAnim) {
            animSeq = action;
            animFrame = sprite.sequences[action].length - 1;
            animTimer = 0;
        }
    }

    /**
     * A null state counts as no action, so this is false for every value before loadType.
     */
    public final boolean isAction(int action) {
        if (state != null && state[26] == action) {
            return true;
        }
        return false;
    }

    /**
     * Only type 0 reacts, by entering action 1.
     */
    public final void activate() {
        switch (state[0]) {
            case 0:
                setAction(1);
                break;
            default:
                break;
        }
    }

    /**
     * resolveY calls this on the frame a fall ends, before vertical speed is zeroed, so the dust
     * test sees the impact speed: above 70, two dust particles are emitted.
     */
    private void onLand() {
        /* impact dust */
        if (velocity[1] > 70) {
            ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                    .emit(position[0], position[1], Main.random.nextInt() % 50, -Math.abs(Main.random.nextInt() % 12), 30, 0,
                    0, 0);
            ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                    .emit(position[0], position[1], Main.random.nextInt() % 50, -Math.abs(Main.random.nextInt() % 12), 30, 0,
                    0, 0);
        }

        switch (state[0]) {

            case 0:
                System.out.println("onIsOnGround()::event!Kane " + velocity[1]);
                // Type 0 landing from action 5 or 6 plays action 9; any other action is kept.
                if (state[26] == 5 || state[26] == 6) {
                    setAction(9);
                }
                advanceAnim(state[26], 1, true);
                return;

            case 1:
                System.out.println("onIsOnGround()::event!Lynch");
                // While falling (action 6), Lynch keeps falling through the landing. Any other
                // landing enters action 7, and the jump and path flags are cleared so stale climb
                // requests are not acted on.
                if (!isAction(6)) {
                    setActionAnim(7, true);
                    advanceAnim(state[26], 1, true);
                    climbJumpArmed = false;
                    gapJumpArmed = false;
                    pathInvalid = false;
                    return;
                }
                break;

            // Type 2 lands into action 2 and searches its path again at once toward slot 30.
            case 2:
                System.out.println("thug landing");
                setAction(2);
                advanceAnim(state[26], 1, false);
                path.findPath((short) (position[0] >> GameScene.tileShiftBig),
                        (short) (position[1] >> GameScene.tileShiftBig),
                        (short) (GameScene.sceneNodes[state[30]].position[0] >> GameScene.tileShiftBig),
                        (short) (GameScene.sceneNodes[state[30]].position[1] >> GameScene.tileShiftBig));
                return;

            // Types 3, 5 and 9 land into their landing actions, search their path again and clear
            // both jump flags and pathInvalid, so an armed jump does not fire again right after
            // landing.
            case 3:
                setActionAnim(3, true);
                advanceAnim(state[26], 1, false);
                path.findPath((short) (position[0] >> GameScene.tileShiftBig),
                        (short) (position[1] >> GameScene.tileShiftBig),
                        (short) (GameScene.sceneNodes[state[30]].position[0] >> GameScene.tileShiftBig),
                        (short) (GameScene.sceneNodes[state[30]].position[1] >> GameScene.tileShiftBig));
                climbJumpArmed = false;
                gapJumpArmed = false;
                pathInvalid = false;
                return;

            // Type 4 switches to action 3 and does nothing else on landing.
            case 4:
                setAction(3);
                return;

            case 5:
                setAction(5);
                advanceAnim(state[26], 1, true);
                path.findPath((short) (position[0] >> GameScene.tileShiftBig),
                        (short) (position[1] >> GameScene.tileShiftBig),
                        (short) (GameScene.sceneNodes[state[30]].position[0] >> GameScene.tileShiftBig),
                        (short) (GameScene.sceneNodes[state[30]].position[1] >> GameScene.tileShiftBig));
                climbJumpArmed = false;
                gapJumpArmed = false;
                pathInvalid = false;
                return;

            // Types 6 to 8 and 10 to 19 ignore landings apart from the shared dust.
            case 6:
                return;

            case 7:
                return;

            case 8:
                return;

            case 9:
                setAction(7);
                advanceAnim(state[26], 1, true);
                path.findPath((short) (position[0] >> GameScene.tileShiftBig),
                        (short) (position[1] >> GameScene.tileShiftBig),
                        (short) (GameScene.sceneNodes[state[30]].position[0] >> GameScene.tileShiftBig),
                        (short) (GameScene.sceneNodes[state[30]].position[1] >> GameScene.tileShiftBig));
                climbJumpArmed = false;
                gapJumpArmed = false;
                pathInvalid = false;
                return;

            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                return;

            // A landing crate sets slot 34 to 1 and ends itself through endAction.
            case 20:
                state[34] = 1;
                endAction();
                return;

            default:
                break;
        }
    }

    /**
     * Scans the actor's current tile row for the nearest tile matching
     * {@code tileMask} and snaps horizontally onto it (+6 px offset).
     *
     * @param tileMask tile bits to look for
     */
    public final void snapToTile(int tileMask) {
        // Walks the whole row of the actor's current cell and keeps the nearest matching tile
        // closer than tileSize shifted by tileShiftBig. With no match in range, x is left
        // unchanged. Cost grows with GameScene.worldWidth on every call.
        int closestDist = Integer.MAX_VALUE;
        int closestX = -1;

        for (int x = 0; x < GameScene.worldWidth; x++) {
            if ((GameScene.tileAt(x, position[1] >> GameScene.tileShiftBig) & tileMask) != 0) {
                int dist = TextRenderer.approxDistance(position[0], position[1],
                                                       x << GameScene.tileShiftBig, position[1]);
                if (dist < GameScene.tileSize << GameScene.tileShiftBig && dist < closestDist) {
                    closestDist = dist;
                    closestX = x;
                }
            }
        }

        if (closestX != -1) {
            position[0] = (closestX << GameScene.tileShiftBig) + (6 << GameScene.tileShift);
        }
    }

    /**
     * Solid test for a fixed-point coordinate.
     *
     * @param x fixed-point x coordinate
     * @param y fixed-point y coordinate
     * @return true if the tile is blocked
     */
    private static boolean isSolidAt(int x, int y) {
        return GameScene.isBlocked(x >> GameScene.tileShiftBig, y >> GameScene.tileShiftBig, x, y);
    }

    /**
     * Tile collision for the last move, resolving the axis that was crossed first.
     *
     * @param elasticity bounce factor (8.8 fixed point)
     * @param maxLandSpeed highest vertical speed that still lands instead of bouncing
     * @return true if a collision was resolved
     */
    private boolean resolveMove(int elasticity, int maxLandSpeed) {
        // Cells are compared between lastPosition and position, both shifted by tileShiftBig, and
        // the movement since last frame is kept in xSpeed and ySpeed.
        int curX = position[0] >> GameScene.tileShiftBig;
        int curY = position[1] >> GameScene.tileShiftBig;
        int lastX = lastPosition[0] >> GameScene.tileShiftBig;
        int lastY = lastPosition[1] >> GameScene.tileShiftBig;
        int xSpeed = position[0] - lastPosition[0];
        int ySpeed = position[1] - lastPosition[1];

        // No collision is resolved when the cell did not change or isSpecialTile lets the actor
        // through. The same holds when an actor without bit 0x1000 in slot 1 moves up or level and
        // the blocked tests allow it: a blocked cell whose cells above and below report open does
        // not stop such a move.
        if (curX == lastX && curY == lastY
            || isSpecialTile(curX, curY)
            || curY <= lastY && (state[1] & 0x1000) == 0
                && (!GameScene.isBlocked(curX, curY, position[0], position[1])
                    || !GameScene.isBlocked(curX, curY - 1, position[0], position[1] - (32 << GameScene.tileShift))
                    && !GameScene.isBlocked(curX, curY + 1, position[0], 32 << GameScene.tileShift))) {
            return false;
        }

        // A diagonal cell change needs an order. edgeX and edgeY are the grid lines crossed,
        // computed with a fixed shift of 9, and the sign of crossProd, flipped when moving down,
        // picks which axis is resolved first.
        if (curX != lastX && curY != lastY) {
            int edgeX;
            if (curX < lastX) {
                edgeX = lastX << 9;
            } else {
                edgeX = lastX + 1 << 9;
            }
            int edgeY;
            if (curY < lastY) {
                edgeY = lastY << 9;
            } else {
                edgeY = lastY + 1 << 9;
            }
            int crossProd = (edgeX - lastPosition[0] - ySpeed) * (edgeY - lastPosition[1] - xSpeed);
            if (curY > lastY) {
                crossProd = -crossProd;
            }
            // X first: if a wall is hit, Y is then resolved in the previous column and the move
            // counts as resolved; otherwise Y in the new column alone decides the result.
            if (crossProd > 0) {
                if (resolveX(curX, lastX, curY)) {
                    resolveY(lastX, curY, lastY, elasticity, maxLandSpeed);
                    return true;
                }
                return resolveY(curX, curY, lastY, elasticity, maxLandSpeed);
            }
            // Y first in the previous column: on a hit, X is resolved on the previous row, else X
            // alone decides.
            if (resolveY(lastX, curY, lastY, elasticity, maxLandSpeed)) {
                resolveX(curX, lastX, lastY);
                return true;
            }
            return resolveX(curX, lastX, curY);
        }
        // A single-axis move resolves only the axis whose cell changed.
        if (curX != lastX) {
            return resolveX(curX, lastX, curY);
        }
        return resolveY(curX, curY, lastY, elasticity, maxLandSpeed);
    }

    /**
     * Horizontal resolver, pushes the actor out of the wall.
     * @param curX current grid x
     * @param lastX previous grid x
     * @param y grid y
     * @return true if the actor was pushed back
     */
    private boolean resolveX(int curX, int lastX, int y) {
        // Pushes the actor back to 5 pixels inside the cell it came from. Moving right from column
        // 3 into a blocked column 4 leaves x 5 pixels left of column 4's edge. Velocity stays as
        // it was.
        if (GameScene.isBlocked(curX, y, position[0], position[1])) {
            if (lastX < curX)
                position[0] = (lastX + 1 << GameScene.tileShiftBig) - (5 << GameScene.tileShift);
            else
                position[0] = (lastX << GameScene.tileShiftBig) + (5 << GameScene.tileShift);
            return true;
        }
        return false;
    }

    /**
     * Vertical resolver, snaps to ground or ceiling and applies bounce.
     * @param curX current grid x
     * @param curY current grid y
     * @param lastY previous grid y
     * @param elasticity bounce factor (8.8 fixed point)
     * @param maxLandSpeed highest vertical speed that still lands
     * @return true if the actor was snapped
     */
    private boolean resolveY(int curX, int curY, int lastY, int elasticity, int maxLandSpeed) {
        if (GameScene.isBlocked(curX, curY, position[0], position[1])) {
            if (lastY < curY) {
                // Falling into a blocked cell puts the actor on the last fixed-point unit of the
                // cell above, just over the boundary.
                position[1] = (lastY + 1 << GameScene.tileShiftBig) - 1;
                // Speeds up to maxLandSpeed land. Faster ones bounce by elasticity in 8.8 form, so
                // speed 100 with elasticity 128 becomes -50, and the actor stays airborne.
                if (Math.abs(velocity[1]) <= maxLandSpeed) {
                    // onLand runs only on the change from airborne and before the speed is
                    // cleared.
                    if (!onGround) onLand();
                    velocity[1] = 0;
                    onGround = true;
                    return true;
                }
                onGround = false;
                velocity[1] = -(velocity[1] * elasticity >> 8);
                return true;
            }
            onGround = false;
            velocity[1] = -(velocity[1] * elasticity >> 8);
            // A ceiling hit snaps the actor to the top of the cell it came from, just below the
            // blocked cell, and reflects the upward speed the same way.
            position[1] = lastY << GameScene.tileShiftBig;
            return true;
        }
        return false;
    }

    /**
     * Ladder tiles are passed through while Kane or Lynch is moving onto
     * or down a ladder.
     */
    private boolean isSpecialTile(int x, int y) {
        // Kane in action 12 and Lynch in action 9 move through the ladder-top tile (the tile equal
        // to GameScene.ladderTileType) instead of landing on it. Without this, they could never climb
        // down from a ladder top.
        if (state[0] == 0 && GameScene.tileAt(x, y) == GameScene.ladderTileType && state[26] == 12) {
            return true;
        }
        if (state[0] == 1 && GameScene.tileAt(x, y) == GameScene.ladderTileType && state[26] == 9) {
            return true;
        }
        return false;
    }

    /* muzzle offset relative to the actor, per type */
    private int[] getMuzzleOffset() {
        // Known types return pixel offsets. For a null state and for types without a case, the
        // array keeps the actor's world position. Callers shift the result by tileShift and add it
        // to or subtract it from the position.
        int[] anchor = new int[2];

        anchor[0] = position[0];
        anchor[1] = position[1];

        if (state != null) {
            switch (state[0]) {
                case 0:
                    // Kane's muzzle depends on the carried item (state[28] indexes itemMuzzleBoxes).
                    // Other types use muzzleBoxes[type]. The values are pixel offsets from the
                    // sprite's frame origin and are scaled by tileShift at the call sites.
                    anchor[0] = sprite.frameOffsets[0][0] - (itemMuzzleBoxes[state[28]][0] >> 1);
                    anchor[1] = sprite.frameOffsets[0][1] - (itemMuzzleBoxes[state[28]][1] >> 1) - legOffsetY;
                    break;
                case 2:
                    anchor[0] = sprite.frameOffsets[0][0] - (muzzleBoxes[2][0] >> 1);
                    anchor[1] = sprite.frameOffsets[0][1] - (muzzleBoxes[2][1] >> 1) - legOffsetY;
                    break;
                case 3:
                    anchor[0] = sprite.frameOffsets[0][0] - (muzzleBoxes[3][0] >> 1);
                    anchor[1] = sprite.frameOffsets[0][1] - (muzzleBoxes[3][1] >> 1) - legOffsetY;
                    break;
                case 4:
                    anchor[0] = sprite.frameOffsets[0][0] - (muzzleBoxes[4][0] >> 1);
                    anchor[1] = sprite.frameOffsets[0][1] - (muzzleBoxes[4][1] >> 1) - legOffsetY;
                    break;
                case 5:
                    anchor[0] = sprite.frameOffsets[0][0] - (muzzleBoxes[5][0] >> 1);
                    anchor[1] = sprite.frameOffsets[0][1] - (muzzleBoxes[5][1] >> 1) - legOffsetY;
                    break;
                case 6:
                    anchor[0] = sprite.frameOffsets[0][0] - (muzzleBoxes[6][0] >> 1);
                    // For type 6 the difference of frame offset and box height is halved as a
                    // whole.
                    anchor[1] = sprite.frameOffsets[0][1] - muzzleBoxes[6][1] >> 1;
                    break;
                case 7:
                    anchor[0] = sprite.frameOffsets[0][0] - (muzzleBoxes[7][0] >> 1);
                    anchor[1] = sprite.frameOffsets[0][1] - (muzzleBoxes[7][1] >> 1);
                    break;
                case 8:
                    anchor[0] = sprite.frameOffsets[0][0] - (muzzleBoxes[8][0] >> 1);
                    anchor[1] = sprite.frameOffsets[0][1] - (muzzleBoxes[8][1] >> 1) - legOffsetY;
                    break;
                case 9:
                    anchor[0] = sprite.frameOffsets[0][0] - (muzzleBoxes[9][0] >> 1);
                    anchor[1] = sprite.frameOffsets[0][1] - (muzzleBoxes[9][1] >> 1) - legOffsetY;
                    break;
                case 10:
                    // Type 10 ignores the sprite frame offset and uses only half of its muzzleBoxes
                    // entry. The y offset is negated as a whole.
                    anchor[0] = -(muzzleBoxes[10][0] >> 1);
                    anchor[1] = -((muzzleBoxes[10][1] >> 1) - legOffsetY);
                    break;
                case 11:
                    // Type 11 subtracts the full box values rather than half of them.
                    anchor[0] = sprite.frameOffsets[0][0] - muzzleBoxes[11][0];
                    anchor[1] = sprite.frameOffsets[0][1] - muzzleBoxes[11][1] - legOffsetY;
                    break;
                case 12:
                    anchor[0] = sprite.frameOffsets[0][0] - (muzzleBoxes[12][0] >> 1);
                    anchor[1] = sprite.frameOffsets[0][1] - (muzzleBoxes[12][1] >> 1) - legOffsetY;
                    break;
                default:
                    break;
            }
        }

        return anchor;
    }

    /**
     * Direction from the actor's head to the crosshair as one of 12 sectors
     * of 30 degrees.
     */
    public final int computeAngle() {
        // The aim origin is 48 pixels above the actor's position. dy is origin minus crosshair, so
        // a crosshair higher up gives a positive dy.
        int originX = position[0];
        int originY = position[1] - (48 << GameScene.tileShift);

        FixedPoint dx = new FixedPoint(worldX - originX);
        FixedPoint dy = new FixedPoint(originY - worldY);

        FixedPoint angle;

        // Straight up gives PI/2, which is 90 degrees and sector 3. Straight down gives 3PI/2,
        // which is 270 degrees and sector 9. Both deltas zero give sector 0.
        if (dx.equals(new FixedPoint(0L))) {
            if (dy.equals(new FixedPoint(0L))) {
                angle = new FixedPoint(0L);
            } else if (dy.greaterThan(new FixedPoint(0L))) {
                angle = new FixedPoint(FixedPoint.PI).divide(2L);
            } else {
                angle = new FixedPoint(FixedPoint.PI).divide(2L).multiply(3L);
            }
        } else if (dy.lessThan(new FixedPoint(0L))) {
            // A crosshair below the origin with dx nonzero is flattened to 0 or PI, so such aims
            // return sector 0 or 6.
            if (dx.greaterThan(new FixedPoint(0L))) {
                angle = new FixedPoint(0L);
            } else {
                angle = new FixedPoint(FixedPoint.PI);
            }
        } else if (dx.notEqualTo(0L) && dy.notEqualTo(0L)) {
            // Reaching here, dx is nonzero and dy is zero or positive, and FixedPoint.atan2
            // supplies the angle.
            angle = FixedPoint.atan2(dy, dx);
        } else if (dx.notEqualTo(0L) || !dy.notEqualTo(0L)) {
            angle = FixedPoint.atan2(dy, dx);
        } else {
            angle = FixedPoint.atan2(dy, dx).add(FixedPoint.PI);
        }

        // Radians become whole degrees by multiplying by 180 and dividing by PI. Adding 15 then
        // rounds to the nearest 30-degree sector: 44 degrees gives 59 / 30 = 1 and 45 gives 2. A
        // sector of 12 is folded to 11.
        int degrees = (int) angle.multiply(180L).divideBy(FixedPoint.PI).toLong();

        int sector = (degrees + 15) / 30;
        if (sector == 12) sector = 11;

        return sector;
    }

    /* moves the crosshair, blocked by solid tiles and closed doors */
    public final void updateWorldPosition() {
        // Moves the crosshair by its speed, then decays the speed by a right shift of 2. A speed
        // of 100 gives steps of 100, 25 and 6 before it stops, while -100 gives -100, -25 and -7
        // because the shift rounds negative values down.
        int oldWorldX = worldX;
        int oldWorldY = worldY;

        worldX += crosshairVelocityX;
        worldY += crosshairVelocityY;

        // The move is undone and the speed zeroed if the point 12 pixels right of and below the
        // crosshair lies in a tile equal to GameScene.solidTileType, or inside a type-12 actor not
        // in action 1.
        int centerX = worldX + (12 << GameScene.tileShift);
        int centerY = worldY + (12 << GameScene.tileShift);

        crosshairVelocityX >>= 2;
        if (Math.abs(crosshairVelocityX) < 6) crosshairVelocityX = 0;

        crosshairVelocityY >>= 2;
        if (Math.abs(crosshairVelocityY) < 6) crosshairVelocityY = 0;

        if (GameScene.tileAt(centerX >> GameScene.tileShiftBig, centerY >> GameScene.tileShiftBig) == GameScene.solidTileType) {
            worldX = oldWorldX;
            worldY = oldWorldY;
            crosshairVelocityX = 0;
            crosshairVelocityY = 0;
        }

        // Only scene indices from spawnStart up to effectsIndex are checked for blocking actors.
        for (int i = GameScene.spawnStart; i < GameScene.effectsIndex; i++) {
            if (GameScene.sceneNodes[i] != null && GameScene.sceneNodes[i].state != null
                    && GameScene.sceneNodes[i].state[0] == 12
                    && GameScene.sceneNodes[i].state[26] != 1
                    && TextRenderer.pointInSprite(centerX, centerY, GameScene.sceneNodes[i])) {
                worldX = oldWorldX;
                worldY = oldWorldY;
                crosshairVelocityX = 0;
                crosshairVelocityY = 0;
            }
        }
    }

    /* Kane's weapon fire, depending on the carried item */
    private void fireWeapon() {
        // Slot 28, the carried item, selects the fire mode. Item 0 emits on odd animation frames
        // only, item 1 emits on every call and pays ammo, and any other item fires nothing.
        int[] anchor = getMuzzleOffset();
        switch (state[28]) {
            case 0:
                if (animFrame % 2 == 1) {
                    ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                            .emit((state[2] & 8) != 0
                            ? position[0] + (anchor[0] << GameScene.tileShift) - (Main.random.nextInt() % 8 << GameScene.tileShift)
                            : position[0] - (anchor[0] << GameScene.tileShift) + (Main.random.nextInt() % 8 << GameScene.tileShift),
                            position[1] - (anchor[1] << GameScene.tileShift), hasFlag(8) ? -112 : 112, 0, 40, 2, 0,
                            GameScene.heroIndex);
                    // Every third global frame, item 0 adds a second emit with random x and y
                    // speed from muzzle height.
                    if (GameView.frameCount % 3 == 0) {
                        ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                                .emit(position[0], position[1] - (anchor[1] << GameScene.tileShift),
                                Main.random.nextInt() % 32, Main.random.nextInt() % 10, 25, 11, 0, GameScene.heroIndex);
                        return;
                    }
                }
                break;

            case 1:
                ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                        .emit((state[2] & 8) != 0
                        ? position[0] + (anchor[0] << GameScene.tileShift) - (Main.random.nextInt() % 8 << GameScene.tileShift)
                        : position[0] - (anchor[0] << GameScene.tileShift) + (Main.random.nextInt() % 8 << GameScene.tileShift),
                        position[1] - (anchor[1] << GameScene.tileShift), hasFlag(8) ? -112 : 112, 0, 40, 2, 0,
                        GameScene.heroIndex);
                // Fire mode 1 draws ammoCost[1] (12) from GameScene.ammoLeft per fired frame. When
                // the pool cannot cover a shot, the carried item drops back to 0 for the next
                // frame. That last shot is still emitted, because the emit call comes first.
                if (GameScene.ammoLeft - ammoCost[state[28]] >= 0) {
                    GameScene.ammoLeft -= ammoCost[state[28]];
                } else {
                    state[28] = 0;
                }
                // Item 1 adds the same second emit every third frame, including the frame on which
                // its ammo ran out.
                if (GameView.frameCount % 3 == 0) {
                    ((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex])
                            .emit(position[0], position[1] - (anchor[1] << GameScene.tileShift),
                            Main.random.nextInt() % 32, Main.random.nextInt() % 10, 25, 11, 0, GameScene.heroIndex);
                }
                break;

            default:
                break;
        }
    }

    /* velocity towards Kane */
    private int[] getTargetDirection() {
        int[] direction = new int[2];
        // Divides the offset to the Kane scene node by 13 on each axis, so shot speed grows with
        // distance. 1300 units right and 260 up give (100, -20); Java division truncates toward
        // zero.
        direction[0] = (GameScene.sceneNodes[GameScene.kaneIndex].position[0] - position[0]) / 13;
        direction[1] = (GameScene.sceneNodes[GameScene.kaneIndex].position[1] - position[1]) / 13;
        return direction;
    }

    /* nearest actor of the given type in the same column */
    private int findNearestActor(int type) {
        int closestDist = Integer.MAX_VALUE;
        int index = -1;
        // Scans scene indices from spawnStart up to effectsIndex for actors of the given type at
        // exactly the same x. It returns the nearest by approxDistance, or -1 if none matches.
        for (int i = GameScene.spawnStart; i < GameScene.effectsIndex; i++) {
            if (GameScene.sceneNodes[i] != null
                    && GameScene.sceneNodes[i].state != null
                    && GameScene.sceneNodes[i].state[0] == type
                    && position[0] == GameScene.sceneNodes[i].position[0]) {
                int dist = TextRenderer.approxDistance(position[0], position[1],
                        GameScene.sceneNodes[i].position[0],
                        GameScene.sceneNodes[i].position[1]);
                // The strict comparison keeps the lowest index among equally distant matches.
                if (dist < closestDist) {
                    closestDist = dist;
                    index = i;
                }
            }
        }
        return index;
    }

    public static final void resetGlobals() {
        weaponUnlocked[0] = true;
        weaponUnlocked[1] = false;
        // Refills the shared ammo pool to 500. selectedWeapon and burstCount are reset by the
        // type-0 and type-11 resets instead.
        GameScene.ammoLeft = 500;
    }
}
