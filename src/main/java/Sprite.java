/**
 * A world object: position in 8.8 fixed point (posX, posY, posZ; x and y are the screen position
 * that projection writes), its level record (params), state and per-state timing, and the boxes
 * that collisions and triggers test. SpriteBehavior holds what each kind does.
 */
class Sprite extends FrameAnimator
{
	int posX;
	int posY;
	int posZ;
	int kind;
	int id;
	int state;
	int counter;
	int age;
	int heading;
	int speed;
	int baseSpeed;
	int vSpeed;
	int nextAction = -1;
	int stateRow = -1;
	int lastCheck;
	int facing;
	int terrain;
	int tag;
	int startZ;
	int nextX;
	int nextY;
	int targetX;
	int targetY;
	int targetZ;
	int tint;
	int idleTime;
	int depth;
	int scaledHeight;
	int linkIndex;
	int animation;
	short[] params;
	int[] bounds;
	int[] path = new int[4];
	int[] focusBox;
	int[] counters = new int[2];
	Sprite linked;
	Sprite attached;
	boolean updated;
	boolean processed;
	boolean pathClear;
	boolean flipped;
	boolean swingForward;

	static Sprite temp;
	static long stateMaskA;
	static long stateMaskB;
	static int[] rect = new int[4];
	static int[] scratchBox = new int[4];
	static int[] hitPoint = new int[2];

	/** Half the width and the depth of a body box, in pixels. */
	static final int HALF_SIZE = 6;
	/** Half the side of the deck of a lift (kind 55) or a hook (18), in pixels. */
	static final int DECK = 16;
	/** A floor level is 16 pixels high; a step up of up to 8 pixels is walked. */
	static final int LEVEL = 16 << 8;

	/**
	 * The state table: kind, state, animation (-1 keeps the playing one), duration in ms (0 until
	 * the animation ends; 10000 also until the speed is 0; -1 plays it once), speed, next state
	 * (-1 stays).
	 * nextRandom(k) reads field k + 1 of the state's row.
	 */
	static final short[][] STATES = {
		{1, 0, 0, 0, 0, -1}, {1, 1, 1, 0, 1024, -1}, {1, 5, 2, 400, 0, 0}, {1, 20, 3, 800, 0, 21},
		{1, 4, 2, 400, 0, 0}, {1, 106, -1, 0, 0, -1}, {1, 108, -1, 0, 0, -1}, {1, 111, 0, 0, 0, -1},
		{1, 112, 1, 0, 1024, -1}, {1, 142, -1, 0, 0, -1}, {1, 143, 7, 1500, 0, 0}, {1, 155, -1, 0, 0, -1},
		{1, 21, 4, 400, 0, 22}, {1, 22, 4, 0, 0, -1}, {1, 104, 1, 300, 0, 0}, {1, 144, 5, 0, 0, -1}, {1, 113, 6, 0, 0, 0},
		{1, 102, 2, 400, 0, 0}, {1, 110, 2, 300, 0, 111}, {1, 118, 2, 800, 0, 0}, {1, 121, 2, 400, 0, 0},
		{1, 124, 2, 400, 0, 0}, {1, 136, 2, 200, 0, -1}, {1, 138, 2, 300, 0, 0}, {1, 152, 2, 400, 0, 0},
		{1, 52, 0, 300, 0, 0},
		{29, 0, 0, 0, 0, -1}, {29, 1, 3, 0, 1024, -1}, {29, 5, 2, 400, 0, 0}, {29, 20, 4, 800, 0, 21},
		{29, 21, 4, 400, 0, 22}, {29, 22, 4, 0, 0, -1}, {29, 116, 3, 0, 1024, -1},
		{29, 103, 2, 300, 0, 0}, {29, 107, 2, 200, 0, -1}, {29, 109, 2, 300, 0, 0},
		{29, 52, 0, 300, 0, 0}, {29, 101, 16, -1, 0, -1}, {29, 110, 17, 0, 0, -1}, {29, 111, 18, 0, 0, -1},
		{47, 5, -1, 500, 0, 0}, {47, 21, 7, 600, 0, 22}, {47, 22, 7, 0, 0, -1},
		{47, 0, -1, 0, 0, -1}, {47, 1, -1, 0, 2048, -1}, {47, 20, -1, 0, 0, -1},
		{13, 0, 0, 0, 0, -1}, {13, 4, 1, 10000, 256, -1}, {13, 5, 2, 0, 0, 0}, {13, 15, 1, 0, 1024, -1},
		{13, 20, 3, 600, 0, -2}, {13, 141, 1, 0, 0, -1}, {13, 142, 1, 2000, 256, -1}, {13, 143, 1, 800, 0, -1},
		{13, 145, 0, 0, 0, -1},
		{16, 0, 0, 0, 0, -1}, {16, 1, 1, 0, 256, -1}, {16, 2, 1, 10000, 512, 0}, {16, 4, 2, 0, 1024, 18},
		{16, 5, 2, 0, 0, 4}, {16, 18, 0, 600, 0, 1}, {16, 20, 3, 600, 0, -2}, {16, 202, 1, 800, 512, 1},
		{16, 216, 2, 0, 0, 4},
		{16, 215, 3, 600, 0, -2}, {16, 217, -1, 0, 0, -1}, {16, 220, 1, 0, 256, -1},
		{53, 0, 14, 0, 0, -1}, {53, 5, 16, 0, 0, 0}, {53, 20, 17, 600, 0, -2},
		{53, 2, -1, 0, 1024, -1}, {53, 4, -1, 0, 0, -1}, {53, 12, -1, 0, 0, -1}, {53, 101, -1, 3000, 0, 0},
		{63, 0, 0, 1000, 0, -1}, {63, 5, 2, 0, 0, 0}, {63, 20, 3, 1500, 0, -2},
		{63, 1, 1, 0, 768, -1}, {63, 100, 0, 0, 0, -1}, {63, 102, 4, 1500, 0, 1}, {63, 104, 5, 600, 0, 0},
		{63, 106, 0, 0, 0, -1}, {63, 108, 6, 0, 1024, 0}, {63, 109, 5, 600, 0, 0}, {63, 111, 6, 0, 0, 113},
		{63, 112, 4, 2000, 0, 0}, {63, 113, 7, 1500, 0, 114}, {63, 114, 0, 200, 0, 0}, {63, 115, 0, 0, 0, -1},
		{63, 116, 5, 800, 0, 0}, {63, 118, 4, 2000, 0, 0},
		{62, 0, 0, 0, 0, -1}, {62, 20, 3, 600, 0, -2},
		{62, 1, 1, 0, 1536, -1}, {62, 108, -1, 0, 2048, -1}, {62, 109, -1, 0, 0, -1}, {62, 110, -1, 0, 0, -1},
		{-1, 0, 0, 1500, 0, 1}, {-1, 1, 1, 2000, 512, 0}, {-1, 5, 2, 0, 0, 0}, {-1, 20, 3, 600, 0, -2}, {-1, 17, 2, 0, 1536, -1},
		{-2, 0, 0, 1500, 0, 1}, {-2, 1, 1, 2000, 512, 0}, {-2, 5, 2, 0, 0, 0}, {-2, 20, 3, 600, 0, -2},
		{5, 19, -1, 0, 0, -1}, {5, 24, -1, 0, 0, -1},
		{67, 101, 0, 0, 0, -1}, {67, 102, 1, 0, 0, -1}, {67, 103, 1, 600, 0, 102}, {67, 104, 0, 600, 0, 101},
		{35, 0, -1, 40, 0, 101},
		{42, 211, 1, 0, 0, -1}, {42, 212, 1, 0, 0, -1}, {42, 213, 0, 0, 0, -1}, {42, 214, 0, 0, 0, -1},
		{42, 215, 1, 400, 0, 213}, {42, 216, 1, 400, 0, 214},
		{80, 131, 53, 0, 0, -2},
		{88, 182, 1, 400, 0, -2}, {89, 182, 1, 400, 0, -2}, {12, 124, 1, 0, 0, -1},
		{27, 0, -1, 0, 0, -1}, {27, 125, -1, 400, 0, -2},
		{61, 0, -1, 0, 0, -2}, {90, 0, 2, 0, 0, -2},
		{93, 0, 43, 3000, 3072, -2}, {94, 0, 42, 3000, 0, -2},
		{98, 0, 28, 0, 0, -1}, {98, 19, 28, 0, 0, -1},
	};

	/**
	 * One update: the kind's behaviour. It starts with both masks clear, so that a mask set and
	 * left unused by another sprite (an enemy's strike, a plain shot) is not ORed into this one's.
	 */
	void update()
	{
		stateMaskA = stateMaskB = 0;
		SpriteBehavior.updateActor(this);
	}

	/**
	 * Leaves the current state (command 18) and enters s (command 10, which still sees the state
	 * left in state): age restarts and the state table's row, if any, times it and sets its speed
	 * and animation. -2 removes the sprite.
	 */
	void setState(int s)
	{
		// The leave command still sees the old state in state.
		command(18, state);
		if (s == -2)
		{
			// Removal skips command 10 and the table row.
			state = -2;
			deactivate(true);
			return;
		}
		age = 0;
		nextAction = -1;
		stateRow = -1;
		// There is no break, so when a kind has two rows for one state, the last one wins.
		for (int i = 0; i < STATES.length; i++)
			if ((STATES[i][0] == kind) && (STATES[i][1] == s))
				stateRow = i;
		if (stateRow >= 0)
			speed = STATES[stateRow][4];
		// An animation number past the sheet's frames keeps the playing animation. The play count
		// is 1 when the row lasts until the animation ends or plays it once, and -1 otherwise.
		if ((stateRow >= 0) && (STATES[stateRow][2] >= 0) && (sequence != null)
				&& (STATES[stateRow][2] < sequence.frames.length))
			play(STATES[stateRow][2], ((STATES[stateRow][3] == 0) && (STATES[stateRow][5] != -1)) || (STATES[stateRow][3] < 0) ? 1 : -1);
		command(10, s);
		state = s;
	}

	/** In perspective a rotated sheet draws at the scale of the sprite's depth: far, middle, near. */
	void draw()
	{
		if (sequence instanceof RotatedSpriteSheet)
			((RotatedSpriteSheet) sequence).selectSet((depth < 34) ? 0 : ((depth < 68) ? 1 : 2));
		super.draw();
	}

	/** Field k + 1 of the state's row: 1 animation, 2 duration, 3 speed, 4 next state (-1 stays). */
	int nextRandom(int k)
	{
		if (stateRow < 0)
			return (k == 4) ? -1 : 0;
		return STATES[stateRow][k + 1];
	}

	/**
	 * The class's command handler: 3 reset, 10 state entered, 18 state left. The hero entering its
	 * hurt state (5) is safe from hits for 1500 ms, as the racer is.
	 */
	private void command(int cmd, int arg)
	{
		if (this instanceof PlayerController)
			((PlayerController) this).onCommand(cmd, arg);
		else if (this instanceof Racer)
			((Racer) this).onCommand(cmd, arg);
		else if ((this instanceof Unit) && !(this instanceof Actor))
			((Unit) this).handleMessage(cmd, arg);
		else if ((this instanceof Actor) && (cmd == 10) && (arg == 5))
			((Actor) this).timer = 1500;
	}

	/** Back to rest where it is: its record's flags, no speed, state 0 and the class's reset. */
	void resetSprite()
	{
		if (params == null)
			return;
		speed = 0;
		vSpeed = 0;
		// Bit 31 and the 0x60020008 bits are cleared, among them gone, hidden and script-driven.
		// The record's flags reach only bits 0 to 15, so they cannot set those bits again.
		transform = (transform & 0x7FFFFFFF & ~0x60020008) | (params[4] & 0xFFFF);
		setState(0);
		command(3, 0);
		refresh();
	}

	/** End of the frame: the box follows the position. */
	void postUpdate()
	{
		refresh();
	}

	/** Recomputes the box at the current position. */
	void refresh()
	{
		// A new array replaces the old one, so a caller holding the previous box keeps the old
		// values.
		bounds = null;
		getBox();
	}

	/** Puts this sprite's box into rect, for inputActive. */
	void refreshSprite()
	{
		// rect is shared, and the next getHitBox, recalc or refreshSprite overwrites it.
		System.arraycopy(getBox(), 0, rect, 0, 4);
	}

	/** The effect sprite of a script: its behaviour and animation each frame. */
	void tick()
	{
		update();
		advance(1);
	}

	/** The map cell index under the sprite. */
	int cellIndex()
	{
		return Game.cellAt(this);
	}

	boolean isOnScreen()
	{
		int sx = MainCanvas.fromFixed(posX) - Game.cameraX;
		int sy = MainCanvas.fromFixed(posY - posZ) - Game.cameraY;
		// The screen is 176 by 220. A slack of 32 pixels at the sides and 48 above still counts a
		// sprite that is partly in view, and its height lifts it on screen.
		return (sx > -32) && (sx < 208) && (sy > -48) && (sy < 220);
	}

	/** Leaves the level: out of the active list and the lookups. */
	void dispose()
	{
		deactivate(true);
		params = null;
	}

	/** Joins the active sprites, updated and moved each frame. */
	void activate()
	{
		transform = (transform | 0x10000) & ~0x20000;
		// The contains check keeps the sprite in the list only once.
		if (!Game.activeSprites.contains(this))
			Game.activeSprites.addElement(this);
	}

	/** Stops updating; gone also takes it out of the active sprites (0x20000 marks it gone). */
	void deactivate(boolean gone)
	{
		// Without gone, the sprite stays in the active list.
		transform &= ~0x10000;
		if (gone)
		{
			transform |= 0x20000;
			Game.activeSprites.removeElement(this);
		}
	}

	/** Fired by a trigger, a script or a key: marked activated (0x80), and active again. */
	void trigger(boolean flag)
	{
		transform |= 0x80;
		// Without flag, the sprite instead gets an action with no source and 0 damage at its own
		// position.
		if (flag)
			activate();
		else
			SpriteBehavior.dispatchAction(this, null, 0, posX, posY, 0);
	}

	/**
	 * Lets go: a room becomes live (its sprites join the level), a hanging sprite drops from what
	 * held it, and the hero hands control to the partner.
	 */
	void detach()
	{
		// For the hero, detach only passes control, and nothing else happens.
		if ((this == Game.player) && (Game.partner != null) && (Game.partner.health > 0))
		{
			Game.partner.setState(0);
			Game.controlledSprite = Game.partner;
			Game.hudDirty = true;
			return;
		}
		for (int i = 0; i < Game.levelSpriteCount; i++)
		{
			Sprite s = Game.levelSprites[i];
			// Only a room (kind 20) wakes the sprites tagged with its id. For any other kind the
			// loop changes nothing.
			if ((s != null) && (s.tag == id) && (s != this) && (kind == 20))
				s.activate();
		}
		if ((Game.player != null) && (Game.player.attached == this))
			Game.player.attached = null;
		activate();
	}

	/** The partner's overlay closes: control goes back to the hero (off the partner's back), whom the partner follows. */
	void close()
	{
		if ((Game.player != null) && (Game.player.parent == this))
		{
			// A hero riding this sprite only gets off, and control and the overlay stay as they
			// are.
			Game.player.exitMountedMode();
			return;
		}
		if (Game.player != null)
		{
			Game.controlledSprite = Game.player;
			linked = Game.player;
			setState(116);
		}
		Game.overlayShown = false;
		Game.hudDirty = true;
	}

	/** A flight ends: the sprite stops where it is (Actor's ends a hold). */
	void finish()
	{
		speed = 0;
		baseSpeed = 0;
	}

	void setDormant(boolean dormant)
	{
		if (dormant)
			deactivate(false);
		else
			activate();
	}

	/** While held, the map code a held object counts as (-1 none): it does not move by itself. */
	void setHeldTerrain(int code)
	{
		terrain = code;
		speed = 0;
	}

	/** Starts an attack of the given mode: towards the hero. */
	void startAttack(int mode)
	{
		counter = mode;
		if (Game.player != null)
			aimAt(Game.player.posX, Game.player.posY);
		setState(4);
	}

	void resetTimerAttack()
	{
		lastCheck = MainCanvas.frameCounter;
	}

	/** Flag bit n of the level record's flags. */
	boolean hasFlag(int n)
	{
		return (params != null) && (params.length > 4) && ((params[4] & (1 << n)) != 0);
	}

	void setPosition(int x, int y, int z)
	{
		posX = x;
		posY = y;
		posZ = z;
	}

	/** Placed at (x, y, z) at rest, as when picked up (mode 5: carried, its state kept). */
	void setSpawn(int x, int y, int z, int mode)
	{
		setPosition(x, y, z);
		speed = 0;
		vSpeed = 0;
	}

	void setTarget(int x, int y)
	{
		targetX = x;
		targetY = y;
	}

	void moveTo(int x, int y, int z)
	{
		targetX = x;
		targetY = y;
		targetZ = z;
		aimAt(x, y);
	}

	/** Heads for (x, z) in the perspective plane. */
	void steerTo(int x, int z)
	{
		targetX = x;
		targetZ = z;
		heading = MainCanvas.toDegrees(MainCanvas.angleOf(x - posX, z - posZ));
	}

	/** Aims a shot: vertical speed v and the point (x, z) it flies to, reached as the racer meets it. */
	void fireAt(int v, int x, int z)
	{
		SpriteBehavior.moveToward(this, v, Game.companion.posY, x, z, Racer.gravity);
		nextX = x;
		nextY = z;
		steerTo(x, z);
	}

	void aimAt(int x, int y)
	{
		if ((x != posX) || (y != posY))
			heading = MainCanvas.toDegrees(MainCanvas.angleOf(x - posX, y - posY));
	}

	/** Within d (8.8) of (x, y). */
	boolean canReach(int x, int y, int d)
	{
		return SpriteBehavior.approxDistance(x - posX, y - posY) <= d;
	}

	/** A pendulum pushed to a side (180 left, 0 right) swings that way, wider. */
	void setDirection(int direction)
	{
		swingForward = direction == 0;
		// Each push adds 192 to params[10] while it is under 7680, so it ends below 7872.
		if ((params != null) && (params.length > 10) && (params[10] < 7680))
			params[10] += 192;
	}

	/** A caught pendulum swings on with the catcher's heading. */
	void grabAt(int direction)
	{
		// Headings from 91 to 269 become 180, and all others become 0.
		setDirection((direction > 90 && direction < 270) ? 180 : 0);
	}

	/** The height an actor lands at on this platform. */
	int landingHeight()
	{
		// The default is 16 when the record has no field 6. With posZ 0 and params[6] 24, it lands
		// at 6144.
		return posZ + MainCanvas.toFixed((params != null && params.length > 6) ? params[6] : 16);
	}

	int offsetX(int d)
	{
		return offsetX(heading, d);
	}

	int offsetY(int d)
	{
		return offsetY(heading, d);
	}

	int offsetX(int angle, int d)
	{
		return posX + (Game.cos(angle)*d >> 8);
	}

	int offsetY(int angle, int d)
	{
		return posY + (Game.sin(angle)*d >> 8);
	}

	/**
	 * The height of a thrown or falling sprite (Game.updatePhysics moves it along): vSpeed is
	 * added and lowered by weight per update. True when it lands (one at rest on the ground does
	 * not land again); a bouncing one leaves the ground again at half its speed until that is
	 * under a pixel.
	 */
	boolean advanceAlong(boolean bounce, int weight)
	{
		// Taken before moving, so a sprite at rest with downward weight settles at once but
		// reports no landing.
		boolean airborne = (posZ > 0) || (vSpeed > 0);
		posZ += vSpeed;
		vSpeed += weight;
		if ((posZ <= 0) && (vSpeed <= 0))
		{
			posZ = 0;
			// vSpeed here already includes weight. A landing at -1024 bounces at 512, then at 256.
			// At -400, half is 200, which is under a pixel (256), so it stops.
			vSpeed = (bounce && (-vSpeed/2 >= 256)) ? -vSpeed/2 : 0;
			terrain = Game.sectorAt(MainCanvas.fromFixed(posX), MainCanvas.fromFixed(posY));
			return airborne;
		}
		return false;
	}

	/** A flight that meets a slope stops on it. */
	void stepBlocked(int code)
	{
		speed = 0;
		terrain = code;
	}

	/** Bounces off a wall met going up or down; true (pathClear cleared) when the way back is shut too. */
	boolean flipVertical(int direction)
	{
		// For a direction from 0 to 359, the result stays from 0 to 359. 30 becomes 330, and 0
		// stays 0.
		heading = (360 - direction) % 360;
		return bounce();
	}

	boolean flipHorizontal(int direction)
	{
		// This is 180 - direction kept in 0 to 359, so 30 becomes 150 and 0 becomes 180.
		heading = (540 - direction) % 360;
		return bounce();
	}

	private boolean bounce()
	{
		// Probes one LEVEL (16 pixels) ahead along the new heading. A clear way does not set
		// pathClear again.
		boolean blocked = Game.blocks(Game.sectorAt(MainCanvas.fromFixed(offsetX(LEVEL)), MainCanvas.fromFixed(offsetY(LEVEL))), facing, posZ);
		if (blocked)
			pathClear = false;
		return blocked;
	}

	/** Falls into a pit of depth pixels: true once below it. */
	boolean collides(int depth)
	{
		// Sinks 4 pixels per call. With depth 8 and posZ 0, it returns true on the third call,
		// since -3072 < -2048.
		posZ -= 1024;
		return posZ < -MainCanvas.toFixed(depth);
	}

	/**
	 * Hits, with damage, every active sprite whose kind is in stateMaskA (kinds 0-63, -1 on bit
	 * 63) or stateMaskB (64-127), that is not dying (states 20-22) and whose box overlaps this
	 * one's. True when one was hit. Both masks are used up: they are clear afterwards.
	 */
	boolean countDown(int damage)
	{
		boolean hit = false;
		// A copy, because the hits dispatched below may move this sprite and change its box.
		int[] box = new int[4];
		System.arraycopy(getBox(), 0, box, 0, 4);
		// Runs backwards and rechecks the size, because a hit can remove sprites from the list.
		for (int i = Game.activeSprites.size() - 1; i >= 0; i--)
		{
			if (i >= Game.activeSprites.size())
				continue;
			Sprite other = (Sprite) Game.activeSprites.elementAt(i);
			int k = other.kind;
			long mask = (k < 64) ? stateMaskA : stateMaskB;
			// k & 63 puts kind -1 on bit 63. Sprites 64 pixels or more apart in height are not
			// hit.
			if ((other != this) && ((mask & (1L << (k & 63))) != 0) && ((other.state < 20) || (other.state > 22))
					&& rectsOverlap(box, other.getBox())
					&& (Math.abs(other.posZ - posZ) < 4*LEVEL))
			{
				SpriteBehavior.dispatchAction(other, this, 0, posX, posY, damage);
				hit = true;
			}
		}
		// Cleared even when nothing was hit.
		stateMaskA = stateMaskB = 0;
		return hit;
	}

	/** The box {x1, y1, x2, y2} (8.8): zones span params 5 and 6, a lift or a hook its deck, others a body around the feet. */
	int[] getBox()
	{
		// The same array comes back each time until refresh replaces it.
		if (bounds == null)
			bounds = new int[4];
		if ((params != null) && (params.length > 6) && isZone())
		{
			// A zone's box starts at its position and spans params 5 and 6 in pixels. Other boxes
			// are centred: 12 by 12 for a body and 32 by 32 for a lift or hook.
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + MainCanvas.toFixed(params[5]);
			bounds[3] = posY + MainCanvas.toFixed(params[6]);
		}
		else
		{
			int half = MainCanvas.toFixed(((kind == 55) || (kind == 18)) ? DECK : HALF_SIZE);
			bounds[0] = posX - half;
			bounds[1] = posY - half;
			bounds[2] = posX + half;
			bounds[3] = posY + half;
		}
		return bounds;
	}

	/** Kinds that are invisible areas: camera zones, doors, triggers, logic zones, pushers. */
	boolean isZone()
	{
		return (kind == 8) || (kind == 9) || (kind == 11) || (kind == 28) || (kind == 36);
	}

	/** Into rect: a creature's area around its home, anything else its box. */
	int[] getHitBox()
	{
		if ((this instanceof Unit) && !(this instanceof Actor) && (params != null))
		{
			// The area is 160 by 160 pixels around the home in params 2 and 3, not around the
			// current position, and it goes into the shared rect.
			rect[0] = MainCanvas.toFixed(params[2] - 80);
			rect[1] = MainCanvas.toFixed(params[3] - 80);
			rect[2] = MainCanvas.toFixed(params[2] + 80);
			rect[3] = MainCanvas.toFixed(params[3] + 80);
		}
		else
			System.arraycopy(getBox(), 0, rect, 0, 4);
		return rect;
	}

	/** Into rect: where the controlled character's box overlaps this one. */
	void recalc()
	{
		int[] a = getBox();
		int[] b = Game.controlledSprite.getBox();
		// When the boxes do not overlap, rect comes out empty and boxValid is false.
		rect[0] = Math.max(a[0], b[0]);
		rect[1] = Math.max(a[1], b[1]);
		rect[2] = Math.min(a[2], b[2]);
		rect[3] = Math.min(a[3], b[3]);
	}

	/** Into focusBox: a copy of the body box, where a shot is seen. */
	void updateBoxes()
	{
		if (focusBox == null)
			focusBox = new int[4];
		System.arraycopy(getBox(), 0, focusBox, 0, 4);
	}

	boolean overlaps(int[] box)
	{
		return (box != null) && rectsOverlap(getBox(), box);
	}

	boolean containsPoint(int x, int y)
	{
		return hitTest(x, y, getBox());
	}

	/** A beam of length pixels along direction meets the controlled character. */
	boolean hitsLine(int length, int direction)
	{
		int[] b = Game.controlledSprite.getBox();
		int x2 = offsetX(direction, MainCanvas.toFixed(length));
		int y2 = offsetY(direction, MainCanvas.toFixed(length));
		// The beam is tested against both diagonals of the box.
		return SpriteBehavior.intersectSegment(posX, posY, x2, y2, b[0], b[1], b[2], b[3], hitPoint)
				|| SpriteBehavior.intersectSegment(posX, posY, x2, y2, b[2], b[1], b[0], b[3], hitPoint);
	}

	/** The controlled character stands in this sprite's box. */
	boolean isInRange()
	{
		Sprite actor = Game.controlledSprite;
		return (actor != null) && hitTest(actor.posX, actor.posY, getBox());
	}

	/** Fired (0x80) or reached by the controlled character. */
	boolean isActivated()
	{
		return ((transform & 0x80) != 0) || isInRange();
	}

	/** The hero stands in the area that getHitBox put into rect, or the sprite was fired. */
	boolean wasPressed()
	{
		return ((transform & 0x80) != 0) || isReady();
	}

	boolean isReady()
	{
		return (Game.player != null) && hitTest(Game.player.posX, Game.player.posY, rect);
	}

	/** The controlled character is next to this sprite and heads towards it. */
	boolean isFacing()
	{
		Sprite actor = Game.controlledSprite;
		if ((actor == null) || !canReach(actor.posX, actor.posY, MainCanvas.toFixed(24)))
			return false;
		int toMe = MainCanvas.toDegrees(MainCanvas.angleOf(posX - actor.posX, posY - actor.posY));
		// The heading must be within 60 degrees either way. Towards 350 with heading 10 gives 340,
		// which counts.
		int off = Math.abs(toMe - actor.heading) % 360;
		return (off <= 60) || (off >= 300);
	}

	/** The other sprite is within 48 pixels of this one. */
	boolean isNear(Sprite other)
	{
		return canReach(other.posX, other.posY, MainCanvas.toFixed(48));
	}

	/** The other sprite is within 96 pixels on the same floor. */
	boolean canSee(Sprite other)
	{
		return (other != null) && canReach(other.posX, other.posY, MainCanvas.toFixed(96))
				&& (Math.abs(other.posZ - posZ) < LEVEL);
	}

	/** Out of sight: hidden (0x8) or driven by a script. */
	boolean isHidden()
	{
		// 0x8 marks hidden and 0x40000000 marks script-driven.
		return (transform & 0x40000008) != 0;
	}

	static boolean hitTest(int x, int y, int[] box)
	{
		// Half open: the right and bottom edges lie outside.
		return (box != null) && (x >= box[0]) && (x < box[2]) && (y >= box[1]) && (y < box[3]);
	}

	static boolean rectsOverlap(int[] a, int[] b)
	{
		// Boxes that only touch at an edge do not overlap.
		return (a != null) && (b != null) && (a[0] < b[2]) && (b[0] < a[2]) && (a[1] < b[3]) && (b[1] < a[3]);
	}

	static boolean boxValid(int[] box)
	{
		return (box[0] < box[2]) && (box[1] < box[3]);
	}

	/** Whether the controlled character's box overlaps rect (a box that refreshSprite or a lift's deck put there). */
	static boolean inputActive()
	{
		return (Game.controlledSprite != null) && rectsOverlap(Game.controlledSprite.getBox(), rect);
	}

	/** base, give or take a random amount up to spread. */
	static int fluctuation(int base, int spread)
	{
		// Both ends are included, and a spread of 0 gives base.
		return base + MainCanvas.randomRange(-spread, spread);
	}

	/** The walking animation of each class of character (its reset picks one by number). */
	static int animationFor(int k)
	{
		return k;
	}
}
