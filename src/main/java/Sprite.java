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
	int timeIndex = -1;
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
	int[] path;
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

	/** One update: the kind's behaviour. */
	void update()
	{
		SpriteBehavior.updateActor(this);
	}

	void setState(int s)
	{
		// gap: sprites
		state = s;
	}

	int nextRandom(int k)
	{
		// gap: sprites
		return 0;
	}

	void resetSprite()
	{
		// gap: sprites
	}

	void postUpdate()
	{
		// gap: sprites
	}

	void refresh()
	{
		// gap: sprites
	}

	void refreshSprite()
	{
		// gap: sprites
	}

	void tick()
	{
		// gap: sprites
	}

	int updateCell()
	{
		// gap: sprites
		return 0;
	}

	boolean isOnScreen()
	{
		// gap: sprites
		return true;
	}

	void dispose()
	{
		// gap: sprites
	}

	void activate()
	{
		// gap: sprites
	}

	void deactivate(boolean gone)
	{
		// gap: sprites
	}

	void trigger(boolean flag)
	{
		// gap: sprites
	}

	void detach()
	{
		// gap: sprites
	}

	void close()
	{
		// gap: sprites
	}

	void finish()
	{
		// gap: sprites
	}

	void release()
	{
		// gap: sprites
	}

	void setDormant(boolean dormant)
	{
		// gap: sprites
	}

	void setPhase(int phase)
	{
		// gap: sprites
	}

	void startAttack(int mode)
	{
		// gap: sprites
	}

	void resetTimerAttack()
	{
		// gap: sprites
	}

	boolean hasFlag(int flag)
	{
		// gap: sprites
		return false;
	}

	void setPosition(int x, int y, int z)
	{
		// gap: sprites
	}

	void setSpawn(int x, int y, int z, int s)
	{
		// gap: sprites
	}

	void setTarget(int x, int y)
	{
		// gap: sprites
	}

	void moveTo(int x, int y, int z)
	{
		// gap: sprites
	}

	void steerTo(int x, int z)
	{
		// gap: sprites
	}

	void fireAt(int v, int x, int z)
	{
		// gap: sprites
	}

	void aimAt(int x, int y)
	{
		// gap: sprites
	}

	boolean canReach(int x, int y, int d)
	{
		// gap: sprites
		return false;
	}

	void setDirection(int direction)
	{
		// gap: sprites
	}

	void grabAt(int direction)
	{
		// gap: sprites
	}

	int getDelay()
	{
		// gap: sprites
		return 0;
	}

	int offsetX(int d)
	{
		// gap: sprites
		return posX;
	}

	int offsetY(int d)
	{
		// gap: sprites
		return posY;
	}

	int offsetX(int angle, int d)
	{
		// gap: sprites
		return posX;
	}

	int offsetY(int angle, int d)
	{
		// gap: sprites
		return posY;
	}

	boolean advanceAlong(boolean gravity, int weight)
	{
		// gap: sprites
		return false;
	}

	void stepBlocked(int direction)
	{
		// gap: sprites
	}

	boolean flipVertical(int direction)
	{
		// gap: sprites
		return false;
	}

	boolean flipHorizontal(int direction)
	{
		// gap: sprites
		return false;
	}

	boolean collides(int depth)
	{
		// gap: sprites
		return false;
	}

	boolean countDown(int range)
	{
		// gap: sprites
		return false;
	}

	int[] getBox()
	{
		// gap: sprites
		return bounds;
	}

	int[] getHitBox()
	{
		// gap: sprites
		return rect;
	}

	void recalc()
	{
		// gap: sprites
	}

	void updateBoxes()
	{
		// gap: sprites
	}

	boolean overlaps(int[] box)
	{
		// gap: sprites
		return false;
	}

	boolean containsPoint(int x, int y)
	{
		// gap: sprites
		return false;
	}

	boolean hitsLine(int length, int direction)
	{
		// gap: sprites
		return false;
	}

	boolean isInRange()
	{
		// gap: sprites
		return false;
	}

	boolean isActivated()
	{
		// gap: sprites
		return false;
	}

	boolean wasPressed()
	{
		// gap: sprites
		return false;
	}

	boolean isReady()
	{
		// gap: sprites
		return false;
	}

	boolean isFacing()
	{
		// gap: sprites
		return false;
	}

	boolean isAimed(Sprite other)
	{
		// gap: sprites
		return false;
	}

	boolean canSee(Sprite other)
	{
		// gap: sprites
		return false;
	}

	boolean isHidden()
	{
		// gap: sprites
		return false;
	}

	static boolean hitTest(int x, int y, int[] box)
	{
		// gap: sprites
		return false;
	}

	static boolean rectsOverlap(int[] a, int[] b)
	{
		// gap: sprites
		return false;
	}

	static boolean boxValid(int[] box)
	{
		// gap: sprites
		return false;
	}

	static boolean inputActive()
	{
		// gap: sprites
		return false;
	}

	static int fluctuation(int base, int spread)
	{
		// gap: sprites
		return base;
	}

	static int animationFor(int k)
	{
		// gap: sprites
		return 0;
	}
}
