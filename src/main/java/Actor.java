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

	public void update()
	{
		SpriteBehavior.updateActor(this);
	}

	boolean readDirection(int mode)
	{
		// gap: sprites
		return false;
	}

	boolean stepMovement()
	{
		// gap: sprites
		return false;
	}

	int surfaceType()
	{
		// gap: sprites
		return 0;
	}

	void turnAround()
	{
		// gap: sprites
	}

	void setMotion(int floor, int mode, int target)
	{
		// gap: sprites
	}

	void setAnim(int anim)
	{
		// gap: sprites
	}

	void setAnim(int first, int second, int ticks)
	{
		// gap: sprites
	}

	void showProgress(int value, int max)
	{
		// gap: sprites
	}

	void reactToHit(int x, int y)
	{
		// gap: sprites
	}

	Sprite findNearby(long maskA, long maskB)
	{
		// gap: sprites
		return null;
	}

	boolean hasFallen()
	{
		// gap: sprites
		return false;
	}

	void applyMotion()
	{
		// gap: sprites
	}

	void checkCollisions()
	{
		// gap: sprites
	}

	void clearQueue()
	{
		// gap: sprites
	}

	void commitPosition()
	{
		// gap: sprites
	}

	void setLayer(int layer)
	{
		// gap: sprites
	}

	void attachTo(Sprite other)
	{
		// gap: sprites
	}

	void returnToBase()
	{
		// gap: sprites
	}

	boolean isFixed()
	{
		// gap: sprites
		return false;
	}

	boolean canMoveX(int dx)
	{
		// gap: sprites
		return true;
	}

	boolean canMoveZ(int dz)
	{
		// gap: sprites
		return true;
	}

	void enterMountedMode()
	{
		// gap: sprites
	}

	void exitMountedMode()
	{
		// gap: sprites
	}

	static void resetAll()
	{
		// gap: sprites
	}

	static void setMode(int mode)
	{
		// gap: sprites
	}
}
