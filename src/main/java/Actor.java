/**
 * A playable character: the hero (type 1, EntityBehavior), and through its subclasses the partner
 * (PlayerController) and the racer (Racer). update() runs SpriteBehavior.updateActor again, since
 * Unit.update() is the enemies' AI.
 */
class Actor extends Unit
{
	Sprite parent;
	Sprite lastTrigger;
	Sprite linkedSprite;
	int prevX;
	int prevY;
	int homeX;
	int homeY;
	int queuedAction = -1;
	int queuedX;
	int queuedMode;
	int hitsLeft;
	int idleTimer;
	int savedLayer;
	int eventArg;
	int pathIndex = -1;
	int pathStep;
	int pathLength;
	boolean sliding;
	boolean linkFlag;
	boolean inSpecial;
	boolean dead;
	boolean onGround;
	boolean jumping;
	boolean falling;
	boolean grabbing;
	boolean turnLocked;

	static int weaponType = -1;
	static int ammoType;
	static int holdTimer;
	static int liftHeight;
	static int globalTimer;
	static boolean introShown;
	static boolean lureAllowed;
	static boolean pendingReset;
	static boolean pendingRefresh;

	/** The hurt timer runs down (hits land once it is below 0), then the character's behaviour. */
	public void update()
	{
		timer -= MainCanvas.frameTime;
		SpriteBehavior.updateActor(this);
	}

	/** The walking speed, 4 pixels a frame. */
	static final int WALK = 1024;

	/** The keys held give the heading (keypad 1, 3, 7, 9 the diagonals); true while moving. */
	boolean readDirection(int mode)
	{
		speed = 0;
		// Opposite keys held together cancel to 0.
		int dx = (MainCanvas.keyHeld(4) ? 1 : 0) - (MainCanvas.keyHeld(3) ? 1 : 0);
		int dy = (MainCanvas.keyHeld(2) ? 1 : 0) - (MainCanvas.keyHeld(1) ? 1 : 0);
		// A diagonal key overrides the straight ones: 7 alone gives (-1, -1) and 15 gives (1, 1).
		if (MainCanvas.keyHeld(7) || MainCanvas.keyHeld(9) || MainCanvas.keyHeld(13) || MainCanvas.keyHeld(15))
		{
			dx = (MainCanvas.keyHeld(9) || MainCanvas.keyHeld(15)) ? 1 : -1;
			dy = (MainCanvas.keyHeld(13) || MainCanvas.keyHeld(15)) ? 1 : -1;
		}
		if ((dx == 0) && (dy == 0))
			return false;
		heading = MainCanvas.angleOf(dx, dy);
		speed = WALK;
		return true;
	}

	/** A scripted walk to (targetX, targetY), or in the air a fall under gravity: true on arrival or landing. */
	boolean stepMovement()
	{
		if ((posZ > 0) || (vSpeed > 0))
		{
			posZ += vSpeed;
			// Gravity takes 128 a frame. The jump of setMotion mode 3 (768) climbs by 768, 640,
			// and so on down to 128, peaking at 2688 (10.5 pixels) before it falls back.
			vSpeed -= 128;
			if (posZ > 0)
				return false;
			posZ = 0;
			vSpeed = 0;
			speed = 0;
			return true;
		}
		// Within one step the actor snaps onto the target, so it never overshoots and turns back.
		if (canReach(targetX, targetY, WALK))
		{
			posX = targetX;
			posY = targetY;
			speed = 0;
			return true;
		}
		aimAt(targetX, targetY);
		speed = WALK;
		return false;
	}

	/** The map code under the actor. */
	int surfaceType()
	{
		return Game.sectorAt(MainCanvas.fromFixed(posX), MainCanvas.fromFixed(posY));
	}

	void turnAround()
	{
		heading = (heading + 180) % 360;
	}

	/**
	 * Takes floor level floor; mode 0 stands, the others fall from the current height (state 51,
	 * landing in 52): 1 and 2 straight down (off a lift or a hook), 3 a jump off (a bar), 4 and 8
	 * a drop (a rope), both forward along the heading; one below the floor (a zipline's end) starts
	 * from the floor.
	 */
	void setMotion(int floor, int mode, int target)
	{
		facing = floor;
		if (mode == 0)
			return;
		setState(51);
		// A start below the floor is raised to it first, so the fall begins at floor level.
		posZ = Math.max(posZ, 0);
		targetX = posX;
		targetY = posY;
		// Modes 3 and up drift at half the walking speed, 512, which is 2 pixels a frame.
		baseSpeed = (mode >= 3) ? WALK/2 : 0;
		vSpeed = (mode == 3) ? 768 : 0;
	}

	/** Plays anim facing the heading: headings to the left mirror it. */
	void setAnim(int anim)
	{
		if ((sequence != null) && (anim < sequence.frames.length))
			play(anim, -1);
		// Only headings strictly between 90 and 270 mirror, so straight up and straight down keep
		// the unmirrored frame.
		if ((heading > 90) && (heading < 270))
			transform |= 1;
		else
			transform &= ~1;
	}

	/** Alternates between states first and second every ticks frames. */
	void setAnim(int first, int second, int ticks)
	{
		if (age >= ticks*40)
			setState((state == first) ? second : first);
	}

	/** The hold meter: value of max, shown as the bar in the HUD. */
	void showProgress(int value, int max)
	{
		// max must not be 0. A value of 30 out of 120 shows 25.
		counter = value*100/max;
		Game.hudDirty = true;
	}

	/** Turns towards a hitter at (x, y) and blinks the health bar. */
	void reactToHit(int x, int y)
	{
		aimAt(x, y);
		// The % 360 turns a rounded 360 into 0.
		heading = SpriteBehavior.roundToNearest90(heading) % 360;
		Game.healthBlink = 10;
	}

	/** The nearest active sprite in reach of the actor whose kind the masks hold, or null. */
	Sprite findNearby(long maskA, long maskB)
	{
		Sprite nearest = null;
		// Reach is 28 pixels, compared with less-than, so a sprite at exactly 28 is out.
		int best = MainCanvas.toFixed(28);
		for (int i = 0; i < Game.activeSprites.size(); i++)
		{
			Sprite other = (Sprite) Game.activeSprites.elementAt(i);
			int k = other.kind;
			// Kinds below 64 test bit k of maskA, and the others test bit k - 64 of maskB, so kind
			// 70 needs bit 6 of maskB.
			long mask = (k < 64) ? maskA : maskB;
			int d = SpriteBehavior.approxDistance(other.posX - posX, other.posY - posY);
			if ((other != this) && ((mask & (1L << (k & 63))) != 0) && (d < best))
			{
				nearest = other;
				best = d;
			}
		}
		return nearest;
	}

	/** Fallen into a pit: below the floor. */
	boolean hasFallen()
	{
		return collides(40);
	}

	/** The partner's end of update: carried and linked sprites follow it. */
	void applyMotion()
	{
		if (attached != null)
			attached.setPosition(posX, posY - 11776 - 5120, posZ);
	}

	/** The partner's contact with the map: the floor under it. */
	void checkCollisions()
	{
		terrain = surfaceType();
	}

	/** Drops the queued contact once the update has used it. */
	void clearQueue()
	{
		queuedAction = -1;
		sliding = false;
	}

	/** The racer's end of physics: box, floor and map code follow the position. */
	void commitPosition()
	{
		refresh();
		terrain = surfaceType();
	}

	/** Draw layer: 0x800 behind, 0x1000 in front (the level record's flags otherwise). */
	void setLayer(int layer)
	{
		// Only the two layer bits are replaced; the mirror bit and the rest of transform stay.
		transform = (transform & ~0x1800) | (layer & 0x1800);
	}

	/** Stands on a platform: its layer is kept to restore. */
	void attachTo(Sprite other)
	{
		// This is saved before setLayer overwrites those bits.
		savedLayer = transform & 0x1800;
		setLayer(other.transform);
	}

	/** A carried object goes back to the carrier's hands (above its head). */
	void returnToBase()
	{
		if (target != null)
			target.setPosition(posX, posY + 1, posZ + 10752);
	}

	/** Held in place: script-driven or riding. */
	boolean isFixed()
	{
		return ((transform & 0x40000000) != 0) || ((parent != null) && (parent.kind == 35));
	}

	/** Undoes the step along x when the map stops it there; true when it did. */
	boolean blockedAlongX(int direction)
	{
		return undoIfBlocked();
	}

	/** Undoes the step along y when the map stops it there; true when it did. */
	boolean blockedAlongY(int direction)
	{
		return undoIfBlocked();
	}

	private boolean undoIfBlocked()
	{
		int code = surfaceType();
		// The step into the new cell and the step from the previous cell into the remembered
		// terrain must both be walkable. Otherwise the whole step, x and y, goes back. The
		// direction argument is not used.
		if (Game.walkable(terrain, code, facing) && Game.walkable(Game.sectorAt(MainCanvas.fromFixed(prevX), MainCanvas.fromFixed(prevY)), terrain, facing))
			return false;
		posX = prevX;
		posY = prevY;
		refresh();
		return true;
	}

	/** Mounted: the partner comes under the hero where it stands; the hero rides it, and the partner is controlled. */
	void enterMountedMode()
	{
		if (Game.partner == null)
			return;
		parent = Game.partner;
		transform |= 0x40000000;
		Game.partner.setPosition(posX, posY, posZ);
		Game.partner.setState(0);
		Game.controlledSprite = Game.partner;
		Game.hudDirty = true;
	}

	/** The hero gets off beside the partner and takes control again. */
	void exitMountedMode()
	{
		parent = null;
		transform &= ~0x40000000;
		// The hero dismounts 16 pixels to the right, on the ground.
		setPosition(posX + MainCanvas.toFixed(16), posY, 0);
		Game.overlay.close();
	}

	/** A hero riding the partner sits on it, which keeps the HUD's mounted panel up. */
	void postUpdate()
	{
		if ((this == Game.player) && (parent != null) && (parent == Game.partner))
		{
			// The same rule applies here: posY + 1 draws the hero over the partner, 12 pixels up.
			setPosition(parent.posX, parent.posY + 1, parent.posZ + MainCanvas.toFixed(12));
			Game.mountedMode = true;
		}
		super.postUpdate();
	}

	/** The hero's attack when 5 meets nothing to use: three shots (state 144) while it has a weapon. */
	public boolean tryAcquireTarget()
	{
		// Only the hero with a weapon fires. weaponType -1 means it has none.
		if ((kind != 1) || (weaponType < 0))
			return super.tryAcquireTarget();
		counter = 0;
		lastCheck = MainCanvas.frameCounter;
		setState(144);
		return true;
	}

	/** Ends a hold: the held sprite is let go and the actor goes back to state 0. */
	void finish()
	{
		if (linked != null)
			linked.linked = null;
		linked = null;
		holdTimer = 0;
		setState(0);
	}

	/** Key 6 in play: every actor back to state 0 on the ground. */
	static void resetAll()
	{
		pendingReset = true;
	}

	/** A pickup changes the hero's weapon: 0 blaster, 1 bombs, 2 glider, 3 none. */
	static void setMode(int mode)
	{
		// Mode 3 leaves no weapon but still sets ammoType to 3.
		weaponType = (mode == 3) ? -1 : mode;
		ammoType = mode;
		Game.hudDirty = true;
	}
}
