import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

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
	static short[] scriptChoices;
	static short[][][] layouts;
	static int[][] routes;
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
	static int stage;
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
	static int[][] menuItems;
	static int[] introPages;
	static int[][] levelGroups;
	static int[] levelNameIds;
	static int[] weaponConfig;

	// Saved data and options
	static byte[] saveData = new byte[16];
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
		// gap: menus
		Audio.changeScene(6);
	}

	void resume()
	{
		MainCanvas.start();
	}

	void pause()
	{
		MainCanvas.stop();
	}

	// Sprites

	static Sprite findById(int id)
	{
		// gap: sprites
		return null;
	}

	static Sprite spawn(int type, int sheet, int x, int y)
	{
		return spawnSprite(type, sheet, x, y, 0);
	}

	static Sprite spawnSprite(int type, int sheet, int x, int y, int z)
	{
		// gap: sprites
		return new Sprite();
	}

	static Sprite spawnItem(int kind, int x, int y, int z)
	{
		// gap: sprites
		return new Sprite();
	}

	static Sprite fire(int id, boolean flag)
	{
		// gap: sprites
		return null;
	}

	static void scheduleSprite(Sprite sprite, int delay)
	{
		// gap: sprites
	}

	static void updatePhysics(Sprite sprite)
	{
		// gap: sprites
	}

	static boolean drawsBefore(Sprite a, Sprite b)
	{
		// gap: sprites
		return false;
	}

	static void spawnBurst(int kind, int count, int x, int y, int w, int h, boolean screen)
	{
		// gap: sprites
	}

	static void emitBurst(int kind, int count, int x, int y, int z)
	{
		// gap: sprites
	}

	static int cos(int degrees)
	{
		// gap: sprites
		return 256;
	}

	static int sin(int degrees)
	{
		// gap: sprites
		return 0;
	}

	static void tickWorld()
	{
		// gap: sprites
	}

	static void flushEvents()
	{
		// gap: sprites
	}

	static boolean inZone(int[] box)
	{
		// gap: sprites
		return true;
	}

	// Map and camera

	static byte sectorAt(int px, int py)
	{
		// gap: level
		return 0;
	}

	static boolean isCellVisible(int cell)
	{
		// gap: level
		return true;
	}

	static void drawTile(Graphics g, int layer, int cell, int x, int y)
	{
		// gap: level
	}

	static void updateCamera()
	{
		// gap: level
	}

	static void centerCamera()
	{
		// gap: level
	}

	static int clampScroll(int value, int min, int max)
	{
		// gap: level
		return value;
	}

	static void refresh(boolean full)
	{
		// gap: level
	}

	static void reloadRoom()
	{
		// gap: level
	}

	static void setTag(int tag)
	{
		// gap: level
	}

	// Level loading and flow

	static void loadLevelAssets()
	{
		// gap: level
	}

	static void startLoading()
	{
		// gap: level
	}

	static void releaseLevel(boolean full)
	{
		// gap: level
	}

	static void registerSprite(int type, Sprite sprite)
	{
		// gap: level
	}

	static void initSprites(int count)
	{
		// gap: level
	}

	static void placeSprite(Sprite sprite, boolean first, int entry)
	{
		// gap: level
	}

	static void resetLevelState()
	{
		// gap: level
	}

	static void setLevelActive(boolean active)
	{
		// gap: level
	}

	static void setCheckpoint(int id)
	{
		// gap: level
	}

	static void restoreCheckpoint()
	{
		// gap: level
	}

	static void storeLevelStats()
	{
		// gap: level
	}

	static int nextGameMode()
	{
		// gap: level
		return gameMode + 1;
	}

	static void releaseResults(boolean full)
	{
		// gap: level
	}

	static void drawOverlay(Graphics g)
	{
		// gap: level
	}

	static void startTransition(int from, int to)
	{
		// gap: level
	}

	// Scripts, dialogs and effects

	static void startEffect(byte type, int param)
	{
		// gap: scripts
	}

	static void triggerEvent(int id)
	{
		// gap: scripts
	}

	static void finishScript(int index)
	{
		// gap: scripts
	}

	static void setScriptVar(int var, int value)
	{
		// gap: scripts
	}

	static int questValue(int quest, int value)
	{
		// gap: scripts
		return 0;
	}

	static void startTimer()
	{
		// gap: scripts
	}

	static int updateDialog(int layout)
	{
		// gap: scripts
		return 1;
	}

	static void refreshDialog()
	{
		// gap: scripts
	}

	static void closeDialog()
	{
		// gap: scripts
	}

	static void closeMessage()
	{
		// gap: scripts
	}

	static void openChoiceMenu()
	{
		// gap: scripts
	}

	static String choiceText(int id)
	{
		// gap: scripts
		return "";
	}

	static void drawSpotlight(Graphics g, int x, int y, int size)
	{
		// gap: scripts
	}

	// Texts, layouts and menus

	static String getText(int table, int id)
	{
		// gap: menus
		return "";
	}

	static String replace(String text, String token, String value)
	{
		// gap: menus
		return text;
	}

	static String formatDigits(int value, int digits)
	{
		// gap: menus
		return String.valueOf(value);
	}

	static short getLayoutValue(int layout, int item, int field)
	{
		// gap: menus
		return -1;
	}

	static void setLayoutValue(int layout, int item, int field, int value)
	{
		// gap: menus
	}

	static int layoutFor(int id)
	{
		// gap: menus
		return id;
	}

	static void setSoftkeys(String back, String confirm)
	{
		// gap: menus
	}

	static void handleListInput(int count, int rows, boolean wrap)
	{
		// gap: menus
	}

	static boolean isConfirmPressed()
	{
		// gap: menus
		return false;
	}

	static boolean isConfirmOpen()
	{
		// gap: menus
		return false;
	}

	static void showConfirm(boolean show, int choice)
	{
		// gap: menus
	}

	static void onConfirmYes()
	{
		// gap: menus
	}

	static void drawPanel(int x, int y, int w, int h, int style)
	{
		// gap: menus
	}

	static void fillAlphaRect(int argb, int x, int y, int w, int h)
	{
		// gap: menus
	}

	static int blendColor(int a, int b, int weight)
	{
		// gap: menus
		return a;
	}

	static void drawColorLine(int rgb, int x1, int y1, int x2, int y2)
	{
		// gap: menus
	}

	/** Pack /0 holds the menu sheets: background, logo, icons and the options background. */
	static void loadMenuAssets()
	{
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
		// gap: menus
	}

	static int levelForSlot(int slot)
	{
		// gap: menus
		return slot;
	}

	static int levelForSelection(int selection)
	{
		// gap: menus
		return selection;
	}

	static int levelNumberOf(int mode)
	{
		// gap: menus
		return mode;
	}

	// Sound and saved data

	static void playSound(int kind, int id, int loops, int volume, int priority)
	{
		// gap: menus
	}

	static void playSound(int id, int ms)
	{
		// gap: menus
	}

	static void stopSound()
	{
		// gap: menus
	}

	static void resumeMusic()
	{
		// gap: menus
	}

	static void saveSettings()
	{
		// gap: menus
	}

	// Sheets

	/** Makes every palette of a loaded sheet drawable. */
	static void registerImageSet(ImageSet set)
	{
		for (int pal = 1; pal < set.paletteCount; pal++)
			set.buildImages(pal, 0, -1, -1);
	}

	static void getRGB(Image image, int[] rgb, int offset, int scan, int x, int y, int w, int h)
	{
		image.getRGB(rgb, offset, scan, x, y, w, h);
	}
}
