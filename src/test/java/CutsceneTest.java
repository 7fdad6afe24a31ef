/*
 * Walks the hero into a mode 3 zone that starts a cutscene, then checks its steps in frame order.
 * The steps are the camera pan, the keeper walking to x 200, a speech bubble, a conversation, and
 * a two-line choice whose second line runs its own message before play resumes. The other tests
 * skip the cutscene with key 0, or rewrite one script command and check that the keeper still
 * walks.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Mode 3: a zone starts the keeper's cutscene. */
public class CutsceneTest extends GameHarness
{
	@Before
	public void loadModeThree()
	{
		loadMode(3);
		// Standing at (56, 100) and walking right for four frames enters the zone, so every test
		// here begins with the cutscene started.
		PlayTest.put(56, 100);
		LevelTest.hold(RIGHT, 4);
	}

	@Test
	public void theCutscenePlaysThroughItsDialogsAndChoice()
	{
		assertTrue(Game.cutsceneActive);
		frames(25);
		assertEquals("the camera pans to the keeper", 1, Game.cameraLocked);
		assertTrue(Game.cameraX > 150);
		frames(32);
		assertEquals("the keeper walked", 200, MainCanvas.fromFixed(Game.findById(5).posX));
		assertEquals("its speech bubble", 1, Game.dialogLayout);
		frames(12);
		assertEquals("the conversation", 6, Game.effectType);
		assertEquals(2, Game.dialogLayout);
		assertEquals("the question the choice answers", "Which way?", Game.getText(2, Game.getLayoutValue(2, 3, 1)));
		frames(10);
		press(FIRE);
		frames(6);
		assertEquals("the choice", 11, MainCanvas.state);
		assertEquals(2, Game.scriptChoiceCount);
		assertEquals("the frame round the chosen line is dark on the white box", 0, SheetsTest.pixel(MainCanvas.buffer, 90, 12));
		press(DOWN);
		press(FIRE);
		frames(4);
		assertEquals(8, MainCanvas.state);
		assertEquals("its script's message", 13, Game.effectType);
		frames(8);
		press(FIRE);
		frames(4);
		assertEquals(0, Game.effectType);
		assertFalse(Game.cutsceneActive);
		int x = Game.player.posX;
		LevelTest.hold(RIGHT, 3);
		assertTrue("play goes on", Game.player.posX > x);
		loadMode(1);
		assertEquals("mode 1's sign names no speaker", -1, Game.getLayoutValue(2, 2, 1));
	}

	@Test
	public void aCommandOfKindThreeDrivesItsSpriteAsKindTwoDoes()
	{
		loadMode(3);
		// This sets the first field of script 0's command 1 to 3 before the level is re-entered;
		// the keeper must still end at x 200.
		Game.scripts[0][1][0] = 3;
		PlayTest.put(56, 100);
		LevelTest.hold(RIGHT, 4);
		frames(57);
		assertEquals(200, MainCanvas.fromFixed(Game.findById(5).posX));
	}

	@Test
	public void keySixSkipsTheCutscene()
	{
		frames(70);
		assertEquals(6, Game.effectType);
		press(NUM0);
		frames(3);
		assertEquals(0, Game.scriptsRunning);
		assertFalse(Game.cutsceneActive);
	}
}
