/*
 * Tests walking, floor levels, the camera and the HUD in mode 0, which is loaded fresh before each
 * test. Small helpers place the hero at whole-pixel coordinates and read its position back through
 * the fixed-point conversions. mapPixel predicts from the level map what the screen should show at
 * a point, so rendering can be compared pixel by pixel.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Flat play in mode 0: walking, walls, floor levels, the camera and the HUD. */
public class PlayTest extends GameHarness
{
	@Before
	public void loadModeZero()
	{
		loadMode(0);
	}

	/**
	 * Converts pixel coordinates to fixed point at height 0 and sets facing from Game.sectorAt at
	 * that point, so the hero's stored sector matches the spot it was moved to.
	 */
	static void put(int x, int y)
	{
		Game.player.setPosition(MainCanvas.toFixed(x), MainCanvas.toFixed(y), 0);
		Game.player.facing = Game.sectorAt(x, y);
	}

	static int px()
	{
		return MainCanvas.fromFixed(Game.player.posX);
	}

	static int py()
	{
		return MainCanvas.fromFixed(Game.player.posY);
	}

	/** The colour of the map's tile at a screen point. */
	static int mapPixel(int x, int y)
	{
		x += Game.cameraX;
		y += Game.cameraY;
		// Cells are 16 pixels, so y >> 4 and x >> 4 give the row and column. The first two map
		// entries are skipped and the low 5 bits give the tile code. For example, world point (40,
		// 70) reads entry 2 + 4*cellX + 2.
		int code = Game.levelMap[2 + (y >> 4)*Game.cellX + (x >> 4)] & 31;
		// Tiles sit side by side, 16 pixels wide, in tile image 0, so the pixel is read at column
		// code*16 plus the offset inside the cell.
		return SheetsTest.pixel(Game.tileImages[0], code*16 + (x & 15), y & 15);
	}

	@Test
	public void theHeroWalksInEightDirectionsAndWallsStopIt()
	{
		put(100, 130);
		LevelTest.hold('3', 5);
		assertTrue("up-right", px() > 110 && py() < 120);
		put(100, 130);
		LevelTest.hold('7', 5);
		assertTrue("down-left", px() < 90 && py() > 140);
		put(40, 130);
		LevelTest.hold(LEFT, 20);
		assertTrue("the left wall stops it", px() >= 16 && px() < 30);
	}

	@Test
	public void aHigherFloorIsReachedOnlyByItsStairs()
	{
		put(120, 120);
		LevelTest.hold(UP, 20);
		assertTrue("the terrace edge stops it", py() >= 112);
		// From x 152, twelve frames of UP must carry the hero above y 100 and leave facing at 1,
		// while the same walk from x 120 stopped at y 112.
		put(152, 120);
		LevelTest.hold(UP, 12);
		assertTrue("up the stairs", py() < 100);
		assertEquals(1, Game.player.facing);
	}

	@Test
	public void theCameraFollowsAndTheHudCountsItems()
	{
		put(40, 60);
		LevelTest.hold(RIGHT, 2);
		int camera = Game.cameraX;
		put(300, 250);
		frames(10);
		assertTrue(Game.cameraX > camera);
		assertTrue(Game.cameraY > 0);
		// Samples every 7th column on rows 33 and 200 only, and compares each drawn pixel with the
		// tile the map predicts there.
		for (int x = 0; x < 176; x += 7)
			for (int y = 33; y < 204; y += 167)
				assertEquals("the map cell under screen row " + y, mapPixel(x, y), SheetsTest.pixel(MainCanvas.buffer, x, y));
		int items = Game.itemsCollected;
		// Point (100, 200) holds an item, and 3 frames must raise the count by exactly one.
		put(100, 200);
		frames(3);
		assertEquals(items + 1, Game.itemsCollected);
	}
}
