/*
 * Checks MainCanvas with no screen active. It covers the loop thread running frames on a 176 by
 * 220 canvas, a press lasting one frame while a hold lasts until release, MIDP keys mapped to game
 * key numbers, little-endian record bytes, and the angle and segment helpers.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MainCanvasTest extends GameHarness
{
	/** State 0 has no screen, so keys act on nothing but MainCanvas. */
	@Before
	public void noScreen()
	{
		Audio.changeScene(0);
	}

	@Test
	public void startRunsTheLoop() throws Exception
	{
		int before = MainCanvas.frameCounter;
		GloftNATM.game.resume();
		// Three hundred milliseconds of real time must give more than two frames; pausing before
		// the asserts stops the loop thread racing the tests that follow.
		Thread.sleep(300);
		GloftNATM.game.pause();
		assertTrue("frames ran", MainCanvas.frameCounter > before + 2);
		assertNotNull(MainCanvas.graphics);
		assertEquals(176, MainCanvas.instance.getWidth());
		assertEquals(220, MainCanvas.instance.getHeight());
	}

	@Test
	public void pressedLastsOneFrameWhileHeldLastsUntilRelease()
	{
		MainCanvas.instance.keyPressed(FIRE);
		frames(1);
		assertTrue(MainCanvas.isKeyPressed(5));
		assertTrue(MainCanvas.keyHeld(5));
		assertEquals(5, MainCanvas.getKeyCode());
		frames(1);
		assertFalse(MainCanvas.isKeyPressed(5));
		assertTrue(MainCanvas.keyHeld(5));
		// Once the press frame has passed, getKeyCode reports -1 even though key 5 is still held.
		assertEquals(-1, MainCanvas.getKeyCode());
		MainCanvas.instance.keyReleased(FIRE);
		frames(1);
		assertFalse(MainCanvas.keyHeld(5));
	}

	@Test
	public void aPressBetweenFramesIsNotLostAndClearKeyConsumesIt()
	{
		// Pressing and releasing before any frame runs must still count as a press in that frame,
		// though not as a hold.
		MainCanvas.instance.keyPressed(NUM0);
		MainCanvas.instance.keyReleased(NUM0);
		frames(1);
		assertTrue("key 0 is game key 6", MainCanvas.isKeyPressed(6));
		assertFalse(MainCanvas.keyHeld(6));
		MainCanvas.clearKey(6);
		assertFalse(MainCanvas.isKeyPressed(6));
		assertEquals(-1, MainCanvas.getKeyCode());
	}

	@Test
	public void keysMapToTheGameNumbers()
	{
		int[][] map = {{UP, 1}, {DOWN, 2}, {LEFT, 3}, {RIGHT, 4}, {SOFT_LEFT, 18}, {SOFT_RIGHT, 19},
				{NUM2, 1}, {NUM5, 5}, {'1', 7}, {'9', 15}, {'*', 16}};
		for (int i = 0; i < map.length; i++)
		{
			press(map[i][0]);
			assertTrue("key " + map[i][0], MainCanvas.isKeyPressed(map[i][1]));
			assertEquals(map[i][1], MainCanvas.getKeyCode());
		}
		press(NUM2);
		// One press of keypad 2 sets game key 8 as well as game key 1, while getKeyCode reports 1.
		assertTrue("keypad 2 is also key 8", MainCanvas.isKeyPressed(8));
	}

	@Test
	public void recordBytesAreLittleEndian()
	{
		byte[] data = new byte[8];
		// Writing -2 as a short at offset 1 stores 0xFE then 0xFF, low byte first, and readByte
		// returns each byte unsigned.
		MainCanvas.writeShort(data, 1, -2);
		assertEquals(-2, MainCanvas.readShort(data, 1));
		assertEquals(0xFE, MainCanvas.readByte(data, 1));
		assertEquals(0xFF, MainCanvas.readByte(data, 2));
		MainCanvas.writeShort(data, 4, 0x5678);
		// The low half is at offset 4 and the high half at 6, so the four bytes read back as the
		// int 0x12345678.
		MainCanvas.writeShort(data, 6, 0x1234);
		assertEquals(0x12345678, MainCanvas.readInt(data, 4));
		MainCanvas.writeByte(data, 0, 200);
		assertEquals(200, MainCanvas.readByte(data, 0));
	}

	@Test
	public void anglesAndSegmentParameters()
	{
		assertEquals(0, MainCanvas.angleOf(5, 0));
		assertEquals(90, MainCanvas.angleOf(0, 5));
		assertEquals(180, MainCanvas.angleOf(-5, 0));
		assertEquals(315, MainCanvas.angleOf(4, -4));
		assertEquals(350, MainCanvas.toDegrees(-10));
		assertFalse(MainCanvas.valid(0, 0));
		assertTrue(MainCanvas.valid(-4, -2));
		assertFalse(MainCanvas.valid(4, -2));
		assertFalse("they would cross past the first segment's end", SpriteBehavior.intersectSegment(0, 0, 10, 0, 20, -5, 20, 5, new int[2]));
	}
}
