import javax.microedition.lcdui.Graphics;

/**
 * Objects on team 1 are cast to Character in collideWith, performAttack, takeDamage, useSwitch and
 * onDestroy, so team 1 must only be given to Character instances.
 */
public class GameObject {	
	
	public int team;
	// the properties of this object 
	public int[] props;

	public int[] lastPos = new int[2];
	public int[] pos = new int[2];

	// computed 
	public int[] velocity = new int[2];
	 
	public boolean active = false;
	public int[] prevPos = new int[2];
	public int[] screenPos = new int[2];
	public int[] anchor = new int[2];
	// hot zone for click or attack
	public int[] hitRect = new int[4];
	public int[] attackRect = new int[4];
	public int[] bodyRect = new int[4];

	public int cellX;
	public int cellY;
	public int maskW;
	public int maskH;

	public AnimatedSprite sprite = null;
	
	public int animSeq = 0;
	public int animFrame = 0;
	public int frameCounter = 0;

	public boolean collided = false;


	public GameObject() {
		team = 0;
	}

	// free memory
	public void release() {
		// onDestroy and deactivate also null these fields, so callers must not use props
		// afterwards.
		props = null;
		sprite = null;
	}

	// if lastTime is set, lastPos is moved to the new position too
	public final void setPosition(int x, int y, boolean lastTime) {
		prevPos[0] = pos[0] = x;
		prevPos[1] = pos[1] = y;
		
		if (true == lastTime) {
			lastPos[0] = x;
			lastPos[1] = y;
		}
		
		// The cell fields are bitmasks, not indices: maskW is shifted up by the cell index. For
		// example, maskW 7 (binary 111) and pos[0]/mapPitch of 4 give 7 << 4 = 112, which sets
		// bits 4 to 6. computeRects must run first, or maskW is 0 and so is cellX.
		this.cellX = maskW << (this.pos [0] / GameScene.mapPitch);
		this.cellY = maskH << (this.pos [1] / GameScene.mapPitch);
	}

	public void update() {

	}

	public final void setProp(int index, int value) {
		props[index] = value;
	}

	public final int getProp(int index) {
		// Only getProp and hasFlags tolerate null props. setProp, addFlags and clearFlags throw
		// after release, deactivate or onDestroy.
		if (this.props != null)
			return this.props[index];
		return 0;
	}

	public final void addFlags(int flags) {
		props[2] |= flags;
	}

	public final void clearFlags(int flags) {
		props[2] &= ~flags;
	}

	public final boolean hasFlags(int flags) {
		if (this.props != null)
			return ((props[2] & flags) == flags) ? true : false;
		return false;
	}

	public void onSpawn() {

	}

	// updates the on-screen state and the removal timers
	public final void updateHitState() {
		if (this.props == null)
			return;
		
		// This is cleared on every call whenever props exist, so it reflects at most the current
		// frame.
		this.collided = false;

		if ((props[2] & 2) != 0
				&& Utils.overlaps(GameScene.viewPos, GameScene.viewExtent, pos, hitRect)) {
			addFlags(4);
			screenPos[0] = (pos[0] >> GameScene.tileShift) - GameScene.tileOffset[0];
			screenPos[1] = (pos[1] >> GameScene.tileShift) - GameScene.tileOffset[1];

			// While visible and not destroyed, the removal counter restarts each call. It only
			// builds up over consecutive off-screen calls.
			if (!hasFlags (16))
				props[13] = 0;
		} else {
			clearFlags(4);
			// Destroyed objects are skipped here, so their counter is advanced only by the block
			// below and never twice in one call.
			if (!hasFlags (16) && (props[1] & 4) != 0
					&& (GameScene.activeTriggerType != props[9])
					&& (!Utils.withinRange(this.lastPos[0], this.lastPos[1],
							GameScene.viewPos[0], GameScene.viewPos[1], GameScene.viewSize[2],
							GameScene.viewSize[3])) )
			{	
				props[13] += 1;
				if (props[13] > props[12]) {
					this.deactivate ();
				}
			}
		}
		// This is still reached after deactivate has nulled props. hasFlags returns false on null
		// props, so nothing throws here.
		if (hasFlags(16)) {
			props[13] += 1;
			if (props[13] > props[14]) {
				this.deactivate ();
			}
		}

	}

	public void setType(int type) {
		// This replaces any earlier props with 18 zeroed entries. Only the type is set.
		props = new int[18];
		setProp(0, type);

		// The generic pack is searched first. The world pack is used only when that finds nothing.
		if (Engine.gameGenericPak != null) {
			System.out.println("get Node " + type + "from gen!");
			sprite = (AnimatedSprite) Engine.gameGenericPak.get("N" + type);
		}

		if (Engine.gameWorldPak != null && sprite == null) {
			System.out.println("get Node " + type + "from world!");
			sprite = (AnimatedSprite) Engine.gameWorldPak.get("N" + type);
		}
		System.out.println("KGameNode.setType(): sprite="+sprite);
	}

	public void computeRects() {
		try {
			if (sprite == null)
				return;
			if (null != sprite.frameOffsets) {
				anchor[0] = sprite.frameOffsets[0][0];
				anchor[1] = sprite.frameOffsets[0][1];
			} else {
				anchor[0] = 0;
				anchor[1] = 0;
			}

			// The addition also binds before the shift here, so the whole sum is scaled. For
			// example, anchor 8 and frame width 20 give (-8 + 10) << tileShift. Entries 0 and 1
			// hold the centre offset from the anchor, and entries 2 and 3 hold half the width and
			// height.
			hitRect[0] = -anchor[0] + (sprite.frameSize[2] >> 1) << GameScene.tileShift;
			hitRect[1] = -anchor[1] + (sprite.frameSize[3] >> 1) << GameScene.tileShift;
			hitRect[2] = (sprite.frameSize[2] >> 1) << GameScene.tileShift;
			hitRect[3] = (sprite.frameSize[3] >> 1) << GameScene.tileShift;

			if (sprite.maskRect == null) {
				attackRect[0] = 0;
				attackRect[1] = 0;
				attackRect[2] = (sprite.frameSize[2] >> 1) << GameScene.tileShift;
				attackRect[3] = (sprite.frameSize[3] >> 1) << GameScene.tileShift;

				bodyRect[0] = 0;
				bodyRect[1] = 0;
				bodyRect[2] = (sprite.frameSize[2] >> 1) << GameScene.tileShift;
				bodyRect[3] = (sprite.frameSize[3] >> 1) << GameScene.tileShift;

				// The addition binds before the shift, so this is (1 << (2 + n)) - 1. For example,
				// n = 1 gives (1 << 3) - 1 = 7, a run of three set bits.
				maskW = (1 << 2 + (attackRect[2] / GameScene.mapPitch)) - 1;
				maskH = (1 << 2 + (attackRect[3] / GameScene.mapPitch)) - 1;
				
				return;
			}
			attackRect[0] = (-anchor[0] + (sprite.maskRect[0])
			+ (sprite.maskRect[2] >> 1)) << GameScene.tileShift;
			attackRect[1] = (-anchor[1] + (sprite.maskRect[1])
			+ (sprite.maskRect[3] >> 1)) << GameScene.tileShift;
			attackRect[2] = (sprite.maskRect[2] >> 1) << GameScene.tileShift;
			attackRect[3] = (sprite.maskRect[3] >> 1) << GameScene.tileShift;

			bodyRect[0] = (-anchor[0] + (sprite.maskRect[0])
			+ (sprite.maskRect[2] >> 1)) << GameScene.tileShift;
			bodyRect[1] = (-anchor[1] + (sprite.maskRect[1])
			+ (sprite.maskRect[3] >> 1)) << GameScene.tileShift;
			bodyRect[2] = (sprite.maskRect[2] >> 1) << GameScene.tileShift;
			bodyRect[3] = (sprite.maskRect[3] >> 1) << GameScene.tileShift;
			System.out.println(" mask WIDTH: "+((1 << 2 + (attackRect[2] / GameScene.mapPitch)) - 1));
			maskW = (1 << 2 + (attackRect[2] / GameScene.mapPitch)) - 1;
			maskH = (1 << 2 + (attackRect[3] / GameScene.mapPitch)) - 1;
		} catch (Exception ex) {
			Main.alert("KGameNode.prepareRects(): " + ex, ex);
		}
	}

	public final void setAttackRect(int[] rect) {
		for (int i = 0; i < attackRect.length; ++i)
			attackRect[i] = rect[i];
	}

	public final void advanceAnim(int seq, int speed, boolean loop) {
		try {
			frameCounter += speed;

			// The speed added above is discarded when the sequence changes. Otherwise a frame
			// advances only once the counter exceeds the delay. For example, delay 2 and speed 1
			// advance on every third call.
			if (this.animSeq != seq) {
				this.animSeq = seq;
				animFrame = 0;
				frameCounter = 0;

			} else if (sprite.frameDelays[this.animSeq] < frameCounter) {
				frameCounter = 0;
				++animFrame;

				// With loop false the frame wraps to 0. With loop true it holds on the last frame.
				if (animFrame >= sprite.sequences[this.animSeq].length) {
					if (!loop)
						animFrame = 0;
				}
				if ((sprite.sequences[this.animSeq].length <= animFrame)
						&& loop)
					animFrame = sprite.sequences[this.animSeq].length - 1;
			}

		} catch (Exception ex) {
			System.out.println("type: " + props[0] + " seq: "
					+ this.animSeq + " count: " + frameCounter);
			ex.printStackTrace();
		}
	}

	public void paint(Graphics g) {
		// Objects with flag 16 blink by drawing only on even frame counts. Without sequences,
		// frame 1 is drawn.
		if (sprite != null)
		if (!hasFlags(16) || (Engine.frameCount & 1) == 0) {
			if (sprite.sequences != null)
			{
				sprite.paint(g, screenPos[0] - anchor[0], screenPos[1]
				                                                    - anchor[1],
				                                                    sprite.sequences[this.animSeq][this.animFrame], false);
			}
			else
				sprite.paint(g, screenPos[0] - anchor[0], screenPos[1]
				                                                    - anchor[1], 1, false);

		}
		// The overlay is drawn even when there is no sprite.
		if (Engine.debugOverlay){
			g.setColor(0x4040ff);
			g.fillRect(screenPos[0]-1, screenPos[1]-1, 3, 3);
			g.setColor(0x40ff40);
			Utils.drawCenteredRect(g, screenPos, hitRect);
			if (attackRect != null) {
				g.setColor(0xff4040);
				Utils.drawCenteredRect(g, screenPos, attackRect);
			}
		}
	}

	// process node action 
	public final void processAction(int inputMask) {

		int action = props[5] & 0xff;
		if (action == 0) {
			return;
		}

		// props[3] must share a bit with inputMask. A props[3] of 0 therefore never acts.
		if ( (props[3] & inputMask) != 0) {

			boolean actionToTaken = ((props[5] & 0x10000) !=  0) ;
			boolean actorDepia = (props[3] & GameScene.dependencyFlags) == props[3];

			// With bit 0x10000 set, every bit of props[3] must already be in dependencyFlags.
			// Without it, any single bit is enough.
			if (  ((actionToTaken) & (actorDepia))  || ((!actionToTaken) & ((props[3] & GameScene.dependencyFlags) != 0))) {
				switch (props[5] & 0xff) {
					// Actions 1 and 2 cast this object, so they need a Character.
					case 1 	:  System.out.println(" enable node !");
					((Character)this).props[34] = 1;
					break;
					case 2 	: System.out.println(" disable node !");
					((Character)this).props[34] = 0;
					break;
					case 3 		: System.out.println(" SPAWN SOMTHING!!! !");
					GameScene.activateTriggerActors(props[9], true);
					break;
					case 4 	: System.out.println(" Destroy node !");
					performAttack ();
					break;


				}

			}

		}
	}

	// reacts to touching another object
	public final void collideWith(GameObject other) {

		if (props == null) 
			return;
		// hit and carry for player items 
		if ((this.team == 1) 
				|| (other.team == 1)) {
			if ((this.team == 1 && props[0] == 0) 
					|| 
					(other.team == 1 && other.props[0] == 0)) {
				// Bits 0xff00 of props[5] select the trigger kind. 0x100 fires on touch, 0x200 on
				// destroy and 0x300 in useSwitch.
				if (((props[5] & 0xff00) == 0x100) 
						&& ((props[2] & 1) != 0)) {
					GameScene.dependencyFlags |= props[4];
				}
			}
		}

		if ((this.team == 1) 
				&& (other.team == 1)) {
			switch (props[0]) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 9:
			case 10:
				if ( (((Character)other).props[0] == 0 || ((Character)other).props[0] == 1) && !active )
				{
					applyKnockback(this, other, true, 0);
				}
				break;
			case 12:
				if (other.props[0] < 9) {
					if (((Character)this).props[34] == 1) {
						((Character)this).setAction(1);
						((Character)this).advanceAnim(props[26], 1, true);
						if (!((Character)this).isAnimDone()) {
							applyKnockback(other, this, false, 0);
						}
						((Character)this).setProp(27, 50);
					} else {
						applyKnockback(other, this, false, 0);
					}
				}
				break;
			case 13:
				if (((Character)this).isAction(0))   
				{	
					if (other.props[0] <= 9) {
					applyKnockback(other, this, false, 3);
						((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0]-ParticleEmitter.getY(24), pos[1] - ParticleEmitter.getY(21), Main.random.nextInt()%50, -30, 60, 18, 1, 0);
						((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0]-ParticleEmitter.getY(24), pos[1] - ParticleEmitter.getY(24), Main.random.nextInt()%35, -15, 70, 18, 3, 0);
						((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0]-ParticleEmitter.getY(24), pos[1] - ParticleEmitter.getY(24), Main.random.nextInt()%50, -30, 80, 18, 1, 0);
					if (other.props[0] <= 1)
						other.takeDamage(2);
				}
			}
				break;
			case 22:
				if (other.props[0] == 0)
				{
					// This restores a seventh of the maximum in props[17], capped at that maximum.
					// For example, a maximum of 70 gives +10 here and +35 in case 23.
					GameScene.sceneNodes[GameScene.lynchIndex].props[16] += (GameScene.sceneNodes[GameScene.lynchIndex].props[17]/7);
					if (GameScene.sceneNodes[GameScene.lynchIndex].props[16] > GameScene.sceneNodes[GameScene.lynchIndex].props[17])
						GameScene.sceneNodes[GameScene.lynchIndex].props[16] = GameScene.sceneNodes[GameScene.lynchIndex].props[17];
					GameScene.sceneNodes[GameScene.kaneIndex].props[16] += (GameScene.sceneNodes[GameScene.kaneIndex].props[17]/7);
					if (GameScene.sceneNodes[GameScene.kaneIndex].props[16] > GameScene.sceneNodes[GameScene.kaneIndex].props[17])
						GameScene.sceneNodes[GameScene.kaneIndex].props[16] = GameScene.sceneNodes[GameScene.kaneIndex].props[17];
					onDestroy();
					System.out.println("GAZE!");
					Engine.playSound(Engine.sound);
				}
				break;
			case 23:
				if (other.props[0] == 0)
				{
					GameScene.sceneNodes[GameScene.lynchIndex].props[16] += (GameScene.sceneNodes[GameScene.lynchIndex].props[17]/2);
					if (GameScene.sceneNodes[GameScene.lynchIndex].props[16] > GameScene.sceneNodes[GameScene.lynchIndex].props[17])
						GameScene.sceneNodes[GameScene.lynchIndex].props[16] = GameScene.sceneNodes[GameScene.lynchIndex].props[17];
					GameScene.sceneNodes[GameScene.kaneIndex].props[16] += (GameScene.sceneNodes[GameScene.kaneIndex].props[17]/2);
					if (GameScene.sceneNodes[GameScene.kaneIndex].props[16] > GameScene.sceneNodes[GameScene.kaneIndex].props[17])
						GameScene.sceneNodes[GameScene.kaneIndex].props[16] = GameScene.sceneNodes[GameScene.kaneIndex].props[17];
					onDestroy();
					System.out.println("HEALTH CRATE!");
					Engine.playSound(Engine.sound);
				}
				break;
			case 24:
				if (other.props[0] == 0)
				{
					// The timer is capped at 1000, so 600 plus 500 ends at 1000.
					GameScene.timeLeft += 500;
					if (GameScene.timeLeft > 1000)
						GameScene.timeLeft = 1000;
					onDestroy();
					System.out.println("AMMO CRATE!");
					Engine.playSound(Engine.sound);
				}
				break;
			case 25:
				if (other.props[0] == 0)
				{
					GameScene.timeLeft += 125;
					if (GameScene.timeLeft > 1000)
						GameScene.timeLeft = 1000;
					onDestroy();
					System.out.println("AMMO clip!");
					Engine.playSound(Engine.sound);
				}
				break;
			case 27:
				if (other.props[0] == 0)
				{
					GameScene.timeLeft += 100;
					if (GameScene.timeLeft > 1000)
						GameScene.timeLeft = 1000;
					Character.toggleStates[1] = true;
					other.props[28] = 1;
					Engine.playSound(Engine.sound);
					onDestroy();
				}
				break;
			case 30:
				if (other.props[0] == 0)
				{
					onDestroy();
					Engine.playSound(Engine.sound);
				}
				break;
			}
		}

		// This block runs only for team 0, so it never reads the props that onDestroy nulled in
		// the switch above.
		if ((this.team == 0) && (other.team == 1)) {
			switch (props[0]) {
			case 10:
				// The value is zeroed after transfer, so repeated contacts add it only once.
				if (props[6] > 0) {
					GameScene.lootTotal += props[6];
					props[6] = 0;
				}
				break; 
			}
		}

	}

	public final boolean isAnimDone() {
		try {
			// This is true only on exactly the last frame. Any exception, such as a null sprite,
			// returns false.
			if (this.animFrame == sprite.sequences[this.animSeq].length - 1) {
				return true;
			}
		} catch (Exception ex) {
			System.out.println("isAnimationDone() :: currentFrame: "
					+ this.animFrame + " animSequence: " + this.animSeq
					+ " actorType: " + props[0]);
			ex.printStackTrace();
			return false;
		}
		return false;
	}

	public static void applyKnockback(GameObject b1, GameObject b2,
			boolean fullHit, int forceFactor) {
		if (fullHit) {
			if (b1.pos[0] > b2.pos[0]) {
				// b1 moves first, and the b2 line then measures from b1's new position. For
				// example, with positions 100 and 0 and equal widths, b1 goes to 112 (100 >> 3 =
				// 12) and b2 goes to -14 (112 >> 3 = 14).
				b1.pos[0] += ((((b1.pos[0] - b2.pos[0])) - ((b1.hitRect[2] - b2.hitRect[2])) )  >> 3);
				b2.pos[0] -= ((((b1.pos[0] - b2.pos[0])) - ((b1.hitRect[2] - b2.hitRect[2])) )  >> 3);
			} else {
				b2.pos[0] += ((((b2.pos[0] - b1.pos[0])) - ((b2.hitRect[2] - b1.hitRect[2])) )  >> 3);
				b1.pos[0] -= ((((b2.pos[0] - b1.pos[0])) - ((b2.hitRect[2] - b1.hitRect[2])) )  >> 3);
			}
			b2.velocity[0] = 0;
			b1.velocity[0] = 0;
		}
		else
		{
			if (b1.pos[0] > b2.pos[0]) {
				// Only b1 is moved here. A forceFactor of 0 or 1 adds no velocity, and 3 adds 600.
				b1.pos[0] += Math.abs(b2.hitRect[2] - b1.hitRect[2]) / 5;
			if (forceFactor > 1)
					b1.velocity[0] += (200* forceFactor);
			} else {
				b1.pos[0] -= Math.abs(b2.hitRect[2] - b1.hitRect[2]) / 5;
			if (forceFactor > 1)
					b1.velocity[0] -= (200* forceFactor);
			}
		}
	}

	// release resources.
	public final void onDestroy() {
		System.out.println ("KGameNode.onDestroy()");
		addFlags(16);
		
		// update the node when get flags
		if (props [10] != -1)
			GameScene.actorData[props [10]] = 0;

		// set obtained flag
		if ((props[5] & 0xff00) == 0x200) {
			GameScene.dependencyFlags |= props[4];
		}
		
		if (team==1) {
			GameScene.markEnemies (); 
			if (((Character)this).path != null)
				((Character)this).path.release ();
		}
		
		animFrame = 0;
		frameCounter = 0;

		velocity[0] = 0;
		velocity[1] = 0;

		active = false;
		// Every read of props in this method must come before this line. hasFlags then returns
		// false, so the flag 16 set above can no longer be seen.
		props = null;

		pos[0] = 0;
		pos[1] = 0;			
		release();
		System.gc ();
	}

	// runs the destroy behaviour for this object's type
	public final boolean performAttack() {

		// This returns false only when flag 16 is set. Objects not on team 1 return true without
		// any effect.
		if (!hasFlags(16)) {	
			if (team==1) {
			switch (props[0]) {
			case 0:
				((Character)this).setAction(11);
				advanceAnim(((Character)this).props[26], 1, true);
				return true;
			case 1:
				((Character)this).setAction(8);
				advanceAnim(((Character)this).props[26], 1, true);
				return true;
			case 2:
				if (((Character)this).props[26] != 3) {
					((Character)this).setAction(3);  
					advanceAnim(((Character)this).props[26], 1, true);
				}
				// Animated cases return true each call until the death animation ends and
				// props[27] reaches 15, so this must be called again to finish.
				if ( ((Character)this).props[26] == 3 && isAnimDone() && ((Character)this).props[27] >= 15)
					{
						// The remainder keeps the sign, so this ranges from -9 to 9. Values 1 to 5
						// spawn 25, 6 to 9 spawn 22, and 0 or below spawns nothing.
						int actorRandomState = Main.random.nextInt()%10;
						// This only counts down, never below 0.
						if (Character.burstCount > 0)
							Character.burstCount -= 1;				

						if (props[6] > 0) {
							GameScene.spawnEvent(pos[0], pos[1], props[6] + 21);
						} else {
							if (actorRandomState > 0) {
								 if (actorRandomState > 5)
								GameScene.spawnEvent(pos[0],pos[1],22);
								else GameScene.spawnEvent(pos[0],pos[1],25);
							} 
						}
				
						onDestroy ();
					}
				return true;
			case 3:
			case 4:
				if (((Character)this).props[26] != 4) {
					((Character)this).setAction(4);  
					advanceAnim(((Character)this).props[26], 1, true);
				}
				if ( ((Character)this).props[26] == 4 && isAnimDone() && ((Character)this).props[27] >= 15)
					{
						int actorRandomState = Main.random.nextInt()%10;

						if (props[6] > 0) {
							GameScene.spawnEvent(pos[0], pos[1], props[6] + 21);
						} else {
							if (actorRandomState > 0) {
								 if (actorRandomState > 4)
								GameScene.spawnEvent(pos[0],pos[1],22);
								else GameScene.spawnEvent(pos[0],pos[1],25);
							} 
						}
				
						onDestroy ();
					}
				return true;
			case 5:
				if (((Character)this).props[26] != 6) {
					((Character)this).setAction(6);  
					advanceAnim(((Character)this).props[26], 1, true);
				}
				if ( ((Character)this).props[26] == 6 && isAnimDone() && ((Character)this).props[27] >= 15)
					{
						int actorRandomState = Main.random.nextInt()%10;

						if (props[6] > 0) {
							GameScene.spawnEvent(pos[0], pos[1], props[6] + 21);
						} else {
							// -2 to 9 spawns, so only -9 to -3 drop nothing.
							if (actorRandomState > -3) {
								 if (actorRandomState > 4)
								GameScene.spawnEvent(pos[0],pos[1],22);
								else GameScene.spawnEvent(pos[0],pos[1],25);
							} 
						}
				
						onDestroy ();
					}
				return true;
			case 6:
				if (((Character)this).props[26] != 3) {
					((Character)this).setAction(3);  
					advanceAnim(((Character)this).props[26], 1, true);
				}
				if ( ((Character)this).props[26] == 3 && isAnimDone() && ((Character)this).props[27] >= 15)
					{
						int actorRandomState = Main.random.nextInt()%10;
						if (actorRandomState > 4) {
							GameScene.spawnEvent(pos[0], pos[1], 22);
						} else GameScene.spawnEvent(pos[0],pos[1],25);
						onDestroy ();
					}
				return true;
			case 7:
				if (((Character)this).props[26] != 2) {
					((Character)this).setAction(2);  
					advanceAnim(((Character)this).props[26], 1, true);
				}
				if ( ((Character)this).props[26] == 2 && isAnimDone() && ((Character)this).props[27] >= 15)
					{
						int actorRandomState = Main.random.nextInt()%10;
						if (actorRandomState > 2) {
							GameScene.spawnEvent(pos[0], pos[1], 22);
						} else GameScene.spawnEvent(pos[0],pos[1],25);
						onDestroy ();
					}
				return true;
			case 8:
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0] + (ParticleEmitter.getX(21) >> 1), pos[1] - ParticleEmitter.getY(21), 0, 0, 10, 16, 2, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0], pos[1] - ParticleEmitter.getY(24), Main.random.nextInt()%50, -30, 60, 18, 1, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0], pos[1] - ParticleEmitter.getY(24), Main.random.nextInt()%35, -15, 60, 18, 3, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0], pos[1] - ParticleEmitter.getY(24), Main.random.nextInt()%50, -30, 60, 18, 1, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0], pos[1] - ParticleEmitter.getY(24), Main.random.nextInt()%35, -15, 60, 18, 3, 0);
				onDestroy ();
				return true;
			case 9:
				if (((Character)this).props[26] != 8) {
					((Character)this).setAction(8);  
					advanceAnim(((Character)this).props[26], 1, true);
				}
				if ( ((Character)this).props[26] == 8 && isAnimDone() && ((Character)this).props[27] >= 15)
					{
						int actorRandomState = Main.random.nextInt()%10;

						if (props[6] > 0) {
							GameScene.spawnEvent(pos[0], pos[1], props[6] + 21);
						} else {
							if (actorRandomState > -2) {
								 if (actorRandomState > 4)
								GameScene.spawnEvent(pos[0],pos[1],22);
								else GameScene.spawnEvent(pos[0],pos[1],25);
							} 
						}
				
						onDestroy ();
					}
				break;
			case 10:
				// Breaking out reaches the destroy call after the switch.
				break;
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 17:
				onDestroy ();
				return true;
			case 16:
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0], pos[1] - ParticleEmitter.getY(24), 0, 0, 10, 17, 2, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0], pos[1] - ParticleEmitter.getY(24), Main.random.nextInt()%50, -30, 60, 18, 1, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0], pos[1] - ParticleEmitter.getY(24), Main.random.nextInt()%35, -15, 70, 18, 3, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0], pos[1] - ParticleEmitter.getY(24), Main.random.nextInt()%50, -30, 80, 18, 1, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0], pos[1] - ParticleEmitter.getY(24), Main.random.nextInt()%35, -15, 55, 18, 3, 0);
				onDestroy();
				return true;

			case 18: {
				for (int n=0; n<6; ++n)
				{
					((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0], pos[1], Main.random.nextInt()%180, Main.random.nextInt()%180, 25, 1, 0, GameScene.kaneIndex);
					((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0], pos[1], Main.random.nextInt()%180/2, Main.random.nextInt()%180/2, 25, 0, 0,0);
				}
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0] + (ParticleEmitter.getY(21) >> 1), pos[1] - ParticleEmitter.getY(21), 0, 0, 10, 16, 0, 0);
				
				int mainx = pos [0] >> GameScene.tileShiftBig;
				int mainz = pos [ 1 ] >> GameScene.tileShiftBig;
				int[][] corrd =  {{0,1}, {0,-1}, {1,0}, {-1, 0}, {1,1},{-1,1},{1,-1},{-1,-1},{0,0}};

				// Only the centre cell is checked, so spawnHitEffects receives neighbours one cell
				// outside the world at edges.
				if (mainx >=0 && mainx <GameScene.worldWidth){
					if (mainz >=0 && mainz <GameScene.worldHeight){
						for (int n=0; n< corrd.length; ++n) {
							GameScene.spawnHitEffects(mainx+corrd[n][0],mainz+corrd[n][1]);
						}
					}
				}
				Main.playVibra(300, 100);
				onDestroy ();
				return true;
			}
					
				case 19: {
					int actorRandomState = Main.random.nextInt()%10;
					for (int n=0; n<3; ++n)
					{
						((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0], pos[1], Main.random.nextInt()%180/2, Main.random.nextInt()%180/2, 25, 0, 0,0);
					}
					if (props[6] > 0) {
						GameScene.spawnEvent(pos[0], pos[1], this.props[6] + 21);
					} else {
						if (actorRandomState >-3) {
							 if (actorRandomState >4)
							GameScene.spawnEvent(pos[0],pos[1],22);
							else GameScene.spawnEvent(pos[0],pos[1],25);
						} 
					}
				
					onDestroy ();
					return true;
				}
				case 20: {
					int actorRandomState = Main.random.nextInt()%10;
					for (int n=0; n<6; ++n)
					{
						if (props[34] == 1)
							((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0], pos[1], Main.random.nextInt()%180, Main.random.nextInt()%180, 25, 1, 0, GameScene.kaneIndex);
						((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0], pos[1], Main.random.nextInt()%180/2, Main.random.nextInt()%180/2, 25, 0, 0,0);
					}
					if (props[6] > 0) {
								GameScene.spawnEvent(pos[0], pos[1], this.props[6] + 21);
							} else {
								if (actorRandomState >-3) {
									 if (actorRandomState >4)
									GameScene.spawnEvent(pos[0],pos[1],22);
									else GameScene.spawnEvent(pos[0],pos[1],25);
								} 
							}
					((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0] + (ParticleEmitter.getX(21) >> 1), pos[1] - ParticleEmitter.getY(21), 0, 0, 10, 16, 2, 0);
				((ParticleEmitter)GameScene.sceneNodes[GameScene.effectsIndex]).emit(pos[0] + (ParticleEmitter.getY(21) >> 1), pos[1] - ParticleEmitter.getY(21), 0, 0, 10, 16, 0, 0);
				
				int mainx = pos [0] >> GameScene.tileShiftBig;
				int mainz = pos [ 1 ] >> GameScene.tileShiftBig;
				int[][] corrd =  {{0,1}, {0,-1}, {1,0}, {-1, 0}, {1,1},{-1,1},{1,-1},{-1,-1},{0,0}};
					if (mainx >=0 && mainx <GameScene.worldWidth){
						if (mainz >=0 && mainz <GameScene.worldHeight){
							for (int n=0; n< corrd.length; ++n) {
								GameScene.spawnHitEffects(mainx+corrd[n][0],mainz+corrd[n][1]);
							}
						}
					}
					Main.playVibra(	300, 100);
					onDestroy ();
					GameScene.pendingSort = true;
					return true;
				}
			case 21:
				((Character)this).setAction(1);  ((Character)this).advanceAnim(props[26], 1, true);
				if (((Character)this).props[26] == 1 && isAnimDone())
					onDestroy ();
				return true;
			default:
				return true;
			}
			// a case may already have destroyed the object
			if (props != null)
				onDestroy ();

		}
		return true;
		}
		return false;
	}

	// applies damage; destroys the object when its health runs out
	public final void takeDamage(int damage) {
		

		// Damage applies only with bit 8 of props[1] set, and never to objects already carrying
		// flag 16.
		if ((props[1] & 8) != 0) {
			if (!hasFlags(16)) {
				if (this.team==1 && props[0] <= 1)
				Main.playVibra(300,100		);							
				// The nudge ranges from -69 to 69 and is given only to an idle object.
				if (this.team==1 && props[0] > 1 && props[0] != 7 && props[0] != 6&& props[0] != 28)
				{
					((Character)this).isActive = true;
					((Character)this).props[35] = 10;
					if (this.velocity[0] == 0 && this.velocity[1] == 0 && props[26] == 0)
						this.velocity[0] = (Main.random.nextInt()%70);
				}
				System.out.println ("doHarm on: " + props[0]) ;
				
				props[16] -= damage;
				// Health is clamped to 0 before performAttack is called.
				if (props[16] <= 0) {
					System.out.println ("doHarm -> doDestroy on: " + props[0] );
					props[16] = 0;
					performAttack();		
				}
				
			}
		}
	}

	public final boolean useSwitch() {
		// 768 is 0x300, the switch trigger kind.
		if ((props[5] & 0xff00) == 768) {
			if ((props[2] & 1) != 0) {
				GameScene.dependencyFlags |= props[4];		
			}
		}	
		if (this.team == 1) {
			switch (props[0]) {
		     case 14:
		    System.out.println("use Switch");
				((Character)this).props[34] = 1;
		    break;
		     case 15:
					((Character) this).props[34] = 1;
					System.out.println("use Switch_Shoot");
					break;
		    
			}
		}			

		// Every path returns false.
		return false;
	}

	public final void deactivate() {
		if (props [10] != -1 && GameScene.actorData != null)
			GameScene.actorData[props [10]] &= 0x1;
				props = null;
				sprite = null;

	}

}
