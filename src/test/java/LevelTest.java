/*
 * Each test starts from mode 0 with a blank save. The tests cover walking, the pause menu's
 * resume, options and quit paths, dying and retrying at a checkpoint in mode 1, and reaching the
 * exit through the results to the next level's loading, with progress stored in saveData[6].
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class LevelTest extends GameHarness
{
	@Before
	public void loadModeZero()
	{
		// A fresh 16-byte save stops progress written by other tests from changing what this level
		// or the menus show.
		Game.saveData = new byte[16];
		loadMode(0);
	}

	/** Holds a MIDP key for a number of frames. */
	static void hold(int key, int count)
	{
		MainCanvas.instance.keyPressed(key);
		frames(count);
		MainCanvas.instance.keyReleased(key);
		// The extra frame after release lets the game see the key go up, so the next hold or press
		// starts with no key held.
		frames(1);
	}

	@Test
	public void aLevelLoadsAndTheHeroWalks()
	{
		assertEquals(8, MainCanvas.state);
		assertNotNull(Game.player);
		assertSame(Game.player, Game.controlledSprite);
		int x = Game.player.posX;
		hold(RIGHT, 10);
		assertTrue("walked right", Game.player.posX > x + MainCanvas.toFixed(20));
		int y = Game.player.posY;
		hold(DOWN, 10);
		assertTrue("walked down", Game.player.posY > y + MainCanvas.toFixed(20));
	}

	@Test
	public void pauseResumesOrQuitsToTheMenu()
	{
		press(SOFT_RIGHT);
		assertEquals(14, MainCanvas.state);
		MenusTest.choose(FIRE);
		assertEquals("resume", 8, MainCanvas.state);
		press(SOFT_RIGHT);
		press(DOWN);
		MenusTest.choose(FIRE);
		assertEquals(Game.OPTIONS, MainCanvas.state);
		MenusTest.choose(SOFT_RIGHT);
		assertEquals(14, MainCanvas.state);
		press(UP);
		MenusTest.choose(FIRE);
		assertTrue("quit asks", Game.isConfirmOpen());
		frames(3);
		assertTrue("the box stays over the menu", SheetsTest.pixel(MainCanvas.buffer, 10, 40) != 0);
		press(UP);
		MenusTest.choose(FIRE);
		frames(2);
		assertEquals(2, MainCanvas.state);
		assertNull(Game.player);
		assertFalse("the box has closed", Game.isConfirmOpen());
	}

	@Test
	public void deathLeadsToGameOverAndARetryAtTheCheckpoint()
	{
		loadMode(1);
		assertEquals("mode 1's enemies", 2, Game.enemiesTotal);
		PlayTest.put(226, 88);
		hold(RIGHT, 4);
		assertEquals(23, Game.checkpoint);
		// Dealing 500 to the hero from sprite 40 kills it outright; sixty frames then carry the
		// death through to state 12.
		SpriteBehavior.dispatchAction(Game.player, Game.findById(40), 0, 0, 0, 500);
		frames(60);
		assertEquals(12, MainCanvas.state);
		press(FIRE);
		assertEquals(8, MainCanvas.state);
		assertEquals(1, Game.retries);
		assertTrue(Game.player.health > 0);
		// The retry puts the hero at x 240, the checkpoint reached from 226, not the level start,
		// and enemiesTotal stays 2 instead of counting the enemies again.
		assertEquals(240, PlayTest.px());
		assertEquals(2, Game.enemiesTotal);
		hold(RIGHT, 20);
		assertTrue(PlayTest.px() > 260);
		// The partner must reappear past x 232 too, or it would be stranded on the far side of the
		// gate.
		assertTrue("the partner is not left behind the gate", MainCanvas.fromFixed(Game.partner.posX) > 232);
	}

	@Test
	public void theExitShowsTheResultsThenTheNextLevel()
	{
		Game.player.setPosition(MainCanvas.toFixed(350), MainCanvas.toFixed(180), 0);
		hold(RIGHT, 8);
		assertEquals(15, MainCanvas.state);
		for (int i = 0; i < 12; i++)
			press(NUM5);
		assertEquals(7, Game.resultStep);
		assertTrue(Game.totalScore > 0);
		press(SOFT_LEFT);
		assertEquals(9, MainCanvas.state);
		assertEquals(Game.levelGroups[1][0], Game.gameMode);
		assertEquals(1, Game.saveData[6]);
	}
}
