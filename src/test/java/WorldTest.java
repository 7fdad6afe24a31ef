import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Mode 1: switches and gates, signs, carrying and throwing, the partner and the enemies. */
public class WorldTest extends GameHarness
{
	@Before
	public void loadModeOne()
	{
		Audio.unloadLevel();
		Audio.setGameMode(1);
		Audio.changeScene(9);
		frames(3);
	}

	@Test
	public void aSwitchOpensTheGate()
	{
		Sprite gate = Game.findById(32);
		assertEquals(101, gate.state);
		PlayTest.put(216, 72);
		LevelTest.hold(DOWN, 8);
		assertTrue("the closed gate stops the hero", PlayTest.py() < 80);
		PlayTest.put(104, 40);
		press(RIGHT);
		frames(20);
		press(FIRE);
		frames(2);
		assertEquals(162, Game.findById(31).state);
		frames(20);
		assertEquals(102, gate.state);
		PlayTest.put(200, 88);
		LevelTest.hold(RIGHT, 10);
		assertTrue("through the open gate", PlayTest.px() > 230);
	}
}
