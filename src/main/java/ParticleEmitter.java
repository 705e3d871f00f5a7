/*
 * Runs a fixed pool of particles stored as ten ints per slot in one flat array, and each frame
 * animates, moves, collides and draws them. emit claims a free slot through a rotating search
 * index. update then counts down delays, steps animation, applies gravity and damping, and bounces
 * particles off blocked map tiles. It also tests particles against scene nodes, handing overlaps
 * to applyHit and map contacts to onLifeEnd, which may spawn follow-up particles. update rebuilds
 * hitRect around the moving particles and stores their screen positions for paint. loadType must
 * run before update does anything, allocate before any emit, and initialize once the sprite is
 * loaded or the margins stay zero.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleEmitter extends GameObject {

	/**
	 * slotCount is the number of particle slots and dataLength the ints they span, PSTRIDE per
	 * slot; the free-slot search wraps at dataLength.
	 */
	private int slotCount, dataLength;

	/**
	 * particles holds the slots laid out by the OFF_ constants. templates is the preset row chosen
	 * by loadType, read in TSTRIDE groups whose start offset sits in the low 16 bits of each
	 * particle's OFF_TYPE word.
	 */
	public int[] particles, templates = null;

	/**
	 * An array offset, not a slot number, where the next free-slot search begins; it is set just
	 * past the slot last filled, so it may equal dataLength until the search wraps it to 0.
	 */
	private int nextFreeIndex;

	/**
	 * Set when a search finds no free slot, so later emits return at once; update clears it
	 * whenever it passes a dead slot.
	 */
	private boolean emitterFull;

	/**
	 * Half sprite width and height in position units, set by initialize; update widens the
	 * particle box by entries 2 and 3.
	 */
	private int[] margins = new int[4];

	/**
	 * one template per 7 ints: animation row, animation rate, gravity,
	 * damping, bounciness, damage, flags
	 */
	public static int[][] presets = {
		{
			0, 2, -2, 0xA0, 0, 0, 0xD00,

			1, 0, 7, 0xF0, 0xF0, 8, 0x7F00,

			2, 2, 0, 0xFF, 0xFE, 2, 0x7F00,

			3, 2, -2, 0xA0, 0, 0, 0xD00,

			4, 1, 0, 0xF0, 0xF0, 10, 0x1D00,

			5, 1, 0, 0xD0, 0xFE, 0, 0x1D00,

			6, 1, 20, 0xF0, 0xFE, 0, 0x1F00,

			7, 1, 7, 0xF0, 0xF0, 0, 0x7F00,

			8, 1, 13, 0xD0, 0xFE, 0, 0x1F00,

			9, 2, 13, 0xD0, 0xFE, 0, 0x1F00,

			10, 2, 2, 0xD0, 0xFE, 0, 0x1F00,

			11, 2, 13, 0xD0, 0xFE, 0, 0x1F00,

			12, 1, 7, 0xF5, 0xF0, 60, 0x7F00,

			13, 1, 0, 0xFF, 0xFE, 6, 0x7F00,

			2, 1, 0, 0xFF, 0xFE, 50, 0x7F00,

			14, 1, 0, 0xFF, 0, 8, 0x17F00,

			15, 1, 0, 0xFF, 0xFE, 0, 0xF00,

			16, 1, 0, 0xFF, 0xFE, 0, 0xF00,

			17, 1, 4, 0xF0, 0xF0, 0, 0x1F00,

			2, 2, 0, 0xFF, 0xFE, 5, 0x7F00,

			12, 1, 7, 0xF5, 0xF0, 40, 0x7F00
		}
	};

	/**
	 * Slot layout. Positions and velocities carry 8 fraction bits, and pos >> 8 is the tile index
	 * passed to the map queries, e.g. x = 0x0345 lies in tile 3. OFF_TYPE holds the template start
	 * in its low half and the owner's scene index in its high half; OFF_SY also marks unplaced
	 * particles.
	 */
	private final static int PSTRIDE = 10;
	private final static int TSTRIDE = 7;
	private final static int OFF_DELAY = 9;
	private final static int OFF_POS_X = 2;
	private final static int OFF_POS_Y = 3;
	private final static int OFF_VEL_X = 4;
	private final static int OFF_VEL_Y = 5;
	private final static int OFF_ANIM = 6;
	private final static int OFF_REM_LIFE = 0;
	private final static int OFF_TYPE = 1;
	private final static int OFF_SX = 7;
	private final static int OFF_SY = 8;

	/** screen Y of a particle that has not been placed yet */
	private final static int UNPLACED = -6581;

	/**
	 * Offsets inside one TSTRIDE template: VEL_GROW is added to y velocity per frame, DAMPING and
	 * BOUNCE are factors over 256, and HURT is the amount passed to applyDamage.
	 */
	private final static int TEMPLATE_ANIMS = 0;
	private final static int TEMPLATE_ANIM_RATE = 1;
	private final static int TEMPLATE_VEL_GROW = 2;
	private final static int TEMPLATE_DAMPING = 3;
	private final static int TEMPLATE_BOUNCE = 4;
	private final static int TEMPLATE_HURT = 5;
	private final static int TEMPLATE_FLAGS = 6;

	/**
	 * SLOWS_IN_AIR applies damping and GROWS adds VEL_GROW. WRAP_UP loops the animation, while
	 * WRAP_DOWN holds its last frame and makes life count down. COLLIDE enables map bounces,
	 * TARGET_SIDE limits them to solid tiles, TO_PLAYER enables scene-node tests, and DAMAGE gates
	 * both parts of applyHit.
	 */
	private final static int TFLAG_SLOWS_IN_AIR = 0x800;
	private final static int TFLAG_GROWS = 0x400;
	private final static int TFLAG_WRAP_UP = 0x200;
	private final static int TFLAG_WRAP_DOWN = 0x100;
	private final static int TFLAG_COLLIDE = 0x1000;
	private final static int TFLAG_TO_PLAYER = 0x2000;
	private final static int TFLAG_TARGET_SIDE = 0x10000;
	private final static int TFLAG_DAMAGE = 0x4000;

	/**
	 * Sprite groups whose offsets are cached in gX0/gY0 (GROUP_SPA) and gX1/gY1 (GROUP_MISC and
	 * any other group) for getX and getY.
	 */
	private final static int GROUP_SPA = 21;
	private final static int GROUP_MISC = 24;
	/**
	 * Shared by every emitter; filled by allocate when a sprite is present, or by the first update
	 * that finds gX0 still 0.
	 */
	public static int gX0 = 0, gY0 = 0, gX1 = 0, gY1 = 0;

	public ParticleEmitter () {
		super.team = 2;
	}

	/**
	 * Replaces the array with iNumDefaultParticles zeroed slots, all dead because their life is 0;
	 * an old nextFreeIndex past the new end is wrapped to 0 by the next search.
	 */
	public final void allocate (final int iNumDefaultParticles) {
		slotCount = iNumDefaultParticles;
		dataLength = PSTRIDE * slotCount;
		particles = new int[dataLength];
		if (sprite != null) {
			gX0 = sprite.getOffsetX(GROUP_SPA) << GameScene.tileShiftBig;
			gY0 = sprite.getOffsetY(GROUP_SPA) << GameScene.tileShiftBig;
			gX1 = sprite.getOffsetX(GROUP_MISC) << GameScene.tileShiftBig;
			gY1 = sprite.getOffsetY(GROUP_MISC) << GameScene.tileShiftBig;
		}
	}

	/**
	 * After this particles is null, so update, paint and emit must not run with slots until
	 * allocate is called again.
	 */
	public final void release () {
		particles = null;

		super.release();
	}

	/**
	 * One frame: each live slot either counts down its delay or else animates, moves, collides
	 * with the map, tests scene nodes and joins the bounding box; dead slots only clear
	 * emitterFull.
	 */
	public final void update () {

		// Nothing moves until loadType has created state.
		if (state == null) return;

		// gX0 == 0 serves as the not-yet-cached marker, so a GROUP_SPA X offset of 0 is recomputed
		// every frame.
		if (sprite != null && gX0 == 0) {
			gX0 = sprite.getOffsetX(GROUP_SPA) << GameScene.tileShift;
			gY0 = sprite.getOffsetY(GROUP_SPA) << GameScene.tileShift;
			gX1 = sprite.getOffsetX(GROUP_MISC) << GameScene.tileShift;
			gY1 = sprite.getOffsetY(GROUP_MISC) << GameScene.tileShift;
		}

		/** object rectangle initialization */
		boolean empty = true;
		// Bounds of all moving particles this frame, offset by the emitter position; empty marks
		// that none has been seen yet.
		int x0 = 0, x1 = 0;
		int y0 = 0, y1 = 0;

		int offset = 0, x, y;

		for (int i = 0; i < slotCount; i++) {
			if (particles[offset + OFF_REM_LIFE] > 0) {
				// The low 16 bits index straight into templates, e.g. template id 5 starts at 35.
				final int templateStart = particles[offset + OFF_TYPE] & 0xffff;
				final int tflags = templates[templateStart + TEMPLATE_FLAGS];
				final int animRow = templates[templateStart + TEMPLATE_ANIMS];

				// A delayed particle only counts down; it neither animates, moves, collides nor
				// joins the box until the delay reaches 0, and paint skips it meanwhile.
				if (particles[offset + OFF_DELAY] > 0) particles[offset + OFF_DELAY]--;
				else {
					/** animation update */
					if (sprite != null) {
						// Bits 8..15 count updates until the next step and bits 0..7 hold the
						// sequence column. With rate 2 a column lasts three updates: 2, 1, then at
						// 0 it reloads and advances.
						int rate = (particles[offset + OFF_ANIM] & 0xff00) >> 8;
						int frame = particles[offset + OFF_ANIM] & 0xff;

						if (rate == 0) {
							rate = templates[templateStart + TEMPLATE_ANIM_RATE];

							frame++;

							// Past the sequence end, WRAP_UP restarts at 0 and WRAP_DOWN steps
							// back to the last column; with neither flag the column keeps growing
							// and paint shows frame 0 for it.
							if (sprite.sequences != null && frame >= sprite.sequences[animRow].length) {
								if ((tflags & TFLAG_WRAP_UP) != 0) frame = 0;
								else if ((tflags & TFLAG_WRAP_DOWN) != 0) frame--;
							}
						} else rate--;

						particles[offset + OFF_ANIM] = (rate & 0xff) << 8 | (frame & 0xff);
					}

					int oldX, oldY;
					// Only placed particles move; one still UNPLACED on its first active frame
					// stays where emitted.
					if (particles[offset + OFF_SY] != UNPLACED) {
						if ((tflags & TFLAG_GROWS) != 0) particles[offset + OFF_VEL_Y] += templates[templateStart + TEMPLATE_VEL_GROW];
						if ((tflags & TFLAG_SLOWS_IN_AIR) != 0) {
							// X damping scales the magnitude and restores the sign, rounding
							// toward zero: vx = -100 with 0xA0 gives -(100*160 >> 8) = -62. Y uses
							// a plain arithmetic shift, so -100 gives -63.
							particles[offset + OFF_VEL_X] = particles[offset + OFF_VEL_X] > 0 ? particles[offset + OFF_VEL_X] * templates[templateStart + TEMPLATE_DAMPING] >> 8 : -(-particles[offset
									+ OFF_VEL_X]
									* templates[templateStart + TEMPLATE_DAMPING] >> 8);
							particles[offset + OFF_VEL_Y] = particles[offset + OFF_VEL_Y] * templates[templateStart + TEMPLATE_DAMPING] >> 8;
						}
						// Only WRAP_DOWN templates lose life here, and onDeath runs on the update
						// where life reaches exactly 0. Other particles live until applyHit or
						// onLifeEnd zeroes them.
						if ((tflags & TFLAG_WRAP_DOWN) != 0) {
							particles[offset + OFF_REM_LIFE]--;
							if (particles[offset + OFF_REM_LIFE] == 0) this.onDeath(offset);
						}

						// Tile before the move, compared below with the tile after it to detect
						// entry into a new tile.
						oldX = particles[offset + OFF_POS_X] >> 8;
						oldY = particles[offset + OFF_POS_Y] >> 8;

						particles[offset + OFF_POS_X] += particles[offset + OFF_VEL_X];
						particles[offset + OFF_POS_Y] += particles[offset + OFF_VEL_Y];
					} else {
						/**
						 * freshly emitted: stays in place, and counts as coming from
						 * the tile behind its direction of travel
						 */
						oldX = (particles[offset + OFF_POS_X] >> 8) + (particles[offset + OFF_VEL_X] > 0 ? -1 : 1);
						oldY = particles[offset + OFF_POS_Y] >> 8;
					}

					x = particles[offset + OFF_POS_X];
					y = particles[offset + OFF_POS_Y];

					// Tile after the move. Collision runs only when the tile changed, or on the
					// first placed frame, so a particle resting inside a blocked tile is not
					// pushed again.
					int tileX = x >> 8;
					int tileY = y >> 8;
					/***********************************/
					/** check collision with map */
					if ((tflags & TFLAG_COLLIDE) != 0 && (oldY != tileY || oldX != tileX) && GameScene.isBlocked(tileX, tileY, x, y)
							&& ( (tflags & TFLAG_TARGET_SIDE) == 0 || GameScene.tileAt(tileX, tileY) == GameScene.solidTileType)) {
						// Bounciness is a factor over 256: 0xF0 turns a downward y velocity of 200
						// into -(200*240 >> 8) = -187.
						final int bounciness = templates[templateStart + TEMPLATE_BOUNCE];
						/** bounce off horizontal surfaces */
						boolean bounced = false;
						// Only downward entry is handled here. y snaps to the last unit above the
						// tile, and tileY moves up one so the side test below works in the row the
						// particle now occupies.
						if (oldY < tileY) {
							y = (tileY << 8) - 1;
							particles[offset + OFF_POS_Y] = y;
							particles[offset + OFF_VEL_Y] = -(particles[offset + OFF_VEL_Y] * bounciness >> 8);
							tileY--;
							bounced = true;
						}
						/** bounce off vertical planes */
						if ((oldX - tileX != 0) && oldY <= tileY && (!bounced || GameScene.isBlocked(tileX, tileY, x, y))) {
							// These check the rows below and above the current tileY; when neither
							// is blocked, oldX is set to tileX so no side bounce happens.
							final boolean unsupported = !GameScene.isBlocked(tileX, tileY + 1, x, y) && !GameScene.isBlocked(tileX, tileY - 1, x, y);
							/**
							 * suppress left/right bounce if there's no surface
							 * above and below
							 */
							if (unsupported) oldX = tileX;
							// Moving right, the particle snaps to the last unit left of the tile;
							// moving left, it snaps to the first unit right of it at (tile + 1) <<
							// 8.
							if (oldX < tileX) {
								x = (tileX << 8) - 1;
								particles[offset + OFF_POS_X] = x;
								particles[offset + OFF_VEL_X] = -particles[offset + OFF_VEL_X] * bounciness >> 8;
							} else if (oldX > tileX) {
								x = (tileX + 1) << 8;
								particles[offset + OFF_POS_X] = x;
								particles[offset + OFF_VEL_X] = -(particles[offset + OFF_VEL_X] * bounciness >> 8);
							}
						}
						// Runs on every qualifying map contact, whether or not a bounce applied;
						// depending on the template it may kill the particle and spawn others.
						this.onLifeEnd(offset);
					}

					/*******************************************/
					/** object attack tests */
					if ((tflags & TFLAG_TO_PLAYER) != 0) {
						// The arithmetic shift keeps owner -1 as -1, so particles emitted with
						// owner -1 skip no node.
						final int ownerIndex = (particles[offset + OFF_TYPE] >> 16);
						// Two adjacent bits at the particle's coarse cell: tile 9 with mapPitch 2
						// gives 3 << 2 = 0b1100. A node is tested only if its cellX and cellY
						// share a bit with these masks.
						final int cellMaskX = 3 << ((particles[offset + OFF_POS_X] >> 8) >> GameScene.mapPitch);
						final int cellMaskY = 3 << ((particles[offset + OFF_POS_Y] >> 8) >> GameScene.mapPitch);
						// Scans scene slots 0..79, skipping the owner and nodes lacking bit 0 in
						// attributes 1 and 2. Every confirmed overlap calls applyHit, so one
						// particle can hit several nodes in a frame.
						for (int c = 0; c < 80; c++) {
							if (c != ownerIndex && GameScene.sceneNodes[c] != null
									&& (GameScene.sceneNodes[c].getAttribute(2) & 1) != 0
									&& (GameScene.sceneNodes[c].getAttribute(1) & 1) != 0
									&& (GameScene.sceneNodes[c].cellX & cellMaskX) != 0
									&& (GameScene.sceneNodes[c].cellY & cellMaskY) != 0) {

								// Counts candidate tests and confirmed hits in GameScene's
								// counters.
								GameScene.collisionTests++;
								if (TextRenderer.pointInSprite(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], GameScene.sceneNodes[c])) {
									GameScene.collisionCount++;
									this.applyHit(offset, GameScene.sceneNodes[c]);
								}
							}
						}
					}

					/** object rectangle update */
					x += position[0];
					// The box and screen position use the particle position offset by the
					// emitter's own position.
					y += position[1];

					if (empty) {
						x0 = x;
						x1 = x;
						y0 = y;
						y1 = y;

						empty = false;
					} else {
						// After the first point x0 <= x1 always holds, so each new value can
						// extend only one side.
						if (x < x0) x0 = x;
						else if (x > x1) x1 = x;

						if (y < y0) y0 = y;
						else if (y > y1) y1 = y;
					}

					/** screen position */
					particles[offset + OFF_SX] = (x >> GameScene.tileShift) - GameScene.cameraOffset[0] - sprite.frameOffsets[animRow][0];
					// Drops the fraction with tileShift and subtracts the camera and the row's
					// frame offset; OFF_SY stops being UNPLACED here, so the particle starts
					// moving next frame.
					particles[offset + OFF_SY] = (y >> GameScene.tileShift) - GameScene.cameraOffset[1] - sprite.frameOffsets[animRow][1];
				}
			} else emitterFull = false;
			offset += PSTRIDE;
		}

		// Widens by half the sprite size so the box covers drawn pixels; with no moving particle
		// the box is just the margins around 0.
		x0 -= margins[2];
		y0 -= margins[3];
		x1 += margins[2];
		y1 += margins[3];

		// hitRect holds centre and half-extent, e.g. a box from 100 to 300 gives half-width 100
		// and centre 200.
		hitRect[2] = (x1 - x0 >> 1);
		hitRect[3] = (y1 - y0 >> 1);

		hitRect[0] = x0 + hitRect[2];
		hitRect[1] = y0 + hitRect[3];
	}

	/**
	 * Packs template and owner: template 5 with owner 3 gives 35 | 0x30000, while owner -1 fills
	 * the high half with ones and still decodes as -1.
	 */
	public final void emit (final int srcX, final int srcY, final int vx, final int vy, final int remLife, final int templateId, final int delay, final int objectIndex) {
		emitParticle(srcX, srcY, vx, vy, remLife, (templateId * TSTRIDE) | (objectIndex << 16), delay);
	}

	private void emitParticle (final int srcX, final int srcY, final int vx, final int vy, final int remLife, final int typeId, final int delay) {
		// After a failed search no slot is sought until update clears the flag.
		if (emitterFull) return;
		// A non-positive remLife places nothing and, like a failed search, sets emitterFull.
		if (remLife > 0) {
			int offs = nextFreeIndex;
			for (int i = 0; i < slotCount; i++) {
				if (offs >= dataLength) offs = 0;

				// A slot is free when its remaining life is zero or below; searching from
				// nextFreeIndex and wrapping at dataLength visits each of the slotCount slots once.
				if (particles[offs + OFF_REM_LIFE] <= 0) { /**
															 * not alive, create a new
															 * particle
															 */

					particles[offs + OFF_DELAY] = delay;
					particles[offs + OFF_POS_X] = srcX;
					particles[offs + OFF_POS_Y] = srcY;
					particles[offs + OFF_VEL_X] = vx;
					particles[offs + OFF_VEL_Y] = vy;
					particles[offs + OFF_TYPE] = typeId;
					// UNPLACED makes the first update keep the particle in place and treat it as
					// arriving from the tile behind its x velocity.
					particles[offs + OFF_SY] = UNPLACED;
					// The animation word holds the countdown in bits 8..15 and the frame in bits
					// 0..7; at emit the countdown gets the template's rate and the frame is 0.
					particles[offs + OFF_ANIM] = templates[(typeId & 0xffff) + TEMPLATE_ANIM_RATE] << 8;
					// Life is written last; a slot counts as live only once this is positive.
					particles[offs + OFF_REM_LIFE] = remLife;

					// The next search starts at the following slot, so consecutive emits fill
					// slots in order instead of rescanning from 0.
					nextFreeIndex = offs + PSTRIDE;

					return;
				}

				offs += PSTRIDE;
			}
		}
		emitterFull = true;
		System.out.println("failed to emit abs particle");
	}

	private void onLifeEnd (final int offset) {
		// Called after a map contact; the template index is start offset / TSTRIDE, e.g. 84 / 7 =
		// 12. Templates not listed keep living.
		switch ((particles[offset + OFF_TYPE] & 0xffff) / TSTRIDE) {
		case 0:
		case 1:
			return;
		case 2:
		case 13:
		case 19:
			// Kills the particle and leaves an impact particle with owner -1 and life 5: template
			// 5 when moving right, 4 otherwise.
			particles[offset + OFF_REM_LIFE] = 0;
			emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, particles[offset + OFF_VEL_X] > 0 ? 5 : 4, 0, -1); /** spawn another particle */
			return;
		// Template 12 bursts into six particles and also sends a template-16 particle to the
		// effects emitter, raised by the GROUP_MISC Y offset.
		case 12:
			particles[offset + OFF_REM_LIFE] = 0;
			// nextInt() % 180 lies in -179..179 and is halved for template 0; owner kaneIndex
			// makes these skip that node.
			for (int i = 0; i < 3; i++) {
				this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], Main.random.nextInt() % 180, Main.random.nextInt() % 180, 25, 1, 0, GameScene.kaneIndex);
				this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], Main.random.nextInt() % 180 / 2, Main.random.nextInt() % 180 / 2, 25, 0, 0, GameScene.kaneIndex);
			}
			((ParticleEmitter) GameScene.sceneNodes[GameScene.effectsIndex]).emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y] - ParticleEmitter.getY(GROUP_MISC), 0, 0, 10, 16, 0, 0);
			return;
		case 15:
			particles[offset + OFF_REM_LIFE] = 0;
			emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, particles[offset + OFF_VEL_X] > 0 ? 5 : 4, 0, -1); /** spawn another particle */
			break;
		}
	}

	private void onDeath (final int offset) {
		// Runs when a WRAP_DOWN particle's life reaches 0. Passing the owner on to the burst keeps
		// it skipping the same node.
		final int ownerIndex = (particles[offset + OFF_TYPE]) >> 16;
		switch ((particles[offset + OFF_TYPE] & 0xffff) / TSTRIDE) {
		case 12:
			particles[offset + OFF_REM_LIFE] = 0;
			for (int i = 0; i < 3; i++) {
				this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], Main.random.nextInt() % 180, Main.random.nextInt() % 180, 25, 1, 0, ownerIndex);
				this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], Main.random.nextInt() % 180 / 2, Main.random.nextInt() % 180 / 2, 25, 0, 0, ownerIndex);
			}
			return;
		// Same burst as template 12, but owned by scene slot 0.
		case 20:
			particles[offset + OFF_REM_LIFE] = 0;
			for (int i = 0; i < 3; i++) {
				this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], Main.random.nextInt() % 180, Main.random.nextInt() % 180, 25, 1, 0, 0);
				this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], Main.random.nextInt() % 180 / 2, Main.random.nextInt() % 180 / 2, 25, 0, 0, 0);
			}
			break;
		}
	}

	/**
	 * Handles a confirmed overlap. The labelled block reacts to team-1 characters by their
	 * state[0], and the trailing switch sprays particles from team-0 nodes; both need the
	 * template's DAMAGE flag.
	 */
	private void applyHit (final int offset, final GameObject other) {
		final int templateStart = particles[offset + OFF_TYPE] & 0xffff;
		final int ownerIndex = (particles[offset + OFF_TYPE] >> 16);
		final int type = (particles[offset + OFF_TYPE] & 0xffff) / TSTRIDE;
		hit: {
			// Casts other to Character, so any team-1 node reaching here must be one.
			if ((templates[templateStart + TEMPLATE_FLAGS] & TFLAG_DAMAGE) != 0 && other.team == 1) {
				switch (((Character) other).state[0]) {
				case 0:
					// States 0 and 1 take damage only from particles not owned by kaneIndex or
					// lynchIndex. The particle dies and leaves an impact particle: 16 after
					// template 12, else 5 or 4 by x direction.
					if (GameScene.kaneIndex != ownerIndex && GameScene.lynchIndex != ownerIndex) {
						other.applyDamage(templates[templateStart + TEMPLATE_HURT]);
						particles[offset + OFF_REM_LIFE] = 0;
						if (type == 12) this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, 16, 0, -1);
						else this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, particles[offset + OFF_VEL_X] > 0 ? 5 : 4, 0, -1);
					}
					break hit;

				case 1:
					if (GameScene.kaneIndex != ownerIndex && GameScene.lynchIndex != ownerIndex) {
						other.applyDamage(templates[templateStart + TEMPLATE_HURT]);
						particles[offset + OFF_REM_LIFE] = 0;
						if (type == 12) this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, 16, 0, -1);
						else this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, particles[offset + OFF_VEL_X] > 0 ? 5 : 4, 0, -1);
						if (!((Character) other).isAction(6)) {
							// Both points share x, so this is the vertical gap to the particle.
							// Above 187 << tileShift the character switches to action 1;
							// otherwise, if grounded, it gets y velocity -74 and action 3.
							if (TextRenderer.approxDistance(other.position[0], other.position[1], other.position[0], this.particles[offset + OFF_POS_Y]) > 187 << GameScene.tileShift) {
								((Character) other).setAction(1);
								((Character) other).state[27] = 0;
								((Character) other).pathInvalid = true;
								((Character) other).advanceAnim(((Character) other).state[26], 1, true);
							} else if (((Character) other).onGround) {
								other.velocity[1] = -74;
								((Character) other).setAction(3);
								((Character) other).pathInvalid = true;
								((Character) other).advanceAnim(((Character) other).state[26], 1, true);
							}
						}
					}
					break hit;

				case 2:
				case 3:
				case 6:
				case 7:
				case 9:
				case 10:
					// The reverse rule: only particles owned by kaneIndex or lynchIndex hurt these
					// states, and not while the target is blinking. state[34] is set to 1 after
					// the hit.
					if ((GameScene.kaneIndex != ownerIndex && GameScene.lynchIndex != ownerIndex) || other.blinking) break hit;
					other.applyDamage(templates[templateStart + TEMPLATE_HURT]);
					particles[offset + OFF_REM_LIFE] = 0;
					if (type == 12) this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, 16, 0, -1);
					else this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, particles[offset + OFF_VEL_X] > 0 ? 5 : 4, 0, -1);
					if (other.state != null) {
						other.state[34] = 1;
					}
					break hit;

				case 4:
					// With action 2 the particle dies, and template 12 deals damage twice.
					// Otherwise template 12, 1 and 14 deal damage once, and the particle keeps
					// flying while an impact particle is emitted.
					if (((Character) other).isAction(2)) {
						other.applyDamage(templates[templateStart + TEMPLATE_HURT]);
						particles[offset + OFF_REM_LIFE] = 0;
						if (type == 12) {
							other.applyDamage(templates[templateStart + TEMPLATE_HURT]);
							this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, 16, 0, -1);
							break hit;
						}
						this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, particles[offset + OFF_VEL_X] > 0 ? 5 : 4, 0, -1);
						break hit;
					}
					if (type == 12) {
						other.applyDamage(templates[templateStart + TEMPLATE_HURT]);
						this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, 16, 0, -1);
						break hit;
					}
					if (type == 1 || type == 14) other.applyDamage(templates[templateStart + TEMPLATE_HURT]);
					this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, particles[offset + OFF_VEL_X] > 0 ? 5 : 4, 0, -1);
					break hit;

				case 5:
					if ((GameScene.kaneIndex != ownerIndex && GameScene.lynchIndex != ownerIndex) || other.blinking) break hit;
					other.applyDamage(templates[templateStart + TEMPLATE_HURT]);
					particles[offset + OFF_REM_LIFE] = 0;
					if (type == 12) this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, 16, 0, -1);
					else this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, particles[offset + OFF_VEL_X] > 0 ? 5 : 4, 0, -1);
					if (other.state[26] != 6) {
						final int dist = TextRenderer.approxDistance(other.position[0], other.position[1], other.position[0], this.particles[offset + OFF_POS_Y]);
						// nextInt() > 0 is about an even split. One side uses the vertical gap,
						// with threshold 375 << tileShift, for action 1 or a hop; the other picks
						// action 4 or 7 by a second draw. All of it is skipped when state[26] is
						// 6.
						if (Main.random.nextInt() > 0) {
							if (dist > 375 << GameScene.tileShift) {
								if (((Character) other).state != null) {
									((Character) other).setAction(1);
									((Character) other).state[27] = 0;
									((Character) other).pathInvalid = true;
									((Character) other).advanceAnim(((Character) other).state[26], 1, true);
								}
							} else if (((Character) other).state != null && ((Character) other).onGround) {
								other.velocity[1] = -74;
								((Character) other).setAction(3);
								((Character) other).pathInvalid = true;
								((Character) other).advanceAnim(((Character) other).state[26], 1, true);
							}
						} else if (Main.random.nextInt() > 0) {
							((Character) other).setAction(4);
						} else {
							((Character) other).setAction(7);
						}
					}
					break hit;

				case 8:
					// Without action 1 or 2, this plain break leaves the switch and reaches the
					// trailing check instead of the damage below.
					if (!((Character) other).isAction(1) && !((Character) other).isAction(2)) break;
					if ((GameScene.kaneIndex != ownerIndex && GameScene.lynchIndex != ownerIndex) || other.blinking) break hit;
					other.applyDamage(templates[templateStart + TEMPLATE_HURT]);
					particles[offset + OFF_REM_LIFE] = 0;
					if (type == 12) this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, 16, 0, -1);
					else this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, particles[offset + OFF_VEL_X] > 0 ? 5 : 4, 0, -1);
					if (other.state != null) {
						other.state[34] = 1;
					}
					break hit;

				case 12:
					// State 12 always goes to the trailing check.
					break;

				case 15:
					// State 15 only calls useSwitch; no damage is dealt and the particle stays
					// alive.
					other.useSwitch();
					break hit;

				case 16:
				case 17:
				case 18:
					// Damage only from kaneIndex or lynchIndex particles; template 12 particles
					// die even when that owner check fails.
					if (GameScene.kaneIndex == ownerIndex || GameScene.lynchIndex == ownerIndex) {
						other.applyDamage(templates[templateStart + TEMPLATE_HURT]);
						particles[offset + OFF_REM_LIFE] = 0;
						if (type == 12) this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, 16, 0, -1);
						else this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, particles[offset + OFF_VEL_X] > 0 ? 5 : 4, 0, -1);
					}
					if ((particles[offset + OFF_TYPE] & 0xffff) / TSTRIDE == 12) {
						particles[offset + OFF_REM_LIFE] = 0;
					}
					break hit;

				case 19:
					other.applyDamage(templates[templateStart + TEMPLATE_HURT]);
					particles[offset + OFF_REM_LIFE] = 0;
					if (type == 12) {
						this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, 16, 0, -1);
					} else {
						this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, particles[offset + OFF_VEL_X] > 0 ? 5 : 4, 0, -1);
					}
					// Pushes the target by half the particle's x velocity.
					other.velocity[0] += (particles[offset + OFF_VEL_X] >> 1);
					break hit;

				case 20:
					other.applyDamage(templates[templateStart + TEMPLATE_HURT]);
					particles[offset + OFF_REM_LIFE] = 0;
					break hit;

				case 21:
					other.applyDamage(templates[templateStart + TEMPLATE_HURT]);
					particles[offset + OFF_REM_LIFE] = 0;
					break hit;

				default:
					break hit;
				}

				/** reached from states 8 and 12 */
				if (!((Character) other).isAction(1)) {
					// Reached only from states 8 and 12: unless the character is in action 1, the
					// particle dies and leaves its impact particle.
					particles[offset + OFF_REM_LIFE] = 0;
					if (type == 12) this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, 16, 0, -1);
					else this.emit(particles[offset + OFF_POS_X], particles[offset + OFF_POS_Y], 0, 0, 5, particles[offset + OFF_VEL_X] > 0 ? 5 : 4, 0, -1);
				}
			}
		}

		/** hit objects emit a particle every other frame */
		if ((templates[templateStart + TEMPLATE_FLAGS] & TFLAG_DAMAGE) != 0 && other.team == 0) switch (other.state[0]) {
		// Team-0 nodes in state 1 or 13 spray a template-10 particle on even frames, 10 <<
		// tileShift above their position, with velocity in -49..49; the hitting particle is
		// unaffected.
		case 1:
		case 13:
			if ((GameView.frameCount % 2) == 0) {
				this.emit(other.position[0], other.position[1] - (10 << GameScene.tileShift), Main.random.nextInt() % 50, Main.random.nextInt() % 50, 25, 10, 0, -1);
			}
			break;
		}
	}

	/**
	 * Creates state, picks the template row and loads the sprite named "P" plus the index, first
	 * from the generic pack and then from the world pack. presets has one row, so presetIndex must
	 * be 0.
	 */
	public final void loadType (final int presetIndex) {
		state = new int[18];

		setValue(0, presetIndex);

		templates = presets[presetIndex];
		/** load the preset's sprite */
		sprite = (AnimatedSprite) GameView.gameGenericPak.getResource("P" + presetIndex);
		if (sprite == null) sprite = (AnimatedSprite) GameView.gameWorldPak.getResource("P" + presetIndex);
	}

	public final void initialize () {
		try {
			if (this.sprite != null) {
				// Half the sprite box width and height, shifted by tileShift into position units;
				// update reads only entries 2 and 3.
				margins[0] = (sprite.spriteBox[2] >> 1) << GameScene.tileShift;
				margins[1] = (sprite.spriteBox[3] >> 1) << GameScene.tileShift;
				margins[2] = (sprite.spriteBox[2] >> 1) << GameScene.tileShift;
				margins[3] = (sprite.spriteBox[3] >> 1) << GameScene.tileShift;
			}
		} catch (final Exception error) {
			// A failure is reported through Main.alert, and the margins keep their earlier values.
			Main.alert("KGameParticles.prepareRects(): " + error, error);
		}
	}

	public final void paint (Graphics g) {

		int offset = 0, sx, sy;
		byte frame;

		// Reads sprite without a check, so paint needs loadType to have found one.
		boolean hasAnims = sprite.sequences != null;

		for (int i = 0; i < this.slotCount; i++) {
			// Draws only live particles with no delay left that update has placed, at the screen
			// position update stored.
			if (particles[offset + OFF_REM_LIFE] > 0 && particles[offset + OFF_DELAY] == 0) {
				frame = 0;
				sy = particles[offset + OFF_SY];
				if (sy != UNPLACED) {
					sx = particles[offset + OFF_SX];
					if (hasAnims) {
						// The row comes from template offset 0, TEMPLATE_ANIMS. Columns past the
						// sequence, and frame ids above frameTotal, fall back to frame 0.
						final int row = templates[particles[offset + OFF_TYPE] & 0xffff];
						final int col = particles[offset + OFF_ANIM] & 0xff;

						if (col < sprite.sequences[row].length) {
							frame = sprite.sequences[row][col];
							if (frame > sprite.frameTotal) frame = 0;
						}
					}
					// paint the particle sprite
					sprite.draw(g, sx, sy, frame, particles[offset + OFF_VEL_X] <= 0);
				}
			}
			offset += PSTRIDE;
		}

		// Debug outline of the box update computed, centred at screenPos.
		if (GameView.debugOverlay) {
			g.setColor(0xFFFF30);
			TextRenderer.drawCenteredRect(
					g, this.screenPos, this.hitRect);
		}
	}

	/**
	 * Any group other than GROUP_SPA returns the GROUP_MISC value.
	 */
	public final static int getX (final int group) {
		if (group == GROUP_SPA) return ParticleEmitter.gX0;
		else return ParticleEmitter.gX1;
	}

	public final static int getY (final int group) {
		if (group == GROUP_SPA) return ParticleEmitter.gY0;
		else return ParticleEmitter.gY1;
	}
}
