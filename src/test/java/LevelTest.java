import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class LevelTest extends GameHarness
{
	@Before
	public void loadModeZero()
	{
		Audio.unloadLevel();
		Audio.setGameMode(0);
		Audio.changeScene(9);
		frames(3);
	}

	/** Holds a MIDP key for a number of frames. */
	static void hold(int key, int count)
	{
		MainCanvas.instance.keyPressed(key);
		frames(count);
		MainCanvas.instance.keyReleased(key);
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
}
