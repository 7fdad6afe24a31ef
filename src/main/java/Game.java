import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine state and the engine code that Audio (screens and level flow) and the behaviours
 * call: sprites, map, camera, effects, texts, layouts, menus, sound and saved data.
 */
class Game implements ItemTable
{
	// Sprites
	static Actor player;
	static PlayerController partner;
	static Actor companion;
	static Sprite controlledSprite;
	static Unit boss;
	static Sprite effectSprite;
	static Sprite switchSprite;
	static Sprite pendingTrigger;
	static Sprite speakerSprite;
	static Sprite nearestEnemy;
	static Sprite base;
	static Sprite ally;
	static Sprite activeCamera;
	/** The partner while it can be controlled: closing it gives control back to the hero. */
	static Sprite overlay;
	static Sprite itemRef;
	static Vector activeSprites = new Vector();
	static Vector drawList = new Vector();
	static Sprite[] levelSprites;
	static int levelSpriteCount;

	// Sheets, fonts and images
	static ImageSet[] sprites = new ImageSet[26];
	static ImageSet[] fonts;
	static ImageSet menuBackground;
	static ImageSet menuLogo;
	static ImageSet menuIcons;
	static ImageSet optionsBackground;
	static Image[] cachedImages = new Image[3];
	static Image[] tileImages;
	static byte[][] tileData;

	// Level, map and scripts
	static byte[] levelData;
	static byte[] levelMap;
	static byte[][][] scripts;
	static short[] scriptTicks;
	static int[] scriptFlags;
	static short[] scriptTriggers;
	static String[] scriptNames;
	static short[] scriptChoices = new short[16];
	/**
	 * Layouts [layout][item][field], mutable: field 0 is the item type that Audio.renderLayout
	 * draws. 4 and 5 are the options over the menu and in game, 6 the results labels; 1 the
	 * speech bubble, 2 and 8 the conversation box, 0 what follows a dialog; 3 the choice list, on
	 * the white box in font 0's dark palette 1, which an empty text of table 2 sets.
	 */
	static short[][][] layouts = {
		{},
		{{41, -1, 2, 0, 0, 90, 4}, {12, -1, 2, 0, 0, 33, 1, 1, 90, 0, 4, 1}},
		{{42, 1}, {7, 19, 0, 0, 6, 8, 0}, {6, -1, 1, 10, 6, 20, 1, 1}, {12, -1, 2, 10, 20, 20, 1, 1, 156, 0, 2, 0}},
		{{42, 1}, {6, 0, 2, 0, 0, 20, 0, 1}, {26, 20, 12, 20}},
		{{6, 12, 1, 54, 100, 6, 0, 0}, {6, 13, 1, 54, 118, 6, 0, 0}, {6, 14, 1, 54, 136, 6, 0, 0},
			{6, 10, 1, 130, 100, 10, 0, 0}, {6, 10, 1, 130, 118, 10, 0, 0}},
		{{6, 12, 1, 54, 100, 6, 0, 0}, {6, 13, 1, 54, 118, 6, 0, 0},
			{6, 10, 1, 130, 100, 10, 0, 0}, {6, 10, 1, 130, 118, 10, 0, 0}},
		{{6, 51, 1, 12, 46, 20, 0, 0}, {6, 52, 1, 12, 61, 20, 0, 0}, {6, 53, 1, 12, 76, 20, 0, 0},
			{6, 54, 1, 12, 91, 20, 0, 0}, {6, 55, 1, 12, 106, 20, 0, 0}, {6, 56, 1, 12, 121, 20, 0, 0},
			{6, 57, 1, 12, 145, 20, 0, 0}},
		{},
		{{42, 0}, {7, 19, 0, 0, 6, 6, 0}, {6, -1, 1, 40, 6, 20, 1, 1}, {12, -1, 2, 40, 20, 20, 1, 1, 126, 0, 2, 0}},
	};
	/** Flight routes of the perspective flyers (type 62, params[10]): (x, z) pairs in pixels. */
	static int[][] routes = {{120, 40, 140, 70, 180, 50, 200, 80}, {200, 70, 160, 40, 120, 60}};
	static int[] viewRect = new int[4];
	static int gameMode;
	static int startMode;
	static int currentLevel;
	static int cellX;
	static int cellY;
	static int bufferWidth = 192;
	static int bufferHeight = 192;

	// Camera
	static int cameraX;
	static int cameraY;
	static int cameraDeltaX;
	static int cameraDeltaY;
	static int targetScrollX;
	static int targetScrollY;
	static int minScrollX;
	static int maxScrollX;
	static int minScrollY;
	static int maxScrollY;
	static int cameraLocked;
	static int cameraScriptCount;

	// Perspective
	static boolean perspectiveMode;
	static int perspectiveSkew;
	static int horizonOffset;
	static int curveStart = -1;
	static int curveEnd = -1;
	static int curveStrength;
	static int steer;
	static int maxY;
	static int minY;
	static boolean wonFlag;

	// Effects, dialogs and scripts
	static int effectType;
	static int effectParam;
	static int effectTimer;
	static final int effectClose = -1;
	static final int phaseSwitch = 0;
	static final int phaseWait = 1;
	static final int phaseReturn = 2;
	static int fadeHold;
	static int screenRedraw;
	static int switchTimer;
	static int popupAge;
	static int popupHeight;
	static int popupOffset;
	static int popupSpeed;
	static int pendingMessage = -1;
	static int finalMessage = -1;
	static int queuedMessage = -1;
	static int messageStyle;
	static int timerValue;
	static int timerStart;
	static int dialogLayout = -1;
	static int queuedDialog = -1;
	static int speakerIndex = -1;
	static int scriptsRunning;
	static int scriptChoiceCount;
	static int choiceStride = 2;
	static int choiceScriptOffset = 1;
	static int activeQuest = -1;
	static boolean cutsceneActive;
	static boolean dialogWaiting;
	static boolean switchPending;
	static boolean tallTopBar;
	static boolean skipAllowed;
	static boolean skipped;
	static boolean moveBlocked;
	static boolean actionBlocked;

	// HUD and counters
	static boolean hudDirty;
	static boolean hudHidden;
	static boolean mountedMode;
	static boolean overlayShown;
	static boolean overlayRequested;
	static int healthBlink;
	static int frameStyle;
	static int[] bossBarColors = {0xFF3D3D, 0xEA9292, 0xFF3D3D, 0xC00000, 0x920000, 0x600000};
	static int itemsCollected;
	static int itemsTotal;
	static int enemiesKilled;
	static int enemiesTotal;
	static int savedEnemiesTotal;
	static int savedItemsTotal;
	static int activeCount;
	static int effectMode;

	// Level flow, doors and checkpoints
	static int entryIndex = -1;
	static int pendingTrack;
	static int currentTrack;
	static int spawnX;
	static int spawnY;
	static int spawnHeading;
	static int checkpoint = -1;
	static int lastCheckpoint = -1;
	static int retries;
	static boolean roomChanged;
	static boolean levelRestarted;
	static boolean paused;
	static boolean debugMode;
	static boolean freeMove;
	static boolean endTriggered;
	static boolean carryEnabled = true;

	// Results
	static int totalScore;
	static int countedValue;
	static int resultStep;
	static int resultTimer;
	static int resultClipX;
	static int resultClipY;
	static int resultClipW;
	static int resultClipH;
	static long resultStepTime;
	static boolean resultStepDone;
	static long renderMask = -1L;

	// Menus
	static int inputDelay = -1;
	static int selection;
	static int listScroll;
	static int softkeyChoice;
	static final int softkeyBack = 1;
	static int choiceCount = 2;
	static int confirmTextId;
	static int menuMode;
	static int menuPage;
	static int introPage;
	static int previousState;
	static int returnState;
	static int nextState;
	static int splashTimer;
	static boolean redrawMenu;
	static boolean confirmRedraw;
	static boolean returningFromGame;
	static boolean hasMoreGames;
	static final int OPTIONS = 20;
	static final int DIFFICULTY = 21;
	static final int MORE_GAMES = 22;
	/** Menu entries (text ids) per menuMode: 0 main, 1 pause, 2 main with progress. */
	static int[][] menuItems = {{20, 22, 23, 25, 26}, {27, 22, 23, 42}, {20, 21, 22, 23, 25, 26}};
	/** One entry per intro page (texts 58 on). */
	static int[] introPages = {58, 59, 60};
	static final int HELP_PAGES = 3;
	/** The modes of each level, and each level's name. */
	static int[][] levelGroups = {{0}, {1, 2}, {3, 4}, {5}, {6}, {7}, {8}, {9}};
	static int[] levelNameIds = {140, 141, 142, 143, 144, 145, 146, 147};
	/** Per mode: the hero's weapon (-1 none) and ammunition. */
	static int[] weaponConfig = {0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0};
	private static String[][] texts = new String[3][];
	private static boolean confirmOpen;
	private static javax.microedition.media.Player music;
	private static javax.microedition.media.Player effect;
	private static byte[][][] sounds = new byte[2][][];

	// Saved data and options
	/** Bytes 0 and 1: music and sound off; 3-4 checkpoint; 6, 7 progress; 8 hard mode; 9 difficulty. */
	static byte[] saveData = new byte[16];
	static final String SAVE_STORE = "save";
	static int difficulty;
	static boolean hardModeUnlocked;
	static boolean allLevelsUnlocked;
	static boolean musicOn = true;
	static boolean soundOn = true;

	Game()
	{
	}

	/** Creates the canvas and makes it current. */
	Game(MIDlet midlet, Display display)
	{
		display.setCurrent(new MainCanvas());
	}

	/** Loads what the menus need and starts at the splash. */
	void init()
	{
		// There is no glyph art: both fonts draw with the system Font, the dialog one smaller.
		fonts = new ImageSet[] {new ImageSet(), new ImageSet()};
		fonts[1].font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		try
		{
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
			if (store.getNumRecords() > 0)
				saveData = store.getRecord(1);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		musicOn = saveData[0] == 0;
		soundOn = saveData[1] == 0;
		difficulty = saveData[9];
		hardModeUnlocked = saveData[8] != 0;
		Audio.changeScene(6);
	}

	void resume()
	{
		MainCanvas.start();
	}

	/** An interruption stops the loop and the sound; a level in play waits in the pause menu. */
	void pause()
	{
		MainCanvas.stop();
		if (MainCanvas.state == 8)
			Audio.changeScene(14);
		stopSound();
	}

	// Sprites

	/** The level sprite with that id, or null. */
	static Sprite findById(int id)
	{
		for (int i = 0; i < levelSpriteCount; i++)
			if ((levelSprites[i] != null) && (levelSprites[i].id == id))
				return levelSprites[i];
		return null;
	}

	static Sprite spawn(int type, int sheet, int x, int y)
	{
		return spawnSprite(type, sheet, x, y, 0);
	}

	/** A new active sprite of kind type drawn from sheet, at (x, y, z) in 8.8. */
	static Sprite spawnSprite(int type, int sheet, int x, int y, int z)
	{
		Sprite sprite = new Sprite();
		sprite.kind = type;
		// id -1 is not a record id, so findById never returns this sprite.
		sprite.id = -1;
		sprite.params = new short[16];
		sprite.params[0] = (short) type;
		sprite.params[1] = -1;
		sprite.sequence = sprites[sheet];
		sprite.setPosition(x, y, z);
		// The floor level is read from the map where the sprite appears.
		sprite.facing = sectorAt(MainCanvas.fromFixed(x), MainCanvas.fromFixed(y));
		sprite.activate();
		sprite.setState(0);
		return sprite;
	}

	/** A pickup of item type kind (its idle animation), counted by SpriteBehavior's kind 27. */
	static Sprite spawnItem(int kind, int x, int y, int z)
	{
		Sprite item = spawnSprite(27, 3, x, y, z);
		item.counter = kind;
		item.play(kind, -1);
		return item;
	}

	/** Fires the sprite with that id: marked activated, and started (flag) or toggled. */
	static Sprite fire(int id, boolean flag)
	{
		Sprite sprite = findById(id);
		if (sprite != null)
			sprite.trigger(flag);
		return sprite;
	}

	/** A gate opens or closes again after delay ms (its 103 and 104 states last that long). */
	static void scheduleSprite(Sprite sprite, int delay)
	{
		// States 102 and 103 go to 104 and then to 101; any other state goes to 103 and then to
		// 102.
		sprite.setState(((sprite.state == 102) || (sprite.state == 103)) ? 104 : 103);
		sprite.nextAction = (sprite.state == 103) ? 102 : 101;
		// The state ends when age reaches 600, so a delay of 250 starts age at 350.
		sprite.age = 600 - delay;
	}

	/**
	 * Moves a sprite along its heading at its speed (the racer moves itself; flights in
	 * perspective see flyPerspective). Characters step through
	 * EntityBehavior.CheckBlock one axis at a time, and solid sprites stop them; a move timed until
	 * the speed is 0 (10000) stops within a step of its target; anything else that meets a wall
	 * gets action 4 with where it stood and the map code.
	 */
	static void updatePhysics(Sprite sprite)
	{
		// The sprite is marked processed even when the racer or the perspective path moves it.
		sprite.processed = true;
		if (sprite instanceof Racer)
			return;
		if (perspectiveMode)
		{
			flyPerspective(sprite);
			return;
		}
		// A lift (55) that starts moving (102) at one end heads for the other.
		if ((sprite.kind == 55) && (sprite.state == 102))
		{
			// A lift at the bottom going down starts up at 512 (2 pixels a frame). At params[8]*16
			// pixels high going up, it turns down.
			if ((sprite.posZ <= 0) && (sprite.vSpeed <= 0))
				sprite.vSpeed = 512;
			else if ((sprite.posZ >= MainCanvas.toFixed(sprite.params[8] << 4)) && (sprite.vSpeed >= 0))
				sprite.vSpeed = -512;
		}
		// An 8.8 speed times a 256-scale cosine is shifted back by 8. Speed 1024 at heading 45
		// gives 181*1024 >> 8 = 724 along x.
		int dx = cos(sprite.heading)*sprite.speed >> 8;
		int dy = sin(sprite.heading)*sprite.speed >> 8;
		if (sprite instanceof Actor)
		{
			Actor actor = (Actor) sprite;
			// A conveyor's push (event 104): queuedX (8.8) a frame along the heading queuedAction.
			if (actor.queuedAction != -1)
			{
				dx += cos(actor.queuedAction)*actor.queuedX >> 8;
				dy += sin(actor.queuedAction)*actor.queuedX >> 8;
			}
			if ((actor.parent != null) && (actor.parent.kind != 3))
				actor.posZ = actor.parent.posZ;
			if (actor.bounds == null)
				actor.getBox();
			// step rewrites heading to the axis it tests, so the walking heading is put back after
			// both axes.
			int heading = actor.heading;
			// Movement is tested one axis at a time, so a wall across x still lets the y part of a
			// diagonal move slide along it.
			if (dx != 0)
				step(actor, (dx > 0) ? 0 : 180, dx, 0);
			if (dy != 0)
				step(actor, (dy > 0) ? 90 : 270, 0, dy);
			actor.heading = heading;
			int code = actor.surfaceType();
			// Only codes 0-15 change the floor level. On slopes and other codes the last level
			// stays, while terrain always takes the code.
			if (code <= 15)
				actor.facing = code;
			actor.terrain = code;
		}
		else if ((sprite.nextRandom(2) == 10000) && sprite.canReach(sprite.targetX, sprite.targetY, sprite.speed))
			sprite.speed = 0;
		else if ((dx != 0) || (dy != 0))
		{
			int code = sectorAt(MainCanvas.fromFixed(sprite.posX + dx), MainCanvas.fromFixed(sprite.posY + dy));
			// A blocked mover stays where it is, and action 4 gets its position and the code it
			// met.
			if (blocks(code, sprite.facing, sprite.posZ))
				SpriteBehavior.dispatchAction(sprite, null, 4, sprite.posX, sprite.posY, code);
			else
			{
				sprite.posX += dx;
				sprite.posY += dy;
				if (code <= 15)
					sprite.facing = code;
				// A moving platform (35) carries the controlled character standing on it.
				if ((sprite.kind == 35) && (controlledSprite instanceof Actor) && (((Actor) controlledSprite).parent == sprite))
				{
					controlledSprite.posX += dx;
					controlledSprite.posY += dy;
				}
			}
		}
	}

	/**
	 * In perspective vSpeed carries a sprite forward or back along y; one with a target (x, z)
	 * flies to it at its speed, any other moves along its heading on the ground.
	 */
	private static void flyPerspective(Sprite sprite)
	{
		sprite.posY += sprite.vSpeed;
		if ((sprite.targetX != 0) || (sprite.targetZ != 0))
		{
			int heading = MainCanvas.angleOf(sprite.targetX - sprite.posX, sprite.targetZ - sprite.posZ);
			// The flyer moves until it is within speed of its target in both x and z. y is driven
			// by vSpeed alone.
			if (!sprite.canReach(sprite.targetX, sprite.posY, sprite.speed) || (Math.abs(sprite.targetZ - sprite.posZ) > sprite.speed))
			{
				sprite.posX += cos(heading)*sprite.speed >> 8;
				sprite.posZ += sin(heading)*sprite.speed >> 8;
			}
		}
		else
		{
			sprite.posX += cos(sprite.heading)*sprite.speed >> 8;
			sprite.posY += sin(sprite.heading)*sprite.speed >> 8;
		}
	}

	private static void step(Actor actor, int heading, int dx, int dy)
	{
		actor.heading = heading;
		actor.prevX = actor.posX;
		actor.prevY = actor.posY;
		EntityBehavior.CheckBlock(actor, null, 0, dx, dy);
		// CheckBlock leaves a character on slopes 19 and 21 where it is: the stairs move it here.
		int from = sectorAt(MainCanvas.fromFixed(actor.prevX), MainCanvas.fromFixed(actor.prevY));
		// The stairs move the character only when CheckBlock left it exactly in place on a slope
		// and the next cell is walkable from there.
		if (((from == 19) || (from == 21)) && (actor.posX == actor.prevX) && (actor.posY == actor.prevY)
				&& walkable(from, sectorAt(MainCanvas.fromFixed(actor.posX + dx), MainCanvas.fromFixed(actor.posY + dy)), actor.facing))
		{
			actor.posX += dx;
			actor.posY += dy;
			actor.refresh();
		}
		for (int i = 0; i < activeSprites.size(); i++)
		{
			Sprite other = (Sprite) activeSprites.elementAt(i);
			// A solid sprite (kind 67, not in state 102) undoes both axes of the step, not just
			// the one being tested.
			if ((other.kind == 67) && (other.state != 102) && Sprite.rectsOverlap(actor.getBox(), other.getBox()))
			{
				actor.posX = actor.prevX;
				actor.posY = actor.prevY;
				actor.refresh();
			}
			// Walking onto a lift on the ground is a contact (action 4): the character steps on.
			if ((other.kind == 55) && (actor.parent != other) && (other.posZ == 0) && Sprite.rectsOverlap(actor.getBox(), other.getBox()))
				SpriteBehavior.dispatchAction(actor, other, 4, other.posX, other.posY, 0);
		}
	}

	/** Whether code stops a mover at floor level facing and height z: walls, holes, higher floors. */
	static boolean blocks(int code, int facing, int z)
	{
		if ((code == 16) || (code == 17) || ((code >= 24) && (code <= 27)))
			return true;
		// A floor level above the mover's blocks until its height z reaches the difference. A
		// mover at facing 2 meeting code 4 passes only at z >= 2*Sprite.LEVEL. Lower levels never
		// block here.
		return (code <= 15) && (code > facing) && (z < (code - facing)*Sprite.LEVEL);
	}

	/** Whether a character walks from map code from onto code to at floor level facing. */
	static boolean walkable(int from, int to, int facing)
	{
		// Unlike in blocks(), the hole 18 stops a walker. Codes above 15 pass, as does the same
		// floor level. Any other level is reachable only when leaving a slope 19-22, which is how
		// a character changes level.
		if ((to == 16) || (to == 17) || (to == 18) || ((to >= 24) && (to <= 27)))
			return false;
		return (to > 15) || (to == facing) || ((from >= 19) && (from <= 22));
	}

	/** Draw order of the front and ordinary segments: nearer (lower) sprites later. */
	static boolean drawsBefore(Sprite a, Sprite b)
	{
		return a.posY < b.posY;
	}

	/** count effects (kind and screen unused) at random in the w by h area at (x, y), screen pixels. */
	static void spawnBurst(int kind, int count, int x, int y, int w, int h, boolean screen)
	{
		for (int i = 0; i < count; i++)
		{
			int px = x + MainCanvas.randomRange(0, w) + cameraX;
			int py = y + MainCanvas.randomRange(0, h) + cameraY;
			spawn(61, 6, MainCanvas.toFixed(px), MainCanvas.toFixed(py)).play(53, 1);
		}
	}

	/** count effects (kind unused) around (x, y, z) in 8.8. */
	static void emitBurst(int kind, int count, int x, int y, int z)
	{
		for (int i = 0; i < count; i++)
			spawnSprite(61, 6, x + MainCanvas.toFixed(MainCanvas.randomRange(-12, 12)),
					y + MainCanvas.toFixed(MainCanvas.randomRange(-12, 12)), z).play(53, 1);
	}

	/** cos of degrees, 256 for 1. */
	static int cos(int degrees)
	{
		// The cast truncates toward 0, so 45 degrees gives 181 and 90 gives exactly 0.
		return (int) (Math.cos(Math.toRadians(degrees))*256);
	}

	static int sin(int degrees)
	{
		return (int) (Math.sin(Math.toRadians(degrees))*256);
	}

	/** The controlled character's tick of the world: the level's timer runs out into game over. */
	static void tickWorld()
	{
		if ((timerValue > 0) && (effectType == 0))
		{
			// Elapsed seconds are frames times frameTime over 1000. At frameTime 50, 400 frames
			// take 20 seconds off.
			int left = timerValue - (MainCanvas.frameCounter - timerStart)*MainCanvas.frameTime/1000;
			if (left <= 0)
			{
				timerValue = 0;
				Audio.changeScene(12);
			}
		}
	}

	/** A rope crossing ended: queued contacts are dropped. */
	static void flushEvents()
	{
		for (int i = 0; i < activeSprites.size(); i++)
			if (activeSprites.elementAt(i) instanceof Actor)
				((Actor) activeSprites.elementAt(i)).clearQueue();
	}

	/** Whether the box lies in the level. */
	static boolean inZone(int[] box)
	{
		// Boxes are {x1, y1, x2, y2} in 8.8, and any overlap with the map counts.
		return (box[2] > 0) && (box[3] > 0) && (box[0] < MainCanvas.toFixed(cellX << 4)) && (box[1] < MainCanvas.toFixed(cellY << 4));
	}

	// Map and camera

	/** The map's code at (px, py): 0-15 floor level, 16 wall, 18 hole, 19-22 slopes, 23 pit. */
	static byte sectorAt(int px, int py)
	{
		// With no map, or at a point outside it, the code reads as wall 16, so the level edges
		// always block.
		if ((levelMap == null) || (px < 0) || (py < 0) || (px >= (cellX << 4)) || (py >= (cellY << 4)))
			return 16;
		// Two header bytes (width and height in cells) come first, then rows of cellX codes. With
		// cellX 20, pixel (40, 35) reads index 2 + 2*20 + 2 = 44.
		return levelMap[2 + (py >> 4)*cellX + (px >> 4)];
	}

	/** The map cell under a sprite. */
	static int cellAt(Sprite sprite)
	{
		return (MainCanvas.fromFixed(sprite.posY) >> 4)*cellX + (MainCanvas.fromFixed(sprite.posX) >> 4);
	}

	static boolean isCellVisible(int cell)
	{
		// Math.max(1, ...) keeps the division defined while no map is loaded. The visible area is
		// 176 by 204 from the camera.
		int cx = (cell % Math.max(1, cellX)) << 4;
		int cy = (cell / Math.max(1, cellX)) << 4;
		return (cx + 16 > cameraX) && (cx < cameraX + 176) && (cy + 16 > cameraY) && (cy < cameraY + 204);
	}

	/** Draws the tile of a map cell into the ring buffer: its code's placeholder colour. */
	static void drawTile(Graphics g, int layer, int cell, int x, int y)
	{
		int code = levelMap[2 + cell];
		// code & 31 picks the column in the 32-code strip, each square 16 pixels wide.
		g.drawRegion(tileImages[layer], (code & 31) << 4, 0, 16, 16, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** The camera moves half way to its target each frame, within the scroll limits. */
	static void updateCamera()
	{
		if (perspectiveMode && (companion != null))
		{
			followRacer();
			return;
		}
		// Unlocked, or free (2) with no camera zone owning it, the camera follows the character.
		if (((cameraLocked == 0) || ((cameraLocked == 2) && (activeCamera == null))) && (controlledSprite != null))
			centerCamera();
		int oldX = cameraX;
		int oldY = cameraY;
		if (cameraLocked != 1)
		{
			// The + 1 rounds the half step up. A camera at 90 with target 100 moves to 95, then
			// 98, 99 and 100.
			cameraX += (targetScrollX - cameraX + 1)/2;
			cameraY += (targetScrollY - cameraY + 1)/2;
			cameraX = clampScroll(cameraX, minScrollX, maxScrollX);
			cameraY = clampScroll(cameraY, minScrollY, maxScrollY);
		}
		cameraDeltaX = cameraX - oldX;
		cameraDeltaY = cameraY - oldY;
		viewRect[0] = MainCanvas.toFixed(cameraX);
		viewRect[1] = MainCanvas.toFixed(cameraY);
		viewRect[2] = MainCanvas.toFixed(cameraX + 176);
		// The view between the bars is 176 by 172 (220 - 32 - 16), stored in 8.8.
		viewRect[3] = MainCanvas.toFixed(cameraY + 172);
	}

	/**
	 * Perspective: the hero rides in the racer, and the view's far edge (cameraY) runs 150 pixels
	 * ahead of it. The racer's
	 * shots home in on the nearest flyer ahead (Racer.lockedTarget), or fly straight up the screen.
	 */
	private static void followRacer()
	{
		if (player != null)
			player.setPosition(companion.posX, companion.posY, companion.posZ);
		int old = cameraY;
		// cameraY is the view's far edge, 150 pixels ahead of the racer.
		cameraY = MainCanvas.fromFixed(companion.posY) - 150;
		cameraDeltaY = cameraY - old;
		cameraDeltaX = 0;
		viewRect[0] = 0;
		viewRect[1] = MainCanvas.toFixed(cameraY);
		viewRect[2] = MainCanvas.toFixed(cellX << 4);
		viewRect[3] = MainCanvas.toFixed(cameraY + 172);
		Racer.lockedTarget = null;
		Racer.aimScreenX = companion.x;
		for (int i = 0; i < activeSprites.size(); i++)
		{
			Sprite other = (Sprite) activeSprites.elementAt(i);
			// Among flyers (kind 62) not in state 20 that are ahead of the racer and inside the
			// view, the one with the largest posY wins: the nearest one ahead.
			if ((other.kind == 62) && (other.state != 20) && (other.posY < companion.posY)
					&& (other.posY > viewRect[1]) && ((Racer.lockedTarget == null) || (other.posY > Racer.lockedTarget.posY)))
				Racer.lockedTarget = (Unit) other;
		}
	}

	/** Aims the camera at the controlled character, in the middle of the view between the bars. */
	static void centerCamera()
	{
		// 88 is half the 176-pixel width, and 118 is the 32-pixel top bar plus half of the
		// 172-pixel view.
		targetScrollX = MainCanvas.fromFixed(controlledSprite.posX) - 88;
		targetScrollY = MainCanvas.fromFixed(controlledSprite.posY) - 118;
	}

	static int clampScroll(int value, int min, int max)
	{
		return (value < min) ? min : ((value > max) ? max : value);
	}

	/** After a jump of the camera (a door): the camera snaps to its target; full is unused. */
	static void refresh(boolean full)
	{
		centerCamera();
		cameraX = clampScroll(targetScrollX, minScrollX, maxScrollX);
		cameraY = clampScroll(targetScrollY, minScrollY, maxScrollY);
	}

	/**
	 * A door into another room of the map: the scroll limits are the whole map again, shown
	 * between the 32-pixel top bar and the 16-pixel bottom bar.
	 */
	static void reloadRoom()
	{
		minScrollX = 0;
		// At -32 the map's top row shows at screen row 32, just under the top bar.
		minScrollY = -32;
		// A map narrower than 176 pixels keeps the camera at 0.
		maxScrollX = Math.max(0, (cellX << 4) - 176);
		// Screen row 203 shows map row cameraY + 203, so a 20-cell (320-pixel) map scrolls down to
		// 116. A map shorter than the view stays at -32.
		maxScrollY = Math.max(-32, (cellY << 4) - 204);
	}

	/** The door or trigger that fired is where a retry starts. */
	static void setTag(int tag)
	{
		setCheckpoint(tag);
	}

	// Level loading and flow

	/** Sheets each level draws from: the characters, items, effects, HUD and, in perspective, 24 and 25. */
	static final int[] LEVEL_SHEETS = {0, 1, 2, 3, 4, 5, 6, 7, 19, 24, 25};
	/** The sheet of each sprite type: {type, sheet}; other types use the objects' sheet 5. */
	static final int[][] SHEET_OF = {{1, 0}, {29, 1}, {13, 2}, {16, 2}, {-1, 2}, {-2, 2}, {27, 3},
		{26, 4}, {68, 4}, {61, 6}, {80, 6}, {90, 6}, {93, 6}, {94, 6}, {98, 6}, {53, 7}, {63, 7},
		{47, 24}, {62, 25}, {25, 25}};
	private static int loadingStep;

	/** Loads the sheets that the level's sprites draw from, once. */
	static void loadLevelAssets()
	{
		MainCanvas.openResource("/5");
		for (int i = 0; i < LEVEL_SHEETS.length; i++)
			if ((sprites[LEVEL_SHEETS[i]] == null) && ((LEVEL_SHEETS[i] < 24) || perspectiveMode))
				Audio.loadSprite(LEVEL_SHEETS[i]);
		MainCanvas.closeResource();
	}

	/** The loading screen; the level is read on the next frame. */
	static void startLoading()
	{
		loadingStep = 0;
		retries = 0;
		MainCanvas.graphics.setColor(0);
		MainCanvas.fillRect(0, 0, 176, 220);
		fonts[0].drawString(MainCanvas.graphics, getText(1, 40), 88, 110, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Loading (9, 7): reads the mode's level records, map and scripts from pack /1 (entries 3m,
	 * 3m + 1 and 3m + 2), then Audio.finishLevel starts it.
	 */
	static void updateLoading()
	{
		// The first call only lets the loading screen reach the display before the blocking reads.
		if (loadingStep++ == 0)
			return;
		// A retry keeps the level already read; pack /1 is read only for a new mode, when
		// levelData is null.
		if (levelData == null)
		{
			MainCanvas.openResource("/1");
			levelData = MainCanvas.loadResource(3*gameMode);
			levelMap = MainCanvas.loadResource(3*gameMode + 1);
			loadScripts(MainCanvas.loadResource(3*gameMode + 2));
			MainCanvas.closeResource();
			// The bytes are masked so widths and heights above 127 read as unsigned.
			cellX = levelMap[0] & 0xFF;
			cellY = levelMap[1] & 0xFF;
			buildTiles();
			itemsTotal = 0;
			// Only modes 1 and 3 count enemies here; in other modes the total starts at 0.
			enemiesTotal = ((gameMode == 1) || (gameMode == 3)) ? countEnemies() : 0;
			// pendingTrack 0 means none was set. Otherwise the track is mode % 7, so mode 8 plays
			// track 1.
			currentTrack = (pendingTrack > 0) ? pendingTrack : gameMode % 7;
		}
		reloadRoom();
		Audio.finishLevel(false);
	}

	/**
	 * The enemies of the mode's records that the results count (as loadActors counts them): modes 1
	 * and 3 keep this total over Audio.finishLevel's reloads.
	 */
	private static int countEnemies()
	{
		int count = 0;
		// A record is a length byte n followed by 2n bytes, so the next one starts at offset + 1 +
		// 2n.
		for (int offset = 0; offset < levelData.length; offset += 1 + 2*levelData[offset])
		{
			// The type is little-endian with a signed high byte, so types -1 and -2 read as such.
			int type = (short) ((levelData[offset + 1] & 0xFF) + (levelData[offset + 2] << 8));
			boolean enemy = (type == -2) || (type == -1) || (type == 13) || (type == 16) || (type == 53)
					|| (type == 62) || (type == 63);
			// Records with bit 0x20 of byte 9 set are not counted.
			if (enemy && ((levelData[offset + 9] & 0x20) == 0))
				count++;
		}
		return count;
	}

	/** Placeholder tiles: one 16-pixel square per map code, in a colour by code. */
	private static void buildTiles()
	{
		tileImages = new Image[1];
		tileData = new byte[1][];
		// Everything goes in one 512 by 16 strip, with code n at x = 16n.
		tileImages[0] = Image.createImage(16*32, 16);
		Graphics g = tileImages[0].getGraphics();
		for (int code = 0; code < 32; code++)
		{
			int color = 0x404040;
			if (code <= 15)
				color = blendColor(0x70B050, 0x385828, 255 - code*40);
			else if (code == 18)
				color = 0x2050A0;
			else if ((code >= 19) && (code <= 22))
				color = 0xA08050;
			else if (code == 23)
				color = 0x101010;
			g.setColor(color);
			g.fillRect(code*16, 0, 16, 16);
			g.setColor(blendColor(color, 0, 200));
			g.drawRect(code*16, 0, 15, 15);
		}
		// The ring buffer is 192 by 192: wider than the 176-pixel view and 12 tile rows tall.
		cachedImages[1] = Image.createImage(bufferWidth, bufferHeight);
	}

	/** Draws the level (8): the map at the camera, the sprites, the HUD, dialogs and messages. */
	static void paintGame()
	{
		Graphics g = MainCanvas.graphics;
		g.setClip(0, 0, 176, 220);
		for (int i = 0; i < activeSprites.size(); i++)
			((Sprite) activeSprites.elementAt(i)).advance(1);
		if (effectType == 13 || effectType == 11)
		{
			// A message or choice screen draws only its box over the last picture; the map is not
			// redrawn.
			Audio.drawMessageBox();
			if (dialogLayout >= 0 && effectType == 11)
				Audio.renderLayout(dialogLayout);
			return;
		}
		if (perspectiveMode)
			drawPerspective(g);
		else
			drawMap(g);
		Audio.buildDrawList();
		if (companion != null && (companion.transform & 0x8) == 0)
		{
			Audio.projectActor(companion);
			companion.draw();
		}
		// The map was just drawn over the HUD area, so the HUD is drawn every frame.
		hudDirty = true;
		Audio.drawHud();
		if (!hudHidden)
			Audio.drawStatusBars();
		drawEffect(g);
		if (dialogLayout >= 0)
			Audio.renderLayout(dialogLayout);
		Audio.drawMessageBox();
	}

	/**
	 * The flat view: the map's tiles between the bars (screen rows 32 to 203, at most 12 tile
	 * rows) into the ring buffer, and the buffer at the camera from screen row 32 down.
	 */
	private static void drawMap(Graphics g)
	{
		Graphics buffer = cachedImages[1].getGraphics();
		Audio.drawTiledMap(buffer, cameraX >> 4, (cameraY + 32) >> 4, (cameraX + 176) >> 4, (cameraY + 203) >> 4, 0, 0, cellX, cellY);
		// The double modulo keeps the offset in 0..191 for negative camera values; cameraX -10
		// gives 182.
		int ox = ((cameraX % bufferWidth) + bufferWidth) % bufferWidth;
		int oy = (((cameraY + 32) % bufferHeight) + bufferHeight) % bufferHeight;
		// The ring buffer wraps in both axes, so it is drawn in up to four pieces. With ox 50,
		// buffer columns 50-191 go to screen x 0 and columns 0-49 go to screen x 142.
		for (int part = 0; part < 4; part++)
		{
			int sx = ((part & 1) == 0) ? ox : 0;
			int sy = ((part & 2) == 0) ? oy : 0;
			int w = ((part & 1) == 0) ? bufferWidth - ox : ox;
			int h = ((part & 2) == 0) ? bufferHeight - oy : oy;
			if ((w > 0) && (h > 0))
				g.drawRegion(cachedImages[1], sx, sy, w, h, 0, ((part & 1) == 0) ? 0 : bufferWidth - ox,
						((part & 2) == 0) ? 32 : 32 + bufferHeight - oy, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The perspective view: sky above the horizon (screen row 87 + horizonOffset) and
	 * the ground below with bands that pass as the racer flies (depth grows 59/256 a pixel).
	 */
	private static void drawPerspective(Graphics g)
	{
		// The horizon sits at row 87 plus horizonOffset.
		int horizon = 147 + horizonOffset - 60;
		for (int y = 0; y < horizon; y += 4)
		{
			g.setColor(blendColor(0x88C8F8, 0x3060B0, y*255/Math.max(1, horizon)));
			g.fillRect(0, y, 176, 4);
		}
		for (int y = horizon; y < 220; y++)
		{
			// Each screen row below the horizon covers 256/59 map rows, about 4.3, so ten rows
			// down reads cameraY + 43. The bands alternate every 16 map rows.
			int row = cameraY + (y - horizon)*256/59;
			g.setColor(((row >> 4) & 1) == 0 ? 0x60A040 : 0x508838);
			g.drawLine(0, y, 176, y);
		}
		g.setColor(0x808080);
		for (int y = horizon; y < 220; y++)
			g.drawLine(88 - 12 - (y - horizon)*3/4 - perspectiveSkew, y, 88 + 12 + (y - horizon)*3/4 - perspectiveSkew, y);
	}

	/**
	 * The running effect's picture: cinematic bars, the fade and the popup banner. A weapon's
	 * popup (21) ends in its message panel (kind 0, pendingMessage = -mode).
	 */
	private static void drawEffect(Graphics g)
	{
		g.setColor(0);
		switch (effectType)
		{
			case 4:
			case 5:
				// effectTimer is clamped to 0-255 and used as the alpha of black.
				fillAlphaRect(Math.min(255, Math.max(0, effectTimer)) << 24, 0, 0, 176, 220);
				break;
			case 6:
			case 24:
				// Each bar is half of effectTimer tall, so at 32 they are 16 pixels each.
				g.fillRect(0, 32, 176, Math.max(0, effectTimer)/2);
				g.fillRect(0, 204 - Math.max(0, effectTimer)/2, 176, Math.max(0, effectTimer)/2);
				break;
			case 17:
			case 21:
				drawPanel(0, 150 - popupHeight, 176, 2*popupHeight, frameStyle);
				// The text waits until the panel is 20 pixels tall.
				if (popupHeight >= 10)
					fonts[1].drawString(g, getText(1, (effectType == 21) ? 102 : effectParam), 88, 150, Graphics.HCENTER | Graphics.VCENTER);
				if ((effectType == 21) && (effectTimer >= 40))
				{
					pendingMessage = -Actor.ammoType;
					startEffect((byte) 13, 0);
				}
				break;
		}
	}

	static void releaseLevel(boolean full)
	{
		activeSprites.removeAllElements();
		drawList.removeAllElements();
		effectType = 0;
		effectSprite = null;
		speakerSprite = null;
		pendingTrigger = null;
		activeCamera = null;
		dialogLayout = -1;
		if (full)
			partner = null;
	}

	/** A level sprite's sheet, its ItemTable row (health unless set, damage) and, for items, the item type. */
	static void registerSprite(int type, Sprite sprite)
	{
		int sheet = 5;
		// The last matching row wins, and a type with no row uses sheet 5.
		for (int i = 0; i < SHEET_OF.length; i++)
			if (SHEET_OF[i][0] == type)
				sheet = SHEET_OF[i][1];
		// Zones draw nothing, so they get no sheet.
		if (!sprite.isZone())
			sprite.sequence = sprites[sheet];
		sprite.tag = sprite.id;
		if (sprite instanceof Unit)
			for (int i = 0; i < TABLE.length; i++)
				if ((TABLE[i][0] == type) && (((Unit) sprite).maxHealth == 0))
				{
					((Unit) sprite).maxHealth = TABLE[i][1];
					((Unit) sprite).health = TABLE[i][1];
					((Unit) sprite).attackDamage = TABLE[i][2];
				}
		if ((type == 27) && (sprite.params.length > 5))
		{
			sprite.counter = sprite.params[5];
			// Only items whose params[5] is 0 count toward itemsTotal.
			if (sprite.counter == 0)
				itemsTotal++;
		}
	}

	/** Every level sprite from first on joins the active sprites; a boss carries the sprite that its params[11] names. */
	static void initSprites(int first)
	{
		for (int i = first; i < levelSpriteCount; i++)
		{
			levelSprites[i].activate();
			if (levelSprites[i].kind == 63)
				levelSprites[i].attached = findById(levelSprites[i].params[11]);
		}
	}

	/** The hero at the level's entry: where a door or a checkpoint put it, else its record. */
	static void placeSprite(Sprite sprite, boolean first, int entry)
	{
		controlledSprite = sprite;
		// A spawn of (0, 0) means none was set, so the record's own params 2 and 3 are used. A
		// negative spawnHeading keeps the record's heading.
		if (spawnX > 0 || spawnY > 0)
		{
			sprite.params[2] = (short) spawnX;
			sprite.params[3] = (short) spawnY;
			if (spawnHeading >= 0)
				sprite.heading = spawnHeading;
		}
	}

	/** A (re)started level: no effect, script or dialog; control to the hero (the racer in perspective). */
	static void resetLevelState()
	{
		effectType = 0;
		dialogLayout = -1;
		speakerSprite = null;
		cameraLocked = 0;
		activeCamera = null;
		timerValue = 0;
		pendingMessage = -1;
		finalMessage = -1;
		scriptsRunning = 0;
		scriptChoiceCount = 0;
		// The conversation box names no speaker until a script sets one, so a sign shows none.
		setLayoutValue(2, 2, 1, -1);
		cutsceneActive = false;
		mountedMode = false;
		Actor.lureAllowed = true;
		// In perspective the racer takes control when there is one.
		controlledSprite = perspectiveMode && (companion != null) ? companion : player;
		overlay = partner;
		base = companion;
		if (scriptTicks != null)
			for (int i = 0; i < scriptTicks.length; i++)
				scriptTicks[i] = -1;
		if (controlledSprite != null)
			refresh(false);
	}

	static void setLevelActive(boolean active)
	{
		hudDirty = active;
		hudHidden = !active;
	}

	/** Checkpoint id (0 the level's start), kept in save short 3 for a retry. */
	static void setCheckpoint(int id)
	{
		checkpoint = id;
		MainCanvas.writeShort(saveData, 3, id);
	}

	/** A retry starts the hero and the partner at the checkpoint's sprite. */
	static void restoreCheckpoint()
	{
		Sprite mark = findById(MainCanvas.readShort(saveData, 3));
		if ((mark != null) && (player != null))
		{
			int[] box = mark.getBox();
			// The hero is placed at the middle of the mark's box, in 8.8.
			player.setPosition((box[0] + box[2])/2, (box[1] + box[3])/2, 0);
			player.facing = sectorAt(MainCanvas.fromFixed(player.posX), MainCanvas.fromFixed(player.posY));
			if (partner != null)
				partner.setPosition((box[0] + box[2])/2, (box[1] + box[3])/2, 0);
		}
	}

	/** The level's item total is kept for a retry; the reload that follows counts its enemies anew. */
	static void storeLevelStats()
	{
		savedItemsTotal = itemsTotal;
		enemiesTotal = 0;
	}

	/** The mode after this one: the next part of the level, or the next level's first; 10 past the last. */
	static int nextGameMode()
	{
		int level = levelNumberOf(gameMode);
		// A mode in no level (levelNumberOf returns the length) gives 10.
		if (level >= levelGroups.length)
			return 10;
		// Mode 1 goes to 2, mode 2 goes to 3 (the next level's first), and mode 9 goes to 10.
		for (int i = 0; i < levelGroups[level].length - 1; i++)
			if (levelGroups[level][i] == gameMode)
				return levelGroups[level][i + 1];
		return (level + 1 < levelGroups.length) ? levelGroups[level + 1][0] : 10;
	}

	/** Leaving the results: the rank badges are freed and the next results count from 0. */
	static void releaseResults(boolean full)
	{
		sprites[22] = null;
		resultStep = 0;
		resultStepDone = false;
		totalScore = 0;
	}

	/** Over the bottom bar: the level timer, or else the partner hint. */
	static void drawOverlay(Graphics g)
	{
		if (timerValue > 0)
		{
			// The time left is clamped at 0 and padded to three digits, so 7 seconds shows 007.
			int left = Math.max(0, timerValue - (MainCanvas.frameCounter - timerStart)*MainCanvas.frameTime/1000);
			fonts[1].setPalette(0);
			fonts[1].drawString(g, replace(getText(1, 88), "$$$", formatDigits(left, 3)), 88, 212, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if (overlayShown)
		{
			fonts[1].setPalette(0);
			fonts[1].drawString(g, getText(1, 127), 88, 212, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/** Quits the level for the menus; a yes/no box that asked for it closes. */
	static void startTransition(int from, int to)
	{
		showConfirm(false, softkeyBack);
		Audio.unloadLevel();
		Audio.changeScene(1);
	}

	/** Playing (8, and 11 until its choice is made): the frame, then its picture; back pauses. */
	static void updateLevel()
	{
		// Back pauses only in plain play with no effect running.
		if (MainCanvas.isKeyPressed(19) && (effectType == 0) && (MainCanvas.state == 8))
		{
			Audio.changeScene(14);
			return;
		}
		// The enemies go for the character under control.
		nearestEnemy = controlledSprite;
		Audio.updateFrame();
		// State 11 goes back to 8 once the choice effect has ended.
		if ((MainCanvas.state == 11) && (effectType != 11))
			Audio.changeScene(8);
		if ((MainCanvas.state == 8) || (MainCanvas.state == 11))
			paintGame();
	}

	/** Game over (12): retry from the checkpoint, or back to the menu. */
	static void updateGameOver()
	{
		Graphics g = MainCanvas.graphics;
		g.setColor(0);
		MainCanvas.fillRect(0, 0, 176, 220);
		fonts[0].setPalette(0);
		fonts[0].drawString(g, getText(1, 41), 88, 100, Graphics.HCENTER | Graphics.VCENTER);
		setSoftkeys(getText(1, 42), getText(1, 43));
		if (MainCanvas.isKeyPressed(5) || MainCanvas.isKeyPressed(18))
			Audio.finishLevel(true);
		else if (MainCanvas.isKeyPressed(19))
			startTransition(0, 16);
	}

	/** A door to another mode (4): that mode loads, the hero at the door's destination. */
	static void updateDoor()
	{
		Audio.unloadLevel();
		Audio.changeScene(9);
	}

	/** The ending (28): finishing the game unlocks hard mode; a key goes back to the menu. */
	static void updateEnding()
	{
		Graphics g = MainCanvas.graphics;
		g.setColor(0);
		MainCanvas.fillRect(0, 0, 176, 220);
		fonts[0].setPalette(0);
		String text = getText(1, 44);
		short[] lines = fonts[0].wrapLines(text, 156);
		fonts[0].drawLines(g, text, lines, 88, 110, 0, lines[0], Graphics.HCENTER | Graphics.VCENTER);
		// Hard mode is unlocked and saved only once.
		if (!hardModeUnlocked)
		{
			hardModeUnlocked = true;
			saveData[8] = 1;
			saveSettings();
		}
		if (MainCanvas.getKeyCode() != -1)
		{
			Audio.unloadLevel();
			Audio.changeScene(1);
		}
	}

	// Scripts, dialogs and effects

	/**
	 * A mode's scripts: u8 count, then per script u8 trigger event, u8 flags (2 loops in the
	 * background) and u8 command count, and per command a u16 length and its bytes.
	 */
	static void loadScripts(byte[] data)
	{
		int count = data[0] & 0xFF;
		scripts = new byte[count][][];
		scriptTriggers = new short[count];
		scriptFlags = new int[count];
		scriptTicks = new short[count];
		int p = 1;
		for (int i = 0; i < count; i++)
		{
			scriptTriggers[i] = (short) (data[p++] & 0xFF);
			scriptFlags[i] = data[p++] & 0xFF;
			// Count bytes are unsigned, allowing up to 255 scripts or commands.
			scripts[i] = new byte[data[p++] & 0xFF][];
			scriptTicks[i] = -1;
			for (int c = 0; c < scripts[i].length; c++)
			{
				int length = MainCanvas.readShort(data, p);
				scripts[i][c] = new byte[length];
				System.arraycopy(data, p + 2, scripts[i][c], 0, length);
				// p moves past the 2-byte length and the command bytes.
				p += 2 + length;
			}
		}
	}

	/** Script variables (setScriptVar); a quest q keeps its values at 4q to 4q + 3. */
	private static short[] scriptVars = new short[64];

	/**
	 * Starts screen effect type with param: 0 none, 4/5 fade, 6 dialog, 11 choices, 13 message,
	 * 17/21 popup, 18/19 spotlight, 24 bars (param 0 open, effectClose close), 25 switch camera.
	 */
	static void startEffect(byte type, int param)
	{
		effectType = type;
		effectParam = param;
		effectTimer = 0;
		screenRedraw = 0;
		hudDirty = true;
		switch (type)
		{
			case 0:
				tallTopBar = false;
				break;
			case 5:
				fadeHold = 0;
				break;
			case 17:
			case 21:
				popupAge = 0;
				popupHeight = 0;
				popupSpeed = 3;
				popupOffset = 0;
				break;
			case 18:
				effectTimer = 120;
				break;
			case 24:
				// Closing starts with the bars full (32); opening starts from 0.
				effectTimer = (param == effectClose) ? 32 : 0;
				break;
		}
	}

	/** Runs every script whose trigger is event id. */
	static void triggerEvent(int id)
	{
		for (int i = 0; (scriptTriggers != null) && (i < scriptTriggers.length); i++)
			if (scriptTriggers[i] == id)
				Audio.runScript(i);
	}

	/** Script index has passed its last keyframe: its sprites go back to their own behaviour. */
	static void finishScript(int index)
	{
		scriptTicks[index] = -1;
		// Bit 1 is cleared; bit 2, the background loop, stays.
		scriptFlags[index] &= ~1;
		for (int c = 0; c < scripts[index].length; c++)
		{
			byte[] command = scripts[index][c];
			// Commands 2 and 3 name their sprite in the short at byte 2, and that sprite loses the
			// held flag 0x40000000.
			Sprite driven = ((command[0] == 2) || (command[0] == 3)) ? findById(MainCanvas.readShort(command, 2)) : null;
			if (driven != null)
				driven.transform &= ~0x40000000;
		}
		boolean running = false;
		for (int i = 0; i < scriptTicks.length; i++)
			running |= (scriptTicks[i] >= 0) && ((scriptFlags[i] & 2) == 0);
		if (!running)
		{
			cutsceneActive = false;
			cameraLocked = 0;
			skipAllowed = false;
		}
	}

	static void setScriptVar(int var, int value)
	{
		// The index wraps into 64 slots, so quest 16 shares quest 0's values.
		scriptVars[var & 63] = (short) value;
	}

	/** Value k of quest quest: 0 failed, 2 goal, 3 progress. */
	static int questValue(int quest, int k)
	{
		return scriptVars[(quest*4 + k) & 63];
	}

	/** The countdown of script op 103 (timerValue seconds from timerStart): its message first. */
	static void startTimer()
	{
		startEffect((byte) 13, 1);
	}

	/**
	 * Key 5 turns a conversation's page (two lines) or ends the dialog: non-zero when it ends.
	 * The key counts once the bars are open.
	 */
	static int updateDialog(int layout)
	{
		// Until effectTimer reaches 32 the bars are still opening, and key 5 is left alone. Once
		// used, the key is cleared so nothing else reads it.
		if ((effectTimer < 32) || !MainCanvas.isKeyPressed(5))
			return 0;
		MainCanvas.clearKey(5);
		if ((layout == 2) || (layout == 8))
		{
			// Field 9 is the first line shown and field 10 the number of lines per page. With 5
			// lines and pages of 2, the first line goes 0, 2, 4, and then 6 ends the dialog.
			int next = getLayoutValue(layout, 3, 9) + getLayoutValue(layout, 3, 10);
			String text = getText(getLayoutValue(layout, 3, 2), getLayoutValue(layout, 3, 1));
			if (next < fonts[1].wrapLines(text, getLayoutValue(layout, 3, 8))[0])
			{
				setLayoutValue(layout, 3, 9, next);
				return 0;
			}
		}
		return 1;
	}

	/** The speech bubble (layout 1) follows its speaker, above its head. */
	static void refreshDialog()
	{
		if ((speakerSprite == null) || (dialogLayout != 1))
			return;
		int x = MainCanvas.fromFixed(speakerSprite.posX);
		// Subtracting posZ lifts the bubble with the speaker, and 24 more puts it above the head.
		int y = MainCanvas.fromFixed(speakerSprite.posY - speakerSprite.posZ) - 24;
		setLayoutValue(1, 0, 3, x);
		setLayoutValue(1, 0, 4, y);
		setLayoutValue(1, 1, 3, x);
		setLayoutValue(1, 1, 4, y);
	}

	/** The dialog goes; a choice made also clears the choices. */
	static void closeDialog()
	{
		if (effectType == 11)
			scriptChoiceCount = 0;
		dialogLayout = -1;
		speakerSprite = null;
		tallTopBar = false;
		hudDirty = true;
		// The page is reset only when both conversation layouts still hold the text item.
		if ((layouts[2].length > 3) && (layouts[8].length > 3))
		{
			setLayoutValue(2, 3, 9, 0);
			setLayoutValue(8, 3, 9, 0);
		}
	}

	/** The message panel closes; a queued message is next. */
	static void closeMessage()
	{
		startEffect((byte) 0, 0);
		// The queued message becomes the pending one; -1 means none.
		pendingMessage = queuedMessage;
		queuedMessage = -1;
	}

	/** The choices that script op 39/9 collected (layout 3), picked with 1, 2 and 5 (state 11). */
	static void openChoiceMenu()
	{
		selection = 0;
		dialogLayout = 3;
		startEffect((byte) 11, 0);
	}

	static String choiceText(int id)
	{
		return getText(2, id);
	}

	/** Dark outside a square of size around (x, y): the spotlight closes as size falls. */
	static void drawSpotlight(Graphics g, int x, int y, int size)
	{
		g.setColor(0);
		if (size <= 0)
		{
			g.fillRect(0, 0, 176, 220);
			return;
		}
		g.fillRect(0, 0, 176, y - size);
		g.fillRect(0, y + size, 176, 220 - y - size);
		g.fillRect(0, y - size, x - size, 2*size);
		g.fillRect(x + size, y - size, 176 - x - size, 2*size);
	}

	// Texts, layouts and menus

	/** Text id of table 1 (interface) or 2 (dialogs and signs), from the resource /textN.txt. */
	static String getText(int table, int id)
	{
		if (texts[table] == null)
		{
			// An IOException leaves all empty, so every id of the table then reads as an empty
			// string.
			String all = "";
			try
			{
				java.io.InputStream in = Game.class.getResourceAsStream("/text" + table + ".txt");
				java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
				for (int b = in.read(); b >= 0; b = in.read())
					bytes.write(b);
				in.close();
				all = new String(bytes.toByteArray(), "UTF-8");
			}
			catch (java.io.IOException e)
			{
			}
			// One text a line, "id|text", where \n stands for a line break.
			Vector lines = new Vector();
			int count = 0;
			for (int at = 0; at < all.length(); )
			{
				int end = all.indexOf('\n', at);
				if (end < 0)
					end = all.length();
				String line = all.substring(at, end).trim();
				int bar = line.indexOf('|');
				// A line needs an id before the bar; other lines are skipped. The table is sized
				// by the largest id, and gaps read as "".
				if (bar > 0)
				{
					lines.addElement(line);
					count = Math.max(count, Integer.parseInt(line.substring(0, bar)) + 1);
				}
				at = end + 1;
			}
			texts[table] = new String[count];
			for (int i = 0; i < lines.size(); i++)
			{
				String line = (String) lines.elementAt(i);
				int bar = line.indexOf('|');
				// The two characters backslash and n become a line break.
				texts[table][Integer.parseInt(line.substring(0, bar))] = replace(line.substring(bar + 1), "\\n", "\n");
			}
		}
		if ((id < 0) || (id >= texts[table].length) || (texts[table][id] == null))
			return "";
		return texts[table][id];
	}

	static String replace(String text, String token, String value)
	{
		int at = text.indexOf(token);
		if (at < 0)
			return text;
		// Every occurrence is replaced, left to right, and the inserted value is not searched
		// again.
		return text.substring(0, at) + value + replace(text.substring(at + token.length()), token, value);
	}

	static String formatDigits(int value, int digits)
	{
		String text = String.valueOf(value);
		// Longer numbers are not cut, so 1234 with 3 digits stays 1234.
		while (text.length() < digits)
			text = "0" + text;
		return text;
	}

	static short getLayoutValue(int layout, int item, int field)
	{
		short[] values = layouts[layout][item];
		// Fields past an item's end read 0.
		return (field < values.length) ? values[field] : 0;
	}

	static void setLayoutValue(int layout, int item, int field, int value)
	{
		short[] values = layouts[layout][item];
		if (field >= values.length)
		{
			// The item array is replaced by a longer copy, so an array fetched before this no
			// longer sees the new field.
			layouts[layout][item] = new short[field + 1];
			System.arraycopy(values, 0, layouts[layout][item], 0, values.length);
		}
		layouts[layout][item][field] = (short) value;
	}

	/** Each dialog layout id is its own index in layouts. */
	static int layoutFor(int id)
	{
		return id;
	}

	/** Labels of the back (right, key 19) and confirm (left, key 18) softkeys. */
	static void setSoftkeys(String back, String confirm)
	{
		Graphics g = MainCanvas.graphics;
		g.setColor(0);
		MainCanvas.fillRect(0, 206, 176, 14);
		fonts[1].setPalette(0);
		fonts[1].drawString(g, confirm, 2, 219, Graphics.LEFT | Graphics.BOTTOM);
		fonts[1].drawString(g, back, 174, 219, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/** Keys 1 and 2 move selection over count rows; listScroll keeps it among rows visible ones. */
	static void handleListInput(int count, int rows, boolean wrap)
	{
		int old = selection;
		if (MainCanvas.isKeyPressed(1))
			selection--;
		else if (MainCanvas.isKeyPressed(2))
			selection++;
		if (selection < 0)
			selection = wrap ? count - 1 : 0;
		if (selection >= count)
			selection = wrap ? 0 : count - 1;
		if (rows > 0)
		{
			if (selection < listScroll)
				listScroll = selection;
			// The list scrolls just enough; with 4 rows, selection 6 sets listScroll to 3.
			if (selection >= listScroll + rows)
				listScroll = selection - rows + 1;
		}
		if (selection != old)
			redrawMenu = true;
	}

	/** The confirm softkey chooses 0, the back softkey softkeyBack. */
	static boolean isConfirmPressed()
	{
		// The softkeys are inactive while an entry still blinks.
		if (inputDelay > 0)
			return false;
		if (MainCanvas.isKeyPressed(18))
			softkeyChoice = 0;
		else if (MainCanvas.isKeyPressed(19))
			softkeyChoice = softkeyBack;
		else
			return false;
		return true;
	}

	static boolean isConfirmOpen()
	{
		return confirmOpen;
	}

	/** Opens or closes the yes/no box (Audio.updateConfirmBox) with choice selected, keys idle. */
	static void showConfirm(boolean show, int choice)
	{
		confirmOpen = show;
		softkeyChoice = choice;
		inputDelay = -1;
		confirmRedraw = true;
		redrawMenu = true;
	}

	/** Yes to "erase saved progress": the progress, checkpoint and hard mode go. */
	static void onConfirmYes()
	{
		// Bytes 3 to 8 are cleared; the sound options (0, 1) and difficulty (9) stay.
		for (int i = 3; i <= 8; i++)
			saveData[i] = 0;
		hardModeUnlocked = false;
		saveSettings();
	}

	static void drawPanel(int x, int y, int w, int h, int style)
	{
		Graphics g = MainCanvas.graphics;
		g.setColor((style == 0) ? 0x203058 : 0x303030);
		g.fillRect(x + 2, y, w - 4, h);
		g.setColor(0xF0D858);
		// The outline covers the same w - 4 columns as the fill.
		g.drawRect(x + 2, y, w - 5, h - 1);
	}

	static void fillAlphaRect(int argb, int x, int y, int w, int h)
	{
		int[] line = new int[w];
		for (int i = 0; i < w; i++)
			line[i] = argb;
		for (int i = 0; i < h; i++)
			MainCanvas.graphics.drawRGB(line, 0, w, x, y + i, w, 1, true);
	}

	/** a weighted by weight/255 against b. */
	static int blendColor(int a, int b, int weight)
	{
		int color = 0;
		for (int shift = 0; shift <= 16; shift += 8)
			color |= ((((a >> shift) & 0xFF)*weight + ((b >> shift) & 0xFF)*(255 - weight))/255) << shift;
		return color;
	}

	static void drawColorLine(int rgb, int x1, int y1, int x2, int y2)
	{
		MainCanvas.graphics.setColor(rgb);
		MainCanvas.graphics.drawLine(x1, y1, x2, y2);
	}

	/** Pack /0 holds the menu sheets: background, logo, icons and the options background. */
	static void loadMenuAssets()
	{
		// The assets are loaded once; later calls return here.
		if (menuBackground != null)
			return;
		MainCanvas.openResource("/0");
		ImageSet[] sheets = new ImageSet[4];
		for (int i = 0; i < sheets.length; i++)
		{
			sheets[i] = new ImageSet();
			sheets[i].load(MainCanvas.loadResource(i), 0);
			sheets[i].buildImages(0, 0, -1, -1);
		}
		MainCanvas.closeResource();
		menuBackground = sheets[0];
		menuLogo = sheets[1];
		menuIcons = sheets[2];
		optionsBackground = sheets[3];
	}

	static void startSplash()
	{
		loadMenuAssets();
	}

	/** Splash (6): the logo until its timer runs out or a key is pressed. */
	static void updateSplash()
	{
		MainCanvas.graphics.setColor(0);
		MainCanvas.fillRect(0, 0, 176, 220);
		menuLogo.paintFrame(MainCanvas.graphics, 0, 30, 80, 0);
		// The timer counts frames, and any key skips it.
		if ((--splashTimer <= 0) || (MainCanvas.getKeyCode() != -1))
			Audio.changeScene(2);
	}

	/** The entries of menuItems[menuMode]; More games only while its record store exists. */
	static int[] menuEntries()
	{
		int[] items = menuItems[menuMode];
		Vector shown = new Vector();
		for (int i = 0; i < items.length; i++)
			if ((items[i] != 25) || hasMoreGames)
				shown.addElement(new Integer(items[i]));
		int[] entries = new int[shown.size()];
		for (int i = 0; i < entries.length; i++)
			entries[i] = ((Integer) shown.elementAt(i)).intValue();
		return entries;
	}

	/**
	 * The main menu (2) and the pause menu (14, over black). A pressed entry blinks for the input
	 * delay, then runs; the pause menu's Menu entry asks first.
	 */
	static void updateMenu()
	{
		int[] items = menuEntries();
		boolean paused = MainCanvas.state == 14;
		Graphics g = MainCanvas.graphics;
		if (inputDelay > 0)
			inputDelay--;
		if (paused)
		{
			g.setColor(0);
			MainCanvas.fillRect(0, 0, 176, 220);
			fonts[0].drawString(g, getText(1, 45), 88, 60, Graphics.HCENTER | Graphics.TOP);
		}
		else
		{
			menuBackground.paintFrame(g, 0, 88, 110, 0);
			menuLogo.paintFrame(g, 0, 30, 40, 0);
		}
		for (int i = 0; i < items.length; i++)
		{
			menuIcons.paintFrame(g, (i == selection) ? 0 : 1, 88, 86 + i*19, 0);
			fonts[0].setPalette(0);
			if ((i != selection) || (inputDelay <= 0) || (MainCanvas.frameCounter % 2 == 0))
				fonts[0].drawString(g, getText(1, items[i]), 88, 96 + i*19, Graphics.HCENTER | Graphics.VCENTER);
		}
		setSoftkeys(paused ? getText(1, 1) : "", getText(1, 0));
		if (confirmOpen)
		{
			// The menu was just repainted under the yes/no box, so the box is drawn again too.
			confirmRedraw = true;
			Audio.updateConfirmBox();
			if ((inputDelay <= 0) && (MainCanvas.isKeyPressed(5) || MainCanvas.isKeyPressed(18)))
			{
				if (softkeyChoice == 0)
					inputDelay = 2;
				else
					showConfirm(false, softkeyBack);
			}
			return;
		}
		if (MainCanvas.isKeyPressed(5) || MainCanvas.isKeyPressed(18))
		{
			// A press starts a 3-frame blink. inputDelay counts down each frame, and at 0 the
			// entry runs. -1 means idle, when the list takes keys 1 and 2.
			if (inputDelay <= 0)
				inputDelay = 3;
		}
		else if (paused && MainCanvas.isKeyPressed(19))
			Audio.changeScene(returnState);
		else if (inputDelay == 0)
		{
			inputDelay = -1;
			switch (items[selection])
			{
				case 20:
				case 21:
					nextState = (items[selection] == 20) ? 13 : 16;
					// The difficulty screen opens on the saved difficulty. New game (20) goes on
					// to state 13, and entry 21 to state 16.
					selection = difficulty;
					Audio.changeScene(DIFFICULTY);
					break;
				case 22:
					selection = 0;
					Audio.changeScene(OPTIONS);
					break;
				case 23:
					Audio.changeScene(5);
					break;
				case 25:
					Audio.changeScene(MORE_GAMES);
					break;
				case 26:
					softkeyChoice = softkeyBack;
					Audio.changeScene(23);
					break;
				case 27:
					Audio.changeScene(returnState);
					break;
				case 42:
					confirmTextId = 29;
					showConfirm(true, softkeyBack);
					break;
			}
		}
		else if (inputDelay < 0)
			handleListInput(items.length, 0, true);
	}

	/** Help pages (5): select turns the page, back returns. */
	static void updateHelp()
	{
		if (redrawMenu)
		{
			Graphics g = MainCanvas.graphics;
			menuBackground.paintFrame(g, 0, 88, 110, 0);
			fonts[0].setPalette(0);
			String text = getText(1, 125 + introPage);
			short[] lines = fonts[0].wrapLines(text, 156);
			fonts[0].drawLines(g, text, lines, 88, 110, 0, lines[0], Graphics.HCENTER | Graphics.VCENTER);
			setSoftkeys(getText(1, 1), getText(1, 0));
			redrawMenu = false;
		}
		if (MainCanvas.isKeyPressed(5) || MainCanvas.isKeyPressed(18))
		{
			// The pages wrap back to the first.
			introPage = (introPage + 1) % HELP_PAGES;
			redrawMenu = true;
		}
		else if (MainCanvas.isKeyPressed(19))
			Audio.changeScene(previousState);
	}

	/** Exit confirmation (23): yes shuts the game down, no goes back to the menu. */
	static void updateExitPrompt()
	{
		if (inputDelay > 0)
			inputDelay--;
		menuBackground.paintFrame(MainCanvas.graphics, 0, 88, 110, 0);
		confirmTextId = 28;
		Audio.updateConfirmBox();
		if (MainCanvas.isKeyPressed(5) || MainCanvas.isKeyPressed(18))
		{
			if (inputDelay <= 0)
				inputDelay = 3;
		}
		else if (MainCanvas.isKeyPressed(19))
			Audio.changeScene(2);
		else if (inputDelay == 0)
		{
			if (softkeyChoice == 0)
				MainCanvas.shutdown();
			else
				Audio.changeScene(2);
		}
	}

	/** In the all-levels list each row is a mode: its level. */
	static int levelForSlot(int slot)
	{
		return levelNumberOf(slot);
	}

	static int levelForSelection(int selection)
	{
		return selection;
	}

	/** The level (index in levelGroups) that holds mode. */
	static int levelNumberOf(int mode)
	{
		for (int level = 0; level < levelGroups.length; level++)
			for (int i = 0; i < levelGroups[level].length; i++)
				if (levelGroups[level][i] == mode)
					return level;
		// A mode in no level gives levelGroups.length.
		return levelGroups.length;
	}

	// Sound and saved data

	/**
	 * Plays sound id of kind 0 (music, pack /6, while musicOn) or 1 (effects, pack /7, while
	 * soundOn) loops times (-1 for ever) at volume percent. An effect of lower priority than the
	 * one playing is dropped.
	 */
	static void playSound(int kind, int id, int loops, int volume, int priority)
	{
		// A muted kind returns before its pack is read.
		if ((kind == 0) ? !musicOn : !soundOn)
			return;
		if (sounds[kind] == null)
		{
			MainCanvas.openResource("/" + (6 + kind));
			// The pack's 8 sounds load together on first use and stay loaded.
			sounds[kind] = new byte[8][];
			for (int i = 0; i < sounds[kind].length; i++)
				sounds[kind][i] = MainCanvas.loadResource(i);
			MainCanvas.closeResource();
		}
		if ((id < 0) || (id >= sounds[kind].length))
			return;
		try
		{
			if (kind == 0)
			{
				// Music always replaces the track playing. An effect is dropped only behind a
				// started effect of higher priority; an equal priority replaces it.
				stopPlayer(music);
				currentTrack = id;
			}
			else if ((effect != null) && (effect.getState() == javax.microedition.media.Player.STARTED) && (priority < effectPriority))
				return;
			else
				stopPlayer(effect);
			javax.microedition.media.Player sound = javax.microedition.media.Manager.createPlayer(new java.io.ByteArrayInputStream(sounds[kind][id]), "audio/x-wav");
			sound.realize();
			// Loops 0 plays once, and -1 loops without end.
			sound.setLoopCount((loops == 0) ? 1 : loops);
			javax.microedition.media.control.VolumeControl control = (javax.microedition.media.control.VolumeControl) sound.getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume);
			sound.start();
			if (kind == 0)
				music = sound;
			else
			{
				effect = sound;
				effectPriority = priority;
			}
		}
		catch (Exception e)
		{
			// A phone without sound plays nothing.
		}
	}

	/** Effect id with a vibration of ms milliseconds. */
	static void playSound(int id, int ms)
	{
		// Effects played here use priority 7.
		playSound(1, id, 1, 100, 7);
		if (ms > 0)
			javax.microedition.lcdui.Display.getDisplay(GloftNATM.midlet).vibrate(ms);
	}

	private static int effectPriority;

	private static void stopPlayer(javax.microedition.media.Player sound)
	{
		if (sound != null)
			sound.close();
	}

	static void stopSound()
	{
		stopPlayer(music);
		stopPlayer(effect);
		music = null;
		effect = null;
	}

	/** The level's music again, looping. */
	static void resumeMusic()
	{
		playSound(0, currentTrack, -1, 100, 0);
	}

	/** saveData, with the music and sound options, to the record store. */
	static void saveSettings()
	{
		// The options are stored inverted, 0 meaning on, as init reads them.
		saveData[0] = (byte) (musicOn ? 0 : 1);
		saveData[1] = (byte) (soundOn ? 0 : 1);
		try
		{
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
			// The data is always the single record 1, and the first save adds it.
			if (store.getNumRecords() > 0)
				store.setRecord(1, saveData, 0, saveData.length);
			else
				store.addRecord(saveData, 0, saveData.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	// Sheets

	/** Makes every palette of a loaded sheet drawable. */
	static void registerImageSet(ImageSet set)
	{
		// Palette 0 is built when a sheet is loaded, so this adds the others from 1.
		for (int pal = 1; pal < set.paletteCount; pal++)
			set.buildImages(pal, 0, -1, -1);
	}

	static void getRGB(Image image, int[] rgb, int offset, int scan, int x, int y, int w, int h)
	{
		image.getRGB(rgb, offset, scan, x, y, w, h);
	}
}
