import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts GloftNATM once in MicroEmulator's headless device (set up as org.microemu.app.Headless
 * does, with a memory record store), as the phone would, then stops its loop thread so that each
 * test runs the frames itself.
 */
public abstract class GameHarness
{
	static GloftNATM midlet;

	@BeforeClass
	public static void startGame() throws Exception
	{
		// The game starts once per JVM. Later classes reuse it, so game state carries over between
		// tests.
		if (midlet != null)
			return;
		Headless headless = new Headless();
		// The emulator sits in a private field of Headless. Reflection reaches it to set up the
		// memory record store.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		List<String> params = new ArrayList<String>();
		params.add("--rms");
		params.add("memory");
		((Common) field.get(headless)).initParams(params, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		midlet = new GloftNATM();
		MIDletBridge.setCurrentMIDlet(midlet);
		midlet.startApp();
		// Pausing stops the loop thread, so frames run only through runFrame calls in the tests.
		GloftNATM.game.pause();
	}

	static void frames(int count)
	{
		while (count-- > 0)
			MainCanvas.runFrame();
	}

	/** Loads a mode through the loading screen (9) into play. */
	static void loadMode(int mode)
	{
		Audio.unloadLevel();
		Audio.setGameMode(mode);
		Audio.changeScene(9);
		frames(3);
	}

	/** Presses a MIDP key for one frame. */
	static void press(int keyCode)
	{
		// The release comes after the frame, so the key is down for exactly that one frame.
		MainCanvas.instance.keyPressed(keyCode);
		MainCanvas.runFrame();
		MainCanvas.instance.keyReleased(keyCode);
	}

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int NUM0 = Canvas.KEY_NUM0, NUM2 = Canvas.KEY_NUM2, NUM5 = Canvas.KEY_NUM5;
}
