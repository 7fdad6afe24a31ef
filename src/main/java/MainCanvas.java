import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's only Canvas: full screen, one frame every 40 ms (keys, the current screen's update
 * and paint, frameCounter). Also holds the shared helpers: fixed point, random, angles, record
 * bytes and resource packs.
 */
public final class MainCanvas extends Canvas implements Runnable
{
	static MainCanvas instance;
	static Graphics graphics;
	static Image buffer;
	static int screenWidth = 176;
	static int screenHeight = 220;
	static int state;
	static int frameCounter;
	static int frameTime = 40;
	static long currentTime;
	static int deviceType;
	static Random random = new Random();

	static boolean running;
	private static Thread thread;
	private static long lastFrame;

	// Bit k is game key k: held now, pressed this frame, and pressed since the last frame.
	private static int keysHeld;
	private static int keysPressed;
	private static int keysPending;
	private static int keyCode = -1;
	private static int pendingCode = -1;

	private static byte[] pack;

	MainCanvas()
	{
		instance = this;
		setFullScreenMode(true);
		buffer = Image.createImage(screenWidth, screenHeight);
		graphics = buffer.getGraphics();
	}

	static void start()
	{
		if (running)
			return;
		running = true;
		// Zero makes the first frame after a start count as 40 ms, not the time spent stopped.
		lastFrame = 0;
		thread = new Thread(instance);
		thread.start();
	}

	static void stop()
	{
		running = false;
		Thread t = thread;
		thread = null;
		// The game thread cannot join itself, so a stop from within a frame only clears running,
		// and the loop ends after that frame.
		if ((t != null) && (t != Thread.currentThread()))
		{
			try
			{
				t.join();
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	static void shutdown()
	{
		stop();
		GloftNATM.midlet.notifyDestroyed();
	}

	public void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			runFrame();
			// A frame that ran over its 40 ms still sleeps 1 ms before the next one starts.
			long wait = 40 - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** One frame: keys of this frame, the screen's update and paint, then the flip. */
	static void runFrame()
	{
		currentTime = System.currentTimeMillis();
		// A frame lasts at least the 40 ms that sprites count per update.
		frameTime = (lastFrame == 0) ? 40 : (int) Math.min(200, Math.max(40, currentTime - lastFrame));
		lastFrame = currentTime;
		// keyPressed and keyReleased lock the canvas too, so no key lands between reading
		// keysPending and clearing it. The whole frame sees one fixed set.
		synchronized (instance)
		{
			keysPressed = keysPending;
			keysPending = 0;
			keyCode = pendingCode;
			pendingCode = -1;
		}
		// Resets any clip the last frame's painting may have left.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		switch (state)
		{
			case 1:
				Audio.changeScene(2);
				break;
			case 2:
			case 14:
				Game.updateMenu();
				break;
			case 5:
				Game.updateHelp();
				break;
			case 6:
				Game.updateSplash();
				break;
			case 4:
				Game.updateDoor();
				break;
			case 9:
				Game.updateLoading();
				break;
			case 8:
			case 11:
				Game.updateLevel();
				break;
			case 12:
				Game.updateGameOver();
				break;
			case 28:
				Game.updateEnding();
				break;
			case 13:
				Audio.updateIntroScreen();
				break;
			case 15:
				Audio.drawResults();
				break;
			case 16:
				Audio.updateLevelList();
				break;
			case 23:
				Game.updateExitPrompt();
				break;
			case Game.OPTIONS:
				Audio.updateOptionsMenu();
				break;
			case Game.DIFFICULTY:
				Audio.updateDifficultyMenu();
				break;
			case Game.MORE_GAMES:
				MoreGames.update();
				break;
		}
		frameCounter++;
		// serviceRepaints waits for paint, so the buffer is copied out before the next frame draws
		// into it.
		instance.repaint();
		instance.serviceRepaints();
	}

	static void onStateChanged()
	{
		// A key that changed the screen is not seen again by the new one.
		keysPressed = 0;
		keyCode = -1;
	}

	protected void paint(Graphics g)
	{
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** The game's key number for a MIDP key code, or -1. */
	private int gameKey(int code)
	{
		// Keypad 0 to 9 become keys 6 to 15, star is 16, pound is 17, and codes -6 and -7 are keys
		// 18 and 19. Directions and fire are keys 1 to 5.
		switch (code)
		{
			case KEY_NUM0: return 6;
			case KEY_STAR: return 16;
			case KEY_POUND: return 17;
			case -6: return 18;
			case -7: return 19;
		}
		if ((code >= KEY_NUM1) && (code <= KEY_NUM9))
			return 6 + code - KEY_NUM0;
		int action = 0;
		try
		{
			// getGameAction throws for a code that is no key, and such a code maps to -1.
			action = getGameAction(code);
		}
		catch (IllegalArgumentException e)
		{
		}
		switch (action)
		{
			case UP: return 1;
			case DOWN: return 2;
			case LEFT: return 3;
			case RIGHT: return 4;
			case FIRE: return 5;
		}
		return -1;
	}

	/** Keypad 2, 8, 4, 6 and 5 also act as the directions and fire. */
	private static int keyBits(int key)
	{
		// Keypad 5 (key 11) gives 1 << 11 | 1 << 5, which is 0x820, so it reads as both itself and
		// fire.
		int bits = 1 << key;
		switch (key)
		{
			case 8: bits |= 1 << 1; break;
			case 14: bits |= 1 << 2; break;
			case 10: bits |= 1 << 3; break;
			case 12: bits |= 1 << 4; break;
			case 11: bits |= 1 << 5; break;
		}
		return bits;
	}

	protected synchronized void keyPressed(int code)
	{
		int key = gameKey(code);
		if (key < 0)
			return;
		int bits = keyBits(key);
		keysHeld |= bits;
		keysPending |= bits;
		// Only the first key since the last frame sets the code. A key that also means a direction
		// or fire records that lower number, so keypad 2 gives 1.
		if (pendingCode == -1)
		{
			pendingCode = key;
			for (int k = 5; k >= 1; k--)
				if ((bits & (1 << k)) != 0)
					pendingCode = k;
		}
	}

	protected synchronized void keyReleased(int code)
	{
		int key = gameKey(code);
		if (key >= 0)
			keysHeld &= ~keyBits(key);
	}

	protected void hideNotify()
	{
		// No key stays held once the canvas comes back, even if its release was never seen.
		keysHeld = 0;
	}

	static boolean isKeyPressed(int key)
	{
		return (keysPressed & (1 << key)) != 0;
	}

	static boolean keyHeld(int key)
	{
		return (keysHeld & (1 << key)) != 0;
	}

	static int getKeyCode()
	{
		return keyCode;
	}

	static void clearKey(int key)
	{
		// Consumes the press, so later checks in the same frame do not act on it again.
		keysPressed &= ~(1 << key);
		if (keyCode == key)
			keyCode = -1;
	}

	static void fillRect(int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h);
	}

	static void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	static void setClip(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	static int toFixed(int n)
	{
		return n << 8;
	}

	static int fromFixed(int n)
	{
		return n >> 8;
	}

	/** A random number from lo to hi, both included. */
	static int randomRange(int lo, int hi)
	{
		if (hi <= lo)
			return lo;
		// >>> 1 clears the sign bit, so the remainder runs from 0 to hi - lo. randomRange(-3, 3)
		// gives one of 7 values.
		return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
	}

	/** Angle of (dx, dy) in degrees: 0 is +x, 90 is +y. */
	static int angleOf(int dx, int dy)
	{
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		int a = 0;
		// Counts whole degrees until tan(a + 0.5) reaches ay/ax, which rounds to the nearest
		// degree from 0 to 90. (1, 1) gives 45, (0, -1) gives 270, (-1, -1) gives 225 and (0, 0)
		// gives 0. A call takes up to 90 sine and cosine pairs.
		while ((a < 90) && (ax*Math.sin(Math.toRadians(a + 0.5)) < ay*Math.cos(Math.toRadians(a + 0.5))))
			a++;
		if (dx < 0)
			a = 180 - a;
		if (dy < 0)
			a = 360 - a;
		return a;
	}

	/** Any angle in degrees as a heading from 0 to 359. */
	static int toDegrees(int a)
	{
		// Java's % keeps the sign, so -90 stays -90 here and becomes 270 once 360 is added.
		a %= 360;
		return (a < 0) ? a + 360 : a;
	}

	/** True when num/denom is a parameter of 0 or more (same sign, denom not 0). */
	static boolean valid(int denom, int num)
	{
		if (denom == 0)
			return false;
		// A zero numerator is valid with any nonzero denominator.
		return (num == 0) || ((num > 0) == (denom > 0));
	}

	// Record bytes are little-endian, like the level records.
	static int readByte(byte[] data, int offset)
	{
		return data[offset] & 0xFF;
	}

	static short readShort(byte[] data, int offset)
	{
		// The high byte keeps its sign. Bytes 0x34, 0x12 give 0x1234, and bytes 0x00, 0x80 give
		// -32768.
		return (short) ((data[offset] & 0xFF) | (data[offset + 1] << 8));
	}

	static int readInt(byte[] data, int offset)
	{
		// The low half is masked so that its sign does not spread into the high half.
		return (readShort(data, offset) & 0xFFFF) | (readShort(data, offset + 2) << 16);
	}

	static void writeByte(byte[] data, int offset, int value)
	{
		data[offset] = (byte) value;
	}

	static void writeShort(byte[] data, int offset, int value)
	{
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
	}

	/**
	 * Opens pack name ("/5"): an entry count (u16), count+1 offsets (s32, from the pack's start)
	 * and the entries.
	 */
	static void openResource(String name)
	{
		// Cleared first, so a failed open leaves no earlier pack behind.
		pack = null;
		try
		{
			InputStream in = instance.getClass().getResourceAsStream(name);
			DataInputStream data = new DataInputStream(in);
			byte[] head = new byte[2];
			data.readFully(head);
			int count = readShort(head, 0) & 0xFFFF;
			byte[] table = new byte[4*(count + 1)];
			data.readFully(table);
			// The last offset is the pack's total size. The header and table are copied in front,
			// so the offsets index pack directly.
			int size = readInt(table, 4*count);
			pack = new byte[size];
			System.arraycopy(head, 0, pack, 0, 2);
			System.arraycopy(table, 0, pack, 2, table.length);
			data.readFully(pack, 2 + table.length, size - 2 - table.length);
			data.close();
		}
		catch (Exception e)
		{
			// Any failure, such as a missing resource or a short file, becomes a RuntimeException
			// naming the pack.
			throw new RuntimeException("pack " + name + ": " + e);
		}
	}

	static byte[] loadResource(int id)
	{
		// id runs from 0 to count - 1 of the open pack. The entry is the bytes up to the next
		// offset.
		int start = readInt(pack, 2 + 4*id);
		byte[] entry = new byte[readInt(pack, 2 + 4*(id + 1)) - start];
		System.arraycopy(pack, start, entry, 0, entry.length);
		return entry;
	}

	static void closeResource()
	{
		pack = null;
	}
}
