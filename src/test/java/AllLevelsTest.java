/*
 * Loads each mode from 0 to 9 through the harness. It checks that play starts with a player, more
 * than two sprites, a map over eight cells each way, script triggers and an exit, then runs a
 * fixed key walk. A second test plays the last mode to its exit and through the ending back to the
 * menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Every mode loads through the real loading path with its sprites, map and scripts, and plays. */
public class AllLevelsTest extends GameHarness
{
	/**
	 * Each key in this cycle is held for 20 frames, so the 160-frame walk runs through all eight
	 * keys once.
	 */
	static final int[] WALK = {RIGHT, DOWN, '3', LEFT, '9', UP, FIRE, '*'};

	@Test
	public void everyModeLoadsAndPlays()
	{
		boolean[] seen = new boolean[128];
		for (int mode = 0; mode <= 9; mode++)
		{
			loadMode(mode);
			assertEquals("mode " + mode, 8, MainCanvas.state);
			assertNotNull(Game.player);
			assertTrue(Game.levelSpriteCount > 2);
			assertTrue(Game.cellX > 8 && Game.cellY > 8);
			assertNotNull(Game.scriptTriggers);
			boolean exit = false;
			for (int i = 0; i < Game.levelSpriteCount; i++)
			{
				// Masking with 127 keeps the index inside the 128-slot seen table, so a kind with
				// its high bit set counts as its low seven bits.
				seen[Game.levelSprites[i].kind & 127] = true;
				// Only a sprite of kind 28 whose params[7] is zero satisfies the exit check below.
				exit |= (Game.levelSprites[i].kind == 28) && (Game.levelSprites[i].params[7] == 0);
			}
			assertTrue("an exit in mode " + mode, exit);
			for (int i = 0; (i < 160) && (MainCanvas.state == 8); i++)
				LevelTest.hold(WALK[(i / 20) % WALK.length], 1);
		}
		int[] types = {1, 29, 47, 5, 8, 9, 11, 12, 18, 20, 22, 25, 27, 28, 30, 31, 33, 34, 35, 36, 41, 42, 44, 48,
			53, 55, 62, 63, 66, 67, 88, 89, 90, 98, 13, 16, 127, 126};
		for (int i = 0; i < types.length; i++)
			assertTrue("type " + types[i], seen[types[i]]);
	}

	@Test
	public void theLastLevelLeadsToTheEndingWhichUnlocksHardMode()
	{
		Game.hardModeUnlocked = false;
		Game.saveData[8] = 0;
		loadMode(9);
		PlayTest.put(290, 206);
		LevelTest.hold(RIGHT, 4);
		assertEquals(15, MainCanvas.state);
		for (int i = 0; i < 12; i++)
			press(NUM5);
		press(SOFT_LEFT);
		assertEquals(28, MainCanvas.state);
		frames(1);
		assertTrue(Game.hardModeUnlocked);
		assertEquals(1, Game.saveData[8]);
		press(NUM5);
		frames(2);
		assertEquals(2, MainCanvas.state);
	}
}
