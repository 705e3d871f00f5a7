/*
 * Models one object in the game world as an int array `state` plus position, rectangles and
 * animation counters. Most behaviour is driven by static `GameScene` fields shared by all objects:
 * camera, `dependencyFlags`, `actorData`, `sceneNodes` and ammo. Call `loadType` first, then
 * `initialize`, then `setPosition`, since each needs values the one before sets. Each frame
 * `updateHitState` decides visibility and removal, and `paint` draws at the resulting screen
 * position. `onCollide`, `applyDamage`, `processAction` and `useSwitch` can lead to `endAction`
 * and `onDestroy`, and after `onDestroy` or `deactivate` the state array is null.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Objects on team 1 are cast to Character in onCollide, endAction, applyDamage, useSwitch and
 * onDestroy, so team 1 must only be given to Character instances.
 */
public class GameObject {	
	
	/**
	 * 0 is set by the constructor. `onCollide` has separate branches for team 1 against team 1 and
	 * for team 0 against team 1.
	 */
	public int team;
	// the properties of this object 
	public int[] state;

	/**
	 * The off-screen removal test in `updateHitState` measures distance to the camera from here,
	 * not from `position`.
	 */
	public int[] spawnPos = new int[2];
	public int[] position = new int[2];

	// computed 
	public int[] velocity = new int[2];
	 
	/**
	 * While true, `onCollide` skips the push-apart for the types that use it. `onDestroy` resets
	 * it to false.
	 */
	public boolean blinking = false;
	public int[] lastPosition = new int[2];
	/**
	 * This is in screen pixels relative to the camera. It is written only while the object is
	 * visible, so it keeps its last value when off screen.
	 */
	public int[] screenPos = new int[2];
	/**
	 * This is taken from the sprite's first frame offsets in `initialize`, and is subtracted from
	 * `screenPos` when drawing.
	 */
	public int[] anchorOffset = new int[2];
	// hot zone for click or attack
	public int[] hitRect = new int[4];
	/**
	 * Like `hitRect`, these rectangles are stored as centre x, centre y, half width and half
	 * height, all in position units, that is pixels shifted left by `GameScene.tileShift`.
	 */
	public int[] attackRect = new int[4];
	public int[] bodyRect = new int[4];

	/**
	 * `setPosition` fills this from `maskW` as a bit pattern, not as a cell index.
	 */
	public int cellX;
	public int cellY;
	/**
	 * Set in `initialize` as (1 << (2 + halfWidth / mapPitch)) - 1, because `+` binds tighter than
	 * `<<`.
	 */
	public int maskW;
	public int maskH;

	public AnimatedSprite sprite = null;
	
	/**
	 * Index into `sprite.sequences`, the frame within that sequence, and the ticks accumulated
	 * toward the sequence delay.
	 */
	public int animSeq = 0;
	public int animFrame = 0;
	public int animTimer = 0;

	public boolean started = false;


	/**
	 * A new object has null state and null sprite until `loadType` runs.
	 */
	public GameObject() {
		team = 0;
	}

	// free memory
	public void release() {
		// onDestroy and deactivate also null these fields, so callers must not use state
		// afterwards.
		state = null;
		sprite = null;
	}

	// if updateLastPos is set, spawnPos is moved to the new position too
	public final void setPosition(int x, int y, boolean updateLastPos) {
		// `lastPosition` is set to the same x and y, so right after this call the two are equal.
		lastPosition[0] = position[0] = x;
		lastPosition[1] = position[1] = y;
		
		if (true == updateLastPos) {
			spawnPos[0] = x;
			spawnPos[1] = y;
		}
		
		// The cell fields are bitmasks, not indices: maskW is shifted up by the cell index. For
		// example, maskW 7 (binary 111) and position[0]/mapPitch of 4 give 7 << 4 = 112, which sets
		// bits 4 to 6. initialize must run first, or maskW is 0 and so is cellX.
		this.cellX = maskW << (this.position [0] / GameScene.mapPitch);
		this.cellY = maskH << (this.position [1] / GameScene.mapPitch);
	}

	/**
	 * Does nothing in this class.
	 */
	public void update() {

	}

	/**
	 * This does no checks: it throws when state is null or the index is outside the array.
	 */
	public final void setValue(int index, int value) {
		state[index] = value;
	}

	public final int getAttribute(int index) {
		// Only getAttribute and hasFlag tolerate null state. setValue, addFlags and clearFlag throw
		// after release, deactivate or onDestroy.
		if (this.state != null)
			return this.state[index];
		// With null state every index reads as 0.
		return 0;
	}

	/**
	 * Flag bits used in this class are 1 (trigger armed), 2 (may be shown), 4 (currently visible)
	 * and 16 (dying).
	 */
	public final void addFlags(int flags) {
		state[2] |= flags;
	}

	public final void clearFlag(int flags) {
		state[2] &= ~flags;
	}

	/**
	 * Every bit of the mask must be set. For example, `hasFlag(6)` with `state[2]` = 2 is false.
	 */
	public final boolean hasFlag(int flags) {
		if (this.state != null)
			return ((state[2] & flags) == flags) ? true : false;
		return false;
	}

	/**
	 * Does nothing in this class.
	 */
	public void resetState() {

	}

	// updates the on-screen state and the removal timers
	public final void updateHitState() {
		// A destroyed or deactivated object is skipped entirely.
		if (this.state == null)
			return;
		
		// This is cleared on every call whenever state exist, so it reflects at most the current
		// frame.
		this.started = false;

		// The object counts as visible only with flag 2 set and its `hitRect` overlapping the
		// camera. Screen coordinates drop the fixed-point shift, then subtract the camera offset.
		// For example, tileShift 4 and cameraOffset 5 turn position 320 into 20 - 5 = 15.
		if ((state[2] & 2) != 0
				&& TextRenderer.rectsOverlap(GameScene.cameraPos, GameScene.cameraRect, position, hitRect)) {
			addFlags(4);
			screenPos[0] = (position[0] >> GameScene.tileShift) - GameScene.cameraOffset[0];
			screenPos[1] = (position[1] >> GameScene.tileShift) - GameScene.cameraOffset[1];

			// Being visible restarts the off-screen counter, unless the object is dying and the
			// same counter is timing its removal.
			if (!hasFlag (16))
				state[13] = 0;
		} else {
			clearFlag(4);
			// Counting needs all of these: not dying, removal bit 4 set in `state[1]`, not part of
			// the active trigger, and a spawn point outside camera range.
			if (!hasFlag (16) && (state[1] & 4) != 0
					&& (GameScene.activeTriggerType != state[9])
					&& (!TextRenderer.withinRange(this.spawnPos[0], this.spawnPos[1],
							GameScene.cameraPos[0], GameScene.cameraPos[1], GameScene.cameraRect[2],
							GameScene.cameraRect[3])) )
			{	
				// The counter is compared with a strict greater-than. With `state[12]` at 30, the
				// object is deactivated on the 31st such frame.
				state[13] += 1;
				if (state[13] > state[12]) {
					this.deactivate ();
				}
			}
		}
		// This is still reached after deactivate has nulled state. hasFlag returns false on null
		// state, so nothing throws here.
		if (hasFlag(16)) {
			// `state[13]` is shared with the off-screen count. While flag 16 is set it is not
			// reset above, so it measures frames spent dying against `state[14]`.
			state[13] += 1;
			if (state[13] > state[14]) {
				this.deactivate ();
			}
		}

	}

	public void loadType(int type) {
		// This replaces any earlier state with 18 zeroed entries. Only the type is set.
		state = new int[18];
		setValue(0, type);

		// The generic pack is tried first. The world pack is used only when that gave no sprite.
		// The key is "N" followed by the type, for example "N12" for type 12.
		if (GameView.gameGenericPak != null) {
			System.out.println("get Node " + type + "from gen!");
			sprite = (AnimatedSprite) GameView.gameGenericPak.getResource("N" + type);
		}

		if (GameView.gameWorldPak != null && sprite == null) {
			System.out.println("get Node " + type + "from world!");
			sprite = (AnimatedSprite) GameView.gameWorldPak.getResource("N" + type);
		}
		System.out.println("KGameNode.setType(): sprite="+sprite);
	}

	/**
	 * This needs the sprite from `loadType`. With no sprite it returns at once, leaving the
	 * rectangles and masks at their earlier values, 0 on a new object.
	 */
	public void initialize() {
		try {
			if (sprite == null)
				return;
			// Only frame 0's offset is used as the anchor for the whole object.
			if (null != sprite.frameOffsets) {
				anchorOffset[0] = sprite.frameOffsets[0][0];
				anchorOffset[1] = sprite.frameOffsets[0][1];
			} else {
				anchorOffset[0] = 0;
				anchorOffset[1] = 0;
			}

			// Shift binds looser than `+`, so the whole sum is shifted. For example, anchor 8 and
			// box width 20 give (-8 + 10) << tileShift, that is 2 << tileShift.
			hitRect[0] = -anchorOffset[0] + (sprite.spriteBox[2] >> 1) << GameScene.tileShift;
			hitRect[1] = -anchorOffset[1] + (sprite.spriteBox[3] >> 1) << GameScene.tileShift;
			hitRect[2] = (sprite.spriteBox[2] >> 1) << GameScene.tileShift;
			hitRect[3] = (sprite.spriteBox[3] >> 1) << GameScene.tileShift;

			// Without a mask rectangle, the attack and body boxes are centred on `position` and
			// take half the sprite box as half-size.
			if (sprite.maskRect == null) {
				attackRect[0] = 0;
				attackRect[1] = 0;
				attackRect[2] = (sprite.spriteBox[2] >> 1) << GameScene.tileShift;
				attackRect[3] = (sprite.spriteBox[3] >> 1) << GameScene.tileShift;

				bodyRect[0] = 0;
				bodyRect[1] = 0;
				bodyRect[2] = (sprite.spriteBox[2] >> 1) << GameScene.tileShift;
				bodyRect[3] = (sprite.spriteBox[3] >> 1) << GameScene.tileShift;

				// For example, a half width of mapPitch gives 1 << 3 minus 1, which is 7, three
				// set bits.
				maskW = (1 << 2 + (attackRect[2] / GameScene.mapPitch)) - 1;
				maskH = (1 << 2 + (attackRect[3] / GameScene.mapPitch)) - 1;
				
				// This keeps the mask branch below from overwriting these rectangles.
				return;
			}
			// The centre is the mask's left edge plus half its width, relative to the anchor. For
			// example, mask x 4 and width 12 with anchor 8 give -8 + 4 + 6 = 2 before the shift.
			attackRect[0] = (-anchorOffset[0] + (sprite.maskRect[0])
			+ (sprite.maskRect[2] >> 1)) << GameScene.tileShift;
			attackRect[1] = (-anchorOffset[1] + (sprite.maskRect[1])
			+ (sprite.maskRect[3] >> 1)) << GameScene.tileShift;
			attackRect[2] = (sprite.maskRect[2] >> 1) << GameScene.tileShift;
			attackRect[3] = (sprite.maskRect[3] >> 1) << GameScene.tileShift;

			// In this branch `bodyRect` gets the same values as `attackRect`.
			bodyRect[0] = (-anchorOffset[0] + (sprite.maskRect[0])
			+ (sprite.maskRect[2] >> 1)) << GameScene.tileShift;
			bodyRect[1] = (-anchorOffset[1] + (sprite.maskRect[1])
			+ (sprite.maskRect[3] >> 1)) << GameScene.tileShift;
			bodyRect[2] = (sprite.maskRect[2] >> 1) << GameScene.tileShift;
			bodyRect[3] = (sprite.maskRect[3] >> 1) << GameScene.tileShift;
			System.out.println(" mask WIDTH: "+((1 << 2 + (attackRect[2] / GameScene.mapPitch)) - 1));
			maskW = (1 << 2 + (attackRect[2] / GameScene.mapPitch)) - 1;
			maskH = (1 << 2 + (attackRect[3] / GameScene.mapPitch)) - 1;
		} catch (Exception ex) {
			// A failure partway through leaves the rectangles only partly updated.
			Main.alert("KGameNode.prepareRects(): " + ex, ex);
		}
	}

	/**
	 * Copies the first four entries of `rect`, so `rect` needs at least four.
	 */
	public final void setAttackRect(int[] rect) {
		for (int i = 0; i < attackRect.length; ++i)
			attackRect[i] = rect[i];
	}

	/**
	 * Changing the sequence restarts it at frame 0 with a zero timer. The speed passed in on that
	 * call is discarded.
	 */
	public final void advanceAnim(int seq, int speed, boolean loop) {
		try {
			animTimer += speed;

			if (this.animSeq != seq) {
				this.animSeq = seq;
				animFrame = 0;
				animTimer = 0;

			} else if (sprite.sequenceDelays[this.animSeq] < animTimer) {
				animTimer = 0;
				++animFrame;

				// Past the last frame, loop false wraps to frame 0 and loop true holds the last
				// frame. For example, with 4 frames, frame 4 becomes 0 or 3 respectively.
				if (animFrame >= sprite.sequences[this.animSeq].length) {
					if (!loop)
						animFrame = 0;
				}
				if ((sprite.sequences[this.animSeq].length <= animFrame)
						&& loop)
					animFrame = sprite.sequences[this.animSeq].length - 1;
			}

		} catch (Exception ex) {
			System.out.println("type: " + state[0] + " seq: "
					+ this.animSeq + " count: " + animTimer);
			ex.printStackTrace();
		}
	}

	/**
	 * A dying object (flag 16) is drawn only on even `frameCount` values, so it flickers every
	 * other frame.
	 */
	public void paint(Graphics g) {
		if (sprite != null)
		if (!hasFlag(16) || (GameView.frameCount & 1) == 0) {
			// With no sequences, the draw call receives a fixed 1 in place of a sequence frame.
			if (sprite.sequences != null)
			{
				sprite.draw(g, screenPos[0] - anchorOffset[0], screenPos[1]
				                                                    - anchorOffset[1],
				                                                    sprite.sequences[this.animSeq][this.animFrame], false);
			}
			else
				sprite.draw(g, screenPos[0] - anchorOffset[0], screenPos[1]
				                                                    - anchorOffset[1], 1, false);

		}
		// The debug overlay marks the position with a 3-pixel square and outlines `hitRect` in
		// green and `attackRect` in red.
		if (GameView.debugOverlay){
			g.setColor(0x4040ff);
			g.fillRect(screenPos[0]-1, screenPos[1]-1, 3, 3);
			g.setColor(0x40ff40);
			TextRenderer.drawCenteredRect(g, screenPos, hitRect);
			if (attackRect != null) {
				g.setColor(0xff4040);
				TextRenderer.drawCenteredRect(g, screenPos, attackRect);
			}
		}
	}

	// process node action 
	public final void processAction(int inputMask) {

		// The low byte is the action. 0 means no action, and values other than 1 to 4 match no
		// case below.
		int action = state[5] & 0xff;
		if (action == 0) {
			return;
		}

		// state[3] must share a bit with inputMask. A state[3] of 0 therefore never acts.
		if ( (state[3] & inputMask) != 0) {

			boolean requireAll = ((state[5] & 0x10000) !=  0) ;
			boolean allDependenciesMet = (state[3] & GameScene.dependencyFlags) == state[3];

			// With bit 0x10000 set, every bit of state[3] must already be in dependencyFlags.
			// Without it, any single bit is enough.
			if (  ((requireAll) & (allDependenciesMet))  || ((!requireAll) & ((state[3] & GameScene.dependencyFlags) != 0))) {
				// Cases 1 and 2 cast to `Character`, and case 4 calls `endAction`, which can
				// destroy the object.
				switch (state[5] & 0xff) {
					case 1 	:  System.out.println(" enable node !");
					((Character)this).state[34] = 1;
					break;
					case 2 	: System.out.println(" disable node !");
					((Character)this).state[34] = 0;
					break;
					case 3 		: System.out.println(" SPAWN SOMTHING!!! !");
					GameScene.activateTriggerActors(state[9], true);
					break;
					case 4 	: System.out.println(" Destroy node !");
					endAction ();
					break;


				}

			}

		}
	}

	// reacts to touching another object
	public final void onCollide(GameObject other) {

		if (state == null) 
			return;
		// hit and carry for player items 
		if ((this.team == 1) 
				|| (other.team == 1)) {
			// Only this object's own `state[5]` and `state[2]` decide the touch trigger, whichever
			// side is team 1 with type 0.
			if ((this.team == 1 && state[0] == 0) 
					|| 
					(other.team == 1 && other.state[0] == 0)) {
				// Bits 0xff00 of state[5] select the trigger kind. 0x100 fires on touch, 0x200 on
				// destroy and 0x300 in useSwitch.
				if (((state[5] & 0xff00) == 0x100) 
						&& ((state[2] & 1) != 0)) {
					GameScene.dependencyFlags |= state[4];
				}
			}
		}

		if ((this.team == 1) 
				&& (other.team == 1)) {
			// The switch runs on this object's type. Pickups check that the other side has type 0
			// before taking effect.
			switch (state[0]) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 9:
			case 10:
				// These types push apart with the full-hit rule when touching type 0 or 1, and
				// both sides lose horizontal speed.
				if ( (((Character)other).state[0] == 0 || ((Character)other).state[0] == 1) && !blinking )
				{
					applyKnockback(this, other, true, 0);
				}
				break;
			case 12:
				// When `state[34]` is 1 the object plays action 1 and pushes the other only until
				// that animation's last frame. Each touch sets `state[27]` to 50.
				if (other.state[0] < 9) {
					if (((Character)this).state[34] == 1) {
						((Character)this).setAction(1);
						((Character)this).advanceAnim(state[26], 1, true);
						if (!((Character)this).isAnimDone()) {
							applyKnockback(other, this, false, 0);
						}
						((Character)this).setValue(27, 50);
					} else {
						applyKnockback(other, this, false, 0);
					}
				}
				break;
			case 13:
				// Action 0 is required. Force 3 adds 600 to the other object's horizontal
				// velocity, and types 0 and 1 also take 2 damage.
				if (((Character)this).isAction(0))   
				{	
					if (other.state[0] <= 9) {
					applyKnockback(other, this, false, 3);
						((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0]-ParticleEmitter.getY(24), position[1] - ParticleEmitter.getY(21), Main.random.nextInt()%50, -30, 60, 18, 1, 0);
						((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0]-ParticleEmitter.getY(24), position[1] - ParticleEmitter.getY(24), Main.random.nextInt()%35, -15, 70, 18, 3, 0);
						((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0]-ParticleEmitter.getY(24), position[1] - ParticleEmitter.getY(24), Main.random.nextInt()%50, -30, 80, 18, 1, 0);
					if (other.state[0] <= 1)
						other.applyDamage(2);
				}
			}
				break;
			case 22:
				if (other.state[0] == 0)
				{
					// This restores a seventh of the maximum in state[17], capped at that maximum.
					// For example, a maximum of 70 gives +10 here and +35 in case 23.
					GameScene.sceneNodes[GameScene.lynchIndex].state[16] += (GameScene.sceneNodes[GameScene.lynchIndex].state[17]/7);
					if (GameScene.sceneNodes[GameScene.lynchIndex].state[16] > GameScene.sceneNodes[GameScene.lynchIndex].state[17])
						GameScene.sceneNodes[GameScene.lynchIndex].state[16] = GameScene.sceneNodes[GameScene.lynchIndex].state[17];
					GameScene.sceneNodes[GameScene.kaneIndex].state[16] += (GameScene.sceneNodes[GameScene.kaneIndex].state[17]/7);
					if (GameScene.sceneNodes[GameScene.kaneIndex].state[16] > GameScene.sceneNodes[GameScene.kaneIndex].state[17])
						GameScene.sceneNodes[GameScene.kaneIndex].state[16] = GameScene.sceneNodes[GameScene.kaneIndex].state[17];
					// The health changes above happen before `onDestroy` nulls state, and `break`
					// then keeps this switch from reading it again.
					onDestroy();
					System.out.println("GAZE!");
					GameView.playSound(GameView.sound);
				}
				break;
			case 23:
				if (other.state[0] == 0)
				{
					GameScene.sceneNodes[GameScene.lynchIndex].state[16] += (GameScene.sceneNodes[GameScene.lynchIndex].state[17]/2);
					if (GameScene.sceneNodes[GameScene.lynchIndex].state[16] > GameScene.sceneNodes[GameScene.lynchIndex].state[17])
						GameScene.sceneNodes[GameScene.lynchIndex].state[16] = GameScene.sceneNodes[GameScene.lynchIndex].state[17];
					GameScene.sceneNodes[GameScene.kaneIndex].state[16] += (GameScene.sceneNodes[GameScene.kaneIndex].state[17]/2);
					if (GameScene.sceneNodes[GameScene.kaneIndex].state[16] > GameScene.sceneNodes[GameScene.kaneIndex].state[17])
						GameScene.sceneNodes[GameScene.kaneIndex].state[16] = GameScene.sceneNodes[GameScene.kaneIndex].state[17];
					onDestroy();
					System.out.println("HEALTH CRATE!");
					GameView.playSound(GameView.sound);
				}
				break;
			case 24:
				if (other.state[0] == 0)
				{
					// Ammo is capped at 1000. For example, 800 plus 500 ends at 1000.
					GameScene.ammoLeft += 500;
					if (GameScene.ammoLeft > 1000)
						GameScene.ammoLeft = 1000;
					onDestroy();
					System.out.println("AMMO CRATE!");
					GameView.playSound(GameView.sound);
				}
				break;
			case 25:
				if (other.state[0] == 0)
				{
					GameScene.ammoLeft += 125;
					if (GameScene.ammoLeft > 1000)
						GameScene.ammoLeft = 1000;
					onDestroy();
					System.out.println("AMMO clip!");
					GameView.playSound(GameView.sound);
				}
				break;
			case 27:
				if (other.state[0] == 0)
				{
					GameScene.ammoLeft += 100;
					if (GameScene.ammoLeft > 1000)
						GameScene.ammoLeft = 1000;
					// This also unlocks weapon slot 1 for all characters and marks the toucher's
					// `state[28]`.
					Character.weaponUnlocked[1] = true;
					other.state[28] = 1;
					GameView.playSound(GameView.sound);
					onDestroy();
				}
				break;
			case 30:
				if (other.state[0] == 0)
				{
					onDestroy();
					GameView.playSound(GameView.sound);
				}
				break;
			}
		}

		// This block runs only for team 0, so it never reads the state that onDestroy nulled in
		// the switch above.
		if ((this.team == 0) && (other.team == 1)) {
			// Loot is added once and then zeroed, so repeated touches add nothing more.
			switch (state[0]) {
			case 10:
				if (state[6] > 0) {
					GameScene.lootTotal += state[6];
					state[6] = 0;
				}
				break; 
			}
		}

	}

	/**
	 * True only while on the sequence's last index. Since `advanceAnim` with loop false wraps to
	 * 0, that case can report true for only one frame.
	 */
	public final boolean isAnimDone() {
		try {
			if (this.animFrame == sprite.sequences[this.animSeq].length - 1) {
				return true;
			}
		} catch (Exception ex) {
			System.out.println("isAnimationDone() :: currentFrame: "
					+ this.animFrame + " animSequence: " + this.animSeq
					+ " actorType: " + state[0]);
			ex.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Full hit moves both objects apart by an eighth of their horizontal gap after allowing for
	 * the difference in half-widths. The second line sees the first line's change. For example, b1
	 * at 100 and b2 at 60 with equal widths: b1 goes to 105, then the gap is 45, so b2 goes to 55.
	 */
	public static void applyKnockback(GameObject b1, GameObject b2,
			boolean fullHit, int forceFactor) {
		if (fullHit) {
			if (b1.position[0] > b2.position[0]) {
				b1.position[0] += ((((b1.position[0] - b2.position[0])) - ((b1.hitRect[2] - b2.hitRect[2])) )  >> 3);
				b2.position[0] -= ((((b1.position[0] - b2.position[0])) - ((b1.hitRect[2] - b2.hitRect[2])) )  >> 3);
			} else {
				b2.position[0] += ((((b2.position[0] - b1.position[0])) - ((b2.hitRect[2] - b1.hitRect[2])) )  >> 3);
				b1.position[0] -= ((((b2.position[0] - b1.position[0])) - ((b2.hitRect[2] - b1.hitRect[2])) )  >> 3);
			}
			b2.velocity[0] = 0;
			b1.velocity[0] = 0;
		}
		else
		{
			// Otherwise only b1 moves, away from b2, by a fifth of the half-width difference, so
			// equal widths give no shift. Force factors above 1 add 200 per unit of velocity.
			if (b1.position[0] > b2.position[0]) {
				b1.position[0] += Math.abs(b2.hitRect[2] - b1.hitRect[2]) / 5;
			if (forceFactor > 1)
					b1.velocity[0] += (200* forceFactor);
			} else {
				b1.position[0] -= Math.abs(b2.hitRect[2] - b1.hitRect[2]) / 5;
			if (forceFactor > 1)
					b1.velocity[0] -= (200* forceFactor);
			}
		}
	}

	// release resources.
	public final void onDestroy() {
		// Requires non-null state: `addFlags` dereferences it first. `endAction` checks for this
		// before its last call.
		System.out.println ("KGameNode.onDestroy()");
		addFlags(16);
		
		// update the node when get flags
		if (state [10] != -1)
			GameScene.actorData[state [10]] = 0;

		// set obtained flag
		if ((state[5] & 0xff00) == 0x200) {
			GameScene.dependencyFlags |= state[4];
		}
		
		if (team==1) {
			// Only team 1 reaches the cast and the release of `path`.
			GameScene.markEnemies (); 
			if (((Character)this).path != null)
				((Character)this).path.release ();
		}
		
		animFrame = 0;
		animTimer = 0;

		velocity[0] = 0;
		velocity[1] = 0;

		blinking = false;
		// Every read of state in this method must come before this line. hasFlag then returns
		// false, so the flag 16 set above can no longer be seen.
		state = null;

		// Position is zeroed as well, so a later collision test with this object sees it at 0,0.
		position[0] = 0;
		position[1] = 0;			
		release();
		System.gc ();
	}

	// runs the destroy behaviour for this object's type
	public final boolean endAction() {

		// Returns false only when flag 16 is already set. Objects not on team 1 skip the switch
		// and are destroyed at the end.
		if (!hasFlag(16)) {	
			if (team==1) {
			switch (state[0]) {
			// Types 0 and 1 only switch action and return without destroying.
			case 0:
				((Character)this).setAction(11);
				advanceAnim(((Character)this).state[26], 1, true);
				return true;
			case 1:
				((Character)this).setAction(8);
				advanceAnim(((Character)this).state[26], 1, true);
				return true;
			case 2:
				if (((Character)this).state[26] != 3) {
					((Character)this).setAction(3);  
					advanceAnim(((Character)this).state[26], 1, true);
				}
				// Animated cases return true each call until the death animation ends and
				// state[27] reaches 15, so this must be called again to finish.
				if ( ((Character)this).state[26] == 3 && isAnimDone() && ((Character)this).state[27] >= 15)
					{
						// `nextInt() % 10` lies in -9..9. A `state[6]` above 0 spawns type
						// `state[6]` + 21, for example 1 gives 22. Otherwise 6..9 spawns 22, 1..5
						// spawns 25 and -9..0 spawns nothing.
						int actorRandomState = Main.random.nextInt()%10;
						if (Character.burstCount > 0)
							Character.burstCount -= 1;				

						if (state[6] > 0) {
							GameScene.spawnActor(position[0], position[1], state[6] + 21);
						} else {
							if (actorRandomState > 0) {
								 if (actorRandomState > 5)
								GameScene.spawnActor(position[0],position[1],22);
								else GameScene.spawnActor(position[0],position[1],25);
							} 
						}
				
						onDestroy ();
					}
				return true;
			case 3:
			case 4:
				if (((Character)this).state[26] != 4) {
					((Character)this).setAction(4);  
					advanceAnim(((Character)this).state[26], 1, true);
				}
				if ( ((Character)this).state[26] == 4 && isAnimDone() && ((Character)this).state[27] >= 15)
					{
						// Here 5..9 spawns 22, 1..4 spawns 25 and the rest spawn nothing.
						int actorRandomState = Main.random.nextInt()%10;

						if (state[6] > 0) {
							GameScene.spawnActor(position[0], position[1], state[6] + 21);
						} else {
							if (actorRandomState > 0) {
								 if (actorRandomState > 4)
								GameScene.spawnActor(position[0],position[1],22);
								else GameScene.spawnActor(position[0],position[1],25);
							} 
						}
				
						onDestroy ();
					}
				return true;
			case 5:
				if (((Character)this).state[26] != 6) {
					((Character)this).setAction(6);  
					advanceAnim(((Character)this).state[26], 1, true);
				}
				if ( ((Character)this).state[26] == 6 && isAnimDone() && ((Character)this).state[27] >= 15)
					{
						// The threshold -3 makes -2..4 spawn 25 and 5..9 spawn 22. Only -9..-3
						// spawn nothing.
						int actorRandomState = Main.random.nextInt()%10;

						if (state[6] > 0) {
							GameScene.spawnActor(position[0], position[1], state[6] + 21);
						} else {
							if (actorRandomState > -3) {
								 if (actorRandomState > 4)
								GameScene.spawnActor(position[0],position[1],22);
								else GameScene.spawnActor(position[0],position[1],25);
							} 
						}
				
						onDestroy ();
					}
				return true;
			case 6:
				if (((Character)this).state[26] != 3) {
					((Character)this).setAction(3);  
					advanceAnim(((Character)this).state[26], 1, true);
				}
				if ( ((Character)this).state[26] == 3 && isAnimDone() && ((Character)this).state[27] >= 15)
					{
						int actorRandomState = Main.random.nextInt()%10;
						// This type always drops something: 5..9 gives 22 and -9..4 gives 25.
						if (actorRandomState > 4) {
							GameScene.spawnActor(position[0], position[1], 22);
						} else GameScene.spawnActor(position[0],position[1],25);
						onDestroy ();
					}
				return true;
			case 7:
				if (((Character)this).state[26] != 2) {
					((Character)this).setAction(2);  
					advanceAnim(((Character)this).state[26], 1, true);
				}
				if ( ((Character)this).state[26] == 2 && isAnimDone() && ((Character)this).state[27] >= 15)
					{
						int actorRandomState = Main.random.nextInt()%10;
						// Here 3..9 gives type 22 and -9..2 gives type 25.
						if (actorRandomState > 2) {
							GameScene.spawnActor(position[0], position[1], 22);
						} else GameScene.spawnActor(position[0],position[1],25);
						onDestroy ();
					}
				return true;
			case 8:
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0] + (ParticleEmitter.getX(21) >> 1), position[1] - ParticleEmitter.getY(21), 0, 0, 10, 16, 2, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0], position[1] - ParticleEmitter.getY(24), Main.random.nextInt()%50, -30, 60, 18, 1, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0], position[1] - ParticleEmitter.getY(24), Main.random.nextInt()%35, -15, 60, 18, 3, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0], position[1] - ParticleEmitter.getY(24), Main.random.nextInt()%50, -30, 60, 18, 1, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0], position[1] - ParticleEmitter.getY(24), Main.random.nextInt()%35, -15, 60, 18, 3, 0);
				onDestroy ();
				return true;
			case 9:
				if (((Character)this).state[26] != 8) {
					((Character)this).setAction(8);  
					advanceAnim(((Character)this).state[26], 1, true);
				}
				if ( ((Character)this).state[26] == 8 && isAnimDone() && ((Character)this).state[27] >= 15)
					{
						int actorRandomState = Main.random.nextInt()%10;

						if (state[6] > 0) {
							GameScene.spawnActor(position[0], position[1], state[6] + 21);
						} else {
							// -1..4 spawns 25, 5..9 spawns 22 and -9..-2 spawns nothing.
							if (actorRandomState > -2) {
								 if (actorRandomState > 4)
								GameScene.spawnActor(position[0],position[1],22);
								else GameScene.spawnActor(position[0],position[1],25);
							} 
						}
				
						onDestroy ();
					}
				return true;
			case 10:
				// `break` leaves the switch, so this type is destroyed by the check after it.
				break;
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 17:
				// These types are destroyed at once with no effects.
				onDestroy ();
				return true;
			case 16:
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0], position[1] - ParticleEmitter.getY(24), 0, 0, 10, 17, 2, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0], position[1] - ParticleEmitter.getY(24), Main.random.nextInt()%50, -30, 60, 18, 1, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0], position[1] - ParticleEmitter.getY(24), Main.random.nextInt()%35, -15, 70, 18, 3, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0], position[1] - ParticleEmitter.getY(24), Main.random.nextInt()%50, -30, 80, 18, 1, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0], position[1] - ParticleEmitter.getY(24), Main.random.nextInt()%35, -15, 55, 18, 3, 0);
				onDestroy();
				return true;

			case 18: {
				for (int n=0; n<6; ++n)
				{
					((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0], position[1], Main.random.nextInt()%180, Main.random.nextInt()%180, 25, 1, 0, GameScene.kaneIndex);
					((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0], position[1], Main.random.nextInt()%180/2, Main.random.nextInt()%180/2, 25, 0, 0,0);
				}
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0] + (ParticleEmitter.getY(21) >> 1), position[1] - ParticleEmitter.getY(21), 0, 0, 10, 16, 0, 0);
				
				// Only the centre tile is checked against the world size. The eight neighbours and
				// the centre go to `spawnHitEffects` as they are, so at tileX 0 it also receives
				// -1.
				int tileX = position [0] >> GameScene.tileShiftBig;
				int tileY = position [ 1 ] >> GameScene.tileShiftBig;
				int[][] neighbourOffsets =  {{0,1}, {0,-1}, {1,0}, {-1, 0}, {1,1},{-1,1},{1,-1},{-1,-1},{0,0}};

				if (tileX >=0 && tileX <GameScene.worldWidth){
					if (tileY >=0 && tileY <GameScene.worldHeight){
						for (int n=0; n< neighbourOffsets.length; ++n) {
							GameScene.spawnHitEffects(tileX+neighbourOffsets[n][0],tileY+neighbourOffsets[n][1]);
						}
					}
				}
				Main.playVibra(300, 100);
				onDestroy ();
				return true;
			}
					
				case 19: {
					// The drop uses the same -3 threshold as type 5, after three particle bursts.
					int actorRandomState = Main.random.nextInt()%10;
					for (int n=0; n<3; ++n)
					{
						((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0], position[1], Main.random.nextInt()%180/2, Main.random.nextInt()%180/2, 25, 0, 0,0);
					}
					if (state[6] > 0) {
						GameScene.spawnActor(position[0], position[1], this.state[6] + 21);
					} else {
						if (actorRandomState >-3) {
							 if (actorRandomState >4)
							GameScene.spawnActor(position[0],position[1],22);
							else GameScene.spawnActor(position[0],position[1],25);
						} 
					}
				
					onDestroy ();
					return true;
				}
				case 20: {
					int actorRandomState = Main.random.nextInt()%10;
					for (int n=0; n<6; ++n)
					{
						// Extra particles tied to `kaneIndex` are emitted only when `state[34]` is
						// 1.
						if (state[34] == 1)
							((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0], position[1], Main.random.nextInt()%180, Main.random.nextInt()%180, 25, 1, 0, GameScene.kaneIndex);
						((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0], position[1], Main.random.nextInt()%180/2, Main.random.nextInt()%180/2, 25, 0, 0,0);
					}
					if (state[6] > 0) {
								GameScene.spawnActor(position[0], position[1], this.state[6] + 21);
							} else {
								if (actorRandomState >-3) {
									 if (actorRandomState >4)
									GameScene.spawnActor(position[0],position[1],22);
									else GameScene.spawnActor(position[0],position[1],25);
								} 
							}
					((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0] + (ParticleEmitter.getX(21) >> 1), position[1] - ParticleEmitter.getY(21), 0, 0, 10, 16, 2, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(position[0] + (ParticleEmitter.getY(21) >> 1), position[1] - ParticleEmitter.getY(21), 0, 0, 10, 16, 0, 0);
				
				int tileX = position [0] >> GameScene.tileShiftBig;
				int tileY = position [ 1 ] >> GameScene.tileShiftBig;
				int[][] neighbourOffsets =  {{0,1}, {0,-1}, {1,0}, {-1, 0}, {1,1},{-1,1},{1,-1},{-1,-1},{0,0}};
					if (tileX >=0 && tileX <GameScene.worldWidth){
						if (tileY >=0 && tileY <GameScene.worldHeight){
							for (int n=0; n< neighbourOffsets.length; ++n) {
								GameScene.spawnHitEffects(tileX+neighbourOffsets[n][0],tileY+neighbourOffsets[n][1]);
							}
						}
					}
					Main.playVibra(	300, 100);
					onDestroy ();
					// Set after `onDestroy`, once this object has been cleared.
					GameScene.pendingSort = true;
					return true;
				}
			case 21:
				((Character)this).setAction(1);  ((Character)this).advanceAnim(state[26], 1, true);
				if (((Character)this).state[26] == 1 && isAnimDone())
					onDestroy ();
				return true;
			default:
				// Unknown types return true without being destroyed.
				return true;
			}
			// a case may already have destroyed the object
			if (state != null)
				onDestroy ();

		}
		return true;
		}
		return false;
	}

	// applies damage; destroys the object when its health runs out
	public final void applyDamage(int damage) {
		

		// Damage applies only with bit 8 of state[1] set, and never to objects already carrying
		// flag 16.
		if ((state[1] & 8) != 0) {
			if (!hasFlag(16)) {
				// Team 1 types 0 and 1 make the device vibrate.
				if (this.team==1 && state[0] <= 1)
				Main.playVibra(300,100		);							
				// Other team 1 types, except 6, 7 and 28, show their energy bar with `state[35]`
				// at 10. If standing still with `state[26]` at 0, they get a random nudge in
				// -69..69.
				if (this.team==1 && state[0] > 1 && state[0] != 7 && state[0] != 6&& state[0] != 28)
				{
					((Character)this).showEnergyBar = true;
					((Character)this).state[35] = 10;
					if (this.velocity[0] == 0 && this.velocity[1] == 0 && state[26] == 0)
						this.velocity[0] = (Main.random.nextInt()%70);
				}
				System.out.println ("doHarm on: " + state[0]) ;
				
				state[16] -= damage;
				// Health is clamped to 0 before endAction is called.
				if (state[16] <= 0) {
					System.out.println ("doHarm -> doDestroy on: " + state[0] );
					state[16] = 0;
					// Animated death types can return before they are destroyed. Health stays at
					// 0, so any later hit calls `endAction` again.
					endAction();		
				}
				
			}
		}
	}

	public final boolean useSwitch() {
		// 768 is 0x300, the switch trigger kind. It grants `state[4]` only when bit 1 of
		// `state[2]` is set.
		if ((state[5] & 0xff00) == 768) {
			if ((state[2] & 1) != 0) {
				GameScene.dependencyFlags |= state[4];		
			}
		}	
		if (this.team == 1) {
			switch (state[0]) {
		     case 14:
		    System.out.println("use Switch");
				((Character)this).state[34] = 1;
		    break;
		     case 15:
					((Character) this).state[34] = 1;
					System.out.println("use Switch_Shoot");
					break;
		    
			}
		}			

		// The result is false on every path.
		return false;
	}

	/**
	 * Unlike `onDestroy`, this keeps only bit 0 of the `actorData` slot (7 becomes 1), sets no
	 * flag 16 and grants no dependency bits. It reads `state[10]` first, so state must not already
	 * be null.
	 */
	public final void deactivate() {
		if (state [10] != -1 && GameScene.actorData != null)
			GameScene.actorData[state [10]] &= 0x1;
				state = null;
				sprite = null;

	}

}
