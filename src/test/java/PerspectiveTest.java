/*
 * Drives mode 6 through the harness. The first test steers and fires the racer, then waits for the
 * canvas state to leave 8 and expects results state 15 with at least one kill. The second test
 * waits for the racer's hit state 5, then checks that steering and the NUM5 firing toggle still
 * work.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 6: the racer flies, steers and shoots the flyers down, and the level ends in the results. */
public class PerspectiveTest extends GameHarness
{
	@Test
	public void theRacerFliesShootsAndReachesTheResults()
	{
		loadMode(6);
		assertTrue(Game.perspectiveMode);
		assertTrue(Game.sprites[24] instanceof RotatedSpriteSheet);
		Racer racer = (Racer) Game.companion;
		assertSame(racer, Game.controlledSprite);
		int y = racer.posY;
		int x = racer.posX;
		LevelTest.hold(LEFT, 5);
		assertTrue("flies ahead", racer.posY < y);
		assertTrue("steers", racer.posX < x);
		press(NUM5);
		assertTrue("firing on", Racer.firing);
		// Runs at most 600 frames and stops as soon as the state leaves 8, so a level that never
		// ends fails the next assert instead of looping forever.
		for (int i = 0; (i < 600) && (MainCanvas.state == 8); i++)
			frames(1);
		assertEquals(15, MainCanvas.state);
		assertTrue("flyers shot down", Game.enemiesKilled > 0);
	}

	@Test
	public void aHitRacerFliesAndSteersAgain()
	{
		loadMode(6);
		Racer racer = (Racer) Game.companion;
		int health = racer.health;
		// NUM5 toggles firing, as the last assert checks, so this makes sure firing is off before
		// the test waits for the racer to be hit.
		if (Racer.firing)
			press(NUM5);
		for (int i = 0; (i < 60) && (racer.state != 5); i++)
			frames(1);
		assertEquals("hit by a flyer's shot", 5, racer.state);
		assertTrue(racer.health < health);
		// Gives the hit 20 frames to play out before steering is tried.
		frames(20);
		int x = racer.posX;
		LevelTest.hold(LEFT, 5);
		assertTrue("steers", racer.posX < x);
		boolean firing = Racer.firing;
		press(NUM5);
		assertTrue("5 toggles firing", Racer.firing != firing);
	}
}
